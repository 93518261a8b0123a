/*
 * Stand-in of the app's cloud server for tests and the start command: makes the small JPEG
 * snapshots the stand-in's cameras "took" for an event (a plain picture with a frame number).
 */
package com.ralvovo.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class Snapshots {

	private Snapshots() {
	}

	/** A width x height JPEG: a grey scene with a bar whose place tells the frame number. */
	public static byte[] jpeg(int width, int height, int frame) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(90, 90, 100));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(230, 200, 40));
		int x = (frame * 13) % Math.max(1, width - 8);
		g.fillRect(x, height / 4, 8, height / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
