/*
 * Shows the login layout. Its button signs the user in anonymously and then closes the screen.
 */
package net.taldano.subway;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.huawei.agconnect.auth.AGConnectAuth;

public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AGConnectAuth.getInstance().signInAnonymously();
                // Closes without waiting for, or checking, any result of the sign-in call.
                finish();
            }
        });
    }
}
