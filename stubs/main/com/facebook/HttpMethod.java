/*
 * Stand-in for the Facebook Android SDK 4.x HttpMethod of a GraphRequest.
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
