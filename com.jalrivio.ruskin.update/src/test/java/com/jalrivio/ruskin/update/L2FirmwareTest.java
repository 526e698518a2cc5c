/*
 * Checks L2Firmware on files in a temporary folder. Release notes are the text before the first
 * line of three dashes, and they are rendered to HTML with headings and list items. Storing
 * rewrites only the notes and leaves the version block and image text after them unchanged. A file
 * holding only the image has empty notes and a placeholder HTML text, and a .txt file is refused
 * at construction.
 */
package com.jalrivio.ruskin.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class L2FirmwareTest {

	private static final String IMAGE = "@4400\r\n31 40 00 44\r\nq\r\n";

	private static Path write(Path file, String text) throws Exception {
		return Files.write(file, text.getBytes(Charset.defaultCharset()));
	}

	@Test
	void releaseNotesAreReadShownAsHtmlEditedAndStored(@TempDir Path dir) throws Exception {
		Path file = write(dir.resolve("firmware.rbrfw"), "# Release 10.57\r\n\r\n* faster download\r\n---\r\nversion=10.57\r\n---\r\n" + IMAGE);

		L2Firmware firmware = new L2Firmware(file.toString());
		// The notes come back without the CRLF that ends them before the separator line.
		assertEquals("# Release 10.57\r\n\r\n* faster download", firmware.getNotes());
		String html = firmware.getNotesAsHtml();
		assertTrue(html.contains("<h1>Release 10.57</h1>"), html);
		assertTrue(html.contains("<li>faster download</li>"), html);

		firmware.setNotes("# Release 10.58");
		firmware.store();

		// The stored file has the new notes directly before the separator, so the blank line and
		// the list item are gone.
		assertEquals("# Release 10.58\r\n---\r\nversion=10.57\r\n---\r\n" + IMAGE, new String(Files.readAllBytes(file), Charset.defaultCharset()));
		assertEquals("# Release 10.58", new L2Firmware(file.toString()).getNotes());
	}

	@Test
	void anImageWithoutHeaderHasNoNotesAndOtherFilesAreRefused(@TempDir Path dir) throws Exception {
		L2Firmware bare = new L2Firmware(write(dir.resolve("bare.rbrfw"), IMAGE).toString());
		assertEquals("", bare.getNotes());
		assertTrue(bare.getNotesAsHtml().contains("No notes for this release."));

		Path text = write(dir.resolve("notes.txt"), "just notes\r\n");
		assertThrows(L2FirmwareException.class, () -> new L2Firmware(text.toString()));
	}
}
