/*
 * Dumps the device log into the app's private log.txt and offers it by mail. A random token is
 * registered with RemotePhoneContentProvider and embedded in the attachment URI, so the provider
 * will serve the file only through that URI. Any IOException while capturing ends the flow with a
 * toast instead of sending.
 */
package talreTo.remotePhone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

/**
 * This Activity writes the logcat output to log.txt and creates an ACTION_SEND
 * intent to send it by mail.
 */
public class SendLog extends Activity implements OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sendlog);
		((Button)findViewById(R.id.buttonSendLog)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		try {
			// The -d flag makes logcat print the current buffer and exit, so the readLine loop
			// below reaches end of stream instead of blocking.
			Process process = Runtime.getRuntime().exec("logcat -d *:V");
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String lineSeparator = System.getProperty("line.separator");
			
			// Removes any earlier capture before a new one is written.
			deleteFile("log.txt");
			
			FileOutputStream out = null;
			try {
				out = openFileOutput("log.txt", MODE_PRIVATE);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw e;
			}
			OutputStreamWriter owriter = new OutputStreamWriter(out);
			
			if(out != null) {
				try {
			        String line;
			        while((line = in.readLine()) != null){
						owriter.append(line);
						owriter.append(lineSeparator);
			        }
				} catch(IOException e) {
					e.printStackTrace();
					throw e;
				}
				owriter.close();
			}
			in.close();
			process.destroy();
			String token = UUID.randomUUID().toString();
			RemotePhoneContentProvider.allowToken(token);
			
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
			// The attachment URI must match the provider's authority string resource, otherwise
			// the mail client cannot open the stream.
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "AndroidLog");
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + 
					getString(R.string.app_contentProviderAuthorities) + "/" + token + "/log.txt"));
			
			try {
				// The chooser lets the user choose the mail app; if none can handle the intent, a
				// toast is shown instead.
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, "There are no email clients installed.", 
						Toast.LENGTH_SHORT).show();
			}
		} catch (IOException e) {
			Toast.makeText(this, "Error reading log: " + e, 
					Toast.LENGTH_SHORT).show();
		}
	}
	
}
