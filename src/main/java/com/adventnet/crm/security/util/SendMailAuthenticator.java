package com.adventnet.crm.security.util;

import javax.mail.Authenticator;

/**
 * Holds mail credentials. getPasswordAuthentication is not overridden here, so the inherited
 * Authenticator behaviour applies.
 */
public class SendMailAuthenticator extends Authenticator
{
        String userName=null;
        String password=null;

        public SendMailAuthenticator(String userName, String password)
        {
                this.userName = userName;
                this.password = password;
        }

}
