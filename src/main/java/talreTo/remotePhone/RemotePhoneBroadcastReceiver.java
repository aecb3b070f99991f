/*
 * A single shared receiver that turns phone-state and Bluetooth headset broadcasts into calls to
 * RemotePhone.sendCallState and RemotePhone.sendHeadsetState. It keeps the current call's number,
 * the id of the newest outgoing call-log record and the last reported call state.
 * rememberDialedNumber stores a number with a timestamp so an off-hook broadcast without a number
 * can use it within 2 seconds. On idle it polls briefly for a new outgoing call-log record so the
 * stored id moves past the call that just ended.
 */
package talreTo.remotePhone;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;
import android.util.Log;

import talreTo.remotePhone.message.CallRecord;

public class RemotePhoneBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Created eagerly, and the private constructor makes getInstance the only way to reach it.
	 */
	private static RemotePhoneBroadcastReceiver instance = new RemotePhoneBroadcastReceiver();
	
	public static RemotePhoneBroadcastReceiver getInstance() {
		return instance;
	}
	
	private String outgoingNumber;
	/**
	 * Null means not yet loaded. loadLastCallLogId queries the call log only while it is null.
	 */
	private Long lastCallLogId = null;
	/**
	 * -1 until the first phone-state broadcast, and -1 again after an unrecognised state string.
	 */
	private int lastCallState = -1;

	private RemotePhoneBroadcastReceiver() {
	}
	
	/**
	 * Because the query runs only while the field is null, callers that want a fresh id clear it
	 * first, as the off-hook and ringing branches do.
	 */
	void loadLastCallLogId(Context context) {
		if (lastCallLogId == null) {
			// find latest call log record
			CallRecord lastCall = ContactsReader.getLastCall(context, Calls.OUTGOING_TYPE, true);
	        if (lastCall != null)
				lastCallLogId = lastCall.id;
		}
	}
	
	public String getOutgoingNumber() {
		return outgoingNumber;
	}

	public void clearOutgoingNumber() {
		outgoingNumber = null;
	}
	
    @Override
    public void onReceive(Context context, Intent intent)
    {	
		// Runs on every broadcast, so the idle branch has a stored id to compare new records
		// against.
		loadLastCallLogId(context);

    	String action = intent.getAction();
        if(action.equals(Intent.ACTION_NEW_OUTGOING_CALL))
        {
            // For an outgoing call, the dialled number is taken from the broadcast's result data.
            outgoingNumber = getResultData();

        	Log.d("RemotePhone", "ACTION_NEW_OUTGOING_CALL");
        }
        else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        {
            int callState = TelephonyManager.CALL_STATE_IDLE;
        	String number = null;
			int accountId = -1;
        	
            String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
			if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
            {
				Log.d("RemotePhone", "android.intent.action.PHONE_STATE: idle");

				// Both numbers are cleared when the line goes idle, so neither carries into the
				// next call.
				lastDialedNumber = null;
				outgoingNumber = null;

            	// wait up to 500ms for a new call log record to appear
        		long maxWaitTime = 500;
        		long elapsed = 0;
        		// Sleeps in 20 ms steps, so at most 25 reads, and only sleep time is counted. It
        		// stops early once a record exists and no id was stored, or once the record's id
        		// differs from the stored one.
        		while (elapsed < maxWaitTime) {
            		try {
	        			CallRecord callRecord = ContactsReader.getLastCall(context, Calls.OUTGOING_TYPE, true);
	        			if ((lastCallLogId == null && callRecord != null) || 
	        					(lastCallLogId != null && callRecord != null && callRecord.id != lastCallLogId)) {
	        				lastCallLogId = callRecord.id;
	        				break;
	        			} else {
	    					Log.v("RemotePhone", "Sleep 20ms for last call log...");
	            			Thread.sleep(20);
	            			elapsed += 20;
	        			}
            		} catch (InterruptedException e) {
            			e.printStackTrace();
            			break; // on exception, don't wait for a timeout
            		}        			
        		}
            }
			else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
			{
				callState = TelephonyManager.CALL_STATE_OFFHOOK;

				// An outgoing call's number from ACTION_NEW_OUTGOING_CALL or ringing stays when
				// the broadcast carries none.
				String offhookNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
				if (offhookNumber != null)
					outgoingNumber = offhookNumber;
				// Example: a number remembered at time t is used for an off-hook at t+1500 ms with
				// no other number, but not at t+2500 ms.
				if (outgoingNumber == null && lastDialedNumber != null && System.currentTimeMillis() - lastDialedTime < 2000) {
					Log.d("RemotePhone", "android.intent.action.PHONE_STATE: offhook: number not found by ident -> using lastDialedNumber cache");
					outgoingNumber = lastDialedNumber;
				}
				Log.d("RemotePhone", "android.intent.action.PHONE_STATE: offhook, activeNumber found: " + (outgoingNumber != null));

				// reread the last call log id
				lastCallLogId = null;
				loadLastCallLogId(context);

				number = outgoingNumber;
				accountId = TelephonyHelper.getAccountIdForSubscription(context, TelephonyManager.CALL_STATE_OFFHOOK);
			}
			else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
			{
				callState = TelephonyManager.CALL_STATE_RINGING;
				
				// reread the last call log id
				lastCallLogId = null;
				loadLastCallLogId(context);

				number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
				Log.d("RemotePhone", "android.intent.action.PHONE_STATE: ringing");
				// The ringing number is also kept in outgoingNumber, so a following off-hook
				// broadcast without a number reports the same caller.
				outgoingNumber = number;

				accountId = TelephonyHelper.getAccountIdForSubscription(context, TelephonyManager.CALL_STATE_RINGING);
			}
			else
			{
				// An unrecognised state is reported as -1 with no number and account -1.
				callState = -1;
			}
			
			lastCallState = callState;
			// Sent for every phone-state broadcast; idle goes out with a null number and account
			// -1.
			RemotePhone.sendCallState(callState, number, accountId);
        } else if (action.equals("android.intent.action.PRECISE_CALL_STATE")) {
            // Precise call-state broadcasts are only logged, never reported.
            for (String key: intent.getExtras().keySet()) {
	            Log.v("RemotePhone", "callStateExtra: " + "key:" + key + " value: " + intent.getExtras().get(key));
            }
        } else if (action.equals("android.bluetooth.headset.action.STATE_CHANGED")) {
            BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The -100 default is none of the handled values, so a missing extra sends nothing.
            int status = intent.getIntExtra("android.bluetooth.headset.extra.STATE", -100);
            // Raw states 0, 1 and 2 are passed on unchanged. The profile broadcast below maps its
            // disconnected, connecting and connected constants onto these same codes.
            if (status == 0)
    			RemotePhone.sendHeadsetState(0, dev);
            else if (status == 1)
    			RemotePhone.sendHeadsetState(1, dev);
            else if (status == 2)
    			RemotePhone.sendHeadsetState(2, dev);
        } else if (action.equals("android.bluetooth.headset.action.AUDIO_STATE_CHANGED")) {
            int audioState = intent.getIntExtra("android.bluetooth.headset.extra.AUDIO_STATE", -100);
            if (audioState == 0)
            	RemotePhone.sendHeadsetState(3, null);
            else if (audioState == 1)
            	RemotePhone.sendHeadsetState(4, null);
    	} else if (action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
            BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int status = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -100);
            if (status == BluetoothProfile.STATE_DISCONNECTED)
            	RemotePhone.sendHeadsetState(0, dev);
            else if (status == BluetoothProfile.STATE_CONNECTING)
            	RemotePhone.sendHeadsetState(1, dev);
            else if (status == BluetoothProfile.STATE_CONNECTED)
            	RemotePhone.sendHeadsetState(2, dev);
    	} else if (action.equals("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED")) {
            int audioState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -100);
            // This broadcast's audio states map to the same codes 3 and 4 as the older broadcast's
            // 0 and 1.
            if (audioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED)
            	RemotePhone.sendHeadsetState(3, null);
            else if (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTED)
            	RemotePhone.sendHeadsetState(4, null);
		}
    }

	public int getLastCallState() {
		return lastCallState;
	}

	private String lastDialedNumber;
 	private long lastDialedTime;
 	
	/**
	 * The timestamp limits use of this number to off-hook broadcasts within 2 seconds. A later
	 * call overwrites both fields.
	 */
	public void rememberDialedNumber(String phone, int subscriptionId) {
		lastDialedNumber = phone;
		lastDialedTime = System.currentTimeMillis();
	}
}
