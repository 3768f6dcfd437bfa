/*
 * Serves entity lookup lists. searchmodule picks one SearchDBService finder, which returns a
 * TableNavigatorModel filtered by fldValue and sorted by sortColumnString in the direction given
 * by sortOrderString. The five named modules get a default sort column, a fixed request attribute
 * and a matching forward. Any other value is treated as an entity module: its model is stored
 * under "<module>_model", and its title comes from modulemap[1]. setModelRange narrows the model
 * to a row window when mod is present, and any exception forwards to "failure" with an error
 * title.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.SearchDBService;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

import java.io.IOException;
import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SearchAction extends Action {

    private static Logger logger = Logger.getLogger(SearchAction.class.getName());

    /**
     * The default window is rows 1 to 10, used when the request has no FROM_INDEX or TO_INDEX
     * attribute; these fields are only read.
     */
    long FROM_INDEX = 1;
    long TO_INDEX = 10;

     	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request,
                            HttpServletResponse response) throws IOException, ServletException {

	    String target = "";
	    HttpSession session = request.getSession();
	    String sortColumnString  = request.getParameter("sortColumnString");
	    String sortOrderString   = request.getParameter("sortOrderString");
	    // A missing order becomes "sort_asc"; only the exact string "sort_desc" makes asc false,
	    // so any other value sorts ascending.
	    sortOrderString   = (sortOrderString == null) ? "sort_asc" : sortOrderString;	
	    String searchmodule = request.getParameter("searchmodule");
	    String value = request.getParameter("fldValue");

	    String mod = request.getParameter("mod");

	    boolean asc = true;
	    if(sortOrderString != null && sortOrderString.equals("sort_desc")){
		asc = false;
	    }

	    TableNavigatorModel tablenavigator=null;
	    Principal pr=request.getUserPrincipal();
	    // The request must have a user principal; otherwise getName runs on null outside the try
	    // block, and the exception leaves execute instead of reaching the failure forward.
	    String loginName=pr.getName();
	    LinkedHashMap[] modulemap=null;
            try{
                modulemap=CommonDBService.getModuleHashMap();
                if(searchmodule != null && searchmodule.equals("subjname")){
                    // Each branch falls back to its own default sort column when none or an empty
                    // one is sent.
                    if (sortColumnString == null || sortColumnString.length() == 0) {
                        sortColumnString = "Subject";
                    }
                    // The sort used is echoed back as previous_sort_column and
                    // previous_sort_order.
                    request.setAttribute("previous_sort_column",sortColumnString);
                    request.setAttribute("previous_sort_order",sortOrderString);
                    tablenavigator= SearchDBService.getSubjectNameObject(value, sortColumnString,asc);
                    setModelRange(tablenavigator,mod,request);    
                    request.setAttribute("subjectNameTable",tablenavigator);
                    request.setAttribute("title_key","crm.title.entity.name.lookup");
    		    request.setAttribute("title_param_key","Subject");
		    target="subjname";
                }
                else if(searchmodule != null && searchmodule.equals("wftask")){
                    if (sortColumnString == null || sortColumnString.length() == 0) {
                        sortColumnString = "Subject";
                    }
                    request.setAttribute("previous_sort_column",sortColumnString);
                    request.setAttribute("previous_sort_order",sortOrderString);
                    tablenavigator= SearchDBService.getWorkFlowTaskObject(value, sortColumnString, asc);
                    setModelRange(tablenavigator,mod,request);    
                    request.setAttribute("wfTaskTable",tablenavigator);
                    request.setAttribute("title_key","crm.title.entity.name.lookup");
    		    request.setAttribute("title_param_key","Work Flow Task");
		    target="wftask";
                }
		else if(searchmodule != null && searchmodule.equals("Products")){
                    if (sortColumnString == null || sortColumnString.length() == 0) {
                        sortColumnString = "Product Name";
                    }
                    request.setAttribute("previous_sort_column",sortColumnString);
                    request.setAttribute("previous_sort_order",sortOrderString);
                    Long vendorId = null;
                    // productId counts as absent when it is missing, empty or the literal "null";
                    // otherwise it must parse as a Long, or the NumberFormatException leads to the
                    // failure forward.
                    if(request.getParameter("productId") != null && !request.getParameter("productId").equals("") && !request.getParameter("productId").equals("null"))
                            vendorId = new Long(request.getParameter("productId"));

                    tablenavigator= SearchDBService.getProductNameObject(value, sortColumnString,asc,vendorId);
                    setModelRange(tablenavigator,mod,request);    
                    request.setAttribute("ProductNameTable",tablenavigator);
                    request.setAttribute("title_key","crm.title.entity.name.lookup");
                    request.setAttribute("title_param_key","Product");
                    target="Products";
                }
		else if(searchmodule != null && searchmodule.equals("PriceBooks")){
                    if (sortColumnString == null || sortColumnString.length() == 0) {
                        sortColumnString = "Price Book Name";
                    }
                    request.setAttribute("previous_sort_column",sortColumnString);
                    request.setAttribute("previous_sort_order",sortOrderString);
                    Long productid = null;
                    // Same productId rule as the Products branch; here the value filters the price
                    // book lookup.
                    if(request.getParameter("productId") != null && !request.getParameter("productId").equals("") && !request.getParameter("productId").equals("null"))
                            productid = new Long(request.getParameter("productId"));

                    tablenavigator= SearchDBService.getPriceBookNameObject(value, sortColumnString,asc,productid);
                    setModelRange(tablenavigator,mod,request);
                    request.setAttribute("PriceBookNameTable",tablenavigator);
                    request.setAttribute("title_key","crm.title.entity.name.lookup");
                    request.setAttribute("title_param_key","Price Book");
                    target="PriceBooks";
                }
                else if(searchmodule != null && searchmodule.equals("ownername")){
                    if (sortColumnString == null || sortColumnString.length() == 0) {
                        sortColumnString = "FIRST_NAME";
                    }
                    request.setAttribute("previous_sort_column",sortColumnString);
                    request.setAttribute("previous_sort_order",sortOrderString);
                    tablenavigator= SearchDBService.getOwnerNameObject(value, sortColumnString, asc);
                    setModelRange(tablenavigator,mod,request);    
                    request.setAttribute("ownerNameTable",tablenavigator);
                    request.setAttribute("title_key","crm.title.entity.name.lookup");
    		    request.setAttribute("title_param_key","Owner");
		    target="ownername";
                }
                else{
            	    // Only this generic branch passes the login name to the finder.
            	    tablenavigator = SearchDBService.getEntityObject(searchmodule, value, sortColumnString, loginName,asc);
            	    setModelRange(tablenavigator,mod,request);
            	    target="EntityNameLookUp";
            	    // For searchmodule "Accounts", this removes session attribute
            	    // "Accounts_model_userList" and sets request attribute "Accounts_model".
            	    String removeattribute= searchmodule+"_model_userList";
            	    session.removeValue(removeattribute);
            	    request.setAttribute("previous_sort_column",sortColumnString);
            	    request.setAttribute("previous_sort_order",sortOrderString);
            	    request.setAttribute(searchmodule+"_model", tablenavigator);
            	    request.setAttribute("title_key","crm.title.entity.name.lookup");
                    // modulemap[1] supplies the title parameter for a generic module key;
                    // modulemap is loaded at the top of the try, so failures there also reach the
                    // failure forward.
                    request.setAttribute("title_param_key",modulemap[1].get(searchmodule));
                }
            }catch(Exception e){
            	  e.printStackTrace();
    		  request.setAttribute("title_key","crm.title.entity.name.lookup.error");
            	  target="failure";
            }
	    return mapping.findForward(target);
	}

	/**
	 * Does nothing when mod is null. Otherwise the window comes from the FROM_INDEX and TO_INDEX
	 * request attributes, which must be numeric Strings, with the instance defaults standing in
	 * for either one. For example, "11" and "20" give showRange(11, 20), and with neither set it
	 * is showRange(1, 10).
	 */
	public void setModelRange(TableNavigatorModel tablenavigmodel, String mod, HttpServletRequest request)throws Exception{
	    if(mod!= null){
		long FROM_INDEX = this.FROM_INDEX;
		long TO_INDEX = this.TO_INDEX;

		if(request.getAttribute("FROM_INDEX")!=null){
		  FROM_INDEX = Long.parseLong((String)request.getAttribute("FROM_INDEX"));
		}

		if(request.getAttribute("TO_INDEX")!=null){
		  TO_INDEX = Long.parseLong((String)request.getAttribute("TO_INDEX"));
		}

		tablenavigmodel.showRange(FROM_INDEX, TO_INDEX);
	    }
	}
}
