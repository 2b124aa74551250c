/*
 * Part of the stand-in for the phone's item menu (see org.microemu.device.j2se.ui.J2SEFormUI):
 * MicroEmulator 2.0.4 never offers the commands that a form's items carry. It sits in lcdui's
 * package to reach them.
 */
package javax.microedition.lcdui;

import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.MIDletBridge;

public final class ItemMenu {

    private ItemMenu() {
    }

    /**
     * A command for each command of each of the form's items, named "<item>: <command>"; firing
     * one reaches the item's listener with the item's own command.
     */
    public static Vector commandsOf(Form form) {
        Vector result = new Vector();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            String name = item.getLabel();
            if ((name == null || name.length() == 0) && item instanceof StringItem) {
                name = ((StringItem) item).getText();
            }
            if (name == null || name.length() == 0) {
                name = "#" + (i + 1);
            }
            Vector commands = (Vector) item.commands.clone();
            // The emulator's setDefaultCommand does not add the command to the item, as it should.
            if (item.defaultCommand != null && !commands.contains(item.defaultCommand)) {
                commands.addElement(item.defaultCommand);
            }
            for (int j = 0; j < commands.size(); j++) {
                Command command = (Command) commands.elementAt(j);
                result.addElement(new ItemCommand(name + ": " + command.getLabel(), command, item).ui);
            }
        }
        return result;
    }

    /**
     * Called as the form is hidden. The emulator shows a form again by hiding it once more when it
     * is still the current screen, as after an item command (see getFocusedItem), and leaves it with
     * no focused item, on which its keys fail; the focus is set again once the hiding is done.
     */
    public static void hidden(final Form form) {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        if (display.getCurrent() == form) {
            display.callSerially(new Runnable() {
                public void run() {
                    form.showNotify();
                    form.repaint();
                }
            });
        }
    }

    private static final class ItemCommand extends Command {

        private final Command original;
        private final Item item;

        ItemCommand(String label, Command original, Item item) {
            super(label, Command.ITEM, original.getPriority());
            this.original = original;
            this.item = item;
        }

        boolean isRegularCommand() {
            return false;
        }

        /**
         * The emulator's own menu shows the form again through its event queue, after the command
         * has run; the form is made current at once, as a phone's options menu leaves it, since
         * the program asks the display which screen it is on.
         */
        Item getFocusedItem() {
            try {
                Field current = Display.class.getDeclaredField("current");
                current.setAccessible(true);
                current.set(Display.getDisplay(MIDletBridge.getCurrentMIDlet()), item.owner);
            } catch (Exception e) {
                throw new IllegalStateException(e.toString());
            }
            return item;
        }

        Command getOriginalCommand() {
            return original;
        }
    }
}
