/*
 * Shows the pay screen. Its button posts a pay call for the current user. The answer arrives on
 * the main thread through ApiService's callback executor, and either closes the screen or shows a
 * toast that payment is not completed.
 */
package net.taldano.subway;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;

import net.taldano.subway.api.ApiService;
import net.taldano.subway.model.PayStatusResp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        findViewById(R.id.btnPay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pay();
            }
        });
    }

    public void pay() {
        AGConnectUser user = AGConnectAuth.getInstance().getCurrentUser();
        // Without a signed-in user, the uid is sent as an empty string rather than the call being
        // skipped.
        String uid = user == null ? "" : user.getUid();
        ApiService.getInstance().pay(uid).enqueue(new Callback<PayStatusResp>() {
            @Override
            public void onResponse(Call<PayStatusResp> call, Response<PayStatusResp> response) {
                PayStatusResp payStatusResp = response.body();
                // 1-已支付
                if (payStatusResp != null && payStatusResp.status == 1) {
                    finish();
                } else {
                    showNotCompleted();
                }
            }

            @Override
            public void onFailure(Call<PayStatusResp> call, Throwable t) {
                // Network and JSON conversion failures end here and are shown the same way as an
                // unpaid answer.
                t.printStackTrace();
                showNotCompleted();
            }
        });
    }

    private void showNotCompleted() {
        Toast.makeText(this, R.string.pay_not_completed, Toast.LENGTH_SHORT).show();
    }
}
