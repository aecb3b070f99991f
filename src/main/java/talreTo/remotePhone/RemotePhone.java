/*
 * Runs as a foreground service that lets one PC client control calls and SMS. Depending on
 * settings, Wi-Fi state and Bluetooth state, updateWifiConnections and updateBluetoothConnections
 * open or close a TCP Listener and a Bluetooth Listener. Each accepted socket goes to serve, which
 * handles the hello and password and then passes requests to handleRequest. Static methods called
 * by receivers and helpers send events to the single current Connection. Every Connection writes
 * through its own single-thread sender, so messages leave in the order they were sent. A UPnP
 * device advertises the phone while Wi-Fi connections are possible, and a 15-day trial, checked on
 * each start and when it ends, stops the service when there is no valid licence.
 */
package talreTo.remotePhone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.vending.licensing.LicenseStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import talreTo.remotePhone.message.PhoneEvent;
import talreTo.remotePhone.message.ResultCode;

/**
 * The service: serves one PC client at a time, over TCP port 12330 while Wi-Fi connections are
 * possible or over Bluetooth RFCOMM, and sends it the phone's events. Its state is static, so the
 * screens and receivers reach it without binding.
 * Wire format (StreamUtils): a request is a type byte, an int messageId and its fields; a reply is
 * the messageId, the type byte and its fields; an event is messageId 0, a type byte and its fields.
 */
public class RemotePhone extends Service {
	private static final String LOG_TAG = "RemotePhone";
	private static final int PORT = 12330;
	/**
	 * The UPnP device's HTTP port; SSDP_PORT is the standard SSDP port that searches are sent to.
	 */
	private static final int UPNP_PORT = 12332;
	private static final int SSDP_PORT = 1900;
	/**
	 * The PC client must look for this same UUID in the RFCOMM service record.
	 */
	private static final UUID BLUETOOTH_UUID = UUID.fromString("6A3B8E0C-4F1D-4C7A-9B2E-5D8F1A7C3E91");
	private static final String CHANNEL_ID = "RemotePhoneService";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Guards the two listeners and the handover of connection, so two clients saying hello at once
	 * cannot both become the connection.
	 */
	private static final Object lock = new Object();
	/**
	 * Non-null from the first onStartCommand until onDestroy; many checks use it to mean the
	 * service is running.
	 */
	private static volatile RemotePhone service;
	private static Listener wifiListener;
	private static Listener bluetoothListener;
	private static volatile Connection connection;
	private static volatile boolean smsEnabled;
	private static volatile boolean apiExEnabled;
	private static LabelState wifiState;
	private static UpnpPhoneDevice upnpDevice;
	private static String callPermissionNumber;

	/**
	 * receivers and RECEIVER_ACTIONS are parallel arrays: receivers[i] is registered for the
	 * actions in RECEIVER_ACTIONS[i], so both must be changed together.
	 */
	private final BroadcastReceiver[] receivers = { RemotePhoneBroadcastReceiver.getInstance(),
			new RemotePhoneBluetoothBroadcastReceiver(), new RemotePhoneWifiBroadcastReceiver(),
			new RemotePhoneConnectivityManagerBroadcastReceiver(), new RemotePhoneServiceBroadcastReceiver() };
	private static final String[][] RECEIVER_ACTIONS = {
			{ TelephonyManager.ACTION_PHONE_STATE_CHANGED, Intent.ACTION_NEW_OUTGOING_CALL,
					"android.intent.action.PRECISE_CALL_STATE", "android.bluetooth.headset.action.STATE_CHANGED",
					"android.bluetooth.headset.action.AUDIO_STATE_CHANGED",
					"android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED",
					"android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED" },
			{ BluetoothAdapter.ACTION_STATE_CHANGED },
			{ "android.net.wifi.WIFI_AP_STATE_CHANGED", WifiManager.WIFI_STATE_CHANGED_ACTION,
					WifiManager.NETWORK_STATE_CHANGED_ACTION },
			{ ConnectivityManager.CONNECTIVITY_ACTION },
			{ "talreTo.remotePhone.stopOtherServices", "talreTo.remotePhone.disableOtherAutoStart" } };

	/** Writes the fields of one message. */
	private interface Fields {
		void write(OutputStream os) throws IOException;
	}

