/*
 * Gives one interface over a connected Bluetooth or TCP socket, chosen by constructor, for
 * streams, the remote address and closing. The TCP constructor acquires a wake lock and a Wi-Fi
 * lock tagged SocketWrapper and sets needsCleanup. close releases those locks once and then closes
 * the socket. A Bluetooth wrapper may also own a Bluetooth server socket, which close shuts as
 * well.
 */
package talreTo.remotePhone;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

class SocketWrapper {
    @SuppressLint("NewApi")
    private final BluetoothSocket btSocket;
    @SuppressLint("NewApi")
    private final BluetoothServerSocket btServerSocket;
    private final Socket socket;
    private final Worker worker;
    private String remoteName;
    /**
     * True from the TCP constructor until close has released the locks, so repeated close calls
     * release them only once.
     */
    private boolean needsCleanup;


    /**
     * cancel shuts down and closes the outer TCP socket; for a Bluetooth wrapper socket is null
     * and it does nothing.
     */
    private class Worker extends Thread {
        public void cancel() {
            if (socket != null) {
                try {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressLint("NewApi")
    public SocketWrapper(BluetoothSocket btSocket) {
        this.btSocket = btSocket;
        this.socket = null;
        this.worker = null;
        this.btServerSocket = null;
    }

    @SuppressLint("NewApi")
    private void closeBtServerSocket() throws IOException {
        if (btServerSocket != null) {
            Log.d("RemotePhone", "closeBTServerSocket.close: bTServerSocket.close");
            btServerSocket.close();
        }
    }

    /**
     * Closes everything this wrapper owns, including a Bluetooth server socket passed to the
     * two-argument constructor. One call runs at a time, so a second close releases no lock.
     */
    public synchronized void close() {
        try {
            if (btSocket != null) {
                Log.d("RemotePhone", "SocketWrapper.close: bTSocket.close");
                btSocket.close();
            }

            // An IOException from the Bluetooth socket skips this and every later step, and
            // reaches the caller through rethrowUnchecked.
            closeBtServerSocket();

            if (socket != null) {
                Log.d("RemotePhone", "SocketWrapper.close: intSocket");

                // The locks are released before the socket is closed, so a failure while closing
                // cannot leave them held.
                if (needsCleanup) {
                    LockManager.releaseWakeLock("SocketWrapper");
                    LockManager.releaseWifiLock("SocketWrapper");
                    needsCleanup = false;
                }

                // Both directions are shut down before the socket is closed. A socket that is
                // already closed or no longer connected refuses that and is closed all the same.
                try {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                } catch (IOException e) {
                }

                Log.d("RemotePhone", "SocketWrapper.close: intSocket.close");
                socket.close();

                if (worker != null) worker.cancel();
            }
        } catch (IOException e) {
            // passed on to the caller without being declared
            throw rethrowUnchecked(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns null when the wrapper holds neither kind of socket, which only a null constructor
     * argument produces.
     */
    public InputStream getInputStream() throws IOException {
        if (btSocket != null)
            return btSocket.getInputStream();

        if (socket != null)
            return socket.getInputStream();

        return null;
    }

    public boolean isTcp() {
        return socket != null;
    }

    public OutputStream getOutputStream() throws IOException {
        if (btSocket != null)
            return btSocket.getOutputStream();

        if (socket != null)
            return socket.getOutputStream();

        return null;
    }

    @SuppressLint("NewApi")
    public DeviceAddress getRemoteAddress() {
        // For TCP, remoteName is read now, so setRemoteName must come before this call for the
        // name to appear in the returned DeviceAddress.
        if (btSocket != null)
            return new DeviceAddress(btSocket.getRemoteDevice());

        if (socket != null)
            return new DeviceAddress(socket.getRemoteSocketAddress(), remoteName);

        return null;
    }

    @SuppressLint("NewApi")
    public SocketWrapper(BluetoothSocket btSocket, BluetoothServerSocket serverSocket) {
        this.btSocket = btSocket;
        this.btServerSocket = serverSocket;
        this.socket = null;
        this.worker = null;
    }

    /**
     * The locks are taken before any data flows and held until close, so a wrapper that is never
     * closed keeps them.
     */
    public SocketWrapper(Context context, Socket tcpSocket, boolean mayNeedWoke) {
        btSocket = null;
        btServerSocket = null;
        this.socket = tcpSocket;
        this.worker = null;

        LockManager.acquireWakeLock(context, "SocketWrapper");
        LockManager.acquireWifiLock(context, "SocketWrapper");

        needsCleanup = true;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    /**
     * A no-op for Bluetooth wrappers.
     */
    public void setTcpNoDelay(boolean tcpNoDelay) throws SocketException {
        if (socket != null)
            socket.setTcpNoDelay(tcpNoDelay);
    }
}
