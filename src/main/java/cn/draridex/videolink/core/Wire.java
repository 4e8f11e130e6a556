/*
 * Builds and checks the link's datagrams. Every packet starts with a 36-byte header: magic, type,
 * sender role, two zero bytes, a 16-byte room id derived from the shared key, a random
 * per-instance session and a per-instance counter. Types from VIDEO upward are AES-GCM encrypted
 * with the whole header as additional data and its last 12 bytes as nonce; lower types carry their
 * payload in the clear. fragment splits frames into the 32-byte-header pieces that FrameAssembler
 * reads back.
 */
package cn.draridex.videolink.core;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Wire {
    public static final int MAGIC = 0x564c4c31; // VLL1
    public static final int HELLO = 1;
    public static final int CHALLENGE = 2;
    public static final int JOIN = 3;
    public static final int ACK = 4;
    public static final int LEAVE = 5;
    public static final int VIDEO = 10;
    public static final int CLOCK_REQUEST = 11;
    public static final int CLOCK_REPLY = 12;
    public static final int IDR = 13;
    public static final int STATUS = 14;
    public static final int HEADER = 36;
    public static final int CHUNK = 1000;
    public static final int MAX_FRAME = 256 * 1024;

    private final SecretKeySpec key;
    public final byte[] room;
    public final long session = new SecureRandom().nextLong();
    private long sequence;
    public final int role;

    public Wire(String token, int role) throws Exception {
        // Requires exactly 32 hex digits, which parse to a 16-byte AES-128 key.
        if (!token.matches("[0-9a-fA-F]{32}")) throw new IllegalArgumentException("配对服务返回了无效的加密密钥，请重新配对");
        byte[] raw = new byte[16];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) Integer.parseInt(token.substring(i * 2, i * 2 + 2), 16);
        }
        key = new SecretKeySpec(raw, "AES");
        // The room id is the first 16 bytes of the key's SHA-256 hash, so peers holding the same
        // token match without sending the key.
        room = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(raw), 16);
        this.role = role;
    }

    public static String newSecret() {
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte value : raw) out.append(String.format(Locale.US, "%02x", value & 255));
        return out.toString();
    }

    public synchronized byte[] packet(int type, byte[] payload) throws Exception {
        // Stopping before the 32-bit counter wraps keeps each session-plus-counter nonce distinct
        // within this instance.
        if (sequence >= 0xffff_ffffL) throw new IllegalStateException("包计数已耗尽，请重新开始测试");
        ByteBuffer header = ByteBuffer.allocate(HEADER)
                .putInt(MAGIC).put((byte) type).put((byte) role).putShort((short) 0)
                .put(room).putLong(session).putInt((int) ++sequence);
        byte[] aad = header.array();
        byte[] body = payload;
        if (type >= VIDEO) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Bytes 24 to 35 of the header are the session and counter.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOfRange(aad, 24, HEADER)));
            cipher.updateAAD(aad);
            body = cipher.doFinal(payload);
        }
        return ByteBuffer.allocate(HEADER + body.length).put(aad).put(body).array();
    }

    public boolean matches(byte[] packet) {
        return packet.length >= HEADER && ByteBuffer.wrap(packet).getInt() == MAGIC
                && Arrays.equals(room, Arrays.copyOfRange(packet, 8, 24));
    }

    public byte[] decrypt(byte[] packet) throws Exception {
        // Only encrypted types sent by the opposite role pass, so with roles 0 and 1 each side
        // refuses its own packets; a header or tag mismatch makes doFinal throw.
        if (!matches(packet) || type(packet) < VIDEO || (packet[5] & 255) != 1 - role) {
            throw new IllegalArgumentException("Invalid peer header");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOfRange(packet, 24, HEADER)));
        cipher.updateAAD(packet, 0, HEADER);
        return cipher.doFinal(packet, HEADER, packet.length - HEADER);
    }

    public static int type(byte[] packet) { return packet[4] & 255; }

    public static long session(byte[] packet) { return ByteBuffer.wrap(packet, 24, 8).getLong(); }

    public static long sequence(byte[] packet) {
        return Integer.toUnsignedLong(ByteBuffer.wrap(packet, 32, 4).getInt());
    }

    public static byte[] fragment(Frame frame, int index) {
        // Ceiling division; e.g. 2500 bytes gives 3 parts, and index 2 carries 500 bytes from
        // offset 2000.
        int parts = (frame.data.length + CHUNK - 1) / CHUNK;
        int offset = index * CHUNK;
        int size = Math.min(CHUNK, frame.data.length - offset);
        return ByteBuffer.allocate(32 + size)
                .putInt(frame.id).putInt(frame.flags).putLong(frame.captureNs).putLong(frame.encodedNs)
                .putShort((short) index).putShort((short) parts).putInt(frame.data.length)
                .put(frame.data, offset, size).array();
    }
}
