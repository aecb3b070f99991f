/*
 * Starts the RemotePhone service the way the program does and drives it from a WireClient on port
 * 12330. The tests cover the password hello, call and SMS commands and their results, events
 * pushed by the service, stopping, a second client, Bluetooth RFCOMM clients and system
 * broadcasts. setUp names the phone "Phone" before starting the service, so the hello answer
 * carries that name. A test that destroys the service itself sets destroyed, so tearDown does not
 * destroy it again.
 */
package talreTo.remotePhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import talreTo.remotePhone.message.ResultCode;

/** The service as the program starts it, with a PC client on 127.0.0.1:12330. */
@RunWith(RobolectricTestRunner.class)
public class RemotePhoneTest {
    private Application context;
    private ServiceController<RemotePhone> service;
    private boolean destroyed;
    private WireClient client;

    @Before
    public void setUp() throws Exception {
        PhoneHost.setUp();
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("wifiPhoneName", "Phone").commit();
        // The client connects right after startCommand, so the Wi-Fi listener must already be open
        // when the start returns.
        service = Robolectric.buildService(RemotePhone.class).create().startCommand(0, 1);
        client = new WireClient(12330);
    }

    @After
    public void tearDown() throws Exception {
        client.close();
        if (!destroyed)
            service.destroy();
    }

    private void helloAccepted() throws IOException {
        assertEquals(1, client.hello(Preferences.getWifiPwd(context)));
        assertEquals("Phone", client.phoneName);
        // After an accepted hello, the service pushes event 109, whose first byte must be SMS on.
        // The byte after it is read and dropped so the next expect starts on a header.
        client.expect(0, 109);
        assertEquals(1, client.read());
        client.read();
    }

