/*
 * Handles the broadcast sent after an outgoing SMS and reports the send result for the number in
 * the KEY_PHONENUM extra. The payment verify callbacks are empty.
 */
package com.game.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

class SMSSendResultReceiver extends BroadcastReceiver implements SNSPaymentSendListener
{
	@Override
	public void onReceive( Context context, Intent intent) 
	{
		String action = intent.getAction();
		if( action != null && action.equals( "MAXIS_SENT_SMS_ACTION" ) ) {
			String phoneNum = intent.getStringExtra( "KEY_PHONENUM" );
			// The sender sets this result code for the broadcast. Any code other than RESULT_OK is
			// logged as a failure, and a success shows a different toast unless the number equals
			// 23110.
			int result_code = getResultCode();
			
			if( result_code != Activity.RESULT_OK ) 
			{
				System.err.println( "Send Message to " + phoneNum + " fail!" );
			} 
			else
			{
				if(phoneNum.equals("23110")) 
				{
					System.out.println( "Send Message to " + phoneNum + " success!" );
					Toast.makeText( context, "send msg success.", Toast.LENGTH_SHORT ).show();
				}
				else 
				{
					Toast.makeText( context, "address error.", Toast.LENGTH_SHORT ).show();
				}
			}
		}		
	}

	@Override
	public void onVerifySuccess(boolean success, String resp) {
	}

	@Override
	public void onVerifyFailed(String resp) {
		
	}
}
