/*
 * Wraps the system telephony service to return the line number. It also sorts the SIM into one of
 * the SIMTYPE constants by the start of its subscriber ID.
 */
package com.game.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SIMCardInfo
{
	private TelephonyManager telephonyManager;
	private String IMSI;
	
	public static final int SIMTYPE_CHINA_MOBILE = 1;
	public static final int SIMTYPE_CHINA_UNICOM = 2;
	public static final int SIMTYPE_CHINA_TELECOM = 3;
	public static final int SIMTYPE_MALAYSIA_MAXIS = 4;
	
	public SIMCardInfo(Context c) {
		telephonyManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public String getNativePhoneNumber() {
		return telephonyManager.getLine1Number();
	}
	//0: unknown, 1: China Mobile, 2: China Unicom, 3: China Telecom, 4: Maxis
    public int getProviderType()
    {
    	// The ID is read afresh on each call and kept in IMSI; when there is none, the result is
    	// 0.
    	IMSI = telephonyManager.getSubscriberId();
    	if( IMSI == null ) 
    		return 0;
    	
        System.out.println( telephonyManager.getSimOperator() );
        System.out.println( telephonyManager.getSimOperatorName() );
        System.out.println( telephonyManager.getSimState() );
        
        
    	// Prefixes are tested in order and the first match wins. An ID beginning 46001 returns
    	// SIMTYPE_CHINA_UNICOM, which is 2, and an ID matching none of the listed prefixes falls
    	// through to 0.
    	if(IMSI.startsWith("46000")||IMSI.startsWith("46002")||IMSI.startsWith("46007"))
        {  
        	return SIMTYPE_CHINA_MOBILE;
        }
        else if(IMSI.startsWith("46001"))  
        {  
        	return SIMTYPE_CHINA_UNICOM;
        } 
        else if(IMSI.startsWith("46003"))  
        {
        	return SIMTYPE_CHINA_TELECOM;
        }
        
        if( IMSI.startsWith("50212") || IMSI.startsWith("50217") ) {
        	return SIMTYPE_MALAYSIA_MAXIS;
        }
        
        return 0;
    }
}
