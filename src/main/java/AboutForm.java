import java.io.ByteArrayOutputStream;
import java.io.InputStream;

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
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Форма "О программе".
 * 
 */
public final class AboutForm extends Form implements ItemCommandListener,
		CommandListener {

	/**
	 * Single shared form, set by create and used as the command listener of the version result
	 * form.
	 */
	private static AboutForm instance = null;

	/**
	 * Создание экземпляра формы.
	 */
	public static AboutForm create(String listheader, final Displayable parent,
			final MIDlet midlet1) {

		// Only the first call builds the form; later calls return it unchanged and ignore their
		// arguments, so the parent screen and MIDlet stay those of the first call.
		if (instance == null) {
			instance = new AboutForm(listheader, parent, midlet1);
		}
		return instance;
	}

	private static String versionUrl = "http://portal.example/";
	private static String siteUrl = "http://portal.example/";
	private static Displayable previousScreen;
	private static MIDlet midlet;

	private AboutForm(String listheader, final Displayable parent,
			final MIDlet midlet1) {
		super("Dastur haqida");
		midlet = midlet1;
		previousScreen = parent;
		String versionInfo = midlet.getAppProperty("MIDlet-Name");
		// Appended once per construction, which create limits to one: the version address gets the
		// bare MIDlet-Name, the site address gets 'project/' plus the name.
		versionUrl += versionInfo;
		siteUrl += "project/" + versionInfo;

		// Заголовок
		final StringItem head = new StringItem(midlet
				.getAppProperty("MIDlet-Name")
				+ ", v" + midlet.getAppProperty("MIDlet-Version"),
				listheader);
		final Font headFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		head.setFont(headFont);
		append(head);
		append(new Spacer(10, 20));

		// Реквизиты
		final TextField ushla = new TextField(
				"Proyektni ushla",

				"Z000000000000"

						+ "\nE000000000000" + "\nR000000000000" + "\nU000000000000",
				1000, TextField.ANY);

		append(ushla);

		append(new Spacer(10, 20));

		// Поле с адресом e-mail
		final TextField post = new TextField("E-mail:", "team@soft.example", 18,
				TextField.ANY);
		append(post);

		append(new Spacer(10, 20));

		// Ссылка на сайт
		final StringItem siteLink = new StringItem("Internetdagi sahifa",
				"http://portal.example/", Item.HYPERLINK);
		final Command toSite = new Command("O'tish", Command.OK, 1);
		siteLink.addCommand(toSite);
		// Item commands go to commandAction(Command, Item), which opens the project page in the
		// platform browser.
		siteLink.setItemCommandListener(this);
		append(siteLink);

		append(new Spacer(10, 20));

		// Копирайт
		final StringItem copy = new StringItem("", "© Portal.Example, 2013");
		copy.setFont(headFont);
		copy.setLayout(Item.LAYOUT_CENTER);
		append(copy);

		// Команды
		addCommand(new Command("Yangilash", Command.BACK, 1));
		addCommand(new Command("Ortga", Command.BACK, 1));
		setCommandListener(this);
	}

	/**
	 * Действие команды
	 */
	public void commandAction(final Command command, final Displayable displ) {
		// Commands are told apart by label text, so a label changed where a Command is built must
		// also be changed here.
		if (command.getLabel().equals("Ortga")) {
			// Вернуть предыдущий экран
			Display.getDisplay(midlet).setCurrent(previousScreen);

		} else if (command.getLabel().equals("O'zgarishlar ro'yxati")) {
			Alert waitAlert = new Alert("Yana kut",
					"O'zgarishlar ro'yxatini yuklayapman...", null, null);
			waitAlert.setTimeout(Alert.FOREVER);
			Display.getDisplay(midlet).setCurrent(waitAlert);
			// The network work runs off the UI thread, with an alert that never times out shown
			// until the result screen replaces it. The alerts carry no gauge: MicroEmulator
			// refuses every gauge as an alert's indicator, on its event thread.
			new Thread(new ChangesLoader(this)).start();
		} else {
			// проверить версию
			Alert waitAlert = new Alert("Kuting", "Ruxsat kuyapman...", null, null);
			waitAlert.setTimeout(Alert.FOREVER);
			Display.getDisplay(midlet).setCurrent(waitAlert);
			new Thread(new VersionCheckTask(this)).start();
		}
	}

	/**
	 * Действие команды.
	 */
	public void commandAction(final Command command, final Item item) {
		// Открыть ссылку в браузере
		String url = "http://portal.example/";
		// The link item's label does not start with 'http', so the project path for this
		// MIDlet-Name is appended to the base address; a label starting with 'http' would keep the
		// bare base.
		if (!item.getLabel().startsWith("http")) {
			url += "project/" + midlet.getAppProperty("MIDlet-Name");
		}
		try {
			// platformRequest returns true when the MIDlet must exit before the platform can
			// handle the request, so the MIDlet then ends itself.
			if (midlet.platformRequest(url)) {
				midlet.notifyDestroyed();
			}
		} catch (Throwable e) {
			Alert error = new Alert("Xato", "Xato:\n" + e.toString(), null,
					AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			// Once the error alert is dismissed, the display goes to the screen that opened the
			// about form.
			Display.getDisplay(midlet).setCurrent(error, previousScreen);
		}
	}

	/**
	 * Метод проверки версии программы.
	 */
	public static void checkVersion() {

		// Needs create to have run first, since midlet, instance and versionUrl are all set there.
		final String currentVersion = midlet.getAppProperty("MIDlet-Version");
		final Form informationForm = new Form("");
		informationForm.addCommand(new Command("Ortga", Command.BACK, 1));
		informationForm.setCommandListener(instance);

		HttpConnection con = null;
		int responseCode;

		try {
			con = (HttpConnection) Connector.open(versionUrl, Connector.READ_WRITE, true);
			con.setRequestMethod("GET");
			responseCode = con.getResponseCode();

			if (responseCode == HttpConnection.HTTP_OK) {
				InputStream input = con.openInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int ch;
				// The whole body is collected byte by byte and trimmed, so a body of '1.2'
				// followed by a newline, checked against MIDlet-Version '1.2', counts as
				// unchanged.
				while ((ch = input.read()) != -1) {
					baos.write(ch);
				}
				String newVersion = baos.toString().trim();

				// показали версию
				if (currentVersion.equals(newVersion)) {
					informationForm.setTitle("O'zgarishsiz");
					informationForm.append("Hozirgi versiya:" + currentVersion + "\nYangilanmadi.");
				} else {
					// A differing body that is empty or the text 'null' is shown as the project
					// not being found on the server, not as a newer version.
					if ((!newVersion.equalsIgnoreCase("null"))
							&& (!newVersion.equalsIgnoreCase(""))) {
						informationForm.setTitle("Yangi versiya");
						informationForm.append("Hozirgi versiya:"
								+ currentVersion + "\nServerda: "
								+ newVersion);
						// This command reaches commandAction(Command, Displayable) through the
						// form's listener and starts the changes loader there.
						informationForm.addCommand(new Command(
								"O'zgarishlar ro'yxati", Command.SCREEN, 1));
					} else {
						informationForm.setTitle("G'alati");
						informationForm.append("Proyekt serverdan topilmadi");
					}
				}

				input.close();
			} else {
				informationForm.setTitle("Xato");
				informationForm.append("Serverga ulanib bo'lmadi");
			}

			// Показать форму с информацией об версии
			Display.getDisplay(midlet).setCurrent(informationForm);
		} catch (SecurityException se) {
			// A refused network permission returns to the about form after the alert; any other
			// failure returns to the screen that opened it.
			Alert error = new Alert("Ha mayli...",
					"Internetga ulanib bo'lmadi", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			Display.getDisplay(midlet).setCurrent(error, instance);
		} catch (Throwable e) {
			Alert error = new Alert("WTF?", "Xato:" + e.getMessage(),
					null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			Display.getDisplay(midlet).setCurrent(error, previousScreen);
		} finally {
			// Errors while closing are swallowed, so they cannot replace the result form or alert
			// already shown.
			try {
				if (con != null)
					con.close();
			} catch (Throwable closeError) {
			}
		}
	}

	/**
	 * These accessors return static state set by create and give null before its first call.
	 */
	static AboutForm getInstance() {
		return instance;
	}

	static String getSiteUrl() {
		return siteUrl;
	}

	static MIDlet getMidlet() {
		return midlet;
	}

	static Displayable getPreviousScreen() {
		return previousScreen;
	}

}
