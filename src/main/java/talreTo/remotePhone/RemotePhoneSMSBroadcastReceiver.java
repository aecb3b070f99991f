/*
 * Receives the results of outgoing SMS messages. For a "sent" broadcast it maps the platform
 * result code to a ResultCode, on success records the message in the sent box, and reports the
 * outcome back through RemotePhone.sendSmsResult using the id carried in the intent. "Delivered"
 * broadcasts are only logged. Both action names come from string resources, which must match the
 * intents attached when the SMS was sent.
 */
package talreTo.remotePhone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;

import talreTo.remotePhone.message.ResultCode;

public class RemotePhoneSMSBroadcastReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "RemotePhone";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Log.d(LOG_TAG, "RemotePhoneSMSBroadcastReceiver");
		String action = intent.getAction();
		
		if(action.equals(ctx.getString(R.string.SMMSSENTIntent)))
		{
			String id = intent.getStringExtra("id");
			String address = intent.getStringExtra("address");
			String text = intent.getStringExtra("text");
			Log.d(LOG_TAG, "SMSSENT: SMS sent: result code: " + getResultCode() + "address: " + address + " text: " + text);
				
			// Defaults to a generic error, so any result code not covered by the switch is
			// reported as ErrorGeneric.
			ResultCode result = ResultCode.ErrorGeneric;
				
			switch (getResultCode())
			{
				case Activity.RESULT_OK:
					Log.d(LOG_TAG, "SMSSENT: ok");
					// Success is reported only when the text extra is present. A failure to write
					// the sent-box entry is caught and logged, and the send is still reported as
					// OK.
					if(text != null) {
						try { 
							ContentValues values = new ContentValues();
							values.put("address", address);
							values.put("body", text);
							ctx.getContentResolver().insert(
									Uri.parse("content://sms/sent"), values);
							Log.d(LOG_TAG, "SMS entry added to log");
						} catch (Exception e) {
							e.printStackTrace();
							Log.d(LOG_TAG, "Error adding SMS entry to log");
						}
						result = ResultCode.OK;
					}
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Log.d(LOG_TAG, "SMSSENT: Generic failure");
					result = ResultCode.ErrorGeneric;
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Log.d(LOG_TAG, "SMSSENT: Radio off");
					result = ResultCode.ErrorRadioOff;
					break;
				// A null PDU has no matching ResultCode of its own and is reported as a generic
				// error.
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Log.d(LOG_TAG, "SMSSENT: Null PDU");
					result = ResultCode.ErrorGeneric;
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Log.d(LOG_TAG, "SMSSENT: No service");
					result = ResultCode.ErrorNoService;
					break;
			}
			// Without an id there is no request to answer, so the result is only logged.
			if(id != null) {
				RemotePhone.sendSmsResult(id, address, text, result);
			}
			
		} else
		if(action.equals(ctx.getString(R.string.SMSDELIVEREDIntent))) {
			Log.d(LOG_TAG, "SMSDELIVERED: result code: " + getResultCode());

			// Delivery reports are not forwarded anywhere; other result codes are ignored
			// silently.
			switch (getResultCode())
			{
				case Activity.RESULT_OK:
					Log.d(LOG_TAG, "SMSDELIVERED: SMS delivered");
					break;
				case Activity.RESULT_CANCELED:
					Log.d(LOG_TAG, "SMSDELIVERED: SMS not delivered");
					break;                        
			}
		}
	}

}