	/** A client's connection; its messages go out in order on their own thread. */
	private static class Connection {
		final SocketWrapper socket;
		final String name;
		final OutputStream out;
		/**
		 * The single thread keeps messages in send order and keeps socket writes off the calling
		 * thread, which for events is often the main thread.
		 */
		final ExecutorService sender = Executors.newSingleThreadExecutor();
		RemotePhoneData data;

		Connection(SocketWrapper socket, String name) throws IOException {
			this.socket = socket;
			this.name = name;
			this.out = socket.getOutputStream();
		}

		void send(int messageId, int type, Fields fields) {
			// The whole message is built in memory before it is queued, so a Fields writer that
			// throws drops the message without writing part of it to the socket.
			final ByteArrayOutputStream message = new ByteArrayOutputStream();
			try {
				StreamUtils.writeInt(message, messageId);
				message.write(type);
				if (fields != null)
					fields.write(message);
				sender.execute(new Runnable() {
					public void run() {
						try {
							out.write(message.toByteArray());
							out.flush();
						} catch (IOException e) {
							Log.d(LOG_TAG, "RemotePhone.send: " + e);
							// A failed write closes the socket, which ends serve's read loop so
							// its cleanup runs.
							close();
						}
					}
				});
			} catch (IOException | RejectedExecutionException e) {
				Log.d(LOG_TAG, "RemotePhone.send dropped: " + e);
			}
		}

		void close() {
			sender.shutdown();
			closeSocket(socket);
		}
	}

	private static void closeSocket(SocketWrapper socket) {
		try {
			socket.close();
		} catch (Exception e) {
			// SocketWrapper.close passes an IOException on undeclared
			Log.d(LOG_TAG, "RemotePhone.closeSocket: " + e);
		}
	}

	/** Accepts clients on one server socket and serves each on its own thread. */
	private static class Listener extends Thread {
		private final Context context;
		private final ServerSocketWrapper server;
		private volatile boolean closed;

		Listener(Context context, ServerSocketWrapper server, String name) {
			super(name);
			this.context = context;
			this.server = server;
			// The thread starts inside the constructor, so building a Listener begins accepting
			// clients at once.
			start();
		}

		@Override
		public void run() {
			while (!closed) {
				try {
					// Each client is served on its own thread; serve refuses every hello after the
					// first while a client is connected.
					final SocketWrapper socket = server.accept(context);
					new Thread(new Runnable() {
						public void run() {
							serve(context, socket);
						}
					}, getName() + " client").start();
				} catch (IOException e) {
					if (!closed) {
						Log.d(LOG_TAG, getName() + ": accept: " + e);
						// Pausing 500 ms after a failed accept on an open socket keeps the loop
						// from spinning.
						try {
							Thread.sleep(500);
						} catch (InterruptedException ex) {
						}
					}
				}
			}
		}

		void close() {
			// closed is set before the socket closes, so the exception this makes accept throw
			// ends the loop without a log entry.
			closed = true;
			try {
				server.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// the port refuses clients once the thread has left accept, as in RemotePhoneData.stop
			interrupt();
			try {
				// Waits only for the accept loop; client threads that have already started keep
				// running.
				join();
			} catch (InterruptedException e) {
			}
		}
	}

	public static void startRemoteService(Context context) {
		Intent intent = new Intent(context, RemotePhone.class);
		// On Android 8 and later, a background start must use startForegroundService;
		// onStartCommand then calls startForeground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.startForegroundService(intent);
		else
			context.startService(intent);
	}

	public static void stopRemoteService(Context context) {
		context.stopService(new Intent(context, RemotePhone.class));
	}

	/**
	 * Starts the service when an auto start applies, stops it when the Bluetooth auto start applies
	 * and Bluetooth is off; a running service re-applies the connection settings.
	 */
	public static void startStopService(Context context) {
		boolean bluetoothAutoStart = Preferences.isAutoStartWithBluetooth(context);
		// With a device auto start, or a Bluetooth auto start while Bluetooth is on, the service
		// is started if it is not running. With only the Bluetooth auto start and Bluetooth off,
		// it is stopped. With no auto start, a running service keeps running.
		if (Preferences.isAutoStartWithDevice(context) || (bluetoothAutoStart && isBluetoothOn())) {
			if (service == null)
				startRemoteService(context);
		} else if (bluetoothAutoStart) {
			stopRemoteService(context);
			return;
		}
		updateWifiConnections(context);
		updateBluetoothConnections(context);
	}

