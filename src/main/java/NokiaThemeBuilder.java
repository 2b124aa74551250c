/*
 * Builds a MIDlet for assembling a phone theme from image, tone and colour choices. startApp
 * creates every screen once: a main menu, a settings form, a help form, a list of theme sections,
 * one status form per section, and a form of default menu icons. It then routes all user actions
 * through the two commandAction methods. Fields open a file browser or a full-screen canvas, and
 * the picked path comes back through applyIconFile or setFieldPath. Saving first checks whether a
 * theme file with the chosen name exists, then starts a ThemeWriterTask thread. All UI state is
 * static and is shared with helper classes through accessors, so startApp must run before any
 * other static method.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A single instance listens for both screen commands and item commands. Every handler tells
 * commands apart by object identity, never by label, which is why several distinct commands can
 * share the same text.
 */
public class NokiaThemeBuilder extends MIDlet implements CommandListener,
        ItemCommandListener {
    /**
     * Set in startApp; every static method that switches screens relies on it already being
     * non-null.
     */
    static Display display;
    /**
     * quitCommand is an OK command; both it and exitCommand end the application.
     */
    private static final Command exitCommand = new Command("Chiqish", Command.EXIT, 1);
    private static final Command quitCommand = new Command("Chiqish", Command.OK, 1);
    /**
     * Shared by the settings, help, section-list, status and elements screens; commandAction picks
     * the destination from the displayable that fired it.
     */
    private static final Command backCommand = new Command("Ortga", Command.BACK, 1);
    private static final Command saveCommand = new Command("Saqlash", Command.SCREEN, 1);
    /**
     * Added to the non-vendor warning alert; both listeners handle it.
     */
    private static final Command yesCommand = new Command("Ha", Command.OK, 1);
    private static final Command changeCommand = new Command("O'zgartirish", Command.SCREEN,
            1);
    /**
     * Added to every status field and every default-icon item; what it does depends on the item's
     * entry in fieldTypes, or on the elements form being the current screen.
     */
    private static final Command addFileCommand = new Command("Qo'shish", Command.ITEM, 1);
    /**
     * Attached only after a file has been applied to an item, and removed again when it is used,
     * so it appears only while something can be cleared.
     */
    private static final Command clearCommand = new Command("Tozalash", Command.ITEM, 1);
    /**
     * Attached to a field only when a matching screenshot resource was found at startup.
     */
    private static final Command viewCommand = new Command("Ko'rish", Command.HELP, 1);
    /**
     * Kept separate from backCommand so that a back from the screenshot form returns to the status
     * form of the current section instead of going through the back-navigation test.
     */
    private static final Command screenshotBackCommand = new Command("Ortga", Command.BACK,
            1);
    private static final Command saveThemeCommand = new Command("Saqlash", Command.SCREEN, 1);
    /**
     * This command and confirmOverwriteCommand share a label but are separate objects: this one
     * confirms the typed theme name, the other starts writing the file.
     */
    private static final Command okNameCommand = new Command("\u041e\u041a", Command.OK, 1);
    private static final Command confirmOverwriteCommand = new Command("\u041e\u041a", Command.OK,
            1);
    private static final Command cancelCommand = new Command("Bekor qilish", Command.CANCEL,
            1);
    /**
     * Positions of the three path fields inside settingsForm, recorded when they are appended;
     * setFieldPath compares against them to decide which directory to update.
     */
    private static byte imageFieldIndex;
    private static byte musicFieldIndex;
    private static byte fileFieldIndex;
    private static FileBrowser fileBrowser;
    private static List mainMenu;
    private static List newThemeList;
    private static Form helpForm;
    private static Form settingsForm;
    /**
     * One form per menuTitles entry. statusForms[i] belongs to newThemeList entry i + 1, because
     * list entry 0 is the default-icons item.
     */
    private static Form[] statusForms;
    private static Form elementsForm;
    private static TextField imageField;
    private static TextField musicField;
    private static TextField fileField;
    private static NokiaThemeBuilder instance;
    /**
     * menuTitles, fieldLabels, fieldSummaries, screenshotPrefixes and fieldKeys are indexed in
     * parallel by section, with one entry per section each. Within a section, label j and key j
     * describe the same field.
     */
    private static final String[] menuTitles = { "Fon uchun rasmlar",
            "Zastafka", "Boshqa fonlar", "OVI do'kon", "Softkeev fonlari",
            "Tanlagichlar, hudud", "Progress-bar", "Kalendar foni", "Yoqishga",
            "O'chirishga", "Musiqalar", "Ranglar", "PTT xizmatlari",
            "M/Mediya xizmatlari", "Sobsheniya", "Kontaktlar",
            "Kalendar/Organayzer", "Sozlamalar", "Galereya",
            "Dastur va o'yinlar", "Jurnal", "SIM-karta menyusi", "Internet",
            "Foto", "O'yinlar", "Musiqa", "Elektron pochta" };
    /**
     * Each row gives the visible labels of one section's fields; startApp creates one TextField
     * per label and looks up fieldKeys[i][j] for it, so every key row must be at least as long as
     * its label row.
     */
    private static final String[][] fieldLabels = {
            { "Asosiy ekran", "2-ekran foni" },
            { "Asosiy ekran", "2-ekran foni" },
            { "Alarma foni", "Asosiy menyu uchun jimliktagi fon",
                    "2-ekran uchun jimliktagi fon", "Asosiy menyu uchun fon" },
            { "Menyudagi rasmchalar", "Animatsiyon rasmchalar" },
            { "Chap soft-tugmacha", "Markaziy tugmacha", "O'ng soft-tugmacha" },
            { "Asosiy menyudagi tanlagich", "Menyu orti tanlagichi",
                    "Asosiy menyudagi tanlagich (dokcha ko'rinishida)",
                    "Kutish rejimi tanlagichi",
                    "Kutish rejimidagi buyruqlar paneli tanlagichi",
                    "Belgilangan hudud", "Belgilanmagan hudud" },
            { "fayl" },
            { "Yanvar", "Fevral", "Mart", "Aprel", "May", "Iyun", "Iyul",
                    "Avgust", "Sentabr", "Oktabr", "Noyabr", "Dekabr" },
            { "Asosiy ekrandagi fon", "2-ekran foni", "Signal",
                    "milli/sek lik ushlanish" },
            { "Asosiy ekrandagi fon", "2-ekran foni", "Signal",
                    "milli/sek lik ushlanish" },
            { "Chaqiruvga", "SMS ga", "Kalendarga" },
            { "Menyu sarlovhasi", "Kalendardagi tanlagich", "Holat teksi",
                    "Softkeev yozuvlari", "Neaktiv kutish rejimi teksi",
                    "Neaktiv kutish rejimidagi teks",
                    "Aktiv kutish rejimidagi belgilanmagan teks",
                    "Menyudagi holat teksi", "Menyudagi softkeev yozuvi",
                    "Elementlar ro'yxati belgilangan tanlagich yozuvi",
                    "Tanlanmagan elementlar ro'yhati yozuvlari",
                    "Asosiy menyu belgilangan element tanlagichi yozuvi",
                    "Asosiy menyu neaktiv elementlar yozuvi",
                    "Tanlangan hudutdagi teks", "Tanlanmagan hudutdagi teks" },
            { "Menyudagi rasmchalar", "Animatsiyon rasmchalar" },
            { "Menyudagi rasmchalar", "Animatsiyon rasmchalar" },
            { "Menyudagi rasmchalar", "icons/messages" },
            { "Menyudagi rasmchalar", "Animatsiyon rasmchalar" },
            { "Menyudagi rasmchalar", "Animatsiyon rasmchalar" },
            { "Menyudagi rasmchalar", "Animatsiyon rasmchalar" },
            { "Menyudagi rasmchalar", "Animatsiyon rasmchalar" },
            { "Menyudagi rasmchalar", "Animatsiyon rasmchalar" },
            { "Menyudagi rasmchalar", "Animatsiyon rasmchalar" },
            { "Menyudagi rasmchalar", "Animatsiyon rasmchalar" },
            { "Menyudagi rasmchalar", "Animatsiyon rasmchalar" },
            { "Menyudagi rasmchalar", "Animatsiyon rasmchalar" },
            { "Menyudagi rasmchalar", "Animatsiyon rasmchalar" },
            { "Menyudagi rasmchalar", "Animatsiyon rasmchalar" },
            { "Menyudagi rasmchalar", "Animatsiyon rasmchalar" }, };
    /**
     * An empty string means the section form gets no summary text; any other value is appended
     * after the fields with a prefix.
     */
    private static final String[] fieldSummaries = { "", "",
            "skrenshot faqat ko'rsatilgan joygagina tegishli emas. Boshqa bo'limlar uchun ham.\n Asosiy menyudagi fon faqatgina S40v3 larga tegishli.",
            "", "", "", "", "", "", "", "", "",
            "Menyu punkiti tanlashdagi animatsiya",
            "Menyu punkiti tanlashdagi animatsiya",
            "Menyu punkiti tanlashdagi animatsiya",
            "Menyu punkiti tanlashdagi animatsiya",
            "Menyu punkiti tanlashdagi animatsiya",
            "Menyu punkiti tanlashdagi animatsiya",
            "Menyu punkiti tanlashdagi animatsiya",
            "Menyu punkiti tanlashdagi animatsiya",
            "Menyu punkiti tanlashdagi animatsiya",
            "Menyu punkiti tanlashdagi animatsiya",
            "Menyu punkiti tanlashdagi animatsiya",
            "Menyu punkiti tanlashdagi animatsiya",
            "Menyu punkiti tanlashdagi animatsiya",
            "Menyu punkiti tanlashdagi animatsiya",
            "Menyu punkiti tanlashdagi animatsiya", };
    /**
     * Serves two purposes. It is the first part of each screenshot resource name,
     * "/images/screenshots/" + prefix + "_" + key + ".gif"; section 0 with key
     * main_display_graphics gives "/images/screenshots/wallpaper_main_display_graphics.gif". The
     * values "colors" and "tones" also select how that section's fields behave.
     */
    private static final String[] screenshotPrefixes = { "wallpaper",
            "screensaver", "background", "menu_item\nitem_id=\"ovi_suite\"",
            "softkey_bg", "highlight", "wait_graphics", "calendar_bg",
            "startup", "shutdown", "tones", "colors",
            "menu_item\nitem_id=\"push_to_talk\"",
            "menu_item\nitem_id=\"media\"",
            "menu_item\nitem_id=\"messages\"",
            "menu_item\nitem_id=\"contacts\"",
            "menu_item\nitem_id=\"organizer\"",
            "menu_item\nitem_id=\"settings\"",
            "menu_item\nitem_id=\"gallery\"",
            "menu_item\nitem_id=\"applications\"",
            "menu_item\nitem_id=\"callregister\"",
            "menu_item\nitem_id=\"simatk\"",
            "menu_item\nitem_id=\"services\"",
            "menu_item\nitem_id=\"photos\"",
            "menu_item\nitem_id=\"games\"",
            "menu_item\nitem_id=\"music_suite\"",
            "menu_item\nitem_id=\"email\"" };
    /**
     * Key of each field within its section, used in screenshot resource names. A key of "duration"
     * turns the field into an editable numeric entry, and a key of "tone" makes it a music-file
     * field.
     */
    private static final String[][] fieldKeys = {
            { "main_display_graphics", "second_display_graphics" },
            { "main_display_graphics", "second_display_graphics" },
            { "note_bg", "main_default_bg", "second_default_bg",
                    "grid_menu_bg" }, { "grid_view_icon", "animating_grid" },
            { "left", "middle", "right" },
            { "grid", "list", "tab", "active_idle_row",
                    "active_idle_shortcut_bar", "forms_selected",
                    "forms_unselected" },
            { "src" },
            { "january", "february", "march", "april", "may", "june", "july",
                    "august", "september", "october", "november", "december" },
            { "main_display_graphics", "second_display_graphics", "tone",
                    "duration" },
            { "main_display_graphics", "second_display_graphics", "tone",
                    "duration" },
            { "ringtone", "msg_alert", "cal_alert" },
            { "header_font_color", "calendar_highlight_color",
                    "idle_status_area_font_color",
                    "idle_softkey_area_font_color", "idle_font_color",
                    "idle_font_outline_color", "active_idle_active_font_color",
                    "status_area_font_color", "softkey_font_color",
                    "menu_highlight_font_color", "menu_font_color",
                    "grid_menu_highlight_font_color", "grid_menu_font_color",
                    "forms_selected_font_color", "forms_unselected_font_color" },
            { "grid_view_icon", "animating_grid" },
            { "grid_view_icon", "animating_grid" },
            { "grid_view_icon", "animating_grid" },
            { "grid_view_icon", "animating_grid" },
            { "grid_view_icon", "animating_grid" },
            { "grid_view_icon", "animating_grid" },
            { "grid_view_icon", "animating_grid" },
            { "grid_view_icon", "animating_grid" },
            { "grid_view_icon", "animating_grid" },
            { "grid_view_icon", "animating_grid" },
            { "grid_view_icon", "animating_grid" },
            { "grid_view_icon", "animating_grid" },
            { "grid_view_icon", "animating_grid" },
            { "grid_view_icon", "animating_grid" },
            { "grid_view_icon", "animating_grid" }, };
    /**
     * Built-in images for the elements form, loaded when the class initializes. loadImage yields
     * null for any resource it cannot read; icons, iconNames, iconLabels and iconPaths share
     * indices.
     */
    private static final Image[] icons = {
            loadImage("icons/messages"), loadImage(""), loadImage("") };
    private static final String[] iconNames = { "maps", "", "" };
    private static final String[] iconLabels = { "Xarita", "", "" };
    private static String[] iconPaths = new String[icons.length];
    /**
     * Maps each status TextField to an Integer kind. A kind of 0 is used for colour and duration
     * fields, and addFileCommand then opens a ScreenshotCanvas. A kind of 1 opens the browser on
     * music files, and a kind of 2 opens it on images.
     */
    private static final Hashtable fieldTypes = new Hashtable();
    /**
     * Maps each status TextField to its position within its section, so viewCommand can find the
     * matching fieldKeys entry.
     */
    private static final Hashtable fieldIndices = new Hashtable();
    /**
     * Maps each ImageItem to the index returned when it was appended. Because the elements form
     * starts empty and items are added in icon order, this index equals the item's index into
     * icons and iconPaths.
     */
    private static final Hashtable iconIndices = new Hashtable();
    /**
     * Filled by setFieldPath, keyed by the part of the path after its first '/'; only the first
     * path stored under each key is kept.
     */
    private static final Hashtable savedPaths = new Hashtable();
    /**
     * Target of the next file chosen in the browser. applyIconFile treats a null pendingField as
     * meaning the file belongs to pendingIcon.
     */
    private static TextField pendingField;
    private static ImageItem pendingIcon;
    /**
     * Holds the typed theme name while the overwrite alert is shown, since the confirming command
     * then arrives from the alert and not from the TextBox.
     */
    private static String pendingThemeName;
    /**
     * Flags in the same order as the settings ChoiceGroup entries: [0] fit wallpaper to screen,
     * [1] check file permissions at start, [2] file-selection warnings. These defaults stay in
     * effect when no saved record can be read.
     */
    private static boolean[] settingFlags = { false, true, true };

    /**
     * Builds every screen while a loading screen is shown, keeps that screen up for at least two
     * seconds, then shows the main menu, possibly behind a warning alert.
     */
    public void startApp() {
        // Start time for the minimum two-second display of the loading screen below.
        long bootStartTime = System.currentTimeMillis();
        instance = this;
        display = Display.getDisplay(this);
        Image splashImage = null;
        try {
            // A missing splash image is ignored, and the loading screen receives null.
            splashImage = Image.createImage("/images/icon.png");
        } catch (Throwable e) {
            // ignore
        }
        try {
            display.setCurrent(LoadingScreen.getInstance(this, splashImage,
                    null));
            LoadingScreen.start();
            try {
                // The store is opened without creating it, so on a first run the open throws, the
                // catch swallows it, and the default flags remain.
                RecordStore recordStore = RecordStore.openRecordStore(
                        "NTB_Settings_v2.0", false);
                byte[] savedSettings = recordStore.getRecord(1);
                // The array length is taken from the stored record, so a record saved with three
                // bytes restores three flags.
                settingFlags = new boolean[savedSettings.length];
                for (int i = 0; i < settingFlags.length; i++)
                    settingFlags[i] = savedSettings[i] == 1;
                recordStore.closeRecordStore();
            } catch (Throwable e) {
                // ignore
            }
            fileBrowser = new FileBrowser();
            // The browser's warning behaviour follows flag 2 from the start.
            FileBrowser.setWarningsEnabled(settingFlags[2]);
            mainMenu = new List("Asosiy menyu", List.IMPLICIT);
            mainMenu.append("Yangi tema", null);
            mainMenu.append("Sozlamalar", null);
            mainMenu.append("Yordam", null);
            mainMenu.append("Dastur haqida", null);
            mainMenu.addCommand(exitCommand);
            mainMenu.setCommandListener(instance);
            settingsForm = new Form("Sozlamalar");
            String imagePath = FileBrowser.photosDir;
            imagePath = imagePath.substring(8, imagePath.length());
            imageField = new TextField("Rasm", imagePath, imagePath.length(),
                    TextField.UNEDITABLE);
            String musicPath = FileBrowser.musicDir;
            musicPath = musicPath.substring(8, musicPath.length());
            musicField = new TextField("Musiqa fayllari", musicPath,
                    musicPath.length(), TextField.UNEDITABLE);
            String filePath = FileBrowser.themeDir;
            filePath = filePath.substring(8, filePath.length());
            fileField = new TextField("файлов тем", filePath,
                    filePath.length(), TextField.UNEDITABLE);
            imageField.addCommand(changeCommand);
            imageField.setItemCommandListener(instance);
            musicField.addCommand(changeCommand);
            musicField.setItemCommandListener(instance);
            fileField.addCommand(changeCommand);
            fileField.setItemCommandListener(instance);
            settingsForm.append("Yo'llar ");
            // The plain string appended just before takes index 0, so the three path fields get
            // indices 1, 2 and 3 and the ChoiceGroup gets 4. The saveCommand handler depends on
            // that index when it reads settingsForm.get(4).
            imageFieldIndex = (byte) settingsForm.append(imageField);
            musicFieldIndex = (byte) settingsForm.append(musicField);
            fileFieldIndex = (byte) settingsForm.append(fileField);
            ChoiceGroup choiceGroup = new ChoiceGroup(
                    "",
                    Choice.MULTIPLE,
                    new String[] {
                            "Ekranga tushmaydigan fon rasmini ekranga moslash",
                            "Ishka tushirish paytida fayllar uchun ruxsatni yekshirish",
                            "Fayl tanlashdagi ogohlantiruv" }, null);
            choiceGroup.setSelectedFlags(settingFlags);
            choiceGroup.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
            settingsForm.append(choiceGroup);
            settingsForm.addCommand(backCommand);
            settingsForm.addCommand(saveCommand);
            settingsForm.setCommandListener(instance);
            helpForm = new Form("Yordam");
            helpForm.append("Teksli hududlar tema elementlariga javob beradi (Aniq tuzilishi uchun faqat «Ko'rish» buyrugi mavjud hududlarga fayl qo'shish tafsiya etiladi). «Qo'shish» buyrug'i tema uchun fayllar qo'shishda ishlatiladi, «Tozalash» buyrug'i fayl biriktirib bo'lingan hollarda uni bekor qilishda ishlatildi. «Ko'rish» buyrug'i esa qo'shayotgan faylingiz qayerda turishi ko'rsatadi, lekin temalar har xil telefonlar uchun har xil tushganligi sababli bu joy 100% aniq hisoblanmaydi.");
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(instance);
            newThemeList = new List("Yangi tema", List.IMPLICIT);
            newThemeList.addCommand(backCommand);
            newThemeList.addCommand(saveThemeCommand);
            newThemeList.setCommandListener(instance);
            // Taking list index 0 shifts every section down by one, which is why the handlers use
            // getSelectedIndex() - 1 to reach statusForms.
            newThemeList.append("Asosiy menyuni zahiradagi rasmchalari", null);
            statusForms = new Form[menuTitles.length];
            for (int i = 0; i < statusForms.length; i++) {
                newThemeList.append(menuTitles[i], null);
                statusForms[i] = new Form("Holat");
                statusForms[i].addCommand(backCommand);
                statusForms[i].setCommandListener(instance);
                // Each field becomes one of three kinds: a read-only colour field, an editable
                // numeric duration field, or a read-only file field.
                for (int fieldIdx = 0; fieldIdx < fieldLabels[i].length; fieldIdx++) {
                    TextField field;
                    // Colour fields are read-only with a maximum size of 1 and are stored as kind
                    // 0, so addFileCommand opens the canvas instead of the browser.
                    if (screenshotPrefixes[i].equals("colors")) {
                        field = new TextField(fieldLabels[i][fieldIdx], "", 1,
                                TextField.UNEDITABLE);
                        fieldTypes.put(field, new Integer(0));
                        fieldIndices.put(field, new Integer(fieldIdx));
                        InputStream screenshotStream = instance
                                .getClass()
                                .getResourceAsStream(
                                        "/images/screenshots/" + screenshotPrefixes[i] + "_"
                                                + fieldKeys[i][fieldIdx]
                                                + ".gif");
                        // The stream is opened only to test whether the screenshot resource exists
                        // and is closed right away; viewCommand is added only when it does.
                        if (screenshotStream != null) {
                            screenshotStream.close();
                            field.addCommand(viewCommand);
                        }
                    } else if (fieldKeys[i][fieldIdx].equals("duration")) {
                        // Duration fields accept up to five digits; they are also kind 0, so
                        // addFileCommand on them opens the canvas as well.
                        field = new TextField(fieldLabels[i][fieldIdx], "", 5,
                                TextField.NUMERIC);
                        fieldTypes.put(field, new Integer(0));
                        fieldIndices.put(field, new Integer(fieldIdx));
                    } else {
                        field = new TextField(fieldLabels[i][fieldIdx], "", 1,
                                TextField.UNEDITABLE);
                        // Every field in the tones section, and any field keyed "tone" in another
                        // section, is a music field (kind 1) and gets no screenshot check.
                        if (screenshotPrefixes[i].equals("tones")
                                || fieldKeys[i][fieldIdx].equals("tone")) {
                            fieldTypes.put(field, new Integer(1));
                        } else {
                            fieldTypes.put(field, new Integer(2));
                            InputStream screenshotStream = instance
                                    .getClass()
                                    .getResourceAsStream(
                                            "/images/screenshots/"
                                                    + screenshotPrefixes[i] + "_"
                                                    + fieldKeys[i][fieldIdx]
                                                    + ".gif");
                            if (screenshotStream != null) {
                                screenshotStream.close();
                                field.addCommand(viewCommand);
                            }
                        }
                        // Recorded for both file kinds, so viewCommand can resolve the key for
                        // image fields.
                        fieldIndices.put(field, new Integer(fieldIdx));
                    }
                    field.addCommand(addFileCommand);
                    field.setItemCommandListener(instance);
                    statusForms[i].append(field);
                }
                // Sections whose summary string is empty get no extra text.
                if (!fieldSummaries[i].equals(""))
                    statusForms[i].append("Hulosa:" + fieldSummaries[i]);
            }
            elementsForm = new Form("Asosiy menyuni zahiradagi rasmchalari");
            elementsForm.addCommand(backCommand);
            elementsForm.setCommandListener(instance);
            for (int i = 0; i < icons.length; i++) {
                ImageItem imageItem = new ImageItem(iconLabels[i], icons[i],
                        ImageItem.LAYOUT_NEWLINE_BEFORE, "");
                imageItem.setItemCommandListener(instance);
                imageItem.addCommand(addFileCommand);
                // The index returned by append is stored per item; clearCommand later uses it to
                // restore the built-in image.
                iconIndices.put(imageItem, new Integer(elementsForm
                        .append(imageItem)));
            }
            boolean isNokia = false;
            String platform = System.getProperty("microedition.platform");
            // Vendor detection is a simple prefix test on the microedition.platform property.
            if (platform.startsWith("Nokia")) {
                isNokia = true;
            }
            LoadingScreen.stop();
            // Spins until two seconds have passed since startApp began, so the loading screen
            // stays visible at least that long even on fast starts.
            while (System.currentTimeMillis() - bootStartTime < 2000L) {
                // busy wait
            }
            // On other platforms a warning alert offers to continue (yesCommand) or exit; the
            // return skips the permission check entirely.
            if (!isNokia) {
                Alert warningAlert = new Alert(
                        "Mana nimaga...",
                        "Ushbu dastur faqat Nokia telefonlarida ishlaydi. Davom ettirasizmi?",
                        null, AlertType.WARNING);
                warningAlert.addCommand(yesCommand);
                warningAlert.addCommand(exitCommand);
                warningAlert.setCommandListener(this);
                display.setCurrent(warningAlert, mainMenu);
                return;
            }
            // 0 means the permission is denied
            int readPerm = checkPermission("javax.microedition.io.Connector.file.read");
            int writePerm = checkPermission("javax.microedition.io.Connector.file.write");
            Alert permAlert = null;
            // The three branches cover both permissions denied, only read denied and only write
            // denied; a result other than 0 produces no alert.
            if (readPerm == 0
                    && writePerm == 0)
                permAlert = new Alert(
                        "Diqqat",
                        "Dastur telefonda ma'lumotlar yaratolmaydi. Dasturdan chiqib quyidagi amaliyotni bajaring Функции -> Доступ прилож. -> Доступ к данным -> Доб. и изменить -> Запрос всегда (Agar iloji bo'lsa \"Разрешено\")",
                        null, AlertType.WARNING);
            else if (readPerm == 0)
                permAlert = new Alert(
                        "Diqqat",
                        "Dastur telefonda ma'lumotlar yaratolmaydi. Dasturdan chiqib quyidagi amaliyotni bajaring Функции -> Доступ прилож. -> Доступ к данным -> Доб. и изменить -> Запрос всегда (Agar iloji bo'lsa \"Разрешено\")",
                        null, AlertType.WARNING);
            else if (writePerm == 0)
                permAlert = new Alert(
                        "Diqqat",
                        "Dastur telefonda ma'lumotlar yaratolmaydi. Dasturdan chiqib quyidagi amaliyotni bajaring Функции -> Доступ прилож. -> Доступ к данным -> Доб. и изменить -> Запрос всегда (Agar iloji bo'lsa \"Разрешено\")",
                        null, AlertType.WARNING);
            // The permission alert is shown only when flag 1 is set and at least one permission
            // was denied; otherwise the main menu appears directly.
            if (!settingFlags[1] || permAlert == null)
                display.setCurrent(mainMenu);
            else {
                // The alert stays until the user dismisses it.
                permAlert.setTimeout(Alert.FOREVER);
                display.setCurrent(permAlert, mainMenu);
            }
        } catch (Throwable e) {
            // Any failure while building the screens is handed to ErrorReporter instead of
            // escaping startApp.
            ErrorReporter.showError(this, e);
        }
    }

    public void pauseApp() {
    }

    /**
     * Saves the browser cache before ending the MIDlet; the exit commands call this directly
     * instead of waiting for the platform to call it.
     */
    public void destroyApp(boolean unconditional) {
        FileBrowser.saveCache();
        this.notifyDestroyed();
    }

    /**
     * Handles commands raised on whole screens, dispatching on command identity; any exception is
     * reported through ErrorReporter.
     */
    public void commandAction(Command command, Displayable displayable) {
        try {
            if (command == exitCommand || command == quitCommand) {
                destroyApp(false);
            } else if (command == backCommand) {
                // Back from the elements form, or from the status form matching the current
                // section selection, returns to the section list; back from any other screen goes
                // to the main menu. The bounds test keeps the array lookup valid when the
                // selection is 0 (elements entry) or -1. For example, selection 3 compares against
                // statusForms[2].
                if (!(displayable == elementsForm)
                        && (newThemeList.getSelectedIndex() - 1 < 0
                                || newThemeList.getSelectedIndex() - 1 >= statusForms.length || !(displayable == statusForms[newThemeList
                                .getSelectedIndex() - 1]))) {
                    showScreen(mainMenu);
                } else {
                    display.setCurrent(newThemeList);
                }
            } else if (command == yesCommand) {
                // Opens the elements form only when the command comes from the section list; from
                // the non-vendor alert it proceeds to the main menu.
                if (displayable == newThemeList) {
                    showScreen(elementsForm);
                } else {
                    showScreen(mainMenu);
                }
            } else if (command == List.SELECT_COMMAND) {
                // Only two implicit Lists use this listener, so a SELECT that does not come from
                // the section list is treated as a main-menu choice.
                if (!(displayable == newThemeList)) {
                    switch (mainMenu.getSelectedIndex()) {
                    case 0:
                        showScreen(newThemeList);
                        break;
                    case 1:
                        showScreen(settingsForm);
                        break;
                    case 2:
                        showScreen(helpForm);
                        break;
                    case 3:
                        // A new about form is built on each visit, with the main menu as its
                        // return screen.
                        AboutForm aboutForm = AboutForm
                                .create(
                                        "Dastur Nokia S40 telefonlariga tema tuzish va o'rgartirish uchun yaratilgan, lekin Nokia S40 larning hamma turida ishlashiga kafolat berilmaydi.\n\nDasturni sotish taqiqlanadi, u bepul tarqatiladi.\n\nDastur muallifi ushbu dastur tufayli yuz bergan ko'ngilsizliklarga javob bermaydi.\n\nTarjimon: Botir Karimov\nSayt: themes.example",
                                        mainMenu, this);
                        showScreen(aboutForm);
                    }
                } else {
                    // Entry 0 opens the default-icon form; entry n opens statusForms[n - 1].
                    int selIdx = newThemeList.getSelectedIndex();
                    if (selIdx == 0)
                        showScreen(elementsForm);
                    else
                        showScreen(statusForms[selIdx - 1]);
                }
            } else if (command == screenshotBackCommand) {
                // Relies on the section list's selection being unchanged since the screenshot was
                // opened.
                display.setCurrent(statusForms[newThemeList.getSelectedIndex() - 1]);
            } else if (command == saveThemeCommand) {
                // Theme names may be up to 255 characters of any text.
                TextBox nameBox = new TextBox("Tema nomi", "", 255,
                        TextField.ANY);
                nameBox.addCommand(okNameCommand);
                nameBox.addCommand(cancelCommand);
                nameBox.setCommandListener(this);
                display.setCurrent(nameBox);
            } else if (command == cancelCommand) {
                // Used by both the name box and the overwrite alert; resetting the list selection
                // first makes sure back navigation from the list goes to the main menu.
                newThemeList.setSelectedIndex(0, true);
                showScreen(newThemeList);
            } else if (command == okNameCommand) {
                String themeName = ((TextBox) displayable).getString();
                // An empty name does nothing, and the name box stays on screen.
                if (!themeName.equals("")) {
                    // The file is opened for reading only to test whether a theme with this name
                    // already exists under themeDir with the ".nth" extension.
                    FileConnection fc = (FileConnection) Connector
                            .open(FileBrowser.themeDir + themeName + ".nth",
                                    Connector.READ);
                    boolean exists = fc.exists();
                    fc.close();
                    if (!exists) {
                        // A new name skips the alert: the handler calls itself with
                        // confirmOverwriteCommand and the TextBox, and that branch then reads the
                        // name from the TextBox.
                        commandAction(confirmOverwriteCommand, displayable);
                    } else {
                        Alert dupAlert = new Alert("",
                                "Bunday nomdagi tema mavjud.\nAlmashtirib saqlaysizmi?",
                                null, AlertType.WARNING);
                        dupAlert.addCommand(confirmOverwriteCommand);
                        dupAlert.addCommand(cancelCommand);
                        dupAlert.setCommandListener(this);
                        pendingThemeName = (((TextBox) displayable)
                                .getString());
                        display.setCurrent(dupAlert);
                    }
                }
            } else if (command == confirmOverwriteCommand) {
                // Both gauges start at value 0 with a maximum of 1, and are handed to
                // ThemeWriterTask together with the form that shows them.
                Form writeForm = new Form("Saqlashda");
                Gauge mainGauge = new Gauge("Hududlarni qayta ishlash", false,
                        1, 0);
                Gauge subGauge = new Gauge("", false, 1, 0);
                String name;
                // The name comes from the TextBox when the save proceeds directly, or from
                // pendingThemeName when it proceeds from the overwrite alert.
                if (displayable instanceof TextBox) {
                    name = ((TextBox) displayable).getString();
                } else {
                    name = pendingThemeName;
                }
                writeForm.append(mainGauge);
                writeForm.append(subGauge);
                writeForm.setCommandListener(this);
                display.setCurrent(writeForm);
                Thread writerThread = new Thread(new ThemeWriterTask(this,
                        name, mainGauge, subGauge, writeForm));
                // Lowering the current thread and raising the writer gives the write priority over
                // UI work while it runs.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                writerThread.setPriority(Thread.MAX_PRIORITY);
                writerThread.start();
            } else if (command == saveCommand) {
                boolean[] newFlags = new boolean[3];
                // Index 4 is the ChoiceGroup, because it was appended after the label and the
                // three path fields.
                ChoiceGroup choiceGroup = (ChoiceGroup) settingsForm.get(4);
                choiceGroup.getSelectedFlags(newFlags);
                // The notice about slower saving is shown only when the fit-to-screen flag is
                // switched from off to on; the main menu follows it.
                if (newFlags[0] && newFlags[0] != settingFlags[0])
                    display.setCurrent(
                            new Alert(
                                    "Ogohlantirish",
                                    "Rasmlarni moslash temani saqlash paytida biroz vaqt oladi. Ya'ni agar rasm ekran o'lchamlaridan katta bo'lsa u moslashtiriladi.",
                                    null, null), mainMenu);
                else
                    showScreen(mainMenu);
                // The new flags take effect before they are persisted, so a later storage failure
                // does not roll them back.
                settingFlags = newFlags;
                // Tries to overwrite record 1 of an existing store. If that throws, for example
                // because the store does not exist yet, the catch creates the store and adds the
                // record, which becomes record 1 in a fresh store.
                try {
                    RecordStore recordStore = RecordStore.openRecordStore(
                            "NTB_Settings_v2.0", false);
                    byte[] packed = new byte[settingFlags.length];
                    for (int i = 0; i < packed.length; i++)
                        packed[i] = settingFlags[i] ? (byte) 1 : (byte) 0;
                    recordStore.setRecord(1, packed, 0, packed.length);
                    recordStore.closeRecordStore();
                } catch (Throwable e) {
                    RecordStore recordStore = RecordStore.openRecordStore(
                            "NTB_Settings_v2.0", true);
                    byte[] packed = new byte[settingFlags.length];
                    for (int i = 0; i < packed.length; i++)
                        packed[i] = settingFlags[i] ? (byte) 1 : (byte) 0;
                    recordStore.addRecord(packed, 0, packed.length);
                    recordStore.closeRecordStore();
                }
                // Applies the warning flag to the browser straight away and saves the browser's
                // cache together with the settings.
                FileBrowser.setWarningsEnabled(settingFlags[2]);
                FileBrowser.saveCache();
            }
        } catch (Throwable e) {
            ErrorReporter.showError(instance, e);
        }
    }

    /**
     * Handles commands raised on single items: changing settings paths, attaching or clearing
     * files, and viewing screenshots.
     */
    public void commandAction(Command command, Item item) {
        try {
            // Each settings path field maps to a file type: images 0, music 1, theme files 2. The
            // field's settings-form index goes into pick mode; setFieldPath takes the same kind of
            // index to find the field again.
            if (command == changeCommand) {
                byte fileType;
                byte fieldIdx;
                if (item == imageField) {
                    fileType = 0;
                    fieldIdx = imageFieldIndex;
                } else if (item == musicField) {
                    fileType = 1;
                    fieldIdx = musicFieldIndex;
                } else {
                    fileType = 2;
                    fieldIdx = fileFieldIndex;
                }
                display.setCurrent(fileBrowser);
                FileBrowser.setPreviousScreen(settingsForm);
                FileBrowser.setPickMode(true, fieldIdx);
                FileBrowser.setFileType(fileType);
                FileBrowser.openPath("file:///"
                        + ((TextField) item).getString());
            } else if (command == yesCommand) {
                showScreen(elementsForm);
            } else if (command == addFileCommand) {
                // Icon items are recognised by the elements form being the current screen. The
                // browser then always starts in photosDir, and clearing pendingField sends the
                // next picked file to pendingIcon.
                if (display.getCurrent() == elementsForm) {
                    FileBrowser.setFileType((byte) 0);
                    FileBrowser.setPickMode(false, (byte) -1);
                    FileBrowser.openPath(FileBrowser.photosDir);
                    pendingField = null;
                    pendingIcon = (ImageItem) item;
                    FileBrowser.setPreviousScreen(display.getCurrent());
                    display.setCurrent(fileBrowser);
                    return;
                }
                // The stored kind decides the action; each field registered in fieldTypes has one
                // of 0, 1 or 2.
                switch ((Integer) fieldTypes.get(item)) {
                case 0:
                    // The canvas receives the item and the screen to return to, and runs full
                    // screen.
                    Displayable prevScreen = display.getCurrent();
                    ScreenshotCanvas screenshotCanvas = new ScreenshotCanvas(
                            this, item, prevScreen);
                    screenshotCanvas.setFullScreenMode(true);
                    display.setCurrent(screenshotCanvas);
                    break;
                case 1:
                    pendingField = (TextField) item;
                    // The file type is reset only when the browser was last used for another
                    // type. Pick mode is left always, since settings may have been left without a
                    // pick.
                    if (FileBrowser.getFileType() != 1) {
                        FileBrowser.setFileType((byte) 1);
                    }
                    FileBrowser.setPickMode(false, (byte) -1);
                    // When a file is already attached, the browser reopens at that file's path;
                    // otherwise it starts in the default music directory.
                    if (!pendingField.getString().equals(""))
                        FileBrowser.openPath("file:///"
                                + pendingField.getString());
                    else
                        FileBrowser.openPath(FileBrowser.musicDir);
                    FileBrowser.setPreviousScreen(display.getCurrent());
                    display.setCurrent(fileBrowser);
                    break;
                case 2:
                    // The same flow as music fields, but for images, starting in photosDir when
                    // nothing is attached yet.
                    pendingField = (TextField) item;
                    if (FileBrowser.getFileType() != 0) {
                        FileBrowser.setFileType((byte) 0);
                    }
                    FileBrowser.setPickMode(false, (byte) -1);
                    if (!pendingField.getString().equals(""))
                        FileBrowser.openPath("file:///"
                                + pendingField.getString());
                    else
                        FileBrowser.openPath(FileBrowser.photosDir);
                    FileBrowser.setPreviousScreen(display.getCurrent());
                    display.setCurrent(fileBrowser);
                    break;
                }
            } else if (command == clearCommand) {
                // An icon item gets its built-in image back and its path entry nulled. A text
                // field is emptied and shrunk back to a maximum size of 1, matching how it was
                // created.
                if (item instanceof ImageItem) {
                    ImageItem imageItem = (ImageItem) item;
                    int iconIdx = ((Integer) iconIndices.get(imageItem))
                            .intValue();
                    imageItem.setImage(icons[iconIdx]);
                    iconPaths[iconIdx] = null;
                } else {
                    TextField field = (TextField) item;
                    field.setString("");
                    field.setMaxSize(1);
                }
                // Removing the command means it reappears only after the next file is attached.
                item.removeCommand(clearCommand);
            } else if (command == viewCommand) {
                Form form = new Form("Skrenshot");
                form.addCommand(screenshotBackCommand);
                form.setCommandListener(this);
                try {
                    // The resource name comes from the current section and the field's key index.
                    // For example, section list index 1 and field index 0 give
                    // "/images/screenshots/wallpaper_main_display_graphics.gif".
                    Image screenshotImg = Image.createImage("/images/screenshots/"
                            + screenshotPrefixes[newThemeList.getSelectedIndex() - 1]
                            + "_"
                            + fieldKeys[newThemeList.getSelectedIndex() - 1][((Integer) fieldIndices
                                    .get(item)).intValue()] + ".gif");
                    // Only images wider than the form are scaled, and the height keeps the aspect
                    // ratio using integer arithmetic. A 240×320 image on a 176-pixel-wide form
                    // becomes 176×(320·176/240) = 176×234.
                    if (screenshotImg.getWidth() > form.getWidth())
                        screenshotImg = scaleImage(screenshotImg,
                                form.getWidth(), screenshotImg.getHeight()
                                        * form.getWidth()
                                        / screenshotImg.getWidth());
                    // The screenshot is captioned with the label of the field it illustrates.
                    form.append(new ImageItem(item.getLabel(), screenshotImg,
                            ImageItem.LAYOUT_CENTER,
                            ""));
                    display.setCurrent(form);
                } catch (Throwable e) {
                    ErrorReporter.showError(instance, e);
                }
            }
        } catch (Throwable e) {
            ErrorReporter.showError(instance, e);
        }
    }

    static List getNewThemeList() {
        return newThemeList;
    }

    /**
     * Resets a List to its first entry, or gives focus to the first item of a Form. A Form passed
     * here must hold at least one item, because get(0) throws otherwise.
     */
    private static void showScreen(Displayable displayable) {
        if (displayable instanceof List)
            ((List) displayable).setSelectedIndex(0, true);
        display.setCurrent(displayable);
        if (displayable instanceof Form)
            display.setCurrentItem(((Form) displayable).get(0));
    }

    /**
     * Called with a path chosen in the browser: it updates the matching browser directory and the
     * field that shows it, then returns to settings. Any index other than the image or music
     * field's index is treated as the theme directory.
     */
    static void setFieldPath(String path, int fieldIndex) {
        TextField field = (TextField) settingsForm.get(fieldIndex);
        if (fieldIndex == imageFieldIndex)
            FileBrowser.photosDir = path;
        else if (fieldIndex == musicFieldIndex)
            FileBrowser.musicDir = path;
        else
            FileBrowser.themeDir = path;
        int slashIdx = path.indexOf('/');
        String key = path.substring(slashIdx + 1, path.length());
        if (!savedPaths.containsKey(key))
            savedPaths.put(key, path);
        String displayPath = path.substring(8, path.length());
        // The maximum size is raised before setString, because a TextField rejects text longer
        // than its maximum size.
        field.setMaxSize(displayPath.length());
        field.setString(displayPath);
        // Pick mode is turned off here so the next browser use starts in the normal file-choosing
        // mode.
        FileBrowser.setPickMode(false, (byte) -1);
        display.setCurrent(settingsForm);
    }

    static void returnToMain() {
        showScreen(mainMenu);
    }

    /**
     * Applies a file chosen in the browser to whichever target the last addFileCommand recorded.
     * For an icon, the image is decoded from the file, shown in place of the built-in one, and its
     * path is stored in iconPaths. For a text field, only the path is recorded.
     */
    static void applyIconFile(String filePath) {
        if (pendingField == null) {
            try {
                FileConnection fc = (FileConnection) Connector.open(filePath,
                        Connector.READ);
                String displayPath = filePath.substring(8,
                        filePath.length());
                InputStream in = fc.openInputStream();
                try {
                    // The finally block closes the stream and the connection even when decoding
                    // fails; that error then reaches the outer catch and is reported.
                    pendingIcon.setImage(Image.createImage(in));
                } finally {
                    in.close();
                    fc.close();
                }
                pendingIcon.addCommand(clearCommand);
                iconPaths[((Integer) iconIndices.get(pendingIcon)).intValue()] = displayPath;
            } catch (Throwable e) {
                ErrorReporter.showError(instance, e);
            }
        } else {
            // Only the path is stored for text fields; the file itself is not opened here.
            String displayPath = filePath.substring(8, filePath.length());
            pendingField.addCommand(clearCommand);
            pendingField.setMaxSize(displayPath.length());
            pendingField.setString(displayPath);
        }
    }

    /**
     * Reads "/images/" + name + ".png" from the application's resources and returns null on any
     * failure instead of throwing.
     */
    static Image loadImage(String name) {
        try {
            return Image.createImage("/images/" + name + ".png");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Nearest-neighbour scaling: each target pixel copies the source pixel at the proportionally
     * mapped row and column, and alpha is kept. Shrinking a row 4 pixels wide to 2 maps x = 0 to 0
     * and x = 1 to 1·4/2 = 2. Both pixel arrays are held in memory at once.
     */
    static Image scaleImage(Image src, int newWidth, int newHeight) {
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        int[] srcPixels = new int[srcW * srcH];
        src.getRGB(srcPixels, 0, srcW, 0, 0, srcW, srcH);
        int[] dstPixels = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            int srcY = y * srcH / newHeight;
            for (int x = 0; x < newWidth; x++)
                dstPixels[newWidth * y + x] = srcPixels[srcW * srcY
                        + x * srcW / newWidth];
        }
        return Image.createRGBImage(dstPixels, newWidth, newHeight, true);
    }

    // Accessors used by the helper classes
    static void handleError(Throwable e) {
        ErrorReporter.showError(instance, e);
    }

    /**
     * These accessors return the live static arrays and objects, so any change a caller makes is
     * seen by this class as well.
     */
    static String[] getScreenshotPrefixes() {
        return screenshotPrefixes;
    }

    static String[][] getFieldKeys() {
        return fieldKeys;
    }

    static Form[] getStatusForms() {
        return statusForms;
    }

    static String[] getIconPaths() {
        return iconPaths;
    }

    static String[] getIconNames() {
        return iconNames;
    }

    /**
     * The array returned is replaced whenever settings are saved, so callers should fetch it again
     * instead of keeping it.
     */
    static boolean[] getSettingFlags() {
        return settingFlags;
    }

    static Command getQuitCommand() {
        return quitCommand;
    }

    static Command getBackCommand() {
        return backCommand;
    }
}
