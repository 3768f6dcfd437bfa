// Stand-in for the framework's file store (fs.FileStore), written from its callers: a store is a
// folder (see StoreManager); paths such as "/<SEID>/<file name>" name files inside it. Writes
// respect the MAXSIZE (bytes of all the store's files) and AUTOCREATEDIRS of the store's
// FileStoreConfig row.
package com.adventnet.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileStore
{
	private String name;
	private File root;
	private long maxSize;
	private boolean autoCreateDirs;

	private FileStore(String name, File root, long maxSize, boolean autoCreateDirs)
	{
		this.name = name;
		this.root = root;
		this.maxSize = maxSize;
		this.autoCreateDirs = autoCreateDirs;
	}

	/** The named store, or null when no such store was added. */
	public static FileStore getStore(String name) throws Exception
	{
		if (!StoreManager.doesExist(name)) {
			return null;
		}
		File dir = StoreManager.getStoreDir(name);
		Object[] limits = StoreManager.getLimits(StoreManager.getConfigName(dir));
		return new FileStore(name.trim(), dir, ((Long) limits[0]).longValue(), ((Boolean) limits[1]).booleanValue());
	}

	/** The file a store path names; a path that leaves the store's folder is refused. */
	private File resolve(String path) throws IOException
	{
		if (path == null) {
			throw new IOException("No file store path");
		}
		File file = new File(root, path);
		String rootPath = root.getCanonicalPath() + File.separator;
		String filePath = file.getCanonicalPath();
		if (!filePath.startsWith(rootPath) || file.getName().equals(StoreManager.MARKER)) {
			throw new IOException("Path outside file store " + name + ": " + path);
		}
		return file;
	}

	private static long sizeOf(File f)
	{
		if (f.isFile()) {
			return f.length();
		}
		long size = 0;
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			size += sizeOf(children[i]);
		}
		return size;
	}

	public OutputStream write(String path) throws Exception
	{
		File file = resolve(path);
		File parent = file.getParentFile();
		if (!parent.isDirectory()) {
			if (!autoCreateDirs) {
				throw new FileNotFoundException("Folder does not exist in file store " + name + ": " + path);
			}
			if (!parent.mkdirs()) {
				throw new IOException("Cannot create folder in file store " + name + ": " + path);
			}
		}
		OutputStream out = new FileOutputStream(file);
		if (maxSize < 0) {
			return out;
		}
		// what the other files of the store already take
		final long used = sizeOf(root) - new File(root, StoreManager.MARKER).length() - (file.isFile() ? file.length() : 0);
		return new FilterOutputStream(out) {
			private long written = 0;

			private void check(long more) throws IOException
			{
				if (used + written + more > maxSize) {
					throw new IOException("File store " + name + " is full (limit " + maxSize + " bytes)");
				}
				written += more;
			}

			public void write(int b) throws IOException
			{
				check(1);
				out.write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException
			{
				check(len);
				out.write(b, off, len);
			}
		};
	}

	public InputStream read(String path) throws Exception
	{
		return new FileInputStream(resolve(path));
	}

	/** Deletes the file; a file that is not there is left alone. */
	public void delete(String path) throws Exception
	{
		File file = resolve(path);
		if (file.exists() && !file.delete()) {
			throw new IOException("Cannot delete " + path + " in file store " + name);
		}
	}

	public void rename(String from, String to) throws Exception
	{
		File src = resolve(from);
		File dest = resolve(to);
		if (!src.exists()) {
			throw new FileNotFoundException(from + " in file store " + name);
		}
		File parent = dest.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create folder in file store " + name + ": " + to);
		}
		if (!src.renameTo(dest)) {
			throw new IOException("Cannot rename " + from + " to " + to + " in file store " + name);
		}
	}
}
