// Stand-in for the missing calculation engine: image encoding.
package com.quatafen.common;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageUtils {
	/** Encodes the image as GIF bytes. */
	public static byte[] writeGIF(Image img) throws IOException {
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		if (w <= 0 || h <= 0) {
			throw new RQException("The image is not loaded.");
		}
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (!ImageIO.write(bi, "gif", bos)) {
			throw new RQException("GIF writing is not available.");
		}
		return bos.toByteArray();
	}
}
