// Stand-in for the framework's data layer (persistence API), written from the project's callers.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(String msg) { super(msg); }
    public DataAccessException(String msg, Throwable cause) { super(msg, cause); }
    public DataAccessException(Throwable cause) { super(cause); }
}
