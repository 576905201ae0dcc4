/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name
 * with a KeyStore whose entries live in memory for the whole process, as the device's do across
 * app restarts, and an AES KeyGenerator that takes a KeyGenParameterSpec and stores the new key
 * under its alias. The start installs it with Security.addProvider before the activity runs.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every Store and Generator instance shares the one static map, so a store fetched after
 * generation already lists the new key.
 */
public final class AndroidKeyStore extends Provider {
  private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "in-memory stand-in for the device key store");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static final class Store extends java.security.KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      KEYS.put(alias, key);
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private int size;
    private SecureRandom random = new SecureRandom();

    @Override protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
    }
    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("spec");
      spec = (KeyGenParameterSpec) params;
      size = spec.getKeySize() < 0 ? 256 : spec.getKeySize();
      if (size != 128 && size != 192 && size != 256) throw new InvalidAlgorithmParameterException("size");
      if (random != null) this.random = random;
    }
    @Override protected void engineInit(int keysize, SecureRandom random) {
      throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
    }
    @Override protected SecretKey engineGenerateKey() {
      if (spec == null) throw new IllegalStateException("not initialised");
      byte[] bytes = new byte[size / 8];
      random.nextBytes(bytes);
      // Unlike the device's keys, this one exposes its bytes through getEncoded, and the spec's
      // purposes, block modes and padding are never checked when it is used.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }
}
