/*
 * Loads an image from the given file into FileBrowser's image view and shrinks it to the image
 * form's width when it is wider. On failure the view gets icon 7 and the status item gets a
 * message, with separate text for denied access and lack of memory.
 */
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

final class ThemeImageLoader implements Runnable {

    private final FileConnection file;

    ThemeImageLoader(FileConnection file) {
        this.file = file;
    }

    public final void run() {
        InputStream in = null;
        try {
            in = file.openInputStream();
            Image image = Image.createImage(in);
            // Keeps the aspect ratio with integer math: a 480x320 image on a 240-wide form becomes
            // 240x160. Images no wider than the form keep their size.
            if (image.getWidth() > FileBrowser.getImageForm().getWidth()) {
                image = NokiaThemeBuilder.scaleImage(image, FileBrowser.getImageForm().getWidth(),
                        FileBrowser.getImageForm().getWidth() * image.getHeight() / image.getWidth());
            }
            in.close();
            FileBrowser.getImageView().setImage(image);
        } catch (SecurityException se) {
            FileBrowser.getImageView().setImage(FileBrowser.getIcons()[7]);
            FileBrowser.getImageStatus().setText("Faylga ruxsat yo'q.\n\n" + se.toString());
        } catch (OutOfMemoryError oome) {
            FileBrowser.getImageView().setImage(FileBrowser.getIcons()[7]);
            FileBrowser.getImageStatus().setText("Xotira yetishmayapti\n\n" + oome.toString());
        } catch (Throwable t) {
            FileBrowser.getImageView().setImage(FileBrowser.getIcons()[7]);
            FileBrowser.getImageStatus().setText("Xato:" + t.toString());
        } finally {
            // Closes the stream again whatever happened; any exception from this close is ignored,
            // so the image and message set above stay as they are.
            try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
