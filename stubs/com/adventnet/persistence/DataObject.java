// Stand-in for the framework's data layer (DataObject), written from the project's callers.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

import java.util.Iterator;
import java.util.List;

/**
 * Rows of several tables with their relations (the joins of the query that filled it, else the
 * schema's foreign keys), and the changes (added, changed, deleted rows) that
 * Persistence.update / add will apply. Table names are case-insensitive.
 */
public interface DataObject {
    void addRow(Row row) throws DataAccessException;
    void updateRow(Row row) throws DataAccessException;
    void deleteRow(Row row) throws DataAccessException;
    void deleteRows(String table, Criteria criteria) throws DataAccessException;

    boolean containsTable(String table) throws DataAccessException;
    boolean isEmpty() throws DataAccessException;
    int size(String table);
    List getTableNames() throws DataAccessException;

    /** All rows of the table; an empty iterator when there are none. */
    Iterator getRows(String table) throws DataAccessException;
    /** Rows of the table matching the criteria (evaluated in memory, unsaved rows too). */
    Iterator getRows(String table, Criteria criteria) throws DataAccessException;
    /** Rows of the table related to the row; a row of the same table is a pattern of its set columns. */
    Iterator getRows(String table, Row row) throws DataAccessException;
    Row getRow(String table) throws DataAccessException;
    Row getRow(String table, Criteria criteria) throws DataAccessException;
    Row getRow(String table, Row row) throws DataAccessException;
    Row getRow(String table, Row row, Join join) throws DataAccessException;
    /** null when the table has no rows. */
    Row getFirstRow(String table) throws DataAccessException;
    /** Throws DataAccessException when the table is not in this DataObject. */
    Row getFirstRow(String table, Row row) throws DataAccessException;
    Object getFirstValue(String table, String column) throws DataAccessException;
    /** The column's values over the table's rows. */
    Iterator get(String table, String column) throws DataAccessException;
    Row findRow(Row row) throws DataAccessException;
    /** The row and the rows of the listed tables related to it. */
    DataObject getDataObject(List tables, Row row) throws DataAccessException;
    void merge(DataObject other) throws DataAccessException;
}
