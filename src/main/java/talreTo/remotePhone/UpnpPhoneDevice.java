/*
 * Wraps a UpnpDevice that serves two resources over HTTP, and keeps the phone's Wi-Fi awake while
 * it runs. The constructor maps the request paths "setup" and "RemotePhoneCall.html" to listeners
 * that stream raw resources into the response, and fills in the device description. start and stop
 * must alternate, and each throws if called twice in a row. start sets the Wi-Fi sleep policy and
 * takes the wake, Wi-Fi and multicast locks before starting the device; stop undoes both before
 * stopping it.
 */
package talreTo.remotePhone;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import remotephone.upnp.UpnpDevice;
import remotephone.net.FakeHttpMessage;
import remotephone.net.RequestListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpnpPhoneDevice {

  public UpnpDevice device;

  /**
   * Guards the order of start and stop, and getSetupUrl returns null while it is false.
   */
  private boolean started = false;

  public UpnpPhoneDevice(final Context context, String uuid, String friendlyName) {
    RequestListener setupRequestListener = new RequestListener() {
      @Override
      public void onRequest(FakeHttpMessage req, FakeHttpMessage resp) {
        // Only GET gets a body; for other methods resp is left as the listener received it.
        if (req.method.equalsIgnoreCase("get")) {
          resp.setHeader("Content-Type", "application/x-msi");
          resp.setHeader("Content-Disposition", "attachment; filename=CallCenter.msi");
          InputStream is = context.getResources().openRawResource(R.raw.callcenter_msi);
          // The raw resource is a zip, and the response streams the first entry's data with the
          // entry's size as the length. If reading the entry header fails, the listener returns
          // without setting a body.
          ZipInputStream zis = new ZipInputStream(is);
          ZipEntry zipEntry;
          try {
            zipEntry = zis.getNextEntry();
          } catch (IOException e) {
            e.printStackTrace();
            return;
          }
          resp.setBody(zis, zipEntry.getSize());
        }
      }
    };
    RequestListener remotePhoneCallDeviceRequestListener = new RequestListener() {
      @Override
      public void onRequest(FakeHttpMessage req, FakeHttpMessage resp) {
        if (req.method.equalsIgnoreCase("get")) {
          resp.setHeader("Content-Type", "text/html");
          InputStream is = context.getResources().openRawResource(R.raw.remotephone);
          int length = 0;
          try {
            // available() is used as the body length, and if it throws, length stays 0.
            length = is.available();
          } catch (IOException e) {
            e.printStackTrace();
          }
          resp.setBody(is, length);
        }
      }
    };
    Hashtable<String, RequestListener> map =
      new Hashtable<String, RequestListener>();
    map.put("setup", setupRequestListener);
    // These keys are the request paths; presentationUrl below names one of them.
    map.put("RemotePhoneCall.html", remotePhoneCallDeviceRequestListener);
    device = new UpnpDevice(
      uuid,
      friendlyName,
      "urn:schemas-upnp-org:device:JustRemotePhoneServer:1",
      map
    );
    device.manufacturer = "justRemotePhone";
    device.manufacturerUrl = "";
    device.modelDescription = "Remote Phone Call server for Android";
    device.modelName = "Remote Phone Call";
    device.modelNumber = "V1.0";
    device.modelUrl = "";
    device.serialNumber = "00000001";
    device.presentationUrl = "RemotePhoneCall.html";
  }
  public void start(Context context, int port, int udpPort) {
    if (started) {
      throw new RuntimeException("UPnPDevicePhone already started");
    }

    // store current sleep policy and modify
    // so that the wifi connexion is never closed when sleeping
    if (Preferences.setWifiSleepPolicyNever(context)) {
      Toast.makeText(context, "Wi-Fi sleep policy set to NEVER", Toast.LENGTH_SHORT).show();
    }

    // Each tag passed here must match the one given to the matching release call in stop.
    LockManager.acquireWakeLock(context, "UPnPDevicePhone");
    LockManager.acquireWifiLock(context, "UPnPDevicePhone");
    LockManager.acquireMulticastLock(context, "UPnPDevicePhone");

    device.start(port, udpPort);
    // Set only after device.start returns, so if starting throws, started stays false.
    started = true;
    Log.d("RemotePhone", "UpnPDevice started");
  }

  public String getSetupUrl(Context context) {
    if (!started) {
      return null;
    }
    SocketAddress socketAddr = device.getSocketAddress();
    if (socketAddr instanceof InetSocketAddress) {
      InetSocketAddress inetSocketAddr = (InetSocketAddress)socketAddr;
      InetAddress addr = NetworkAddressHelper.getLocalAddress(context);
      if (addr != null) {
        return "http://" + addr.getHostAddress() + ":" +
            inetSocketAddr.getPort() + "/setup";
      }
    }
    return null;
  }

  public void stop(Context context) {
    if (!started) {
      throw new RuntimeException("UPnPDevicePhone not started");
    }

    // restore sleep policy
    if (Preferences.restoreWifiSleepPolicy(context)) {
      Toast.makeText(context, "Wi-Fi sleep policy restored", Toast.LENGTH_SHORT).show();
    }

    LockManager.releaseWakeLock("UPnPDevicePhone");
    LockManager.releaseWifiLock("UPnPDevicePhone");
    LockManager.releaseMulticastLock("UPnPDevicePhone");

    // The device is stopped only after the sleep policy is restored and the locks are released,
    // the reverse of the order in start.
    device.stop();
    started = false;
    Log.d("RemotePhone", "UpnPDevice stopped");
  }

  public boolean isStarted() {
    return started;
  }
}
