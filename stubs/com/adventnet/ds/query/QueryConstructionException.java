// Stand-in for the framework's data layer (query API), written from the project's callers.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
    public QueryConstructionException(String msg) { super(msg); }
    public QueryConstructionException(String msg, Throwable cause) { super(msg, cause); }
}
