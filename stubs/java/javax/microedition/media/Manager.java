/*
 * Stand-in for the phone's media player (JSR-135), which MicroEmulator lacks: its own Manager
 * answers createPlayer(String) with null. This one takes its place (the stubs jar comes before
 * MicroEmulator's jars) with the one member the program calls.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

    private Manager() {
    }

    /**
     * A player for the file at the file:/// locator.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        return new FilePlayer(locator);
    }
}
