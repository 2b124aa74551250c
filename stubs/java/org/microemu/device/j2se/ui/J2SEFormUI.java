/*
 * Stand-in for the phone's item menu, which MicroEmulator 2.0.4 lacks: its forms never offer the
 * commands that their items carry ("Qo'shish" on a field, "<<" on a button). This class takes the
 * place of the emulator's own J2SEFormUI (the stubs jar comes before MicroEmulator's jars) and puts
 * every item's commands on the soft keys and their menu beside the form's own.
 */
package org.microemu.device.j2se.ui;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemMenu;

import org.microemu.MIDletBridge;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.impl.ui.DisplayableImplUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.FormUI;

public class J2SEFormUI extends DisplayableImplUI implements FormUI {

    public J2SEFormUI(Form form) {
        super(form);
    }

    public void showNotify() {
        super.showNotify();
        offerItemCommands();
    }

    public void hideNotify() {
        super.hideNotify();
        ItemMenu.hidden((Form) displayable);
    }

    public void addCommandUI(CommandUI cmd) {
        super.addCommandUI(cmd);
        if (displayable.isShown()) {
            offerItemCommands();
        }
    }

    public void removeCommandUI(CommandUI cmd) {
        super.removeCommandUI(cmd);
        if (displayable.isShown()) {
            offerItemCommands();
        }
    }

    private void offerItemCommands() {
        Vector commands = new Vector(getCommandsUI());
        commands.addAll(ItemMenu.commandsOf((Form) displayable));
        CommandManager.getInstance().updateCommands(commands);
        MIDletBridge.getMIDletAccess().getDisplayAccess().repaint();
    }

    public int append(Image img) {
        return 0;
    }

    public int append(Item item) {
        return 0;
    }

    public int append(String str) {
        return 0;
    }

    public void delete(int itemNum) {
    }

    public void deleteAll() {
    }

    public void insert(int itemNum, Item item) {
    }

    public void set(int itemNum, Item item) {
    }
}
