/*
 * Callbacks for showing a titled selector list and for starting a popup window.
 */
package com.game.utils;

import java.util.ArrayList;
import java.util.HashMap;

public interface SNSPopupWindowListener
{
    public void showSelectorTemplet(String title, ArrayList<HashMap<String, Object>> selectorsList);

    public void startPopupWindow();
}
