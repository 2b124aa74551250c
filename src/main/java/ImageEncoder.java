import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

/**
 * Encodes an image as a PNG file: 8-bit RGBA, one row at a time, each row without a filter.
 */
final class ImageEncoder {

	private ImageEncoder() {
	}

	/**
	 * The gauge's maximum is the image height and its value the rows done.
	 */
	static byte[] encode(Image image, Gauge gauge) throws IOException {
		int width = image.getWidth();
		int height = image.getHeight();
		gauge.setMaxValue(height);
		gauge.setValue(0);

		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream zlib = new DeflaterOutputStream(pixels, new Deflater(Deflater.BEST_COMPRESSION));
		int[] argb = new int[width];
		byte[] row = new byte[width * 4 + 1];
		for (int y = 0; y < height; y++) {
			image.getRGB(argb, 0, width, 0, y, width, 1);
			for (int x = 0, i = 1; x < width; x++) {
				int p = argb[x];
				row[i++] = (byte) (p >> 16);
				row[i++] = (byte) (p >> 8);
				row[i++] = (byte) p;
				row[i++] = (byte) (p >>> 24);
			}
			zlib.write(row);
			gauge.setValue(y + 1);
		}
		zlib.finish();

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream ihdr = new DataOutputStream(header);
		ihdr.writeInt(width);
		ihdr.writeInt(height);
		// bit depth 8, colour type 6 (RGBA), deflate, no filter method, no interlace
		ihdr.write(new byte[] { 8, 6, 0, 0, 0 });

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		writeChunk(out, "IHDR", header.toByteArray());
		writeChunk(out, "IDAT", pixels.toByteArray());
		writeChunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes();
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
