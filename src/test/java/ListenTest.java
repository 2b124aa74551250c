/*
 * Plays two tracks from the music folder through the browser's "Eshitish" audio player: a tagged
 * MP3 copied from the test resources and a silent WAV written by wav. It checks the tag texts,
 * volume, progress gauge, pause, stop, next and previous. It also checks that going back closes
 * the player. waitForTrack polls the track name item, because tracks change on the player's own
 * thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Phone;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class ListenTest {

	static void wav(String path, int frames) throws Exception {
		// The format is 8000 frames a second, 8-bit mono, so 20000 zero bytes make a 2.5 s track.
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames]), format, frames),
				AudioFileFormat.Type.WAVE, Phone.file(path));
	}

	static String text(Form form, int item) {
		return ((StringItem) form.get(item)).getText();
	}

	static void waitForTrack(Form player, String file) throws InterruptedException {
		for (int i = 0; i < 100 && !file.equals(text(player, 7)); i++) {
			Thread.sleep(50);
		}
		assertEquals(file, text(player, 7));
	}

	@Test
	public void playsTracksWithTheirTagsAndProgressAndGoesOnAtTheEnd() throws Exception {
		Phone.start();
		Files.copy(Paths.get("src/test/resources/tagged.mp3"), Phone.file("c/music/a.mp3").toPath());
		wav("c/music/b.wav", 20000);
		Phone.press("Ha");
		Phone.select("Yangi tema");
		Phone.select("Musiqalar");
		Phone.press(((Form) Phone.current()).get(0), "Qo'shish");
		List browser = (List) Phone.current();
		assertEquals("a.mp3", browser.getString(0));
		Phone.press("Eshitish");
		Form player = (Form) Phone.current();
		assertEquals("Audiopleer", player.getTitle());
		assertEquals("a.mp3", text(player, 7));
		assertEquals("Yulduz", text(player, 9));
		assertEquals("Bahor", text(player, 10));
		assertEquals("Qo'shiq", text(player, 11));
		assertEquals("Pauza", text(player, 3));
		Gauge volume = (Gauge) player.get(5);
		// Gauge.setValue does not notify the item state listener, so the listener is called by
		// hand.
		volume.setValue(30);
		((FileBrowser) browser).itemStateChanged(volume);
		assertEquals(30, ((VolumeControl) FileBrowser.getPlayer().getControl("VolumeControl")).getLevel());

		// When a.mp3 ends, the player moves on to b.wav by itself.
		waitForTrack(player, "b.wav");
		assertEquals("", text(player, 9));
		assertEquals("", player.get(9).getLabel());
		Gauge progress = (Gauge) player.get(4);
		for (int i = 0; i < 40 && !"0:1 / 0:2".equals(progress.getLabel()); i++) {
			Thread.sleep(50);
		}
		// The 2.5 s length is cut to whole seconds, so the maximum is 2 and the label shows "0:2".
		assertEquals(2, progress.getMaxValue());
		assertEquals(1, progress.getValue());
		assertEquals("0:1 / 0:2", progress.getLabel());

		// Item 3 toggles pause. A paused player drops to PREFETCHED and its media time stops;
		// pressing again starts it.
		Phone.press(player.get(3), "Bosish");
		assertEquals("Ko'rish", text(player, 3));
		assertEquals(Player.PREFETCHED, FileBrowser.getPlayer().getState());
		long paused = FileBrowser.getPlayer().getMediaTime();
		Thread.sleep(200);
		assertEquals(paused, FileBrowser.getPlayer().getMediaTime());
		Phone.press(player.get(3), "Bosish");
		assertEquals(Player.STARTED, FileBrowser.getPlayer().getState());
		// Item 2 stops the player, leaving it REALIZED.
		Phone.press(player.get(2), "Bosish");
		assertEquals(Player.REALIZED, FileBrowser.getPlayer().getState());

		Phone.press(player.get(1), "Keyingi");
		waitForTrack(player, "a.mp3");
		Phone.press(player.get(0), "Oldingi.");
		waitForTrack(player, "b.wav");
		Player last = FileBrowser.getPlayer();
		// Going back closes the last player and clears the shared reference, while the audio file
		// stays.
		Phone.press("Ortga");
		assertSame(browser, Phone.current());
		assertNull(FileBrowser.getPlayer());
		assertEquals(Player.CLOSED, last.getState());
		assertTrue(Phone.file("c/music/a.mp3").exists());
	}
}
