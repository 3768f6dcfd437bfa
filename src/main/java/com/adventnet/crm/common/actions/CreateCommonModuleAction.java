/*
 * Saves a submitted CRM record for the module named in the request, either by updating an existing
 * record or by inserting a new one, and then redirects the browser. execute first normalizes the
 * form's map: checkbox fields become Booleans, and numbered product lines are resolved to product
 * ids through CommonDBService. Each prefixed lookup key is replaced by an id stored under the
 * field's display label. The caller's implied role is then checked before SalesPowerUtil performs
 * the update or the insert. For edits, getCommonModuleObject loads the current record, and the
 * redirect URL is built from the mapping's forward path and the request parameters.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.SalesPowerUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CreateCommonModuleAction extends Action 
{
	static Logger logger = Logger.getLogger(CreateCommonModuleAction.class.getName()); 
	
	/**
	 * Resolved against the servlet context on every request, and the absolute path is published as
	 * the "logo.file" system property.
	 */
	public static final String LOGO_FILE = "images/loginlogo.gif";
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        String target = "";
        Long id = null;
        String type = "";
        // Only element 1 is read, as a map from module name to the title parameter used by the
        // success and error pages.
        LinkedHashMap[] modulemap = null;
		// These system properties are JVM-wide, so they hold the values from whichever request ran
		// last, not per-user data.
		String logofile = request.getSession().getServletContext().getRealPath(LOGO_FILE);
		System.setProperty("logo.file",logofile);
		System.setProperty("serverName",String.valueOf(request.getServerName()));
		System.setProperty("serverPort",String.valueOf(request.getServerPort()));
        String module = request.getParameter("module");
        String searchModule = request.getParameter("searchModule") ;
        String fldName = request.getParameter("fldName");
        String fldId = request.getParameter("fldId");
        String fldLabel = request.getParameter("fldLabel");
        String prodId = request.getParameter("productId");
        Principal pr = request.getUserPrincipal();
        String loginName = pr.getName();
        // The login name from the principal keys both the user-name and user-id lookups in
        // PersistenceCacheUtil.
        String username = PersistenceCacheUtil.getUserName(loginName);		
		Long userId = PersistenceCacheUtil.getUserId(loginName);
        // Set before the try block so that the success, failure and security pages all see the
        // module.
        request.setAttribute("module", module);
        String actiontype=request.getParameter("ActionType");
        try
        {
			modulemap = CommonDBService.getModuleHashMap();
			CreateEntityForm createEntity = (CreateEntityForm) form;
			HashMap entityMap = createEntity.getHashMap();
			// The CrmField rows describe the module's fields; only their UITYPE and FIELDLABEL
			// columns are read here.
			DataObject fieldObject = CommonDBService.getColumnObject(module);
			Iterator fieldRows = fieldObject.getRows("CrmField");
			while(fieldRows.hasNext())
			{
				Row fieldRow = (Row)fieldRows.next();
				int uiType = ((Integer)fieldRow.get("UITYPE")).intValue();
				// checkbox fields: checked when submitted as "on" or on quick create
				if(uiType == 300)
				{
					String fieldLabel = (String)fieldRow.get("FIELDLABEL");
					String activeValue = (String)entityMap.get(fieldLabel);
					Boolean activeValuev=Boolean.FALSE;
					String isQuickCreate=request.getParameter("isQuickCreate");
					// Quick create forces every checkbox to TRUE, so an unchecked box on a
					// quick-create form is still saved as checked.
					if((activeValue != null && activeValue.equals("on")) || (isQuickCreate!= null && isQuickCreate.equals("true")))
					{  
						activeValuev=Boolean.TRUE;
						entityMap.put(fieldLabel,activeValuev);
					}
				else{
						// An unchecked box sends no value, so FALSE must be written explicitly or
						// the field would be missing from the map.
						entityMap.put(fieldLabel,activeValuev);

				}	
				}
			}
			int count = 0;
			if(entityMap.get("totalProductCount") != null)
			{
				// The count arrives as a String, and lines are numbered from 1, so a count of 2
				// reads hdnProductId1 and hdnProductId2; a non-numeric count ends in the failure
				// forward.
				count = Integer.parseInt((String)entityMap.get("totalProductCount"));
				for(int in = 1;in <= count;in++)
				{
					Object val = entityMap.get("hdnProductId"+in);
					String productName = (String)entityMap.get("hdnProductName"+in);
					Object qty = entityMap.get("hdnQtyStock"+in);
					Object unitprice = entityMap.get("hdnUnitPrice"+in);
					Object productCode = entityMap.get("hdnProductCode"+in);
					// Read from the raw "vendorName:" key, which the key loop below deletes, so
					// this product pass must run before that loop.
					Object vendorId = entityMap.get("vendorName:Vendor Name");

					// A non-null result replaces the submitted hidden id, so later steps see the
					// resolved product id for that line.
					Object productId = CommonDBService.validateProduct(userId,productName,true,val,qty,unitprice,productCode,vendorId,request);
					if(productId != null)
					{
			    	entityMap.put("hdnProductId"+in,productId.toString());
			    	// When no existing product id was submitted, the price, quantity and code
			    	// entries are dropped once validateProduct has consumed them.
			    	if(val == null || val.equals(""))
			    	{
						entityMap.remove("hdnUnitPrice"+in);
						entityMap.remove("hdnQtyStock"+in);
						entityMap.remove("hdnProductCode"+in);
			    	}

					}
				}
			}				
			// The keys are copied into an array first because the loop removes and adds map
			// entries, which would break a live iterator over the HashMap.
			String[] keys = (String[])entityMap.keySet().toArray(new String[0]);
			for(int i=0;i<keys.length;i++)
			{
			// Each prefixed key holds a selected record id as text. For example, "prodName:..."
			// with value "42" is removed and "Product Name" becomes 42L, while an empty value
			// removes "Product Name" instead; non-numeric text throws and leads to the failure
			// forward.
			if(keys[i].startsWith("prodName:"))
			{
		    	Object val = entityMap.get(keys[i]);
		    	entityMap.remove(keys[i]);
		    	if((val == null) || (val != null && val.equals("")))
		    	{	
			    	entityMap.remove("Product Name");
				}
				else
				{
			    	entityMap.put("Product Name",Long.valueOf((String)val));
		    	}						
			}
			else if(keys[i].startsWith("whoName:"))
			{
		    	Object val = entityMap.get(keys[i]);
		    	entityMap.remove(keys[i]);
		    	if((val == null) || (val != null && val.equals("")))
		    	{	
			    	entityMap.remove("Related To");
				}
				else
				{
			    	entityMap.put("Related To",Long.valueOf((String)val));
		    	}				
			}
			else if(keys[i].startsWith("vendorName:"))
			{
				Object val = entityMap.get(keys[i]);
		    	entityMap.remove(keys[i]);
		    	// Vendor differs from the id-only lookups: it tests the typed name under "Vendor
		    	// Name", keeps a null entry rather than removing it, and stores validateVendor's
		    	// result as a String.
		    	if((entityMap.get("Vendor Name") == null) || (entityMap.get("Vendor Name") != null && entityMap.get("Vendor Name").equals("")))
		    	{	
			    	entityMap.put("Vendor Name",null);
				}
				else
				{
					String vendorName = (String)entityMap.get("Vendor Name");
					Object vendorId = CommonDBService.validateVendor(userId,vendorName,true,val,request);
			    	entityMap.put("Vendor Name",vendorId.toString());
		    	}
			}
			else if(keys[i].startsWith("potentialName:"))
			{
				Object val = entityMap.get(keys[i]);
		    	entityMap.remove(keys[i]);
		    	if((val == null) || (val != null && val.equals("")))
		    	{	
			    	entityMap.remove("Potential Name");
				}
				else
				{
			   	 	entityMap.put("Potential Name",Long.valueOf((String)val));
		    	}
			}
			else if(keys[i].startsWith("actName:"))
			{
		    	Object val = entityMap.get(keys[i]);
				entityMap.remove(keys[i]);
				// This follows the same pattern as vendor: the typed account name and the hidden
				// id go to validateAccount, and an empty name leaves "Account Name" mapped to
				// null.
				if((entityMap.get("Account Name") == null) || (entityMap.get("Account Name") != null && entityMap.get("Account Name").equals("")))
		    	{	
			    	entityMap.put("Account Name",null);
				}
				else
				{
					String parentAccName = (String)entityMap.get("Account Name");
					Object accId = CommonDBService.validateAccount(userId,parentAccName,true,val,request);
			    	entityMap.put("Account Name",accId.toString());
		    	}			
			}
			else if(keys[i].startsWith("contactName:"))
			{
		    	Object val = entityMap.get(keys[i]);
		    	entityMap.remove(keys[i]);
		    	if((val == null) || (val != null && val.equals("")))
		    	{	
			    	entityMap.remove("Contact Name");
				}
				else
				{
			    	entityMap.put("Contact Name",Long.valueOf((String)val));
		    	}			
			}
			else if(keys[i].startsWith("quoteName:"))
			{
		    	Object val = entityMap.get(keys[i]);
		    	entityMap.remove(keys[i]);
		    	if((val == null) || (val != null && val.equals("")))
		    	{	
			    	entityMap.remove("Quote Name");
				}
				else
				{
			    	entityMap.put("Quote Name",Long.valueOf((String)val));
		    	}			
			}
			else if(keys[i].startsWith("salesorder:"))
			{
			    Object val = entityMap.get(keys[i]);
		    	entityMap.remove(keys[i]);
		    	if((val == null) || (val != null && val.equals("")))
			    {	
			    	entityMap.remove("Sales Order");
				}
			    else
				{
			    	entityMap.put("Sales Order",Long.valueOf((String)val));
				}			
			}
			else if(keys[i].startsWith("ownerName:"))
			{
		    	Object val = entityMap.get(keys[i]);
		    	entityMap.remove(keys[i]);
		    	if((val == null) || (val != null && val.equals("")))
		    	{	
			    	entityMap.remove("Handler");
				}
				else
				{
			    	entityMap.put("Handler",Long.valueOf((String)val));
		    	}			
			}
		}
			// The module's field metadata tells updateSalesEntity and insertSalesEntity how the
			// map entries become columns.
			DataObject campColumObject = CommonDBService.getFieldObject(module);
			if(actiontype!=null && actiontype.equals("Edit"))	
			{
				// The role name is built from the module, so editing Quotes requires
				// "Crm_Implied_Edit_Quotes"; lacking it jumps to the SecurityError branch before
				// anything is written.
				String IMPLIED_ROLE_EDIT_MODULE = "Crm_Implied_Edit_"+module;
				String reqdRole = IMPLIED_ROLE_EDIT_MODULE;
				if(!request.isUserInRole(reqdRole))
				{
		    		throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				// Edit requires a numeric "id" in the form map; a missing or non-numeric id ends
				// in the failure forward.
				id = new Long((String)entityMap.get("id"));
				// The current record is loaded and handed to updateSalesEntity together with the
				// new values.
				DataObject campObj = getCommonModuleObject(id,module);
				long startTime=System.currentTimeMillis();
				SalesPowerUtil.updateSalesEntity(entityMap,campColumObject,loginName,module,campObj,id);
				long diff=System.currentTimeMillis()-startTime;
				type = "modify";
			}
			else
			{
				String IMPLIED_ROLE_CREATE_MODULE = "Crm_Implied_Create_"+module;
				String reqdRole = IMPLIED_ROLE_CREATE_MODULE;
				if(!request.isUserInRole(reqdRole))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				long startTime=System.currentTimeMillis();
				// The id returned by insertSalesEntity is carried into the redirect URL below.
				id = SalesPowerUtil.insertSalesEntity(entityMap,campColumObject,loginName,module);
				long diff=System.currentTimeMillis()-startTime;
				type = "insert";
			}
			request.setAttribute("id", id);
			request.setAttribute("title_key","crm.title.create.entity"); 
			request.setAttribute("title_param_key",modulemap[1].get(module)); 
			target = "success";
			// The ajax parameter takes priority over searchModule, and a searchModule equal to the
			// string "null" counts as absent.
			if (request.getParameter("ajax") != null ) 
			{
				target = "ajax";
			}
			else if(searchModule != null && !searchModule.equals("") && !searchModule.equals("null"))
			{
				target = "search";
			}
        }
        catch(AuthorizationException e)
        {
			recordErrors(request,"crm.security.error");
			target = "SecurityError";
			request.setAttribute("title_key","crm.title.create.entity.security.error");
			request.setAttribute("title_param_key",modulemap[1].get(module)); 
			// Both catch blocks return the forward directly, so no redirect URL is built after a
			// failure.
			return mapping.findForward(target);
        }
        catch(Exception e)
        {
			e.printStackTrace();
			target = "failure";
			request.setAttribute("title_key", "crm.title.create.entity.error");
			request.setAttribute("title_param_key", modulemap[1].get(module));
			return mapping.findForward(target);
        }
        ActionForward frwrd = mapping.findForward(target);
        String getpathXML = mapping.getPath();
        frwrd.getRedirect();
        // The redirect starts from the configured path of the chosen forward.
        String append = mapping.findForward(target).getPath();
        if (searchModule != null && !searchModule.equals("null") && !searchModule.equals(""))
        {
            // On the search path, the field lookup parameters, the user name and the product id
            // are passed on in place of the saved record's id.
            append = append + "?searchmodule=" + searchModule + "&fldName=" + fldName + "&fldId=" + fldId + "&fldLabel=" + fldLabel + "&fldValue=&user=" + username + "&productId=" + prodId;
        }
        else if (append.indexOf("quickcreate") < 0)
        {
            if(getpathXML.equals("/CloneCommonModuleandNew")){
                // For the /CloneCommonModuleandNew mapping, the parameters are appended with "&";
                // every other non-quickcreate path starts a query string with "?".
                append = append   + "&id=" + id + "&type=" + type + "&module=" + module;
                }
            else {
            append = append   + "?id=" + id + "&type=" + type + "&module=" + module;
            }
        }
        else
        {
            // The separator depends on whether the path already has a query; for example, "/x.do"
            // becomes "/x.do?module=Quotes".
            if (append.indexOf("?") > 0)
            {
                append = append + "&module=" + module;
            }
            else
            {
                append = append + "?module=" + module;
            }
            if (request.getParameter("cvid") != null)
            {
                String cvid = request.getParameter("cvid");
                if (append.indexOf("?") > 0)
                {
                    append = append + "&cvid=" + cvid;
                }
                else
                {
                    append = append + "?cvid=" + cvid;
                }
            }
        }
        // This is a redirect, so the request attributes set above do not reach the target page;
        // only the query string carries the values.
        return (new ActionForward(append, true));
    }
	/**
	 * Stores one global Struts error under the given message key, so the forwarded page can
	 * display it.
	 */
	private void recordErrors(HttpServletRequest request,String key)
	{
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
		saveErrors(request,errors);		
	}
	/**
	 * Builds one query over CrmSalesEntity, joining the owner's AaaUser row and the module's base
	 * and custom-field tables on SEID equal to the base table's key, and filters on that key equal
	 * to ldid. Any exception is printed and null is returned, so callers must handle a null
	 * result.
	 */
	public static DataObject getCommonModuleObject(Long ldid,String module)
	{
		DataObject dataObj = null;		
		try
		{
			DataObject moduleInfo = CommonDBService.getModuleInfo();
			Table salesentity = new Table("CrmSalesEntity");
			Table aaaUser = new Table("AaaUser");
			SelectQuery sq = new SelectQueryImpl(salesentity);
			sq.addJoin(new Join(salesentity,aaaUser,new String[] {"SMOWNERID"},new String[] {"USER_ID"},2));
			String baseTable = CommonDBService.getBaseTable(moduleInfo,module);
			String cfTable = CommonDBService.getCFTable(moduleInfo,module);
			String pkColumn = CommonDBService.getPKColumn(baseTable);
			sq.addJoin(new Join(salesentity,new Table(baseTable),new String[] {"SEID"},new String[] {pkColumn},2));
			sq.addJoin(new Join(salesentity,new Table(cfTable),new String[] {"SEID"},new String[] {pkColumn},2));
			Criteria entityCr = new Criteria(new Column(baseTable,pkColumn),ldid,0);
			// Solutions and Cases also pull their comments through CrmSEComments, and the SEID
			// filter is repeated on CrmSalesEntity.
			if(module.equals("Solutions") || module.equals("Cases"))
			{
				sq.addJoin(new Join(new Table("CrmSalesEntity"),new Table("CrmSEComments"),new String[] {"SEID"},new String[] {"SEID"},1));
				sq.addJoin(new Join(new Table("CrmSEComments"),new Table("CrmComments"),new String[] {"COMMENTID"},new String[] {"COMMENTID"},1));
				entityCr = entityCr.and(new Criteria(new Column("CrmSalesEntity","SEID"),ldid,0));
			}
 			// Inventory modules also pull their product lines through CrmPrdInventoryRel and
 			// CrmProducts.
 			if(module.equals("Quotes") || module.equals("SalesOrders") || module.equals("Invoices") || module.equals("PurchaseOrders"))
			{
				sq.addJoin(new Join(new Table("CrmSalesEntity"),new Table("CrmPrdInventoryRel"),new String[] {"SEID"},new String[] {"INVENTORYID"},1));
				sq.addJoin(new Join(new Table("CrmPrdInventoryRel"),new Table("CrmProducts"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1));
				entityCr = entityCr.and(new Criteria(new Column("CrmSalesEntity","SEID"),ldid,0));
			} 
		
			// Selects every column of all joined tables, so the returned DataObject holds rows for
			// each of them.
			sq.addSelectColumn(new Column(null,"*"));
			sq.setCriteria(entityCr);
			// The non-cache handle reads the stored state directly rather than a cached copy.
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;
	}
}
