/*
 * Stores one string encrypted with AES-GCM in an atomically replaced file, using a 256-bit key
 * held in the Android Keystore under a fixed alias. read and write are synchronized on the
 * instance, and both fetch the key through key(), which reuses it after the first lookup or
 * generation. A missing file reads back as an empty string.
 */
package cove.chat;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Vault {
  private static final String ALIAS = "cove.state.v1";
  private final AtomicFile file;
  /**
   * Null until the first key() call, then reused.
   */
  private SecretKey secret;

  Vault(File dir) {
    file = new AtomicFile(new File(dir, "cove.bin"));
  }

  private SecretKey key() throws Exception {
    if (secret != null) return secret;
    KeyStore ring = KeyStore.getInstance("AndroidKeyStore");
    ring.load(null);
    secret = (SecretKey) ring.getKey(ALIAS, null);
    // With no key under the alias a new one is generated, and a file sealed with an earlier key
    // then fails to decrypt in read.
    if (secret == null) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setKeySize(256)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      secret = generator.generateKey();
    }
    return secret;
  }

  // File layout: 12-byte GCM IV followed by the ciphertext.
  synchronized String read() throws Exception {
    byte[] bytes;
    try {
      bytes = file.readFully();
    } catch (FileNotFoundException missing) {
      return "";
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The first 12 bytes are the IV and 128 is the tag length in bits; doFinal checks the tag, so
    // an altered file throws instead of returning text.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOf(bytes, 12)));
    return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
  }

  synchronized void write(String text) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the cipher generates a fresh one on each write.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] iv = cipher.getIV();
    // read takes exactly 12 IV bytes, so any other length is refused before writing.
    if (iv.length != 12) throw new IOException();
    byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    // finishWrite replaces the old file only once everything is written; failWrite discards the
    // partial copy and leaves the previous contents readable.
    FileOutputStream out = file.startWrite();
    try {
      out.write(iv);
      out.write(sealed);
      file.finishWrite(out);
    } catch (Exception e) {
      file.failWrite(out);
      throw e;
    }
  }
}
