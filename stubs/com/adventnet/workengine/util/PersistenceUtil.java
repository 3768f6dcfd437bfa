// Stand-in for the work engine's PersistenceUtil: hands out the same persistence handle the rest of the project uses (written from its callers).
package com.adventnet.workengine.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;

public class PersistenceUtil
{
	public static Persistence getPersistence() throws DataAccessException
	{
		return PersistenceImpl.getInstance();
	}
}
