/*
 * Stand-in for the Facebook Android SDK 4.x ShareContent: the base of what ShareDialog shows.
 */
package com.facebook.share.model;

public abstract class ShareContent {
}
