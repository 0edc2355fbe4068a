/*
 * Stand-in for the Weibo SDK (posting service, not served): a request's answer.
 */
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface RequestListener {
    void onComplete(String response);

    void onComplete4binary(ByteArrayOutputStream responseStream);

    void onIOException(IOException e);

    void onError(WeiboException e);
}
