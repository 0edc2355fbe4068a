/*
 * Stand-in for the Facebook SDK 3 (sign-in and posting service, not served). No network: a POST
 * is kept in POSTS, answered on the main thread; error 506 for a message already posted, 190 when
 * the session is not open.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Request {
    /** Every post accepted, as its graph path and parameters. */
    public static final List<Bundle> POSTS = new ArrayList<Bundle>();

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /**
     * Returns nothing and queues the work on the main looper, whereas the SDK's version returns a
     * RequestAsyncTask that runs the call in the background.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Response response = new Response(execute());
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private FacebookRequestError execute() {
        if (session == null || !session.isOpened()) {
            return new FacebookRequestError(190, "Error validating access token");
        }
        String message = parameters.getString("message");
        synchronized (POSTS) {
            if (httpMethod == HttpMethod.POST && message != null) {
                for (Bundle post : POSTS) {
                    if (message.equals(post.getString("message"))) {
                        return new FacebookRequestError(506, "Duplicate status message");
                    }
                }
            }
            Bundle post = new Bundle(parameters);
            post.putString("graphPath", graphPath);
            POSTS.add(post);
        }
        return null;
    }
}
