/*
 * Stand-in for the Facebook SDK 3 Session (sign-in service, not served). State and permissions
 * live in memory; opening and new permissions go through startActivityForResult to the stand-in
 * LoginActivity, and onActivityResult applies what it granted.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private final List<String> permissions = new ArrayList<String>();
    private AuthorizationRequest pending;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /**
     * The context is ignored, so no application id or cached token is read, as the SDK's
     * constructor does.
     */
    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Here the new session is always made active and returned, and it is opened for publish; the
     * SDK's version opens it for read.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        if (allowLoginUI) {
            session.openForPublish(new OpenRequest(activity).setCallback(callback));
        }
        return session;
    }

    public final SessionState getState() {
        return state;
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final boolean isClosed() {
        return state.isClosed();
    }

    public final List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    public final void openForPublish(OpenRequest request) {
        if (state.isOpened()) {
            throw new UnsupportedOperationException("Session: already opened");
        }
        state = SessionState.OPENING;
        authorize(request);
    }

    public final void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!state.isOpened()) {
            throw new UnsupportedOperationException("Session: not opened");
        }
        authorize(request);
    }

    public final boolean onActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data) {
        AuthorizationRequest request = pending;
        if (request == null || request.requestCode != requestCode) {
            return false;
        }
        pending = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            List<String> granted = data.getStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS);
            if (granted != null) {
                for (String permission : granted) {
                    if (!permissions.contains(permission)) {
                        permissions.add(permission);
                    }
                }
            }
            state = state.isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED;
        } else if (!state.isOpened()) {
            state = SessionState.CLOSED_LOGIN_FAILED;
        }
        if (request.callback != null) {
            request.callback.call(this, state, null);
        }
        return true;
    }

    /**
     * Only memory is cleared and no callback is told of the close, whereas the SDK's close also
     * notifies the session's callbacks.
     */
    public final void closeAndClearTokenInformation() {
        permissions.clear();
        state = SessionState.CLOSED;
    }

    private void authorize(AuthorizationRequest request) {
        pending = request;
        Intent intent = new Intent(request.activity, LoginActivity.class);
        intent.putStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS,
                new ArrayList<String>(request.permissions));
        request.activity.startActivityForResult(intent, request.requestCode);
    }

    static class AuthorizationRequest {
        final Activity activity;
        List<String> permissions = new ArrayList<String>();
        int requestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;
        StatusCallback callback;

        AuthorizationRequest(Activity activity) {
            this.activity = activity;
        }
    }

    public static final class OpenRequest extends AuthorizationRequest {
        public OpenRequest(Activity activity) {
            super(activity);
        }

        public final OpenRequest setPermissions(List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
            return this;
        }

        public final OpenRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public final OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static final class NewPermissionsRequest extends AuthorizationRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            super(activity);
            this.permissions = new ArrayList<String>(permissions);
        }

        public final NewPermissionsRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }
    }
}
