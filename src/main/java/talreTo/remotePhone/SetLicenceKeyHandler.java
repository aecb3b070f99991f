/*
 * Handles a returned purchase link: it pulls the KEY and optional TOKEN query parameters from the
 * link and forwards them in an intent with the custom action talreTo.remotePhoneLK.SETKEY. Data
 * that does not start with the expected prefix is ignored.
 */
package talreTo.remotePhone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SetLicenceKeyHandler extends Activity {
	
	// the licence shop's purchase page, which returns the bought key through setLKKey.php
	static final String PURCHASE_URL = "http://www.licenseshop.example/sales/buyLKKey.php";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if(intent == null)
			return;
		
		String data = intent.getDataString();
		if(data == null)
			return;
		
		// Only this exact prefix is accepted, and the fixed substring offset that follows depends
		// on its length.
		if(data.startsWith("http://www.licenseshop.example/sales/setLKKey.php?")) {
			// skip the 50 characters of the URL prefix
			data = data.substring(50);
			
			String key = null;
			String token = null;
			// Parameters are split on '&' and their values taken as they stand, with no URL
			// decoding; if a name repeats, the last occurrence wins.
			String[] args = data.split("&");
			for (String string : args) {
				if(string.startsWith("KEY=")) {
					key = string.substring(4);
				}
				if(string.startsWith("TOKEN=")) {
					token = string.substring(6);
				}
			}
			
			// Nothing is forwarded without a key. A token without a key is dropped.
			if(key != null) {
				Intent setKeyIntent = new Intent();
				setKeyIntent.setAction("talreTo.remotePhoneLK.SETKEY");
				setKeyIntent.putExtra("KEY", key);
				if(token != null)
					setKeyIntent.putExtra("TOKEN", token);
				startActivity(setKeyIntent);
			}
		}
	}
	
}
