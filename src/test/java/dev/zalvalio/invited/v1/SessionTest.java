/*
 * Robolectric tests of the session channel, which stores a JSON session for each scope and owner
 * as an encrypted record in the no-backup directory. The keystore package's provider is registered
 * before the activity is built. The scope is the StagingActivity.digest of three lines, and it
 * also names the record file. Each call is answered on the calling thread, so call reads the
 * newest reply.
 */
package dev.zalvalio.invited.v1;

import static org.junit.Assert.assertEquals;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import keystore.AndroidKeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  private static final String CHANNEL = "dev.zalvalio.invited.v1/session";
  private static final String OWNER = "0f8fad5b-d9cb-469f-a165-70867728950e";
  private StagingActivity activity;
  private DartExecutor dart;
  private String scope;
  private final StagingActivityTest.Replies replies = new StagingActivityTest.Replies();

  @Before public void start() throws Exception {
    // Added to the security providers before the activity is built, so the session store can find
    // it.
    Security.addProvider(new AndroidKeyStore());
    activity = Robolectric.buildActivity(StagingActivity.class).setup().get();
    dart = activity.getFlutterEngine().getDartExecutor();
    scope = StagingActivity.digest("dev.zalvalio.invited.v1\nhttps://staging.invited.test\nandroid-staging");
  }

  private Object call(String method, Object argument) {
    dart.call(CHANNEL, new MethodCall(method, argument), replies);
    // The session channel answers on this thread, so the newest reply belongs to this call.
    return replies.values.get(replies.values.size() - 1);
  }

  private Object write(String owner, String json) {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("scope", scope);
    arguments.put("owner", owner);
    arguments.put("value", json);
    return call("write", arguments);
  }

  @Test public void writesReadsAndClearsAnEncryptedSession() throws Exception {
    assertEquals("dev.zalvalio.invited.v1", ((Map<?, ?>) call("packageInfo", null)).get("package"));
    String first = "{\"owner\":\"" + OWNER + "\",\"token\":\"a\"}";
    String second = "{\"owner\":\"" + OWNER + "\",\"token\":\"b\"}";
    assertEquals(null, write(OWNER, first));
    // A second write for the same owner replaces the first.
    assertEquals(null, write(OWNER, second));
    assertEquals(second, call("read", scope));
    File record = new File(activity.getNoBackupFilesDir(), "v44-session-" + scope);
    // The file on disk holds no plaintext "token", so the value is stored encrypted.
    assertEquals(-1, new String(java.nio.file.Files.readAllBytes(record.toPath()), "ISO-8859-1").indexOf("token"));
    assertEquals(null, call("clear", scope));
    assertEquals(null, call("read", scope));
  }

  @Test public void refusesAWrongScopeAnotherAccountAndATamperedRecord() throws Exception {
    String json = "{\"owner\":\"" + OWNER + "\"}";
    // A scope that differs in its first character answers STORE, not the null that a missing
    // record gives.
    assertEquals("error STORE", call("read", "0" + scope.substring(1)));
    assertEquals(null, write(OWNER, json));
    String other = "1f8fad5b-d9cb-469f-a165-70867728950e";
    // Once a record exists for OWNER, a write for another owner under the same scope is refused.
    assertEquals("error STORE", write(other, "{\"owner\":\"" + other + "\"}"));
    try (RandomAccessFile record = new RandomAccessFile(
        new File(activity.getNoBackupFilesDir(), "v44-session-" + scope), "rw")) {
      // Flipping the low bit of the last byte is enough to make the next read fail as STORE.
      record.seek(record.length() - 1);
      int last = record.read();
      record.seek(record.length() - 1);
      record.write(last ^ 1);
    }
    assertEquals("error STORE", call("read", scope));
  }
}
