/*
 * Fetches text from AboutForm's site URL with an HTTP GET and shows it on a new form that has a
 * back command and a hyperlink item, both handled by the shared AboutForm listener. A non-200
 * reply fills the same form with an error title and message instead. Any exception shows an error
 * alert that leads back to AboutForm's previous screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

final class ChangesLoader implements Runnable {

    /**
     * The argument is not stored; everything run needs comes from AboutForm's static accessors.
     */
    ChangesLoader(AboutForm af) {
    }

    public final void run() {
        Form changesForm = new Form("O'zgarish");
        changesForm.addCommand(new Command("Ortga", Command.BACK, 1));
        changesForm.setCommandListener(AboutForm.getInstance());
        HttpConnection connection;
        try {
            // The third argument asks for timeout exceptions, so the platform may throw on a
            // stalled connection, and that ends in the catch block below.
            connection = (HttpConnection) Connector.open(AboutForm.getSiteUrl(), Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.GET);
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream in = connection.openInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                int ch;
                // Reads one byte at a time until -1 marks the end of the stream; the buffer grows
                // as needed, so the whole body is held in memory.
                while ((ch = in.read()) != -1) {
                    body.write(ch);
                }
                in.close();
                // toString decodes the collected bytes with the platform's default character
                // encoding.
                changesForm.append(body.toString());
                StringItem link = new StringItem("", "Yuklangan manzilga o'tish", Item.HYPERLINK);
                link.addCommand(new Command("OK", Command.BACK, 1));
                link.setItemCommandListener(AboutForm.getInstance());
                changesForm.append(link);
            } else {
                changesForm.setTitle("Xato");
                changesForm.append("Serverga ulanib bo'lmadi.");
            }
            connection.close();

            // The form is shown only after the connection is closed, in both the success and the
            // non-200 case.
            Display.getDisplay(AboutForm.getMidlet()).setCurrent(changesForm);
        } catch (Throwable e) {
            final Alert alert = new Alert("Xato", "Xato:\n" + e.toString(), null, AlertType.ERROR);
            // The user has to dismiss the alert before the previous AboutForm screen returns.
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(AboutForm.getMidlet()).setCurrent(alert, AboutForm.getPreviousScreen());
        }
    }
}
