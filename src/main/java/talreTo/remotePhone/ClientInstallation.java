/*
 * Shows the address a desktop client uses for setup, a download path built from the app's version
 * name and the background service status, and lets the user send a zipped installer through the
 * system share chooser. The static instance field is set in onResume and cleared in onPause, so
 * refreshServiceStatus and refreshSetupInfo redraw only while the screen is in the foreground and
 * otherwise do nothing. isActive reads the same field. Each resume and pause also calls
 * RemotePhone.updateUpnpDevice, which sees the already updated field.
 */
package talreTo.remotePhone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ClientInstallation extends Activity {
	/**
	 * Holds the resumed screen, or null when it is paused or not yet created.
	 */
	private static ClientInstallation instance; 
	
	public static void refreshServiceStatus() {
		// The field is read once into a local, so the null check and the call use the same
		// reference even if the field is cleared in between.
		ClientInstallation lInstance = instance;
		if (lInstance != null)
			lInstance.showServiceStatus();
	}
	
	public static void refreshSetupInfo() {
		ClientInstallation lInstance = instance;
		if (lInstance != null)
			lInstance.showSetupInfo();
	}
	
	private void showSetupInfo() {
        TextView viewSetup = (TextView)findViewById(R.id.SetupView);
        if (viewSetup != null) {
        	// A null setup URL falls back to the Wi-Fi label text in angle brackets, or to the
        	// not-running string when there is no label or label text.
        	String setupText = RemotePhone.getSetupUrl(getApplicationContext());
        	if (setupText == null) {
        		LabelState ls = RemotePhone.getWifiState(getApplicationContext()); 
        		if (ls != null && ls.text != null)
        			setupText = "<" + ls.text + ">";
        		else
        			setupText = getString(R.string.clientInstallationHttpNotRunning);
        	}
        	viewSetup.setText(setupText);
        }
        viewSetup = (TextView)findViewById(R.id.SetupWebUrlView);
        if (viewSetup != null) {
        	String version;
        	try {
				// If the package lookup fails, a placeholder text is used so the path still shows.
				// A version name of 1.2 gives a path ending in /v1.2/CallCenter.msi.
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				version = "<unknown version>";
			}
        	viewSetup.setText("www.vendor-site.example" + "/v" + version + "/CallCenter.msi");
        }
	}

	private void showServiceStatus() {
        TextView viewServiceStatus = (TextView)findViewById(R.id.StatusView);
        if (viewServiceStatus != null) {
        	// A missing entry and an entry without a summary both show the not-available string.
        	ListEntry status = RemotePhone.getServiceEntry(getApplicationContext());
        	if (status != null && status.summary != null)
        		viewServiceStatus.setText(status.summary);
        	else 
        		viewServiceStatus.setText(getString(R.string.clientInstallationServiceNotAvailable));
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.client_installation);

		// Both views are filled once at creation, before onResume sets instance, because the
		// static refresh methods do nothing until then.
		showSetupInfo();
		showServiceStatus();
        
        shareButton = (Button)findViewById(R.id.buttonActivateKey);
         
        // button event...
        shareButton.setOnClickListener(shareListener);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Cleared before the call, so isActive() is already false while RemotePhone.updateUpnpDevice runs.
		instance = null;
        RemotePhone.updateUpnpDevice(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Set before the call, so isActive() is already true while RemotePhone.updateUpnpDevice runs.
		instance = this;
        RemotePhone.updateUpnpDevice(getApplicationContext());
	}
	
	public static boolean isActive() {
		return instance != null;
	}
	
    private View.OnClickListener shareListener = new View.OnClickListener() {
   	 	public void onClick(View v)
        {
        	// The button is disabled while the chooser is started, and finally re-enables it even
        	// if shareInstaller throws.
        	shareButton.setEnabled(false);
        	try {
				shareInstaller();
        	} finally {
        		shareButton.setEnabled(true);
        	}
        }
   };

	private Button shareButton;
	
	private void shareInstaller() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("application/zip");
		
		// The content URI is built from the provider authority string. The read-permission flag
		// lets the chosen app open that URI.
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + getString(R.string.app_contentProviderAuthorities) + "/CallCenter.msi.zip"));
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(shareIntent, getText(R.string.clientInstallationSendZipTo)));
	}
}
