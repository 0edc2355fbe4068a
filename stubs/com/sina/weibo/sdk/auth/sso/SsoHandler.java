/*
 * Stand-in for the Weibo SDK single sign-on (sign-in service, not served): authorize starts the
 * stand-in WeiboLoginActivity for a result; authorizeCallBack hands its answer to the listener.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    public static final int REQUEST_CODE_SSO_AUTH = 32973;

    private final Activity activity;
    private final WeiboAuth weiboAuth;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
        this.activity = activity;
        this.weiboAuth = weiboAuth;
    }

    /**
     * Always opens the local login screen; the Weibo SDK first tries the Weibo client, then web
     * login.
     */
    public void authorize(WeiboAuthListener listener) {
        this.listener = listener;
        Intent intent = new Intent(activity, WeiboLoginActivity.class);
        intent.putExtra("appKey", weiboAuth.getAppKey());
        intent.putExtra("redirectUri", weiboAuth.getRedirectUrl());
        intent.putExtra("scope", weiboAuth.getScope());
        activity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || listener == null) {
            return;
        }
        // Error extras in an OK result go unchecked here, unlike the SDK.
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            listener.onComplete(new Bundle(data.getExtras()));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else {
            listener.onWeiboException(new WeiboException("authorize failed: " + resultCode));
        }
    }
}
