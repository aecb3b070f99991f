/*
 * Works out this device's own IPv4 address and its gateway on Wi-Fi, and reports hotspot and Wi-Fi
 * connection status. Most public methods first check the emulation preference and return a fixed
 * answer in that mode. They then ask getWifiApState, which reads WifiManager by reflection,
 * whether the hotspot is on. With the hotspot on, getLocalAddress finds the interface whose
 * hardware address equals the Wi-Fi MAC and caches its name for the next call. Otherwise,
 * addresses come from WifiManager's integer values with their byte order reversed.
 */
package talreTo.remotePhone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Enumeration;

public class NetworkAddressHelper {
  
  /**
   * Name of the last interface that matched the Wi-Fi MAC. It is tried and rechecked first, and
   * the full scan runs only when it is missing or no longer matches.
   */
  private static String interfaceName;
  
  /**
   * Formats the hardware address as lowercase hex pairs joined by colons, so bytes 0A FF 01 become
   * "0a:ff:01", then compares it with macAddress ignoring case. A failed reflective call or a null
   * address counts as no match.
   */
  private static boolean matchesHardwareAddress(NetworkInterface iface, Method getHardwareAddress, String macAddress) {
    byte[] hardwareAddress = null;
    try {
      hardwareAddress = (byte[])getHardwareAddress.invoke(iface);
    } catch (Exception e) {
      Log.d("RemotePhone", "error invoke getHardwareAddress " + " ex: " + e);
    }
    if (hardwareAddress != null) {
      StringBuilder sb = new StringBuilder(17);
      for (byte b : hardwareAddress) {
        if (sb.length() > 0) sb.append(":");
        sb.append(String.format("%02x", b & 0xff));
      }
      if (macAddress.equalsIgnoreCase(sb.toString())) {
        return true;
      }
    }
    return false;
  }

