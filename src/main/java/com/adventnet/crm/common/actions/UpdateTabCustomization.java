/*
 * Applies a tab arrangement: tab IDs listed in sellist, separated by semicolons, get sequence
 * numbers 1, 2, 3 in the order given, and every other CrmTab row is passed to
 * CommonDBService.updateTabPresence. All changes go onto one DataObject from
 * CommonDBService.getTabObject, which is written back once at the end with an uncached update.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateTabCustomization extends Action {

    static Logger logger = Logger.getLogger(TabControlAction.class.getName());

    public UpdateTabCustomization() {
    }
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String target = "";
        Hashtable seqhashtable = new Hashtable();
        Long tabid = null;
        ArrayList tabidList = new ArrayList();

        try{
            DataObject dataObj = CommonDBService.getTabObject();
            String selectedSequenceList = request.getParameter("sellist");
            // A missing sellist makes StringTokenizer throw NullPointerException, which gives the
            // failure forward.
            StringTokenizer tokenizer = new StringTokenizer(selectedSequenceList,";");
			int count = 1;
			while(tokenizer.hasMoreTokens()){
				// Tokens are stored under keys col1, col2 and so on, and the loop below reads them
				// back in that same order.
				seqhashtable.put(("col"+count), tokenizer.nextToken());
				count++;
			}
			int j=1;
			// i and j advance together, so the tab at position i gets sequence i: with sellist
			// "7;3", tab 7 gets 1 and tab 3 gets 2.
			for(int i=1; i<=seqhashtable.size(); i++){
    			// A non-numeric token throws NumberFormatException here; the shared DataObject is
    			// then never written back.
    			tabid = new Long((String)seqhashtable.get(("col"+i)));
				Row key = new Row("CrmTab");
            	key.set("TABID",tabid);
            	Row tabRow = dataObj.getFirstRow("CrmTab",key);
            	CommonDBService.updateTabSequence(dataObj,tabRow, j);
				tabidList.add(tabid);
				j++;
			}
			Iterator it = dataObj.getRows("CrmTab");
			while(it.hasNext()){
				Row trow = (Row)it.next();
				// contains relies on Long.equals, so this match holds only while TABID values come
				// back as Long, the type stored in tabidList.
				if(!(tabidList.contains(trow.get("TABID")))){
					CommonDBService.updateTabPresence(dataObj,trow);
				}
			}
			PersistenceCacheUtil.getNonCachePersistenceHandle().update(dataObj);
			target = "success";
			request.setAttribute("title_key","crm.title.change.my.display");
        }
        catch (Exception e) {
			target = "failure";
			request.setAttribute("title_key","crm.title.customize.tabs.error");
			e.printStackTrace();
		}
        return mapping.findForward(target);
    }
}
