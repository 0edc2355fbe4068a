/*
 * Wraps the Facebook session SDK behind ISocialNetwork so the app can log in, hold publish rights
 * and post a message, an image or both. login opens or reuses the active Session. Once the session
 * is open, login asks for the publish permission if it is missing. That request runs in another
 * activity, so its outcome arrives only when the hosting activity forwards its result to
 * loginActivityResult. requestPermission and loginActivityResult share the pending callback and
 * the isRequestPermission flag. share needs an open session that holds the publish permission; it
 * sends one asynchronous POST and turns the response into a result status.
 */
package com.melrolia.socialnetwork.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.melrolia.socialnetwork.IActionCallback;
import com.melrolia.socialnetwork.ISocialNetwork;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FacebookAdapter implements ISocialNetwork {
	private static final String TAG = "FacebookAdapter";
    /**
     * Permissions passed only when login opens an existing session that is not yet open.
     */
    private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile");
    /**
     * Every publish check compares the session's granted list against these. requestPermission and
     * getSession ask for exactly these.
     */
    private static final List<String> PERMISSIONS =  Arrays.asList("publish_actions"); 
	/**
	 * Tags the permission dialog; loginActivityResult answers its pending callback only for this
	 * code.
	 */
	private static final int REQUEST_CODE_NEW_PERMISSION = 1000;
	private static final int REQUEST_CODE_LOGIN = 1002;
    /**
     * Set by requestPermission while a permission request is outstanding. It is cleared when the
     * result arrives or the request fails, and together with mCallbackAfterPermission it decides
     * whether loginActivityResult reports anything.
     */
    private boolean isRequestPermission = false;
    private IActionCallback mCallbackAfterPermission = null;
	private Activity mActivity;
	
	public FacebookAdapter(Activity activity) {
		mActivity  = activity;
	}
	
	@Override
    public void login(final IActionCallback callback) {
		Log.d(TAG, "login()");
		Session.StatusCallback sessionCb = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Log.i(TAG, "state.name=" + state.name());
				Log.i(TAG, "state.isClosed=" + state.isClosed());
				Log.i(TAG, "state.isOpened=" + state.isOpened());

				// Token updates are ignored; only a freshly opened session is handled here
				if (state != SessionState.OPENED_TOKEN_UPDATED && state.isOpened()) {
					Log.d(TAG, "login() Callback.call(): Facebook session is open");

					// An open session may still lack publish rights. login reports SUCCESS only
					// when all PERMISSIONS are granted; otherwise the callback goes to
					// requestPermission and is answered when the permission result comes back.
					List<String> permissions = session.getPermissions();
					if (!isSubsetOf(PERMISSIONS, permissions)) {
						requestPermission(session, callback);
					} else {
						doCallback(callback, IActionCallback.ResultStatus.SUCCESS, null);
					}
				} else if (state.isClosed()) {
					Log.d(TAG, "login() Callback.call(): Facebook session close");
					doCallback(callback, IActionCallback.ResultStatus.FAILED, null);
				}
		    }
        } ;

		Session session = Session.getActiveSession();
		// A session that exists but is neither open nor closed, such as one getSession created
		// without a stored token, is opened in place under REQUEST_CODE_LOGIN. Every other case,
		// including no session at all, goes through openActiveSession, which may show the login
		// UI.
		if(null != session && !session.isOpened() && !session.isClosed()) {
			Log.d(TAG, "login(): session already exist, open for publish");
			session.openForPublish(new Session.OpenRequest(mActivity)
			.setPermissions(READ_PERMISSIONS).setRequestCode(REQUEST_CODE_LOGIN).setCallback(sessionCb));
		}  else {
        	Log.d(TAG, "login(): no session, open a new session.");
			Session.openActiveSession(mActivity, true, sessionCb);
		}
	}
	 
    @Override
    public void loginActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.i(TAG, "loginActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        // getSession creates and registers a session when none is active.
        Session session = getSession();
        if (session != null) {
            // Forwarding first lets the SDK record newly granted permissions before the check
            // below reads them.
            session.onActivityResult(mActivity, requestCode, resultCode, data);
        }
        // The pending callback gets SUCCESS when the session now holds the publish rights, and
        // FAILED when they were refused. Both fields are reset, so it fires at most once per
        // request.
        if (requestCode == REQUEST_CODE_NEW_PERMISSION) {
        	if(isRequestPermission && null != mCallbackAfterPermission) {
        		try {
        			mCallbackAfterPermission.onComplete(isSubsetOf(PERMISSIONS, session.getPermissions())
        					? IActionCallback.ResultStatus.SUCCESS : IActionCallback.ResultStatus.FAILED, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        	isRequestPermission = false;
        	mCallbackAfterPermission = null;
        }
    }
	
    @Override
    public void share(final String imagePath, final String message, final IActionCallback callback) {
    	Log.d(TAG, "share(): Start Factory Share to Facebook " + imagePath);

    	// The callback gets FAILED when neither a file nor a message is given. An empty message
    	// string still passes.
    	if(!isImageExist(imagePath) && null == message) {
    		Log.e(TAG, "share(): Error, both image path and message is null.");
    		doCallback(callback, IActionCallback.ResultStatus.FAILED, null);
    		return;
    	}
    	
        Session session = getSession();
        
        if(null == session || !session.isOpened()) {
        	doCallback(callback, IActionCallback.ResultStatus.FAILED, null);
        	return;
        } 
        
        // Without publish rights nothing is posted. The permission request starts with no pending
        // callback, and the caller gets RELOGIN with the message and image path so it can retry
        // the share. If starting the request threw, the session has already been closed and FAILED
        // is returned instead.
        List<String> permissions = session.getPermissions();
		if (!isSubsetOf(PERMISSIONS, permissions)) {
			IActionCallback.ResultStatus reqStatus = requestPermission(session, null);
			if(reqStatus != IActionCallback.ResultStatus.RELOGIN){
				Bundle data = new Bundle();
				data.putString("message", message);
				data.putString("imagePath", imagePath);
				doCallback(callback, IActionCallback.ResultStatus.RELOGIN, data);
			} else {
				Log.w(TAG, "share(): request permission");
				doCallback(callback, IActionCallback.ResultStatus.FAILED, null);
			}
    		return;
		}
		
		Bundle params = new Bundle();
        
        // Only a file that decodes as a bitmap becomes a picture. It is re-encoded as PNG, which
        // is lossless, so the quality argument 100 has no effect.
        if(null != imagePath && new File(imagePath).exists()) {
        	Bitmap bi = BitmapFactory.decodeFile(imagePath);
        	// A file that is no image is left out, as a missing one is.
        	if (bi != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bi.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] data = baos.toByteArray();
                params.putByteArray("picture", data);
        	}
        }
        if(null != message) {
        	params.putString("message", message);
        }
        // The endpoint follows from what was added: with picture bytes the post goes to me/photos,
        // otherwise to me/feed. For example, a path to an existing file that does not decode, plus
        // a message, yields a text-only feed post.
        String action = null;
        if(null != params.getByteArray("picture")) {
        	action = "me/photos";
        } else {
        	action = "me/feed";
        }
        
        Request request = new Request(session, action, params, HttpMethod.POST,
            new Request.Callback() {
                public void onCompleted(Response response) {
                    // Runs when the asynchronous request finishes; each branch ends in exactly one
                    // doCallback.
                    if(null != response.getError()) {
                    	
                    	FacebookRequestError error = response.getError();
                    	Log.w(TAG, "share(): Error, " + error);
                    	
                    	Bundle data = null;
                    	int errorCode = error.getErrorCode();
                    	IActionCallback.ResultStatus status = IActionCallback.ResultStatus.FAILED;
                    	// Code = 506, for already share the same message, don'y allow share it again.
                    	if(506 == errorCode) {
                    		status = IActionCallback.ResultStatus.DUPLICATE_MESSAGE;
                    	}	
                    	// Code = 190: close the session and ask the user to login again.
                    	else if(190 == errorCode) {
                    		// The bundle carries the share's inputs so the caller can repeat the
                    		// share after a new login. Clearing the token also makes isLogin
                    		// return false from then on.
                    		data = new Bundle();
                    		data.putString("message", message);
                    		data.putString("imagePath", imagePath);
                    		status = IActionCallback.ResultStatus.RELOGIN;
                    		Session session = getSession();
                    		session.closeAndClearTokenInformation();
                    	}
                    	doCallback(callback, status, data);
                    } 
                    else {
                    	Log.d(TAG, "share Success!!!!");
                    	doCallback(callback, IActionCallback.ResultStatus.SUCCESS, null);
                    }
                }
            });
        // executeAsync returns at once, so share ends before the result is known and callback is
        // invoked later from onCompleted.
        request.executeAsync();
        
        Log.d(TAG, "share(): Finish Fatory to share Facebook");
    }

    @Override
    public boolean isLogin() {
    	// Logged in means the active session is open. Calling getSession here may itself create
    	// and register a session.
    	boolean result = false;
    	
    	Session Login = getSession();
		if( null != Login && Login.isOpened()) {
        	Log.d(TAG, "Already login");
        	result = true;
         }
		 else {
         	Log.d(TAG, "Not login yet.");
         }
    	return result;
    }
    
	/**
	 * Returns the active session, creating and registering one when none exists, so the result is
	 * never null. A new session that loaded a stored token is opened for publishing with no
	 * callback attached.
	 */
	Session getSession() {
        Session session = Session.getActiveSession();
        if (session == null) {
        	Log.d(TAG, "getSession(): Create new session");
        	session = new Session(mActivity);
            Session.setActiveSession(session);
            if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
            	session.openForPublish(new Session.OpenRequest(mActivity).setPermissions(PERMISSIONS));
            }
            Log.d(TAG, "getSession(): new session isOpened=" + session.isOpened());
        } else {
        	Log.d(TAG, "getSession(): isOpened=" + session.isOpened());
        }
        return session;
    }
	/**
	 * Starts the publish permission request under REQUEST_CODE_NEW_PERMISSION, records callback as
	 * pending and returns SUCCESS; loginActivityResult later receives the outcome. If starting the
	 * request throws, the session's token is closed and cleared, the pending state is reset and
	 * RELOGIN is returned.
	 */
	private IActionCallback.ResultStatus requestPermission(Session session, IActionCallback callback) {
		try {
			 Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mActivity, PERMISSIONS).setRequestCode(REQUEST_CODE_NEW_PERMISSION);
	         session.requestNewPublishPermissions(newPermissionsRequest);
	         isRequestPermission = true;
	         mCallbackAfterPermission = callback;
	         return IActionCallback.ResultStatus.SUCCESS;
		} catch(Exception e) {
			 Log.w(TAG, "requestPermission", e);
		}
        session.closeAndClearTokenInformation();
        isRequestPermission = false;
        mCallbackAfterPermission = null;
        return IActionCallback.ResultStatus.RELOGIN;
	}
	
	/**
	 * Returns true when every element of subset is in superset, so an empty subset always counts
	 * as contained. With a non-empty subset, a null superset throws NullPointerException.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
    
    private boolean isImageExist(String imagePath) {
    	return null != imagePath && new File(imagePath).exists();
    }
    enum UserRequest {
    	LOGIN,
    	SHARE
    }
    
    /**
     * Every result reaches callers through here. A null callback is skipped, and an exception
     * thrown by the callback is printed rather than passed back into the SDK callback or method
     * that called doCallback.
     */
    void doCallback(IActionCallback callback, IActionCallback.ResultStatus status, Bundle data) {
		if (callback != null) {
			try {
				callback.onComplete(status, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
