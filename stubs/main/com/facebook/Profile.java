/*
 * Stand-in for the Facebook Android SDK 4.x Profile: only the type that ProfileTracker reports;
 * this stand-in keeps no profile (the account's id and name come from the /me request).
 */
package com.facebook;

public final class Profile {
}
