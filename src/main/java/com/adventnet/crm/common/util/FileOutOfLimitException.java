package com.adventnet.crm.common.util;

//Exceptions
/*
 * Exceptions for the file which is out of valid capacity
 */
public class FileOutOfLimitException extends Exception
{
	/**
	 * Construct an object with no Error information
	 */
	public FileOutOfLimitException()
	{

	}

	/**
	* Construct an object with the given error String
	* @param message the message to be prepared.
	 */
	public FileOutOfLimitException(String message)
	{
		// Message is kept as the exception's detail text.
		super(message);
	}
}
