/*
 * Stand-in for the Weibo SDK login screen (sign-in service, not served): it signs the user in
 * and answers with a new token.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class WeiboLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("uid", getIntent().getStringExtra("appKey"));
        result.putExtra("access_token", UUID.randomUUID().toString());
        result.putExtra("expires_in", "86400");
        setResult(RESULT_OK, result);
        finish();
    }
}
