package talreTo.remotePhone;

import java.util.List;
import java.util.Vector;

/**
 * Every method does nothing. getEntries returns a new empty list on each call, so callers always
 * see no entries.
 */
class TelephoneLollipopExAPI {

	static void testAPIAvilable()
	{
		// just a stub
	}

	public static List<TelephonyHelper.CallInfo> getEntries() {
		return new Vector<TelephonyHelper.CallInfo>();
	}

	public static void enableEntry(int entryIndex) {
		// just a stub
	}

	public static void disableEntry(int entryIndex) {
		// just a stub
	}

	public static void selectEntry(int entryIndex) {
		// just a stub
	}

	public static void resetEntries() {
		// just a stub
	}

	public static void releaseEntries() {
		// just a stub
	}

	public static void removeEntry(int entryIndex) {
		// just a stub
	}

	public static void setEntryValue(int entryIndex, int value) {
		// just a stub
	}

	public static void setEntryFlag(int entryIndex, char flag, boolean simSlot2) {
		// just a stub
	}

	public static void clearEntry(int entryIndex) {
		// just a stub
	}

}
