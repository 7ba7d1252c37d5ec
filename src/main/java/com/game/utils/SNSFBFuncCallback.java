/*
 * Completion callback with a result and an extra object; SNSFileUtil.downloadFile passes the saved
 * path, or null on failure, and a null extra.
 */
package com.game.utils;

public interface SNSFBFuncCallback
{
    public void onFuncCompleted(Object result, Object extra);
}
