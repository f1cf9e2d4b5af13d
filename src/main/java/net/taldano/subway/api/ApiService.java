/*
 * Declares the server's config, pay-status and pay calls as a Retrofit interface. One shared
 * instance is built when the interface is first used, against AppConfig.SERVER_URL, with JSON
 * parsed by Gson. Every enqueue callback is posted to the main looper, so callers may touch views
 * directly.
 */
package net.taldano.subway.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import net.taldano.subway.AppConfig;
import net.taldano.subway.model.ConfigResp;
import net.taldano.subway.model.PayStatusResp;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {
    ApiService INSTANCE = new Retrofit.Builder()
            .baseUrl(AppConfig.SERVER_URL)
            .addConverterFactory(GsonConverterFactory.create())
            // 回调在主线程执行
            .callbackExecutor(new Executor() {
                // The handler binds to the main looper once, when the shared instance is built.
                private final Handler handler = new Handler(Looper.getMainLooper());

                @Override
                public void execute(Runnable runnable) {
                    handler.post(runnable);
                }
            })
            .build()
            .create(ApiService.class);

    static ApiService getInstance() {
        return INSTANCE;
    }

    /**
     * Each argument becomes a query parameter. Retrofit leaves out a parameter whose value is
     * null, while an empty string is sent as an empty value.
     */
    @GET("config")
    Call<ConfigResp> getConfig(@Query("uid") String uid, @Query("version") String version, @Query("channel") String channel);

    @GET("pay_status")
    Call<PayStatusResp> getPayStatus(@Query("uid") String uid);

    /**
     * A POST whose uid travels in the query string, with no request body.
     */
    @POST("pay")
    Call<PayStatusResp> pay(@Query("uid") String uid);
}
