/*
 * Stand-in of the app's cloud server for tests and the start command: the server's own codec of
 * the cloud link's frames, written from the protocol (not from the app's Packet classes), so a
 * framing fault on the app's side shows up against it.
 *
 * Frame: a 20-byte big-endian header (type u8, to u32, from u32, frameCtrl u16, seq u32, cos u8,
 * cmd u16, length u16) and a body of that length: group-name length u8, group name, pairs length
 * u16, then each pair as key length u8, key, value length u8, value. Keys are upper case and may
 * repeat. With frameCtrl 0x2000 the body is AES-128/CBC/PKCS5, with the session's default key and
 * iv (the ones app.codec.AesCipher holds).
 */
package com.ralvovo.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Frame {

	public static final int TYPE_DEVICE = 0x78;
	public static final int TYPE_JSON = 0x7b;
	public static final int HEADER_SIZE = 20;
	public static final int CTRL_AES = 0x2000;

	/** The session's default AES key and iv; they must be the ones of app.codec.AesCipher. */
	static final byte[] AES_KEY = "DragonSessionKey".getBytes(StandardCharsets.US_ASCII);
	static final byte[] AES_IV = "DragonSession-IV".getBytes(StandardCharsets.US_ASCII);

	public int type = TYPE_DEVICE;
	public long to;
	public long from;
	public int frameCtrl;
	public long seq;
	public int cos;
	public int cmd;
	/** Null for a frame with an empty body (KEEP_ALIVE, DISCONNECT...). */
	public String group;
	public final List<String[]> pairs = new ArrayList<>();
	/**
	 * Raw bytes that follow the first pair whose key is rawAfterKey (VIEW_SNAPSHOT_ACK carries
	 * an image chunk right after DATA_LEN, whose value is the chunk's length).
	 */
	public byte[] raw;
	public String rawAfterKey;

	public Frame() {
	}

	public Frame(int cmd, String group) {
		this.cmd = cmd;
		this.group = group;
	}

	/** Adds a pair; a null value is left out, as the app's own sender does. */
	public Frame add(String key, Object value) {
		if (value != null) {
			pairs.add(new String[] {key.toUpperCase(), String.valueOf(value)});
		}
		return this;
	}

	/** The first value of a key (keys are matched ignoring case), or null. */
	public String get(String key) {
		for (String[] p : pairs) {
			if (p[0].equalsIgnoreCase(key)) {
				return p[1];
			}
		}
		return null;
	}

	public String get(String key, String fallback) {
		String v = get(key);
		return v == null ? fallback : v;
	}

	public List<String> getAll(String key) {
		List<String> values = new ArrayList<>();
		for (String[] p : pairs) {
			if (p[0].equalsIgnoreCase(key)) {
				values.add(p[1]);
			}
		}
		return values;
	}

	public boolean has(String key) {
		return get(key) != null;
	}

	/** The body before encryption: group name, pairs length, pairs (and raw bytes). */
	byte[] encodeBody() {
		if (group == null || group.isEmpty()) {
			return new byte[0];
		}
		ByteArrayOutputStream pairsOut = new ByteArrayOutputStream();
		boolean rawWritten = false;
		for (String[] p : pairs) {
			writeShortString(pairsOut, p[0]);
			writeShortString(pairsOut, p[1]);
			if (!rawWritten && raw != null && p[0].equals(rawAfterKey)) {
				pairsOut.write(raw, 0, raw.length);
				rawWritten = true;
			}
		}
		byte[] name = group.getBytes(StandardCharsets.UTF_8);
		byte[] body = pairsOut.toByteArray();
		if (name.length > 127 || body.length > 0xffff) {
			throw new IllegalArgumentException("group " + group + " too long to frame: " + body.length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(name.length);
		out.write(name, 0, name.length);
		out.write(body.length >> 8);
		out.write(body.length);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	private static void writeShortString(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		if (b.length > 255) {
			throw new IllegalArgumentException("value longer than 255 bytes: " + s);
		}
		out.write(b.length);
		out.write(b, 0, b.length);
	}

	public byte[] encode() {
		byte[] body = encodeBody();
		if (frameCtrl == CTRL_AES && body.length > 0) {
			body = aes(Cipher.ENCRYPT_MODE, body);
		}
		if (body.length > 0xffff) {
			throw new IllegalArgumentException("frame body too long: " + body.length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(HEADER_SIZE + body.length);
		out.write(type);
		writeInt(out, to);
		writeInt(out, from);
		writeShort(out, frameCtrl);
		writeInt(out, seq);
		out.write(cos);
		writeShort(out, cmd);
		writeShort(out, body.length);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	private static void writeInt(ByteArrayOutputStream out, long v) {
		out.write((int) (v >> 24));
		out.write((int) (v >> 16));
		out.write((int) (v >> 8));
		out.write((int) v);
	}

	private static void writeShort(ByteArrayOutputStream out, int v) {
		out.write(v >> 8);
		out.write(v);
	}

	/**
	 * Reads one whole frame. Returns null at a clean end of stream; throws on a frame that does
	 * not follow the format (a JSON frame, a body whose lengths do not add up...).
	 */
	public static Frame read(DataInputStream in) throws IOException {
		int first = in.read();
		if (first < 0) {
			return null;
		}
		Frame f = new Frame();
		f.type = first;
		f.to = in.readInt() & 0xffffffffL;
		f.from = in.readInt() & 0xffffffffL;
		f.frameCtrl = in.readUnsignedShort();
		f.seq = in.readInt() & 0xffffffffL;
		f.cos = in.readUnsignedByte();
		f.cmd = in.readUnsignedShort();
		int length = in.readUnsignedShort();
		byte[] body = new byte[length];
		in.readFully(body);
		if (f.type != TYPE_DEVICE) {
			throw new IOException("frame type 0x" + Integer.toHexString(f.type) + " is not a key/value frame");
		}
		if (length > 0) {
			if (f.frameCtrl == CTRL_AES) {
				body = aes(Cipher.DECRYPT_MODE, body);
			}
			f.parseBody(body);
		}
		return f;
	}

	public static Frame decode(byte[] bytes) throws IOException {
		return read(new DataInputStream(new java.io.ByteArrayInputStream(bytes)));
	}

	private void parseBody(byte[] body) throws IOException {
		int nameLen = body[0] & 0xff;
		if (nameLen == 0 || body.length < 1 + nameLen + 2) {
			throw new IOException("bad group name length " + nameLen);
		}
		group = new String(body, 1, nameLen, StandardCharsets.UTF_8);
		int off = 1 + nameLen;
		int pairsLen = ((body[off] & 0xff) << 8) | (body[off + 1] & 0xff);
		off += 2;
		if (pairsLen != body.length - off) {
			throw new IOException(group + ": pairs length " + pairsLen + " but " + (body.length - off) + " bytes follow");
		}
		while (off < body.length) {
			int kl = body[off++] & 0xff;
			if (off + kl >= body.length) {
				throw new EOFException(group + ": key runs past the body");
			}
			String key = new String(body, off, kl, StandardCharsets.UTF_8);
			off += kl;
			int vl = body[off++] & 0xff;
			if (off + vl > body.length) {
				throw new EOFException(group + ": value of " + key + " runs past the body");
			}
			String value = new String(body, off, vl, StandardCharsets.UTF_8);
			off += vl;
			pairs.add(new String[] {key.toUpperCase(), value});
			if (key.equalsIgnoreCase("DATA_LEN") && group.equalsIgnoreCase("VIEW_SNAPSHOT_ACK")) {
				int n = Integer.parseInt(value);
				raw = java.util.Arrays.copyOfRange(body, off, off + n);
				rawAfterKey = "DATA_LEN";
				off += n;
			}
		}
	}

	static byte[] aes(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(AES_IV));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException("AES body failed", e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("cmd=0x").append(Integer.toHexString(cmd)).append(" from=").append(from).append(" to=").append(to)
				.append(" cos=").append(cos);
		if (frameCtrl != 0) {
			sb.append(" ctrl=0x").append(Integer.toHexString(frameCtrl));
		}
		if (group != null) {
			sb.append(' ').append(group).append(" {");
			for (int i = 0; i < pairs.size(); i++) {
				String[] p = pairs.get(i);
				sb.append(i == 0 ? "" : ", ").append(p[0]).append('=')
						.append(p[0].contains("PWD") || p[0].contains("PASSWORD") ? "***" : p[1]);
			}
			sb.append('}');
		}
		return sb.toString();
	}
}
