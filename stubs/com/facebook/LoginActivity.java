/*
 * Stand-in for the Facebook SDK 3 login screen (sign-in service, not served): it grants the
 * permissions it is asked for and returns them to the caller.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LoginActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "com.facebook.permissions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putStringArrayListExtra(EXTRA_PERMISSIONS,
                getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS));
        // Always RESULT_OK at once; the SDK's screen runs a real sign-in.
        setResult(RESULT_OK, result);
        finish();
    }
}
