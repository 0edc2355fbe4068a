package com.melrolia.socialnetwork;

import android.content.Intent;

/**
 * Abstract SDK for social network(like facebook, weibo). Apps could use this interface to implement login and share features with Social Network.
 *
 */
public interface ISocialNetwork {
    /**
     * Pass the result data of login activity to login method.
     * 
     * Call this function in the onActivityResult() function of your social network sdk integration activity.
     * Pass along all the parameters to this function, so the methods in the social network SDK can function properly, 
     * 
     * This function must be called, otherwise the login call back may not be invoked for some social networks.
     */
    void loginActivityResult(int requestCode, int resultCode, Intent data);
    
    /**
     * Login the specified social network if it is not logined.  
     * 
     * the function might be ran either synchronized or asynchronized.
     * 
     */
    void login(IActionCallback callback);
    
    /**
     * Return true if logined to the specified social network.  
     * 
     */    
    boolean isLogin();
            
    /**
     * Share to the specified social network.
     * @param imagePath absolute file path of the picture that is shared to social network.
     * @param message share text. 
     * @param callback if callback not null, callback.onComplete() will be invoked when the share is done.  
     * 
     * @see IActionCallback.ResultStatus#DUPLICATE_MESSAGE
     * 
     */
    void share(final String imagePath, final String message, final IActionCallback callback);
}
