/*
 * Stand-in for the phone's JSR-226 (Scalable 2D Vector Graphics) API, which no served package
 * provides: only the members the program calls. Not a renderer: it reads the size of the root
 * <svg> element as the viewport and keeps nothing else.
 */
package javax.microedition.m2g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SVGImage {

    private final int width;
    private final int height;

    private SVGImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static SVGImage createImage(InputStream stream, ExternalResourceHandler handler) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        String text = bytes.toString("UTF-8");
        int start = text.indexOf("<svg");
        if (start < 0) {
            throw new IOException("Not an SVG document");
        }
        String root = text.substring(start, text.indexOf('>', start) + 1);
        return new SVGImage(length(root, "width"), length(root, "height"));
    }

    /**
     * The attribute's leading number, e.g. 120 of width="120px"; 100 where it is missing.
     */
    private static int length(String element, String name) {
        int at = element.indexOf(" " + name + "=");
        if (at < 0) {
            return 100;
        }
        int i = at + name.length() + 3;
        int end = i;
        while (end < element.length() && (Character.isDigit(element.charAt(end)) || element.charAt(end) == '.')) {
            end++;
        }
        return end == i ? 100 : (int) Double.parseDouble(element.substring(i, end));
    }

    public int getViewportWidth() {
        return width;
    }

    public int getViewportHeight() {
        return height;
    }
}
