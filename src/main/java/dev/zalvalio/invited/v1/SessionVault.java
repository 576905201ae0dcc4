/*
 * Stores one session record in an AtomicFile as a format byte, the owner digest, a 12-byte IV, the
 * ciphertext length and the AES-GCM ciphertext. Keys live in AndroidKeyStore under an alias built
 * from the scope and the digest. write refuses a different account while a record exists, read
 * checks the decrypted JSON's owner against the stored digest, and clear removes both key and file
 * so another account can write.
 */
package dev.zalvalio.invited.v1;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

// Keeps one account's session JSON in private storage, encrypted with an AndroidKeyStore AES-GCM key
// bound to a digest of the owning account.
final class SessionVault {
  private final AtomicFile file;
  private final KeyStore keys;
  private final String scope;
  SessionVault(File directory, String scope) throws Exception {
    this.scope = scope;
    // The scope appears in the file name, the key alias and the AAD, so two different scopes use
    // separate files and separate keys.
    file = new AtomicFile(new File(directory, "v44-session-" + scope));
    keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
  }
  private String alias(String owner) { return "v44." + scope + "." + owner; }
  private SecretKey key(String owner, boolean create) throws Exception {
    String name = alias(owner);
    if (keys.containsAlias(name)) return (SecretKey) keys.getKey(name, null);
    // read passes create=false, so a record whose key has vanished fails here instead of getting a
    // new key that could never decrypt it.
    if (!create) throw new IOException("missing key");
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(name, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
    return generator.generateKey();
  }
  private String owner(DataInputStream in) throws IOException {
    if (in.readUnsignedByte() != 1) throw new IOException("format");
    String owner = in.readUTF();
    if (!owner.matches("[a-f0-9]{64}")) throw new IOException("owner");
    return owner;
  }
  private String currentOwner() throws IOException {
    try (DataInputStream in = new DataInputStream(file.openRead())) { return owner(in); }
    catch (FileNotFoundException missing) {
      // A missing file means no stored account (null). If the base file exists, the open failure
      // is real and is rethrown.
      if (file.getBaseFile().exists()) throw missing;
      return null;
    }
  }
  private byte[] aad(String owner) { return (scope + "." + owner).getBytes(StandardCharsets.UTF_8); }
  String read() throws Exception {
    if (currentOwner() == null) return null;
    try (DataInputStream in = new DataInputStream(file.openRead())) {
      String owner = owner(in);
      byte[] iv = new byte[12]; in.readFully(iv);
      int length = in.readInt();
      // 16 is the 128-bit GCM tag, and 16384 is write's 16368-byte plaintext cap plus that tag.
      if (length < 16 || length > 16384) throw new IOException("size");
      byte[] encrypted = new byte[length]; in.readFully(encrypted);
      // Trailing bytes after the ciphertext reject the record.
      if (in.read() != -1) throw new IOException("size");
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(owner, false), new GCMParameterSpec(128, iv));
      // The AAD ties the ciphertext to this scope and digest, so a relabelled or copied record
      // fails in doFinal.
      cipher.updateAAD(aad(owner));
      String json = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
      if (!StagingActivity.digest(new JSONObject(json).getString("owner")).equals(owner)) throw new IOException("owner");
      return json;
    }
  }
  void write(String owner, String json) throws Exception {
    // Round-tripping through UUID rejects non-canonical forms such as uppercase. The JSON owner
    // must match too.
    if (!UUID.fromString(owner).toString().equals(owner) || !owner.equals(new JSONObject(json).getString("owner")))
      throw new IOException("owner");
    byte[] plain = json.getBytes(StandardCharsets.UTF_8);
    if (plain.length > 16368) throw new IOException("size");
    String digest = StagingActivity.digest(owner), active = currentOwner();
    if (active != null && !digest.equals(active)) throw new IOException("active account");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // A key is created only when no record exists; otherwise the existing digest's key must
    // already be present.
    cipher.init(Cipher.ENCRYPT_MODE, key(digest, active == null));
    cipher.updateAAD(aad(digest));
    byte[] encrypted = cipher.doFinal(plain), iv = cipher.getIV();
    if (iv.length != 12) throw new IOException("iv");
    FileOutputStream output = file.startWrite();
    try {
      DataOutputStream out = new DataOutputStream(output);
      out.writeByte(1); out.writeUTF(digest); out.write(iv);
      out.writeInt(encrypted.length); out.write(encrypted); out.flush(); file.finishWrite(output);
    } catch (Exception writeError) { file.failWrite(output); throw writeError; }
  }
  void clear() throws Exception {
    String digest = currentOwner();
    if (digest == null) return;
    keys.deleteEntry(alias(digest));
    file.delete();
    // Re-reading confirms the file is really gone, because the key was already deleted above.
    if (currentOwner() != null) throw new IOException("delete");
  }
}
