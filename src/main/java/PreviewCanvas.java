import javax.microedition.lcdui.Graphics;

import javay.microedition.lcdui.Canvas;

/**
 * A full-screen canvas that ThemeWriterTask uses only to measure the screen; it draws nothing.
 */
final class PreviewCanvas extends Canvas {

	PreviewCanvas(ThemeWriterTask task) {
	}

	protected void paint(Graphics g) {
	}
}
