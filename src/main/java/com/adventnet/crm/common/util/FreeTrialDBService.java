/*
 * Empty class with no fields or methods; it holds and does nothing.
 */
package com.adventnet.crm.common.util;

public class FreeTrialDBService
{
}