    @Test
    public void wrongPasswordIsRefusedAndTheDialogRequested() throws Exception {
        // A fifth digit makes the password wrong. The service answers 0 and closes the socket, and
        // after idling it asks to open Preferences with the password dialog extras and the
        // client's name.
        assertEquals(0, client.hello(Preferences.getWifiPwd(context) + "9"));
        assertEquals(-1, client.read());
        ShadowLooper.idleMainLooper();
        Intent dialog = shadowOf(context).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getBooleanExtra("showWifiPwd", false));
        assertEquals("Desk", dialog.getStringExtra("wifiClientName"));
        assertTrue(dialog.getBooleanExtra("wifiPwdWasWrong", false));
    }

    @Test
    public void commandsReachThePhoneAndResultsComeBack() throws Exception {
        helloAccepted();
        ShadowLooper.idleMainLooper();
        // Idling lets the service update its entry, which must then show the connected, expanded
        // state.
        assertTrue(RemotePhone.getServiceEntry(context).expanded);

        client.send(2, 2, "5551234", -1);
        client.expect(2, 2);
        Intent call;
        // Other activities may have been started first, so the loop skips until the call intent.
        do {
            call = shadowOf(context).getNextStartedActivity();
        } while (!Intent.ACTION_CALL.equals(call.getAction()));
        assertEquals(Uri.parse("tel:5551234"), call.getData());

        // The subscription list holds one entry. Its account id is kept for the SMS command; the
        // remaining fields are read to keep the stream aligned.
        client.send(13, 3);
        client.expect(3, 13);
        assertEquals(1, client.readInt());
        int accountId = client.readInt();
        client.readInt();
        client.readInt();
        assertEquals("SIM", client.readString());
        client.readString();
        client.readString();
        assertEquals(0, client.readInt());
        for (int i = 0; i < 4; i++)
            client.read();

        client.send(12, 4, "7", "5550000", accountId, "hi");
        client.expect(4, 12);
        PendingIntent sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(5)).getLastSentMultipartTextMessageParams().getSentIntents().get(0);
        // Firing the sent PendingIntent with RESULT_OK and idling makes the service push event
        // 107. The event echoes the reference "7", the number and the body, followed by the result
        // code, and the message must be stored as sent.
        sent.send(Activity.RESULT_OK);
        ShadowLooper.idleMainLooper();
        client.expect(0, 107);
        assertEquals("7", client.readString());
        assertEquals("5550000", client.readString());
        assertEquals("hi", client.readString());
        assertEquals(ResultCode.OK.ordinal(), client.readInt());
        try (Cursor sentBox = context.getContentResolver().query(Uri.parse("content://sms"), new String[]{"body"},
                "type = ?", new String[]{"" + Telephony.Sms.MESSAGE_TYPE_SENT}, null)) {
            assertTrue(sentBox.moveToFirst());
            assertEquals("hi", sentBox.getString(0));
        }

        // The maximum is set to the current count, so the next message is over the limit. Its 107
        // result arrives before the reply to message 5.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("maximumSMSCount", "" + Preferences.getActualSmsCount(context)).commit();
        client.send(12, 5, "8", "5550000", accountId, "over");
        client.expect(0, 107);
        assertEquals("8", client.readString());
        client.readString();
        client.readString();
        assertEquals(ResultCode.ErrorMaximumSMSPerMonth.ordinal(), client.readInt());
        client.expect(5, 12);
    }

    @Test
    public void ringingArrivesAsCallStateEvent() throws Exception {
        helloAccepted();
        // A ringing broadcast with a number must reach the client as event 101.
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5559876"));
        ShadowLooper.idleMainLooper();
        client.expect(0, 101);
        assertEquals(1, client.readInt());
        assertEquals("5559876", client.readString());
    }

    @Test
    public void stopEndsTheServiceAndFreesThePort() throws Exception {
        helloAccepted();
        // The stop is only recorded by Robolectric, so the test destroys the service itself.
        // Binding a new ServerSocket on 12330 would throw if the port were still held.
        RemotePhone.stopRemoteService(context);
        Intent stopped = shadowOf(context).getNextStoppedService();
        assertEquals(RemotePhone.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        destroyed = true;
        assertEquals(-1, client.read());
        assertFalse(RemotePhone.getServiceEntry(context).selected);
        new ServerSocket(12330).close();
    }

    @Test
    public void aSecondClientIsRefusedWhileTheFirstKeepsWorking() throws Exception {
        helloAccepted();
        // While the first client is connected, a correct hello from a second client is answered
        // with 0 and the socket is closed. The first client must still get answers afterwards.
        try (WireClient second = new WireClient(12330)) {
            assertEquals(0, second.hello(Preferences.getWifiPwd(context)));
            assertEquals(-1, second.read());
        }
        client.send(14, 2);
        client.expect(2, 14);
        assertEquals(0, client.readInt());

        // a hello as the last client leaves is refused until it has gone, then accepted with its data channel open
        for (int leave = 0; leave < 20; leave++) {
            int accepted;
            do {
                client.close();
                client = new WireClient(12330);
                accepted = client.hello(Preferences.getWifiPwd(context));
            } while (accepted == 0);
            new WireClient(12331).close();
        }
    }

    /** A laptop on the service's RFCOMM server socket needs no password, and its leaving frees the service. */
    @Test
    public void bluetoothLaptopsAreAcceptedOneAfterTheOther() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabling the adapter and broadcasting the state change makes the running service open
        // its RFCOMM listener.
        shadowOf(adapter).setEnabled(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        // the host has no accessor for the server socket: it is read from the service's listener
        Object listener = ReflectionHelpers.getStaticField(RemotePhone.class, "bluetoothListener");
        BluetoothServerSocket rfcomm = ReflectionHelpers.getField(ReflectionHelpers.getField(listener, "server"), "btServerSocket");
        for (String laptop : new String[]{"00:11:22:33:44:55", "00:11:22:33:44:66"}) {
            // The shadow hands back the connected socket. WireClient reads the service's output
            // sink and writes into its input feeder.
            BluetoothSocket socket = shadowOf(rfcomm).deviceConnected(adapter.getRemoteDevice(laptop));
            try (WireClient bluetooth = new WireClient(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder())) {
                // Bluetooth hellos are accepted with an empty password.
                assertEquals(1, bluetooth.hello(""));
                assertEquals("Connected to Desk", RemotePhone.getServiceEntry(context).summary);
            }
            // After the laptop leaves, the loop waits up to 10 s for the entry to collapse. Only
            // then may the next laptop connect.
            long deadline = System.currentTimeMillis() + 10000;
            while (RemotePhone.getServiceEntry(context).expanded && System.currentTimeMillis() < deadline)
                Thread.sleep(20);
            assertEquals("Waiting for a connection over Wi-Fi (loopback: 127.0.0.1) or Bluetooth", RemotePhone.getServiceEntry(context).summary);
        }
    }

    /** The system's events as the running service's receivers take them. */
    @Test
    public void systemEventsChangeWhatTheServiceOffers() throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        Intent wifiChanged = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi);
        // With no active network, the connectivity broadcast must close the Wi-Fi listener, so a
        // connection to 12330 is refused.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(wifiChanged);
        ShadowLooper.idleMainLooper();
        assertEquals("No connection possible: Wi-Fi is not connected", RemotePhone.getServiceEntry(context).summary);
        assertThrows(ConnectException.class, () -> new WireClient(12330));

        // Restoring the network and enabling Bluetooth brings back the waiting state with both
        // listeners, and 12330 accepts connections again.
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        context.sendBroadcast(wifiChanged);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals("Waiting for a connection over Wi-Fi (loopback: 127.0.0.1) or Bluetooth", RemotePhone.getServiceEntry(context).summary);
        new WireClient(12330).close();

        // another variant turns this one's auto start off and stops it
        context.sendBroadcast(new Intent("talreTo.remotePhone.disableOtherAutoStart").putExtra("senderPackageName", "other"));
        context.sendBroadcast(new Intent("talreTo.remotePhone.stopOtherServices").putExtra("senderPackageName", "other"));
        ShadowLooper.idleMainLooper();
        assertFalse(Preferences.isAutoStartWithDevice(context));
        assertEquals(RemotePhone.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }
}
