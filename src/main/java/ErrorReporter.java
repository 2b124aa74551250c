/*
 * Shows an error screen for a Throwable and lets the user preview and POST a diagnostic report.
 * showError stores the MIDlet, error, form and Display in static fields and must run before any
 * command arrives, because both listener methods read them. Choosing the hyperlink item opens a
 * text box that previews the report. Its OK command sends a form-encoded POST with the error,
 * total heap and microedition system properties. Cancel returns to the error form, and exit
 * destroys the MIDlet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class ErrorReporter implements CommandListener, ItemCommandListener {
    private static MIDlet midlet;
    /**
     * A single listener serves every form, text box and item; it is created on the first showError
     * call and reused after that.
     */
    private static ErrorReporter instance;
    private static final Command sendReportCommand = new Command("Ha",
            Command.ITEM, 1);
    private static final Command exitCommand = new Command("Chiqish",
            Command.EXIT, 1);
    private static final Command cancelCommand = new Command("Bekor qilish",
            Command.CANCEL, 1);
    private static final Command okCommand = new Command("OK",
            Command.ITEM, 1);
    private static Throwable error;
    private static Form errorForm;
    private static Display display;

    /**
     * Each call replaces the stored error and builds a fresh form, so only the latest error is
     * previewed or sent.
     */
    public static void showError(MIDlet midlet, Throwable thr) {
        ErrorReporter.midlet = midlet;
        if (instance == null) {
            instance = new ErrorReporter();
        }
        error = thr;
        errorForm = new Form("Xato");
        String message = thr.toString();
        // The maximum size equals the message length, so the field holds exactly the message and
        // has no spare room.
        TextField textField = new TextField("", message, message.length(), TextField.ANY);
        errorForm.append(textField);
        StringItem item = new StringItem("", "Xisobotni jo'natish", Item.HYPERLINK);
        item.addCommand(sendReportCommand);
        item.setItemCommandListener(instance);
        errorForm.append(item);
        // A spacer one default-font line high separates the report link from the help text below
        // it.
        errorForm.append(new Spacer(errorForm.getWidth(), Font.getDefaultFont().getHeight()));
        errorForm.append("Iltimos xato tekstini \n"
                + "support@mail.example \ne-mailiga yuboring\nyoki:\n"
                + "forum.example\nSayti adminiga xabar bering. Yordam olishiz mumkin.");
        errorForm.addCommand(exitCommand);
        errorForm.setCommandListener(instance);
        display = Display.getDisplay(ErrorReporter.midlet);
        display.setCurrent(errorForm);
    }

    /**
     * Handles the error form (exit) and the preview text box (cancel, OK); any command other than
     * exit or cancel takes the send path below.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            midlet.notifyDestroyed();
            return;
        }
        if (command == cancelCommand) {
            display.setCurrent(errorForm);
            return;
        }
        try {
            HttpConnection con = (HttpConnection) Connector.open("http://reports.example/bugs", Connector.WRITE, true);
            con.setRequestMethod(HttpConnection.POST);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = con.openOutputStream();
            // The body is built again from the stored error and the system properties, not read
            // from the preview text box. Only the values passed through urlEncode are escaped; the
            // MIDlet name and the heap figure are inserted as they are.
            String mesaj = "project=" + midlet.getAppProperty("MIDlet-Name")
                    + "&error_msg=" + urlEncode(error.toString())
                    + "&heap=" + Runtime.getRuntime().totalMemory()
                    + "&platform=" + urlEncode(System.getProperty("microedition.platform"))
                    + "&profile=" + urlEncode(System.getProperty("microedition.profiles"))
                    + "&configuration=" + urlEncode(System.getProperty("microedition.configuration"))
                    + "&locale=" + urlEncode(System.getProperty("microedition.locale"));
            // getBytes uses the platform default encoding; the stream is closed before
            // getResponseCode so the request body is complete.
            out.write(mesaj.getBytes());
            out.close();
            if (con.getResponseCode() == HttpConnection.HTTP_OK) {
                // An alert set without a next screen returns to the screen shown before it, which
                // here is the preview text box.
                display.setCurrent(new Alert("Natija", "Jo'natildi!", null, AlertType.CONFIRMATION));
            } else {
                display.setCurrent(new Alert("Natija", "Xato yuz berdi:\n" + con.getResponseCode() + ": " + con.getResponseMessage(), null, AlertType.ERROR));
            }
            con.close();
        } catch (Throwable e) {
            // On an exception the alert is followed by the error form, not by the preview text
            // box.
            display.setCurrent(new Alert("Xato!", "Bo'lmadi!\n" + e.toString(), null, AlertType.ERROR), errorForm);
        }
    }

    public final void commandAction(Command c, Item item) {
        String report = "Xato teksti:" + error.toString()
                + "\nYordam: " + Runtime.getRuntime().totalMemory()
                + "\nPlatforma: " + System.getProperty("microedition.platform")
                + "\nProfil: " + System.getProperty("microedition.profiles")
                + "\nKonfiguratsiya: " + System.getProperty("microedition.configuration")
                + "\nTil: " + System.getProperty("microedition.locale");
        // SENSITIVE asks the platform not to store or predict the text; as with the error field,
        // the size limit equals the report length.
        TextBox textBox = new TextBox("Xisobot teksti", report, report.length(), TextField.SENSITIVE);
        textBox.addCommand(cancelCommand);
        textBox.addCommand(okCommand);
        textBox.setCommandListener(this);
        display.setCurrent(textBox);
    }

    /**
     * Percent-encodes a string by first turning it into modified UTF-8 with writeUTF. Letters,
     * digits and . - * _ pass through, a space becomes +, and every other byte becomes a lowercase
     * %xx escape; for example "a é" gives bytes 61 20 c3 a9 and yields a+%c3%a9.
     */
    private static String urlEncode(String unicodeString) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        StringBuffer sb = new StringBuffer();
        dos.writeUTF(unicodeString);
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        // skip the two-byte length prefix written by writeUTF
        bais.read();
        bais.read();
        int c = bais.read();
        while (c >= 0) {
            if (((c >= 'a') && (c <= 'z'))
                    || ((c >= 'A') && (c <= 'Z'))
                    || ((c >= '0') && (c <= '9'))
                    || (c == '.')
                    || (c == '-')
                    || (c == '*')
                    || (c == '_')) {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else if (c < 128) {
                appendPercentEscape(c, sb);
            } else if (c < 224) {
                appendPercentEscape(c, sb);
                appendPercentEscape(bais.read(), sb);
            } else if (c < 240) {
                appendPercentEscape(c, sb);
                appendPercentEscape(bais.read(), sb);
                appendPercentEscape(bais.read(), sb);
            }
            c = bais.read();
        }
        return sb.toString();
    }

    private static void appendPercentEscape(int value, StringBuffer sb) {
        sb.append('%');
        // Pads values below 16 so every escape has two hex digits, for example 10 becomes %0a and
        // not %a.
        if (value < 0x10) {
            sb.append('0');
        }
        sb.append(Integer.toHexString(value));
    }
}
