// Stand-in for the framework's data layer (persistence API), written from the project's callers.
package com.adventnet.persistence;

public class PersistenceException extends Exception {
    public PersistenceException(String msg) { super(msg); }
    public PersistenceException(String msg, Throwable cause) { super(msg, cause); }
}
