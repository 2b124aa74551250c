/*
 * Drives the settings screen reached from "Sozlamalar" and checks that its choices outlive an
 * exit. Each folder field is changed by opening a folder browser and confirming with a command.
 * Pressing "Saqlash" writes a settings store and a file-system cache store. After "Chiqish" and a
 * restart from freshly loaded classes, the choice flags come back and the picture list still shows
 * the cached listing until "Yangilash" is pressed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Phone;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest {

	/**
	 * Opens the folder browser from the labelled field, fires the given command on the browser and
	 * returns the field's text afterwards.
	 */
	static String pick(String field, String command) {
		Phone.press(Phone.item(field), "O'zgartirish");
		Phone.press(command);
		return ((TextField) Phone.item(field)).getString();
	}

	/**
	 * Must start on the main menu, since select casts the current screen to a List. It opens the
	 * "Fon uchun rasmlar" form and fires "Qo'shish" on its first item, which shows the browser
	 * list.
	 */
	static List openBrowser() {
		Phone.select("Yangi tema");
		Phone.select("Fon uchun rasmlar");
		Phone.press(((Form) Phone.current()).get(0), "Qo'shish");
		return (List) Phone.current();
	}

	static boolean[] flags() {
		// The array must be at least as long as the group, or MIDP's getSelectedFlags throws
		// IllegalArgumentException.
		boolean[] flags = new boolean[3];
		((ChoiceGroup) ((Form) Phone.current()).get(4)).getSelectedFlags(flags);
		return flags;
	}

	@Test
	public void foldersArePickedAndFlagsAndCacheOutliveTheExit() throws Exception {
		// Kept so that the MIDlet running after "Chiqish" can be compared with it.
		MIDlet first = Phone.start();
		Phone.file("c/photos/sub").mkdir();
		FileBrowserTest.image("c/photos/a.png", 4, 4);
		Phone.press("Ha");
		Phone.select("Sozlamalar");
		pick("Rasm", "Bekor qilish");
		Phone.press("Ortga");
		// The new folder sub is listed ahead of the file a.png.
		assertEquals("sub,a.png", FileBrowserTest.rows(openBrowser()));
		Phone.press("Asosiy menyu");
		Phone.select("Sozlamalar");
		assertEquals("c/photos/sub/", pick("Rasm", "Ko'rsatilgan papka"));
		assertEquals("file:///c/photos/sub/", FileBrowser.photosDir);
		// "Hozirgi papka" takes the folder being shown, c/music/.
		assertEquals("c/music/", pick("Musiqa fayllari", "Hozirgi papka"));
		Phone.press(Phone.item("файлов тем"), "O'zgartirish");
		Phone.press("Ortga");
		Phone.select(0);
		Phone.press("Ortga");
		assertEquals("Xotira kartasi,photos,videos,music,themes,graphics,tones,recordings",
				FileBrowserTest.rows((List) Phone.current()));
		((List) Phone.current()).setSelectedIndex(6, true);
		// Row 6 of the root list counts from "Xotira kartasi" at 0 through photos, videos, music,
		// themes and graphics to tones, which becomes the theme folder.
		Phone.press("Ko'rsatilgan papka");
		assertEquals("c/tones/", ((TextField) Phone.item("файлов тем")).getString());
		assertEquals("file:///c/tones/", FileBrowser.themeDir);
		Phone.press(Phone.item("Rasm"), "O'zgartirish");
		Phone.press("Ortga");
		// "Ortga" climbs from c/photos/sub/ to c/photos/, and that is the folder taken.
		Phone.press("Hozirgi papka");
		assertEquals("c/photos/", ((TextField) Phone.item("Rasm")).getString());

		ChoiceGroup choices = (ChoiceGroup) ((Form) Phone.current()).get(4);
		// Flag 0 is set, flag 2 is cleared and flag 1 keeps its default, which gives true, true,
		// false after the restart.
		choices.setSelectedIndex(0, true);
		choices.setSelectedIndex(2, false);
		Phone.press("Saqlash");
		assertEquals("Ogohlantirish", Phone.title());
		assertTrue(Phone.file("../suite-null/NTB_Settings_v2.0.rs").exists());
		assertTrue(Phone.file("../suite-null/NTB_FilSystem_Cache_v2.0.rs").exists());

		Phone.press("OK");
		// b.png arrives after the cache was saved, so only "Yangilash" in this session shows it to
		// the browser.
		FileBrowserTest.image("c/photos/b.png", 4, 4);
		openBrowser();
		Phone.press("Yangilash");
		Phone.press("Asosiy menyu");
		Phone.press("Chiqish");
		assertNotSame(first, MIDletBridge.getCurrentMIDlet());

		// c.png is written while no MIDlet runs, so after the restart the cached listing still
		// ends at b.png until "Yangilash".
		FileBrowserTest.image("c/photos/c.png", 4, 4);
		Phone.restart();
		Phone.press("Ha");
		Phone.select("Sozlamalar");
		assertArrayEquals(new boolean[] { true, true, false }, flags());
		Phone.press("Ortga");
		List browser = openBrowser();
		assertEquals("sub,a.png,b.png", FileBrowserTest.rows(browser));
		Phone.press("Yangilash");
		assertEquals("sub,a.png,b.png,c.png", FileBrowserTest.rows(browser));
	}
}
