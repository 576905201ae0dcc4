/*
 * Stand-in for the Tencent IM SDK's V2TIMManager (the SDK is not on Maven Central), with an
 * in-process IM server. The SDK part connects on initSDK, logs in a user whose UserSig the server
 * issued and raises its callbacks on its own thread, as the SDK does. The server part, driven by
 * the console and the tests, takes the UserSigs that the app's backend issues, delivers custom
 * messages, kicks users and expires UserSigs.
 */
package com.tencent.imsdk.v2;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class V2TIMManager {
  public static final int V2TIM_STATUS_LOGINED = 1;
  public static final int V2TIM_STATUS_LOGOUT = 3;

  private static final V2TIMManager instance = new V2TIMManager();
  private static final V2TIMMessageManager messages = new V2TIMMessageManager();
  /** The server's issued UserSigs and the user each was issued to. */
  private static final Map<String, String> signatures = new HashMap<>();
  private static final Set<String> expired = new HashSet<>();

  private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
    Thread worker = new Thread(task, "imsdk");
    worker.setDaemon(true);
    return worker;
  });
  private final List<V2TIMSDKListener> listeners = new CopyOnWriteArrayList<>();
  private boolean initialized;
  private String user;
  private String signature;

  public static V2TIMManager getInstance() { return instance; }

  public static V2TIMMessageManager getMessageManager() { return messages; }

  public void addIMSDKListener(V2TIMSDKListener listener) { listeners.add(listener); }

  public void removeIMSDKListener(V2TIMSDKListener listener) { listeners.remove(listener); }

  public synchronized boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config) {
    if (sdkAppID <= 0) return false;
    initialized = true;
    thread.execute(() -> {
      for (V2TIMSDKListener listener : listeners) listener.onConnecting();
      for (V2TIMSDKListener listener : listeners) listener.onConnectSuccess();
    });
    return true;
  }

  public synchronized void unInitSDK() {
    initialized = false;
    user = null;
  }

  public void login(String userID, String userSig, V2TIMCallback callback) {
    thread.execute(() -> {
      int code;
      synchronized (instance) {
        code = !initialized ? 6013
            : !userID.equals(signatures.get(userSig)) ? 70003
            : expired.contains(userSig) ? 70001 : 0;
        if (code == 0) { user = userID; signature = userSig; }
      }
      if (code == 0) callback.onSuccess(); else callback.onError(code, "login failed");
    });
  }

  public void logout(V2TIMCallback callback) {
    thread.execute(() -> {
      synchronized (instance) { user = null; }
      callback.onSuccess();
    });
  }

  public synchronized int getLoginStatus() {
    return user != null ? V2TIM_STATUS_LOGINED : V2TIM_STATUS_LOGOUT;
  }

  public synchronized String getLoginUser() { return user; }

  /** Server: issues the app's backend's UserSig for the user. */
  public static void issueUserSig(String userID, String userSig) {
    synchronized (instance) { signatures.put(userSig, userID); }
  }

  /** Server: delivers a custom message from sender to the logged-in user or to a group. */
  public static void deliver(String sender, String groupID, byte[] data) {
    String receiver = instance.getLoginUser();
    if (receiver == null) return;
    V2TIMMessage message = new V2TIMMessage(sender, groupID, sender.equals(receiver), data);
    instance.thread.execute(() -> messages.receive(message));
  }

  /** Server: logs the user out from another device. */
  public static void kick(String userID) { end(userID, false); }

  /** Server: ends the user's UserSig. */
  public static void expire(String userID) { end(userID, true); }

  private static void end(String userID, boolean expire) {
    synchronized (instance) {
      if (!userID.equals(instance.user)) return;
      if (expire) expired.add(instance.signature);
      instance.user = null;
    }
    instance.thread.execute(() -> {
      for (V2TIMSDKListener listener : instance.listeners) {
        if (expire) listener.onUserSigExpired(); else listener.onKickedOffline();
      }
    });
  }
}
