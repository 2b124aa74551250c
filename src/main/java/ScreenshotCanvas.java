/*
 * Lets the user build a colour for a TextField one channel at a time. The constructor reads the
 * channel values from the field's text. Each key press picks or steps a channel and then repaints.
 * paint draws a swatch, the hex code and the three values, with the selected channel marked. Fire
 * and the left soft key both go back to the screen that was current before.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Rang tanlagich: the colour chooser that "Qo'shish" opens on a "Ranglar" field. Left/Right
 * choose the channel R, G or B, Up/Down change it, Fire writes "#RRGGBB" into the field and the
 * left soft key goes back without a change.
 */
final class ScreenshotCanvas extends Canvas {

    /**
     * The left soft key's code on Nokia phones.
     */
    private static final int LEFT_SOFT_KEY = -6;
    private static final String[] channelNames = { "R", "G", "B" };

    private final NokiaThemeBuilder midlet;
    private final TextField field;
    private final Displayable previousScreen;
    /**
     * Red, green and blue, in the same order as channelNames; Up and Down keep each one between 0
     * and 255.
     */
    private final int[] channels = new int[3];
    private int channel;

    ScreenshotCanvas(NokiaThemeBuilder midlet, Item item, Displayable previousScreen) {
        this.midlet = midlet;
        // The item must be a TextField; any other Item makes this cast throw ClassCastException.
        this.field = (TextField) item;
        this.previousScreen = previousScreen;
        // Starts from the colour already in the field, else from black.
        String value = field.getString();
        // Only a seven-character value that starts with '#' is read, and anything else leaves the
        // colour black. For example, "#FF8000" parses to 0xFF8000, which gives red 255, green 128
        // and blue 0.
        if (value.length() == 7 && value.charAt(0) == '#') {
            // A value such as "#12G456" fails to parse before any channel is set, so all three
            // stay 0.
            try {
                int rgb = Integer.parseInt(value.substring(1), 16);
                channels[0] = (rgb >> 16) & 0xFF;
                channels[1] = (rgb >> 8) & 0xFF;
                channels[2] = rgb & 0xFF;
            } catch (NumberFormatException e) {
                // ignore
            }
        }
    }

    private String getColor() {
        // Setting bit 24 makes the hex string exactly seven digits long, so leading zeros are
        // kept; substring(1) then drops that extra '1'. For example, red 10, green 0 and blue 255
        // give 0x10A00FF, then "10A00FF", then "#0A00FF".
        String hex = Integer.toHexString(0x1000000 | (channels[0] << 16) | (channels[1] << 8)
                | channels[2]).toUpperCase();
        return "#" + hex.substring(1);
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        Font font = Font.getDefaultFont();
        int line = font.getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0);
        g.drawString(field.getLabel(), width / 2, 2, Graphics.HCENTER | Graphics.TOP);
        g.setColor(channels[0], channels[1], channels[2]);
        g.fillRect(10, line + 6, width - 20, height / 3);
        g.setColor(0);
        // drawRect covers one pixel more than its width, so width - 21 puts the outline's right
        // edge on the swatch's last column.
        g.drawRect(10, line + 6, width - 21, height / 3);
        int y = line + 12 + height / 3;
        g.drawString(getColor(), width / 2, y, Graphics.HCENTER | Graphics.TOP);
        y += line + 4;
        for (int i = 0; i < channels.length; i++) {
            String text = channelNames[i] + ": " + channels[i];
            if (i == channel) {
                text = "> " + text + " <";
            }
            g.drawString(text, width / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += line;
        }
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == LEFT_SOFT_KEY) {
            Display.getDisplay(midlet).setCurrent(previousScreen);
            return;
        }
        switch (getGameAction(keyCode)) {
        case LEFT:
            // Adding length - 1 before the modulo moves left with wrap-around and no negative
            // result: from 0 it gives (0 + 2) % 3 = 2, which is blue.
            channel = (channel + channels.length - 1) % channels.length;
            break;
        case RIGHT:
            channel = (channel + 1) % channels.length;
            break;
        case UP:
            channels[channel] = Math.min(255, channels[channel] + 1);
            break;
        case DOWN:
            channels[channel] = Math.max(0, channels[channel] - 1);
            break;
        case FIRE:
            // A field that takes digits only is typed into, so no colour is written there.
            if ((field.getConstraints() & TextField.CONSTRAINT_MASK) != TextField.NUMERIC) {
                String color = getColor();
                // In MIDP, setString throws IllegalArgumentException when the text is longer than
                // the maximum size, so the size is set to the colour's seven characters first.
                field.setMaxSize(color.length());
                field.setString(color);
            }
            Display.getDisplay(midlet).setCurrent(previousScreen);
            return;
        default:
            return;
        }
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        // Holding Up or Down keeps stepping the value by one on each repeat.
        keyPressed(keyCode);
    }
}
