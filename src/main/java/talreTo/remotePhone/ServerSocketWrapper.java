/*
 * Wraps a listening socket, either Bluetooth or TCP depending on the constructor, behind one
 * accept and one close. accept blocks until a peer connects and returns a SocketWrapper of the
 * matching kind. The TCP path needs a Context because that SocketWrapper constructor takes wake
 * and Wi-Fi locks.
 */
package talreTo.remotePhone;

import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;

class ServerSocketWrapper {
    private final BluetoothServerSocket btServerSocket;
    private final ServerSocket serverSocket;
    private final boolean secure;

    public ServerSocketWrapper(BluetoothServerSocket btServerSocket) {
        this.btServerSocket = btServerSocket;
        this.serverSocket = null;
        this.secure = false;
    }

    public SocketWrapper accept(Context context) throws IOException {
        if (btServerSocket != null)
            return new SocketWrapper(btServerSocket.accept());

        if (serverSocket != null)
            return new SocketWrapper(context, serverSocket.accept(), secure);

        // Reached only when the chosen constructor was given a null socket.
        return null;
    }

    public void close() throws IOException {
        if (btServerSocket != null) {
            Log.d("RemotePhone", "ServerSocketWrapper: bTServerSocket.close");
            btServerSocket.close();
        }
        if (serverSocket != null) {
            Log.d("RemotePhone", "ServerSocketWrapper: intServerSocket.close");
            serverSocket.close();
        }
    }

    public ServerSocketWrapper(ServerSocket tcpServerSocket, boolean secure) {
        this.btServerSocket = null;
        this.serverSocket = tcpServerSocket;
        this.secure = secure;
    }
}
