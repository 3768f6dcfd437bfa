/*
 * Checked exception that carries no state beyond an optional message.
 */
package com.adventnet.crm.security.util;

public class LicenseLimitExceedsException extends Exception
{
    public LicenseLimitExceedsException()
    {
        super();
    }

   public LicenseLimitExceedsException(String message)
    {
        super(message);
    }
    
}
