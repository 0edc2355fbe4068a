/*
 * Stand-in for the Weibo SDK (sign-in and posting service, not served): its error.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
