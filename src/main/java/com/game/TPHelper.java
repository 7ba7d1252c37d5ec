/*
 * Static bridge between the Android side and the native game engine. It keeps the main activity
 * set by initDDHelper, which the MAC address, exit and manifest meta-data methods read. Events are
 * forwarded to native code on the GL thread through java2cppEventSend.
 */
package com.game;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.cocos2dx.lib.Cocos2dxHelper;

public class TPHelper
{
    /**
     * This is null until initDDHelper runs, and every method that reads it fails before then.
     */
    public static Activity m_MainActivity;

    public static void initDDHelper(Activity _activity)
    {
        m_MainActivity = _activity;
    }
    
    public static String getMacAddress()
    {
        WifiManager wifi = (WifiManager) m_MainActivity.getSystemService(Context.WIFI_SERVICE); //获取当前MAC地址,要用wifi的mac地址
        // The result is null when there is no Wi-Fi service or no connection info.
        WifiInfo info = (null == wifi ? null : wifi.getConnectionInfo());

        String strMac = null;
        if (null != info)
        {
            strMac = info.getMacAddress();
        }
        if (strMac != null && strMac.length() > 1)
        {
            // Colons are removed, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
            strMac = strMac.replaceAll(":", "");
        }
        System.out.println("android mac address:" + strMac);
        return strMac;
    }
    
    public static void java2cpp(final int _eventid, final String _value)
    {
        // Native engine calls are queued to the GL thread instead of running on the caller's
        // thread.
        Cocos2dxHelper.runOnGLThread(new Runnable()
            {
                public void run()
                {
                    java2cppEventSend(_eventid, _value);
                }
            });
    }

    public static void java2lua(String _funname, String _value)
    {
        // The function name and value travel as one string under event 1001; for example,
        // ("onPay", "ok") sends "onPay,ok".
        final String strParam = _funname + "," + _value;
        Cocos2dxHelper.runOnGLThread(new Runnable()
            {
                public void run()
                {
                    java2cppEventSend(1001, strParam);
                }
            });
    }

    public static void exitApp()
    {
        m_MainActivity.finish();
        // finish alone would leave the process and the native engine running, so System.exit ends
        // the process immediately.
        System.exit(0);
    }

    public static String getMetaDataValue(String name, String def)
	{
		try
		{
			return getMetaDataValue(name);
		}
		catch(RuntimeException e)
		{
			// This covers both a missing key and an unreadable package, since both surface as a
			// RuntimeException.
			return def;
		}
	}

	public static String getMetaDataValue(String name)
	{
		Object value = null;
		PackageManager packageManager = m_MainActivity.getPackageManager();
		ApplicationInfo applicationInfo;
		try
		{
			applicationInfo = packageManager.getApplicationInfo(m_MainActivity.getPackageName(), PackageManager.GET_META_DATA);
			if(applicationInfo != null && applicationInfo.metaData != null)value = applicationInfo.metaData.get(name);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("Could not read the name in the manifest file.", e);
		}
		if(value == null)throw new RuntimeException("The name '" + name + "' is not defined in the manifest file's meta data.");
		// Meta-data values can be numbers or booleans, and toString turns an integer 5 into "5".
		return value.toString();
	}

    public static native int java2cppEventSend(int _eventid, String _value);
}
