package pro.lorvemex.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One user's chat store on this phone: the message database, the X25519 chat key and the
 * attachments. Bodies, packets and attachments are AES-GCM encrypted at rest.
 */
final class DirectChatVault implements AutoCloseable {
    /**
     * As in SessionStore, the environment marker is part of the Keystore alias and of the folder
     * name, so one environment never opens another's store.
     */
    private static final String KEY = "pro.lorvemex.user." + Api.environment().marker + ".chat.v1";
    private static final byte[] TRANSFER_AAD = DirectChatCrypto.utf8("MYGKEY1");
    private static final SecureRandom RANDOM = new SecureRandom();
    final SQLiteDatabase db;
    private final String user;
    private final File folder;
    /** 32-byte X25519 private key, then the 32-byte AES key for data at rest. */
    private final byte[] keys;

    private DirectChatVault(SQLiteDatabase db, String user, File folder, byte[] keys) {
        this.db = db;
        this.user = user;
        this.folder = folder;
        this.keys = keys;
    }

    /**
     * Opened for every call of DirectChat, so it only creates what is missing. The folder sits in
     * the no-backup area: a restored backup without its Keystore key could never be read.
     */
    static DirectChatVault open(Context app, String userId) throws Exception {
        // The user id names the folder, so only plain ids are taken.
        if (userId == null || !userId.matches("[A-Za-z0-9]+")) throw new IOException("请重新登录后查看消息");
        File folder = new File(app.getNoBackupFilesDir(), "myg_" + Api.environment().marker + "_chat_" + userId);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("无法保存聊天记录，请检查设备存储");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, "messages.db"), null);
        try {
            // One row per (peer, id, mine): the same id may exist once sent and once received.
            db.execSQL("CREATE TABLE IF NOT EXISTS messages(peer TEXT NOT NULL, id TEXT NOT NULL, mine INTEGER NOT NULL,"
                    + " body BLOB NOT NULL, media_kind TEXT, packet BLOB, status TEXT NOT NULL, seen INTEGER NOT NULL DEFAULT 0,"
                    + " pend INTEGER NOT NULL DEFAULT 0, receipt INTEGER NOT NULL DEFAULT 0, stamp INTEGER NOT NULL,"
                    + " fingerprint TEXT, PRIMARY KEY(peer, id, mine))");
            db.execSQL("CREATE TABLE IF NOT EXISTS vault(slot INTEGER PRIMARY KEY, sealed BLOB NOT NULL)");
            byte[] keys;
            try (Cursor cursor = db.rawQuery("SELECT sealed FROM vault WHERE slot=?", new String[]{"1"})) {
                keys = cursor.moveToFirst() ? unwrap(userId, cursor.getBlob(0)) : null;
            }
            if (keys == null) {
                // First use: a new chat key and a new storage key, kept under the Keystore key.
                byte[] storage = new byte[32];
                RANDOM.nextBytes(storage);
                keys = Arrays.copyOf(DirectChatCrypto.newSecret(), 64);
                System.arraycopy(storage, 0, keys, 32, 32);
                Arrays.fill(storage, (byte) 0);
                ContentValues values = new ContentValues();
                values.put("slot", 1);
                values.put("sealed", wrap(userId, keys));
                db.insertOrThrow("vault", null, values);
            }
            return new DirectChatVault(db, userId, folder, keys);
        } catch (Exception error) {
            db.close();
            throw error;
        }
    }

    /** Reads pass false, as in SessionStore, so a lost key is an error rather than a fresh key. */
    private static SecretKey deviceKey(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY)) return (SecretKey) store.getKey(KEY, null);
        if (!create) throw new IOException("无法读取本机聊天密钥");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(
                new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build());
        return generator.generateKey();
    }

    /** The AAD names the user, so one user's sealed keys cannot be moved into another's store. */
    private static byte[] wrap(String userId, byte[] keys) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The Keystore picks the nonce, as in SessionStore.
        cipher.init(Cipher.ENCRYPT_MODE, deviceKey(true));
        return seal(cipher, DirectChatCrypto.utf8(KEY + "/" + userId), keys);
    }

    private static byte[] unwrap(String userId, byte[] sealed) throws Exception {
        try {
            return unseal(deviceKey(false), DirectChatCrypto.utf8(KEY + "/" + userId), sealed);
        } catch (Exception error) {
            throw new IOException("无法读取本机聊天密钥");
        }
    }

    /** Layout as in SessionStore: 12-byte IV, then the ciphertext with its 16-byte tag. */
    private static byte[] seal(Cipher cipher, byte[] aad, byte[] plain) throws GeneralSecurityException {
        cipher.updateAAD(aad);
        byte[] nonce = cipher.getIV();
        if (nonce == null || nonce.length != 12) throw new GeneralSecurityException("无法加密聊天记录");
        byte[] cipherText = cipher.doFinal(plain);
        byte[] blob = Arrays.copyOf(nonce, 12 + cipherText.length);
        System.arraycopy(cipherText, 0, blob, 12, cipherText.length);
        return blob;
    }

    private static byte[] unseal(SecretKey key, byte[] aad, byte[] blob) throws GeneralSecurityException {
        // 28 bytes is the minimum: a 12-byte IV plus a 16-byte tag, with empty plaintext.
        if (blob == null || blob.length < 28) throw new GeneralSecurityException("聊天记录已损坏");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, blob, 0, 12));
        cipher.updateAAD(aad);
        return cipher.doFinal(blob, 12, blob.length - 12);
    }

    /** A software AES-GCM cipher with a random nonce, for the storage key and transfer secrets. */
    private static Cipher sealer(SecretKey key) throws GeneralSecurityException {
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
        return cipher;
    }

    private SecretKey storageKey() { return new SecretKeySpec(keys, 32, 32, "AES"); }
    private byte[] secret() { return Arrays.copyOf(keys, 32); }

    /** Binds a stored value to its row and column, so blobs cannot be swapped between rows. */
    private static byte[] place(String peer, String id, boolean mine, String column) {
        return DirectChatCrypto.utf8(peer + "/" + id + "/" + (mine ? 1 : 0) + "/" + column);
    }

    String pub() throws GeneralSecurityException {
        byte[] secret = secret();
        try { return DirectChatCrypto.publicKey(secret); } finally { Arrays.fill(secret, (byte) 0); }
    }

    /** 12-byte nonce, the 32-byte chat key and a 16-byte tag: 60 bytes, 80 Base64 characters. */
    byte[] sealTransfer(byte[] transferSecret) throws GeneralSecurityException {
        byte[] secret = secret();
        try { return seal(sealer(new SecretKeySpec(transferSecret, "AES")), TRANSFER_AAD, secret); } finally { Arrays.fill(secret, (byte) 0); }
    }

    /**
     * Replaces this phone's chat key with the transferred one, but only when it is the key the
     * server holds for this account. The storage key stays, so local history remains readable.
     */
    void restoreTransfer(byte[] transferSecret, byte[] sealed, String expectedPublicKey) throws Exception {
        byte[] restored;
        try {
            restored = unseal(new SecretKeySpec(transferSecret, "AES"), TRANSFER_AAD, sealed);
        } catch (GeneralSecurityException error) {
            throw new IOException("换机码与换机数据不符，请在原手机重新生成");
        }
        try {
            if (restored.length != 32 || !DirectChatCrypto.publicKey(restored).equals(expectedPublicKey))
                throw new IOException("换机数据不是这个账号当前的聊天密钥，请在原手机重新生成");
            byte[] next = keys.clone();
            System.arraycopy(restored, 0, next, 0, 32);
            try {
                ContentValues values = new ContentValues();
                values.put("sealed", wrap(user, next));
                if (db.update("vault", values, "slot=?", new String[]{"1"}) != 1) throw new IOException("无法保存聊天密钥");
                System.arraycopy(restored, 0, keys, 0, 32);
            } finally { Arrays.fill(next, (byte) 0); }
        } finally { Arrays.fill(restored, (byte) 0); }
    }

    /** The flag is ignored, as in DirectChatCrypto. */
    String seal(String peerPublicKey, UUID messageId, String body, boolean hpke) throws GeneralSecurityException {
        byte[] secret = secret();
        try { return DirectChatCrypto.seal(secret, peerPublicKey, messageId, body, hpke); } finally { Arrays.fill(secret, (byte) 0); }
    }

    byte[] sealMedia(String peerPublicKey, UUID messageId, byte[] body, boolean hpke) throws GeneralSecurityException {
        byte[] secret = secret();
        try { return DirectChatCrypto.sealMedia(secret, peerPublicKey, messageId, body, hpke); } finally { Arrays.fill(secret, (byte) 0); }
    }

    /** Fails with GeneralSecurityException or IllegalArgumentException, which sync counts as blocked. */
    String openEnvelope(String senderPublicKey, UUID messageId, String ciphertext) throws GeneralSecurityException {
        byte[] secret = secret();
        try { return DirectChatCrypto.open(secret, senderPublicKey, messageId, ciphertext); } finally { Arrays.fill(secret, (byte) 0); }
    }

    byte[] openMedia(String senderPublicKey, UUID messageId, byte[] sealed) throws GeneralSecurityException {
        byte[] secret = secret();
        try { return DirectChatCrypto.openMedia(secret, senderPublicKey, messageId, sealed); } finally { Arrays.fill(secret, (byte) 0); }
    }

    byte[] encrypt(String peer, String id, boolean mine, String column, String plaintext) throws GeneralSecurityException {
        byte[] plain = plaintext.getBytes(StandardCharsets.UTF_8);
        try { return seal(sealer(storageKey()), place(peer, id, mine, column), plain); }
        finally { Arrays.fill(plain, (byte) 0); }
    }

    String decrypt(String peer, String id, boolean mine, String column, byte[] blob) throws GeneralSecurityException {
        return new String(unseal(storageKey(), place(peer, id, mine, column), blob), StandardCharsets.UTF_8);
    }

    void insert(String peer, String id, String body, boolean mine, long stamp, boolean receipt) throws GeneralSecurityException {
        insert(peer, id, body, mine, stamp, receipt, null);
    }

    /** Outgoing rows start as 待发送, which the first transmit expects; incoming rows start unseen. */
    void insert(String peer, String id, String body, boolean mine, long stamp, boolean receipt, String mediaKind)
            throws GeneralSecurityException {
        ContentValues values = new ContentValues();
        values.put("peer", peer);
        values.put("id", id);
        values.put("mine", mine ? 1 : 0);
        values.put("body", encrypt(peer, id, mine, "body", body));
        values.put("media_kind", mediaKind);
        values.put("status", mine ? "待发送" : "已收到");
        values.put("receipt", receipt ? 1 : 0);
        values.put("stamp", stamp);
        db.insertOrThrow("messages", null, values);
    }

    /** Null when the message was never received here. */
    String incomingFingerprint(String peer, String id) {
        try (Cursor cursor = db.rawQuery("SELECT fingerprint FROM messages WHERE peer=? AND id=? AND mine=0", new String[]{peer, id})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Attachments are files, not rows: a 32 MB video does not fit Android's 2 MB cursor window.
     * The file is written beside and then moved, so a reader never sees half a file.
     */
    private File attachment(String peer, String id, boolean mine) {
        return new File(folder, (mine ? "out_" : "in_") + peer.replace(':', '_') + "_" + id);
    }

    void storeAttachment(String peer, String id, boolean mine, byte[] plain) throws Exception {
        File target = attachment(peer, id, mine), partial = new File(folder, target.getName() + ".part");
        Files.write(partial.toPath(), seal(sealer(storageKey()), place(peer, id, mine, "attachment"), plain));
        Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    boolean hasAttachment(String peer, String id, boolean mine) { return attachment(peer, id, mine).isFile(); }

    /** The caller zeroes the returned copy. */
    byte[] attachmentBytes(String peer, String id, boolean mine) throws Exception {
        File file = attachment(peer, id, mine);
        if (!file.isFile()) throw new IOException("这条消息的照片或视频不在这部手机上");
        return unseal(storageKey(), place(peer, id, mine, "attachment"), Files.readAllBytes(file.toPath()));
    }

    JSONObject list(String conversation, int limit) throws Exception { return list(conversation, limit, ""); }

    /**
     * Returns up to `limit` messages oldest first. nextCursor is "<stamp>:<rowid>" of the oldest
     * one shown when older ones exist, else ""; passing it back as `before` gives the page before.
     */
    JSONObject list(String conversation, int limit, String before) throws Exception {
        String where = "peer=?";
        String[] args = {conversation, String.valueOf(limit + 1)};
        if (before != null && !before.isEmpty()) {
            String[] mark = before.split(":");
            if (mark.length != 2) throw new IllegalArgumentException("无效的消息位置");
            long stamp = Long.parseLong(mark[0]), row = Long.parseLong(mark[1]);
            where += " AND (stamp<? OR stamp=? AND rowid<?)";
            args = new String[]{conversation, String.valueOf(stamp), String.valueOf(stamp), String.valueOf(row), args[1]};
        }
        JSONArray newest = new JSONArray(); String next = "";
        try (Cursor cursor = db.rawQuery("SELECT rowid,id,mine,body,media_kind,status,seen,stamp FROM messages WHERE " + where
                + " ORDER BY stamp DESC, rowid DESC LIMIT ?", args)) {
            while (cursor.moveToNext()) {
                // The extra row only tells that an older page exists.
                if (newest.length() == limit) { next = newest.getJSONObject(limit - 1).getString("cursor"); break; }
                String id = cursor.getString(1), status = cursor.getString(5);
                boolean mine = cursor.getInt(2) == 1;
                newest.put(new JSONObject()
                        .put("cursor", cursor.getLong(7) + ":" + cursor.getLong(0))
                        .put("id", id)
                        .put("mine", mine)
                        // Incoming rows are read once seen here; outgoing ones once the peer's receipt came.
                        .put("read", mine ? "已读".equals(status) : cursor.getInt(6) == 1)
                        .put("text", decrypt(conversation, id, mine, "body", cursor.getBlob(3)))
                        .put("time", Instant.ofEpochMilli(cursor.getLong(7)).toString())
                        .put("mediaKind", cursor.isNull(4) ? "" : cursor.getString(4))
                        .put("status", status)
                        // A row still 待发送 here was left by an interrupted send, since sends hold the chat lock.
                        .put("canRetry", mine && Arrays.asList("待发送", "发送失败", "部分设备未送达", "部分成员未送达").contains(status)));
            }
        }
        JSONArray messages = new JSONArray();
        for (int i = newest.length() - 1; i >= 0; i--) { JSONObject item = newest.getJSONObject(i); item.remove("cursor"); messages.put(item); }
        return new JSONObject().put("messages", messages).put("nextCursor", next);
    }

    /** Closes the database and zeroes the keys; the vault is opened again for the next call. */
    @Override
    public void close() {
        db.close();
        Arrays.fill(keys, (byte) 0);
    }
}
