/*
 * Rewrites the display order of one module's related lists from two semicolon-separated request
 * parameters, sellist and unsellist. It loads every CrmListsRelation row for the module's TABID in
 * one uncached query. It then walks the selected labels and the unselected labels in turn, giving
 * each matching row a running LISTSEQUENCE and a PRESENCE flag of 1 or 0. Each change is written
 * back through the uncached persistence handle. The outcome picks the success or failure forward
 * and sets the page title key.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SubmitRelatedListSequenceAction extends Action{
	static Logger logger = Logger.getLogger(SubmitRelatedListSequenceAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException {
		String target = "";
		String module = request.getParameter("module");
		
		LinkedHashMap[] modulemap =null;
		String selectedSequenceList = request.getParameter("sellist");
        String unselectedSequenceList = request.getParameter("unsellist");
      
        
        try{
        	 modulemap =CommonDBService.getModuleHashMap();            
             SelectQuery sq = new SelectQueryImpl(new Table("CrmListsRelation"));
             Long tabId = CommonDBService.getpcId(module);
             // comparator 0 is an equality match
             Criteria cr = new Criteria(new Column("CrmListsRelation", "TABID"), tabId, 0);
             sq.addSelectColumn(new Column(null, "*"));
             sq.setCriteria(cr);
             // This single fetch holds every candidate row, so the label lookups below filter this
             // in-memory DataObject instead of querying again.
             DataObject dobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
             // The counter is shared by both loops, so unselected lists keep numbering after the
             // selected ones: with sellist "A;B" and unsellist "C", A gets 1, B gets 2 and C gets
             // 3.
             long sequence = 0L;
             String moduleToken = "";
             // A missing sellist makes StringTokenizer throw NullPointerException, which lands in
             // the catch and gives the failure forward; empty pieces such as ";;" yield no token
             // and use no number.
             StringTokenizer tokenizer = new StringTokenizer(selectedSequenceList,";");
             while(tokenizer.hasMoreTokens()){
                 moduleToken = tokenizer.nextToken();
                 // The counter advances before the lookup, so a label with no matching row still
                 // uses up a number and leaves a gap in the sequence.
                 sequence++;
                 // Every row carrying this label gets the same sequence, so duplicate labels share
                 // one position.
                 Iterator dataIterator = dobject.getRows("CrmListsRelation",new Criteria(new Column("CrmListsRelation","LISTLABEL"),moduleToken,0));
                 while(dataIterator.hasNext()){
                	 Row updateRow = (Row)dataIterator.next();
                	 updateRow.set("LISTSEQUENCE",new Long(sequence));
                	 updateRow.set("PRESENCE",new Long(1));
                	 dobject.updateRow(updateRow);
                	 // The whole DataObject is written after each matched row, not once at the
                	 // end.
                	 PersistenceCacheUtil.getNonCachePersistenceHandle().update(dobject);                	  
                 }
                            			 
             }
             tokenizer = new StringTokenizer(unselectedSequenceList, ";");
             while(tokenizer.hasMoreTokens()){
            	 moduleToken = tokenizer.nextToken();
            	 sequence++;
            	 Iterator dataIterator = dobject.getRows("CrmListsRelation",new Criteria(new Column("CrmListsRelation","LISTLABEL"),moduleToken,0));
            	 while(dataIterator.hasNext()){
            		 Row updateRow = (Row)dataIterator.next();
                	 updateRow.set("LISTSEQUENCE",new Long(sequence));
                	 // Lists named in unsellist keep a sequence value but are flagged absent.
                	 updateRow.set("PRESENCE",new Long(0));
                	 dobject.updateRow(updateRow);
                	 PersistenceCacheUtil.getNonCachePersistenceHandle().update(dobject);                	  
                 }                 
             }
             request.setAttribute("title_key","crm.title.change.my.display");
        	
        	
        	target = "success";
        }
        catch (Exception e) {
			target = "failure";
			request.setAttribute("title_key","crm.title.customize.entity.page.error");
			request.setAttribute("title_param_key",modulemap[1].get(module));
			e.printStackTrace();
		}
        return mapping.findForward(target);
	}		
}
