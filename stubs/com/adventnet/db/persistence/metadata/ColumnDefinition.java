// Stand-in for the framework's data layer (table metadata read from the live schema), written from the project's callers.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ColumnDefinition implements Serializable {
    private String tableName, columnName, dataType;
    private int maxLength;
    private boolean autoIncrement;
    private Object defaultValue;

    public ColumnDefinition(String tableName, String columnName, String dataType, int maxLength,
                            boolean autoIncrement, Object defaultValue) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.dataType = dataType;
        this.maxLength = maxLength;
        this.autoIncrement = autoIncrement;
        this.defaultValue = defaultValue;
    }
    public String getTableName() { return tableName; }
    public String getColumnName() { return columnName; }
    /** One of BIGINT, INTEGER, FLOAT, DOUBLE, BOOLEAN, DATE, DATETIME, CHAR (all texts), BLOB (binary). */
    public String getDataType() { return dataType; }
    public int getMaxLength() { return maxLength; }
    public boolean isAutoIncrement() { return autoIncrement; }
    public Object getDefaultValue() { return defaultValue; }
    public String toString() { return tableName + "." + columnName + ":" + dataType; }
}
