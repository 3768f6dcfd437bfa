/*
 * Shows the import history page and applies a roll back or a confirm to the imports ticked on it.
 * Without an actionName it only forwards to the page. Otherwise it gathers ids from the ticked
 * import_ checkboxes. For rollBack, ImportDBService undoes each import through both the sales
 * entity and the user mappings; for confirm, one update sets ISCONFIRMED on the CrmImportInfo rows
 * selected from that id array. Both paths end at the ImportHistory forward.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.ImportDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ImportHistoryAction extends Action
{
	private static Logger logger = Logger.getLogger(ImportWizardAction.class.getName());		

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{		
		String actionName = request.getParameter("actionName");
		request.setAttribute("title_key","crm.importhistory.title");
		if(actionName == null)
		{
			return mapping.findForward("ImportHistory");
		}
		else
		{
			List importIds = new ArrayList();
			Enumeration params = request.getParameterNames();
			while(params.hasMoreElements()){
				String param = (String)params.nextElement();
				if(param.startsWith("import_")){
					String value = request.getParameter(param);
					if(value.equals("on")){
						// Both prefixes are seven characters long, so import_42 leaves 42 as the
						// id; a non-numeric suffix makes Long.valueOf throw out of execute.
						param = param.substring("Import_".length());
						importIds.add(Long.valueOf(param));					
					}
				}					
			}			
			if(actionName.equals("rollBack"))
			{
				for(int i=0 ; i<importIds.size() ; i++)
				{
					Long id = (Long)importIds.get(i);
					ImportDBService.rollBackImport("CrmIdMappings","SEID","CrmSalesEntity",id);
					ImportDBService.rollBackImport("CrmUserMappings","USER_ID","AaaUser",id);
				}				
			}
			if(actionName.equals("confirm"))
			{
				Criteria crt = new Criteria(new Column("CrmImportInfo","IMPORTID"),importIds.toArray(),8);
				UpdateQuery qry = new UpdateQueryImpl("CrmImportInfo");
				qry.setCriteria(crt);
				qry.setUpdateColumn("ISCONFIRMED",Boolean.TRUE);
				PersistenceCacheUtil.getNonCachePersistenceHandle().update(qry);
			}
		}
		return mapping.findForward("ImportHistory");
	}
}
