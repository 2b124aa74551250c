import javax.microedition.lcdui.StringItem;

/**
 * Refreshes the Java memory figures of the "Xotira" form about once a second while it is open.
 */
final class MemoryInfoTask implements Runnable {

	MemoryInfoTask(FileBrowser browser) {
	}

	public final void run() {
		StringItem[] items = FileBrowser.getMemoryItems();
		Runtime runtime = Runtime.getRuntime();
		while (FileBrowser.isMemoryInfoActive()) {
			long free = runtime.freeMemory();
			long total = runtime.totalMemory();
			items[0].setText(FileBrowser.formatSize(free, true));
			items[1].setText(FileBrowser.formatSize(total - free, true));
			items[2].setText(FileBrowser.formatSize(total, true));
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		FileBrowser.clearMemoryItems(items);
	}
}
