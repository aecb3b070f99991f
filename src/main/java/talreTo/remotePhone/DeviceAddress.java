/*
 * Identifies a remote peer by either a Bluetooth device or a socket address, depending on which
 * constructor was used. getAddress and getName turn the peer into text, and isBluetooth tells the
 * two kinds apart. equals and hashCode let instances act as map keys: socket addresses compare by
 * the host name of their InetAddress, and devices by BluetoothDevice equality.
 */
package talreTo.remotePhone;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

class DeviceAddress {
    @SuppressLint("NewApi")
    public String getAddress() {
        if (device != null)
            return device.getAddress();

        if (socketAddress instanceof InetSocketAddress) {
            InetSocketAddress address = (InetSocketAddress) socketAddress;
            return address.getAddress().getHostAddress();
        }

        return null;
    }

    @SuppressLint("NewApi")
    public boolean isBluetooth() {
        return device != null;
    }

    @SuppressLint("NewApi")
    public String getName() {
        if (device != null)
            return device.getName();

        if (socketAddress instanceof InetSocketAddress) {
            if (hostName != null) return hostName;
            InetSocketAddress address = (InetSocketAddress) socketAddress;
            return address.getAddress().getHostAddress();
        }

        return null;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DeviceAddress)) return false;

        DeviceAddress addr = (DeviceAddress) obj;
        if (socketAddress != null && addr.socketAddress != null) {
            if (socketAddress instanceof InetSocketAddress &&
                    addr.socketAddress instanceof InetSocketAddress) {
                InetSocketAddress a1 = (InetSocketAddress) socketAddress;
                InetSocketAddress a2 = (InetSocketAddress) addr.socketAddress;

                return a1.getAddress().getHostName().equals(a2.getAddress().getHostName());
            }

            return false;
        }

        if (device != null && addr.device != null)
            return device.equals(addr.device);

        return false;
    }

    /** Follows equals: the host name of a socket address, else the device. */
    @Override
    public int hashCode() {
        if (socketAddress instanceof InetSocketAddress)
            return ((InetSocketAddress) socketAddress).getAddress().getHostName().hashCode();
        return device != null ? device.hashCode() : 0;
    }

    @SuppressLint("NewApi")
    public DeviceAddress(BluetoothDevice device) {
        this.device = device;
    }

    public DeviceAddress(SocketAddress address, String hostName) {
        this.socketAddress = address;
        this.hostName = hostName;
    }

    private BluetoothDevice device;
    private SocketAddress socketAddress;
    private String hostName;
}
