/*
 * Checks BLUtils' zipping and copying on real files in a JUnit temporary folder, reading each
 * archive back through entries() so the assertions compare both entry names and their contents.
 */
package com.norvidor.log;

import static org.junit.Assert.*;

import com.norvidor.log.Common.BLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BLUtilsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Each entry of the archive as name=content. */
	static List<String> entries(InputStream archive) throws Exception {
		List<String> entries = new ArrayList<String>();
		ZipInputStream zip = new ZipInputStream(archive);
		// The \A delimiter makes Scanner return everything left as one token, and ZipInputStream
		// ends its stream at the end of the current entry, so each token is one entry's content;
		// an empty entry would make next() throw NoSuchElementException.
		for (ZipEntry e; (e = zip.getNextEntry()) != null; )
			entries.add(e.getName() + "=" + new Scanner(zip).useDelimiter("\\A").next());
		// Closing the ZipInputStream also closes the stream the caller passed in.
		zip.close();
		return entries;
	}

	@Test
	public void zipFilesStoresAFileOrAFoldersFiles() throws Exception {
		// The target is named a.log.rar but is read back with ZipInputStream, so the format is zip
		// whatever the suffix.
		File log = tmp.newFile("a.log"), zip = new File(tmp.getRoot(), "a.log.rar");
		Files.write(log.toPath(), "line 1\nline 2".getBytes());
		BLUtils.zipFiles(log, zip);
		// A single file becomes one entry named after the file alone.
		assertEquals(Arrays.asList("a.log=line 1\nline 2"), entries(new FileInputStream(zip)));
		File folder = tmp.newFolder("logs");
		Files.write(new File(folder, "b.log").toPath(), "b".getBytes());
		Files.write(new File(folder, "c.log").toPath(), "c".getBytes());
		// Same target again: only the folder's files are expected, so the earlier archive must be
		// replaced, and entries carry the folder name as prefix, e.g. logs/b.log.
		BLUtils.zipFiles(folder, zip);
		List<String> entries = entries(new FileInputStream(zip));
		// Sorted because the order of a folder listing is not specified.
		Collections.sort(entries);
		assertEquals(Arrays.asList("logs/b.log=b", "logs/c.log=c"), entries);
	}

	@Test
	public void copyLogFileCopiesAndSkipsAMissingSource() throws Exception {
		File log = tmp.newFile("a.log"), copy = new File(tmp.getRoot(), "b.log"), none = new File(tmp.getRoot(), "c.log");
		Files.write(log.toPath(), "line 1".getBytes());
		new BLUtils().copyLogFile(log.getPath(), copy.getPath());
		assertEquals("line 1", new String(Files.readAllBytes(copy.toPath())));
		// A missing source must neither throw nor create the destination.
		new BLUtils().copyLogFile(new File(tmp.getRoot(), "missing.log").getPath(), none.getPath());
		assertFalse(none.exists());
	}
}
