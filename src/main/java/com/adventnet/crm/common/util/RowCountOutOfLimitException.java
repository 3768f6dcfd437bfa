/*
 * Checked exception carrying an optional message about a row count limit.
 */
package com.adventnet.crm.common.util;

public class RowCountOutOfLimitException extends Exception {

	public RowCountOutOfLimitException() {
		super();
	}

	public RowCountOutOfLimitException(String s) {
		super(s);
	}

}
