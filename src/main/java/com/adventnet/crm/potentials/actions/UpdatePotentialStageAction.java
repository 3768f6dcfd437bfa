/*
 * Replaces the whole stored list of opportunity stages with the rows submitted from the stage
 * form, then copies new probability and forecast category values onto existing potentials. execute
 * first snapshots the current stages. Inside one transaction it then deletes them, rebuilds one
 * row per submitted index and adds the rows. After the commit it passes each stage whose values
 * are not found in the snapshot to updateExistsPotentials, which rewrites the potentials in that
 * stage.
 */
package com.adventnet.crm.potentials.actions;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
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

public class UpdatePotentialStageAction extends Action {
    
    static Logger logger = Logger.getLogger(UpdatePotentialStageAction.class.getName());
    
    /**
     * Each index i from 1 to cricnt is read from the properties nameI, valueI, sortOrderI, fcTypeI
     * and fcCategoryI. Any exception, including one from a missing or non-numeric value, rolls
     * back the transaction and forwards to "failure".
     */
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String target = new String();
        Principal pr = request.getUserPrincipal();
        pr.getName();

        try {
            PotentialStageForm potStageForm = (PotentialStageForm)form;
            
            String count = request.getParameter("cricnt");

            int rowcount = Integer.parseInt(count);
            // The snapshot is read before the delete, because it is the only record of the old
            // values used to find changed stages.
            DataObject deleteObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmOpportunityStage",(Criteria)null);
            // removes every existing stage before the submitted ones are added again
            PersistenceCacheUtil.getTransactionManager().begin();
            Criteria cr = new Criteria(new Column("CrmOpportunityStage","POTSTAGEID"),null,1);
            PersistenceCacheUtil.getNonCachePersistenceHandle().delete(cr);
            DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
            
            String stage = null; String prob = null; Long sortOrder = null; String fcType = null; Long fcCategory = null;
            LinkedHashMap stageProbMap = new LinkedHashMap();
            LinkedHashMap stagefcCategory = new LinkedHashMap();
            
            for (int i = 1; i <= rowcount; i++) {
                
                stage = (String) potStageForm.getProperty("name" + i);
                prob = (String) potStageForm.getProperty("value" + i);
                
                // Values not bound on the form are copied from the request parameters, so these
                // rows are still saved. The condition checks only the name, so a row whose name is
                // absent from both the form and the request is skipped.
                if (stage == null && request.getParameter("name" + i) != null) {
                    potStageForm.setProperty("name" + i, request.getParameter("name" + i));
                    potStageForm.setProperty("value" + i, request.getParameter("value" + i));
                    potStageForm.setProperty("sortOrder" + i, request.getParameter("sortOrder" + i));
                    potStageForm.setProperty("fcType" + i, request.getParameter("fcType" + i));
                    potStageForm.setProperty("fcCategory" + i, request.getParameter("fcCategory" + i));
                }
                
                stage = (String)potStageForm.getProperty("name"+i);
                prob = (String)potStageForm.getProperty("value"+i);
                if (stage != null) {
                    // Long.valueOf throws on a null or non-numeric sort order or category, which
                    // discards the entire replacement, not just this row.
                    sortOrder = Long.valueOf((String)potStageForm.getProperty("sortOrder"+i));
                    fcType = (String)potStageForm.getProperty("fcType"+i);
                    fcCategory = Long.valueOf((String)potStageForm.getProperty("fcCategory"+i));
                    
                    Criteria findCr = new Criteria(new Column("CrmOpportunityStage", "STAGE"), stage, 0);
                    findCr = findCr.and(new Criteria(new Column("CrmOpportunityStage", "PROBABILITY"), prob, 0));
                    findCr = findCr.and(new Criteria(new Column("CrmOpportunityStage", "FORECASTCATEGORY"), fcCategory, 0));
                    // When no stages existed before, nothing is recorded, so no potentials are
                    // updated.
                    if(!deleteObj.isEmpty()) {
                        Row findRow = deleteObj.getRow("CrmOpportunityStage",findCr);
                        if(findRow == null) {
                            // Both maps are keyed by stage name. If the same name is submitted
                            // twice, the later values overwrite the earlier ones, but the key
                            // keeps its first insertion position.
                            stageProbMap.put(stage,prob);
                            stagefcCategory.put(stage,fcCategory);
                        }
                    }
                    Row row = new Row("CrmOpportunityStage");
                    row.set("STAGE",stage);
                    // A probability that is not an integer throws here and rolls back the delete
                    // as well.
                    row.set("PROBABILITY",new Integer(prob));
                    row.set("SORTORDERID",sortOrder);
                    row.set("FORECASTTYPE",fcType);
                    row.set("FORECASTCATEGORY",fcCategory);
                    dataObj.addRow(row);
                }
            }
            PersistenceCacheUtil.getNonCachePersistenceHandle().add(dataObj);
            PersistenceCacheUtil.getTransactionManager().commit();
            request.setAttribute("noOfRows",new Integer(rowcount));
            // This runs after the commit and catches its own exceptions. A failure while updating
            // potentials therefore leaves the new stages saved, and the target still becomes
            // "success".
            updateExistsPotentials(stageProbMap,stagefcCategory);
            target = "success";
            }
        
        catch (Exception e) {
            try {
                PersistenceCacheUtil.getTransactionManager().rollback();
            }
            catch (Exception re) {
                re.printStackTrace();
            }
            logger.log(Level.WARNING,e.toString(),e);
            e.printStackTrace();
            target = "failure";
        }
        return mapping.findForward(target);
    } 
 
    /**
     * Loads every matching potential with one query, then sets the probability and forecast
     * category for each stage in memory. It writes them back with a single update.
     */
    private static void updateExistsPotentials(LinkedHashMap stageProbMap,LinkedHashMap stagefcCategory) {
        String stage = null; String prob = null; Long fcCategory = null;
        Criteria cr = null;
        try {
            if(!stageProbMap.isEmpty()) {
                Iterator iter = stageProbMap.keySet().iterator();
                while(iter.hasNext()) {
                    stage = (String)iter.next();
                    // The first stage seeds the criteria, and each later stage is OR-ed onto it.
                    // For example, stages "A" and "B" give STAGE A OR STAGE B.
                    if(cr == null) {
                        cr = new Criteria(new Column("CrmPotential","STAGE"),stage,0);
                        continue;
                    }
                    cr = cr.or(new Criteria(new Column("CrmPotential","STAGE"),stage,0));
                }
                DataObject potObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmPotential",cr);
                if(!potObj.isEmpty()) {
                    // The loaded rows are filtered per stage, so each potential receives the
                    // probability and category mapped to its own stage.
                    iter = stageProbMap.keySet().iterator();
                    while(iter.hasNext()) {
                        stage = (String)iter.next();
                        prob = (String)stageProbMap.get(stage);
                        fcCategory = (Long)stagefcCategory.get(stage);
                        cr = new Criteria(new Column("CrmPotential","STAGE"),stage,0);
                        Iterator rowIter = potObj.getRows("CrmPotential",cr);
                        while(rowIter.hasNext()) {
                            Row row = (Row)rowIter.next();
                            row.set("PROBABILITY",new Integer(prob));
                            row.set("FORECASTCATEGORY",fcCategory);
                            potObj.updateRow(row);
                        }
                    }
                    // Runs only when at least one potential was found, and outside the transaction
                    // that execute committed.
                    PersistenceCacheUtil.getNonCachePersistenceHandle().update(potObj);
                }
            }
        }
        catch(Exception e){e.printStackTrace();}
    }
}
