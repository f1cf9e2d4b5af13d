/*
 * Runs the home screen: a WebView shows a subway map page for the stored city, a button leads to
 * the city list, and a single low-power location fix is sent into the page through javascript:
 * URLs. Each user action passes the same gates in order: with no signed-in AGConnect user a login
 * dialog opens, a non-VIP user is sent to PayActivity, and otherwise the action runs. onCreateView
 * sets up the WebView and the location client and loads the page. onResume refreshes the user, the
 * pay status and the remote config. The location callback and HelloWebViewClient share curPosition
 * and webViewLoadFinished, so the map is recentred whether the fix arrives before or after the
 * page finishes loading.
 */
package net.taldano.subway;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.android.gms.maps.model.LatLng;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.taldano.subway.api.ApiService;
import net.taldano.subway.model.ConfigResp;
import net.taldano.subway.model.PayStatusResp;
import net.taldano.subway.utils.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment implements AMapLocationListener {
    public static final String TAG = "XDY";
    private WebView webview;
    private Button buttonCity;

    /**
     * Request code attached to the location permission request that showPermissionAlert makes.
     */
    private static final int REQUEST_PERMISSIONS = 1000;

    /**
     * Left null when construction fails in initAMapLocation. startLocation and onDestroy both
     * check for null before using it.
     */
    public AMapLocationClient mLocationClient = null;
    AMapLocationClientOption mLocationOption = null;

    /**
     * Assigned only in onAttach, and only when the host activity implements FragmentListener.
     * Otherwise it stays null.
     */
    public FragmentListener mListener;
    /**
     * Set to true by onPageFinished and never reset, so page loads started later through
     * webviewLoadUrl find it already true.
     */
    boolean webViewLoadFinished = false;
    /**
     * checkPermission copies the entries that are not yet granted into mPermissionList.
     * showPermissionAlert then requests exactly that list.
     */
    String[] sPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION
    };

    List<String> mPermissionList = new ArrayList<>();
    /**
     * Last successful fix. onLocationChanged writes it, and HelloWebViewClient reads it when the
     * page finishes and when the location button is pressed.
     */
    LatLng curPosition;
    /**
     * Null means no signed-in user. Every gated action treats null as needing a login first.
     */
    private AGConnectUser userInfo;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Runs before initAMapLocation so that the consent flags are already set when the location
        // client is constructed.
        AMapLocationClient.updatePrivacyShow(getActivity(), true, true);
        AMapLocationClient.updatePrivacyAgree(getActivity(), true);

        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }

        webview = view.findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);
        // Private app directory that holds the WebView's geolocation permission database.
        String dir = requireActivity().getApplicationContext().getDir("home_database", Context.MODE_PRIVATE).getPath();
        // 启用地理定位
        webview.getSettings().setGeolocationDatabasePath(dir);
        webview.getSettings().setDomStorageEnabled(true);

        // 只给本应用的页面定位权限
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation only to origins whose scheme and encoded authority both equal
                // those of HOME_PAGE_URL. A different scheme, host or port is denied. The false
                // argument keeps the decision from being retained.
                Uri home = Uri.parse(AppConfig.HOME_PAGE_URL);
                Uri from = Uri.parse(origin);
                callback.invoke(origin, home.getScheme().equals(from.getScheme()) && home.getEncodedAuthority().equals(from.getEncodedAuthority()), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });

        buttonCity = view.findViewById(R.id.btnCity);
        buttonCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "btnCity - onClick");
                // The gating order is login, then VIP. A VIP user goes to the city list through
                // the host activity.
                if (userInfo != null) {
                    if (BaseApplication.isVip()) {
                        mListener.toCityListPageToChangeCity();
                    } else {
                        goPayActivity();
                    }
                } else {
                    showLoginAlert();
                }
            }
        });

        // Only configures the client. No fix is requested until the in-page location button leads
        // to checkPermission or startLocation.
        initAMapLocation();
        // This label is replaced straight away by webviewLoadUrl, which puts 地铁 before the arrow.
        buttonCity.setText(getCityName() + " >");

        webview.setWebViewClient(new HelloWebViewClient());
        webviewLoadUrl();

        return view;
    }

    /**
     * Sends the uid (empty when signed out), the version and the channel asynchronously. A
     * successful response whose config is non-null replaces BaseApplication.config. A null body or
     * null config keeps the previous value, and a failure only logs. Called from onResume and from
     * the cancel button of the permission dialog.
     */
    public void requestConfig() {
        String version = CommonUtils.getVersion();
        String channel = CommonUtils.getChannelName();
        String uid = "";
        if (userInfo != null) {
            uid = userInfo.getUid();
        }
        ApiService.getInstance().getConfig(uid, version, channel).enqueue(new Callback<ConfigResp>() {
            @Override
            public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
                ConfigResp configResp = response.body();

                if (configResp == null || configResp.config == null) {
                    return;
                }

                BaseApplication.config = configResp.config;
                Log.d(TAG, "是否会员：" + BaseApplication.config.vip);
            }

            @Override
            public void onFailure(Call<ConfigResp> call, Throwable t) {
                t.printStackTrace();
                Log.d(TAG, "接口报错");
            }
        });
    }

    /**
     * The constructor may throw, so the client is set to null and setup stops. When it succeeds,
     * this fragment becomes the listener and the client is set to one-shot, battery-saving mode,
     * so each startLocation yields at most one callback.
     */
    public void initAMapLocation() {
        // 初始化定位
        try {
            mLocationClient = new AMapLocationClient(getContext());
        } catch (Exception e) {
            e.printStackTrace();
            mLocationClient = null;
        }

        if (mLocationClient == null) {
            //初始化定位失败
            return;
        }

        // 设置定位监听
        mLocationClient.setLocationListener(this);
        // 设置为低功耗定位模式，只定位一次
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        mLocationOption.setOnceLocation(true);

        mLocationClient.setLocationOption(mLocationOption);
    }

    public void startLocation() {
        if (mLocationClient != null) {
            mLocationClient.startLocation();
        }
    }

    //定位回调
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Only a successful fix updates curPosition, and errors are dropped silently. The position
        // is stored before the readiness check, so a fix that arrives before the page loads is
        // applied later by onPageFinished.
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                curPosition = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());

                if (!webViewLoadFinished || webview == null) {
                    return;
                }
                // Longitude comes first. For example, latitude 20.25 and longitude 10.5 give
                // setSubwayCenter(10.5,20.25,1500). The location button passes 10 as the third
                // argument instead.
                String url = "javascript:setSubwayCenter(" + curPosition.longitude + "," +  curPosition.latitude + ",1500);";
                webview.loadUrl(url);
            }
        }
    }

    /**
     * Rebuilds the missing-permission list on every call. When all permissions are granted the fix
     * starts at once, otherwise the explanation dialog opens. It is reached only on API 23 and
     * above.
     */
    private void checkPermission() {
        mPermissionList.clear();

        for (int i = 0; i < sPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    sPermissions[i])
                    != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(sPermissions[i]);
            }
        }

        if (mPermissionList.isEmpty()) {
            startLocation();
        } else {
            showPermissionAlert();
        }
    }

    /**
     * The dialog cannot be dismissed without a button. Agree shows the tip overlay and then the
     * system permission request. Cancel only refreshes the config, and no location is started.
     */
    public void showPermissionAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("提示");
        builder.setMessage("请同意获取定位权限，否则无法显示附近地铁站");

        //不可取消，必须点选按钮
        builder.setCancelable(false);

        builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() == null) {
                    return;
                }
                showAlert();
                ActivityCompat.requestPermissions(getActivity(), mPermissionList.toArray(new String[mPermissionList.size()]), REQUEST_PERMISSIONS);
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestConfig();
            }
        });
        builder.show();
    }

    /**
     * Adds a tip view directly to the activity's WindowManager as an overlay. It cannot take focus
     * or touches, so the permission dialog underneath stays usable, and it is removed after 5000
     * ms. The one-element array lets the delayed Runnable clear the reference after removal.
     */
    public void showAlert() {
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_tips, null);
        final WindowManager[] windowManager = {(WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)};

        // Returns early without scheduling removal when no WindowManager is available.
        if (windowManager[0] == null) { //非空判断
            return;
        }

        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();  //设置params参数
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;    //将window置为不可获取焦点、不可触摸状态
        layoutParams.format = PixelFormat.TRANSLUCENT;   //设置透明度
        layoutParams.gravity = Gravity.TOP;              //靠上
        layoutParams.y = 30;    //设置偏移
        // A fixed height of 119 pixels, shown 30 pixels below the top edge.
        layoutParams.height = 119;  //设置高度
        layoutParams.windowAnimations = R.style.popwindowAnimStyle;   //添加动画

        // If addView fails, the method returns before scheduling removal, so the Runnable never
        // tries to remove a view that was never added.
        try {
            windowManager[0].addView(contentView, layoutParams);    //显示window
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // 5秒后移除提示
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (windowManager[0] == null) {
                    return;
                }
                try {
                    windowManager[0].removeViewImmediate(contentView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                windowManager[0] = null;
            }
        }, 5000);
    }

    /**
     * Builds HOME_PAGE_URL + "?city=" + code. With nothing stored this gives the URL ending in
     * "?city=1200". The scheme assumes HOME_PAGE_URL has no query of its own.
     */
    public void webviewLoadUrl() {
        String cityCode = getCity();
        String url = AppConfig.HOME_PAGE_URL + "?city=" + cityCode;

        buttonCity.setText(getCityName() + "地铁 >");
        webview.loadUrl(url);
    }

    //Activity必须实现FragmentListener，否则切换城市按钮无法使用
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentListener) {
            mListener = (FragmentListener) activity;
        }
    }

    /**
     * Writes synchronously with commit into this activity's own preferences file. It dereferences
     * getActivity, so it must only be called while the fragment is attached.
     */
    public void saveCityName(String name) {
        SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("cityname",name);
        editor.commit();
    }

    /**
     * There are two different fallbacks: 天津 when the fragment is detached, and 天津市 when attached
     * but nothing is stored under cityname.
     */
    public String getCityName() {
        String name = "天津";

        if (getActivity() != null) {
            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            String cityName = sharedPref.getString("cityname","天津市");
            if (cityName != null) {
                name = cityName;
            }
        }

        return name;
    }

    /**
     * Pairs with getCity through the citycode key in the same activity preferences. Like
     * saveCityName, it needs an attached activity.
     */
    public void saveCity(String code) {
        SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("citycode",code);
        editor.commit();
    }

    /**
     * Returns the stored code, or "1200" when the fragment is detached or no code was saved.
     */
    public String getCity() {
        if (getActivity() != null) {
            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            String cityCode = sharedPref.getString("citycode",null);
            if (cityCode != null) {
                return cityCode;
            }
        }

        return "1200";
    }

    /**
     * Any exception, including a NullPointerException when detached, returns the fallback "1.1".
     * requestConfig reads its version from CommonUtils instead.
     */
    public String getVersion() {
        String versionName = "1.1";

        PackageManager packageManager = null;
        PackageInfo packageInfo = null;

        try {
            packageManager = getActivity().getPackageManager();
            packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            versionName = packageInfo.versionName;
            return versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return versionName;
        }
    }

    public void showToast(String msg) {
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * A null body is ignored. Status 0 opens PayActivity, but only when canCheckPayStatus allows
     * it. Other statuses are only logged. onResume calls this only for a signed-in user.
     */
    public void getPayStatus(String uid) {
        ApiService.getInstance().getPayStatus(uid).enqueue(new Callback<PayStatusResp>() {
            @Override
            public void onResponse(Call<PayStatusResp> call, Response<PayStatusResp> response) {
                PayStatusResp payStatusResp = response.body();

                if (payStatusResp == null) {
                    return;
                }

                // 0-未支付
                if (payStatusResp.status == 0) {
                    // 每小时最多提醒一次
                    if (canCheckPayStatus()) {
                        goPayActivity();
                    }
                }

                Log.d(TAG, "payStatusResp.status=" + payStatusResp.status);
            }

            @Override
            public void onFailure(Call<PayStatusResp> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Location button flow: the login gate, then the VIP gate, then an immediate recentre
            // on the last fix. After that it asks for a new fix, and the result arrives in
            // onLocationChanged.
            if (url.startsWith("beido://locationButtonClick")) {
                if (userInfo == null) {
                    showLoginAlert();
                    return true;
                }

                if (!BaseApplication.isVip()) {
                    goPayActivity();
                    return true;
                }

                // A zero coordinate is treated as no fix.
                if (curPosition != null && curPosition.longitude != 0 && curPosition.latitude != 0) {
                    String locationUrl = "javascript:setSubwayCenter(" + curPosition.longitude + "," +  curPosition.latitude + ",10);";
                    webview.loadUrl(locationUrl);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermission();
                } else {
                    startLocation();
                }
            } else if (url.startsWith("beido://showStation")) {
                if (userInfo != null) {
                    if (BaseApplication.isVip()) {
                        String stationId = readValueFromUrlStrByParamName(url, "id");
                        String stationUrl = "javascript:showStation(" + stationId + ");";
                        webview.loadUrl(stationUrl);
                    } else {
                        goPayActivity();
                    }
                } else {
                    showLoginAlert();
                }
            } else {
                view.loadUrl(url);
            }

            return true;
        }

        /**
         * Takes the part after the first '?', or the whole string if there is none, splits it on
         * '&', and returns the value of the first pair that starts with name followed by '='. For
         * example, "a?x=1&id=42" gives "42" for id, while "uid=7" does not match id. The value is
         * not URL-decoded. The result is null for a null or empty URL or when there is no match.
         */
        public String readValueFromUrlStrByParamName(String url, String name) {
            String resultValue = null;

            if (url == null || url.length() <= 0) {
                return resultValue;
            }

            int questionMarkIdx = url.indexOf("?");
            String tempUrl = url;
            if (questionMarkIdx >= 0) {
                tempUrl = url.substring(questionMarkIdx + 1);
            }
            String[] paramPairs = tempUrl.split("&"); //分割出所有 param=value 对
            String paramNameTemp = name + "=";

            for (String paramPair: paramPairs) {
                int paramTagIdx = paramPair.indexOf(paramNameTemp);
                if (paramTagIdx == 0) { //只需在参数对最开头匹配
                    int valueIdx = paramNameTemp.length();
                    resultValue = paramPair.substring(paramTagIdx + valueIdx);
                    break;
                }
            }

            return resultValue;
        }

        /**
         * Marks the page ready so later fixes in onLocationChanged are forwarded. Applies any fix
         * that arrived earlier, then calls setCookies in the page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webViewLoadFinished = true;

            if (curPosition != null && curPosition.longitude != 0 && curPosition.latitude != 0) {
                String locationUrl = "javascript:setSubwayCenter(" + curPosition.longitude + "," +  curPosition.latitude + ",1500);";
                webview.loadUrl(locationUrl);
            }

            // 给webview发消息
            view.loadUrl("javascript:setCookies('app','1');");
        }
    }

    /**
     * Offers only a confirm button. Dismissing the dialog any other way leaves the user on this
     * screen, still signed out.
     */
    public void showLoginAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("登录提示");
        builder.setMessage("登录以后使用APP全部功能");

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goLoginActivity();
            }
        });
        builder.show();
    }

    public void goLoginActivity() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        startActivity(intent);
    }

    public void goPayActivity() {
        Intent intent = new Intent(getContext(), PayActivity.class);
        startActivity(intent);
    }

    /**
     * Stores the current hour formatted as yyyy年MM月dd日HH时 in the "data" preferences, then compares
     * it with the previous value. The first call in a clock hour returns true. Any later call in
     * the same hour finds an equal string and returns false. The empty default never matches, so
     * the very first call returns true.
     */
    public boolean canCheckPayStatus() {
        SharedPreferences sharedPreferences= getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);

        String last = sharedPreferences.getString("can_checked_pay_status","");
        String current = new SimpleDateFormat("yyyy年MM月dd日HH时").format(new Date(System.currentTimeMillis()));
        Log.d(TAG, "canCheckPayStatus:" + current);

        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("can_checked_pay_status", current);
        // The write happens before the comparison, so every call, allowed or not, records the
        // current hour.
        editor.apply();
        if (last.equals(current)) {
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Releases the location client created in initAMapLocation, if construction succeeded.
        super.onDestroy();
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Matched by the onPause call so that MobclickAgent records page sessions.
        MobclickAgent.onResume(getActivity());
        // The user is re-read on each resume, so a sign-in completed in LoginActivity takes effect
        // here. The pay status and config are then refreshed with that user.
        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }

        if (userInfo != null) {
            getPayStatus(userInfo.getUid());
        }
        requestConfig();
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getActivity());
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Lets the host activity perform the switch to the city list when the city button is pressed.
     */
    public interface FragmentListener {
        public void toCityListPageToChangeCity();
    }
}
