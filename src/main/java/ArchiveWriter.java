import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes the theme file, a ZIP archive.
 */
final class ArchiveWriter extends ZipOutputStream {

	ArchiveWriter(OutputStream out) {
		super(out);
	}

	void putEntry(ArchiveEntry entry) throws IOException {
		putNextEntry(entry);
	}
}
