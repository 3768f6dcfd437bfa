// Stand-in for the framework's data layer (persistence handle), written from the project's callers.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.List;

public interface Persistence {
    DataObject constructDataObject() throws DataAccessException;
    /** One DataObject holding the rows of every table of the query that has selected columns. */
    DataObject get(SelectQuery query) throws DataAccessException;
    DataObject get(String table, Criteria criteria) throws DataAccessException;
    /** The tables (joined along the schema's foreign keys), filtered by the criteria (null: all rows). */
    DataObject get(List tables, Criteria criteria) throws DataAccessException;
    /** Rows of the table matching a row of it (set columns) or related to a row of another table. */
    DataObject get(String table, Row row) throws DataAccessException;
    DataObject getForPersonality(String personality, Criteria criteria) throws DataAccessException;
    DataObject getForPersonalities(List personalities, Criteria criteria) throws DataAccessException;
    boolean isInstanceOf(Row row, String personality) throws DataAccessException;
    DataObject add(DataObject dataObject) throws DataAccessException;
    DataObject update(DataObject dataObject) throws DataAccessException;
    /** Returns the number of rows changed. */
    int update(UpdateQuery query) throws DataAccessException;
    void delete(Criteria criteria) throws DataAccessException;
    void delete(Row row) throws DataAccessException;
}
