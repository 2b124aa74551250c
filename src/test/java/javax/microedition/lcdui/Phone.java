package javax.microedition.lcdui;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, headless, inside the test JVM, on a phone file system of its
 * own, and works it as the phone's keys do: commands go to their listeners on the phone's event
 * thread. It sits in lcdui's package to reach the commands a screen shows.
 */
public final class Phone {

	public static final int FIRE = -5;
	public static final int LEFT_SOFT = -6;

	/** The phone file system's root: c/ is the phone memory, e/ the memory card. */
	public static File root;
	public static MIDlet midlet;

	private static final String[] FOLDERS = { "photos", "videos", "music", "themes", "graphics",
			"tones", "recordings" };

	private Phone() {
	}

	public static MIDlet start() throws Exception {
		if (midlet == null) {
			File home = Files.createTempDirectory("phone").toFile();
			System.setProperty("user.home", home.getPath());
			root = new File(home, ".microemulator/filesystem");
			new File(root, "e").mkdirs();
			for (int i = 0; i < FOLDERS.length; i++) {
				new File(root, "c/" + FOLDERS[i]).mkdirs();
				System.setProperty("fileconn.dir." + FOLDERS[i], "file:///c/" + FOLDERS[i] + "/");
				System.setProperty("fileconn.dir." + FOLDERS[i] + ".name", FOLDERS[i] + "/");
			}
			// In the emulator's window these come from its configuration and, for the locale, from
			// the calls it rewrites in MIDlet classes; headless, with the MIDlet on the system class
			// loader, they are set here.
			System.setProperty("microedition.profiles", "MIDP-2.0");
			System.setProperty("microedition.configuration", "CLDC-1.0");
			System.setProperty("microedition.locale", java.util.Locale.getDefault().getLanguage());
			System.setProperty("fileconn.dir.memorycard", "file:///e/");
			System.setProperty("fileconn.dir.memorycard.name", "Xotira kartasi/");
			run("--appclassloader", "system");
		}
		return midlet;
	}

	/**
	 * Starts the MIDlet again after it ended, from classes loaded anew, as the next start on the
	 * phone does: only what the program stored lives on. Its classes are not the test's.
	 */
	public static MIDlet restart() throws Exception {
		return run("--appclasspath", "target/classes");
	}

	private static MIDlet run(String option, String value) throws Exception {
		Headless.main(new String[] { "--quiet", "--impl", "org.microemu.cldc.file.FileSystem", "--rms", "file",
				option, value, "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
				"NokiaThemeBuilder" });
		midlet = MIDletBridge.getCurrentMIDlet();
		settle();
		return midlet;
	}

	public static File file(String path) {
		return new File(root, path);
	}

	public static Displayable current() {
		settle();
		return Display.getDisplay(midlet).getCurrent();
	}

	public static String title() {
		return current().getTitle();
	}

	/** Fires the command with this label on the current screen. */
	public static void press(String label) {
		final Displayable screen = current();
		final Command command = find(screen.getCommands(), label);
		run(new Runnable() {
			public void run() {
				screen.getCommandListener().commandAction(command, screen);
			}
		});
	}

	/** Fires the command with this label on the item; its default command is one of them. */
	public static void press(final Item item, String label) {
		Vector commands = (Vector) item.commands.clone();
		commands.addElement(item.defaultCommand == null ? new Command("", Command.ITEM, 1) : item.defaultCommand);
		final Command command = find(commands, label);
		run(new Runnable() {
			public void run() {
				item.getItemCommandListener().commandAction(command, item);
			}
		});
	}

	public static boolean has(Displayable screen, String label) {
		return indexOf(screen.getCommands(), label) >= 0;
	}

	public static boolean has(Item item, String label) {
		return indexOf(item.commands, label) >= 0;
	}

	/** Selects row index of the current list and presses fire on it. */
	public static void select(int index) {
		((List) current()).setSelectedIndex(index, true);
		key(FIRE);
	}

	public static void select(String row) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(row)) {
				select(i);
				return;
			}
		}
		throw new AssertionError("No row " + row + " in " + list.getTitle());
	}

	public static void key(int keyCode) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
		settle();
	}

	/** The item of the current form with this label. */
	public static Item item(String label) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			if (label.equals(form.get(i).getLabel())) {
				return form.get(i);
			}
		}
		throw new AssertionError("No item " + label + " on " + form.getTitle());
	}

	/** The texts of the current form's string items, one a line. */
	public static String text() {
		Form form = (Form) current();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof StringItem) {
				StringItem item = (StringItem) form.get(i);
				sb.append(item.getLabel()).append(item.getText()).append('\n');
			}
		}
		return sb.toString();
	}

	/** Waits until the screen's title is this one; the phone's own threads may still be at work. */
	public static Displayable waitFor(String title) throws InterruptedException {
		for (int i = 0; i < 300 && !title.equals(title()); i++) {
			Thread.sleep(50);
		}
		if (!title.equals(title())) {
			throw new AssertionError("Expected " + title + ", shows " + title());
		}
		return current();
	}

	/** Waits until the phone's event thread has done all it was given. */
	public static void settle() {
		for (int i = 0; i < 3; i++) {
			run(new Runnable() {
				public void run() {
				}
			});
		}
	}

	private static void run(final Runnable action) {
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				try {
					action.run();
				} finally {
					done.countDown();
				}
			}
		});
		try {
			if (!done.await(30, TimeUnit.SECONDS)) {
				throw new AssertionError("The phone's event thread is stuck");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static int indexOf(Vector commands, String label) {
		for (int i = 0; i < commands.size(); i++) {
			if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
				return i;
			}
		}
		return -1;
	}

	private static Command find(Vector commands, String label) {
		int i = indexOf(commands, label);
		if (i < 0) {
			throw new AssertionError("No command " + label + " among " + commands.size());
		}
		return (Command) commands.elementAt(i);
	}
}
