/*
 * Stands in for com.jakewharton:disklrucache (a disk cache with a size bound, least recently used
 * entries evicted first), whose API the app's Cache calls under this package name. Its key rule
 * ([a-z0-9_-]{1,64}) does not fit the app's keys (item refs, ids and cover values, which may hold
 * other characters), so this small replacement takes any key. Own code, written from the callers:
 * open, get, edit, delete, close, Snapshot.getInputStream/close, Editor.newOutputStream/commit.
 */
package com.torlario.apps.android.torlario.cache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each value of an entry is the file "<hex of the key's UTF-8 bytes>.<index>" in the directory.
 * A file "version" holds the app version and value count; when either changes, open() drops
 * every stored entry. Values appear only once their editor commits.
 */
public final class DiskLruCache {

	private static final String VERSION_FILE = "version";
	private static final String TMP_SUFFIX = ".tmp";

	private final File directory_;
	private final int valueCount_;
	private final long maxSize_;
	private long size_ = 0;
	private int tmpCounter_ = 0;

	/**
	 * Entry name to its bytes on disk, least recently used first.
	 */
	private final LinkedHashMap<String, Long> entries_ = new LinkedHashMap<String, Long>(16, 0.75f, true);

	private DiskLruCache(File directory, int valueCount, long maxSize) {
		directory_ = directory;
		valueCount_ = valueCount;
		maxSize_ = maxSize;
	}

	public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
		if (valueCount <= 0 || maxSize <= 0) {
			throw new IllegalArgumentException("valueCount and maxSize must be positive");
		}
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Unable to create " + directory);
		}
		String version = appVersion + " " + valueCount;
		File versionFile = new File(directory, VERSION_FILE);
		if (!version.equals(readLine(versionFile))) {
			deleteContents(directory);
			FileWriter writer = new FileWriter(versionFile);
			try {
				writer.write(version + "\n");
			} finally {
				writer.close();
			}
		}

		DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
		File[] files = directory.listFiles();
		if (files == null) {
			throw new IOException("Unable to list " + directory);
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (File file : files) {
			String fileName = file.getName();
			int dot = fileName.lastIndexOf('.');
			if (fileName.endsWith(TMP_SUFFIX)) {
				file.delete();
			} else if (dot > 0) {
				String name = fileName.substring(0, dot);
				Long bytes = cache.entries_.get(name);
				cache.entries_.put(name, (bytes == null ? 0 : bytes) + file.length());
				cache.size_ += file.length();
			}
		}
		cache.trimToSize();
		return cache;
	}

	/**
	 * Null when the key has no committed values.
	 */
	public synchronized Snapshot get(String key) throws IOException {
		String name = entryName(key);
		if (!entries_.containsKey(name)) {
			return null;
		}
		InputStream[] ins = new InputStream[valueCount_];
		try {
			for (int i = 0; i < valueCount_; i++) {
				ins[i] = new FileInputStream(valueFile(name, i));
			}
		} catch (FileNotFoundException e) {
			for (InputStream in : ins) {
				closeQuietly(in);
			}
			return null;
		}
		return new Snapshot(ins);
	}

	/**
	 * An editor whose values replace the entry's when it commits.
	 */
	public synchronized Editor edit(String key) throws IOException {
		return new Editor(entryName(key), tmpCounter_++);
	}

	/**
	 * Closes the cache and deletes every file in its directory.
	 */
	public synchronized void delete() throws IOException {
		close();
		deleteContents(directory_);
	}

	public synchronized void close() throws IOException {
		entries_.clear();
		size_ = 0;
	}

	private synchronized void commit(Editor editor) throws IOException {
		String name = editor.name_;
		long bytes = 0;
		for (int i = 0; i < valueCount_; i++) {
			File tmp = editor.tmpFile(i);
			File dest = valueFile(name, i);
			if (tmp.exists()) {
				if (dest.exists() && !dest.delete() || !tmp.renameTo(dest)) {
					throw new IOException("Unable to store " + dest);
				}
			}
			if (!dest.exists()) {
				throw new IOException("Entry " + name + " has no value " + i);
			}
			bytes += dest.length();
		}
		Long old = entries_.put(name, bytes);
		size_ += bytes - (old == null ? 0 : old);
		trimToSize();
	}

	private void trimToSize() {
		Iterator<Map.Entry<String, Long>> it = entries_.entrySet().iterator();
		while (size_ > maxSize_ && it.hasNext()) {
			Map.Entry<String, Long> eldest = it.next();
			for (int i = 0; i < valueCount_; i++) {
				valueFile(eldest.getKey(), i).delete();
			}
			size_ -= eldest.getValue();
			it.remove();
		}
	}

	private File valueFile(String name, int index) {
		return new File(directory_, name + "." + index);
	}

	private static String entryName(String key) {
		byte[] bytes = key.getBytes(Charset.forName("UTF-8"));
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	private static String readLine(File file) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				return reader.readLine();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static void deleteContents(File directory) throws IOException {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (!file.delete() && file.exists()) {
				throw new IOException("Unable to delete " + file);
			}
		}
	}

	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The values of an entry as they were when get() returned it.
	 */
	public final class Snapshot {
		private final InputStream[] ins_;

		private Snapshot(InputStream[] ins) {
			ins_ = ins;
		}

		public InputStream getInputStream(int index) {
			return ins_[index];
		}

		public void close() {
			for (InputStream in : ins_) {
				closeQuietly(in);
			}
		}
	}

	/**
	 * Writes new values to temporary files; commit() puts them in place. Values not written keep
	 * their stored content.
	 */
	public final class Editor {
		private final String name_;
		private final int id_;

		private Editor(String name, int id) {
			name_ = name;
			id_ = id;
		}

		private File tmpFile(int index) {
			return new File(directory_, name_ + "." + index + "." + id_ + TMP_SUFFIX);
		}

		public OutputStream newOutputStream(int index) throws IOException {
			return new FileOutputStream(tmpFile(index));
		}

		public void commit() throws IOException {
			DiskLruCache.this.commit(this);
		}
	}
}
