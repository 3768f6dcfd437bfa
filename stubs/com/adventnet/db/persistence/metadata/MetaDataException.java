// Stand-in for the framework's data layer (table metadata), written from the project's callers.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
    public MetaDataException(String msg) { super(msg); }
    public MetaDataException(String msg, Throwable cause) { super(msg, cause); }
}
