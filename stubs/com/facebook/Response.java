/*
 * Stand-in for the Facebook SDK 3 (sign-in and posting service, not served): a request's answer.
 */
package com.facebook;

public class Response {
    /**
     * Holds only the error, with no graph object.
     */
    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
