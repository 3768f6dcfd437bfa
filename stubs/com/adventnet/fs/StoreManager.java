// Stand-in for the framework's file store registry (fs.StoreManager), written from its callers:
// each named store is a folder <crm.data.dir>/filestore/<name> (crm.data.dir defaults to
// ${java.io.tmpdir}/crm-data), registered with the name of its FileStoreConfig row, whose
// MAXSIZE and AUTOCREATEDIRS limit the store (see FileStore).
package com.adventnet.fs;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

public class StoreManager
{
	/** File in a store's folder that registers it and names its FileStoreConfig row. */
	static final String MARKER = ".filestore.properties";

	static File getStoresDir()
	{
		String dataDir = System.getProperty("crm.data.dir", System.getProperty("java.io.tmpdir") + File.separator + "crm-data");
		return new File(dataDir, "filestore");
	}

	/** The folder of a store; null for a name that is not one plain folder name. */
	static File getStoreDir(String name)
	{
		if (name == null) {
			return null;
		}
		name = name.trim();
		if (name.length() == 0 || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
			return null;
		}
		return new File(getStoresDir(), name);
	}

	public static boolean doesExist(String name) throws Exception
	{
		File dir = getStoreDir(name);
		return dir != null && new File(dir, MARKER).isFile();
	}

	/**
	 * Creates the store's folder and registers it with the FileStoreConfig row named confName.
	 */
	public static void addFileStore(String name, String confName) throws Exception
	{
		File dir = getStoreDir(name);
		if (dir == null) {
			throw new IOException("Invalid file store name: " + name);
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create file store folder " + dir);
		}
		Properties p = new Properties();
		p.setProperty("config", confName == null ? "" : confName);
		OutputStream out = new FileOutputStream(new File(dir, MARKER));
		try {
			p.store(out, "file store " + name);
		}
		finally {
			out.close();
		}
	}

	static String getConfigName(File dir) throws IOException
	{
		Properties p = new Properties();
		InputStream in = new FileInputStream(new File(dir, MARKER));
		try {
			p.load(in);
		}
		finally {
			in.close();
		}
		return p.getProperty("config");
	}

	/**
	 * Reads MAXSIZE and AUTOCREATEDIRS of the FileStoreConfig row named confName into limits
	 * ({maxSize or -1 for none, autoCreateDirs}). Without such a row the store has no size limit and
	 * creates its folders.
	 */
	static Object[] getLimits(String confName) throws Exception
	{
		Object[] limits = new Object[] {new Long(-1), Boolean.TRUE};
		if (confName == null || confName.length() == 0) {
			return limits;
		}
		Connection con = RelationalAPI.getInstance().getConnection();
		try {
			PreparedStatement ps = con.prepareStatement("SELECT MAXSIZE, AUTOCREATEDIRS FROM FileStoreConfig WHERE NAME = ?");
			try {
				ps.setString(1, confName);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					long max = rs.getLong(1);
					if (!rs.wasNull()) {
						limits[0] = new Long(max);
					}
					boolean auto = rs.getBoolean(2);
					if (!rs.wasNull()) {
						limits[1] = Boolean.valueOf(auto);
					}
				}
				rs.close();
			}
			finally {
				ps.close();
			}
		}
		finally {
			con.close();
		}
		return limits;
	}
}
