import java.util.zip.ZipEntry;

/**
 * One file of the theme archive.
 */
final class ArchiveEntry extends ZipEntry {

	ArchiveEntry(String name) {
		super(name);
	}
}
