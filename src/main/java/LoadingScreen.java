/*
 * Full-screen splash canvas that draws the MIDlet name and version from its descriptor, optional
 * background and logo images and, while loading, a bar of vertical lines that bounce back and
 * forth. All state is static and filled by the private constructor through getInstance. start runs
 * the instance on a new thread that repaints every 10 ms, and each paint moves every line one
 * pixel. stop clears the running flag, draws one last frame without the bar and drops the
 * instance, so a later start builds a new one from the stored MIDlet and images.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Splash экрани
 */
public final class LoadingScreen extends Canvas implements Runnable {

    private static MIDlet midlet;
    private static Image logoImage;
    private static Image backgroundImage;
    private static String appVersion;
    private static String appName;
    private static Font versionFont;
    private static Font titleFont;
    private static int barWidth;
    private static int fontHeight;
    private static int screenWidth;
    private static int screenHeight;
    private static int barX;
    private static int barY;
    private static int[] barColors;
    private static int[] barPositions;
    private static boolean[] barDirections;
    /**
     * Volatile because stop writes it on a thread other than the one looping in run.
     */
    private static volatile boolean running;
    private static LoadingScreen instance;

    /**
     * @param mdl
     * MIDletнинг бош синфи
     * @param logo
     * MIDlet логоси
     * @param background
     * Оркага куйиладиган расм
     * @return LoadingScreen
     */
    public static LoadingScreen getInstance(MIDlet mdl, Image logo, Image background) {
        // A null MIDlet is rejected even when an instance already exists.
        if (mdl == null) {
            throw new LoaderException("JScreenLoader.getInstance(MIDlet, Image, Image): midlet is null");
        }
        // Later calls return the existing instance and ignore their arguments.
        if (instance == null) {
            instance = new LoadingScreen(mdl, logo, background);
        }
        return instance;
    }

    private LoadingScreen(MIDlet mdl, Image logo, Image background) {
        setFullScreenMode(true);
        midlet = mdl;
        appName = midlet.getAppProperty("MIDlet-Name");
        appVersion = midlet.getAppProperty("MIDlet-Version");
        logoImage = logo;
        backgroundImage = background;

        versionFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        screenWidth = getWidth();
        screenHeight = getHeight();
        fontHeight = versionFont.getHeight();
        // The bar is half the screen wide and centred; a 240-pixel screen gives barWidth 120 and
        // barX 60. Its top sits two small-font lines plus one pixel above the bottom edge.
        barWidth = screenWidth / 2;
        barX = (screenWidth - barWidth) / 2;
        barY = screenHeight - (fontHeight << 1) - 1;
        // One line per four pixels of bar, so a 120-pixel bar has 30 lines.
        barPositions = new int[barWidth / 4];
        barColors = new int[barPositions.length];
        barDirections = new boolean[barPositions.length];
        int p = 0xFFFFFF;
        for (int i = 0; i < barPositions.length; i++) {
            // Line i starts at offset i and moves right, so the lines begin one pixel apart.
            barPositions[i] = i;
            // Each line lowers red and blue by 5 and keeps green at full, giving 0xFAFFFA,
            // 0xF5FFF5 and so on. This stays a clean per-channel step for up to 51 lines.
            p -= 0x050005;
            barColors[i] = p;
            barDirections[i] = true;
        }

        running = true;
    }

    protected final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0);
        g.setFont(titleFont);
        g.drawString(appName, screenWidth / 2, titleFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
        g.setFont(versionFont);
        g.drawString(appVersion, screenWidth / 2, titleFont.getHeight() * 2 + versionFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        if (logoImage != null) {
            g.drawImage(logoImage, screenWidth / 2, titleFont.getHeight() * 2 + (versionFont.getHeight() * 2), Graphics.HCENTER | Graphics.TOP);
        }
        // The loading label and bar are drawn only while running, so the repaint after stop leaves
        // just the title, version and logo.
        if (running) {
            g.drawString("Yuklanmoqda...", screenWidth / 2, screenHeight - (versionFont.getHeight() * 3), Graphics.HCENTER | Graphics.BOTTOM);

            g.drawRect(barX - 1, barY - 1, barWidth + 2, fontHeight + 2);
            g.setColor(0xffffff);
            g.fillRect(barX, barY, barWidth, fontHeight);

            // Moves each line one pixel per paint, so the animation speed follows the repaint
            // rate. A line that reaches barWidth turns and steps to barWidth-1; one that reaches 0
            // turns and steps to 1.
            for (int i = 0; i < barPositions.length; i++) {
                if (barDirections[i]) {
                    if (barPositions[i] < barWidth) {
                        barPositions[i]++;
                    } else {
                        barDirections[i] = !barDirections[i];
                        barPositions[i]--;
                    }
                } else {
                    if (barPositions[i] > 0) {
                        barPositions[i]--;
                    } else {
                        barDirections[i] = !barDirections[i];
                        barPositions[i]++;
                    }
                }
                g.setColor(barColors[i]);
                g.drawLine(barX + barPositions[i], barY, barX + barPositions[i], barY + fontHeight);
            }
        }
    }

    public final void run() {
        while (running) {
            repaint();
            try {
                Thread.sleep(10);
            } catch (Throwable e) {
            }
        }
        // One more repaint after the loop so the screen is redrawn without the bar.
        repaint();
    }

    public static void start() {
        // After stop the instance is null, so a new one is built from the MIDlet and images kept
        // in the static fields.
        if (instance == null) {
            instance = getInstance(midlet, logoImage, backgroundImage);
        }
        new Thread(instance).start();
    }

    public static void stop() {
	    running = false;
        // Because running is already false, run on the caller's thread skips its loop and only
        // asks for the final repaint.
        instance.run();
	    instance = null;
    }
}
