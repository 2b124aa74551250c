/*
 * Stand-in for the phone's audio device (JSR-135), which MicroEmulator lacks. It reads the file
 * through the phone's FileConnection, takes its length and tags from javax.sound (with the MP3
 * reader on the classpath) and plays silently on a clock: this machine has no sound card.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

final class FilePlayer implements Player, VolumeControl, MetaDataControl {

    private final String locator;
    private final Vector listeners = new Vector();
    private final Hashtable tags = new Hashtable();
    /** Delivers the listeners' events, in order, on a thread of its own. */
    private final Timer events = new Timer(true);
    private TimerTask endOfMedia;
    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    /** Media time in microseconds when last stopped, and the clock time it started at. */
    private long mediaTime;
    private long startedAt;
    private int level = 100;
    private boolean muted;

    FilePlayer(String locator) {
        this.locator = locator;
    }

    public synchronized void realize() throws MediaException {
        checkClosed();
        if (state != UNREALIZED) {
            return;
        }
        File copy = null;
        try {
            FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
            InputStream in = file.openInputStream();
            copy = File.createTempFile("player", locator.substring(locator.lastIndexOf('.')));
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            in.close();
            file.close();
            readFormat(copy);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        } finally {
            if (copy != null) {
                copy.delete();
            }
        }
        state = REALIZED;
    }

    private void readFormat(File file) throws IOException {
        AudioFileFormat format;
        try {
            format = AudioSystem.getAudioFileFormat(file);
        } catch (Exception unknown) {
            return;
        }
        Map properties = format.properties();
        if (properties.get("duration") != null) {
            duration = ((Long) properties.get("duration")).longValue();
        } else if (format.getFrameLength() > 0 && format.getFormat().getFrameRate() > 0) {
            duration = (long) (format.getFrameLength() * 1000000.0 / format.getFormat().getFrameRate());
        }
        String[] keys = { "author", "album", "title" };
        for (int i = 0; i < keys.length; i++) {
            if (properties.get(keys[i]) != null) {
                tags.put(keys[i], properties.get(keys[i]).toString());
            }
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (duration != TIME_UNKNOWN && mediaTime >= duration) {
            mediaTime = 0;
        }
        startedAt = System.currentTimeMillis();
        state = STARTED;
        post(PlayerListener.STARTED, new Long(mediaTime));
        if (duration != TIME_UNKNOWN) {
            endOfMedia = new TimerTask() {
                public void run() {
                    synchronized (FilePlayer.this) {
                        if (state != STARTED || endOfMedia != this) {
                            return;
                        }
                        mediaTime = duration;
                        state = PREFETCHED;
                    }
                    deliver(PlayerListener.END_OF_MEDIA, new Long(duration));
                }
            };
            events.schedule(endOfMedia, (duration - mediaTime) / 1000);
        }
    }

    public synchronized void stop() throws MediaException {
        checkClosed();
        if (state == STARTED) {
            mediaTime = getMediaTime();
            state = PREFETCHED;
            if (endOfMedia != null) {
                endOfMedia.cancel();
                endOfMedia = null;
            }
            post(PlayerListener.STOPPED, new Long(mediaTime));
        }
    }

    public synchronized void deallocate() {
        checkClosed();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
                // stop throws only when closed
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        if (endOfMedia != null) {
            endOfMedia.cancel();
        }
        state = CLOSED;
        post(PlayerListener.CLOSED, null);
        events.schedule(new TimerTask() {
            public void run() {
                events.cancel();
            }
        }, 0);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkClosed();
        mediaTime = Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
        if (state == STARTED) {
            stop();
            start();
        }
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        checkClosed();
        long time = mediaTime;
        if (state == STARTED) {
            time += (System.currentTimeMillis() - startedAt) * 1000;
        }
        return duration == TIME_UNKNOWN ? time : Math.min(time, duration);
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        checkClosed();
        return duration;
    }

    public String getContentType() {
        checkClosed();
        return locator.toLowerCase().endsWith(".wav") ? "audio/x-wav" : "audio/mpeg";
    }

    /**
     * The count is ignored in this stub, so each start plays once to END_OF_MEDIA; in JSR-135 the
     * player repeats the media count times, and -1 loops until stopped.
     */
    public void setLoopCount(int count) {
        checkClosed();
    }

    public void addPlayerListener(PlayerListener playerListener) {
        checkClosed();
        if (playerListener != null) {
            listeners.addElement(playerListener);
        }
    }

    public void removePlayerListener(PlayerListener playerListener) {
        checkClosed();
        listeners.removeElement(playerListener);
    }

    public Control[] getControls() {
        checkClosed();
        return new Control[] { this };
    }

    public Control getControl(String controlType) {
        checkClosed();
        String name = controlType.substring(controlType.lastIndexOf('.') + 1);
        return name.equals("VolumeControl") || name.equals("MetaDataControl") ? this : null;
    }

    /** The tag's value, or null when the file has none (as JSR-135 answers an unavailable value). */
    public String getKeyValue(String key) {
        return (String) tags.get(key);
    }

    /**
     * Muting and setLevel only store values here and send no VOLUME_CHANGED event, which JSR-135
     * delivers to the player's listeners when the volume state changes.
     */
    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int newLevel) {
        level = Math.max(0, Math.min(100, newLevel));
        return level;
    }

    public int getLevel() {
        return level;
    }

    private void checkClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    private void post(final String event, final Object data) {
        events.schedule(new TimerTask() {
            public void run() {
                deliver(event, data);
            }
        }, 0);
    }

    private void deliver(String event, Object data) {
        Vector copy = (Vector) listeners.clone();
        for (int i = 0; i < copy.size(); i++) {
            ((PlayerListener) copy.elementAt(i)).playerUpdate(this, event, data);
        }
    }
}
