/*
 * Holds Integer category codes 0 and 1 and fixed mail sender, recipient and footer strings as
 * static final fields for use elsewhere.
 */
package com.adventnet.crm.common.util;

public class CrmConstants
{
	public static final Integer CATEGORY_SYSTEM_DEFINED = new Integer(0);
	public static final Integer CATEGORY_USER_CREATED = new Integer(1);

	public static final String MAIL_FROM="info@sample-app.example";
	public static final String MAIL_REGISTRATION="registration@sample-app.example";
	public static final String MAIL_FOOTER="Sample App Admin";
	public static final String MAIL_FEEDBACK_TO="info@sample-app.example";
}
