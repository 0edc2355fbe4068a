package com.melrolia.socialnetwork;

import android.os.Bundle;

/**
 * Callback for login or share operation.
 *
 */
public interface IActionCallback {

    /**
     * Specify login or share result status.
     */
    public enum ResultStatus {
        /**
         * Every login or share result reaches callers as one of these constants, so a new value
         * must be handled wherever callers switch on ResultStatus.
         */
        SUCCESS,
        FAILED,
        PERMISSION_ERROR,
        DUPLICATE_MESSAGE, // the same message had being sent before the last message.
        RELOGIN;
    }

    /**
     * Called when login or share opeation is finished.
     * 
     * @param status result status.
     * @param data need to pass back data. If you are doing share operation, set the data to null or use the data you received in the share function(see  {@link ISocialNetwork#share(String, String, IActionCallback)})
     */
    void onComplete(ResultStatus status, Bundle data);
}
