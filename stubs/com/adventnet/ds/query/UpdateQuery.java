// Stand-in for the framework's data layer (query API), written from the project's callers.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {
    String getTableName();
    void setUpdateColumn(String column, Object value);
    /** Column name to new value, in the order set. */
    Map getUpdateColumns();
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
}
