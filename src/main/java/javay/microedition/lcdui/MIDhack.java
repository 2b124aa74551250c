package javay.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * MIDletнинг бош синфи: the program's MIDlet base. Its users call only MIDlet's own members.
 */
public abstract class MIDhack extends MIDlet {
}
