/*
 * Connects a Flutter method channel to the IM SDK so that Dart can start and stop one login
 * session and learn its state. A "connect" call validates its arguments, claims the static owner
 * slot, creates an Attempt and starts the login. A "disconnect" call queues its result and calls
 * stop, which removes the listeners, logs out and leaves finish to uninitialize the SDK and answer
 * every queued result. SDK callbacks are posted to the main thread and recheck valid(), so events
 * from an attempt that has been replaced, stopped or closed are dropped. State changes go back to
 * Dart as "state" calls carrying the attempt's tag.
 */
package dev.zalvalio.invited.v1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMCustomElem;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.imsdk.v2.V2TIMSDKListener;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class TencentSync implements AutoCloseable {
    /**
     * Shared by all instances: it is set on a successful connect and cleared only in finish, so no
     * instance can connect while any attempt is active or still shutting down.
     */
    private static TencentSync owner;

    private final Context context;
    private final MethodChannel channel;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Results of "disconnect" calls that are still open; resolve answers them all with the same
     * value.
     */
    private final ArrayList<MethodChannel.Result> waiters = new ArrayList<>();
    private Attempt current;
    /**
     * The attempt being shut down; finish compares against it so that late logout or fallback
     * callbacks for an older attempt do nothing.
     */
    private Attempt retiring;
    private boolean closed;
    /**
     * True from the start of a shutdown until finish; a repeated stop returns early, and its
     * queued result is answered when finish runs.
     */
    private boolean stopping;

    TencentSync(Context context, BinaryMessenger messenger) {
        this.context = context.getApplicationContext();
        channel = new MethodChannel(messenger, "dev.zalvalio.invited.v1/im");
        channel.setMethodCallHandler((call, result) -> {
            if ("disconnect".equals(call.method)) {
                // A tag that doesn't match the running attempt gets false; with no current
                // attempt, any tag is accepted and answered true, or answered by finish if a
                // shutdown is in progress.
                if (current != null && !current.tag.equals(call.arguments)) {
                    result.success(false);
                    return;
                }
                waiters.add(result);
                stop();
                return;
            }
            if (!"connect".equals(call.method)) {
                result.notImplemented();
                return;
            }
            // This also rejects a connect while the previous attempt is still retiring, because
            // owner is cleared only in finish.
            if (closed || owner != null || !(call.arguments instanceof Map)) {
                result.success(false);
                return;
            }
            Map<?, ?> values = (Map<?, ?>) call.arguments;
            if (!valid(values)) {
                result.success(false);
                return;
            }
            current = new Attempt(
                (String) values.get("tag"),
                (String) values.get("user_id"),
                (String) values.get("notifier")
            );
            // Dart gets true before the login starts, so the connection's outcome arrives only
            // through "state" events.
            owner = this;
            result.success(true);
            current.start(
                (Integer) values.get("sdk_app_id"),
                (String) values.get("user_sig"),
                (Integer) values.get("valid_seconds")
            );
        });
    }

    /**
     * The map needs exactly six entries, so an extra key fails it. For example, sdk_app_id 1,
     * valid_seconds 20, a 32-hex tag, "n1" plus 30 hex as user_id, notifier "bot" and a
     * 32-character user_sig pass, while valid_seconds 19 or 301 fail. The notifier may not take
     * the user-ID form.
     */
    static boolean valid(Map<?, ?> map) {
        return map.size() == 6
            && map.get("sdk_app_id") instanceof Integer
            && (Integer) map.get("sdk_app_id") > 0
            && map.get("valid_seconds") instanceof Integer
            && (Integer) map.get("valid_seconds") >= 20
            && (Integer) map.get("valid_seconds") <= 300
            && value(map, "tag", "[0-9a-f]{32}")
            && value(map, "user_id", "n1[0-9a-f]{30}")
            && value(map, "notifier", "[a-zA-Z0-9_-]{1,32}")
            && !((String) map.get("notifier")).matches("n1[0-9a-f]{30}")
            && value(map, "user_sig", "[a-zA-Z0-9*_-]{32,1024}");
    }

    private static boolean value(Map<?, ?> map, String name, String pattern) {
        Object value = map.get(name);
        // String.matches needs the whole string to match; a missing or non-String value gives
        // false.
        return value instanceof String && ((String) value).matches(pattern);
    }

    // Only a direct (non-group) message from the notifier carrying the sync marker counts.
    static boolean accepted(
        String notifier,
        String sender,
        String group,
        boolean self,
        byte[] data
    ) {
        // A null or empty group ID counts as a direct message, and the payload must be
        // byte-for-byte the ASCII marker, so null data fails.
        return !self && (group == null || group.isEmpty())
            && notifier.equals(sender)
            && Arrays.equals("NCS_IM_SYNC_1".getBytes(StandardCharsets.US_ASCII), data);
    }

    private void stop() {
        if (stopping) return;
        Attempt old = current;
        current = null;
        // With nothing running, the waiting disconnect results are answered true at once.
        if (old == null) {
            resolve(true);
            return;
        }
        // Cancels the pending timers so they can't fire a terminate for the retiring attempt.
        main.removeCallbacks(old.timeout);
        main.removeCallbacks(old.expiry);
        stopping = true;
        retiring = old;
        // Completes the shutdown even if logout never calls back.
        Runnable fallback = () -> finish(old, false);
        // If logout calls back after this fires, or fires after logout, the second finish call
        // finds retiring cleared and returns.
        main.postDelayed(fallback, 5000);
        try {
            // sdk stays null if start threw before getInstance returned, so there is nothing to
            // log out of.
            if (old.sdk == null) {
                finish(old, false);
                return;
            }
            // The listeners are removed before logout so that no further connection or message
            // events reach this attempt.
            old.sdk.removeIMSDKListener(old.link);
            V2TIMManager.getMessageManager().removeAdvancedMsgListener(old.messages);
            old.sdk.logout(new V2TIMCallback() {
                @Override
                public void onSuccess() {
                    main.post(() -> finish(old, true));
                }

                @Override
                public void onError(int code, String message) {
                    main.post(() -> finish(old, false));
                }
            });
        } catch (RuntimeException | LinkageError ignored) {
            // Any SDK exception during shutdown still ends the shutdown, reporting false.
            finish(old, false);
        }
    }

    private void finish(Attempt old, boolean ok) {
        // Runs only once for each shutdown; it must match the retiring attempt while this instance
        // holds owner.
        if (!stopping || retiring != old || owner != this) return;
        try {
            if (old.sdk != null) old.sdk.unInitSDK();
        } catch (RuntimeException | LinkageError ignored) {
            // A failed uninit turns even a successful logout into a false result.
            ok = false;
        }
        retiring = null;
        // Releasing owner lets any instance connect again.
        owner = null;
        stopping = false;
        resolve(ok);
    }

    private void resolve(boolean value) {
        for (MethodChannel.Result result : waiters) result.success(value);
        waiters.clear();
    }

    @Override
    public void close() {
        // Setting closed makes valid() false for every attempt, so posted callbacks become no-ops;
        // stop still answers the queued results.
        closed = true;
        channel.setMethodCallHandler(null);
        stop();
    }

    /**
     * One login session. connected and loggedIn track the two halves of the setup, and live is set
     * once both have succeeded and the SDK reports this user.
     */
    private final class Attempt {
        final String tag;
        final String user;
        final String notifier;
        V2TIMManager sdk;
        boolean connected;
        boolean loggedIn;
        boolean live;
        /**
         * Posted 12 seconds after start; it ends the attempt as "offline" if it hasn't gone live
         * by then.
         */
        final Runnable timeout = () -> {
            if (valid() && !live) terminate("offline");
        };
        /**
         * Posted one second before valid_seconds runs out, for example at 59000 ms for 60.
         */
        final Runnable expiry = () -> {
            if (valid()) terminate("expired");
        };
        final V2TIMSDKListener link = new V2TIMSDKListener() {
            @Override
            public void onConnecting() {
                // SDK callbacks may arrive on other threads, so each one is moved to the main
                // thread and checked there.
                main.post(() -> {
                    if (!valid()) return;
                    // A reconnect drops live; update can restore it when onConnectSuccess arrives,
                    // because loggedIn stays true.
                    live = false;
                    connected = false;
                    emit("connecting");
                });
            }

            @Override
            public void onConnectSuccess() {
                main.post(() -> {
                    if (!valid()) return;
                    connected = true;
                    update();
                });
            }

            @Override
            public void onConnectFailed(int code, String message) {
                main.post(() -> {
                    if (!valid()) return;
                    live = false;
                    connected = false;
                    emit("offline");
                });
            }

            @Override
            public void onUserSigExpired() {
                // terminate checks valid() itself, so a stale expiry or kick is ignored.
                main.post(() -> terminate("expired"));
            }

            @Override
            public void onKickedOffline() {
                main.post(() -> terminate("kicked"));
            }
        };
        final V2TIMAdvancedMsgListener messages = new V2TIMAdvancedMsgListener() {
            @Override
            public void onRecvNewMessage(V2TIMMessage message) {
                if (message == null || message.getElemType() != V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM) return;
                V2TIMCustomElem custom = message.getCustomElem();
                if (custom == null) return;
                // The filter runs on the SDK's thread, but the live and login checks run on the
                // main thread, where the flags are written.
                if (!TencentSync.accepted(
                    notifier,
                    message.getSender(),
                    message.getGroupID(),
                    message.isSelf(),
                    custom.getData()
                )) return;
                main.post(() -> {
                    if (valid() && live && authenticated()) emit("wake");
                });
            }
        };

        Attempt(String tag, String user, String notifier) {
            this.tag = tag;
            this.user = user;
            this.notifier = notifier;
        }

        boolean valid() {
            // Checks that the instance is open, that this is still the current attempt, and that
            // the instance holds owner.
            return !closed && TencentSync.this.current == this && owner == TencentSync.this;
        }

        void emit(String state) {
            if (!valid()) return;
            Map<String, Object> values = new HashMap<>();
            values.put("tag", tag);
            values.put("state", state);
            // The tag lets Dart match the event to the session it started.
            channel.invokeMethod("state", values);
        }

        void terminate(String state) {
            if (!valid()) return;
            // The state goes out before stop, because stop clears current and valid() would then
            // drop the emit.
            emit(state);
            stop();
        }

        boolean authenticated() {
            return sdk.getLoginStatus() == V2TIMManager.V2TIM_STATUS_LOGINED
                && user.equals(sdk.getLoginUser());
        }

        // Goes live once both the connection and the login have succeeded.
        void update() {
            // Returns until both the connection and the login have succeeded, and only once, since
            // live is checked.
            if (!valid() || !connected || !loggedIn || live) return;
            // A login that succeeded but reports another user, or a status other than logged in,
            // ends as "offline".
            if (!authenticated()) {
                terminate("offline");
                return;
            }
            // The 12-second timeout is cancelled only here, so a reconnect after going live has no
            // timeout.
            main.removeCallbacks(timeout);
            live = true;
            emit("live");
        }

        void start(int appId, String sig, int seconds) {
            try {
                sdk = V2TIMManager.getInstance();
                V2TIMSDKConfig config = new V2TIMSDKConfig();
                config.setLogLevel(V2TIMSDKConfig.V2TIM_LOG_NONE);
                // The listener is added before initSDK so that connection events during init reach
                // this attempt.
                sdk.addIMSDKListener(link);
                if (!sdk.initSDK(context, appId, config)) {
                    terminate("offline");
                    return;
                }
                V2TIMManager.getMessageManager()
                    .addAdvancedMsgListener(messages);
                main.postDelayed(timeout, 12000);
                // The long arithmetic computes (seconds - 1) * 1000 ms.
                main.postDelayed(expiry, (seconds - 1L) * 1000);
                sdk.login(user, sig, new V2TIMCallback() {
                    @Override
                    public void onSuccess() {
                        main.post(() -> {
                            if (!valid()) return;
                            loggedIn = true;
                            update();
                        });
                    }

                    @Override
                    public void onError(int code, String message) {
                        // Three specific error codes map to "expired" or "kicked"; every other
                        // code reports "offline".
                        main.post(() -> terminate(
                            code == 6206 || code == 70001 ? "expired" :
                                code == 6208 ? "kicked" : "offline"
                        ));
                    }
                });
            } catch (RuntimeException | LinkageError ignored) {
                terminate("offline");
            }
        }
    }
}
