/*
 * Runs the screen where the user views and changes the app's licence key. The buttons, the key
 * editor and the external SETKEY intent all send work through RemotePhone.requestLicenceAction.
 * updateView then shows or hides the controls according to Preferences.licenseAllowedState (0 to
 * 5). Other threads call requestRefresh, which posts message 12 to the handler of the activity in
 * currentInstance; that field is set in onCreate and onResume and cleared in onPause. The static
 * requestToken and requestTime are written when the purchase page is opened and read when a key
 * arrives by intent, so they link those two steps.
 */
package talreTo.remotePhone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.licensing.LicenseStore;

import java.security.SecureRandom;


public class ShowKeyLicenceState extends Activity {

	// reference to the current instance used for external target to update the state
	private static ShowKeyLicenceState currentInstance = null;
	
	// key entry fields state
	private boolean editingKey = false;
	/**
	 * Re-entrancy guard for the key watcher: the watcher's own setText fires afterTextChanged
	 * again, and this flag makes that nested call skip the formatting.
	 */
	private boolean formattingText = false;
	
	// last handled intent, so that the same intent is not processed twice
	private static Intent pendingIntent;
	 
	// last licence allowed state
	private int lastState = 0;
	
	// key request token
	private static String requestToken;
	
	// key request time
	private static long requestTime;
	
	// UI references
	private TextView currentKeyView;
	private TextView statusView;
	private Button activateButton;
	private Button changeKeyButton;
	private Button setKeyButton;
	private Button deactivateButton;
	private EditText keyEditText;
	private Button cancelButton;
	private Button buyKeyButton;

	// handler to refresh view from another thread
	private RefreshHandler handler = null;
	
	// refresh handler class
	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 12 is the only code sent, by requestRefresh; other messages are ignored.
			if (msg.what == 12)
			{
				// forceRefresh true lets updateView reapply state 1 (activated, not valid) even
				// when the state has not changed.
				updateView(true);
			}
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Handler() binds to the Looper of the thread running onCreate, the UI thread, so
		// updateView runs there even when requestRefresh is called elsewhere.
		if (handler == null)
		{
			handler = new RefreshHandler();
		}
		
