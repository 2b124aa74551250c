/*
 * Browses the device file system through the FileConnection API as a single List screen, showing
 * folders plus media files of one chosen kind, and hands the chosen file or folder back to
 * NokiaThemeBuilder. All state is static and shared: currentPath, rootPrefix, the
 * rootView/topLevel pair, rootState and entryCache. The constructor must run before any static
 * helper, because it sets instance, which they all dereference. commandAction moves between the
 * root list, folders, the file menu, an image viewer and an audio form, and most paths end in
 * loadDirectory, which clears and refills the list and rebuilds its commands. Folder listings are
 * cached per URL in entryCache, which buildUi reads from a record store and saveCache writes back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class FileBrowser extends List implements
		FileSystemListener, CommandListener, ItemCommandListener,
		ItemStateListener, PlayerListener {

	/**
	 * The seven predefined folder URLs in a fixed order: photos, videos, music, themes, graphics,
	 * tones, recordings. predefinedNames and predefinedIcons use the same positions, and root-list
	 * rows are mapped back to this array by position. An entry is null when the device does not
	 * define the property.
	 */
	private static String[] rootDirs = new String[] {
			System.getProperty("fileconn.dir.photos"),
			System.getProperty("fileconn.dir.videos"),
			System.getProperty("fileconn.dir.music"),
			System.getProperty("fileconn.dir.themes"),
			System.getProperty("fileconn.dir.graphics"),
			System.getProperty("fileconn.dir.tones"),
			System.getProperty("fileconn.dir.recordings") };
	/**
	 * Last folder from which a theme file (type 2) was applied. It starts as rootDirs[3] and is
	 * updated when a file is opened.
	 */
	static String themeDir;
	/**
	 * Last folder from which an image (type 0) was applied. It starts as rootDirs[0].
	 */
	static String photosDir;
	/**
	 * Last folder from which an audio file (type 1) was applied. It starts as rootDirs[2].
	 */
	static String musicDir;

	// rasmlar uchun olchamlari
	private static final int bestImageWidth = NokiaThemeBuilder.display
			.getBestImageWidth(Display.LIST_ELEMENT);

	/**
	 * Static fields initialise in text order, so both best sizes must stay above icons and every
	 * other loadIcon call. Placed lower, loadIcon would read them as 0.
	 */
	private static final int bestImageHeight = NokiaThemeBuilder.display
			.getBestImageHeight(Display.LIST_ELEMENT);

	// fayllarni turiga qarab ajratish uchun kengaytmalar
	private static final String[][] fileExtensions = new String[][] {
			new String[] { ".png", ".jpg", ".jpeg", ".gif", ".swf", ".svg",
					".svgz", ".nfl" },
			new String[] { ".mp3", ".aac", ".wma", ".wav", ".mp4", ".mid",
					".midi", ".amr", ".awb", ".mxmf" },
			new String[] { ".nth" } };

	// rukxatda ishlatilgan ikonkalar
	private static final Image[] icons = new Image[] {
			loadIcon("folders/folder"), loadIcon("files/icon_theme"),
			loadIcon("files/icon_image"), loadIcon("files/icon_record"),
			loadIcon("files/icon_audio"), loadIcon("files/icon_flash"),
			loadIcon("image_wait"), loadIcon("interrupted") };

	// xotira kartasi parametrlari
	private static final String memoryCardPath = System
			.getProperty("fileconn.dir.memorycard");
	/**
	 * The label of the memory-card row on the root list. It is cut out of the property value by
	 * folderNameOf.
	 */
	private static final String memoryCardName = folderNameOf("fileconn.dir.memorycard.name");
	private static final Image memoryCardIcon = loadIcon("folders/memory_card");

	// predefined papkalar nomlari va ikonlari
	private static final String[] predefinedNames = new String[] {
			folderNameOf("fileconn.dir.photos.name"),
			folderNameOf("fileconn.dir.videos.name"),
			folderNameOf("fileconn.dir.music.name"),
			folderNameOf("fileconn.dir.themes.name"),
			folderNameOf("fileconn.dir.graphics.name"),
			folderNameOf("fileconn.dir.tones.name"),
			folderNameOf("fileconn.dir.recordings.name") };

	/**
	 * One icon per predefined folder, in rootDirs order.
	 */
	private static final Image[] predefinedIcons = new Image[] {
			loadIcon("folders/predefphotos"), loadIcon("folders/predefvideos"),
			loadIcon("folders/predefmusic"), loadIcon("folders/predefthemes"),
			loadIcon("folders/predefgraphics"), loadIcon("folders/predeftones"),
			loadIcon("folders/predefrecordings") };

	// boshqa o'zgaruvchilar, konstantalar
	private static final Exception pathNotFound = new Exception("Yo'l topilmadi");

	/**
	 * The kind of file the list shows, used as an index into fileExtensions: 0 images and flash, 1
	 * audio, 2 theme files. It also picks the view or listen command and which remembered folder
	 * is updated when a file is applied.
	 */
	private static byte fileType = 2;

	/**
	 * Passed unchanged to NokiaThemeBuilder.setFieldPath when a folder is picked.
	 */
	private static byte targetType;

	/**
	 * -1 means the roots have not been scanned yet, 0 means no memory card, and 1 means the card
	 * is present and shown as row 0. The value doubles as the row offset between root-list rows
	 * and rootDirs.
	 */
	private static byte rootState = -1;

	/**
	 * Both flags true means the root list. rootView false means inside the memory card, with
	 * topLevel still true only at the card root. rootView true with topLevel false means inside a
	 * predefined folder tree.
	 */
	private static boolean rootView = true;
	private static boolean topLevel = true;

	/**
	 * In pick mode files are cached but never listed, and the select-folder and select-current
	 * commands are offered instead of view or listen.
	 */
	private static boolean pickMode = false;

	/**
	 * True while the memory form is shown. Back clears it, and isMemoryInfoActive exposes it.
	 */
	private static boolean memoryInfoActive = false;

	/**
	 * Both the rename box and the new-folder box come back as a TextBox, and this flag tells them
	 * apart.
	 */
	private static boolean renaming = false;

	/**
	 * Set when a size or flash warning is shown. Choosing open on that warning runs the open
	 * branch again, and the flag lets the file through. It is reset once the file is applied or
	 * the warning is cancelled.
	 */
	private static boolean sizeWarned = false;

	private static boolean warningsEnabled = true;

	/**
	 * The screen restored when the root list is cancelled and after a file is applied.
	 */
	private static Displayable previousScreen;
	/**
	 * Set by buildUi. Every static method that touches the list goes through it.
	 */
	private static FileBrowser instance = null;
	private static final Display display = NokiaThemeBuilder.display;
	/**
	 * URL of the listed folder, always ending in '/', and also the key into entryCache.
	 * loadDirectory keeps the old value while the root list is shown.
	 */
	private static StringBuffer currentPath = new StringBuffer();
	/**
	 * URL of the root entered from the root list. Back climbs only as far as this prefix.
	 */
	private static StringBuffer rootPrefix = new StringBuffer();

	// files menyusi uchun buyruqlar
	private static final Command backCommand = new Command("Ortga", Command.BACK, 1);
	/**
	 * Serves as the list's select command and as the proceed command on the warning alerts.
	 */
	private static final Command openCommand = new Command("Ochish", Command.OK, 1);
	private static final Command refreshCommand = new Command("Yangilash",
			Command.SCREEN, 1);
	private static final Command mainMenuCommand = new Command("Asosiy menyu",
			Command.SCREEN, 1);
	/**
	 * Picks the folder on the selected row, or the selected root, as the target path.
	 */
	private static final Command selectFolderCommand = new Command(
			"Ko'rsatilgan papka",
			Command.SCREEN, 1);
	/**
	 * Picks the folder currently listed as the target path.
	 */
	private static final Command selectCurrentCommand = new Command(
			"Hozirgi papka",
			Command.SCREEN, 1);
	private static final Command cancelCommand = new Command("Bekor qilish",
			Command.SCREEN, 1);
	private static final Command memoryCommand = new Command("Xotira",
			Command.SCREEN, 1);
	private static final Command fileMenuCommand = new Command("Fayl",
			Command.SCREEN, 1);

	// boshqa buyruqlar
	private static final Command confirmCommand = new Command("Ha", Command.OK, 1);
	private static final Command viewCommand = new Command("Ko'rish",
			Command.SCREEN, 1);
	private static final Command listenCommand = new Command("Eshitish",
			Command.SCREEN, 1);
	private static final Command statusCommand = new Command("Holati",
			Command.SCREEN, 1);

	/**
	 * Maps a folder URL to a Vector of CacheEntry: sorted folders (type 3) first, then every media
	 * file of all three kinds with its type. The list shows the folders first too, so a selected
	 * row index is used directly as an index into this Vector.
	 */
	private static Hashtable entryCache = new Hashtable();

	/**
	 * Java-memory rows of the memory form, kept so they can be reached through getMemoryItems.
	 */
	private static StringItem[] memoryItems;

	/**
	 * The four previous/next buttons are told apart by item identity in commandAction(Command,
	 * Item).
	 */
	private static final StringItem nextImageItem = new StringItem("", ">>", Item.BUTTON);
	private static final StringItem prevImageItem = new StringItem("", "<<", Item.BUTTON);
	private static final StringItem nextTrackItem = new StringItem("", ">>", Item.BUTTON);
	private static final StringItem prevTrackItem = new StringItem("", "<<", Item.BUTTON);

	/**
	 * Rows 0 to 2 are rename, delete and new folder. Row 3, convert, is appended only for SVG
	 * files and removed again, and the switch in commandAction relies on these positions.
	 */
	private static final List fileMenu = new List("Fayl", Choice.IMPLICIT);

	private static final Form imageForm = new Form("Rasmlarni ko'rish");
	private static final Form audioForm = new Form("Audiopleer");

	private static final ImageItem imageView = new ImageItem("", icons[7], Item.LAYOUT_CENTER, "");
	private static final StringItem imageStatus = new StringItem("", "");

	private static final StringItem audioStatus = new StringItem("", "");
	private static final StringItem artistItem = new StringItem("Ijro etuvchi:", "");
	private static final StringItem titleItem = new StringItem("Nomi:", "");
	private static final StringItem albumItem = new StringItem("Albom:", "");
	private static final StringItem fileNameItem = new StringItem("Fayl:", "");
	/**
	 * Level range 0 to 100, matching VolumeControl.setLevel, with 80 as the start level. playAudio
	 * applies it to each new player.
	 */
	private static final Gauge volumeGauge = new Gauge("Ovoz:", true, 100, 80);
	/**
	 * Exposed through getProgressGauge for the player watch task.
	 */
	private static final Gauge progressGauge = new Gauge("", true, 1, 0);
	private static VolumeControl volumeControl;
	/**
	 * At most one player is held. playAudio closes the old one before creating the next, and back
	 * from the audio form closes it.
	 */
	private static Player player;

	private static final StringItem stopItem = new StringItem("", "Stop", Item.BUTTON);
	/**
	 * Its text flips between the play and pause labels as the player is started or stopped.
	 */
	private static final StringItem playPauseItem = new StringItem("", "Ko'rish", Item.BUTTON);

	public FileBrowser() {
		super("", Choice.IMPLICIT);
		// Wires every static screen and item to this instance and loads the saved cache. It runs
		// once per construction, so a second instance would append the file-menu rows and form
		// items again.
		buildUi();
	}

	/**
	 * Order matters: instance is set first because everything after it, and every later static
	 * call, reaches the list through it.
	 */
	private void buildUi() {
		instance = this;

		// Seeds the remembered folders from the predefined roots before any file has been applied.
		photosDir = rootDirs[0];
		musicDir = rootDirs[2];
		themeDir = rootDirs[3];

		// menyu
		fileMenu.append("Nomlash", null);
		fileMenu.append("O'chirish", null);
		fileMenu.append("Papka nomi", null);
		fileMenu.addCommand(FileBrowser.backCommand);
		fileMenu.setCommandListener(this);

		// ovoz darajasi
		volumeGauge.setItemCommandListener(this);
		volumeGauge.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);

		// oldingi va keyingi tugmalari uchun
		Command prevCommand = new Command("Oldingi.", Command.OK, 1);
		// The same two Command objects are attached to both the image buttons and the track
		// buttons. The item handler ignores the command and dispatches on the item alone.
		Command nextCommand = new Command("Keyingi", Command.OK, 1);
		prevImageItem.setLayout(Item.LAYOUT_CENTER);
		prevImageItem.addCommand(prevCommand);
		prevImageItem.setItemCommandListener(this);

		nextImageItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
		nextImageItem.addCommand(nextCommand);
		nextImageItem.setItemCommandListener(this);

		prevTrackItem.setLayout(Item.LAYOUT_CENTER);
		prevTrackItem.addCommand(prevCommand);
		prevTrackItem.setItemCommandListener(this);

		nextTrackItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
		nextTrackItem.addCommand(nextCommand);
		nextTrackItem.setItemCommandListener(this);

		imageForm.append(prevImageItem);
		imageForm.append(nextImageItem);
		imageForm.append(imageView);
		imageForm.append(imageStatus);
		imageForm.addCommand(backCommand);
		imageForm.setCommandListener(this);

		artistItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		// Artist, album and title use the large default face, and the file name uses the medium
		// size.
		artistItem.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font
				.getDefaultFont().getStyle(), Font.SIZE_LARGE));

		albumItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		albumItem.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font
				.getDefaultFont().getStyle(), Font.SIZE_LARGE));

		titleItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		titleItem.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font
				.getDefaultFont().getStyle(), Font.SIZE_LARGE));

		fileNameItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		fileNameItem.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font
				.getDefaultFont().getStyle(), Font.SIZE_MEDIUM));

		// play/stop boshqaruvi
		Command playCommand = new Command("Bosish", Command.OK, 1);
		// As the default command, pressing the item sends it to commandAction(Command, Item).
		stopItem.setDefaultCommand(playCommand);
		stopItem.setItemCommandListener(this);

		playPauseItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);

		playPauseItem.setDefaultCommand(playCommand);
		playPauseItem.setItemCommandListener(this);

		audioForm.append(prevTrackItem);
		audioForm.append(nextTrackItem);
		audioForm.append(stopItem);
		audioForm.append(playPauseItem);
		audioForm.append(progressGauge);
		audioForm.append(volumeGauge);
		audioForm.append(audioStatus);
		audioForm.append(fileNameItem);
		// A blank band one default-font line high separates the file name from the tag rows.
		audioForm.append(new Spacer(audioForm.getWidth(),
				Font.getDefaultFont().getHeight()));

		audioForm.append(artistItem);
		audioForm.append(albumItem);
		audioForm.append(titleItem);
		audioForm.addCommand(backCommand);
		audioForm.setCommandListener(this);
		// Routes volume gauge changes to itemStateChanged.
		audioForm.setItemStateListener(this);

		setCommandListener(this);
		// Lets rootChanged rebuild the root list when a root such as the memory card is added or
		// removed.
		FileSystemRegistry.addFileSystemListener(this);

		// keshni yuklash
		try {
			RecordStore entryRecord;

			byte[] data;

			// Opens the store without creating it, so on first run the open throws, the catch
			// swallows it, and the cache stays empty. Record 1 holds, until the stream ends,
			// repeated groups of: a UTF key, an int count, and count triples of UTF name, int icon
			// index and byte type. This is exactly what saveCache writes.
			if ((data = (entryRecord = RecordStore.openRecordStore(
					"NTB_FilSystem_Cache_v2.0", false)).getRecord(1)) != null) {
				ByteArrayInputStream b = new ByteArrayInputStream(data);
				DataInputStream d = new DataInputStream(b);

				// The table is replaced before reading. If an icon index outside icons throws
				// midway, the keys read so far remain in the cache.
				FileBrowser.entryCache = new Hashtable();
				while (d.available() > 0) {
					String key = d.readUTF();
					Vector root = new Vector();
					int count = d.readInt();
					for (int j = 0; j < count; j++) {
						root.addElement(new CacheEntry(d.readUTF(),
								icons[d.readInt()], d.readByte()));
					}
					FileBrowser.entryCache.put(key, root);
				}
			}
			entryRecord.closeRecordStore();
		} catch (Throwable error) {
			// ignored
		}
	}

	/**
	 * Icons are stored in the cache as their position in icons, found here by identity. Reordering
	 * icons therefore changes what saved caches mean. An image not in the table gives -1.
	 */
	private static int indexOfIcon(Image icon) {
		for (int i = 0; i < icons.length; i++)
			if (icons[i] == icon)
				return i;

		return -1;
	}

	/**
	 * Serialises the whole entryCache into record 1 in the layout buildUi reads. Any failure goes
	 * to handleError.
	 */
	static void saveCache() {
		try {
			Enumeration keyEnum = entryCache.keys();
			Enumeration valuesEnum = entryCache.elements();

			ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();

			DataOutputStream outputStream = new DataOutputStream(
					byteArrayStream);

			// The loop pairs the n-th key with the n-th value of the two enumerations taken above.
			for (; keyEnum.hasMoreElements() && valuesEnum.hasMoreElements();) {
				String key = (String) keyEnum.nextElement();

				Vector values = (Vector) valuesEnum.nextElement();

				outputStream.writeUTF(key);
				outputStream.writeInt(values.size());

				for (int i = 0, count = values.size(); i < count;) {
					CacheEntry en = (CacheEntry) values.elementAt(i);

					outputStream.writeUTF(en.name);
					outputStream.writeInt(indexOfIcon(en.icon));
					outputStream.writeByte(en.type);

					i++;
				}
			}

			byte[] cacheData = byteArrayStream.toByteArray();

			RecordStore cacheStore = null;
			// First tries to overwrite record 1 of an existing store. If the store or the record
			// is missing, the catch creates the store and adds the data. In a new store addRecord
			// gives ID 1, which is the ID buildUi reads.
			try {
				(cacheStore = RecordStore.openRecordStore(
						"NTB_FilSystem_Cache_v2.0", false)).setRecord(1,
						cacheData, 0, cacheData.length);
			} catch (Throwable e) {
				// Closes a store that opened but failed on setRecord before it is opened again.
				if (cacheStore != null)
					cacheStore.closeRecordStore();
				(cacheStore = RecordStore.openRecordStore(
						"NTB_FilSystem_Cache_v2.0", true)).addRecord(cacheData,
						0, cacheData.length);
			}

			if (cacheStore != null)
				cacheStore.closeRecordStore();
		} catch (Throwable error) {
			NokiaThemeBuilder.handleError(error);
		}
	}

	/**
	 * Loads an icon and rescales it only when both its width and height differ from the best
	 * list-element size. The new width is the best width, and the height keeps the aspect ratio.
	 * Example: a 32×24 icon with a best size of 16×20 is asked to become 16×12, while a 16×24 icon
	 * is left as is. Any failure returns null, so icon slots may be null.
	 */
	private static Image loadIcon(String iconPath) {
		try {
			Image icon = NokiaThemeBuilder.loadImage(iconPath);

			if (icon.getWidth() != bestImageWidth
					&& icon.getHeight() != bestImageHeight) {
				icon = NokiaThemeBuilder.scaleImage(icon, bestImageWidth, icon
						.getHeight()
						* bestImageWidth / icon.getWidth());
			}

			return icon;
		} catch (Throwable error) {
			return null;
		}
	}

	/**
	 * The type comes from typeOf, which ignores case. The flash and recording checks here use
	 * endsWith on the name as given, so a name such as CLIP.SWF gets the image icon.
	 */
	private static Image iconForFile(String fileName) {
		switch (typeOf(fileName)) {
		case 2:
			return icons[1]; // mth
		case 0:
			if (fileName.endsWith(".swf") || fileName.endsWith(".nfl")) {
				return icons[5]; // flash
			} else {
				return icons[2]; // rasm
			}
		case 1:
			if (fileName.endsWith(".amr") || fileName.endsWith(".awb")) {
				return icons[3]; // yozuv
			} else {
				return icons[4]; // audio
			}
		default:
			throw new IllegalArgumentException("Invalid arg for file browser");
		}
	}

	/**
	 * Returns the last path segment of the property value, ignoring a trailing slash. Example:
	 * "x/Images/" becomes "x/Images", then "Images". An undefined property gives null. A value
	 * with no '/' makes substring throw.
	 */
	private static String folderNameOf(String propertyKey) {
		String path;

		if ((path = System.getProperty(propertyKey)) == null)
			return null;

		path = path.substring(0, path.lastIndexOf('/'));

		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static boolean isCurrentType(String fileName) {
		return matchesType(fileName, fileType);
	}

	/**
	 * Compares in lower case, so the match ignores case. type must be 0, 1 or 2, the groups of
	 * fileExtensions. Any other value throws ArrayIndexOutOfBoundsException.
	 */
	private static boolean matchesType(String fileName, int type) {
		fileName = fileName.toLowerCase();
		String[] ext = fileExtensions[type];
		for (int i = 0; i < ext.length; i++) {
			if (fileName.endsWith(ext[i])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True for any extension in any of the three groups. loadDirectory uses it to decide which
	 * plain files enter the cache.
	 */
	private static boolean isMediaFile(String fileName) {
		fileName = fileName.toLowerCase();
		for (int i = 0; i < fileExtensions.length; i++) {
			for (int j = 0; j < fileExtensions[i].length; j++) {
				if (fileName.endsWith(fileExtensions[i][j])) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Shell sort in place, returning the same array. The gap starts at half the length, then
	 * shrinks by floor(gap / 2.2), and a gap of 2 always goes to 1. Example: length 10 gives gaps
	 * 5, 2, 1, and the last pass is a plain insertion sort. Order follows String.compareTo, so
	 * upper-case names come before lower-case ones. Arrays of length 0 or 1 get no pass.
	 */
	private static String[] sortStrings(String[] strs) {
		for (int gap = strs.length / 2, j, k; gap > 0; gap = (gap == 2) ? 1
				: (int) Math.floor(gap / 2.2)) {
			String temp;

			for (j = gap; j < strs.length; j++) {
				temp = strs[j];
				for (k = j; k >= gap && strs[k - gap].compareTo(temp) > 0; k = k
						- gap) {
					strs[k] = strs[k - gap];
					strs[k - gap] = temp;
				}
			}
		}

		return strs;
	}

	/**
	 * Dispatches every screen-level command in this order: text boxes, alerts, file-menu rows,
	 * open, back, refresh, the file menu, main menu, select and cancel, then memory, view, listen
	 * and status. Branches that do not return fall through to the later checks. A refresh reached
	 * through a recursive call ends at the status check. Any uncaught error goes to handleError.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		try {
			if (displayable instanceof TextBox) {
				// The flag is cleared before either outcome, so the next TextBox is taken as the
				// new-folder box unless rename is chosen again.
				if (renaming) {
					renaming = false;
					if (command == confirmCommand) {
						// rename needs READ_WRITE. The URL names the row currently selected in the
						// list.
						try {
							FileConnection conn = (FileConnection) Connector.open(new StringBuffer()
									.append(currentPath.toString()).append(
											getString(getSelectedIndex()))
									.toString(), Connector.READ_WRITE);
							conn.rename(((TextBox) displayable).getString());
							conn.close();
							// The recursive call re-reads the folder, skipping the cache, so the
							// new name is listed.
							commandAction(refreshCommand, this);
							display.setCurrent(this);
							return;
						} catch (Throwable error) {
							showError(new StringBuffer().append("Xato:")
									.append(error.toString()).toString());
							return;
						}
					} else {
						display.setCurrent(this);
						return;
					}
				} else {
					// The URL ends with '/' so that mkdir creates a directory. An existing name is
					// turned into an exception and reported by the error alert.
					if (command == confirmCommand) {
						try {
							FileConnection conn = (FileConnection) Connector
									.open(new StringBuffer().append(
											currentPath.toString()).append(
											((TextBox) displayable).getString())
											.append("/").toString(), Connector.READ_WRITE);
							if (!conn.exists()) {
								conn.mkdir();
								conn.close();
								commandAction(refreshCommand, this);
								display.setCurrent(this);
								return;
							} else {
								conn.close();
								throw new Exception("Bunday papka mavjud!");
							}
						} catch (Throwable error) {
							showError(new StringBuffer().append("Xato:")
									.append(error.toString()).toString());
							return;
						}
					} else {
						display.setCurrent(this);
						return;
					}
				}
			} else if (displayable instanceof Alert
					&& command != openCommand) {
				// Only the delete alert carries confirmCommand; the warning alerts offer cancel
				// and open. Folder rows (type 3) get a trailing '/' so that the URL names the
				// directory. Any failure, including a folder that cannot be deleted, ends in the
				// error alert.
				if (command == confirmCommand) {
					try {
						Vector entries = (Vector) entryCache.get(currentPath
								.toString());
						CacheEntry entry = (CacheEntry) entries
								.elementAt(getSelectedIndex());

						FileConnection conn = (FileConnection) Connector.open(new StringBuffer()
								.append(currentPath.toString()).append(
										getString(getSelectedIndex())).append(
										entry.type == 3 ? "/"
												: "").toString(), Connector.READ_WRITE);
						conn.delete();
						conn.close();
						commandAction(refreshCommand, this);
						display.setCurrent(this);
						return;
					} catch (Throwable error) {
						showError(new StringBuffer().append("Xato:").append(
								error.toString()).toString());
						return;
					}
				} else {
					// A warning left with cancel is shown again for the next file.
					sizeWarned = false;
					display.setCurrent(this);
					return;
				}
			}

			else if (displayable == fileMenu && command != backCommand) {
				switch (fileMenu.getSelectedIndex()) {
				case 0:
					renaming = true;
					// Pre-filled with the current name, up to 255 characters.
					TextBox textBox = new TextBox("Yangi nom:",
							getString(getSelectedIndex()), 255,
							TextField.ANY);

					textBox.addCommand(confirmCommand);
					textBox.addCommand(cancelCommand);
					textBox.setCommandListener(this);
					display.setCurrent(textBox);
					return;
				case 1:
					Alert alert = new Alert("Tasdiqlang", new StringBuffer()
							.append("O'chirasizmi?\n").append(
									getString(getSelectedIndex())).toString(),
							null, AlertType.WARNING);

					alert.addCommand(confirmCommand);
					alert.addCommand(cancelCommand);
					alert.setCommandListener(this);

					display.setCurrent(alert);

					return;
				case 2:
					TextBox tb = new TextBox("Papka nomi:", "",
							255, TextField.ANY);
					tb.addCommand(confirmCommand);
					tb.addCommand(cancelCommand);
					tb.setCommandListener(this);
					display.setCurrent(tb);
					return;
				case 3:
					// Row 3 exists only after the convert row was appended for an SVG file.
					// SvgExporter runs on its own thread and receives the wait form and its gauge.
					Form wait = new Form("Saqlanmoqda...");
					Gauge gauge = new Gauge("Boshlayman", false, 1, 0);
					wait.append(gauge);
					wait.setCommandListener(this);

					display.setCurrent(wait);
					new Thread(new SvgExporter(this, gauge, wait)).start();
					return;
				}
			}

			else if (command == openCommand) {
				// Index of the selected row, used as a root-list row or as an index into the
				// cached entries.
				int index = getSelectedIndex();

				// With a card, row 0 of the root list is the memory card and row i maps to
				// rootDirs[i - 1]; without one, row i maps to rootDirs[i].
				if (rootView && topLevel) {
					if (rootState != 1) {
						// Without a card, row 0 becomes index 1 and so maps to rootDirs[0]. With a
						// card, row 2 stays 2 and maps to rootDirs[1].
						index++;
					}
					switch (index) {
					case 0:
						rootView = false;
						topLevel = true;

						rootPrefix = new StringBuffer(memoryCardPath);

						browseTo(new StringBuffer(rootPrefix.toString()));
						return;
					default:
						rootView = true;
						topLevel = false;

						rootPrefix = new StringBuffer(rootDirs[index - 1]);
						browseTo(new StringBuffer(rootPrefix.toString()));
					}
				} else {
					boolean basicImage = false;

					Vector cache = null;
					CacheEntry entry = null;

					// When the folder has no cache entry, or the row's entry is a folder (type 3),
					// the row is opened as a subfolder. Otherwise it is a file to apply.
					if (!entryCache.containsKey(currentPath.toString())
							|| (entry = (CacheEntry) (cache = (Vector) entryCache
									.get(currentPath.toString()))
									.elementAt(index)).type == 3) {
						StringBuffer path = new StringBuffer(currentPath
								.toString()).append(getString(index));

						path.append('/');
						// Leaving the card root for a subfolder moves the state to card subfolder.
						if (topLevel) {
							topLevel = false;
						}

						browseTo(path);
					} else {
						if (warningsEnabled) {
							FileConnection file = (FileConnection) Connector
									.open(new StringBuffer().append(
											currentPath.toString()).append(
											getString(index)).toString(), Connector.READ);
							long size = file.fileSize();
							file.close();

							// Files over 1048576 bytes (1 MiB) get a warning once. Choosing open
							// on it skips the alert branch above, since that branch excludes
							// openCommand, and comes back here with sizeWarned set. Because the
							// same flag is checked below, the flash warning is then skipped as
							// well.
							if (size > 1048576L && sizeWarned == false) {
								sizeWarned = true;

								Alert alert = new Alert("Ogohlantirish",
										"Katta fayllar dastur ishlashini sekinlashtiradi, tema o'rnatishni ham.\nDavom ettirasizmi?", null, null);
								alert.setTimeout(Alert.FOREVER);
								alert.setCommandListener(this);
								alert.addCommand(cancelCommand);
								alert.addCommand(openCommand);

								display.setCurrent(alert);

								return;
							}
						}

						if (warningsEnabled) {
							int row;
							String fileName = getString(index);

							// A .swf or .nfl file warns unless the theme-list row selected in
							// NokiaThemeBuilder is 1, 2, 4, 9, 10, 11 or 12.
							if (fileName.endsWith(".swf")
									|| fileName.endsWith(".nfl")) {
								basicImage = true;
							}
							if (basicImage) {
								row = NokiaThemeBuilder.getNewThemeList()
										.getSelectedIndex();

								if (row == 1 || row == 2 || row == 4
										|| row == 9 || row == 10 || row == 11
										|| row == 12) {
									basicImage = true;
								} else {
									basicImage = false;
								}
								if (!basicImage && sizeWarned == false) {
									sizeWarned = true;

									Alert alert = new Alert(
											"Ogohlantirish",
											"Flash-rolik telefon ishlashini sekinlashtirishi mumkin.\nDavom ettirasizmi?",
											null, null);

									alert.setTimeout(Alert.FOREVER);
									alert.setCommandListener(this);
									alert.addCommand(cancelCommand);
									alert.addCommand(openCommand);

									display.setCurrent(alert);

									return;
								}
							}
						}

						sizeWarned = false;
						// Records where a file of the current kind was last taken from.
						switch (fileType) {
						case 0:
							photosDir = currentPath.toString();
							break;
						case 2:
							themeDir = currentPath.toString();
							break;
						case 1:
							musicDir = currentPath.toString();
							break;
						}
						// The screen goes back first, so that an error screen that applying the file
						// shows stays in front.
						display.setCurrent(previousScreen);
						NokiaThemeBuilder
								.applyIconFile(new StringBuffer()
										.append(currentPath.toString()).append(
												getString(getSelectedIndex()))
										.toString());
						return;
					}
				}
			} else if (command == backCommand) {
				// Back from any other screen returns to the list. From the file menu it drops the
				// convert row; from the audio form it closes the player. For the memory, image or
				// status forms it clears memoryInfoActive.
				if (displayable != this) {
					if (displayable == fileMenu) {
						// The convert row is there only when the menu was opened on an SVG file.
						if (fileMenu.size() > 3) {
							fileMenu.delete(3);
						}
					} else if (displayable == audioForm) {
						if (player != null) {
							player.close();
						}
						player = null;
					} else if (memoryInfoActive) {
						memoryInfoActive = false;
					}
					display.setCurrent(this);
					return;
				} else if (rootView) {
					if (topLevel) {
						display.setCurrent(previousScreen);
					} else if (topLevel) {
						rootView = true;
						topLevel = true;
						rootPrefix = new StringBuffer();

						reloadRoots();
						return;
					}
				}

				String currentPath = FileBrowser.currentPath.toString();
				String relativePath = currentPath.substring(rootPrefix.length());

				int parentEnd = relativePath.lastIndexOf('/',
						relativePath.length() - 2);
				if (parentEnd == -1) {
					// No parent below the prefix. An empty relativePath means the entered root
					// itself, so the root list is shown and its row (i + 1 after the memory card, i
					// without one) reselected; otherwise the root is opened and the first-level
					// folder reselected.
					if (relativePath.trim().equals("")) {
						topLevel = true;
						rootView = true;

						reloadRoots();

						String rootDir;
						// currentPath still names the root just left, because loadDirectory does
						// not change it while the root list is shown.
						if (!(rootDir = FileBrowser.currentPath.toString())
								.equals(memoryCardPath)) {
							for (int i = 0, len = rootDirs.length; i < len; i++) {
								if (rootDirs[i].equals(rootDir)) {
									setSelectedIndex(i + rootState, true);
									return;
								}
							}
						}
						relativePath = rootDir;
					} else {
						browseTo(new StringBuffer(rootPrefix.toString()));
						relativePath = relativePath.substring(0, relativePath
								.length() - 1);
					}
				} else {
					browseTo(new StringBuffer(rootPrefix.toString())
							.append(relativePath.substring(0, parentEnd + 1)));
					relativePath = relativePath.substring(parentEnd + 1, relativePath
							.length() - 1);
				}
				// Matches by name, so it finds the folder regardless of where sorting placed it.
				int items = size();
				for (int i = 0; i < items; i++) {
					if (getString(i).equals(relativePath)) {
						setSelectedIndex(i, true);
						break;
					}
				}
			} else if (command == refreshCommand) {
				// Reads the folder again and overwrites its cache entry. On the root list the path
				// is ignored and the roots are rebuilt, keeping the known card state.
				loadDirectory(currentPath, false);
			} else if (command == FileBrowser.fileMenuCommand) {
				// A convert row left by a menu that was not closed with back goes first.
				if (fileMenu.size() > 3) {
					fileMenu.delete(3);
				}
				try {
					// The row is offered only when the SVG API class loads. Its absence, a missing
					// cache entry or a bad index all end in the empty catch.
					Class.forName("javax.microedition.m2g.SVGImage");

					Vector entries = (Vector) entryCache
							.get(currentPath.toString());
					if (entryCache.containsKey(currentPath.toString())
							&& ((CacheEntry) entries
									.elementAt(getSelectedIndex())).type != 3) {
						if (getString(getSelectedIndex()).endsWith(".svg")
								|| getString(getSelectedIndex()).endsWith(".svgz")) {
							fileMenu.append("Konvertlash", null);
						}
					}
				} catch (Throwable err) {
				}
				display.setCurrent(fileMenu);
				return;
			} else {
				if (command == mainMenuCommand) {
					NokiaThemeBuilder.returnToMain();
					return;
				}
				if (command == selectFolderCommand) {
					// On the root list row 0 is the memory card, when there is one, and the phone's
					// folders follow.
					NokiaThemeBuilder.setFieldPath(rootView && topLevel ? (rootState == 1 && getSelectedIndex() == 0
							? memoryCardPath : rootDirs[getSelectedIndex() - rootState]) : new StringBuffer()
							.append(currentPath.toString()).append(
									getString(getSelectedIndex())).append("/")
							.toString(), targetType);
					return;
				}
				if (command == selectCurrentCommand) {
					NokiaThemeBuilder.setFieldPath(currentPath.toString(),
							targetType);
					return;
				}
				if (command == cancelCommand) {
					// Cancel on the file menu returns to the list. Cancel on the list itself
					// leaves the browser for previousScreen.
					if (displayable == fileMenu) {
						display.setCurrent(this);
						return;
					}
					display.setCurrent(previousScreen);
					return;
				}
			}

			if (command == memoryCommand) {
				Form form = new Form("");
				// Slots 0 to 2 hold Java free, used and total memory, with used computed as total
				// minus free. Slots 3 to 5 hold the phone file system's available, used and total
				// sizes, and slots 6 to 8 the card's, when there is one. Any failure leaves the
				// remaining slots at 0, which formatSize shows as zero bytes.
				long[] memory = rootState == 1 ? new long[9] : new long[6];

				try {
					Runtime runtime = Runtime.getRuntime();
					memory[0] = runtime.freeMemory();
					memory[2] = runtime.totalMemory();
					memory[1] = memory[2] - memory[0];

					String phoneRoot = rootDirs[0].substring(0, rootDirs[0]
							.indexOf('/', 9) + 1);

					FileConnection phoneFile = (FileConnection) Connector.open(
							phoneRoot, Connector.READ);

					memory[3] = phoneFile.availableSize();
					memory[4] = phoneFile.usedSize();
					memory[5] = phoneFile.totalSize();

					if (rootState == 1) {
						String cardRoot = memoryCardPath.substring(0,
								memoryCardPath.indexOf('/', 9) + 1);

						FileConnection cardFile = (FileConnection) Connector
								.open(cardRoot, Connector.READ);

						memory[6] = cardFile.availableSize();
						memory[7] = cardFile.usedSize();
						memory[8] = cardFile.totalSize();
					}
				} catch (Throwable err) {
				}
				memoryItems = new StringItem[3];
				Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

				form.append("Java xotirasi");
				memoryItems[0] = new StringItem("Bo'sh:",
						formatSize(memory[0], true));
				memoryItems[0].setFont(small);
				form.append(memoryItems[0]);

				memoryItems[1] = new StringItem("Bant:", formatSize(memory[1],
						true));
				memoryItems[1].setFont(small);
				form.append(memoryItems[1]);

				memoryItems[2] = new StringItem("Hammasi:",
						formatSize(memory[2], true));
				memoryItems[2].setFont(small);
				form.append(memoryItems[2]);

				form.append("\nTelefon xotirasi");
				StringItem phoneSWItem = new StringItem("Bo'sh:",
						formatSize(memory[3], true));
				phoneSWItem.setFont(small);
				form.append(phoneSWItem);
				phoneSWItem = new StringItem("Bant:", formatSize(memory[4],
						true));
				phoneSWItem.setFont(small);
				form.append(phoneSWItem);
				phoneSWItem = new StringItem("Hammasi:", formatSize(memory[5],
						true));
				phoneSWItem.setFont(small);
				form.append(phoneSWItem);

				if (rootState == 1) {
					form.append("\nChip xotirasi");
					StringItem memoryCardItem = new StringItem("Bo'sh:",
							formatSize(memory[6], true));
					memoryCardItem.setFont(small);
					form.append(memoryCardItem);
					memoryCardItem = new StringItem("Bant:", formatSize(
							memory[7], true));
					memoryCardItem.setFont(small);
					form.append(memoryCardItem);
					memoryCardItem = new StringItem("Hammasi:", formatSize(
							memory[8], true));
					memoryCardItem.setFont(small);
					form.append(memoryCardItem);
				}

				// The flag is set before MemoryInfoTask starts, and back clears it.
				memoryInfoActive = true;
				new Thread(new MemoryInfoTask(this)).start();

				form.addCommand(backCommand);
				form.setCommandListener(this);
				display.setCurrent(form);
				return;
			}

			// Opens the viewer only for a file row. A folder row does nothing, and a missing cache
			// entry ends in the error alert.
			if (command == viewCommand) {
				try {
					Vector entries = (Vector) entryCache.get(currentPath
							.toString());
					if (((CacheEntry) entries
							.elementAt(getSelectedIndex())).type != 3) {
						display.setCurrent(imageForm);
						showImage(getSelectedIndex());
						return;
					}
				} catch (Throwable err) {
					showError(new StringBuffer().append("Xato:").append(
							err.toString()).toString());
				}
				return;
			} else if (command == listenCommand) {
				try {
					Vector entries = (Vector) entryCache.get(currentPath
							.toString());
					if (((CacheEntry) entries
							.elementAt(getSelectedIndex())).type != 3) {
						display.setCurrent(audioForm);
						playAudio(getSelectedIndex());
						return;
					}
				} catch (Throwable err) {
					showError(new StringBuffer().append("Xato:").append(
							err.toString()).toString());
				}
				return;
			}

			// Only the status command reaches the form built below.
			if (command != statusCommand) {
				return;
			}

			String fileName = getString(getSelectedIndex());
			final Form statusForm = new Form(fileName);
			statusForm.addCommand(backCommand);
			statusForm.setCommandListener(this);
			display.setCurrent(statusForm);
			try {
				final FileConnection file = (FileConnection) Connector.open(
						new StringBuffer().append(currentPath.toString()).append(
								fileName).toString(), Connector.READ);
				if (file.isDirectory()) {
					// directorySize(false) counts only files directly in the folder, while true
					// includes subfolders. When both are equal, a single size line is shown.
					long size = file.directorySize(false);

					long sizeAll = file.directorySize(true);

					statusForm.append(new StringBuffer().append("Papka:")
							.append(fileName).append("\nYo'l: ").append(
									file.getPath()).append("\n").toString());
					if (size == sizeAll) {
						statusForm.append(new StringBuffer().append(
								"Xotirasi:").append(formatSize(size, true))
								.toString());
					} else {
						statusForm.append(new StringBuffer().append(
								"Qo'shimcha papkadagi fayl xotirasi:").append(
								formatSize(size, true)).append(
								"\nHamma papka xotirasi: ").append(
								formatSize(sizeAll, true)).toString());
					}
				} else {
					statusForm.append(new StringBuffer().append("Fayl:").append(
							fileName).append("\nYo'l: ").append(file.getPath())
							.append("\nXotira: ").append(
									formatSize(file.fileSize())).toString());

				}

				long dateTime = file.lastModified();
				Date d = new Date(dateTime);
				Calendar cal = Calendar.getInstance();
				cal.setTime(d);

				// MONTH is zero-based, hence the + 1.
				statusForm.append(new StringBuffer().append("\nO'zgardi: ")
						.append(pad2(cal.get(Calendar.DAY_OF_MONTH))).append(".").append(
								pad2(cal.get(Calendar.MONTH) + 1)).append(".").append(
								cal.get(Calendar.YEAR)).append(" ").append(
								pad2(cal.get(Calendar.HOUR_OF_DAY))).append(":").append(
								pad2(cal.get(Calendar.MINUTE))).toString());
				file.close();
			} catch (final Throwable err) {
				statusForm.append(new StringBuffer().append("\n").append(
						err.toString()).toString());
			}
		} catch (Throwable err) {
			NokiaThemeBuilder.handleError(err);
		}
	}// commandAction

	/**
	 * Dispatches on item identity, ignoring which command fired. playerUpdate uses this to advance
	 * tracks by passing nextTrackItem.
	 */
	public final void commandAction(Command command, Item item) {
		try {
			if (item == prevTrackItem) {
				// Folders are listed before files, so stepping back onto a folder row, or past row
				// 0, wraps to the last row. Example: with rows 0 and 1 as folders and 2 to 4 as
				// files, previous from 2 goes to 4.
				int index = getSelectedIndex() - 1;
				if (index == -1) {
					index = size() - 1;
				} else {
					Vector entries = (Vector) entryCache.get(currentPath
							.toString());
					if (((CacheEntry) entries.elementAt(index)).type == 3) {
						index = size() - 1;
					}
				}
				playAudio(index);
				return;
			} else if (item == nextTrackItem) {
				// Past the last row, the scan starts at entry 0 and skips folder entries. Example:
				// from row 4 of five rows with two folders, the next track is row 2.
				int index = getSelectedIndex() + 1;
				if (index == size()) {
					Vector entries = (Vector) entryCache.get(currentPath
							.toString());
					index = -1;
					do {
						index++;
					} while (((CacheEntry) entries.elementAt(index)).type == 3);
				}
				playAudio(index);
				return;
			} else if (item == stopItem) {
				// The label returns to play even when the player is only stopped and deallocated.
				// The second deallocate runs even if stop threw.
				if (player != null) {
					try {
						player.stop();
						player.deallocate();

						playPauseItem.setText("Ko'rish");
					} catch (MediaException err) {
					}
					player.deallocate();
				}
				return;
			} else if (item == playPauseItem) {
				if (player != null) {
					// Toggles between start and stop according to the current player state.
					// MediaException leaves the label unchanged.
					if (player.getState() == Player.STARTED) {
						try {
							player.stop();

							playPauseItem.setText("Ko'rish");
						} catch (MediaException err) {
						}
					} else {
						try {
							player.start();

							playPauseItem.setText("Pauza");
						} catch (MediaException err) {
						}
					}
				}
				return;
			} else {
				if (item == prevImageItem) {
					int index = getSelectedIndex() - 1;
					if (index == -1) {
						index = size() - 1;
					} else {
						Vector entries = (Vector) entryCache.get(currentPath
								.toString());
						if (((CacheEntry) entries.elementAt(index)).type == 3) {
							index = size() - 1;
						}
					}
					showImage(index);
				} else if (item == nextImageItem) {
					int index = getSelectedIndex() + 1;
					if (index == size()) {
						Vector entries = (Vector) entryCache.get(currentPath
								.toString());
						index = -1;
						do {
							index++;
						} while (((CacheEntry) entries.elementAt(index)).type == 3);
					}
					showImage(index);
					return;
				}
				return;
			}
		} catch (Throwable error) {
			NokiaThemeBuilder.handleError(error);
		}
	}// commandAction

	public final void itemStateChanged(Item item) {
		try {
			// Applies the gauge level only while a player with a VolumeControl exists.
			if (item == volumeGauge && volumeControl != null) {
				volumeControl.setLevel(((Gauge) item).getValue());
			}
			return;
		} catch (Throwable error) {
			NokiaThemeBuilder.handleError(error);
		}
	}

	/**
	 * Selects the row first, so that the list's selection and the previous/next stepping follow
	 * the viewer. It shows the wait icon and the file name, then hands the open connection to
	 * ThemeImageLoader on a new thread. A missing file or open failure shows the interrupted icon
	 * and the error text instead.
	 */
	private static void showImage(int index) {
		instance.setSelectedIndex(index, true);
		FileBrowser.imageStatus.setText("");
		imageForm.setItemStateListener(null);
		try {
			FileConnection file = (FileConnection) Connector.open(
					new StringBuffer().append(currentPath.toString()).append(
							instance.getString(index)).toString(), Connector.READ);
			if (!file.exists()) {
				throw new Exception("Rasmlarni ko'rmayapman...");
			}
			imageView.setImage(icons[6]);
			imageView.setLabel(instance.getString(index));

			new Thread(new ThemeImageLoader(file)).start();
		} catch (Throwable err) {
			imageView.setImage(icons[7]);
			imageStatus.setText(new StringBuffer().append("Xato:").append(
					err.toString()).toString());
		}
	}// showImage

	/**
	 * Selects the row first; the player URL and the file-name item are read from getSelectedIndex,
	 * not from index, so this call must stay ahead of createPlayer. Any previous, not yet closed
	 * player is stopped, unhooked and closed. The new one is realized and prefetched so its
	 * controls exist, gets the gauge volume, and is started before its tags are read.
	 */
	private static void playAudio(int index) {
		instance.setSelectedIndex(index, true);
		audioStatus.setText("");
		try {
			if (player != null && player.getState() != Player.CLOSED) {
				player.stop();
				player.deallocate();
				player.removePlayerListener(instance);
				player.close();
			}
			player = Manager.createPlayer(new StringBuffer().append(
					currentPath.toString()).append(
					instance.getString(instance.getSelectedIndex())).toString());

			player.addPlayerListener(instance);
			player.realize();
			player.prefetch();

			volumeControl = (VolumeControl) player
					.getControl("VolumeControl");

			if (volumeControl != null) {
				volumeControl.setLevel(volumeGauge.getValue());
			}

			player.start();

			MetaDataControl metaControl = (MetaDataControl) player
					.getControl("MetaDataControl");

			// Reads the "author", "album" and "title" keys. A missing or empty value blanks both
			// the label and the text, so no empty row shows. These reads come after start, so an
			// error here is shown in the status item while playback continues.
			String artistStr = null;
			if ((artistStr = metaControl.getKeyValue("author")) == null || artistStr.equals("")) {
				artistItem.setLabel("");
				artistItem.setText("");
			} else {
				artistItem.setLabel("Ijro etuvchi:");
				artistItem.setText(artistStr);
			}

			String albumStr = null;
			if ((albumStr = metaControl.getKeyValue("album")) == null || albumStr.equals("")) {
				albumItem.setLabel("");
				albumItem.setText("");
			} else {
				albumItem.setLabel("Albom:");
				albumItem.setText(albumStr);
			}

			String titleStr = null;
			if ((titleStr = metaControl.getKeyValue("title")) == null || titleStr.equals("")) {
				titleItem.setLabel("");
				titleItem.setText("");
			} else {
				titleItem.setLabel("Nomi:");
				titleItem.setText(titleStr);
			}

			fileNameItem.setText(instance.getString(instance
					.getSelectedIndex()));

			playPauseItem.setText("Pauza");
			// PlayerWatchTask runs on its own thread and is started for each new track.
			new Thread(new PlayerWatchTask()).start();
		} catch (final SecurityException err) {
			// A permission refusal gets its own message; every other error shows the generic error
			// text.
			audioStatus.setText(new StringBuffer().append(
					"Faylga ruxsat yo'q.\n\n").append(err.toString())
					.toString());
		} catch (Throwable err) {
			audioStatus.setText(new StringBuffer().append("Xato:").append(
					err.toString()).toString());
		}
	}// playAudio

	/**
	 * At end of media the finished player is closed and the next track is started through the item
	 * handler. playAudio then finds this player CLOSED and skips stopping it again.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		try {
			if (event.equals("endOfMedia")) {
				player.close();

				commandAction(confirmCommand, nextTrackItem);
			}
			return;
		} catch (Throwable err) {
			NokiaThemeBuilder.handleError(err);
		}
	}

	/**
	 * Any change of roots resets rootState to -1, forcing a fresh card scan, and shows the root
	 * list. The path argument is unused in that mode.
	 */
	public final void rootChanged(final int state, final String root) {
		topLevel = true;
		rootView = true;
		rootState = -1;

		loadDirectory(null, true);
	}

	/**
	 * The first matching group wins, in order 0, 1, 2. A name matching none throws. Names listed
	 * by loadDirectory have passed isMediaFile, so they always match a group.
	 */
	private static byte typeOf(String name) {
		if (matchesType(name, 0))
			return 0;
		else if (matchesType(name, 1))
			return 1;
		else if (matchesType(name, 2)) {
			return 2;
		}

		throw new IllegalArgumentException(
				"getType(String): intvalid filename in list");
	}

	private static void reloadRoots() {
		loadDirectory(null, true);
	}

	/**
	 * Uses the cached listing when one exists for path.
	 */
	private static void browseTo(StringBuffer path) {
		loadDirectory(path, true);
	}

	/**
	 * Fills the list in one of three ways: the root list, a fresh read of the folder when
	 * fromCache is false or nothing is cached, or a replay of the cached entries. It then records
	 * the path and rebuilds the command set for the resulting state. Errors become an error alert,
	 * with the path named when the folder does not exist.
	 */
	private static void loadDirectory(StringBuffer path, boolean fromCache) {
		try {
			if (rootView && topLevel) {
				instance.deleteAll();

				if (rootState == -1) {
					rootState = 0;
					for (Enumeration entry = FileSystemRegistry.listRoots(); entry
							.hasMoreElements();) {
						if (new StringBuffer().append("file:///").append(
								(String) entry.nextElement()).toString()
								.equals(memoryCardPath)) {
							instance.append(memoryCardName, memoryCardIcon);
							rootState = 1;

							break;
						}
					}

				} else if (rootState == 1) {
					instance.append(memoryCardName, memoryCardIcon);
				}

				for (int i = 0, len = rootDirs.length; i < len; i++) {
					// Folders whose name property is undefined get no row.
					if (predefinedNames[i] != null) {
						instance.append(predefinedNames[i],
								predefinedIcons[i]);
					}
				}
			} else if (!fromCache || !entryCache.containsKey(path.toString())) {
				FileConnection openedFile = (FileConnection) Connector
						.open(path.toString(), Connector.READ);

				Vector files = new Vector();
				Vector dirs = new Vector();

				// The shared pathNotFound instance is thrown so that the catch below can recognise
				// it by identity and name the path.
				if (!openedFile.exists()) {
					openedFile.close();
					throw pathNotFound;
				}

				// The old rows are cleared only after the folder is known to exist, so a failed
				// open keeps the previous listing.
				instance.deleteAll();

				Vector root = new Vector();

				String str;
				for (Enumeration entry = openedFile.list(); entry.hasMoreElements();) {
					str = (String) entry.nextElement();
					// Entries ending in '/' are folders. The slash is stripped for display and put
					// back when the folder is opened.
					if (str.endsWith("/")) {
						dirs.addElement(str
								.substring(0, str.length() - 1));
					} else if (isMediaFile(str)) {
						files.addElement(str);
					}
				}
				openedFile.close();

				String[] dirArray = new String[dirs.size()];
				dirs.copyInto(dirArray);
				String[] sortedPaths = sortStrings(dirArray);

				for (int i = 0, len = sortedPaths.length; i < len; i++) {
					instance.append(sortedPaths[i], icons[0]);
					root.addElement(new CacheEntry(sortedPaths[i], icons[0],
							(byte) 3));
				}

				String[] fileArray = new String[files.size()];
				files.copyInto(fileArray);
				sortedPaths = sortStrings(fileArray);

				for (int i = 0, len = sortedPaths.length; i < len; i++) {
					Image fileIcon = iconForFile(sortedPaths[i]);
					root.addElement(new CacheEntry(sortedPaths[i], fileIcon,
							typeOf(sortedPaths[i])));

					// Every media file is cached with its type, but only files of the current kind
					// are listed, and none in pick mode. One cached listing can therefore serve
					// any fileType.
					if (!pickMode && isCurrentType(sortedPaths[i])) {
						instance.append(sortedPaths[i], fileIcon);
					}
				}

				entryCache.put(path.toString(), root);
			} else {
				Vector root = (Vector) entryCache.get(path.toString());
				Enumeration rootEnum = root.elements();

				instance.deleteAll();

				CacheEntry entry;

				while (rootEnum.hasMoreElements()) {
					entry = (CacheEntry) rootEnum.nextElement();

					if (entry.type == 3) {
						instance.append(entry.name, icons[0]);
					} else if (!pickMode && entry.type == fileType) {
						// A null stored icon, for example one whose image failed to load, falls
						// back to iconForFile.
						instance.append(entry.name, entry.icon == null ? iconForFile(entry.name) : entry.icon);
					}
				}
			}

			// ildiz ro'yxatida joriy yo'l saqlanib qoladi
			if (!rootView || !topLevel) {
				// Stores the caller's buffer itself, not a copy, which is why callers pass a newly
				// built StringBuffer.
				currentPath = path;
			}

			// Every command is removed first and then only those fitting the new state are added,
			// so repeated loads never stack duplicates.
			instance.removeCommand(refreshCommand);
			instance.removeCommand(fileMenuCommand);
			instance.removeCommand(mainMenuCommand);
			instance.removeCommand(selectFolderCommand);

			instance.removeCommand(selectCurrentCommand);
			instance.removeCommand(cancelCommand);

			instance.removeCommand(openCommand);
			instance.removeCommand(memoryCommand);
			instance.removeCommand(backCommand);

			instance.removeCommand(viewCommand);
			instance.removeCommand(listenCommand);
			instance.removeCommand(statusCommand);

			// On the root list, open and refresh are always offered. Select-folder is added in
			// pick mode, and status only when there are rows.
			if (rootView && topLevel) {
				instance.setSelectCommand(openCommand);
				if (pickMode) {
					instance.addCommand(selectFolderCommand);
				}
				instance.addCommand(refreshCommand);

				instance.addCommand(memoryCommand);
				if (instance.size() > 0) {
					instance.addCommand(statusCommand);
				}
				instance.addCommand(mainMenuCommand);

				instance.addCommand(cancelCommand);
				instance.addCommand(backCommand);
				return;
			} else if (instance.size() == 0) {
				if (pickMode) {
					instance.addCommand(selectCurrentCommand);
				}
				instance.addCommand(refreshCommand);

				instance.addCommand(memoryCommand);
				if (instance.size() > 0) {
					instance.addCommand(statusCommand);
				}
				instance.addCommand(mainMenuCommand);

				instance.addCommand(cancelCommand);
				instance.addCommand(backCommand);
				return;
			} else {
				// A folder with rows offers view for images (type 0) and listen for audio (type
				// 1). Theme files get neither, and pick mode gets both select commands instead.
				instance.setSelectCommand(openCommand);
				if (pickMode) {
					instance.addCommand(selectFolderCommand);
					instance.addCommand(selectCurrentCommand);
				} else if (fileType == 0) {
					instance.addCommand(viewCommand);
				} else if (fileType == 1) {
					instance.addCommand(listenCommand);
				}
				instance.addCommand(fileMenuCommand);

				instance.addCommand(refreshCommand);

				instance.addCommand(memoryCommand);
				if (instance.size() > 0) {
					instance.addCommand(statusCommand);
				}
				instance.addCommand(mainMenuCommand);

				instance.addCommand(cancelCommand);
				instance.addCommand(backCommand);
				return;
			}
		} catch (Throwable err) {
			if (err == pathNotFound) {
				showError(new StringBuffer().append("Yo'l topilmadi:\n")
						.append(path.toString()).toString());
			} else {
				showError(err.toString());
			}
		}
	}// loadDirectory

	static int getFileType() {
		return fileType;
	}

	/**
	 * The list is not reloaded here. The new type takes effect at the next loadDirectory.
	 */
	static void setFileType(byte type) {
		fileType = type;
	}

	static void openPath(String path) {
		String selectedFileName = null;

		if (!path.endsWith("/")) {
			int endIndex = path.lastIndexOf('/');

			selectedFileName = path.substring(endIndex + 1, path
					.length());
			path = path.substring(0, endIndex + 1);
		}

		if (rootState == -1) {
			rootState = 0;

			for (Enumeration rootEnum = FileSystemRegistry.listRoots(); rootEnum
					.hasMoreElements();) {
				if (new StringBuffer().append("file:///").append(
						(String) rootEnum.nextElement()).toString().equals(
						memoryCardPath)) {
					instance.append(memoryCardName, memoryCardIcon);
					rootState = 1;

					break;
				}
			}
		}
		if (path.equals(memoryCardPath)) {
			rootPrefix = new StringBuffer(memoryCardPath);

			rootView = false;
			topLevel = true;
		} else {
			if (path.startsWith(memoryCardPath)) {
				rootPrefix = new StringBuffer(memoryCardPath);

				rootView = false;
				topLevel = false;
			} else {
				rootView = true;
				topLevel = true;

				for (int i = 0, len = rootDirs.length; i < len; i++) {
					if (path.startsWith(rootDirs[i])) {
						rootPrefix = new StringBuffer(rootDirs[i]);

						rootView = true;
						topLevel = false;
					}
				}
			}
		}
		browseTo(new StringBuffer(path));
		if (selectedFileName != null) {
			// Runs after browseTo has refilled the list, so the row indexes are those of the new
			// listing.
			for (int i = 0, j = instance.size(); i < j; i++) {
				if (instance.getString(i).equals(selectedFileName)) {
					instance.setSelectedIndex(i, true);
					break;
				}
			}
		}
	}//openPath

	static void setPreviousScreen(Displayable displayable) {
		previousScreen = displayable;
	}

	/**
	 * Leaving pick mode removes the select commands at once. Entering it takes effect at the next
	 * loadDirectory.
	 */
	static void setPickMode(boolean newPickMode, byte newTargetType) {
		pickMode = newPickMode;
		targetType = newTargetType;

		if (!pickMode) {
			instance.removeCommand(selectFolderCommand);
			instance.removeCommand(selectCurrentCommand);
		}
	}

	static String formatSize(long size) {
		return formatSize(size, true);
	}

	/**
	 * A negative size gives the no-permission text. Below 1024 only bytes are shown. Larger sizes
	 * use kb, Mb or Gb with one decimal cut off rather than rounded, plus the exact byte count
	 * when showBytes is true. Example: 1536 gives "1.5kb (1536bayt)", and 1100 gives "1.0kb".
	 */
	static String formatSize(long size, boolean showBytes) {
		if (size < 0L) {
			return "Ruxsat yo'q";
		}

		String result;
		if (size < 1024L) {
			result = new StringBuffer().append(size).append("bayt").toString();
		} else {
			if (size < 1048576L) {
				String kb = Double.toString(size / 1024.0D);
				result = new StringBuffer().append(
						kb.substring(0, kb.indexOf('.') + 2)).append("kb")
						.toString();
			} else {
				if (size < 1073741824L) {
					String mb = Double.toString(size / 1024.0D / 1024.0D);
					result = new StringBuffer().append(
							mb.substring(0, mb.indexOf('.') + 2))
							.append("Mb").toString();
				} else {
					String gb = Double.toString(size / 1024.0D / 1024.0D
							/ 1024.0D);
					result = new StringBuffer().append(
							gb.substring(0, gb.indexOf('.') + 2))
							.append("Gb").toString();
				}
			}
			if (showBytes) {
				result = new StringBuffer().append(result).append(" (")
						.append(size).append("bayt)").toString();
			}
		}

		return result;
	}//formatSize

	/**
	 * Pads to two digits: 7 gives "07", while 12 stays "12".
	 */
	private static String pad2(int num) {
		return (num < 10 ? new StringBuffer().append("0").append(num)
				.toString() : new StringBuffer().append("").append(num)
				.toString());
	}

	/**
	 * The alert stays until dismissed, after which the display returns to the list.
	 */
	private static void showError(String message) {
		Alert alert = new Alert("Xato!", message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, instance);
	}

	static void setWarningsEnabled(boolean enabled) {
		warningsEnabled = enabled;
	}

	/**
	 * Returns the live buffer; loadDirectory replaces it rather than editing it.
	 */
	static StringBuffer getCurrentPath() {
		return currentPath;
	}

	static Command getRefreshCommand() {
		return refreshCommand;
	}

	static FileBrowser getInstance() {
		return instance;
	}

	static Display getDisplay() {
		return display;
	}

	static Command getBackCommand() {
		return backCommand;
	}

	static boolean isMemoryInfoActive() {
		return memoryInfoActive;
	}

	static StringItem[] getMemoryItems() {
		return memoryItems;
	}

	/**
	 * Ignores its argument, clears memoryItems and always returns null.
	 */
	static StringItem[] clearMemoryItems(StringItem[] items) {
		memoryItems = null;
		return null;
	}

	static Form getImageForm() {
		return imageForm;
	}

	static ImageItem getImageView() {
		return imageView;
	}

	static Image[] getIcons() {
		return icons;
	}

	static StringItem getImageStatus() {
		return imageStatus;
	}

	static Player getPlayer() {
		return player;
	}

	static Gauge getProgressGauge() {
		return progressGauge;
	}

	/**
	 * Takes microseconds, the unit of MMAPI player times, and gives minutes:seconds without
	 * padding. Example: 125,000,000 gives 125 seconds, which becomes "2:5".
	 */
	static String formatDuration(long duration) {
		long seconds = duration / 1000000L;

		long minutes = ((seconds - seconds % 60L) / 60L);
		seconds %= 60L;

		return new StringBuffer().append("").append(minutes).append(":")
				.append(seconds).toString();
	}

}//FileBrowser
