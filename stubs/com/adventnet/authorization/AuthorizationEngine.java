// Stand-in for the framework's authorization engine (authorization.AuthorizationEngine), written
// from its callers (the report builders) and the project's TableAccessSPI implementations. The
// rules are registered in table-access.properties on the class path, one per line:
//     <Table>.<COLUMN>=<TableAccessSPI class>
//     <BaseTable>/<Table>.<COLUMN>=<TableAccessSPI class>   (only for queries on BaseTable; wins)
// scopeSelectQuery ANDs to the query's criteria, for every occurrence (alias) of a registered
// table in the query, what the rule's SPI makes of the criterion <alias>.<COLUMN> = "${USER_ID}".
// With the setting scope.onlyForRole=<role> the rules apply only to users holding that role, and
// with scope.notForRole=<role> not to users holding that one.
// Without a signed-in user on the thread (background jobs) the query is left as it is.
package com.adventnet.authorization;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class AuthorizationEngine
{
	static final String RULES_FILE = "table-access.properties";
	static final String ONLY_FOR_ROLE = "scope.onlyForRole";
	static final String NOT_FOR_ROLE = "scope.notForRole";
	private static Properties rules;

	static synchronized Properties getRules() throws Exception
	{
		if (rules == null) {
			Properties p = new Properties();
			InputStream in = AuthorizationEngine.class.getClassLoader().getResourceAsStream(RULES_FILE);
			if (in != null) {
				try {
					p.load(in);
				}
				finally {
					in.close();
				}
			}
			rules = p;
		}
		return rules;
	}

	public static void scopeSelectQuery(SelectQuery query) throws Exception
	{
		Credential credential = AuthUtil.getUserCredential();
		if (credential == null) {
			return;
		}
		Properties p = getRules();
		String onlyForRole = p.getProperty(ONLY_FOR_ROLE);
		if (onlyForRole != null && !credential.getRoles().contains(onlyForRole.trim())) {
			return;
		}
		String notForRole = p.getProperty(NOT_FOR_ROLE);
		if (notForRole != null && credential.getRoles().contains(notForRole.trim())) {
			return;
		}
		List tables = query.getTableList();
		if (tables.isEmpty()) {
			return;
		}
		String baseTable = ((Table) tables.get(0)).getTableName();
		Criteria scope = null;
		for (int i = 0; i < tables.size(); i++) {
			Table table = (Table) tables.get(i);
			for (Iterator it = p.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				if (key.indexOf('/') >= 0 || key.startsWith("scope.")) {
					continue;
				}
				int dot = key.indexOf('.');
				if (dot < 0 || !key.substring(0, dot).equalsIgnoreCase(table.getTableName())) {
					continue;
				}
				String spiClass = p.getProperty(baseTable + "/" + key);
				if (spiClass == null) {
					spiClass = p.getProperty(key);
				}
				TableAccessSPI spi = (TableAccessSPI) Class.forName(spiClass.trim()).newInstance();
				Criteria rule = new Criteria(new Column(table.getTableAlias(), key.substring(dot + 1)), "${USER_ID}", QueryConstants.EQUAL);
				Criteria updated = spi.update(rule);
				if (updated != null) {
					scope = scope == null ? updated : scope.and(updated);
				}
			}
		}
		if (scope != null) {
			Criteria criteria = query.getCriteria();
			query.setCriteria(criteria == null ? scope : criteria.and(scope));
		}
	}
}
