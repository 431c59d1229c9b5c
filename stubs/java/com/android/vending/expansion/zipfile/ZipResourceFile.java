package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Replacement for the expansion zip library (not served by a registry): reads a zip's directory
 * and its entries' contents with java.util.zip.
 */
public class ZipResourceFile {

	public static final class ZipEntryRO {
		public final File mFile;
		public final String mFileName;
		public final long mCRC32;
		public final long mCompressedLength;
		public final long mUncompressedLength;

		ZipEntryRO(File file, ZipEntry entry) {
			mFile = file;
			mFileName = entry.getName();
			mCRC32 = entry.getCrc();
			mCompressedLength = entry.getCompressedSize();
			mUncompressedLength = entry.getSize();
		}

		public String getZipFileName() {
			return mFile.getPath();
		}
	}

	private final File file;
	private final ZipFile zipFile;

	public ZipResourceFile(String zipFileName) throws IOException {
		file = new File(zipFileName);
		zipFile = new ZipFile(file);
	}

	public ZipEntryRO[] getAllEntries() {
		List<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
		Enumeration<? extends ZipEntry> e = zipFile.entries();
		while (e.hasMoreElements()) {
			entries.add(new ZipEntryRO(file, e.nextElement()));
		}
		return entries.toArray(new ZipEntryRO[entries.size()]);
	}

	/**
	 * The entry's uncompressed contents, or null when there is no such entry.
	 */
	public InputStream getInputStream(String assetPath) throws IOException {
		ZipEntry entry = zipFile.getEntry(assetPath);
		return entry == null ? null : zipFile.getInputStream(entry);
	}
}
