/*
 * Encodes a 3 by 2 image whose alpha values cover opaque, half, zero and a quarter, reads the PNG
 * back with ImageIO and compares each pixel and the gauge.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class ImageEncoderTest {

	@Test
	public void encodesEveryPixelWithItsAlphaAndCountsTheRows() throws Exception {
		Phone.start();
		int[] argb = { 0xFFFF0000, 0x8000FF00, 0x000000FF, 0xFF123456, 0xFFFFFFFF, 0x40ABCDEF };
		Gauge gauge = new Gauge("", false, 1, 0);
		byte[] png = ImageEncoder.encode(Image.createRGBImage(argb, 3, 2, true), gauge);

		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(3, decoded.getWidth());
		assertEquals(2, decoded.getHeight());
		for (int i = 0; i < argb.length; i++) {
			// Pixel i sits at column i % 3 and row i / 3; for i = 4 that is (1, 1), which holds
			// 0xFFFFFFFF.
			assertEquals(Integer.toHexString(argb[i]), Integer.toHexString(decoded.getRGB(i % 3, i / 3)));
		}
		assertEquals(2, gauge.getMaxValue());
		assertEquals(2, gauge.getValue());
	}
}
