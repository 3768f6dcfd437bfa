package com.adventnet.crm.security.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Holds mail credentials. getPasswordAuthentication is overridden here to supply the stored
 * user name and password.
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

        protected PasswordAuthentication getPasswordAuthentication()
        {
                return new PasswordAuthentication(userName, password);
        }

}
