/*
 * Serves phone data to one paired client over a Bluetooth RFCOMM or TCP listening socket, on a
 * background SocketThread that start creates and stop cancels. The thread accepts a connection and
 * drops it unless its remote address equals the configured client address. It then reads requests
 * in a loop: a type byte, an int message id and a type-specific payload. Each reply carries the
 * id, the type byte and a payload built from ContactsReader, SmsReader or the Bluetooth adapter.
 * The lock inside SocketThread guards the cancelled flag and the current connection, which run
 * shares with cancel on the stopping thread, and a new start may follow a stop.
 */
package talreTo.remotePhone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import talreTo.remotePhone.message.ContactInfo;
import talreTo.remotePhone.message.CallRecord;
import talreTo.remotePhone.message.PhoneEvent;
import talreTo.remotePhone.message.SmsFilter;
import talreTo.remotePhone.message.SyncBundle;

public class RemotePhoneData {
    /**
     * Owns the listening socket for its whole life and at most one accepted connection at a time;
     * cancel may be called from another thread while run is blocked in accept or read.
     */
    private class SocketThread extends Thread
    {
        private Context context;
        private DeviceAddress clientAddress;
        /**
         * Guards cancelled and connection, which run writes and cancel reads from the thread
         * calling stop.
         */
        private Object lock = new Object();
        private boolean cancelled;
        private SocketWrapper connection;
        private final ServerSocketWrapper serverSocket;

