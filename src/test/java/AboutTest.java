/*
 * Checks the about screen's version check against a local HTTP server. portal() serves files from
 * a temporary folder and points the phone's HTTP proxy at that server. checkVersion writes the
 * version file, runs the check and returns the title of the form it ends on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Phone;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class AboutTest {

	static HttpServer portal;
	static File data;

	/** The portal stand-in on a free port, reached as the phone's HTTP proxy. */
	static HttpServer portal(File reports) throws Exception {
		data = Files.createTempDirectory("portal").toFile();
		// newerVersionLeadsToTheChangeList puts the change list file in this folder.
		new File(data, "project").mkdir();
		// Port 0 lets the system choose the port; the real port is read back from the server's
		// address below.
		HttpServer server = stubs.PortalServer.start(0, data, reports);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	@BeforeClass
	public static void startPhone() throws Exception {
		portal = portal(null);
		Phone.start();
		Phone.press("Ha");
	}

	@AfterClass
	public static void stopPortal() {
		portal.stop(0);
	}

	static String checkVersion(String newest) throws Exception {
		File version = new File(data, "NokiaThemeBuilder");
		// null deletes the version file, which is the case expected to end on the "Xato" form.
		if (newest == null) {
			version.delete();
		} else {
			Files.write(version.toPath(), newest.getBytes());
		}
		NokiaThemeBuilder.returnToMain();
		Phone.select("Dastur haqida");
		Object about = Phone.current();
		Phone.press("Yangilash");
		// The check runs on its own thread, so this polls up to 100 times at 50 ms, about five
		// seconds, for a Form other than the about screen.
		for (int i = 0; i < 100 && !(Phone.current() instanceof Form && Phone.current() != about); i++) {
			Thread.sleep(50);
		}
		return Phone.title();
	}

	@Test
	public void newerVersionLeadsToTheChangeList() throws Exception {
		Files.write(new File(data, "project/NokiaThemeBuilder").toPath(), "2.1: tezroq".getBytes());
		assertEquals("Yangi versiya", checkVersion("2.1\n"));
		assertTrue(Phone.text(), Phone.text().contains("Hozirgi versiya:2.0\nServerda: 2.1"));
		Phone.press("O'zgarishlar ro'yxati");
		Form changes = (Form) Phone.waitFor("O'zgarish");
		assertEquals("2.1: tezroq", ((StringItem) changes.get(0)).getText());
		assertEquals("Yuklangan manzilga o'tish", ((StringItem) changes.get(1)).getText());
		Phone.press("Ortga");
		assertEquals("Asosiy menyu", Phone.title());
	}

	@Test
	public void sameUnknownAndMissingVersionsAreTold() throws Exception {
		// The phone reports version 2.0. "2.0" gives "O'zgarishsiz", the text "null" gives
		// "G'alati", and a missing file gives "Xato".
		assertEquals("O'zgarishsiz", checkVersion("2.0"));
		Phone.press("Ortga");
		assertEquals("Asosiy menyu", Phone.title());
		assertEquals("G'alati", checkVersion("null"));
		assertEquals("Xato", checkVersion(null));
		assertTrue(Phone.text().contains("Serverga ulanib bo'lmadi"));
	}
}
