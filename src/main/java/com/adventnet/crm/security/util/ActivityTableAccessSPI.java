/*
 * Rewrites a criteria so that its value becomes the current user's id as a String when a
 * credential is bound, and keeps the original value otherwise. The column and comparator are
 * copied unchanged into a new Criteria.
 */
package com.adventnet.crm.security.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authorization.TableAccessSPI;
import com.adventnet.ds.query.Criteria;

import java.util.logging.Logger;

public class ActivityTableAccessSPI implements TableAccessSPI
{
    private static Logger logger = Logger.getLogger(EntityTableAccessSPI.class.getName());

    public Criteria update(Criteria criteria)
    {
        // The incoming value must be a String, or this cast throws.
        String value = (String)criteria.getValue();
        //TODO check if the user has the privilege to view others records
        Credential credential = AuthUtil.getUserCredential();
        if(credential != null)
        {
            value = String.valueOf(credential.getUserId());
        }
        Criteria newCriteria = new Criteria(criteria.getColumn(), value, criteria.getComparator());
        return newCriteria;
    }
}
