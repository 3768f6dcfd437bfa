/*
 * Holds only a logger and a private application-name constant, and has no methods.
 */
package com.adventnet.crm.common.util;

import java.util.logging.Logger;

public class GSearchUtil
{
    private static Logger logger = Logger.getLogger(GSearchUtil.class.getName());
    private static String CRM_APP_NAME = "MICKEY";
}
