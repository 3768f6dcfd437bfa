// Stand-in for the framework's data layer (notification exception), written from the project's callers.
package com.adventnet.ds.notification;

public class NotificationServiceException extends Exception {
    public NotificationServiceException(String msg) { super(msg); }
    public NotificationServiceException(Throwable cause) { super(cause); }
}
