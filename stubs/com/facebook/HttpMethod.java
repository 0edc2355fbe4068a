/*
 * Stand-in for the Facebook SDK 3 (sign-in and posting service, not served): request methods.
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