        /**
         * Sets cancelled first so that run reads the IOException caused by closing the sockets as
         * a stop rather than a failure. Closing the server socket ends a blocked accept and
         * closing the connection ends a blocked read; close errors are only printed because the
         * thread must still stop.
         */
        public void cancel() {
            synchronized (lock) {
                cancelled = true;
                try {
                    if (serverSocket != null) {
                        Log.d("RemotePhoneData", "RemotePhoneData.SocketThread: serverSocket.close");
                        serverSocket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (connection != null) {
                    try {
                        Log.d("RemotePhoneData", "RemotePhoneData.SocketThread: socket.close");
                        connection.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Opens the listening socket here rather than in run, so a failure reaches start as an
         * IOException before any thread is running. A Bluetooth client address gets an RFCOMM
         * service record under a fixed UUID; any other address gets a TCP server socket on port
         * 12331.
         */
        public SocketThread(Context context, DeviceAddress clientAddress) throws IOException {
            this.context = context;
            this.clientAddress = clientAddress;
            if (clientAddress.isBluetooth()) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                UUID uuid = UUID.fromString("9E004837-B70E-4920-9C7D-20A2D36E8EB6");
                if (adapter == null) {
                    // Thrown before the thread exists, so start leaves its thread field null and
                    // may be called again.
                    throw new IOException("Bluetooth not available");
                }
                serverSocket = new ServerSocketWrapper(adapter.listenUsingRfcommWithServiceRecord("RemotePhoneData", uuid));
            } else {
                serverSocket = new ServerSocketWrapper(new ServerSocket(12331), false);
            }
        }

        @Override
        public void run() {
            // Each pass accepts one connection, serves it until it ends, closes it and goes back
            // to accept; only cancellation leaves the loop.
            while (true) {
                synchronized (lock) {
                    if (cancelled) {
                        return;
                    }
                }

                try {
                    Log.d("RemotePhoneData", "RemotePhoneData.run: waiting for connection....");
                    // Blocks until a peer connects; closing serverSocket in cancel makes this
                    // throw.
                    SocketWrapper accepted = serverSocket.accept(context);
                    synchronized (lock) {
                        // a cancel that came while accept returned found no connection to close
                        connection = accepted;
                        if (cancelled)
                            connection.close();
                    }
                } catch (IOException e) {
                    synchronized (lock) {
                        if (cancelled) {
                            Log.d("RemotePhoneData", "RemotePhoneData.run: cancelSignal");
                            return;
                        }
                    }
                    // An accept failure while not cancelled is retried after 500 ms, so a socket
                    // that fails at once does not spin the loop.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                    }
                }

                // Skipped after an accept failure, since connection stays null until an accept
                // succeeds and is reset to null after each served connection.
                if (connection != null) {
                    try {
                        Log.v("RemotePhoneData", "connection accepted");
                        // A peer whose address differs from clientAddress gets no reply; the try
                        // block ends and the connection is closed below.
                        if (connection.getRemoteAddress().equals(clientAddress)) {
                            Log.v("RemotePhoneData", "connection ok");
                            // Requests are served one at a time in arrival order, and each reply
                            // is written and flushed before the next request is read.
                            while (true) {
                                InputStream inputStream = connection.getInputStream();
                                // Request header: one type byte, then an int message id that is
                                // echoed first in the reply; read returning -1 means the peer
                                // closed the stream.
                                int messageType = inputStream.read();
                                if (messageType == -1)
                                    throw new IOException("End of stream");
                                int messageId = StreamUtils.readInt(inputStream);
                                Log.v("RemotePhoneData", "received: " + messageType);
                                // Held only while one request is handled, and released in the
                                // finally block even when the handler throws.
                                LockManager.acquireWakeLock(context, "RemotePhoneDataReceiver");
                                try {
                                    // Type 0 and any type without a case write no reply here; type
                                    // 0 is handled after the switch.
                                    switch (messageType) {
                                        case 1:
                                            Log.v("RemotePhoneData", "getLastCalls");
                                            // Payload is an int count passed to the call-log
                                            // query; the reply is the message id, type byte 1, the
                                            // record count and then each CallRecord.
                                            int callCount = StreamUtils.readInt(inputStream);
                                            List<CallRecord> lastCallRecords = ContactsReader.queryCallLog(context, callCount, -1, false);
                                            // Each reply wraps the connection stream in a new
                                            // BufferedOutputStream, and the flush at the end sends
                                            // the whole reply together.
                                            BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
                                            StreamUtils.writeInt(outputStream, messageId);
                                            outputStream.write(1);
                                            StreamUtils.writeInt(outputStream, lastCallRecords.size());
                                            for (CallRecord callRecord : lastCallRecords) {
                                                callRecord.write(outputStream);
                                            }
                                            outputStream.flush();
                                            Log.v("RemotePhoneData", "getLastCalls found: " + lastCallRecords.size());
                                            break;

                                        case 2:
                                            Log.v("RemotePhoneData", "getBTDevices");
                                            // Takes no payload; the reply lists each bonded device
                                            // as its name then its address, and a phone without a
                                            // Bluetooth adapter reports zero devices.
                                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                            Set<BluetoothDevice> devices;
                                            if (bluetoothAdapter != null)
                                                devices = bluetoothAdapter.getBondedDevices();
                                            else
                                                devices = new HashSet<BluetoothDevice>();
                                            outputStream = new BufferedOutputStream(connection.getOutputStream());
                                            StreamUtils.writeInt(outputStream, messageId);
                                            outputStream.write(2);
                                            StreamUtils.writeInt(outputStream, devices.size());
                                            for (BluetoothDevice device : devices) {
                                                StreamUtils.writeString(outputStream, device.getName());
                                                StreamUtils.writeString(outputStream, device.getAddress());
                                            }
                                            outputStream.flush();
                                            Log.v("RemotePhoneData", "getBTDevices: " + devices.size());
                                            break;

                                        case 3:
                                            Log.v("RemotePhoneData", "getContact for number");
                                            // After id and type 3 the reply has a presence byte: 1
                                            // followed by the ContactInfo, or 0 alone when
                                            // findContact returns null.
                                            String number = StreamUtils.readString(inputStream);
                                            ContactInfo contact = ContactsReader.findContact(context, number);
                                            outputStream = new BufferedOutputStream(connection.getOutputStream());
                                            StreamUtils.writeInt(outputStream, messageId);
                                            outputStream.write(3);
                                            if (contact != null) {
                                                outputStream.write(1);
                                                contact.write(outputStream);
                                            } else {
                                                outputStream.write(0);
                                            }
                                            outputStream.flush();
                                            Log.v("RemotePhoneData", "getContact for number: " + (contact != null));
                                            break;

                                        case 4:
                                            // Payload is a long contact identifier; the reply uses
                                            // the same presence-byte form as type 3, with a
                                            // SyncBundle.
                                            long contactIdentifier = StreamUtils.readLong(inputStream);
                                            SyncBundle syncBundle = ContactsReader.getContact(context, contactIdentifier);
                                            outputStream = new BufferedOutputStream(connection.getOutputStream());
                                            StreamUtils.writeInt(outputStream, messageId);
                                            outputStream.write(4);
                                            if (syncBundle != null) {
                                                outputStream.write(1);
                                                syncBundle.write(outputStream);
                                            } else {
                                                outputStream.write(0);
                                            }
                                            outputStream.flush();
                                            break;

                                        case 5:
                                            Log.v("RemotePhoneData", "getContactIds");
                                            // One payload byte, where any nonzero value means
                                            // barebones; the reply is the contact count followed
                                            // by each ContactInfo.
                                            boolean barebones = (StreamUtils.readByte(inputStream) != 0);
                                            Collection<ContactInfo> contacts = ContactsReader.getAllContacts(context, barebones);
                                            outputStream = new BufferedOutputStream(connection.getOutputStream());
                                            StreamUtils.writeInt(outputStream, messageId);
                                            outputStream.write(5);
                                            StreamUtils.writeInt(outputStream, contacts.size());
                                            for (ContactInfo listed : contacts) {
                                                listed.write(outputStream);
                                            }
                                            outputStream.flush();
                                            Log.v("RemotePhoneData", "getContactIds: " + contacts.size());
                                            break;

                                        case 6:
                                            Log.v("RemotePhoneData", "getSMS");
                                            List<PhoneEvent> smsEntries;
                                            // A zero flag byte selects the recent-messages form
                                            // with an int limit; any other value selects the
                                            // id-list form, an int count followed by that many
                                            // longs.
                                            boolean lastOnly = (StreamUtils.readByte(inputStream) == 0);
                                            if (lastOnly) {
                                                int limit = StreamUtils.readInt(inputStream);
                                                // The limit is read before the SMS setting is
                                                // checked, so the stream stays aligned for the next
                                                // request when SMS is disabled and an empty list is
                                                // sent.
                                                if (Preferences.isSmsEnabled(context)) {
                                                    smsEntries = SmsReader.getRecentMessages(context, limit, SmsFilter.NONE.getValue());
                                                } else {
                                                    smsEntries = new Vector<PhoneEvent>(0);
                                                    Log.d("RemotePhoneData", "getLastSMS ignored: SMS not enabled");
                                                }
                                            } else {
                                                //read ids
                                                int idCount = StreamUtils.readInt(inputStream);
                                                Vector<Long> smsEntryIds = new Vector<Long>();
                                                for (int i = 0; i < idCount; i++)
                                                    smsEntryIds.add(StreamUtils.readLong(inputStream));

                                                // The ids are read in full before the setting is
                                                // checked for the same reason; with SMS disabled the
                                                // reply has zero entries.
                                                if (Preferences.isSmsEnabled(context)) {
                                                    smsEntries = SmsReader.getMessagesByIds(context, smsEntryIds);
                                                } else {
                                                    smsEntries = new Vector<PhoneEvent>(0);
                                                    Log.d("RemotePhoneData", "getSMSEntries ignored: SMS not enabled");
                                                }
                                            }

                                            outputStream = new BufferedOutputStream(connection.getOutputStream());
                                            StreamUtils.writeInt(outputStream, messageId);
                                            outputStream.write(6);
                                            StreamUtils.writeInt(outputStream, smsEntries.size());
                                            // Each entry is written as byte 1 followed by its
                                            // data, or as byte 0 alone when the reader returned
                                            // null for it, so the written count matches the list
                                            // size either way.
                                            for (PhoneEvent smsEntry : smsEntries) {
                                                if (smsEntry != null) {
                                                    StreamUtils.writeByte(outputStream, (byte) 1);
                                                    smsEntry.write(outputStream);
                                                } else {
                                                    StreamUtils.writeByte(outputStream, (byte) 0);
                                                }
                                            }
                                            outputStream.flush();
                                            Log.v("RemotePhoneData", "getSMS: " + smsEntries.size());
                                            break;

                                        case 7:
                                            Log.v("RemotePhoneData", "setSMSRead");
                                            // Payload is an int count followed by that many long
                                            // message ids, all read even when SMS is disabled.
                                            int idCount = StreamUtils.readInt(inputStream);
                                            Vector<Long> smsEntryIds = new Vector<Long>();
                                            for (int i = 0; i < idCount; i++)
                                                smsEntryIds.add(StreamUtils.readLong(inputStream));
                                            if (Preferences.isSmsEnabled(context)) {
                                                SmsReader.markAsRead(context, smsEntryIds);
                                            } else {
                                                Log.d("RemotePhoneData", "setSMSRead ignored: SMS not enabled");
                                            }
                                            // The reply carries only the id and type byte 7,
                                            // acknowledging the request whether or not the
                                            // messages were marked.
                                            outputStream = new BufferedOutputStream(connection.getOutputStream());
                                            StreamUtils.writeInt(outputStream, messageId);
                                            outputStream.write(7);
                                            outputStream.flush();
                                            Log.v("RemotePhoneData", "setSMSRead: " + smsEntryIds.size());
                                            break;
                                    }
                                } finally {
                                    LockManager.releaseWakeLock("RemotePhoneDataReceiver");
                                }
                                // message type 0 closes the connection
                                if (messageType == 0) {
                                    connection.close();
                                    Log.v("RemotePhoneData", "connection closed");
                                    // Leaves the request loop; the pass then resets connection to
                                    // null and returns to accept.
                                    break;
                                }
                            }
                        }
                    } catch (IOException e) {
                        // A lost stream or a failed handler ends this connection. During
                        // cancellation the thread exits without the cleanup below, since cancel
                        // has already closed the connection.
                        Log.v("RemotePhoneData", "ex: " + e.getMessage());
                        synchronized (lock) {
                            if (cancelled)
                                return;
                        }
                        e.printStackTrace();
                    }
                    synchronized (lock) {
                        // closed however serving ended: a refused peer, a goodbye, a lost stream
                        try {
                            connection.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Cleared so that the next pass skips serving if its accept fails.
                        connection = null;
                    }
                }
            }
        }
    }
    /**
     * Non-null from a successful start until stop; start and stop use it to reject calls made in
     * the wrong state.
     */
    private SocketThread thread;


    /**
     * Throws if already running. The socket is opened in the SocketThread constructor, so a
     * listening error reaches the caller directly and thread stays unset.
     */
    public void start(Context context, DeviceAddress clientAddress) throws Exception {
        if (thread != null)
            throw new Exception("RemotePhoneData is already running.");
        thread = new SocketThread(context, clientAddress);
        thread.setName("RemotePhoneData");
        thread.start();
    }

    /**
     * Clears thread before cancelling so that start can run again once this returns; join blocks
     * until run has returned.
     */
    public void stop() throws Exception {
        if (thread == null)
            throw new Exception("RemotePhoneData is not running.");
        SocketThread stopping = thread;
        thread = null;
        Log.d("RemotePhoneData", "RemotePhoneData.stop: thread.cancel");
        stopping.cancel();
        // a Bluetooth accept that close leaves waiting ends on the interrupt; the port is free
        // once the thread has left accept
        stopping.interrupt();
        stopping.join();
    }
}
