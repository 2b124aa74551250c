/*
 * Starts the MIDlet and checks that the "Mana nimaga..." alert comes first and that "Ha" leads to
 * the four-row "Asosiy menyu", whose last row is "Dastur haqida".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsThroughTheWarningToTheMainMenu() throws Exception {
		Phone.start();
		assertTrue(Phone.current() instanceof Alert);
		assertEquals("Mana nimaga...", Phone.title());
		Phone.press("Ha");
		List menu = (List) Phone.current();
		assertEquals("Asosiy menyu", menu.getTitle());
		assertEquals(4, menu.size());
		assertEquals("Dastur haqida", menu.getString(3));
	}
}
