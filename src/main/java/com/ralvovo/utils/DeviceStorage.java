package com.ralvovo.utils;

import android.content.Context;

import com.ralvovo.model.Device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The device list of each user, kept between runs so the screens have it before IPDLIST comes:
 * one serialized file per user name under the app's files folder.
 */
public class DeviceStorage {

	private final File dir;

	private DeviceStorage(Context context) {
		this.dir = new File(context.getFilesDir(), "devices");
	}

	public static DeviceStorage from(Context context) {
		return new DeviceStorage(context);
	}

	private File fileOf(String username) {
		return new File(dir, "opu_" + (username == null ? "" : username) + ".ser");
	}

	public void save(String username, ArrayList<Device> devices) {
		if (devices == null) {
			return;
		}
		dir.mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileOf(username)))) {
			out.writeObject(new ArrayList<>(devices));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The saved list, or null when nothing (readable) is saved for this user. */
	@SuppressWarnings("unchecked")
	public ArrayList<Device> load(String username) {
		File file = fileOf(username);
		if (file.isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				return (ArrayList<Device>) in.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/** Forgets the saved lists of every user. */
	public void clear() {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