	public static void disableOtherAutoStarts(Context context) {
		// The extra names the package that sent the broadcast.
		context.sendBroadcast(new Intent("talreTo.remotePhone.disableOtherAutoStart")
				.putExtra("senderPackageName", context.getPackageName()));
	}

	/**
	 * selected: running; expanded: a client is connected; summary: the status line.
	 */
	public static ListEntry getServiceEntry(Context context) {
		ListEntry entry = new ListEntry();
		// connection is read once, so the entry cannot mix two clients if it changes meanwhile.
		Connection c = connection;
		entry.selected = service != null;
		entry.expanded = c != null;
		if (service == null) {
			entry.summary = "Not running";
		} else if (c != null) {
			entry.summary = "Connected to " + c.name;
		} else {
			StringBuilder on = new StringBuilder();
			if (wifiListener != null)
				on.append("Wi-Fi (").append(getWifiState(context).text).append(")");
			if (bluetoothListener != null)
				on.append(on.length() > 0 ? " or " : "").append("Bluetooth");
			entry.summary = on.length() > 0 ? "Waiting for a connection over " + on
					: "No connection possible: " + getWifiState(context).text;
		}
		return entry;
	}

	/** The running UPnP device's setup download URL, else null. */
	public static String getSetupUrl(Context context) {
		UpnpPhoneDevice device = upnpDevice;
		return device != null ? device.getSetupUrl(context) : null;
	}

	/** The last computed Wi-Fi label: enabled says whether Wi-Fi connections are possible now. */
	public static LabelState getWifiState(Context context) {
		// Computed on first use only; after that the label changes only through
		// updateWifiSettings.
		if (wifiState == null)
			wifiState = computeWifiState(context);
		return wifiState;
	}

	public static void updateWifiState(Context context) {
		updateWifiSettings(context, false);
	}

	/**
	 * Recomputes the Wi-Fi label; when it changed or refresh is set, the UPnP device follows and
	 * the screens are refreshed.
	 */
	public static void updateWifiSettings(Context context, boolean refresh) {
		LabelState state = computeWifiState(context);
		// The new label is compared with the previous one through equals; when no earlier label
		// exists, it counts as changed.
		boolean changed = !state.equals(wifiState);
		wifiState = state;
		if (changed || refresh) {
			updateUpnpDevice(context);
			refreshScreens(context);
		}
	}

	private static LabelState computeWifiState(Context context) {
		LabelState state = new LabelState();
		// The checks run in order: switched off wins over a hotspot, and an active hotspot allows
		// connections even without a Wi-Fi network.
		if (!Preferences.isWifiConnectionAllowed(context)) {
			state.text = "Wi-Fi connections are switched off";
		} else if (NetworkAddressHelper.isHotspotActive(context)) {
			state.text = "Hotspot: " + getAddressText(context);
			state.enabled = true;
		} else if (!NetworkAddressHelper.isNetworkConnected(context)) {
			state.text = "Wi-Fi is not connected";
		} else {
			// The SSID is unquoted before the allow-list check, so stored names are compared
			// without quotes.
			String ssid = ListPreferenceWIFIMultiSelect.unquoteSsid(NetworkAddressHelper.getWifiSsid(context));
			if (!Preferences.isNetworkAllowed(context, ssid)) {
				state.text = "Network " + ssid + " is not allowed";
			} else {
				state.text = ssid + ": " + getAddressText(context);
				state.enabled = true;
			}
		}
		return state;
	}

	private static String getAddressText(Context context) {
		InetAddress address = NetworkAddressHelper.getLocalAddress(context);
		return address != null ? address.getHostAddress() : "no address";
	}

