// Stand-in for MSAL's interactive sign-in page (the sign-in service is not rebuilt): the person
// types the account they sign in as, and the page returns it as its result. Back cancels.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText account = new EditText(this);
        account.setHint("name@example.com");
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any typed account signs in with no password check, unlike Microsoft's sign-in.
                String email = account.getText().toString().trim();
                String name = email.split("@")[0];
                setResult(RESULT_OK, new Intent()
                        .putExtra("id", Integer.toHexString(email.toLowerCase().hashCode()))
                        .putExtra("userPrincipalName", email.isEmpty() ? null : email)
                        .putExtra("displayName", name)
                        .putExtra("givenName", name)
                        .putExtra("surname", ""));
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(account);
        layout.addView(signIn);
        setContentView(layout);
    }
}
