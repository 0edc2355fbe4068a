package com.melrolia.socialnetwork;

import android.app.Activity;
import android.util.Log;

import com.melrolia.socialnetwork.facebook.FacebookAdapter;
import com.melrolia.socialnetwork.weibo.WeiboAdapter;

public class SocialNetworkManager {
	
	private static final String TAG = "SocialNetworkManager";
	
	Activity mActivity;

	/**
	 * Construct a SocialNetworkManager.
	 * 
	 * @param activity the activity which you are implementing social network integration
	 */
	public SocialNetworkManager(Activity activity) {
		// Stored as given and handed to every adapter built later; null is not checked here.
		mActivity = activity;
	}
	
	/**
	 * Get the implementation of ISocialNetwork of the type specified.
	 *  
	 * @param type SocialNetwork.TYPE_FACEBOOK, SocialNetwork.TYPE_WEIBO
	 * @return An implementation of ISocialNetwork that implement the social network SDK you are looking for, null is returned if such a social network SDK is not supported.
	 */
	public ISocialNetwork getSocialNetwork(String type) {
		ISocialNetwork sns = null;

		// A null type and an unrecognised type both return null, but only the null case is logged.
		if (type == null) {
			Log.e(TAG, "getSocialNetwork(): type is null");
		} else if (type.equals(SocialNetwork.TYPE_FACEBOOK)) {
			// Each call constructs a fresh adapter rather than reusing an earlier one.
			sns = new FacebookAdapter(mActivity);
		} else if (type.equals(SocialNetwork.TYPE_WEIBO)) {
			sns = new WeiboAdapter(mActivity);
		}
		
		return sns;		
	}
}
