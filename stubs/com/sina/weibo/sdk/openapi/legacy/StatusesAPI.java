/*
 * Stand-in for the Weibo SDK statuses API (posting service, not served). No network: each post is
 * kept in POSTS and answered on the main thread with its JSON; an invalid token or a missing
 * picture file answers onError, an unreadable picture onIOException.
 */
package com.sina.weibo.sdk.openapi.legacy;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StatusesAPI {
    /** Every status posted: its text and, for an upload, the picture path. */
    public static final List<JSONObject> POSTS = new ArrayList<JSONObject>();

    private final Oauth2AccessToken accessToken;

    public StatusesAPI(Oauth2AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * lat and lon are dropped here; the Weibo SDK sends them as the post's location.
     */
    public void update(String content, String lat, String lon, RequestListener listener) {
        post(content, null, listener);
    }

    public void upload(String content, String file, String lat, String lon, RequestListener listener) {
        post(content, file, listener);
    }

    private void post(final String content, final String file, final RequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null || !accessToken.isSessionValid()) {
                    listener.onError(new WeiboException("invalid_access_token"));
                    return;
                }
                if (file != null && !new File(file).isFile()) {
                    listener.onIOException(new IOException("no such picture: " + file));
                    return;
                }
                // The answer carries only these fields, far fewer than the status JSON Weibo
                // returns, and the id counts local posts from 1.
                JSONObject status = new JSONObject();
                try {
                    status.put("id", POSTS.size() + 1);
                    status.put("uid", accessToken.getUid());
                    status.put("text", content);
                    if (file != null) {
                        status.put("picture", file);
                    }
                } catch (JSONException e) {
                    listener.onError(new WeiboException(e.getMessage()));
                    return;
                }
                synchronized (POSTS) {
                    POSTS.add(status);
                }
                listener.onComplete(status.toString());
            }
        });
    }
}
