package talreTo.remotePhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import talreTo.remotePhone.message.ResultCode;

/** The service as the program starts it, with a PC client on 127.0.0.1:12330. */
@RunWith(RobolectricTestRunner.class)
public class RemotePhoneTest {
    private Application context;
    private ServiceController<RemotePhone> service;
    private boolean destroyed;
    private Socket socket;
    private InputStream in;
    private DataOutputStream out;

    @Before
    public void setUp() throws Exception {
        PhoneHost.setUp();
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("wifiPhoneName", "Phone").commit();
        service = Robolectric.buildService(RemotePhone.class).create().startCommand(0, 1);
        socket = new Socket();
        socket.connect(new InetSocketAddress("127.0.0.1", 12330), 5000);
        socket.setSoTimeout(10000);
        in = new BufferedInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    @After
    public void tearDown() throws Exception {
        socket.close();
        if (!destroyed)
            service.destroy();
    }

    /** A request: type byte, messageId, fields (ints, bytes, strings as byte count and UTF-8). */
    private void send(int type, int id, Object... fields) throws IOException {
        out.write(type);
        writeInt(id);
        for (Object f : fields) {
            if (f instanceof Byte)
                out.write((Byte) f);
            else if (f instanceof Integer)
                writeInt((Integer) f);
            else {
                byte[] b = ((String) f).getBytes(StandardCharsets.UTF_8);
                writeInt(b.length);
                out.write(b);
            }
        }
        out.flush();
    }

    private void writeInt(int v) throws IOException {
        out.writeInt(Integer.reverseBytes(v));
    }

    private int readInt() throws IOException {
        return StreamUtils.readInt(in);
    }

    /** The phone's strings: char count and UTF-16LE. */
    private String readString() throws IOException {
        int n = readInt();
        if (n < 0)
            return null;
        char[] c = new char[n];
        for (int i = 0; i < n; i++)
            c[i] = (char) ((in.read() & 0xff) | (in.read() << 8));
        return new String(c);
    }

    /** Reads the next message's messageId and type; SMS-changed events (106) of the observer are passed over. */
    private void expect(int id, int type) throws IOException {
        int readId = readInt();
        int readType = in.read();
        while (readId == 0 && readType == 106) {
            for (int list = 0; list < 3; list++)
                in.skip(8L * readInt());
            readId = readInt();
            readType = in.read();
        }
        assertEquals(id, readId);
        assertEquals(type, readType);
    }

    private int hello(String password) throws IOException {
        send(1, 1, "Desk", password);
        expect(1, 1);
        int accepted = in.read();
        assertEquals("Phone", readString());
        return accepted;
    }

    private void helloAccepted() throws IOException {
        assertEquals(1, hello(Preferences.getWifiPwd(context)));
        expect(0, 109);
        assertEquals(1, in.read());
        in.read();
    }

    @Test
    public void wrongPasswordIsRefusedAndTheDialogRequested() throws Exception {
        assertEquals(0, hello(Preferences.getWifiPwd(context) + "9"));
        assertEquals(-1, in.read());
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
        assertTrue(RemotePhone.getServiceEntry(context).expanded);

        send(2, 2, "5551234", -1);
        expect(2, 2);
        Intent call;
        do {
            call = shadowOf(context).getNextStartedActivity();
        } while (!Intent.ACTION_CALL.equals(call.getAction()));
        assertEquals(Uri.parse("tel:5551234"), call.getData());

        send(13, 3);
        expect(3, 13);
        assertEquals(1, readInt());
        int accountId = readInt();
        readInt();
        readInt();
        assertEquals("SIM", readString());
        readString();
        readString();
        assertEquals(0, readInt());
        for (int i = 0; i < 4; i++)
            in.read();

        send(12, 4, "7", "5550000", accountId, "hi");
        expect(4, 12);
        PendingIntent sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(5)).getLastSentMultipartTextMessageParams().getSentIntents().get(0);
        sent.send(Activity.RESULT_OK);
        ShadowLooper.idleMainLooper();
        expect(0, 107);
        assertEquals("7", readString());
        assertEquals("5550000", readString());
        assertEquals("hi", readString());
        assertEquals(ResultCode.OK.ordinal(), readInt());
        try (Cursor sentBox = context.getContentResolver().query(Uri.parse("content://sms"), new String[]{"body"},
                "type = " + Telephony.Sms.MESSAGE_TYPE_SENT, null, null)) {
            assertTrue(sentBox.moveToFirst());
            assertEquals("hi", sentBox.getString(0));
        }

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("maximumSMSCount", "" + Preferences.getActualSmsCount(context)).commit();
        send(12, 5, "8", "5550000", accountId, "over");
        expect(0, 107);
        assertEquals("8", readString());
        readString();
        readString();
        assertEquals(ResultCode.ErrorMaximumSMSPerMonth.ordinal(), readInt());
        expect(5, 12);
    }

    @Test
    public void ringingArrivesAsCallStateEvent() throws Exception {
        helloAccepted();
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5559876"));
        ShadowLooper.idleMainLooper();
        expect(0, 101);
        assertEquals(1, readInt());
        assertEquals("5559876", readString());
    }

    @Test
    public void stopEndsTheServiceAndFreesThePort() throws Exception {
        helloAccepted();
        RemotePhone.stopRemoteService(context);
        Intent stopped = shadowOf(context).getNextStoppedService();
        assertEquals(RemotePhone.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        destroyed = true;
        assertEquals(-1, in.read());
        assertFalse(RemotePhone.getServiceEntry(context).selected);
        new ServerSocket(12330).close();
    }

    @Test
    public void networkNotAllowedDropsTheClientAndClosesThePort() throws Exception {
        helloAccepted();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("allowedWifiSIDS", "office").commit();
        RemotePhone.updateWifiSettings(context, true);
        RemotePhone.updateWifiConnections(context);
        assertEquals(-1, in.read());
        LabelState wifi = RemotePhone.getWifiState(context);
        assertFalse(wifi.enabled);
        assertNotNull(wifi.text);
        new ServerSocket(12330).close();
    }
}