  public static InetAddress getGatewayAddress(Context context) {
    if (Preferences.isEmulationMode(context)) {
      try {
        return InetAddress.getByName("10.0.2.1");
      } catch (UnknownHostException e) {
        e.printStackTrace();
      }
      return null;
    }

    // With the hotspot on, the device itself is the gateway, so its own address is returned.
    if (NetworkAddressHelper.getWifiApState(context) ==
        13 /*WIFI_AP_STATE_ENABLED*/) {
      return NetworkAddressHelper.getLocalAddress(context);
    }
    /*
     * wifi is not currently in hostspot state
     */
    WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
    int gatewayAddr = dhcpInfo.gateway;
    // 0 means no DHCP gateway is known, so null is returned.
    if (gatewayAddr == 0) {
      return null;
    }
    InetAddress addr = null;

    // reverse the byte order of the integer address
    byte[] quads = ByteBuffer.allocate(4).putInt(gatewayAddr).array();
    // Example: 0x0101A8C0 is written by putInt as 01 01 A8 C0, and reversed it gives C0 A8 01 01,
    // which is 192.168.1.1.
    byte[] reverse = new byte[quads.length];
    for (int i = 0; i < quads.length; ++i) {
      reverse[i] = quads[quads.length - 1 - i];
    }
    try {
      addr = InetAddress.getByAddress(reverse);
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
    return addr;
  }

  public static String getWifiSsid(Context context) {
    WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    if (wifiManager != null) {
      WifiInfo info = wifiManager.getConnectionInfo();
      if (info != null) {
        // The value from getSSID is passed through unchanged. Null is returned when there is no
        // WifiManager or no connection info.
        return info.getSSID();
      }
    }
    return null;
  }

  public static boolean isHotspotActive(Context context) {
    if (Preferences.isEmulationMode(context)) {
      return false;
    }
    return NetworkAddressHelper.getWifiApState(context) ==
           13 /*WIFI_AP_STATE_ENABLED*/;
  }

  /**
   * Emulation mode or an enabled hotspot gives true. Otherwise only an active, connected Wi-Fi
   * network counts, and any other active network type gives false.
   */
  public static boolean isNetworkConnected(Context context) {
    if (Preferences.isEmulationMode(context)) {
      return true;
    }
    if (NetworkAddressHelper.getWifiApState(context) ==
        13 /*WIFI_AP_STATE_ENABLED*/) {
      return true;
    }
    ConnectivityManager connManager =
      (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
    if (networkInfo == null) {
      return false;
    }
    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
        networkInfo.isConnected()) {
      return true;
    }
    return false;
  }

  private static int getWifiApState(Context context) {
    WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    // Stays -1 if the reflective call fails. Since -1 never equals 13, callers then treat the
    // hotspot as off.
    int wifiState = -1;
    try {
      wifiState = (Integer)wifiManager.getClass().
        getMethod("getWifiApState").invoke(wifiManager);
    } catch (Exception e) {
      Log.d("RemotePhone", "getWifiAPState ex: " + e);
    }
    // map the values 0..4 to the range 10..14
    if (wifiState == 0) {
      wifiState = 10;
    } else if (wifiState == 1) {
      wifiState = 11;
    } else if (wifiState == 2) {
      wifiState = 12;
    } else if (wifiState == 3) {
      wifiState = 13;
    } else if (wifiState == 4) {
      wifiState = 14;
    }
    // Values outside 0..4, including those already in 10..14, are returned unchanged.
    return wifiState;
  }

  /**
   * With the hotspot on, returns null when the MAC, the reflected method or a matching interface
   * is missing, or when the interface has no IPv4 address. Otherwise it returns null when Wi-Fi
   * reports address 0.
   */
  public static InetAddress getLocalAddress(Context ctx) {

    if (Preferences.isEmulationMode(ctx)) {
      try {
        return InetAddress.getByName("10.0.2.2");
      } catch (UnknownHostException e) {
        e.printStackTrace();
      }
      return null;
    }

    if (NetworkAddressHelper.getWifiApState(ctx) ==
        13 /*WIFI_AP_STATE_ENABLED*/) {
      WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
      WifiInfo info = wifiManager.getConnectionInfo();
      String macAddress = info != null ? info.getMacAddress(): null;
      if (macAddress != null) {
        Method getHardwareAddress = null;
        try {
          getHardwareAddress = NetworkInterface.class.getMethod("getHardwareAddress");
        } catch (Exception e) {
          Log.d("RemotePhone", "error reflecting getHardwareAddress: " + e);
        }
        if (getHardwareAddress != null) {
          try {
            NetworkInterface iface = null;
            if (interfaceName != null) {
              iface = NetworkInterface.getByName(interfaceName);
              if (iface != null) {
                if (!matchesHardwareAddress(iface, getHardwareAddress, macAddress)) {
                  iface = null;
                }
              }
            }
            if (iface == null) {
              for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();) {
                NetworkInterface nextIface = ifaces.nextElement();
                if (matchesHardwareAddress(nextIface, getHardwareAddress, macAddress)) {
                  iface = nextIface;
                  break;
                }
              }
            }
            if (iface != null) {
              // The name is cached only after a match, so a later call checks this name before
              // scanning.
              interfaceName = iface.getName();
              for (Enumeration<InetAddress> addresses = iface.getInetAddresses(); addresses.hasMoreElements();) {
                // only IPv4 addresses are returned
                InetAddress addr = addresses.nextElement();
                if (addr instanceof Inet4Address) {
                  return addr;
                }
              }
            }
          } catch (SocketException e) {
            e.printStackTrace();
          }
        }
      }
      else {
        Log.d("RemotePhone", "WIFI mac addr == null");
      }
      return null;
    }
    
    /*
     * wifi is not currently in hostspot state
     */
    WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
    int ipAddress = connectionInfo.getIpAddress();
    // 0 means Wi-Fi has no address, so null is returned.
    if (ipAddress == 0) {
      return null;
    }
    InetAddress addr = null;

    // reverse the byte order of the integer address
    byte[] quads = ByteBuffer.allocate(4).putInt(ipAddress).array();
    // The same reversal as in getGatewayAddress puts the integer's bytes in the order that
    // getByAddress expects.
    byte[] reverse = new byte[quads.length];
    for (int i = 0; i < quads.length; ++i) {
      reverse[i] = quads[quads.length - 1 - i];
    }
    try {
      addr = InetAddress.getByAddress(reverse);
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
    return addr;
  }
}
