/*
 * A multi-select list preference for Wi-Fi network names, stored as one string joined with "_-_",
 * where an empty value means the "<any>" entry. A click first shows a cancellable scanning dialog,
 * registers a scan-results receiver, switches Wi-Fi on if it was off and starts a scan. When
 * results arrive, or on cancel, the entries are rebuilt from configured networks, scan results and
 * the stored value, Wi-Fi is switched off again if this class turned it on, and the real
 * multi-choice dialog opens. checkedItems is reset by every setEntries call and has to line up
 * with the entries in the dialog, save and restore steps.
 */
package talreTo.remotePhone;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class ListPreferenceWIFIMultiSelect extends ListPreference {
	/**
	 * One flag per entry, in entry order. Index 0 is "<any>" whenever the list came from
	 * buildEntries.
	 */
	private boolean[] checkedItems;
	private WifiManager wifiManager;
	private ScanReceiver scanReceiver;
	/**
	 * True only while a scan is pending that switched Wi-Fi on. Each teardown path uses it to
	 * decide whether to switch Wi-Fi off and lower activeScanCount.
	 */
	private boolean wifiEnabledByApp = false;
	/**
	 * Non-null while the scanning dialog is up, which also marks a scan in progress for onClick
	 * and the teardown paths.
	 */
	private AlertDialog scanDialog;
	/**
	 * Shared by all instances. It is raised when a scan switches Wi-Fi on and lowered when that
	 * scan ends, is cancelled or is cut short by a state save.
	 */
	private static int activeScanCount = 0;

	public static boolean isScanning() {
		return activeScanCount > 0;
	}
	
	private class ScanReceiver extends BroadcastReceiver {
	    public void onReceive(Context c, Intent intent) {
	        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
	        List<ScanResult> scanResults = wifiManager.getScanResults();
	        // Results count only while the scanning dialog is still waiting, so a broadcast after
	        // cancel or save changes nothing.
	        if (scanDialog != null) {
	        	scanDialog.dismiss();
	        	scanDialog = null;
	    		// The receiver is removed right away, so one click consumes a single result set.
	    		getContext().unregisterReceiver(scanReceiver);
	    		scanReceiver = null;
	    		if (wifiEnabledByApp) {
	    			activeScanCount--;
	    			wifiEnabledByApp = false;
	        		wifiManager.setWifiEnabled(false);
	    		}
	        	final CharSequence[] entryValues = buildEntries(configuredNetworks, scanResults);
	            setEntries(entryValues);
	            setEntryValues(entryValues);	
	            showDialogDirect();
	        }
	    }
	}
	
    public ListPreferenceWIFIMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        if (getEntries() != null) 
        	checkedItems = new boolean[getEntries().length];
        else
        	checkedItems = new boolean[0];
	}

	public ListPreferenceWIFIMultiSelect(Context context) {
		this(context, null);
	}

	/**
	 * Configured SSIDs are added first, then scanned ones, then the stored names. Each is
	 * unquoted, empty names are skipped and duplicates dropped, then the list is sorted and
	 * "<any>" put in front. Example: configured "\"Home\"", scanned Cafe and Home, stored
	 * Office_-_Home gives <any>, Cafe, Home, Office.
	 */
	private CharSequence[] buildEntries(List<WifiConfiguration> configuredNetworks, List<ScanResult> scanResults) {
		Vector<String> entryVector = new Vector<String>();
		if (configuredNetworks != null) {
	        for (WifiConfiguration ap: configuredNetworks) {
	        	String ssid = unquoteSsid(ap.SSID);
	        	if (ssid != null && ssid.length() > 0 && !entryVector.contains(ssid))
	        		entryVector.add(ssid);
	        }
		}
		if (scanResults != null) {
	        for (ScanResult ap: scanResults) {
	        	String ssid = unquoteSsid(ap.SSID);
	        	if (ssid != null && ssid.length() > 0 && !entryVector.contains(ssid))
	        		entryVector.add(ssid);
	        }
		}

		// try to parse the already existing configuration that may not have been returned above...
		String[] storedSsids = splitValues(getValue());
        // For an empty stored value, splitValues returns just "<any>", which the check below
        // skips.
        if (storedSsids != null) {
        	for (String ssid: storedSsids)
	        	if (!ssid.equals("<any>") && ssid.length() > 0 && !entryVector.contains(ssid))
	        		entryVector.add(ssid);
        }
		
        // Sorting happens before "<any>" is inserted, so it stays at index 0 whatever the sort
        // order.
        Collections.sort(entryVector);
        entryVector.add(0, "<any>");
        return entryVector.toArray(new CharSequence[entryVector.size()]);
	}
    
	@Override
    protected void onClick() {
		// A second click while the scanning dialog is open is ignored.
		if (scanDialog != null)
			return;
		
		if (wifiManager == null)
			wifiManager = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle("Loading");
			builder.setMessage("Scanning Wi-Fi access points...");
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only the dialog that is still current reacts, so a cancel after results have
					// already cleared scanDialog does nothing.
					if (scanDialog == dialog) {
						scanDialog = null;
			    		getContext().unregisterReceiver(scanReceiver);
			    		scanReceiver = null;
			    		if (wifiEnabledByApp) {
			    			activeScanCount--;
			    			wifiEnabledByApp = false;
            	        	wifiManager.setWifiEnabled(false);
			    		}
			        	// On cancel, the list is built from the stored value alone, with no
			        	// scanned or configured networks.
			        	final CharSequence[] entryValues = buildEntries(null, null);
			            setEntries(entryValues);
			            setEntryValues(entryValues);	
			            showDialogDirect();
					}
				}
			});
			scanDialog = builder.create();

	        scanReceiver = new ScanReceiver();
            // The receiver is registered before startScan, so the results broadcast can't arrive
            // before anyone listens.
            getContext().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            
            scanDialog.show();
            
            // Wi-Fi is switched on only when it was off, and the flag records that case so only it
            // is undone later.
            if (!wifiManager.isWifiEnabled()) {
            	wifiEnabledByApp = true;
            	activeScanCount++;
	        	wifiManager.setWifiEnabled(true);
            } else
            	wifiEnabledByApp = false;

        	wifiManager.startScan();
		} else {
			// Without a WifiManager no scan can run, so the list holds only "<any>" and the stored
			// names.
			final CharSequence[] entryValues = buildEntries(null, null);
            setEntries(entryValues);
            setEntryValues(entryValues);	
			showDialogDirect();
		}
    }
	
	private void showDialogDirect() {
		// Opens the normal ListPreference dialog and skips this class's scanning onClick.
		super.onClick();
	}

	/**
	 * Parcels the entries, entry values and checked flags so a recreated dialog keeps the scanned
	 * list and the selection. writeToParcel's write order must match the read order in the Parcel
	 * constructor.
	 */
	private static class SavedState extends Preference.BaseSavedState {
	    public boolean[] checkedItems;

		public SavedState(Parcel source) {
	        super(source);
	        entries = readCharSequences(source);
	        entryValues = readCharSequences(source);
	        checkedItems = readBooleans(source);	        
	    }

	    public void writeToParcel(Parcel dest, int flags) {
	        super.writeToParcel(dest, flags);
	        writeCharSequences(dest, entries);
	        writeCharSequences(dest, entryValues);
	        writeBooleans(dest, checkedItems);	        
	    }

	    public SavedState(Parcelable superState) {
	        super(superState);
	    }

	    /**
	     * A length of -1 marks null, so null and an empty array stay distinct. Each flag takes one
	     * int.
	     */
	    private static void writeBooleans(Parcel dest, boolean[] flags) {
	    	if (flags == null)
	            dest.writeInt(-1);
	        else {
	            dest.writeInt(flags.length);
	            for (int i = 0; i < flags.length; i++)
	            	dest.writeInt(flags[i] ? 1 : 0);
	        }    	
	    }

	    private static boolean[] readBooleans(Parcel source) {
	    	int count = source.readInt();
	        if (count < 0) {
	            return null;
	        }
	        boolean[] flags = new boolean[count];
	        for (int i = 0; i < count; i++)
	            flags[i] = source.readInt() != 0;
	        return flags;
	    }
	    
	    private static void writeCharSequences(Parcel dest, CharSequence[] val)
	    {
	        // The same -1 null marker is used. Entries are written as plain strings via toString,
	        // so any text styling is dropped.
	        if (val == null)
	            dest.writeInt(-1);
	        else
	        {
	            dest.writeInt(val.length);
	            for (int i = 0; i < val.length; i++)
	                dest.writeString(val[i].toString());
	        }
	    }

	    private static CharSequence[] readCharSequences(Parcel in)
	    {
	        int count = in.readInt();
	        if (count < 0)
	        {
	            return null;
	        }
	        CharSequence ret[] = new CharSequence[count];
	        for (int i = 0; i < count; i++)
	        {
	            ret[i] = in.readString();
	        }
	        return ret;
	    }

	    public CharSequence[] entries;
	    public CharSequence[] entryValues;

	    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
	        public SavedState createFromParcel(Parcel in) {
	            return new SavedState(in);
	        }
	        public SavedState[] newArray(int size) {
	            return new SavedState[size];
	        }
	    };
	}

	/**
	 * Null or empty becomes the single "<any>". Otherwise the text is split on "_-_", so
	 * Home_-_Office gives Home and Office. The cast means a non-empty value must be a String.
	 */
	public static String[] splitValues(CharSequence sequence) {
		if ("".equals(sequence) || sequence == null) {
			return new String[] { "<any>" };
		} else {
			return ((String)sequence).split("_-_");
		}
	}

	/**
	 * Strips one leading and one trailing double quote, as configured networks report quoted
	 * SSIDs. It also turns "_-_" inside a name into "___" so the name cannot split the stored
	 * value: "\"A_-_B\"" becomes A___B.
	 */
	public static String unquoteSsid(String ssid) {
		if (ssid == null) return ssid;
		if (ssid.startsWith("\""))
			ssid = ssid.substring(1);
		if (ssid.endsWith("\"")) 
			ssid = ssid.substring(0, ssid.length() - 1);
		return ssid.replace("_-_", "___");
	}
	
	/**
	 * Checked entry values are joined with "_-_" in list order. If only "<any>" is checked, an
	 * empty string is stored, though the change listener still receives "<any>".
	 */
	protected void onDialogClosed(boolean positiveResult) {
		final CharSequence entryValues[] = getEntryValues();
		if (positiveResult && entryValues != null) {
			StringBuffer value = new StringBuffer();
			for (int i = 0; i < entryValues.length; i++) {
				if (checkedItems[i]) {
					if (value.length() > 0)
						value.append("_-_");
					value.append(entryValues[i]);
				}
			}
			if (callChangeListener(value)) {
				final String selectedValue = value.toString();
				setValue(selectedValue.equals("<any>") ? "" : selectedValue);
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();

		// Entries and values must both exist and have equal length, because one flag array serves
		// both.
		if (entries == null || entryValues == null || entries.length != entryValues.length )
			throw new IllegalStateException("ListPreferenceWIFIMultiSelect: entries == null || entryValues == null");
		
		// Only sets flags to true, matching stored names by equality. Stored names absent from the
		// list are ignored.
		restoreChecked();
		builder.setMultiChoiceItems(entries, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Keeps "<any>" exclusive: checking it unchecks all other entries, and a direct
				// click cannot uncheck it. Checking any other entry unchecks it, and unchecking
				// the last other entry checks it again.
				if (which == 0) {
					if (!isChecked) { 
						// don't allow to uncheck the first with a single click...
						((AlertDialog)dialog).getListView().setItemChecked(0, true); 
					} else {
						checkedItems[which] = isChecked;
						for (int i = 1; i < checkedItems.length; i++) {
							if (checkedItems[i]) {
								((AlertDialog)dialog).getListView().setItemChecked(i, false);
								checkedItems[i] = false;
							}
						}
					}
				} else {
					if (!isChecked) {
						checkedItems[which] = isChecked;
						boolean empty = true;
						for (int i = 1; i < checkedItems.length; i++)
							if (checkedItems[i]) { empty = false; break; }
						if (empty) {
							checkedItems[0] = true;
							((AlertDialog)dialog).getListView().setItemChecked(0, true);
						}				
					} else {
						checkedItems[0] = false;
						((AlertDialog)dialog).getListView().setItemChecked(0, false);
					}
				}
			}
		});
	}

	private void restoreChecked() {
		// find out which item is selected
		CharSequence[] entryValues = getEntryValues();
		CharSequence[] storedValues = splitValues(getValue());
		if (storedValues != null) {
			for (CharSequence value: storedValues) {
				for (int j=0; j<entryValues.length; j++) {
					if (entryValues[j].equals(value)) {
						checkedItems[j] = true;
						break;
					}
				}
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable parcelable) {
		// State not of this type is passed to the superclass unchanged.
		if (!(parcelable instanceof SavedState)) {
			super.onRestoreInstanceState(parcelable);
	        return;
		}

	    SavedState myState = (SavedState) parcelable;
	    // setEntries runs first and resizes checkedItems to the restored entry count, which the
	    // array copy below relies on.
	    setEntries(myState.entries);
	    setEntryValues(myState.entryValues);
	    
	    super.onRestoreInstanceState(myState.getSuperState());
	    // Copied after the dialog was rebuilt with the stored values, into the array that it
	    // uses, so the restored flags replace them.
	    System.arraycopy(myState.checkedItems, 0, checkedItems, 0, checkedItems.length);
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		// A pending scan is torn down before saving: the dialog is dismissed, Wi-Fi is switched
		// off if this class turned it on, and the receiver is unregistered. After a restore the
		// user has to click again to rescan.
		if (scanDialog != null) {
			scanDialog.dismiss();
	    	scanDialog = null;
	    	if (wifiEnabledByApp) {
    			activeScanCount--;
    			wifiEnabledByApp = false;
	            wifiManager.setWifiEnabled(false);
	    	}
            getContext().unregisterReceiver(scanReceiver);
            scanReceiver = null;
		}

		final Parcelable superState = super.onSaveInstanceState();
	    SavedState myState = new SavedState(superState);
		
	    myState.entries = getEntries();
	    myState.entryValues = getEntryValues();
	    myState.checkedItems = checkedItems;
	    
	    return myState;
	}

	@Override
    public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
        // Every call replaces the flags with all false, sized to the new entries.
        if (entries != null) 
        	checkedItems = new boolean[entries.length];
        else
        	checkedItems = new boolean[0];
    }
}
