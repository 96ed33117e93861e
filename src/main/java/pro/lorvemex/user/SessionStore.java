/*
 * Stores a session JSON object in private preferences, encrypted with AES-GCM under a 256-bit
 * AndroidKeyStore key, and keeps a per-install device id. The preference file name and the key
 * alias both include the environment marker, so each environment keeps separate data. Every
 * operation synchronizes on one static lock. save creates the key on first use, while read never
 * creates it and fails instead.
 */
package pro.lorvemex.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Keeps the login session AES-GCM encrypted in preferences with a local Keystore key. */
final class SessionStore implements Api.Vault {
  /**
   * The lock is static so that separate instances over the same preferences still run one at a
   * time.
   */
  private static final Object LOCK = new Object();
  private static final String KEY = "pro.lorvemex.user." + Api.environment().marker + ".auth.v1";
  /**
   * The alias is bound as AAD, so a blob written under one environment's alias fails
   * authentication under another's.
   */
  private static final byte[] AAD = KEY.getBytes(StandardCharsets.UTF_8);
  private final SharedPreferences prefs;

  SessionStore(Context context) {
    prefs =
        context
            .getApplicationContext()
            .getSharedPreferences("myg_" + Api.environment().marker + "_auth_v1", Context.MODE_PRIVATE);
  }

  /**
   * With create false, a missing key throws the relogin message. This stops read from making a new
   * key that could never decrypt the stored blob.
   */
  private SecretKey key(boolean create) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(KEY)) return (SecretKey) store.getKey(KEY, null);
    if (!create) throw new IOException("无法读取本机登录凭据，请重新登录");
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(
        new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
    return generator.generateKey();
  }

  @Override
  public JSONObject read() throws IOException {
    synchronized (LOCK) {
      String record = prefs.getString("session", null);
      // When no session is stored, read returns null rather than an error.
      if (record == null) return null;
      try {
        // Layout: 12-byte IV followed by ciphertext with 16-byte tag.
        byte[] blob = Base64.decode(record, Base64.NO_WRAP);
        // 28 bytes is a 12-byte IV plus a 16-byte tag, the smallest valid blob, which holds an
        // empty plaintext.
        if (blob.length < 28) throw new IOException();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 blob bytes are the IV, and the 128-bit tag length matches the 16 bytes in
        // the layout.
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, blob, 0, 12));
        cipher.updateAAD(AAD);
        byte[] plain = cipher.doFinal(blob, 12, blob.length - 12);
        try {
          return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } finally {
          Arrays.fill(plain, (byte) 0);
        }
      } catch (Exception error) {
        // A bad tag, a missing key, bad Base64 and malformed JSON all become this same
        // IOException.
        throw new IOException("无法读取本机登录凭据，请重新登录");
      }
    }
  }

  @Override
  public void save(JSONObject session) throws IOException {
    synchronized (LOCK) {
      try {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher generates a fresh one for each save. The length check
        // below keeps read's fixed 12-byte split valid.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        cipher.updateAAD(AAD);
        byte[] nonce = cipher.getIV();
        if (nonce.length != 12) throw new IOException();
        byte[] plain = session.toString().getBytes(StandardCharsets.UTF_8);
        byte[] cipherText;
        try {
          cipherText = cipher.doFinal(plain);
        } finally {
          Arrays.fill(plain, (byte) 0);
        }
        // The blob is IV followed by ciphertext and tag. For example, 40 plaintext bytes give 12 +
        // 40 + 16 = 68 bytes before Base64.
        byte[] blob = Arrays.copyOf(nonce, nonce.length + cipherText.length);
        System.arraycopy(cipherText, 0, blob, nonce.length, cipherText.length);
        // commit writes synchronously and reports failure as false, which is turned into an error.
        if (!prefs.edit().putString("session", Base64.encodeToString(blob, Base64.NO_WRAP)).commit())
          throw new IOException();
      } catch (Exception error) {
        throw new IOException("无法安全保存登录，请检查设备存储");
      }
    }
  }

  @Override
  public void clear() throws IOException {
    synchronized (LOCK) {
      // Only the session is removed; the Keystore key and install_id stay.
      if (!prefs.edit().remove("session").commit()) throw new IOException("本机退出未完成，请重试");
    }
  }

  @Override
  public String device() throws IOException {
    synchronized (LOCK) {
      // The id is generated once and reused afterwards. If saving it fails, the next call
      // generates a different one.
      String id = prefs.getString("install_id", null);
      if (id != null) return id;
      id = "android:" + UUID.randomUUID();
      if (!prefs.edit().putString("install_id", id).commit()) throw new IOException("无法保存本机标识");
      return id;
    }
  }
}
