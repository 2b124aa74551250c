/*
 * Tests the file browser that opens from a theme field. startPhone fills the photos folder with
 * two images, an empty folder and a 2 MiB file, and the tests compare full listings of it. rows
 * joins the list rows with commas, mark selects a row by its text, and attach picks a file and
 * returns either the field's text or the title of the screen that came up instead. Each test
 * removes the files it adds, because later listings must match exactly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Phone;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileBrowserTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
		Phone.press("Ha");
		image("c/photos/b.png", 300, 100);
		image("c/photos/c.png", 40, 30);
		Phone.file("c/photos/sub").mkdir();
		// 2 << 20 is 2,097,152 bytes; setLength gives the file that size without writing any data.
		sized("c/photos/a.mp3", 2 << 20);
	}


	static void image(String path, int width, int height) throws Exception {
		// The image format comes from the text after the last dot, so "b.png" is written as PNG.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB),
				path.substring(path.lastIndexOf('.') + 1), Phone.file(path));
	}

	static void sized(String path, long size) throws Exception {
		RandomAccessFile file = new RandomAccessFile(Phone.file(path), "rw");
		file.setLength(size);
		file.close();
	}

	/** "Qo'shish" on the first field of a section: the browser opens in the images folder. */
	static List openBrowser(String section) {
		Phone.press(ThemeTest.section(section).get(0), "Qo'shish");
		return (List) Phone.current();
	}

	/** Moves the list's selection to the row, as the arrow keys do. */
	static void mark(List list, String row) {
		list.setSelectedIndex(Arrays.asList(rows(list).split(",")).indexOf(row), true);
	}

	static String rows(List list) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			sb.append(i == 0 ? "" : ",").append(list.getString(i));
		}
		return sb.toString();
	}

	@Test
	public void browsesFoldersUpToTheRootListAndOut() throws Exception {
		List browser = openBrowser("Fon uchun rasmlar");
		// Folders come before files. a.mp3 is in the folder but is not listed in this section.
		assertEquals("sub,b.png,c.png", rows(browser));
		Phone.select("sub");
		assertEquals(0, browser.size());
		Phone.press("Ortga");
		// Going back up selects the folder that was just left.
		assertEquals("sub", browser.getString(browser.getSelectedIndex()));
		Phone.press("Ortga");
		assertEquals("Xotira kartasi,photos,videos,music,themes,graphics,tones,recordings", rows(browser));
		// Index 1 is photos, the folder just left; the memory card row comes first.
		assertEquals(1, browser.getSelectedIndex());
		Phone.press("Ortga");
		assertEquals("Holat", Phone.title());

		openBrowser("Fon uchun rasmlar");
		// d.png is written while the browser is open. The listing stays cached until "Yangilash"
		// is pressed, even after leaving sub and coming back.
		image("c/photos/d.png", 10, 10);
		Phone.select("sub");
		Phone.press("Ortga");
		assertEquals("sub,b.png,c.png", rows(browser));
		Phone.press("Yangilash");
		assertEquals("sub,b.png,c.png,d.png", rows(browser));
		Phone.file("c/photos/d.png").delete();
		Phone.press("Yangilash");
		Phone.press("Bekor qilish");
		assertEquals("Holat", Phone.title());
		openBrowser("Fon uchun rasmlar");
		Phone.press("Asosiy menyu");
		assertEquals("Asosiy menyu", Phone.title());
	}

	@Test
	public void withTheCardRemovedTheRootListRowsOpenThePhoneFolders() throws Exception {
		FileBrowser browser = (FileBrowser) openBrowser("Fon uchun rasmlar");
		// Renaming the card's folder and calling rootChanged directly imitates taking the card
		// out.
		Phone.file("e").renameTo(Phone.file("e-out"));
		try {
			browser.rootChanged(FileSystemListener.ROOT_REMOVED, "e/");
			assertEquals("photos,videos,music,themes,graphics,tones,recordings", rows(browser));
			Phone.select("photos");
			assertEquals("sub,b.png,c.png", rows(browser));
			Phone.press("Ortga");
			assertEquals("photos", browser.getString(browser.getSelectedIndex()));
		} finally {
			Phone.file("e-out").renameTo(Phone.file("e"));
			browser.rootChanged(FileSystemListener.ROOT_ADDED, "e/");
		}
		assertEquals("Xotira kartasi,photos,videos,music,themes,graphics,tones,recordings", rows(browser));
		Phone.press("Bekor qilish");
	}

	@Test
	public void memoryFiguresUpdateWhileTheFormIsOpen() throws Exception {
		openBrowser("Fon uchun rasmlar");
		Phone.press("Xotira");
		String text = Phone.text();
		assertTrue(text, text.contains("Java xotirasi") && text.contains("Telefon xotirasi")
				&& text.contains("Chip xotirasi"));
		StringItem free = (StringItem) ((Form) Phone.current()).get(1);
		// The memory task rewrites the texts about once a second, so 1.5 s later the "x" has been
		// replaced.
		free.setText("x");
		Thread.sleep(1500);
		assertTrue(free.getText().endsWith("bayt)"));
		Phone.press("Ortga");
		// Once the form is left, the task ends its loop and clears the items, so an "x" set after
		// that stays.
		Thread.sleep(1500);
		assertNull(FileBrowser.getMemoryItems());
		free.setText("x");
		Thread.sleep(1500);
		assertEquals("x", free.getText());
	}

	@Test
	public void statusShowsPathSizeAndDate() throws Exception {
		List browser = openBrowser("Fon uchun rasmlar");
		mark(browser, "c.png");
		Phone.press("Holati");
		Form form = (Form) Phone.current();
		String text = ((StringItem) form.get(0)).getText();
		assertTrue(text, text.startsWith("Fayl:c.png\nYo'l: /c/photos/\nXotira:"));
		Phone.press("Ortga");
		mark(browser, "sub");
		Phone.press("Holati");
		form = (Form) Phone.current();
		assertEquals("sub", form.getTitle());
		assertTrue(((StringItem) form.get(0)).getText().startsWith("Papka:sub\nYo'l: /c/photos/"));
		// The empty folder sub reports 0 bytes.
		assertTrue(((StringItem) form.get(1)).getText().startsWith("Xotirasi:0bayt"));
		// The change time reads as two-digit day and month, a four-digit year, then hours and
		// minutes.
		assertTrue(((StringItem) form.get(2)).getText().matches("\nO'zgardi: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
		Phone.press("Ortga");
	}

	@Test
	public void fileMenuRenamesDeletesAndMakesFolders() throws Exception {
		image("c/photos/old.png", 5, 5);
		List browser = openBrowser("Fon uchun rasmlar");
		Phone.press("Yangilash");
		// old.png sorts last, so the last row is selected.
		browser.setSelectedIndex(rows(browser).split(",").length - 1, true);
		Phone.press("Fayl");
		Phone.select("Nomlash");
		TextBox name = (TextBox) Phone.current();
		assertEquals("old.png", name.getString());
		name.setString("new.png");
		Phone.press("Ha");
		assertTrue(Phone.file("c/photos/new.png").exists());
		assertEquals("sub,b.png,c.png,new.png", rows(browser));

		browser.setSelectedIndex(3, true);
		Phone.press("Fayl");
		Phone.select("O'chirish");
		assertEquals("Tasdiqlang", Phone.title());
		Phone.press("Ha");
		assertFalse(Phone.file("c/photos/new.png").exists());
		assertEquals("sub,b.png,c.png", rows(browser));

		// The same folder is made twice: the first time creates it and the second shows an alert.
		for (int i = 0; i < 2; i++) {
			Phone.press("Fayl");
			Phone.select("Papka nomi");
			((TextBox) Phone.current()).setString("made");
			Phone.press("Ha");
		}
		assertTrue(Phone.file("c/photos/made").isDirectory());
		assertTrue(((Alert) Phone.current()).getString().endsWith("Bunday papka mavjud!"));
		// The new folder sorts ahead of sub because folders come first.
		assertEquals("made,sub,b.png,c.png", rows(browser));
		Phone.press("OK");
		Phone.file("c/photos/made").delete();
		Phone.press("Yangilash");
	}

	@Test
	public void convertIsOfferedOnTheSvgAloneAndWritesAPngOfItsSize() throws Exception {
		FileOutputStream out = new FileOutputStream(Phone.file("c/photos/e.svg"));
		// The height is given as "48px", yet the PNG read back below is 48 high.
		out.write("<?xml version=\"1.0\"?><svg xmlns=\"http://www.w3.org/2000/svg\" width=\"64\" height=\"48px\"/>".getBytes());
		out.close();
		List browser = openBrowser("Fon uchun rasmlar");
		Phone.press("Yangilash");
		assertEquals("sub,b.png,c.png,e.svg", rows(browser));
		browser.setSelectedIndex(2, true);
		Phone.press("Fayl");
		// On c.png the file menu has three rows; the row names go into the failure message.
		assertEquals(rows((List) Phone.current()), 3, ((List) Phone.current()).size());
		Phone.press("Ortga");
		// A folder whose name ends in .svg also gets only three rows.
		Phone.file("c/photos/dir.svg").mkdir();
		Phone.press("Yangilash");
		mark(browser, "dir.svg");
		Phone.press("Fayl");
		assertEquals(3, ((List) Phone.current()).size());
		Phone.press("Ortga");
		assertSame(browser, Phone.current());
		Phone.file("c/photos/dir.svg").delete();
		Phone.press("Yangilash");
		browser.setSelectedIndex(3, true);
		Phone.press("Fayl");
		Phone.select("Konvertlash");
		// The conversion runs off the UI thread, so this polls up to five seconds for the browser
		// to return.
		for (int i = 0; i < 100 && Phone.current() != browser; i++) {
			Thread.sleep(50);
		}
		// e.png appears in the listing and the source e.svg is kept.
		assertEquals("sub,b.png,c.png,e.png,e.svg", rows(browser));
		BufferedImage png = ImageIO.read(Phone.file("c/photos/e.png"));
		assertEquals(64, png.getWidth());
		assertEquals(48, png.getHeight());
		browser.setSelectedIndex(1, true);
		Phone.press("Fayl");
		assertEquals(3, ((List) Phone.current()).size());
		Phone.press("Ortga");
		Phone.file("c/photos/e.svg").delete();
		Phone.file("c/photos/e.png").delete();
		Phone.press("Yangilash");
	}

	/** Picks the file in the browser opened from the section's first field; the field's text. */
	static String attach(String section, String file) {
		openBrowser(section);
		Phone.press("Yangilash");
		Phone.select(file);
		if (Phone.current() instanceof Form) {
			return ((TextField) ((Form) Phone.current()).get(0)).getString();
		}
		return Phone.title();
	}

	@Test
	public void warnsOfLargeAndFlashFilesOnlyWhileWarningsAreOn() throws Exception {
		// 3 << 19 is 1,572,864 bytes (1.5 MiB), which is large enough to warn where b.png is not.
		sized("c/photos/big.png", 3 << 19);
		sized("c/photos/clip.swf", 10);
		try {
			assertEquals("c/photos/b.png", attach("Fon uchun rasmlar", "b.png"));
			assertEquals("Ogohlantirish", attach("Fon uchun rasmlar", "big.png"));
			Phone.press("Bekor qilish");
			assertTrue(Phone.current() instanceof FileBrowser);
			assertEquals("Ogohlantirish", attach("Fon uchun rasmlar", "big.png"));
			Phone.press("Ochish");
			assertEquals("c/photos/big.png", ((TextField) ((Form) Phone.current()).get(0)).getString());

			// The flash file passes without a warning under "Fon uchun rasmlar" but warns under
			// "Boshqa fonlar".
			assertEquals("c/photos/clip.swf", attach("Fon uchun rasmlar", "clip.swf"));
			assertEquals("Ogohlantirish", attach("Boshqa fonlar", "clip.swf"));
			Phone.press("Ochish");
			assertEquals("c/photos/clip.swf", ((TextField) ((Form) Phone.current()).get(0)).getString());

			// The warning setting is static, so the finally block turns it back on for the other
			// tests.
			FileBrowser.setWarningsEnabled(false);
			assertEquals("c/photos/big.png", attach("Boshqa fonlar", "big.png"));
			assertEquals("c/photos/clip.swf", attach("Zastafka", "clip.swf"));
		} finally {
			FileBrowser.setWarningsEnabled(true);
			Phone.file("c/photos/big.png").delete();
			Phone.file("c/photos/clip.swf").delete();
		}
	}

	static javax.microedition.lcdui.Image loaded(ImageItem view, int width) throws InterruptedException {
		// Images load after the viewer opens, so this polls up to five seconds for an image of the
		// expected width.
		for (int i = 0; i < 100 && (view.getImage() == null || view.getImage().getWidth() != width); i++) {
			Thread.sleep(50);
		}
		assertEquals(width, view.getImage().getWidth());
		return view.getImage();
	}

	@Test
	public void viewerShowsImagesScaledToTheFormAndStepsRound() throws Exception {
		List browser = openBrowser("Fon uchun rasmlar");
		Phone.press("Yangilash");
		mark(browser, "b.png");
		Phone.press("Ko'rish");
		Form viewer = (Form) Phone.current();
		ImageItem view = (ImageItem) viewer.get(2);
		assertEquals("b.png", view.getLabel());
		// b.png is 300 by 100 and is scaled to the form's width with its ratio kept, so its height
		// is a third of that width.
		assertEquals(viewer.getWidth() / 3, loaded(view, viewer.getWidth()).getHeight());
		Phone.press(viewer.get(1), "Keyingi");
		assertEquals("c.png", view.getLabel());
		// c.png is only 40 wide and is shown at its own size.
		loaded(view, 40);
		// Stepping past c.png, the last image, wraps round to b.png, and stepping back from b.png
		// goes to c.png.
		Phone.press(viewer.get(1), "Keyingi");
		assertEquals("b.png", view.getLabel());
		loaded(view, viewer.getWidth());
		Phone.press(viewer.get(0), "Oldingi.");
		assertEquals("c.png", view.getLabel());
		loaded(view, 40);
		Phone.press("Ortga");
		assertSame(browser, Phone.current());
	}
}
