/*
 * Receives the chosen user IDs and the caller's data object when send is clicked.
 */
package com.game.utils;

public interface SNSFBFriendListListener
{
    public void onSendButtonClicked(String[] uids, Object userData);
}
