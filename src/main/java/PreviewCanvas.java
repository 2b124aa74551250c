import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen canvas that ThemeWriterTask uses only to measure the screen; it draws nothing.
 */
final class PreviewCanvas extends Canvas {

	PreviewCanvas(ThemeWriterTask task) {
	}

	protected void paint(Graphics g) {
	}
}
