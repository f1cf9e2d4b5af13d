package net.taldano.subway;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.huawei.agconnect.auth.AGConnectAuth;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import net.taldano.subway.model.ConfigResp;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Every home load is this prefix plus a city code; a fresh start is expected to load code
     * 1200.
     */
    static final String HOME = AppConfig.HOME_PAGE_URL + "?city=";
    /**
     * Bound to port 18080 only when serve() runs; in tests that never call it, the app's calls
     * fail and land in onFailure.
     */
    MockWebServer server = new MockWebServer();
    ActivityController<MainActivity> controller;
    /**
     * The default answer is paid, so pay reminders stay shut unless a test switches the status to
     * 0.
     */
    String payStatus = "{\"status\":1}";
    /**
     * The default config answer has no config object.
     */
    String config = "{}";

    @Before
    public void reset() throws Exception {
        // The stub's sign-in state is a private field of its singleton and the stub has no
        // sign-out, so reflection nulls it.
        Field user = AGConnectAuth.class.getDeclaredField("currentUser");
        user.setAccessible(true);
        user.set(AGConnectAuth.getInstance(), null);
        BaseApplication.config = null;
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    void start() {
        // setup() drives create, start, postCreate, resume and visible, so by the time it returns
        // the fragment is attached and its first URL is loaded.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    HomeFragment home() {
        return (HomeFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    WebView webView() {
        return home().getView().findViewById(R.id.webview);
    }

    String lastUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    void link(String url) {
        // true means the app handled the link itself instead of letting the web view load it; any
        // other result fails the calling test.
        assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url));
    }

    Button cityButton() {
        return home().getView().findViewById(R.id.btnCity);
    }

    void signInAsVip(boolean vip) {
        // Signs in and sets the static config directly, so the VIP state does not depend on a
        // server answer.
        AGConnectAuth.getInstance().signInAnonymously();
        BaseApplication.config = new ConfigResp.Config();
        BaseApplication.config.vip = vip;
    }

    String nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each start is reported once;
        // null means no activity was started since the last call.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    /**
     * Polls up to 200 times with 50 ms between tries, about 10 seconds in all, and idles the main
     * looper each round so that Retrofit callbacks posted there run. On timeout it returns quietly
     * and leaves the next assertion to fail.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // where nothing is to change: the server has had the requests, and their answers reach the main thread
    void settle(final int requests) throws Exception {
        // The count only shows that the requests arrived; the 300 ms sleep gives the answers time
        // to be posted before the final idle runs them.
        await(() -> server.getRequestCount() >= requests);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void serve() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Paths starting with /config get the config field; every other path, such as
                // pay_status and pay, gets payStatus. Both fields are read per request, so a
                // change affects the calls made after it.
                return new MockResponse().setBody(request.getPath().startsWith("/config") ? config : payStatus);
            }
        });
        // Must be the port of AppConfig.SERVER_URL, since the app's Retrofit instance is fixed to
        // that base URL.
        server.start(18080);
    }

    // job 1 and job 10: the home screen, a saved city across restarts, MobclickAgent on resume and pause
    @Test
    public void homeScreenLoadsTheSavedCity() {
        start();
        assertEquals(HOME + "1200", lastUrl());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertEquals("天津市地铁 >", cityButton().getText().toString());
        // only the app's own page gets the location
        final List<String> allowed = new ArrayList<>();
        // Offers the prompt to the app's own origin and to one foreign origin; the callback
        // collects only the origins that were granted.
        for (String origin : new String[] {AppConfig.SERVER_URL, "http://example.com/"}) {
            shadowOf(webView()).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> {
                if (allow) allowed.add(o);
            });
        }
        assertEquals(Arrays.asList(AppConfig.SERVER_URL), allowed);
        home().saveCity("4401");
        home().saveCityName("广州市");
        // Tearing down and building a new activity shows that the city outlives the fragment
        // instance and is read back on the next start.
        controller.pause().stop().destroy();
        start();
        assertEquals(HOME + "4401", lastUrl());
        assertEquals("广州市地铁 >", cityButton().getText().toString());
    }

    // job 2: a VIP changes the city from the list; the choice lasts
    @Test
    public void vipChangesTheCity() {
        signInAsVip(true);
        start();
        cityButton().performClick();
        // Item 1 is expected to be the entry with code 1100 and name 北京市, by the order of the two
        // city arrays.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(HOME + "1100", lastUrl());
        assertEquals("北京市地铁 >", cityButton().getText().toString());
        // recreate passes saved state, so MainActivity keeps the restored fragment, which must
        // load the saved city again.
        controller.recreate();
        assertEquals(HOME + "1100", lastUrl());
        assertEquals("北京市地铁 >", cityButton().getText().toString());
    }

    // job 8: no user: the city button asks to log in; the login screen signs in
    @Test
    public void loginPromptLeadsToSignIn() {
        start();
        // With no user signed in, the city button is expected to open a login prompt rather than
        // the city list.
        cityButton().performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登录提示", shadowOf(prompt).getTitle());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a handler message, so the main looper must
        // idle before the listener's activity start can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(".LoginActivity", nextStarted());
        // Robolectric records the start intent but launches nothing, so a separately built
        // LoginActivity stands in for the requested one.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnLogin).performClick();
        // Holds straight after the click because the stub's sign-in sets the user at once.
        assertNotNull(AGConnectAuth.getInstance().getCurrentUser());
        assertTrue(login.isFinishing());
    }

    // job 9: a user who is not VIP is sent to the pay screen; an unpaid answer says so there
    @Test
    public void payScreenSaysUnpaid() throws Exception {
        signInAsVip(false);
        start();
        cityButton().performClick();
        // A signed-in user whose config says not VIP is sent to PayActivity instead of the city
        // list.
        assertEquals(".PayActivity", nextStarted());
        // Set before serve() and before the pay click, so the mock answers the pay call with
        // status 0.
        payStatus = "{\"status\":0}";
        serve();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        pay.findViewById(R.id.btnPay).performClick();
        // The toast shows only after the callback has been posted to the main looper and run by
        // await's idling.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        // MainActivity's own calls were made before serve(), so they reached no server and the
        // first recorded request is the pay call, carrying the uid of the user the stub signed in.
        assertTrue(server.takeRequest().getPath().startsWith("/pay?uid=" + AGConnectAuth.getInstance().getCurrentUser().getUid()));
    }

    // job 3: locate me asks for the location permission: 同意 shows the tip and asks the system, 取消 asks the config
    @Test
    public void locateMeAsksForPermission() throws Exception {
        signInAsVip(true);
        serve();
        start();
        // Starting the activity makes two requests; waiting for them keeps them apart from the
        // request the cancel button should cause.
        await(() -> server.getRequestCount() == 2);
        link("beido://locationButtonClick");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(prompt).getTitle());
        // The negative button is expected to send a config request, the third one recorded.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> server.getRequestCount() == 3);
        // Skips the two start requests so that only the one sent after the cancel is checked.
        server.takeRequest();
        server.takeRequest();
        assertTrue(server.takeRequest().getPath().startsWith("/config?"));

        link("beido://locationButtonClick");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tip is taken as the last view added to the window manager, and it must be placed at
        // the top.
        WindowManager windowManager = (WindowManager) controller.get().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        View tip = views.get(views.size() - 1);
        assertEquals(Gravity.TOP, ((WindowManager.LayoutParams) tip.getLayoutParams()).gravity);
        // The system is asked for coarse and then fine location, in that order.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions));
    }

    // job 3: with the permission, locate me starts the location client; a good fix centres the map
    @Test
    public void locateMeCentresOnAFix() throws Exception {
        signInAsVip(true);
        // Granted in advance, so the link is expected to skip the prompt and start the location
        // client at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        // the real client would ask the maker's servers for a fix: record the start instead
        final boolean[] started = {false};
        // The test replaces the fragment's client field, reachable from the same package; the
        // fragment must read this field when the link fires.
        home().mLocationClient = new AMapLocationClient(controller.get()) {
            @Override
            public void startLocation() {
                started[0] = true;
            }
        };
        link("beido://locationButtonClick");
        assertTrue(started[0]);
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), HOME + "1200");
        AMapLocation fix = new AMapLocation("gps");
        fix.setLongitude(117.2);
        fix.setLatitude(39.1);
        fix.setErrorCode(0);
        home().onLocationChanged(fix);
        // The map-centring call takes longitude, then latitude, then 1500.
        assertEquals("javascript:setSubwayCenter(117.2,39.1,1500);", lastUrl());
        fix.setLongitude(121.5);
        // A fix with error code 12 is ignored even though its longitude changed, so the last URL
        // is still the earlier centring call.
        fix.setErrorCode(12);
        home().onLocationChanged(fix);
        assertEquals("javascript:setSubwayCenter(117.2,39.1,1500);", lastUrl());
    }

    // job 4: a station link needs a user, then VIP, then shows the station
    @Test
    public void stationLinkIsGated() {
        start();
        link("beido://showStation?id=12");
        assertEquals("登录提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        signInAsVip(false);
        // The user and VIP state are changed between pause and resume, before the same link is
        // tried again.
        controller.pause().resume();
        link("beido://showStation?id=12");
        assertEquals(".PayActivity", nextStarted());
        // Changing the static config in place is enough: the next click passes the VIP check with
        // no restart.
        BaseApplication.config.vip = true;
        link("beido://showStation?id=12");
        // The id from the link's query string is passed into the page's showStation call.
        assertEquals("javascript:showStation(12);", lastUrl());
    }

    // job 5: another link opens in the web view; a finished page gets the app cookie
    @Test
    public void otherLinksOpenAndFinishedPageGetsCookie() {
        start();
        // A link outside the app's own scheme still counts as handled: the app loads it into the
        // web view itself.
        link(AppConfig.SERVER_URL + "line.html");
        assertEquals(AppConfig.SERVER_URL + "line.html", lastUrl());
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), AppConfig.SERVER_URL + "line.html");
        // The cookie call becomes the last loaded URL, after line.html was loaded.
        assertEquals("javascript:setCookies('app','1');", lastUrl());
    }

    // job 6: the config follows the server's answer; an empty answer or no server leaves it
    @Test
    public void configFollowsTheServer() throws Exception {
        config = "{\"config\":{\"vip\":true}}";
        serve();
        start();
        // Ends once the answer with vip true has been parsed and stored in BaseApplication.config.
        await(() -> BaseApplication.isVip());
        assertTrue(BaseApplication.isVip());
        // With no user, uid is empty; version and channel come from CommonUtils, here 1.1 and
        // official.
        assertEquals("/config?uid=&version=1.1&channel=official", server.takeRequest().getPath());
        config = "{}";
        // Resume sends the requests again; the empty config answer must leave vip true.
        controller.pause().resume();
        settle(2);
        assertTrue(BaseApplication.isVip());
        // With the server gone, the calls made on resume fail, and vip must still stay true.
        server.shutdown();
        controller.pause().resume();
        settle(2);
        assertTrue(BaseApplication.isVip());
    }

    // job 7: status 0 opens the pay screen, at most once an hour; status 1 opens nothing
    @Test
    public void payReminderOncePerHour() throws Exception {
        AGConnectAuth.getInstance().signInAnonymously();
        serve();
        start();
        // Paid status on the first round opens nothing.
        settle(2);
        assertNull(nextStarted());
        payStatus = "{\"status\":0}";
        controller.pause().resume();
        // peek leaves the intent in the queue for nextStarted to take.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(".PayActivity", nextStarted());
        controller.pause().resume();
        // Two requests per start or resume: 2 from the start, plus 2 from each of the two resumes,
        // gives 6. The second unpaid answer within the hour must not open the pay screen again.
        settle(6);
        assertNull(nextStarted());
    }

    // job 11: the app against the server stand-in: config vip false, the pay reminder, the home page
    @Test
    public void appRunsAgainstTheServerStandIn() throws Exception {
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServer.java").inheritIO().start();
        try {
            // Waits, up to about 10 seconds, until port 18080 accepts a connection.
            await(() -> {
                try (Socket socket = new Socket("127.0.0.1", 18080)) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
            AGConnectAuth.getInstance().signInAnonymously();
            start();
            // Waits for both the config answer and the pay screen's start, since they come from
            // separate calls.
            await(() -> BaseApplication.config != null
                    && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            assertFalse(BaseApplication.isVip());
            assertEquals(".PayActivity", nextStarted());
            // Fetches the page over HTTP, outside the web view; the \A delimiter reads the whole
            // body as one token, which must hold the city from the query and the setSubwayCenter
            // function.
            String page = new Scanner(new URL(HOME + "1100").openStream(), "UTF-8").useDelimiter("\\A").next();
            assertTrue(page.contains("1100") && page.contains("function setSubwayCenter("));
        } finally {
            // Waits for the process to end so port 18080 is free for later tests.
            stub.destroy();
            stub.waitFor();
        }
    }
}
