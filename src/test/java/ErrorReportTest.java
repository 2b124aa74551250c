/*
 * Follows a failing image load through the error form and the report sender. A broken.png that
 * holds plain text makes the load throw IOException. The report then goes to the local HTTP
 * server, which writes it to a temporary file. A second send after the server stops shows the
 * failure alert and leads back to the error form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Phone;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ErrorReportTest {

	@Test
	public void caughtErrorIsShownAndItsReportSent() throws Exception {
		File reports = File.createTempFile("reports", ".txt");
		HttpServer portal = AboutTest.portal(reports);
		Phone.start();
		Files.write(Phone.file("c/photos/broken.png").toPath(), "no image".getBytes());
		Phone.press("Ha");
		Phone.select("Yangi tema");
		Phone.select(0);
		Phone.press(Phone.item("Xarita"), "Qo'shish");
		Phone.select("broken.png");

		Form error = (Form) Phone.current();
		assertEquals("Xato", error.getTitle());
		// The second item of the error form is the one that starts the report.
		Item send = error.get(1);
		Phone.press(send, "Ha");
		TextBox report = (TextBox) Phone.current();
		assertEquals("Xisobot teksti", report.getTitle());
		assertTrue(report.getString(), report.getString().startsWith("Xato teksti:java.io.IOException"));
		Phone.press("OK");
		assertEquals("Jo'natildi!", ((Alert) Phone.current()).getString());
		String sent = new String(Files.readAllBytes(reports.toPath()), "UTF-8");
		assertTrue(sent, sent.startsWith("project: NokiaThemeBuilder\nerror_msg: java.io.IOException"));
		assertTrue(sent, sent.contains("\nplatform: MicroEmulator"));

		// After a successful send, OK returns to the report text, so the same report can be sent
		// again.
		Phone.press("OK");
		assertEquals(report, Phone.current());
		portal.stop(0);
		Phone.press("OK");
		assertTrue(((Alert) Phone.current()).getString().startsWith("Bo'lmadi!"));
		Phone.press("OK");
		assertEquals(error, Phone.current());
	}
}
