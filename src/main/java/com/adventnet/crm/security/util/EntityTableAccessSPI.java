package com.adventnet.crm.security.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authorization.TableAccessSPI;
import com.adventnet.ds.query.Criteria;

import java.util.logging.Logger;

/*
 * Restricts the criteria to rows matching the current user's id or having no value.
 */
public class EntityTableAccessSPI implements TableAccessSPI
{
	private static Logger logger = Logger.getLogger(EntityTableAccessSPI.class.getName());

	public Criteria update(Criteria criteria)
	{
		//TODO check if the user has the privilege to view others records
		
		Credential credential = AuthUtil.getUserCredential();
		// With no credential bound to the current thread, only rows having no value match.
		Long userId = (credential != null) ? credential.getUserId() : null;
		Criteria newCriteria = new Criteria(criteria.getColumn(),userId, criteria.getComparator());
		// The second criterion also matches rows whose column is null, so unowned rows stay
		// visible.
		newCriteria = newCriteria.or(new Criteria(criteria.getColumn(),null, criteria.getComparator()));
		return newCriteria;
	}
}
