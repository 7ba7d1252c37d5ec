package com.game.utils;

public interface SNSDialogListener
{
    /** buttonIndex is the 0-based index into the buttons that were shown. */
    public void onButtonClick(int buttonIndex);
}
