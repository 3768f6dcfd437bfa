// Stand-in for the framework's bean registry (mfw.bean.BeanUtil), written from its callers
// (PersistenceCacheUtil): "Persistence", "PersistenceLite" and "CachedPersistence" give the data
// layer's persistence handle (there is no separate cache: every handle reads the database);
// "TableViewManager" gives the table CustomViewManager.
package com.adventnet.mfw.bean;

import com.adventnet.customview.table.TableViewManager;
import com.adventnet.persistence.PersistenceImpl;

public class BeanUtil
{
	private static TableViewManager tableViewManager = new TableViewManager();

	public static Object lookup(String name) throws Exception
	{
		if ("Persistence".equals(name) || "PersistenceLite".equals(name) || "CachedPersistence".equals(name)) {
			return PersistenceImpl.getInstance();
		}
		if ("TableViewManager".equals(name)) {
			return tableViewManager;
		}
		throw new Exception("No bean named " + name);
	}
}
