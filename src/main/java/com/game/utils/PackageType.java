/*
 * Reads build settings from the application's manifest meta-data and exposes them through one
 * lazily created instance. initSession fills the package type, the app keyword and the static
 * load-save switch through readManifestMeta. getPackageType and getPackageAppKeyword return what
 * was stored.
 */
package com.game.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageType {
	static PackageType s_instance;
	
	public static int SNS_DISABLE_GAME_LOADSAVE = 0;
	
	/**
	 * Stays -1 until initSession runs, and this value is also what lets initSession read only
	 * once.
	 */
	private int current_package_type = -1;
	
	private String keyword = "";

	public static final int PT_GOOGLE_EN_FACEBOOK			=	1;
	public static final int PT_TOPGAME_CN_WEIXIN_ALIPAY 	=	2;
	public static final int PT_GOOGLE_TW_FACEBOOK			=	3;
	public static final int PT_MM_CN_WEIXIN_MM				=	4;
	public static final int PT_AMAZON_EN_FACEBOOK			=	5;
	public static final int PT_MM_CN_WEIXIN_MM_ALIPAY		=	6;
	public static final int PT_MAXIS_EN_FACEBOOK_MAXIS		=	7;
	public static final int PT_CY_EN_FACEBOOK_CY			=	8;
	public static final int PT_MM_CN_WEIXIN_MM_TUYOO		=	9;
	public static final int PT_GOOGLE_KR_KAKAO				=	10;
	public static final int PT_MOL_EN_FACEBOOK_MOL			=	11;
	public static final int PT_GOOGLE_TH_FACEBOOK			=	12;
	
	static public PackageType instance()
	{
		if( s_instance == null )
		{
			s_instance = new PackageType();
		}
		
		return s_instance;
	}

	/**
	 * Returns the raw meta-data value for metaName, or null when the package lookup fails.
	 */
	public Object readManifestMeta( Context context, String metaName )
	{
        try {
            final ApplicationInfo aInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            return aInfo.metaData.get(metaName);

        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;

	}
	
	public void initSession( Context context )
	{
		if( current_package_type == -1 )
		{
			// PACKAGE_TYPE must be present as an integer, because the cast and unboxing fail
			// otherwise. A stored value of -1 would let a later call read everything again.
			current_package_type = (Integer)readManifestMeta( context, "PACKAGE_TYPE" );
			keyword = (String)readManifestMeta( context, "APP_KEYWORD");
			
			Object setvalue = readManifestMeta( context, "SNS_DISABLE_GAME_LOADSAVE" );
			if( setvalue != null ) {
				SNS_DISABLE_GAME_LOADSAVE = (Integer)setvalue;
			}
		}
	}
	
	public int getPackageType() 
	{
		return current_package_type;
	}

	public String getPackageAppKeyword()
	{
		return keyword;
	}
	
}
