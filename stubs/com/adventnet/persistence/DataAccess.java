// Stand-in for the framework's data layer (static persistence access), written from the project's callers.
package com.adventnet.persistence;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.internal.Db;

import javax.transaction.TransactionManager;

public class DataAccess {
    public static DataObject get(SelectQuery query) throws DataAccessException { return PersistenceImpl.getInstance().get(query); }
    public static DataObject add(DataObject d) throws DataAccessException { return PersistenceImpl.getInstance().add(d); }
    public static DataObject update(DataObject d) throws DataAccessException { return PersistenceImpl.getInstance().update(d); }

    /** Thread-bound: persistence calls between begin() and commit()/rollback() use its connection. */
    public static TransactionManager getTransactionManager() { return Db.getTransactionManager(); }
}
