// Stand-in for the framework's data layer (query API), written from the project's callers.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private String tableName;
    private LinkedHashMap columns = new LinkedHashMap();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) { this.tableName = tableName; }
    public String getTableName() { return tableName; }
    public void setUpdateColumn(String column, Object value) { columns.put(column, value); }
    public Map getUpdateColumns() { return columns; }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public Criteria getCriteria() { return criteria; }
}
