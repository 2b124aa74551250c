/*
 * Stand-in for JSR-135's MetaDataControl, which MicroEmulator lacks: only the member the program
 * calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MetaDataControl extends Control {

    String getKeyValue(String key);
}
