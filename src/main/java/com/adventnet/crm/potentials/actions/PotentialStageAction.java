package com.adventnet.crm.potentials.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.potentials.util.PotentialDBService;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *  This is an action class,it displays a form with List of Potential Stages with scope For Editing and adding new Stage types.
 */
public class PotentialStageAction extends Action{
	
	/**
	  * It is Logger
	  */
    static Logger logger = Logger.getLogger(PotentialStageAction.class.getName());
	
    /**
     * This method performs the action used to display a list of Potential Stage with Scope for Editing and adding new Stage types.
     * @param ActionMapping The ActionMapping used to select this instance.
     * @param ActionForm The Form bean for this request.
     * @param HttpServletRequest The request.
     * @param HttpServletResponse The response.
     */
    public ActionForward execute( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
	throws IOException,ServletException
    {
	// retrieve the potentialStages list from DB and display them.
	String target = "";
	// Reads every stage row, then copies each row into numbered form fields.
	DataObject potStageObj = null;
	Row oppStageRow = null;
	LinkedHashMap [] modulemap = null;
	try {
		modulemap = CommonDBService.getModuleHashMap();
		Table oppStage = new Table("CrmOpportunityStage");
		SelectQuery sq = new SelectQueryImpl(oppStage);
		sq.addSelectColumn(new Column(null,"*"));
		
		// Reads through the non-cache handle, so the list reflects the current table contents.
		potStageObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		PotentialStageForm potStageForm= (PotentialStageForm) form;
		int i=0;
		String stage=null;
		Integer prob=null;
		Long sortOrder = null;
		String fcType = null;
		Long fcCategory = null;

		for(Iterator it =potStageObj.getRows("CrmOpportunityStage");it!=null && it.hasNext();)
		{
			// Incremented before use, so fields are numbered from 1 and i ends equal to the row
			// count.
			i++;
			oppStageRow =(Row)it.next();
			stage=(String)oppStageRow.get("STAGE");
			potStageForm.setProperty("name"+i,stage);
			prob=(Integer)oppStageRow.get("PROBABILITY");
			potStageForm.setProperty("value"+i,prob);
			sortOrder=(Long)oppStageRow.get("SORTORDERID");
			potStageForm.setProperty("sortOrder"+i,sortOrder);
			fcType=(String)oppStageRow.get("FORECASTTYPE");
			potStageForm.setProperty("fcType"+i,fcType);
			fcCategory=(Long)oppStageRow.get("FORECASTCATEGORY");
			potStageForm.setProperty("fcCategory"+i,fcCategory);
        }
		// The page uses noOfRows to know how many numbered name, value, sortOrder, fcType and
		// fcCategory fields to render.
		request.setAttribute("noOfRows",new Integer(i));
		
		// Supplies the forecast category choices shown for each stage row.
		ArrayList FcCategoryList = PotentialDBService.getAllFcCategoriesList();
		request.setAttribute("FcCategoryList",FcCategoryList);
		
		request.setAttribute("title_key","crm.title.edit.potential.stage");
		request.setAttribute("title_param_key",modulemap[1].get("Potentials"));
		target = "success";
        
	} 
   
	catch (Exception e) {  
		logger.log(Level.WARNING,e.toString(),e);
		// Any failure, including a form of another type, sends the user to "failure" without a row
		// count.
		target = "failure";
	}
	return (mapping.findForward(target));
    } 
}
