import javax.microedition.lcdui.Image;

/**
 * One row of the file browser's cache: the name shown, its icon, and its type (0 image, 1 audio,
 * 2 theme, 3 folder).
 */
final class CacheEntry {

	final String name;
	final Image icon;
	final byte type;

	CacheEntry(String name, Image icon, byte type) {
		this.name = name;
		this.icon = icon;
		this.type = type;
	}
}
