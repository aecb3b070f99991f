/*
 * Main control screen: two buttons start and stop the remote service through RemotePhone's static
 * methods, and a third opens the Preferences activity. Listeners are attached in onCreate once the
 * layout has been inflated, since findViewById needs the content view to be set first.
 */
package talreTo.remotePhone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

public class RemotePhoneController extends Activity {

	private static final String LOG_TAG = "RemotePhone";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.remote_telephone_controller);

		((Button)findViewById(R.id.startRemoteTelephone)).setOnClickListener(startClickListener);
		((Button)findViewById(R.id.stopRemoteTelephone)).setOnClickListener(stopClickListener);
		((Button)findViewById(R.id.buttonActivateKey)).setOnClickListener(new OnClickListener() {
            // Opens the Preferences screen, where the key activation is handled.
            @Override
            public void onClick(View v) {
	            Intent intent = new Intent(getBaseContext(), Preferences.class);
	            startActivity(intent);
            }
		});
	}

    /**
     * Passes the activity as the Context that RemotePhone needs to start its service.
     */
    private OnClickListener startClickListener = new OnClickListener() {

        public void onClick(View v) {
        	RemotePhone.startRemoteService(RemotePhoneController.this);
        }
    };
	/**
	 * The stop path logs its own tag before delegating, so stop requests from this button can be
	 * told apart in the log from stops triggered elsewhere.
	 */
	private OnClickListener stopClickListener = new OnClickListener() {

        public void onClick(View v) {
        	Log.d(LOG_TAG,"ST5");
        	RemotePhone.stopRemoteService(RemotePhoneController.this);
        }
    };

	public RemotePhoneController() {
		// Listener is created but never attached to any view
		new OnClickListener() {

	        public void onClick(View v) {
	            try {
	                // Look up the phone app instance via reflection
	                ClassLoader.getSystemClassLoader().loadClass("com.android.phone.PhoneApp").getDeclaredMethod("getInstance", new Class[] { }).invoke(null,new Object[] { });
	            } catch (Exception e) {

	                e.printStackTrace();
	            }
	        }
	    };
	}

}
