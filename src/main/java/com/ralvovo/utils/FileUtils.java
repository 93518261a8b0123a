/*
 * Android file and byte helpers: they build timestamped media file paths under the app's
 * external-storage directory, clear old media files, hex-dump bytes to the log, convert between
 * bytes and little-endian shorts, copy files and do small string and resource lookups.
 * createMediaFilePath calls deleteMediaFiles before naming the new file, so earlier files that
 * MediaFileFilter matches for that type are removed first. Both methods take their directory from
 * UrlUtils.getAppDirName under the external storage root.
 */
package com.ralvovo.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.ralvovo.wwalarmdragon.R;

import app.proto.packet.Packet;
import util.log.Logger;
import lombok.SneakyThrows;
import com.ralvovo.utils.MediaUtils.MediaFileFilter;
import com.ralvovo.utils.MediaUtils.MediaType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
	private final static char[] HEX_CHARS_ARRAY = "0123456789ABCDEF".toCharArray();

	/**
	 * Returns null when external storage is not mounted or the directory cannot be created.
	 * Otherwise the name is dir + "/opg" + a 14-digit MMddyyyyHHmmss stamp + ".mp4" for Video or
	 * ".pcm" for Audio; any other type ends in just the dot.
	 */
	public static String createMediaFilePath(MediaType type) {
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String path = null;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String dirPath = sdcardPath + UrlUtils.getAppDirName();
			File dir = new File(dirPath);

			if (!dir.exists()) {
				boolean isNotError = dir.mkdirs();
				if (!isNotError) {
					Logger.log("#getFilePath: Make directory is failed.");
					return null;
				}
			}

			// Old files of this type are removed before a new path is handed out, so only the
			// newest recording remains.
			deleteMediaFiles(type);

			path = dirPath + "/opg";

			String mPattern = "MMddyyyyHHmmss";
			// Locale.US is fixed so the stamp does not vary with the device locale.
			SimpleDateFormat mFormat = new SimpleDateFormat(mPattern, Locale.US);

			Date date = new Date();
			String dateString = mFormat.format(date);
			path += dateString;

			path += ".";

			switch (type) {
			case Video:
				path += "mp4";
				break;
			case Audio:
				path += "pcm";
				break;
			default:
				break;
			}
		} else {
			Logger.log("#getFilePath: SD card is not mounted.");
		}

		return path;
	}

	/** Logs an acknowledgement (BACKUP_TOKEN_ACK, REMOVE_BACKUP_TOKEN_ACK) from the server. */
	public static void handleAck(Packet packet) {
		UrlUtils.logPacket(packet);
	}

	public static void deleteMediaFiles(MediaType type) {
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File dir = new File(sdcardPath + UrlUtils.getAppDirName());
			// listFiles returns null when the directory is missing or unreadable, hence the check;
			// delete results are not checked.
			File[] files = dir.listFiles(new MediaFileFilter(type));

			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Logs at most min(len, data.length) bytes, 16 per line, with an extra space after the eighth
	 * byte. For example, 20 bytes give one full line of 16, then a line of 4 written after the
	 * loop.
	 */
	public static void hexDump(byte[] data, int len) {
		Logger.log("+-------------------------------------------------+");
		Logger.log("| 0  1  2  3  4  5  6  7   8  9  a  b  c  d  e  f |");
		Logger.log("+-------------------------------------------------+");

		StringBuilder sb = new StringBuilder();
		sb.append(" ");
		int length = data.length < len ? data.length : len;
		for (int i = 0; i < length; i++) {
			sb.append(String.format(" %02x", data[i]));

			int mod16 = i % 0x10;
			if (mod16 == 7) {
				sb.append(" ");
			} else if (mod16 == 15) {
				Logger.log(sb.toString());
				sb = new StringBuilder();
				sb.append(" ");
			}
		}
		// Flushes the last partial line; when the count is a multiple of 16 this line holds only
		// the leading space.
		Logger.log(sb.toString());
		Logger.log("+-------------------------------------------------+");
	}

	public static void hexDumpAll(byte[] data) {
		hexDump(data, data.length);
	}

	/**
	 * True only when s has at least one non-whitespace character, so "   " gives false.
	 */
	public static boolean hasText(String s) {
		return s != null && !s.isEmpty() && !s.trim().isEmpty();
	}

	/**
	 * Falls back to the string resource res when s is null or empty.
	 */
	public static String getStringOrDefault(String s, Context con, int res) {
		return TextUtils.isEmpty(s) ? con.getString(res) : s;
	}

	public static int getTextColor(boolean enabled, Context context) {
		int resId = (enabled ? R.color.app_text : R.color.lightgray_text);
		// Uses the enabled text color when enabled is true and the light gray one otherwise.
		return context.getResources().getColor(resId);
	}

	/**
	 * Reads byte pairs as little-endian shorts, for example {0x01, 0x02} becomes 0x0201 (513). An
	 * odd trailing byte is dropped because the output length is input.length / 2.
	 */
	public static short[] bytesToShorts(byte[] input) {
		short[] output = new short[input.length / 2];
		ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(output);
		return output;
	}

	/**
	 * Inverse of bytesToShorts: each short is written low byte first, so 513 becomes {0x01, 0x02}.
	 */
	public static byte[] shortsToBytes(short[] input) {
		byte[] output = new byte[input.length * 2];
		ByteBuffer.wrap(output).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(input);
		return output;
	}

	public static boolean isNullOrEmpty(String target) {
		return target == null || target.isEmpty();
	}

	@SneakyThrows
	public static void copyFile(File source, File target) {
		if (!target.getParentFile().exists())
			target.getParentFile().mkdirs();

		if (!target.exists())
			target.createNewFile();

		try (FileChannel src = new FileInputStream(source).getChannel();
			 FileChannel dst = new FileOutputStream(target).getChannel()) {
			dst.transferFrom(src, 0, src.size());
		}
	}

	/**
	 * Deliberately does nothing with the packet.
	 */
	public static void ignoreLog(Packet packet) {
		// ignore
	}
}
