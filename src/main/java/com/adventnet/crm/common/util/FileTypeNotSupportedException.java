package com.adventnet.crm.common.util;

//Exceptions
/*
 * Exceptions for the file whose type is not supported
 */
public class FileTypeNotSupportedException extends Exception
{
	/**
	 * Construct an object with no Error information
	 *
	 */
	public FileTypeNotSupportedException()
	{

	}

	/**
	 * Construct an object with the given error String
	 * @param message the message to be prepared.
	 */
	public FileTypeNotSupportedException(String message)
	{
		// Message is kept as the exception's detail text.
		super(message);
	}
}
