/*
 * Converts the SVG file selected in the FileBrowser into a PNG beside it. The file is parsed with
 * the JSR 226 API, rendered at its viewport size into an off-screen image and encoded by
 * ImageEncoder, while the shared gauge label names each stage. The result is written under the
 * same name with a png extension, replacing any existing file. On success the browser listing is
 * refreshed and shown; on an error the output form is cleared, shows a message and gets the
 * browser's back command.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m2g.SVGImage;
import javax.microedition.m2g.ScalableGraphics;

final class SvgExporter implements Runnable {

    private final FileBrowser fileList;
    private final Gauge progressGauge;
    private final Form outputForm;

    SvgExporter(FileBrowser fileList, Gauge progressGauge, Form outputForm) {
        this.fileList = fileList;
        this.progressGauge = progressGauge;
        this.outputForm = outputForm;
    }

    public final void run() {
        try {
            // The full file URL is the browser's current directory plus the selected list entry.
            final String path = FileBrowser.getCurrentPath().toString() + fileList.getString(fileList.getSelectedIndex());
            FileConnection file = (FileConnection) Connector.open(path, Connector.READ);
            if (!file.exists()) {
                throw new Exception("Fayl topilmadi!");
            }
            final InputStream in = file.openInputStream();
            final SVGImage svg = (SVGImage) SVGImage.createImage(in, null);
            in.close();
            file.close();

            // A mutable image the size of the SVG viewport; drawing goes to its Graphics between
            // bindTarget and releaseTarget, which must be paired.
            final Image img = Image.createImage(svg.getViewportWidth(), svg.getViewportHeight());
            final Graphics g = img.getGraphics();
            final ScalableGraphics sg = ScalableGraphics.createInstance();
            sg.bindTarget(g);
            progressGauge.setLabel("Рендеринг");
            sg.setRenderingQuality(ScalableGraphics.RENDERING_QUALITY_HIGH);
            sg.render(0, 0, svg);
            sg.releaseTarget();

            progressGauge.setLabel("Konvertlash");
            final byte[] c = ImageEncoder.encode(img, progressGauge);

            progressGauge.setLabel("Saqlanmoqda");
            final String path2 = FileBrowser.getCurrentPath().toString() + fileList.getString(fileList.getSelectedIndex());
            outputForm.append(path2 + "\n" + FileBrowser.getCurrentPath().toString() + "\n");
            // Keeps everything up to and including the last dot and appends png, so .../pic.svg
            // becomes .../pic.png.
            final String path3 = new StringBuffer(path2.substring(0, path2.lastIndexOf('.') + 1)).append("png").toString();
            outputForm.append(path3 + "\n");
            FileConnection fc2 = (FileConnection) Connector.open(path3, Connector.READ_WRITE);
            if (fc2.exists()) {
                outputForm.append("перезапись файла " + fc2.getName());
                // An existing file is deleted and then created again, so the write starts on an
                // empty file.
                fc2.delete();
            }
            fc2.create();
            OutputStream out = fc2.openOutputStream();
            out.write(c, 0, c.length);
            out.close();
            fc2.close();
            // Sends the refresh command through the browser's own handler so the new PNG shows up
            // in the listing.
            fileList.commandAction(FileBrowser.getRefreshCommand(), FileBrowser.getInstance());
            FileBrowser.getDisplay().setCurrent(FileBrowser.getInstance());
        } catch (OutOfMemoryError oome) {
            outputForm.deleteAll();
            outputForm.append("Xotira yetishmayapti");
            outputForm.addCommand(FileBrowser.getBackCommand());
        } catch (Throwable t) {
            outputForm.deleteAll();
            outputForm.append("Xato:\n" + t.getMessage());
            outputForm.addCommand(FileBrowser.getBackCommand());
        }
    }
}