		currentInstance = this;
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_show_key_licence_state);
		
	    currentKeyView = (TextView)findViewById(R.id.textViewCurrentKey);
	    statusView = (TextView)findViewById(R.id.textViewKeyStatus);
	    
	    // add button events
	    activateButton = (Button)findViewById(R.id.buttonActivateKey);
	    activateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                RemotePhone.requestLicenceAction(getBaseContext(), null, LicenseStore.LicenseAction.Activate);
            }
        });

	    deactivateButton = (Button)findViewById(R.id.buttonDeactivateKey);
	    deactivateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                RemotePhone.requestLicenceAction(getBaseContext(), null, LicenseStore.LicenseAction.Deactivate);
            }
        });

	    changeKeyButton = (Button)findViewById(R.id.buttonChangeKey);
	    changeKeyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                // editingKey must be set before updateView so that it draws the editor layout;
                // clearing the text leaves Set enabled, since an empty key counts as valid.
                editingKey = true;
                keyEditText.setText("");
                updateView(false);
                keyEditText.requestFocus();
                
                // show keyboard for convenience
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(keyEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

	    setKeyButton = (Button)findViewById(R.id.buttonSetKey);
	    setKeyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                // The typed text stays in the field after the editor is hidden, so it can still be
                // read below.
                editingKey = false;
                updateView(false);
                
                // hide keyboard for convenience
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
                
                String newKey = keyEditText.getText().toString();
                
                // if the new key is different from the current one
                if (!newKey.equals(Preferences.licenseData))
                {
                	// if a key was entered, activate it
                	if (newKey.length() > 0)
                	{
                        RemotePhone.requestLicenceAction(getBaseContext(), newKey, LicenseStore.LicenseAction.Activate);
                	}
                	else
                	{
                		//  otherwise, just deactivate the current license
                        RemotePhone.requestLicenceAction(getBaseContext(), newKey, LicenseStore.LicenseAction.Deactivate);
                	}
                }
            }
        });

	    cancelButton = (Button)findViewById(R.id.buttonCancel);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                editingKey = false;
                updateView(false);
                
                // hide keyboard for convenience
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
            }
        });

	    buyKeyButton = (Button)findViewById(R.id.buttonBuyKey);
	    buyKeyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
                // Generating the URL also stores a fresh token and time, which a later SETKEY
                // intent must match.
                String purchaseUrl = createPurchaseUrl();

                Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(purchaseUrl));
                startActivity(urlIntent);
			}
		});

	    // setup key entry
	    keyEditText = (EditText)findViewById(R.id.editTextLicKey);

	    // Set the input type and text changed listener for formatting
	    keyEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    keyEditText.addTextChangedListener(new TextWatcher() {
            private boolean deleting = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A change that replaces a longer span with a shorter one (before > count) counts
                // as deleting; the formatting below uses this to place dashes.
                deleting = 	before > count;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();		                
                // check whether the entered key has a correct length
                boolean valid = (text.length() == 0 || text.length() == 23);
                setKeyButton.setEnabled(valid);

                if(!formattingText)
                {
                    formattingText = true;
                    int initialSelectionStart = keyEditText.getSelectionStart();
                    int selectionStart = initialSelectionStart;
                    final String validValues = "ABCDEFGHJKLMNPQRSTUVWXYZ";
                    
                    int len = text.length();
                    char c;
                    String build = "";
                    for (int i = 0; i < len; i++) {
                        c = Character.toUpperCase(text.charAt(i));
                        // Stops adding once build holds 23 characters, so extra letters are
                        // discarded.
                        if (validValues.indexOf(c) != -1 && build.length()<=22)
                        {
                        	// Trace of a delete: "ABCDE-F" becomes "ABCDE-"; the old dash is
                        	// dropped, and no new dash follows because nothing comes after E, so
                        	// the field becomes "ABCDE" with the cursor at 5.
                        	if (deleting && (build.length() == 5 || build.length() == 11 || build.length() == 17))
                        	{
                        		// while deleting, the dash is inserted before the next character instead of after the part
                    			build = build + "-";
                    			// The dash goes in front of character i, so a cursor at i or later
                    			// moves right by one.
                    			if (i <= selectionStart)
                    				selectionStart++;
                        	}

                    		build = build + c;
                        
                    		// Typing: "ABCDE" becomes "ABCDE-" and the cursor moves from 5 to 6,
                    		// because i=4 is before it.
                    		if (!deleting && (build.length() == 5 || build.length() == 11 || build.length() == 17))
                    		{
                    			build = build + "-";
                    			// This dash follows character i, so only a cursor after i moves.
                    			if (i < selectionStart)
                    				selectionStart++;
                    		}
                        }
                        else if (i < selectionStart) {
                            selectionStart--;
                        }
                    }
                    
                    // only replace if the text has changed
                    // set the text to the filtered text
                    if (!build.equals(text))
                    {
                    	// Calling setText here re-enters this watcher, which returns at once
                    	// because formattingText is still true.
                    	keyEditText.setText(build);
                    }
                    
                    // only change the cursor position if it changed
                    if (!build.equals(text) || initialSelectionStart != selectionStart)
                    {
                    	// Must follow setText, which resets the cursor; setting it afterwards puts
                    	// the cursor where the trace above left it.
                    	keyEditText.setSelection(selectionStart, selectionStart);
                    }
                    formattingText = false;
                }
            }
        });
	    
		// import intent data
		Intent intent = getIntent();
		boolean importKeyData = false;
		// pendingIntent is static, so it survives the activity being recreated; it is only set
		// from the dialog buttons.
		if (intent != null && !intent.equals(pendingIntent))
		{
			// if this intent has not already been received, check if it has some extra information
		    String action = intent.getAction();
		    if ("talreTo.remotePhoneLK.SETKEY".equals(action)) {
		    	String keyValue = null;
				if(intent.hasExtra("KEY")) {
					keyValue = (String)intent.getExtras().get("KEY");
				}
				
				if (keyValue != null)
				{
					// key value present, see if it can be set automatically
					String token = null;
					if (intent.hasExtra("TOKEN")) {
						token = (String)intent.getExtras().get("TOKEN");
					}
					
					boolean keyHandled = false;
					
					// check if the license key correspond to the current request
					if (token != null && token.equals(requestToken) && (System.currentTimeMillis() - requestTime) < 3600000)
					{
						// request corresponds to the token: activate the key directly
						keyHandled = true;
						RemotePhone.requestLicenceAction(this, keyValue, LicenseStore.LicenseAction.Activate);
					}

					// check if the key has been handled otherwise
					if (!keyHandled)
					{
						// not handled, show information message box with possibility to cancel the action
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						
						final String finalKey = keyValue;
						builder.setTitle("Remote Phone Call LK")
							   .setMessage("An external Licence Key change request was received. Should the new key " + keyValue + " be activated?")
							   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int id) {
						            	// set handled intent
						               pendingIntent = intent;
						            }
						        })
						   		.setPositiveButton("Activate", new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int id) {
						            	// set handled intent
						            	pendingIntent = intent;
						            	
				                        RemotePhone.requestLicenceAction(ShowKeyLicenceState.this, finalKey, LicenseStore.LicenseAction.Activate);
						            }
						        });

					    builder.show();
					}
					// True only when the key was activated directly; this skips the Verify request
					// below.
					importKeyData = keyHandled;
					Log.v("RemotePhone", "intent received: " + action);
				}
		    }
		}
		
		// UI initialed: update the form
		updateView(false);
		
		// When the user is shown the dialog, or the intent carried no key, the stored licences are
		// still verified.
		if (!importKeyData)
		{
			// request retrieval of active licenses
			RemotePhone.requestLicenceAction(this, null, LicenseStore.LicenseAction.Verify);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// With no current instance, requestRefresh posts nothing while the screen is paused;
		// onResume restores the instance and redraws.
		currentInstance = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		currentInstance = this;
		// update view
		updateView(false);
	}
	
	// call this to notify the current instance that something has changed
	public static void requestRefresh()
	{
		// Read once into a local so that the null check and the call use the same reference even
		// if onPause clears the field in between.
		ShowKeyLicenceState instance = currentInstance;
		if (instance != null)
			instance.handler.sendEmptyMessage(12);
	}
	
	private String createPurchaseUrl()
	{
		// get url of the purchase page
		String purchaseUrl = SetLicenceKeyHandler.PURCHASE_URL;
	
		// generate a random request token
		SecureRandom sr = new SecureRandom();
		byte[] token = new byte[16];
		sr.nextBytes(token);
		String tokenStr = "";
		// %02X on a byte always gives two hex digits (a negative byte is taken as unsigned), so
		// the token is 32 uppercase hex characters.
		for (int i = 0; i < 16; i++)
			tokenStr += String.format("%02X", token[i]);
		
		requestToken = tokenStr;
		requestTime = System.currentTimeMillis();
		
		return purchaseUrl + "?req=" + tokenStr;
	}
	
	// refresh view
	private void updateView(boolean forceRefresh)
	{
		// In the key line only the first five characters are shown, followed by "*...", so
		// "ABCDE-FGHJK-..." becomes "ABCDE*...".
		String currentKey = Preferences.licenseData;

		boolean hasKey = Preferences.licenseAllowedState != 0;
		if (hasKey)
		{
			if (currentKey != null && currentKey.length() > 5)
			{
				currentKey = currentKey.substring(0, 5) + "*...";
			}
		
			currentKeyView.setText(getString(R.string.LK_CurrentKey) + ": " + currentKey);
		}
		else
			currentKeyView.setText("");
		
		// Recomputed with a stricter test (the stored key must also be non-empty); this value
		// drives the visibility and the Change button label below.
		hasKey = Preferences.licenseData != null && Preferences.licenseData.length() > 0 && Preferences.licenseAllowedState != 0;
		String status = getString(R.string.LK_Status) + ": ";
		switch(Preferences.licenseAllowedState)
		{
		case 0: // loading
			statusView.setText(status + "loading...");
			currentKeyView.setVisibility(View.GONE);
			activateButton.setVisibility(View.GONE);
			deactivateButton.setVisibility(View.GONE);
			changeKeyButton.setVisibility(View.GONE);
			
			keyEditText.setVisibility(View.GONE);
			setKeyButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			buyKeyButton.setVisibility(View.GONE);
			break;
	    // States 2 and 1 share one layout and differ only in the status text.
	    case 2: // activated
	    case 1: // activated, but not valid
	    	if (Preferences.licenseAllowedState == 2)
	    		statusView.setText(status + "activated");
	    	else
	    		statusView.setText(status + "activated (not valid)");

	    	if (editingKey)
	    	{
	    		currentKeyView.setVisibility(View.GONE);
	    		keyEditText.setVisibility(View.VISIBLE);
	    		setKeyButton.setVisibility(View.VISIBLE);
	    		cancelButton.setVisibility(View.VISIBLE);
	    		
	    		activateButton.setVisibility(View.GONE);
	    		deactivateButton.setVisibility(View.GONE);
	    		changeKeyButton.setVisibility(View.GONE);
	    		buyKeyButton.setVisibility(View.GONE);
	    	}
	    	else
	    	{
	    		// Outside editing, Deactivate is the only action offered in these states.
	    		if (hasKey)
	    			currentKeyView.setVisibility(View.VISIBLE);
	    		else
	    			currentKeyView.setVisibility(View.GONE);

	    		keyEditText.setVisibility(View.GONE);
	    		setKeyButton.setVisibility(View.GONE);
	    		cancelButton.setVisibility(View.GONE);

	    		activateButton.setVisibility(View.GONE);
	    		deactivateButton.setVisibility(View.VISIBLE);
	    		changeKeyButton.setVisibility(View.GONE);
	    		buyKeyButton.setVisibility(View.GONE);
	    	}
	    	break;
	    case 3: // disabled
	    	StringBuilder licenseInfoBuilder = new StringBuilder(status);
	    	
	    	// The trial or deactivated text is added only when the variant value equals the
	    	// required one; otherwise the status shows just its label.
	    	if (Preferences.licenseVariantValue == Preferences.licenseVariantRequired)
	    	{
	    		long timeSinceLastCheck = Preferences.licenseTime;
	    		// marker value for a deactivated licence
		    	if (timeSinceLastCheck == 50065408L)
		    	{
		    		licenseInfoBuilder.append("deactivated");
		    	}
		    	else
		    	{
		    		// compute remaining days of the 15 day trial
			    	licenseInfoBuilder.append("trial mode ");
			    	// licenseTime is read as elapsed milliseconds; for example 3.5 days (302400000
			    	// ms) gives 15 - 3.5 = 11.5, which rounds to 12 days left.
			    	long remainingDays = Math.round(15.0 - timeSinceLastCheck * 1.0 / (24 * 3600 * 1000));
			    	// 1296000000 ms is 15 days; at or beyond that, or if rounding gives a negative
			    	// number, the trial shows as expired.
			    	if (remainingDays >= 0 && timeSinceLastCheck < 1296000000L)
			    	{
			    		licenseInfoBuilder.append(" (");
			    		licenseInfoBuilder.append(Long.toString(remainingDays));
				    	if (remainingDays != 1)
				    		licenseInfoBuilder.append(" days left)");
				    	else
				    		licenseInfoBuilder.append(" day left)");
			    	}
			    	else
			    		licenseInfoBuilder.append(" (expired)");
		    	}	    		
	    	}
	    	statusView.setText(licenseInfoBuilder.toString());
	    	
	    	if (editingKey)
	    	{
	    		currentKeyView.setVisibility(View.GONE);
	    		keyEditText.setVisibility(View.VISIBLE);
	    		setKeyButton.setVisibility(View.VISIBLE);
	    		cancelButton.setVisibility(View.VISIBLE);

	    		activateButton.setVisibility(View.GONE);
	    		deactivateButton.setVisibility(View.GONE);
	    		changeKeyButton.setVisibility(View.GONE);
	    		buyKeyButton.setVisibility(View.GONE);
	    	}
	    	else
	    	{
	    		keyEditText.setVisibility(View.GONE);
	    		setKeyButton.setVisibility(View.GONE);
	    		cancelButton.setVisibility(View.GONE);

	    		// With a key, the user can reactivate or change it; without one, only Change
	    		// (labelled Enter key below) and Buy are offered.
	    		if (hasKey)
	    		{
					currentKeyView.setVisibility(View.VISIBLE);
		    		activateButton.setVisibility(View.VISIBLE);
		    		changeKeyButton.setVisibility(View.VISIBLE);
				}
				else
				{
					currentKeyView.setVisibility(View.GONE);
		    		activateButton.setVisibility(View.GONE);
		    		changeKeyButton.setVisibility(View.VISIBLE);
				}
	    		deactivateButton.setVisibility(View.GONE);
	    		buyKeyButton.setVisibility(View.VISIBLE);
	    	}
	    	break;
		// States 4 and 5 are in progress and hide every action, so no second request can start
		// until the state changes.
		case 4: // activating
			statusView.setText(status + "activating");
			if (hasKey)
				currentKeyView.setVisibility(View.VISIBLE);
			else
				currentKeyView.setVisibility(View.GONE);
			keyEditText.setVisibility(View.GONE);
    		setKeyButton.setVisibility(View.GONE);
    		cancelButton.setVisibility(View.GONE);
    		activateButton.setVisibility(View.GONE);
    		deactivateButton.setVisibility(View.GONE);
    		changeKeyButton.setVisibility(View.GONE);
    		buyKeyButton.setVisibility(View.GONE);
			break;
		case 5: // deactivating
			statusView.setText(status + "deactivating");
			if (hasKey)
				currentKeyView.setVisibility(View.VISIBLE);
			else
				currentKeyView.setVisibility(View.GONE);
			keyEditText.setVisibility(View.GONE);
    		setKeyButton.setVisibility(View.GONE);
    		cancelButton.setVisibility(View.GONE);
    		activateButton.setVisibility(View.GONE);
    		deactivateButton.setVisibility(View.GONE);
    		changeKeyButton.setVisibility(View.GONE);
    		buyKeyButton.setVisibility(View.GONE);
			break;
		}
		
		// according to the presence of a license key, change the content
		if (hasKey)
			changeKeyButton.setText(getString(R.string.LK_ChangeKey));
		else
			changeKeyButton.setText(getString(R.string.LK_EnterKey));
		
		// if the allowed state has changed
		if ((lastState != 0 && lastState != Preferences.licenseAllowedState) || Preferences.licenseAllowedState == 1 && forceRefresh)
		{
			if (Preferences.licenseAllowedState == 3 || Preferences.licenseAllowedState == 2 || Preferences.licenseAllowedState == 1 && forceRefresh)
			{
				// The state is applied when licenseNetworkState is non-zero, when licenseKeyState
				// is positive right after activating (4), or on a forced refresh in state 1.
				if (Preferences.licenseNetworkState != 0 || Preferences.licenseKeyState > 0 && lastState == 4 || Preferences.licenseAllowedState == 1 && forceRefresh)
				{
					// The second argument is true when the previous state was activating or
					// deactivating.
					Preferences.applyLicenceState(this, (lastState == 4 || lastState == 5));
				}
			}
			
		}
		
		// Recorded last so that the next call compares against the state shown now.
		lastState = Preferences.licenseAllowedState;
	}
}
