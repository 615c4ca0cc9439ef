/*
 * Builds a zip in memory with two entries whose names climb out with ".." and two plain ones, then
 * unzips it into content/root under a temporary folder. It checks that only the plain entries are
 * written, with their own contents, and that nothing lands beside root.
 */
package com.telsatia.lib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The unzipping under content packages (job 2): entries that climb out with ".." are skipped. */
public class FileUtilsTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void unzipKeepsEntriesInsideTheFolderAndSkipsDotDot() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : new String[] { "../escaped.txt", "a/../../escaped2.txt", "game/js/app.js", "index.html" }) {
				zip.putNextEntry(new ZipEntry(name));
				// Each entry holds its own name as bytes, so reading a file back shows which entry
				// it came from.
				zip.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		File out = mFolder.newFolder("content", "root");
		FileUtils.unzipFileByInputStream(new ByteArrayInputStream(bytes.toByteArray()), out.getPath());

		assertEquals("game/js/app.js", read(new File(out, "game/js/app.js")));
		assertEquals("index.html", read(new File(out, "index.html")));
		// Both escaping names resolve into content: ../escaped.txt gives content/escaped.txt, and
		// a/../../escaped2.txt gives root/a/../../escaped2.txt, which is also
		// content/escaped2.txt.
		assertArrayEquals(new String[] { "root" }, new File(mFolder.getRoot(), "content").list());
		String[] extracted = out.list();
		// Sorting makes the check independent of File.list order; the result also proves no
		// leftover "a" folder exists.
		Arrays.sort(extracted);
		assertArrayEquals(new String[] { "game", "index.html" }, extracted);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
