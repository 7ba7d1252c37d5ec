/*
 * Store state the Amazon purchase code reads: user, SKU prefix, pending request ids.
 */
package com.game.utils;

import java.util.Map;

public interface SNSAmazonPurchaseListener
{
    public String getCurrentUser();

    public void setCurrentUser(String currentUser);

    public String getIAPPrefix();

    public Map<String, String> getRequestIDs();
}
