/*
 * Callbacks for payment verification results; SNSPaymentSendRequest passes its transaction info to
 * both.
 */
package com.game.utils;

public interface SNSPaymentSendListener
{
    public void onVerifySuccess(boolean success, String resp);
    public void onVerifyFailed(String resp);
}
