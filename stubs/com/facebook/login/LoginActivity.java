// Stand-in for the Facebook login page (the sign-in service is not rebuilt): one button accepts
// the login; Back cancels it.
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button logIn = new Button(this);
        logIn.setText("Log in");
        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(logIn);
    }
}
