/*
 * Wraps the Weibo SDK behind ISocialNetwork to authorize the user and post a status, with or
 * without an image. The access token is the shared state: the constructor loads the stored one,
 * AuthListener replaces and persists it after a successful login, and share and isLogin read it.
 * login starts single sign-on through SsoHandler. When sign-on runs in another activity, the
 * hosting activity must forward its result through loginActivityResult before AuthListener hears
 * of it.
 */
package com.melrolia.socialnetwork.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.socialnetwork.IActionCallback;
import com.melrolia.socialnetwork.ISocialNetwork;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.legacy.StatusesAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WeiboAdapter implements ISocialNetwork {
	private static final String TAG = "WeiboAdapter";
    /**
     * Comma-separated scopes handed to WeiboAuth each time login builds it.
     */
    private static final String AUTH_SCOPE = "email,direct_messages_read,direct_messages_write," +
            "friendships_groups_read,friendships_groups_write,statuses_to_me_read," +
            "follow_app_official_microblog," + "invitation_write";

	
    private WeiboAuth mWeiboAuth;
    private SsoHandler mSsoHandler;
    /**
     * Null until a token is read from storage or a login succeeds. While it is null, share refuses
     * to post and isLogin returns false.
     */
    private Oauth2AccessToken mAccessToken;
    Activity mActivity;
    
	public WeiboAdapter(Activity activity) {
		mActivity = activity;
		
	    // Loads the token kept from an earlier login, so sharing can work without logging in
	    // again.
	    mAccessToken = AccessTokenKeeper.readAccessToken(mActivity);
	}
	
	@Override
	public void login(final IActionCallback callback) {
		Log.d(TAG, "login()");
		// Create weibo auth
        Context context = mActivity.getApplicationContext();
        Resources res = context.getResources();
        // The app key and redirect URL come from string resources looked up by name at run time.
        // If a name is absent, getIdentifier returns 0 and getString throws
        // Resources.NotFoundException.
        int resAppId = res.getIdentifier("webo_app_id", "string", context.getPackageName()); 
        int resRedirectUrl = res.getIdentifier("weibo_redirect_url", "string", context.getPackageName());
        String appId = res.getString(resAppId);
        final String redirectUrl = res.getString(resRedirectUrl);
        Log.d(TAG, "login(): Weibo APP_KEY = " + appId);
        
        // Both objects are rebuilt on every login. mSsoHandler must outlive this call because
        // loginActivityResult hands the returned activity result to it.
        mWeiboAuth = new WeiboAuth(mActivity, appId, redirectUrl, AUTH_SCOPE);
        mSsoHandler = new SsoHandler(mActivity, mWeiboAuth);
		mSsoHandler.authorize(new AuthListener(mActivity, callback));
	}

	@Override
	public void share(String url, final String message, final IActionCallback callback) {
		Log.d(TAG, "share(): Share to Weibo");
		// Without a token the callback gets FAILED.
		if(null == mAccessToken) {
			Log.e(TAG, "share(): mAccessToken is null");
			if(null != callback) {
				callback.onComplete(IActionCallback.ResultStatus.FAILED, null);
			}
			return;
		}
		// Maps the four SDK outcomes to two statuses: either completion form gives SUCCESS, and a
		// Weibo error or an I/O failure gives FAILED. Exceptions from the caller's callback are
		// printed, not rethrown.
		RequestListener listener = new RequestListener() {
			
			@Override
			public void onComplete(String response) {
				Log.d(TAG, "share(): onComplete(" + response + ")");
		    	if(null != callback) {
		    		try {
		    			callback.onComplete(IActionCallback.ResultStatus.SUCCESS, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
		    	}
			}

			@Override
			public void onComplete4binary(ByteArrayOutputStream responseStream) {
				Log.d(TAG, "share(): onComplete4binary(" + responseStream + ")");
		    	if(null != callback) {
		    		try {
		    			callback.onComplete(IActionCallback.ResultStatus.SUCCESS, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
		    	}
			}

			@Override
			public void onError(WeiboException exception) {
				Log.d(TAG, "share(): onError(" + exception + ")");
		    	if(null != callback) {
		    		try {
		    			callback.onComplete(IActionCallback.ResultStatus.FAILED, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
		    	}
			}

			@Override
			public void onIOException(IOException exception) {
				Log.d(TAG, "share(): onIOException(" + exception + ")");
		    	if(null != callback) {
		    		try {
		    			callback.onComplete(IActionCallback.ResultStatus.FAILED, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
		    	}
			}
		};
		
		StatusesAPI api = new StatusesAPI(mAccessToken);
		// A null url posts the text alone through update; otherwise upload sends the message
		// together with url.
		if(null == url) {
			api.update(message, null, null, listener);
		} else {
			api.upload(message, url, null, null, listener);
		}
	}

	@Override
	public void loginActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "LoginActivityResult");
        // A result that arrives before any login call is dropped, since there is no handler to
        // pass it to.
        if (null != mSsoHandler) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
	}

	@Override
    public boolean isLogin() {
		boolean result = false;
    	
        // Reports only whether a token object is held; the token's validity is not checked here.
        if(null == mAccessToken) {
        	Log.d(TAG, "mAccessToken is null");
        	result = false;
        } else {
        	Log.d(TAG, "mAccessToken is ok");
        	result = true;
        }
    	
    	return result;
    }
	
    private class AuthListener implements WeiboAuthListener {
    	Activity mActivity;  
    	IActionCallback mCallback;
    	
        AuthListener(Activity activity, IActionCallback callback) {
        	mActivity = activity;
        	mCallback = callback;
        }
        
        @Override
        public void onComplete(Bundle values) {
        	Log.i(TAG, "onComplete");
        	// Parse the access token returned by the login; only a valid one replaces the kept one
            Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
            if(token.isSessionValid()) {
            	mAccessToken = token;
            	Log.d(TAG, "onComplete(): Get User Token");
                AccessTokenKeeper.writeAccessToken(mActivity, mAccessToken);
                if(null != mCallback) {
                	try {
                		mCallback.onComplete(IActionCallback.ResultStatus.SUCCESS, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
                
            } else {
            	// return code for error occurred.
                String code = values.getString("code");
                // The code, when present, goes only into the log line; the caller just gets
                // FAILED.
                String message = "FAIL";
                if (!TextUtils.isEmpty(code)) {
                    message = message + ", Obtained the code: " + code;
                }
                Log.e(TAG, "AuthListener.onComplete(): " + message);
                try {
					mCallback.onComplete(IActionCallback.ResultStatus.FAILED, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }

        @Override
        public void onCancel() {
        	Log.i(TAG, "onCancel");
        	// A cancelled login is reported as FAILED, the same status as an error.
        	try {
				mCallback.onComplete(IActionCallback.ResultStatus.FAILED, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

        @Override
        public void onWeiboException(WeiboException e) {
        	Log.i(TAG, "onWeiboException(): " + e);
        	try {
				mCallback.onComplete(IActionCallback.ResultStatus.FAILED, null);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
        }
    }
}
