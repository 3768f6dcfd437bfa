// Stand-in for the framework's table access rule interface (authorization.TableAccessSPI),
// written from its implementations (EntityTableAccessSPI, ActivityTableAccessSPI): given the
// registered criterion for a table column, it returns the criterion that limits what the current
// user may see. Implementations are registered in table-access.properties (see
// AuthorizationEngine).
package com.adventnet.authorization;

import com.adventnet.ds.query.Criteria;

public interface TableAccessSPI
{
	Criteria update(Criteria criteria);
}
