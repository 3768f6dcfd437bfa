// Stand-in for the framework's data layer (read-only persistence handle), written from the project's callers.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

public interface ReadOnlyPersistence {
    DataObject get(SelectQuery query) throws DataAccessException;
    DataObject get(String table, Criteria criteria) throws DataAccessException;
}
