/*
 * Replaces the stage and probability of every potential in one stage with another. A request with
 * action replace only forwards to the replace page. Action confirm loads the potentials whose
 * STAGE equals originalStr, together with their sales entity rows, rewrites them and saves them in
 * one update. That path and any failure finish with a redirect to the resolved forward's path,
 * with the count and stage appended as query parameters.
 */
package com.adventnet.crm.potentials.actions;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.sql.Timestamp;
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

/**
 *  This action class will update the Potential Stage with the certain replacement
 */

public class ReplacePotStageAction extends Action{
	
	/**
	 *  It is Logger
	 */
    static Logger logger = Logger.getLogger(ReplacePotStageAction.class.getName());
	
    /**
     * This method performs the Replace action
     * @param ActionMapping The ActionMapping used to select this instance.
     * @param ActionForm The Form bean for this request.
     * @param HttpServletRequest The request.
     * @param HttpServletResponse The response.
     */
    public ActionForward execute( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
			throws IOException,ServletException{
		// replaces the stage and probability of all potentials in the original stage
		String target = null;
		// Counts the updated potentials and is reported back as replaceCount; it stays 0 when none
		// match or the request fails.
		int count = 0;
		
		String probability=null;
		String stage=null;
		
		String originalStr = request.getParameter("originalStr");
		String replaceStr = request.getParameter("replaceStr");
		String action = request.getParameter("action");
		
		try {
			if(action!=null && action.equals("replace")){
				target="replace";
				return(mapping.findForward(target));
			}
			else if(action!=null && action.equals("confirm")){		
				Long userID = AuthUtil.getUserCredential().getUserId();		
				Timestamp currentTime = new Timestamp(System.currentTimeMillis());
				// replaceStr holds the probability, then the stage, separated by a colon, so
				// 60:Won gives probability 60 and stage Won; a value without a colon throws and
				// ends in failure.
				StringTokenizer str=new StringTokenizer(replaceStr,":");
				probability=str.nextToken();
				stage=str.nextToken();
				
				SelectQuery sq = new SelectQueryImpl(new Table("CrmPotential"));
				sq.addSelectColumn(new Column(null,"*"));
				Criteria cr = new Criteria(new Column("CrmPotential","STAGE"),originalStr,0);
				sq.setCriteria(cr);		
				// The join pairs each potential with the sales entity row sharing its id, which
				// lets the loop below reach that row through getRow.
				sq.addJoin(new Join(new Table("CrmPotential"),
									new Table("CrmSalesEntity"),
									new String[]{"POTENTIALID"},
									new String[]{"SEID"},
									2));
				
				DataObject dobj=PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
				
				// With no matching potential the table is absent, nothing is written and the count
				// stays 0.
				if(dobj.containsTable("CrmPotential")){
					for(Iterator it = dobj.getRows("CrmPotential");it != null && it.hasNext();){
						Row row = (Row)it.next();
						row.set("STAGE",stage);
						// The probability text must parse as an integer, or the whole replace
						// fails before anything is saved.
						row.set("PROBABILITY",new Integer(probability));
						Row salesEntityRow = dobj.getRow("CrmSalesEntity",row);	//gets SalesEntityRow corresponding to the POTENTIAILID
						salesEntityRow.set("MODIFIEDTIME", currentTime );
						salesEntityRow.set("MODIFIEDBY", userID );
						// Each change stamps the current time, the current user and a version one
						// higher, so version 4 becomes 5.
						salesEntityRow.set("VERSION", new Long(((Long)salesEntityRow.get("VERSION")).longValue()+1));
						dobj.updateRow(salesEntityRow);
						dobj.updateRow(row);
						count++;
					}
					// Rows were only changed in memory until this single update writes them all.
					dobj=PersistenceCacheUtil.getNonCachePersistenceHandle().update(dobj);
				}					
				target="confirm";
			}
		}
		catch(Exception e){
			e.printStackTrace();
			target = "failure";
        }
		String path = mapping.findForward(target).getPath();
		// Only the stage part of replaceStr is sent back, along with the original stage and the
		// count.
		path =path+"?"+"replaceCount="+count+"&originalStr="+originalStr+"&replaceStr="+stage+"&module=Potentials&comboName=Stage";
		return (new ActionForward(path,true));
    }
}
