/*
 * Works the "Yangi tema" sections on one MIDlet started once for the class, with pictures and
 * sounds placed in c/photos and c/music beforehand. The tests cover attaching and clearing files,
 * picking colours by keys on the ScreenshotCanvas, the preview screenshot and the spare menu
 * icons. They also save a theme as a .nth zip whose entries and theme_descriptor.xml are checked.
 * All tests share the running MIDlet and the files it writes, so each one first calls
 * NokiaThemeBuilder.returnToMain before walking from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Phone;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ThemeTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		// Phone.start starts the MIDlet only while none runs in this JVM, so an earlier test
		// class's MIDlet would be reused.
		Phone.start();
		Phone.press("Ha");
		// The sizes matter later: bg.jpg must come out 50 wide when copied as is, wall.png 30
		// wide, and icon.png 16 wide once set as a spare icon.
		FileBrowserTest.image("c/photos/wall.png", 30, 20);
		FileBrowserTest.image("c/photos/bg.jpg", 50, 40);
		FileBrowserTest.image("c/photos/icon.png", 16, 16);
		FileBrowserTest.sized("c/music/ring.mp3", 300);
		FileBrowserTest.sized("c/music/beep.wav", 200);
	}

	/** The section's "Holat" form, opened from "Yangi tema". */
	static Form section(String title) {
		NokiaThemeBuilder.returnToMain();
		Phone.select("Yangi tema");
		Phone.select(title);
		return (Form) Phone.current();
	}

	/**
	 * The named file must be in the folder the browser opens on, pictures in c/photos and sounds
	 * in c/music. The form must be current again afterwards.
	 */
	static TextField attach(Form form, int field, String file) {
		Phone.press(form.get(field), "Qo'shish");
		Phone.select(file);
		assertSame(form, Phone.current());
		return (TextField) form.get(field);
	}

	@Test
	public void everySectionOpensAndReturns() {
		NokiaThemeBuilder.returnToMain();
		Phone.select("Yangi tema");
		List list = (List) Phone.current();
		// Row 0 is the spare icon screen with its own title, and rows 1 to 27 are section forms
		// titled "Holat", so the loop starts at 1.
		assertEquals(28, list.size());
		for (int i = 1; i < list.size(); i++) {
			Phone.select(i);
			assertEquals("Holat", Phone.title());
			Phone.press("Ortga");
			assertSame(list, Phone.current());
		}
		Phone.select(0);
		assertEquals("Asosiy menyuni zahiradagi rasmchalari", Phone.title());
		// The first "Ortga" leaves the icon screen for the list, and the second leaves the list
		// for the main menu.
		Phone.press("Ortga");
		Phone.press("Ortga");
		assertEquals("Asosiy menyu", Phone.title());
	}

	@Test
	public void imagesAndSoundsAreAttachedAndCleared() {
		Form form = section("Fon uchun rasmlar");
		TextField field = attach(form, 0, "wall.png");
		assertEquals("c/photos/wall.png", field.getString());
		// Opening the browser again highlights the attached file.
		Phone.press(field, "Qo'shish");
		List browser = (List) Phone.current();
		assertEquals("wall.png", browser.getString(browser.getSelectedIndex()));
		Phone.press("Bekor qilish");
		// "Tozalash" empties the field and drops itself from the item, so it is offered only while
		// something is attached.
		Phone.press(field, "Tozalash");
		assertEquals("", field.getString());
		assertFalse(Phone.has(field, "Tozalash"));

		assertEquals("c/music/ring.mp3", attach(section("Musiqalar"), 0, "ring.mp3").getString());
		form = section("Yoqishga");
		assertEquals("Signal", form.get(2).getLabel());
		assertEquals("c/music/beep.wav", attach(form, 2, "beep.wav").getString());
		// The attachments are cleared so that nothing from this test adds to the exact entry list
		// the saving test expects.
		Phone.press(form.get(2), "Tozalash");
		Phone.press(section("Musiqalar").get(0), "Tozalash");
	}

	@Test
	public void colourIsChosenOnTheCanvas() {
		Form form = section("Ranglar");
		TextField field = (TextField) form.get(0);
		Phone.press(field, "Qo'shish");
		assertTrue(Phone.current() instanceof ScreenshotCanvas);
		// Raw key codes move the canvas; FIRE then writes the chosen colour into the field, here
		// #010201.
		int[] keys = { -4, -1, -1, -4, -2, -3, -3, -1, -3, -1 };
		for (int i = 0; i < keys.length; i++) {
			Phone.key(keys[i]);
		}
		Phone.key(Phone.FIRE);
		assertSame(form, Phone.current());
		assertEquals("#010201", field.getString());
		// The left soft key leaves the canvas without taking a colour, so the field keeps #010201.
		Phone.press(field, "Qo'shish");
		Phone.key(-1);
		Phone.key(Phone.LEFT_SOFT);
		assertSame(form, Phone.current());
		assertEquals("#010201", field.getString());
		Phone.press(field, "Qo'shish");
		// This key and FIRE change only the first pair, from 01 to 00.
		Phone.key(-2);
		Phone.key(Phone.FIRE);
		assertEquals("#000201", field.getString());

		form = section("Yoqishga");
		TextField duration = (TextField) form.get(3);
		// The duration field takes no colour from the canvas: it stays empty and is typed into
		// directly as a NUMERIC field.
		Phone.press(duration, "Qo'shish");
		Phone.key(-1);
		Phone.key(Phone.FIRE);
		assertSame(form, Phone.current());
		assertEquals("", duration.getString());
		duration.setString("1500");
		assertEquals(TextField.NUMERIC, duration.getConstraints());
	}

	@Test
	public void screenshotShowsWhereTheElementGoes() {
		Form form = section("Kalendar foni");
		Phone.press(form.get(11), "Ko'rish");
		assertEquals("Skrenshot", Phone.title());
		ImageItem shot = (ImageItem) ((Form) Phone.current()).get(0);
		assertEquals("Dekabr", shot.getLabel());
		assertEquals(176, shot.getImage().getWidth());
		Phone.press("Ortga");
		assertSame(form, Phone.current());
		// Sound items such as "Signal" offer no "Ko'rish".
		assertFalse(Phone.has(section("Yoqishga").get(2), "Ko'rish"));
	}

	@Test
	public void spareIconIsReplacedAndRestored() {
		NokiaThemeBuilder.returnToMain();
		Phone.select("Yangi tema");
		Phone.select(0);
		ImageItem icon = (ImageItem) Phone.item("Xarita");
		Phone.press(icon, "Qo'shish");
		Phone.select("icon.png");
		assertEquals(16, icon.getImage().getWidth());
		// Slot 0 of getIconPaths belongs to "Xarita". "Tozalash" resets both the shown image and
		// this path to null.
		assertEquals("c/photos/icon.png", NokiaThemeBuilder.getIconPaths()[0]);
		Phone.press(icon, "Tozalash");
		assertNull(icon.getImage());
		assertNull(NokiaThemeBuilder.getIconPaths()[0]);
		assertFalse(Phone.has(icon, "Tozalash"));
	}

	/** "Saqlash" on the list, with this name. */
	static void save(String name) {
		NokiaThemeBuilder.returnToMain();
		Phone.select("Yangi tema");
		Phone.press("Saqlash");
		((TextBox) Phone.current()).setString(name);
		Phone.press("\u041e\u041a");
	}

	/** The text of the result form, once the theme is written. */
	static String written() throws Exception {
		Phone.waitFor("Saqlashda");
		// Polls for up to 200 × 100 ms, that is 20 seconds, for "Chiqish", which appears once
		// writing is done.
		for (int i = 0; i < 200 && !Phone.has(Phone.current(), "Chiqish"); i++) {
			Thread.sleep(100);
		}
		assertTrue(Phone.has(Phone.current(), "Ortga"));
		return Phone.text();
	}

	static Element descriptor(ZipFile zip) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With this feature off, the parser does not load a DTD the DOCTYPE might name, yet the
		// doctype's name can still be read.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("theme_descriptor.xml")));
		assertEquals("theme", document.getDoctype().getName());
		return document.getDocumentElement();
	}

	/**
	 * Counts among all descendants, not only direct children, and gives null when there are no
	 * more than index matches.
	 */
	static Element child(Element parent, String name, int index) {
		return (Element) parent.getElementsByTagName(name).item(index);
	}

	static java.util.List<String> entries(ZipFile zip) {
		java.util.List<String> names = new ArrayList<String>();
		for (ZipEntry entry : Collections.list(zip.entries())) {
			names.add(entry.getName());
		}
		// Sorted so the comparison does not depend on the archive's entry order.
		Collections.sort(names);
		return names;
	}

	@Test
	public void themeIsSavedAsAnArchiveWithItsDescriptor() throws Exception {
		attach(section("Fon uchun rasmlar"), 0, "wall.png");
		attach(section("Boshqa fonlar"), 1, "bg.jpg");
		attach(section("Musiqalar"), 0, "ring.mp3");
		attach(section("Sobsheniya"), 0, "icon.png");
		// Item 14 of "Ranglar", with the canvas keys below, yields #010000, which ends up as
		// forms_unselected_font_color.
		Phone.press(section("Ranglar").get(14), "Qo'shish");
		Phone.key(-1);
		Phone.key(Phone.FIRE);
		((TextField) section("O'chirishga").get(3)).setString("700");
		NokiaThemeBuilder.returnToMain();
		Phone.select("Yangi tema");
		Phone.select(0);
		Phone.press(Phone.item("Xarita"), "Qo'shish");
		Phone.select("icon.png");

		// An empty name leaves the "Tema nomi" box open, and "Bekor qilish" returns to the section
		// list.
		save("");
		assertEquals("Tema nomi", Phone.title());
		Phone.press("Bekor qilish");
		assertEquals("Yangi tema", Phone.title());

		save("Bahor");
		String text = written();
		assertTrue(text, text.contains("wall.png (") && text.contains("ring.mp3 (") && text.contains("Tema:Bahor.nth ("));
		Phone.press("Ortga");
		assertEquals("Asosiy menyu", Phone.title());

		ZipFile zip = new ZipFile(Phone.file("c/themes/Bahor.nth"));
		// transparent.png is added without being attached, and serves the idle status and softkey
		// areas. icon.png is stored once, though both the messages and maps items use it.
		assertEquals("[bg.jpg, icon.png, ring.mp3, theme_descriptor.xml, transparent.png, wall.png]",
				entries(zip).toString());
		Element theme = descriptor(zip);
		assertEquals("Bahor", theme.getAttribute("name"));
		assertEquals("wall.png", child(theme, "wallpaper", 0).getAttribute("main_display_graphics"));
		// Only the main display wallpaper was set, so no second display attribute is written;
		// likewise no screensaver element follows.
		assertFalse(child(theme, "wallpaper", 0).hasAttribute("second_display_graphics"));
		Element background = child(theme, "background", 0);
		assertEquals("bg.jpg", background.getAttribute("main_default_bg"));
		assertEquals("transparent.png", background.getAttribute("idle_status_area_bg"));
		assertEquals("transparent.png", background.getAttribute("idle_softkey_area_bg"));
		assertEquals("ring.mp3", child(theme, "tones", 0).getAttribute("ringtone"));
		assertEquals("#010000", child(theme, "colors", 0).getAttribute("forms_unselected_font_color"));
		assertEquals("main", child(theme, "colors", 0).getAttribute("display"));
		assertEquals("700", child(theme, "shutdown", 0).getAttribute("duration"));
		assertEquals(0, theme.getElementsByTagName("screensaver").getLength());
		NodeList items = theme.getElementsByTagName("menu_item");
		assertEquals(2, items.getLength());
		assertEquals("messages", ((Element) items.item(0)).getAttribute("item_id"));
		assertEquals("icon.png", ((Element) items.item(0)).getAttribute("grid_view_icon"));
		assertEquals("maps", ((Element) items.item(1)).getAttribute("item_id"));
		assertEquals("icon.png", ((Element) items.item(1)).getAttribute("animating_grid"));
		// With the settings flag still off, the background is copied unchanged, 50 pixels wide.
		assertEquals(50, ImageIO.read(zip.getInputStream(zip.getEntry("bg.jpg"))).getWidth());
		zip.close();

		save("Bahor");
		assertTrue(((Alert) Phone.current()).getString().endsWith("Almashtirib saqlaysizmi?"));
		Phone.press("Bekor qilish");
		assertEquals("Yangi tema", Phone.title());
		File theme1 = Phone.file("c/themes/Bahor.nth");
		theme1.setLastModified(0);

		NokiaThemeBuilder.returnToMain();
		Phone.select("Sozlamalar");
		((ChoiceGroup) ((Form) Phone.current()).get(4)).setSelectedIndex(0, true);
		Phone.press("Saqlash");
		save("Bahor");
		Phone.press("\u041e\u041a");
		written();
		assertTrue(theme1.lastModified() > 0);
		zip = new ZipFile(theme1);
		assertEquals("[bg.png, icon.png, ring.mp3, theme_descriptor.xml, transparent.png, wall.png]",
				entries(zip).toString());
		assertEquals("bg.png", child(descriptor(zip), "background", 0).getAttribute("main_default_bg"));
		assertEquals(176, ImageIO.read(zip.getInputStream(zip.getEntry("bg.png"))).getWidth());
		assertEquals(220, ImageIO.read(zip.getInputStream(zip.getEntry("bg.png"))).getHeight());
		assertEquals(30, ImageIO.read(zip.getInputStream(zip.getEntry("wall.png"))).getWidth());
		zip.close();
		// The source pictures are left as they were: no scaled bg.png is written into c/photos.
		String[] photos = Phone.file("c/photos").list();
		Arrays.sort(photos);
		assertEquals("[bg.jpg, icon.png, wall.png]", Arrays.toString(photos));
	}
}
