import javax.microedition.lcdui.Gauge;
import javax.microedition.media.Player;

/**
 * Shows the playing track's progress on the player form, about twice a second, until another
 * track starts or the player is closed.
 */
final class PlayerWatchTask implements Runnable {

	public final void run() {
		Player player = FileBrowser.getPlayer();
		Gauge gauge = FileBrowser.getProgressGauge();
		try {
			while (player != null && player == FileBrowser.getPlayer()
					&& player.getState() != Player.CLOSED) {
				long duration = player.getDuration();
				long time = player.getMediaTime();
				if (duration != Player.TIME_UNKNOWN) {
					gauge.setMaxValue(Math.max(1, (int) (duration / 1000000L)));
				}
				gauge.setValue((int) (time / 1000000L));
				gauge.setLabel(new StringBuffer().append(FileBrowser.formatDuration(time))
						.append(" / ").append(FileBrowser.formatDuration(duration)).toString());
				Thread.sleep(500);
			}
		} catch (Throwable closed) {
			// The player was closed between the check and the reading.
		}
	}
}