	/**
	 * Runs the UPnP device while Wi-Fi connections are possible and the service runs or the client
	 * installation screen is shown. Called on the main thread.
	 */
	public static void updateUpnpDevice(Context context) {
		context = context.getApplicationContext();
		// The Wi-Fi state is computed fresh rather than taken from the cached label.
		boolean run = computeWifiState(context).enabled && (service != null || ClientInstallation.isActive());
		if (run && upnpDevice == null) {
			UpnpPhoneDevice device = new UpnpPhoneDevice(context, getUpnpUuid(context), Preferences.getWifiPhoneName(context));
			try {
				device.start(context, UPNP_PORT, SSDP_PORT);
				upnpDevice = device;
			} catch (RuntimeException e) {
				Log.e(LOG_TAG, "UPnP device not started", e);
			}
		} else if (!run && upnpDevice != null) {
			upnpDevice.stop(context);
			upnpDevice = null;
		}
		// The setup info is refreshed even when nothing changed, because ClientInstallation shows
		// the setup URL from this device.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				ClientInstallation.refreshSetupInfo();
			}
		});
	}

	/** Restarts the UPnP device under the new name. */
	public static void onWifiPhoneNameChanged(Context context) {
		if (upnpDevice != null) {
			upnpDevice.stop(context.getApplicationContext());
			// Clearing the field makes updateUpnpDevice build a new device that reads the new
			// name.
			upnpDevice = null;
		}
		updateUpnpDevice(context);
	}

	private static String getUpnpUuid(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Generated once and stored, so the device keeps the same UDN across restarts.
		String uuid = preferences.getString("upnpUuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			preferences.edit().putString("upnpUuid", uuid).commit();
		}
		return uuid;
	}

	/**
	 * Opens the TCP listener while the service runs and Wi-Fi connections are possible, else
	 * closes it and drops a Wi-Fi client.
	 */
	public static void updateWifiConnections(Context context) {
		context = context.getApplicationContext();
		boolean possible = service != null && computeWifiState(context).enabled;
		synchronized (lock) {
			if (possible && wifiListener == null) {
				try {
					// Binds TCP port 12330 on all addresses. A bind failure leaves wifiListener
					// null, so the next update tries again.
					wifiListener = new Listener(context, new ServerSocketWrapper(new ServerSocket(PORT), false), "RemotePhone TCP");
				} catch (IOException e) {
					Log.e(LOG_TAG, "TCP listener not opened: " + e);
				}
			} else if (!possible && wifiListener != null) {
				wifiListener.close();
				wifiListener = null;
			}
			Connection c = connection;
			// Only a TCP client is dropped when Wi-Fi connections stop; a Bluetooth client stays
			// connected, and the Bluetooth update below is the reverse.
			if (!possible && c != null && c.socket.isTcp())
				c.close();
		}
		refreshScreens(context);
	}

	private static void updateBluetoothConnections(Context context) {
		context = context.getApplicationContext();
		boolean possible = service != null && isBluetoothOn() && Preferences.isBluetoothConnectionAllowed(context);
		synchronized (lock) {
			if (possible && bluetoothListener == null) {
				try {
					bluetoothListener = new Listener(context, new ServerSocketWrapper(BluetoothAdapter.getDefaultAdapter()
							.listenUsingRfcommWithServiceRecord("RemotePhone", BLUETOOTH_UUID)), "RemotePhone Bluetooth");
				} catch (IOException | SecurityException e) {
					Log.e(LOG_TAG, "Bluetooth listener not opened: " + e);
				}
			} else if (!possible && bluetoothListener != null) {
				bluetoothListener.close();
				bluetoothListener = null;
			}
			Connection c = connection;
			if (!possible && c != null && !c.socket.isTcp())
				c.close();
		}
		refreshScreens(context);
	}

	private static boolean isBluetoothOn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/** Serves one client: hello first, then its requests until it disconnects. */
	private static void serve(final Context context, SocketWrapper socket) {
		Connection c = null;
		try {
			socket.setTcpNoDelay(true);
			InputStream in = socket.getInputStream();
			// nothing is served before hello
			if (in.read() != 1)
				return;
			// After the type byte 1, the hello carries an int messageId, the client name and the
			// password, in that order.
			int messageId = StreamUtils.readInt(in);
			final String clientName = StreamUtils.readString(in);
			String password = StreamUtils.readString(in);
			final boolean passwordGiven = password != null && password.length() > 0;
			// Bluetooth clients skip the password; TCP clients need a non-empty password equal to
			// the stored one.
			boolean passwordOk = !socket.isTcp() || (passwordGiven && password.equals(Preferences.getWifiPwd(context)));
			c = new Connection(socket, clientName);
			final boolean accepted;
			synchronized (lock) {
				// A hello is accepted only with a correct password, a running service and no other
				// client; the test and the claim happen under one lock.
				accepted = passwordOk && service != null && connection == null;
				if (accepted)
					connection = c;
			}
			if (accepted) {
				// the data channel's port is open before the client reads that it was accepted
				socket.setRemoteName(clientName);
				c.data = new RemotePhoneData();
				// The data channel starts before the hello reply is queued.
				c.data.start(context, socket.getRemoteAddress());
			}
			final String phoneName = Preferences.getWifiPhoneName(context);
			// Every hello gets a reply, a refusal included, carrying the phone's name. After a
			// refusal, serve returns and its finally block waits for this reply to go out before
			// closing the socket.
			c.send(messageId, 1, new Fields() {
				public void write(OutputStream os) throws IOException {
					StreamUtils.writeByte(os, (byte) (accepted ? 1 : 0));
					StreamUtils.writeString(os, phoneName);
				}
			});
			if (!passwordOk) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Preferences.showWifiPwdDialog(context, clientName, passwordGiven);
					}
				});
			}
			if (!accepted)
				return;
			// A new password after each accepted TCP connection means each password admits only
			// one connection.
			if (socket.isTcp() && Preferences.isCreateWifiPwdForEachConnection(context))
				Preferences.generateWifiPwd(context);
			updateSmsObserver(context);
			// The settings event follows the hello reply on the same sender, so the client reads
			// them in that order.
			sendSettings();
			refreshScreens(context);
			while (true) {
				int type = in.read();
				if (type == -1)
					break;
				// An unknown type throws out of handleRequest, which ends this connection.
				handleRequest(context, c, type, StreamUtils.readInt(in), in);
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "RemotePhone.serve: " + e);
		} finally {
			if (c != null) {
				// the replies still queued go out before the socket closes
				c.sender.shutdown();
				try {
					// Waits at most 2 s for queued messages before the socket closes.
					c.sender.awaitTermination(2, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			closeSocket(socket);
			// Comparing with c makes a refused or stale connection leave the active client alone.
			boolean wasConnected = c != null && connection == c;
			if (wasConnected) {
				try {
					if (c.data != null)
						c.data.stop();
				} catch (Exception e) {
					Log.d(LOG_TAG, "RemotePhoneData.stop: " + e);
				}
				// a hello before this point is refused as any while a client is connected
				synchronized (lock) {
					connection = null;
				}
				updateSmsObserver(context);
				refreshScreens(context);
			}
		}
	}

	/** Serves one request after hello; each replies with its type, 13 and 14 with their lists. */
	private static void handleRequest(Context context, Connection c, int type, int messageId, InputStream in) throws IOException {
		Fields reply = null;
		switch (type) {
			case 2:
				// Each case reads its fields in the order the client writes them; the names and
				// meanings of the values belong to TelephonyHelper.
				TelephonyHelper.placeCall(context, StreamUtils.readString(in), StreamUtils.readInt(in));
				break;
			case 3:
				TelephonyHelper.answerRingingCall(context);
				break;
			case 4:
				TelephonyHelper.endCall(context);
				break;
			case 5:
				TelephonyHelper.sendDtmfTone(context, StreamUtils.readInt(in), (char) StreamUtils.readByte(in), StreamUtils.readByte(in) != 0);
				break;
			case 6:
				TelephonyHelper.holdCall(context, StreamUtils.readInt(in));
				break;
			case 7:
				TelephonyHelper.unholdCall(context, StreamUtils.readInt(in));
				break;
			case 8:
				TelephonyHelper.splitFromConference(StreamUtils.readInt(in));
				break;
			case 9:
				TelephonyHelper.disconnect(StreamUtils.readInt(in));
				break;
			case 10:
				TelephonyHelper.startCallAudio(context, StreamUtils.readInt(in));
				break;
			case 11:
				TelephonyHelper.setCallAudioState(context, StreamUtils.readInt(in), StreamUtils.readInt(in));
				break;
			case 12:
				String id = StreamUtils.readString(in);
				String address = StreamUtils.readString(in);
				int accountId = StreamUtils.readInt(in);
				String text = StreamUtils.readString(in);
				// The SMS fields are read even when SMS is disabled so the stream stays aligned;
				// the client then gets event 107 with ErrorGeneric.
				if (smsEnabled)
					TelephonyHelper.sendSms(context, id, address, accountId, text);
				else
					sendSmsResult(id, address, text, ResultCode.ErrorGeneric);
				break;
			case 13:
				reply = accountsFields(TelephonyHelper.getAccountInfos(context));
				break;
			case 14:
				reply = callsFields(TelephonyHelper.getCallInfos());
				break;
			default:
				// A request of unknown type cannot be skipped because its length is unknown, so
				// the connection is ended.
				throw new IOException("Unknown message type " + type);
		}
		// Every known request gets a reply with its own messageId and type; reply stays null, so
		// no fields follow, except for 13 and 14.
		c.send(messageId, type, reply);
	}

	/** No client connected: the event is dropped. */
	private static void sendEvent(int type, Fields fields) {
		Connection c = connection;
		// messageId 0 marks an event, so requests should use other ids for their replies to be
		// told apart.
		if (c != null)
			c.send(0, type, fields);
	}

	private static Fields accountsFields(final TelephonyHelper.AccountInfo[] accountInfos) {
		return new Fields() {
			public void write(OutputStream os) throws IOException {
				// A null array goes out as a count of 0, with no entries following.
				StreamUtils.writeInt(os, accountInfos != null ? accountInfos.length : 0);
				if (accountInfos != null)
					for (TelephonyHelper.AccountInfo accountInfo : accountInfos)
						accountInfo.writeTo(os);
			}
		};
	}

	private static Fields callsFields(final List<TelephonyHelper.CallInfo> calls) {
		return new Fields() {
			public void write(OutputStream os) throws IOException {
				// The count comes first and then six fields per call; a null list throws when the
				// message is built, so send drops it.
				StreamUtils.writeInt(os, calls.size());
				for (TelephonyHelper.CallInfo call : calls) {
					StreamUtils.writeInt(os, call.callId);
					StreamUtils.writeInt(os, call.state);
					StreamUtils.writeInt(os, call.hostCallId);
					StreamUtils.writeInt(os, call.accountId);
					StreamUtils.writeString(os, call.number);
					StreamUtils.writeInt(os, call.flags);
				}
			}
		};
	}

	private static Fields idsFields(final List<Long> ids) {
		return new Fields() {
			public void write(OutputStream os) throws IOException {
				// The count comes first and then one long per id.
				StreamUtils.writeInt(os, ids.size());
				for (long id : ids)
					StreamUtils.writeLong(os, id);
			}
		};
	}

	/** Event 101. */
	public static void sendCallState(final int state, final String number, final int accountId) {
		sendEvent(101, new Fields() {
			public void write(OutputStream os) throws IOException {
				StreamUtils.writeInt(os, state);
				StreamUtils.writeString(os, number);
				StreamUtils.writeInt(os, accountId);
			}
		});
	}

	/** Event 102: 0..2 the headset's connection state, 3 and 4 its audio off and on. */
	public static void sendHeadsetState(final int state, BluetoothDevice device) {
		final String address = device != null ? device.getAddress() : null;
		sendEvent(102, new Fields() {
			public void write(OutputStream os) throws IOException {
				StreamUtils.writeInt(os, state);
				StreamUtils.writeString(os, address);
			}
		});
	}

	public static void setCalls(List<TelephonyHelper.CallInfo> calls) {
		sendEvent(103, callsFields(calls));
	}

	public static void updateCalls(List<TelephonyHelper.CallInfo> calls) {
		sendEvent(104, callsFields(calls));
	}

	public static void onNewSms(final PhoneEvent message) {
		sendEvent(105, new Fields() {
			public void write(OutputStream os) throws IOException {
				message.write(os);
			}
		});
	}

	public static void onSmsChanged(final List<Long> newIds, final List<Long> changedIds, final List<Long> removedIds) {
		sendEvent(106, new Fields() {
			public void write(OutputStream os) throws IOException {
				// Three id lists follow one another in this order: new, changed, removed.
				idsFields(newIds).write(os);
				idsFields(changedIds).write(os);
				idsFields(removedIds).write(os);
			}
		});
	}

	public static void sendSmsResult(final String id, final String address, final String text, final ResultCode result) {
		sendEvent(107, new Fields() {
			public void write(OutputStream os) throws IOException {
				StreamUtils.writeString(os, id);
				StreamUtils.writeString(os, address);
				StreamUtils.writeString(os, text);
				// The result goes out as its ordinal, so reordering ResultCode changes what the
				// client reads.
				StreamUtils.writeInt(os, result.ordinal());
			}
		});
	}

	public static void sendAccountInfos(TelephonyHelper.AccountInfo[] accountInfos) {
		sendEvent(108, accountsFields(accountInfos));
	}

	/** Event 109. */
	private static void sendSettings() {
		sendEvent(109, new Fields() {
			public void write(OutputStream os) throws IOException {
				StreamUtils.writeByte(os, (byte) (smsEnabled ? 1 : 0));
				StreamUtils.writeByte(os, (byte) (apiExEnabled ? 1 : 0));
			}
		});
	}

	public static void setSmsEnabled(boolean enabled) {
		// The flag is set before the observer update, which reads it.
		smsEnabled = enabled;
		RemotePhone s = service;
		if (s != null)
			updateSmsObserver(s.getApplicationContext());
		sendSettings();
	}

	public static void setApiExEnabled(boolean enabled) {
		apiExEnabled = enabled;
		sendSettings();
	}

	/** The SMS observer runs while a client is connected and SMS is enabled. */
	private static void updateSmsObserver(Context context) {
		// The observer registers only while both hold; serve calls this on connect and again on
		// disconnect.
		if (connection != null && smsEnabled)
			SmsContentObserver.register(context);
		else
			SmsContentObserver.unregister(context);
	}

	/** Remembers the number until the overlay permission, asked for here, is granted. */
	public static void requestCallPermission(Context context, String number) {
		callPermissionNumber = number;
		Preferences.showOverlayPermissionDialog(context);
	}

	public static void onOverlayPermissionGranted(Context context) {
		String number = callPermissionNumber;
		// The number is cleared first, so a second grant places no second call; -1 is passed as
		// the account id.
		callPermissionNumber = null;
		if (number != null)
			TelephonyHelper.placeCall(context, number, -1);
	}

	private static void refreshScreens(Context context) {
		// The application context avoids holding an Activity in the posted task; Preferences and
		// ClientInstallation are updated only on the main thread.
		final Context appContext = context.getApplicationContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Preferences.refreshServiceState(appContext);
				ClientInstallation.refreshServiceStatus();
				ClientInstallation.refreshSetupInfo();
			}
		});
	}

	// --- licence and trial ---
	static volatile boolean licenceCheckPending;
	static volatile long trialEndTime;

	/**
	 * Records the action and key, shows the state ShowKeyLicenceState keeps until the licence
	 * server's answer, and sends the request on its own thread.
	 */
	public static void requestLicenceAction(Context context, String key, LicenseStore.LicenseAction action) {
		PreferenceLicenseStore store = new PreferenceLicenseStore(context);
		// A null key keeps the stored one, so Verify and Deactivate can reuse it.
		if (key != null)
			store.setKey(key);
		store.setAction(action);
		Preferences.licenseData = store.getKey();
		// 0 stands for Verify, 5 for Deactivate and 4 for any other action; LicenceRequest
		// replaces the value once the answer arrives.
		if (action == LicenseStore.LicenseAction.Verify)
			Preferences.licenseAllowedState = 0;
		else if (action == LicenseStore.LicenseAction.Deactivate)
			Preferences.licenseAllowedState = 5;
		else
			Preferences.licenseAllowedState = 4;
		ShowKeyLicenceState.requestRefresh();
		new LicenceRequest(context.getApplicationContext(), store, action).start();
	}

	/**
	 * The trial runs 15 days from the service's first start, kept in Preferences' RP data.
	 * Past it, a start without a valid licence is refused: licenseStatus 1001 and the pending check
	 * let Preferences.refreshServiceState show the licence dialog once the service has stopped.
	 */
	static boolean checkLicenceAtStart(Context context) {
		long now = System.currentTimeMillis();
		// The first call stores the current time, so the trial counts from the service's first
		// start.
		if (Preferences.getRpData(context) == null)
			Preferences.saveRpData(context, Long.toString(now));
		long firstStart = Long.parseLong(Preferences.getRpData(context));
		// 15 days is 15 × 86,400,000 = 1,296,000,000 ms after the first start.
		trialEndTime = firstStart + 15L * 24L * 60L * 60000L;
		Preferences.licenseTime = now - firstStart;
		// The trial still counts at the exact end time, because the test is strict.
		if (now > trialEndTime && !new PreferenceLicenseStore(context).isValid()) {
			Preferences.licenseStatus = 1001L;
			licenceCheckPending = true;
			return false;
		}
		return true;
	}

	/** Checks the same rule again when the trial ends while the service runs. */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable trialEnd = new Runnable() {
		public void run() {
			refuseWithoutLicence();
		}
	};

	/** Stops the service as a start that checkLicenceAtStart refuses; returns whether it did. */
	private boolean refuseWithoutLicence() {
		// Called at start and by trialEnd; a valid licence or an unfinished trial keeps the
		// service running.
		if (checkLicenceAtStart(this))
			return false;
		stopForeground(true);
		stopSelf();
		refreshScreens(this);
		return true;
	}
	// --- end licence and trial ---

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Android 8 and later require startForeground soon after startForegroundService, even if
		// the service stops again.
		startForeground(NOTIFICATION_ID, createNotification());
		// Runs after startForeground, so even a refused start has met Android's foreground
		// deadline.
		if (refuseWithoutLicence())
			return START_NOT_STICKY;
		handler.removeCallbacks(trialEnd);
		// The extra 1 ms makes the check run just after the trial's end. If the end has already
		// passed with a valid licence, the delay is negative and the task runs at once, finding
		// the licence valid.
		handler.postDelayed(trialEnd, trialEndTime - System.currentTimeMillis() + 1);
		// Only the first start registers receivers and monitoring; later starts only re-apply the
		// settings below.
		if (service == null) {
			service = this;
			// The broadcast announces this start with this package's name.
			sendBroadcast(new Intent("talreTo.remotePhone.stopOtherServices")
					.putExtra("senderPackageName", getPackageName()));
			smsEnabled = Preferences.isSmsEnabled(this);
			apiExEnabled = Preferences.isApiExEnabled(this);
			// Implicit broadcasts reach only receivers registered at run time (Android 8 and later).
			for (int i = 0; i < receivers.length; i++) {
				IntentFilter filter = new IntentFilter();
				for (String action : RECEIVER_ACTIONS[i])
					filter.addAction(action);
				// From Android 13 on, a runtime receiver must declare whether it is exported;
				// system and other apps' broadcasts need RECEIVER_EXPORTED.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					registerReceiver(receivers[i], filter, RECEIVER_EXPORTED);
				else
					registerReceiver(receivers[i], filter);
			}
			TelephonyHelper.registerSubscriptionListener(this);
			TelephonyHelper.startCallMonitoring(this);
		}
		// refresh is true because the UPnP device also depends on service, which may just have
		// become non-null.
		updateWifiSettings(this, true);
		updateWifiConnections(this);
		updateBluetoothConnections(this);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(trialEnd);
		// Only the instance stored in service undoes the registrations, so a refused start never
		// unregisters receivers it never registered.
		if (service == this) {
			service = null;
			for (BroadcastReceiver receiver : receivers)
				unregisterReceiver(receiver);
			TelephonyHelper.stopCallMonitoring(this);
			TelephonyHelper.unregisterSubscriptionListener(this);
			// not running: the listeners close and the client is dropped
			updateWifiConnections(this);
			updateBluetoothConnections(this);
			updateUpnpDevice(this);
		}
		stopForeground(true);
	}

	private Notification createNotification() {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getText(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		PendingIntent screen = PendingIntent.getActivity(this, 0, new Intent(this, RemotePhoneController.class),
				PendingIntent.FLAG_IMMUTABLE);
		return builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(getText(R.string.app_name))
				.setContentText("Ready for the PC client")
				.setContentIntent(screen)
				.build();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service cannot be bound; other parts of the app reach it through its static methods.
		return null;
	}
}
