/*
 * Runs on its own thread to turn the values typed into NokiaThemeBuilder's field forms into a
 * theme archive named after the theme, in FileBrowser.themeDir. It first builds the XML descriptor
 * while collecting each referenced file into a table from archive entry name to file path. It
 * then, if the first setting flag is on, scales background images that do not match the screen
 * into temporary files. Finally it writes the descriptor, a transparent placeholder image and each
 * collected file into a deflated archive, then deletes the temporary files. Two gauges and the
 * status form report progress, and the quit and back commands are added once the run ends, whether
 * it succeeded or failed.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.zip.Deflater;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Задание на запись файла темы.
 * 
 */
final class ThemeWriterTask implements Runnable {

	private final String themeName;
	private final Gauge mainGauge;
	private final Gauge itemGauge;
	private final Form statusForm;

	ThemeWriterTask(final NokiaThemeBuilder parent, final String themeName,
			final Gauge mainGauge, final Gauge itemGauge, final Form statusForm) {

		this.themeName = themeName;
		this.mainGauge = mainGauge;
		this.itemGauge = itemGauge;
		this.statusForm = statusForm;
	}

	/**
	 * Any Throwable raised anywhere ends the run, with its text appended to the status form.
	 */
	public void run() {
		try {
			// Maps a bare file name, used as the archive entry name, to the path it is read from;
			// since names are keys, two paths with the same file name cannot both be stored.
			Hashtable zipTable = new Hashtable();

			// Создание дескриптора.

			XmlDocument descriptor = new XmlDocument();
			descriptor.setDoctype("<!DOCTYPE theme PUBLIC \"-//NOKIA//DTD THEME "
							+ "2.0//EN\" \"theme.dtd\">");

			// Создание корневого элемента.
			XmlElement rootElement = descriptor.createElement("theme");
			rootElement.setAttribute("name", themeName);
			rootElement.setAttribute("version", "2.0");

			// Заполнение основных узлов.
			mainGauge.setMaxValue(NokiaThemeBuilder.getScreenshotPrefixes().length);
			// Group i of the descriptor is named by screenshot prefix i and filled from status
			// form i, whose item j is the text field for field key j.
			for (int i = 0; i < NokiaThemeBuilder.getScreenshotPrefixes().length; ++i) {
				// Максимум индикатора - число полей узла.
				itemGauge.setMaxValue(NokiaThemeBuilder.getFieldKeys()[i].length);

				// Текущий основной узел
				XmlElement group = descriptor
						.createElement(NokiaThemeBuilder.getScreenshotPrefixes()[i]);

				// Дочерние узлы в текущем
				for (int j = 0; j < NokiaThemeBuilder.getFieldKeys()[i].length; ++j) {

					// Values in the colors group and any 'duration' field are written as
					// attributes exactly as typed; all other fields hold file paths.
					if (NokiaThemeBuilder.getScreenshotPrefixes()[i].equals("colors")
							|| NokiaThemeBuilder.getFieldKeys()[i][j].equals("duration")) { // Цвета
						String color = ((TextField) NokiaThemeBuilder.getStatusForms()[i].get(j))
								.getString();
						if (!color.equals("")) {
							group.setAttribute(NokiaThemeBuilder.getFieldKeys()[i][j], color);
						}
					} else {
						String path = ((TextField) NokiaThemeBuilder.getStatusForms()[i].get(j))
								.getString();
						if (!path.equals("")) {
							// Keeps the part after the last slash, e.g. 'E:/themes/bg.jpg' gives
							// 'bg.jpg'; a path with no slash is kept whole.
							String fileName = path.substring(path.lastIndexOf('/') + 1,
									path.length());
							// A repeated file name keeps the first path, and the later field gets
							// no attribute at all.
							if (!zipTable.containsKey(fileName)) {
								zipTable.put(fileName, path);
								group.setAttribute(NokiaThemeBuilder.getFieldKeys()[i][j], fileName);
							}
						}
					}
					itemGauge.setValue(j + 1);
				}
				// A group whose fields were all empty is left out of the descriptor.
				if (group.hasContent()) {
					rootElement.addChild(group);
				}
				mainGauge.setValue(i + 1);
			}

			// Значки меню
			int iconCount = NokiaThemeBuilder.getIconPaths().length;
			for (int i = 0; i < iconCount; ++i) {
				// Empty icon slots are skipped; icons are put with no duplicate check, so a later
				// icon with the same file name replaces the earlier path.
				if (NokiaThemeBuilder.getIconPaths()[i] != null) {
					XmlElement menuItem = descriptor.createElement(
							"menu_item  grid_view_icon=\"transparent.png\"");
					String iconFile = NokiaThemeBuilder.getIconPaths()[i].substring(
							NokiaThemeBuilder.getIconPaths()[i].lastIndexOf('/') + 1,
							NokiaThemeBuilder.getIconPaths()[i].length());
					zipTable.put(iconFile, NokiaThemeBuilder.getIconPaths()[i]);
					menuItem.setAttribute(
							" item_id ",
							NokiaThemeBuilder.getIconNames()[i]);
					menuItem.setAttribute(" animating_grid", iconFile);
					rootElement.addChild(menuItem);
				}
			}

			// Дисплей
			XmlElement colors = rootElement.getChild("colors");
			if (colors != null) {
				colors.setAttribute("display", "main");
			}

			// Фон
			XmlElement availableBg = rootElement.getChild("background");
			Stack tempFiles = new Stack();
			// Without a background group an empty one is added, so the two transparent attributes
			// set below always have an element to go on.
			if (availableBg == null) { // Заглушка для фона
				availableBg = descriptor.createElement("background");
				rootElement.addChild(availableBg);
			} else {
				// Изменение размера обоев, если нужно
				if (NokiaThemeBuilder.getSettingFlags()[0]) {
					// A full-screen canvas is made only to learn the screen size that backgrounds
					// are scaled to.
					Canvas pc = new PreviewCanvas(this);
					pc.setFullScreenMode(true);
					int height = pc.getHeight();
					int width = pc.getWidth();

					String[] bg = { "main_default_bg", "second_default_bg",
							"grid_menu_bg" };
					mainGauge.setLabel("Moslashtirish");
					mainGauge.setMaxValue(bg.length);
					for (int i = 0; i < bg.length; ++i) {
						String item;
						// Only the three wallpaper attributes that are set are checked, and each
						// stored file name is looked up in the table to find its source path.
						if ((item = availableBg.getAttribute(bg[i])) != null) {
							FileConnection fc = (FileConnection) Connector.open(
									"file:///" + zipTable.get(item),
									Connector.READ);
							InputStream bgInput = fc.openInputStream();
							Image sizedBg = Image.createImage(bgInput);
							bgInput.close();
							itemGauge.setLabel(item);
							itemGauge.setMaxValue(1);
							itemGauge.setValue(0);
							// Images already matching the screen are left as they are; a
							// mismatching one that is not PNG is renamed to end in '.png', e.g.
							// 'bg.jpg' becomes 'bg.png', replacing its old table key and its
							// descriptor attribute.
							if ((sizedBg.getWidth() != width)
									|| (sizedBg.getHeight() != height)) {
								if (!item.endsWith(".png")) {
									zipTable.remove(item);
									item = item.substring(0,
											item.lastIndexOf('.') + 1)
											+ "png";
									availableBg.setAttribute(bg[i], item);
								}
								sizedBg = NokiaThemeBuilder.scaleImage(sizedBg,
										width, height);
								String parentPath = fc.getPath();
								fc.close();
								String path = parentPath.substring(1)
										+ System.currentTimeMillis() + ".tmp";
								zipTable.put(item, path);
								tempFiles.push(path);
								fc = (FileConnection) Connector.open(
										"file:///" + path,
										Connector.READ_WRITE);
								if (fc.exists()) {
									fc.delete();
								}
								fc.create();
								OutputStream fos = fc.openOutputStream();
								fos.write(ImageEncoder.encode(sizedBg,
										itemGauge));
								fos.close();
							}
							fc.close();
						}
						mainGauge.setValue(i + 1);
					}
				}
			}
			availableBg.setAttribute("idle_status_area_bg", "transparent.png");
			availableBg.setAttribute("idle_softkey_area_bg", "transparent.png");

			mainGauge.setLabel("Fayllarni qo'shish");
			mainGauge.setValue(0);
			// A gauge maximum must be positive, so an empty table still gets 1.
			mainGauge.setMaxValue((zipTable.isEmpty()) ? 1 : zipTable.size());
			// Keys and elements are walked in step, which pairs each name with its path only
			// because the table is not changed while they are read.
			Enumeration pathKeys = zipTable.keys();
			Enumeration pathValues = zipTable.elements();

			// Создаём файл темы (ZIP-архив)
			FileConnection fc = (FileConnection) Connector.open(
					FileBrowser.themeDir + themeName + ".nth",
					Connector.READ_WRITE);
			if (fc.exists()) {
				fc.delete();
			}
			fc.create();
			OutputStream fos = fc.openOutputStream();
			FileConnection themeFile = fc;
			ArchiveWriter zos = new ArchiveWriter(fos);
			zos.setMethod(ArchiveWriter.DEFLATED);
			zos.setLevel(Deflater.BEST_COMPRESSION);
			String comment = "Theme created by NokiaThemeBuilder, v2.0";
			comment += "\n(c) SampleSoft, 2012\nhttp://samplesoft.example";
			zos.setComment(comment);

			// Пишем в ZIP дескриптор
			ArchiveEntry zipEntry = new ArchiveEntry("theme_descriptor.xml");
			zipEntry.setMethod(ArchiveEntry.DEFLATED);
			zos.putEntry(zipEntry);
			// The descriptor goes in first as its own entry, encoded as UTF-8.
			byte[] descriptorBytes = descriptor.toXml().getBytes("UTF-8");
			zos.write(descriptorBytes, 0, descriptorBytes.length);
			zos.closeEntry();

			// Пишем пустышку
			zipEntry = new ArchiveEntry("transparent.png");
			zipEntry.setMethod(ArchiveEntry.DEFLATED);
			zos.putEntry(zipEntry);
			// The descriptor refers to transparent.png, so it is always added from the
			// application's resources, read to its end.
			InputStream in = getClass().getResourceAsStream(
					"/images/transparent.png");
			byte[] bytesToWrite = new byte[512];
			for (int read; (read = in.read(bytesToWrite)) > 0;)
				zos.write(bytesToWrite, 0, read);
			in.close();
			zos.closeEntry();

			// Пишем все файлы по очереди
			int progressCounter = 0;
			Runtime rt = Runtime.getRuntime();
			while (pathKeys.hasMoreElements()) {
				String element = (String) pathKeys.nextElement();
				String path = (String) pathValues.nextElement();
				itemGauge.setLabel(new StringBuffer().append("Fayl:")
						.append(element).toString());
				itemGauge.setValue(0);
				itemGauge.setMaxValue(1);
				fc = (FileConnection) Connector.open("file:///" + path,
						Connector.READ);
				zipEntry = new ArchiveEntry(element);
				zos.putEntry(zipEntry);
				long fileSize = fc.fileSize();
				long freeMemory = rt.freeMemory();
				int written = 0;
				InputStream input = fc.openInputStream();
				// A file larger than the free heap is copied in chunks sized to free memory minus
				// 10 KiB, waiting half a second while no more than 10 KiB is free; progress is a
				// percentage, e.g. 30000 of 120000 bytes gives 25.
				if (freeMemory < fileSize) {
					itemGauge.setLabel(new StringBuffer().append("0% (").append(element).append(")").toString());
					itemGauge.setMaxValue(100);
					while (input.available() > 0) {
						long max = rt.freeMemory();
						while ((max - (10 * 1024)) <= 0) {
							max = rt.freeMemory();
							try {
								Thread.sleep(500);
							} catch (Throwable ex) {
							}
						}
						max -= (10 * 1024);
						byte[] temp = new byte[(int) max];
						int lastRead = input.read(temp);
						zos.write(temp, 0, lastRead);
						written += lastRead;
						int complete = (int) (((float) written / (float) fileSize) * 100);
						itemGauge.setLabel(new StringBuffer().append(complete).append("% (").append(element).append(")").toString());
						itemGauge.setValue(complete);
					}
					itemGauge.setLabel("100% qo'shildi");
				} else {
					// Otherwise the whole file is read into one buffer, as many reads as it takes.
					byte[] temp = new byte[(int) fileSize];
					for (int lastRead; written < temp.length
							&& (lastRead = input.read(temp, written, temp.length - written)) > 0;)
						written += lastRead;
					zos.write(temp, 0, written);
					itemGauge.setValue(1);
				}
				statusForm.append(new StringBuffer().append(element).append(" (")
						.append(FileBrowser.formatSize(fileSize, false)).append("): OK\n")
						.toString());
				input.close();
				fc.close();
				zos.closeEntry();
				mainGauge.setValue(++progressCounter);
				try {
					Thread.sleep(1000);
				} catch (Throwable ex) {
				}
			}

			// Удаляем все временые файлы, если они были
			if (!tempFiles.empty()) {
				mainGauge.setLabel("Vaqtinchalik fayllar o'shirilishi");
				mainGauge.setValue(0);
				mainGauge.setMaxValue(tempFiles.size());
				for (int i = 0, len = tempFiles.size(); i < len; ++i) {
					fc = (FileConnection) Connector.open("file:///"
							+ tempFiles.elementAt(i),
							Connector.READ_WRITE);
					if (fc.exists()) {
						fc.delete();
					}
					fc.close();
					mainGauge.setValue(i + 1);
				}
			}
			// The archive is finished and closed before its file connection, then reopened
			// read-only only to report its final size.
			zos.finish();
			zos.close();
			fos.close();
			themeFile.close();

			// Готово
			mainGauge.setValue(1);
			mainGauge.setMaxValue(1);
			mainGauge.setLabel("Tayyor");
			itemGauge.setValue(1);
			itemGauge.setMaxValue(1);
			itemGauge.setLabel("");
			fc = (FileConnection) Connector.open(
					FileBrowser.themeDir + themeName + ".nth",
					Connector.READ);
			statusForm.append(new StringBuffer().append("Tema:").append(themeName).append(".nth (")
					.append(FileBrowser.formatSize(fc.fileSize(), false))
					.append(")").toString());
			fc.close();

			// Quit and back are added only after the work ends, here and in the failure handler.
			statusForm.addCommand(NokiaThemeBuilder.getQuitCommand());
			statusForm.addCommand(NokiaThemeBuilder.getBackCommand());

		} catch (Throwable ex) {
			statusForm.append(new StringBuffer().append("\nОшибка:\n").append(ex.toString()).toString());
			statusForm.addCommand(NokiaThemeBuilder.getQuitCommand());
			statusForm.addCommand(NokiaThemeBuilder.getBackCommand());
		}
	}
}
