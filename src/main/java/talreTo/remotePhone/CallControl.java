/*
 * Tracks phone calls reported by a telephony callback that is registered through reflection, and
 * drives hold, merge and DTMF actions on TelephonyManager through reflected method calls.
 * startCallStateListener builds a dynamic proxy whose handler turns each onCallStateChanged into
 * updateCallState. updateCallState keeps the shared static calls table keyed by callId and sends
 * every entry it touched to RemotePhone.updateCalls. Conference members are linked through
 * hostCallId to a host entry, which is recognised by its empty number, and getCalls hides members
 * that have no host. stopCallStateListener unregisters the same proxy and empties the table, and
 * each action method looks up its TelephonyManager method by name and only logs failures.
 */
package talreTo.remotePhone;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class CallControl {

  /**
   * Holds the registered proxy. A non-null value means start already succeeded, so a second start
   * returns early and stop has an object to unregister.
   */
  private static Object listener;

  /**
   * rawState keeps the raw callback state; state holds the value from toTelephoneCallState. An
   * empty number marks a conference host; a null number does not.
   */
  private static class CallEntry extends TelephonyHelper.CallInfo {
    public int rawState;
    public boolean isEmptyNumber() {
      return "".equals(number);
    }
  }

  /**
   * Shared by every static method here and filled only by updateCallState, keyed by the callId
   * from the callback.
   */
  private static Hashtable<Integer, CallEntry> calls =
    new Hashtable<Integer, CallEntry>();

  /**
   * Answers calls made on the proxy. Object's hashCode, equals and toString are handled here so
   * the proxy can be stored and compared, and equals compares by identity. onCallStateChanged is
   * unpacked as (callId, state, number), and any other method returns null.
   */
  private static class CallStateHandler implements InvocationHandler {
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      if ((args == null || args.length == 0) &&
          method.getName().equals("hashCode")) {
        return hashCode();
      }
      if (args != null && args.length == 1 && method.getName().equals("equals") &&
          method.getParameterTypes()[0] == Object.class) {
        return proxy == args[0];
      }
      if ((args == null || args.length == 0) &&
          method.getName().equals("toString")) {
        return toString();
      }
      else if (method.getName().equals("onCallStateChanged")) {
        int callId = (Integer)args[0];
        int state = (Integer)args[1];
        String number = (String)args[2];
        // The name is used only for the log. A state not listed is logged as its number and is
        // still passed on unchanged.
        String stateName = Integer.toString(state);
        switch (state) {
          case 0: stateName = "INVALID"; break;
          case 1: stateName = "IDLE"; break;
          case 2: stateName = "ACTIVE"; break;
          case 3: stateName = "INCOMING"; break;
          case 4: stateName = "CALL_WAITING"; break;
          case 5: stateName = "DIALING"; break;
          case 6: stateName = "REDIALING"; break;
          case 7: stateName = "ONHOLD"; break;
          case 8: stateName = "DISCONNECTING"; break;
          case 9: stateName = "DISCONNECTED"; break;
          case 10: stateName = "CONFERENCED"; break;
        }
        Log.i("RemotePhone", "onCallStateChanged: callId: " + callId + ", state: " + stateName + " number: " + number);
        updateCallState(callId, state, number);
      }
      return null;
    }
  }

  /**
   * Loads the listener interface by name, wraps a CallStateHandler in a proxy for it and passes
   * the proxy to addCallStateListener, found on TelephonyManager by reflection. Every failure is
   * printed or logged and swallowed, which leaves listener null.
   */
  public static void startCallStateListener(Context context) {
    if (listener != null) {
      return;
    }
    try {
      // The permission check only logs; registration goes ahead whether it passes or not.
      if (TelephonyHelper.hasReadPrivilegedPhoneStatePermission(context)) {
        Log.w("RemotePhone", "startCallStateListener: checkPermissionReadPrivilegedPhoneState ok");
      }
      Class listenerClass = TelephonyHelper.class.getClassLoader().loadClass("android.telephony.CallStateListener");
      InvocationHandler handler = new CallStateHandler();
      Object proxy = Proxy.newProxyInstance(TelephonyHelper.class.getClassLoader(),
        new Class<?>[] { listenerClass }, handler);
      TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      Method addCallStateListener =
        telephonyManager.getClass().getMethod("addCallStateListener", listenerClass);
      addCallStateListener.setAccessible(true);
      addCallStateListener.invoke(telephonyManager, proxy);
      // kept only once it is registered, so a failed start can be tried again
      listener = proxy;

    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      Log.w("RemotePhone", "startCallStateListener: ", e);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  /**
   * Removes the same proxy object that start stored, because removing a listener needs that
   * instance. listener is cleared and the table emptied only after the removal call returns, so
   * after a failed stop the listener is kept and stop can be tried again.
   */
  public static void stopCallStateListener(Context context) {
    if (listener == null) {
      return;
    }
    try {
      if (TelephonyHelper.hasReadPrivilegedPhoneStatePermission(context)) {
        Log.w("RemotePhone", "stopCallStateListener: checkPermissionReadPrivilegedPhoneState ok");
      }
      Class listenerClass = TelephonyHelper.class.getClassLoader().loadClass("android.telephony.CallStateListener");
      TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      Method removeCallStateListener =
        telephonyManager.getClass().getMethod("removeCallStateListener", listenerClass);
      removeCallStateListener.setAccessible(true);
      removeCallStateListener.invoke(telephonyManager, listener);
      listener = null;
      clearCalls();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      Log.w("RemotePhone", "stopCallStateListener: ", e);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  public static void stopDtmfTone(Context context) {
    TelephonyManager telephonyManager =
      (TelephonyManager)
        context.getSystemService(Context.TELEPHONY_SERVICE);
    try {
      if (TelephonyHelper.hasModifyPhoneStatePermission(context)) {
        Log.w("RemotePhone", "stopDtmfTone: checkPermissionModifyPhoneState ok");
      }
      // Each action method looks up its TelephonyManager method by name on every call. If the
      // method is absent, the NoSuchMethodException is printed and nothing else happens.
      Method stopDtmfTone = telephonyManager.getClass().getMethod("stopDtmfTone");
      stopDtmfTone.invoke(telephonyManager);
    } catch (InvocationTargetException e) {
      Log.w("RemotePhone", "stopDtmfTone: ", e);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }

  }

  public static void toggleHold(Context context) {
    TelephonyManager telephonyManager =
      (TelephonyManager)
        context.getSystemService(Context.TELEPHONY_SERVICE);
    try {
      if (TelephonyHelper.hasModifyPhoneStatePermission(context)) {
        Log.w("RemotePhone", "toggleHold: checkPermissionModifyPhoneState ok");
      }
      Method toggleHold = telephonyManager.getClass().getMethod("toggleHold");
      toggleHold.invoke(telephonyManager);
    } catch (InvocationTargetException e) {
      Log.w("RemotePhone", "toggleHold: ", e);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  /**
   * Empties the table and publishes an empty list to RemotePhone, so the calls shown do not
   * outlive the listener.
   */
  private static void clearCalls() {
    calls.clear();
    RemotePhone.setCalls(new Vector<TelephonyHelper.CallInfo>());

  }
  /**
   * Converts a callback state to the value stored in state: 0→0, IDLE and DISCONNECTED→7,
   * ACTIVE→4, INCOMING and CALL_WAITING→2, DIALING and REDIALING→1, ONHOLD→3, DISCONNECTING→10.
   * CONFERENCED and unknown states are logged and give 0.
   */
  private static int toTelephoneCallState(int rawState) {
    switch (rawState) {
      case 0: return 0;
      case 1: return 7;
      case 2: return 4;
      case 3:
      case 4: return 2;
      case 5:
      case 6: return 1;
      case 7: return 3;
      case 8: return 10;
      case 9: return 7;
      case 10: {
        Log.e("RemotePhone", "getTelephoneCallState: call state CONFERENCED not supported");
        break;
      }
       default: {
        Log.e("RemotePhone", "getTelephoneCallState: unknown call state: " + rawState);
        break;
      }
    }
    return 0;
  }

  public static void merge(Context context) {
    TelephonyManager telephonyManager =
      (TelephonyManager)
        context.getSystemService(Context.TELEPHONY_SERVICE);
    try {
      if (TelephonyHelper.hasModifyPhoneStatePermission(context)) {
        Log.w("RemotePhone", "merge: checkPermissionModifyPhoneState ok");
      }
      Method merge = telephonyManager.getClass().getMethod("merge");
      merge.invoke(telephonyManager);
    } catch (InvocationTargetException e) {
      Log.w("RemotePhone", "merge: ", e);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  public static void playDtmfTone(Context context, char digit, boolean playing) {
    TelephonyManager telephonyManager =
      (TelephonyManager)
        context.getSystemService(Context.TELEPHONY_SERVICE);
    try {
      if (TelephonyHelper.hasModifyPhoneStatePermission(context)) {
        Log.w("RemotePhone", "playDtmfTone: checkPermissionModifyPhoneState ok");
      }
      Method playDtmfTone =
        telephonyManager.getClass().getMethod("playDtmfTone", char.class, boolean.class);
      // invoke boxes digit and playing to Character and Boolean, which match the char and boolean
      // parameters looked up above.
      playDtmfTone.invoke(telephonyManager, digit, playing);
    } catch (InvocationTargetException e) {
      Log.w("RemotePhone", "playDtmfTone: ", e);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns a new Vector, so callers can keep it while the table changes. Its order follows
   * Hashtable key iteration, not the order in which calls arrived.
   */
  public static List<TelephonyHelper.CallInfo> getCalls() {
    Vector<TelephonyHelper.CallInfo> vect =
      new Vector<TelephonyHelper.CallInfo>();
    for (Integer key: calls.keySet()) {
      CallEntry call = calls.get(key);
      // A CONFERENCED entry with hostCallId -1 has no host yet and is left out. Once a host with
      // an empty number arrives, the entry is attached to it and listed again.
      if (call.rawState == 10 && call.hostCallId == -1) {
        // this is a call which has been merged
        continue;
      }
      vect.add(call);
    }
    return vect;
  }

  /**
   * Returns the first entry with an empty number, treated as the conference host; with several,
   * which one wins depends on Hashtable order.
   */
  private static CallEntry findConferenceHost() {
    for (Integer key: calls.keySet()) {
      CallEntry call = calls.get(key);
      if (call.isEmptyNumber()) {
        return call;
      }
    }
    return null;
  }

  /**
   * Applies one callback event to the table and collects each entry it touched in changedCalls.
   * contains is checked before each add so that one event reports an entry once, and the list goes
   * to RemotePhone.updateCalls only if it is non-empty. Example: callId 5 is known with state 1
   * and gets raw 2 (ACTIVE); toTelephoneCallState gives 4, which differs, so its state becomes 4
   * and entry 5 is reported.
   */
  private static void updateCallState(int callId, int rawState, String number) {
    Vector<TelephonyHelper.CallInfo> changedCalls =
      new Vector<TelephonyHelper.CallInfo>();
    if (calls.containsKey(callId)) {
      CallEntry call = calls.get(callId);
      call.rawState = rawState;
      int state = 0;
      // A conferenced call points hostCallId at the host's callId and keeps its current state.
      // With no host, state stays 0 and is written below.
      if (rawState == 10 /*CONFERENCED*/) {
        CallEntry host = findConferenceHost();
        if (host != null) {
          state = call.state;
          if (call.hostCallId != host.callId) {
            call.hostCallId = host.callId;
            if (!changedCalls.contains(call)) {
              changedCalls.add(call);
            }
          }
        }
      }
      else {
        if (call.hostCallId != -1) {
          call.hostCallId = -1;
          if (!changedCalls.contains(call)) {
            changedCalls.add(call);
          }
        }
        state = toTelephoneCallState(rawState);
      }
      // An ending call is removed from the table before the loop below runs, so the loop sees only
      // the other entries. The removed entry is still reported, with rawState 9 and state 7, so
      // RemotePhone learns that it ended.
      if (rawState == 9 /*DISCONNECTED*/ ||
          rawState == 1 /*IDLE*/) {
        calls.remove(callId);
        call.rawState = 9;
        call.state = 7;
        if (!changedCalls.contains(call)) {
          changedCalls.add(call);
        }

        // this call may have been merged
        // reinitialise any relative
        for (Integer key: calls.keySet()) {
          CallEntry child = calls.get(key);
          // Members whose host just ended are detached. While they stay CONFERENCED, getCalls then
          // hides them.
          if (child.hostCallId == call.callId) {
            child.hostCallId = -1;
            if (!changedCalls.contains(child)) {
              changedCalls.add(child);
            }
          }
        }

      }
      else {
        // Null-aware comparison of the stored number with the new one; an update happens only
        // when the state or the number changed.
        if (call.state != state ||
            (call.number == null && number != null) ||
            call.number != null && number == null ||
            (call.number != null && !call.number.equals(number))) {
          call.state = state;
          call.number = number;
          if (!changedCalls.contains(call)) {
            changedCalls.add(call);
          }
          // A host passes its new state to every call attached to it.
          if (call.isEmptyNumber()) {
            for (Integer key: calls.keySet()) {
              CallEntry child = calls.get(key);
              if (child.hostCallId == call.callId) {
                if (call.state != child.state) {
                  child.state = call.state;
                  if (!changedCalls.contains(child)) {
                    changedCalls.add(child);
                  }
                }
              }
            }
          }
        }
      }
    }
    else if (rawState != 9 /*DISCONNECTED*/ &&
             rawState != 1 /*IDLE*/) {
      // A new entry starts detached, with hostCallId -1.
      CallEntry call = new CallEntry();
      call.callId = callId;
      call.hostCallId = -1;
      call.rawState = rawState;
      call.state = toTelephoneCallState(rawState);
      call.number = number;
      calls.put(callId, call);
      changedCalls.add(call);
      if (call.isEmptyNumber()) {
        // this may be a conference call
        // attach the conferenced calls to it
        for (Integer key: calls.keySet()) {
          CallEntry child = calls.get(key);
          // Example: entries 3 and 4 are CONFERENCED with hostCallId -1, and a new call 7 arrives
          // ACTIVE with an empty number. Both entries get hostCallId 7 and state 4 and are
          // reported with call 7.
          if (child.rawState == 10 /*CONFERENCED*/) {
            child.hostCallId = call.callId;
            child.state = call.state;
            changedCalls.add(child);
          }
        }
      }
    }
    if (changedCalls.size() > 0) {
      RemotePhone.updateCalls(changedCalls);
    }
  }
}
