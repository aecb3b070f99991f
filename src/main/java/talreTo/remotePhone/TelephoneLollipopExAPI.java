package talreTo.remotePhone;

import java.util.List;
import java.util.Vector;

/**
 * Every method does nothing. getCalls returns a new empty list on each call, so callers always
 * see no entries.
 */
class TelephoneLollipopExAPI {

	static void testAPIAvilable()
	{
		// just a stub
	}

	public static List<TelephonyHelper.CallInfo> getCalls() {
		return new Vector<TelephonyHelper.CallInfo>();
	}

	public static void splitFromConference(int callId) {
		// just a stub
	}

	public static void unholdCall(int callId) {
		// just a stub
	}

	public static void startCallAudio(int callId) {
		// just a stub
	}

	public static void startCallMonitoring() {
		// just a stub
	}

	public static void stopCallMonitoring() {
		// just a stub
	}

	public static void holdCall(int callId) {
		// just a stub
	}

	public static void setCallAudioState(int callId, int value) {
		// just a stub
	}

	public static void sendDtmfTone(int callId, char digit, boolean startNotHalt) {
		// just a stub
	}

	public static void disconnect(int callId) {
		// just a stub
	}

}
