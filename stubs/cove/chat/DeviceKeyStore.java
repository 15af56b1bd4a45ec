/*
 * Stand-in for the device's key store, which Robolectric lacks: a provider named "AndroidKeyStore"
 * with a KeyStore that keeps keys in memory for the life of the process and an AES KeyGenerator
 * that keeps each new key under the alias of its KeyGenParameterSpec. Only what Vault calls.
 */
package cove.chat;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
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

public final class DeviceKeyStore extends Provider {
  /**
   * Keys live only in this static map for the life of the process and are shared by every Store,
   * whereas the device's key store keeps them across restarts of the app.
   */
  private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

  public DeviceKeyStore() {
    super("AndroidKeyStore", "1", "Stand-in for the device's key store");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static final class Store extends KeyStoreSpi {
    public Key engineGetKey(String alias, char[] password) {
      return keys.get(alias);
    }

    public void engineLoad(InputStream in, char[] password) {
    }

    public boolean engineContainsAlias(String alias) {
      return keys.containsKey(alias);
    }

    public Enumeration<String> engineAliases() {
      return Collections.enumeration(keys.keySet());
    }

    public int engineSize() {
      return keys.size();
    }

    public boolean engineIsKeyEntry(String alias) {
      return keys.containsKey(alias);
    }

    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    public Date engineGetCreationDate(String alias) {
      return null;
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    public void engineDeleteEntry(String alias) {
      keys.remove(alias);
    }

    public void engineStore(OutputStream out, char[] password) {
      throw new UnsupportedOperationException();
    }
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException();
    }

    protected void engineInit(int size, SecureRandom random) {
      throw new UnsupportedOperationException();
    }

    protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[spec.getKeySize() / 8];
      new SecureRandom().nextBytes(bytes);
      // The key is a plain SecretKeySpec that exposes its bytes, whereas the device's key store
      // does not expose key material; the spec's purposes and block modes are not enforced here
      // either.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      keys.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }
}
