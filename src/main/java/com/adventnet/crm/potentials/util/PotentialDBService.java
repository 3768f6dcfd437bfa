/*
 * Every method is static and reaches the database through PersistenceCacheUtil's non-cache
 * persistence handle, mostly with SelectQuery joins from CrmSalesEntity to the module tables. New
 * competitors and forecasts get a CrmSalesEntity row whose SEID is copied into the record's own
 * key, so both rows share one id. Forecast saves sum the three monthly rows into the forecast
 * totals and append a history row, while the monthly figures of the forecast sheet come from
 * sumForMonth, which shares getMonthCriteria with getPotentialsForMonth so the list and the sums
 * read the same potentials. The delete methods and several lookups log a failure and return null,
 * false or 0, while the insert and update methods pass exceptions to the caller.
 */
package com.adventnet.crm.potentials.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.FormatUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.security.Principal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.DynaActionForm;
import org.apache.struts.util.LabelValueBean;

/**
 * Data access for potentials and what hangs off them: competitors, contact roles, the big-deal
 * alert and the quarterly forecasts with their monthly sums.
 *
 * Forecast categories are the rows of CrmForecastCategory, matched by name: "Pipeline",
 * "Best Case", "Commit", "Closed" and "Omitted". The monthly sums cover the potentials of the
 * signed-in user (CrmSalesEntity.SMOWNERID) that are not in the recycle bin and whose CLOSINGDATE
 * falls in the month asked:
 *   closed    = category Closed
 *   commit    = categories Closed and Commit
 *   best case = categories Closed, Commit and Best Case
 *   pipeline  = open potentials (stage not starting with "Closed", as ChangeOwnerDBService counts
 *               them) whose category is neither Closed nor Omitted.
 */
public class PotentialDBService
{
    /**
     * Swallowed database failures are logged here at WARNING with their stack trace; skipped id
     * pairs and formatting fallbacks at FINE.
     */
    static Logger logger = Logger.getLogger(PotentialDBService.class.getName());

    /**
     * Category names as the code looks them up in CrmForecastCategory; isCategory compares them
     * without case or spaces, so a stored "best case" or "BestCase" also matches BESTCASE.
     */
    static final String CLOSED = "Closed";
    static final String COMMIT = "Commit";
    static final String BESTCASE = "Best Case";
    static final String OMITTED = "Omitted";

    /**
     * Gets a potential together with its sales entity, owner and custom field rows.
     */
    public static DataObject getPotentialObject(Long potentialID)
    {
        // Stays null when the query throws, so callers must check for null as well as for a
        // missing CrmPotential table.
        DataObject dataObj = null;
        try
        {
            Table SALESENTITY = new Table("CrmSalesEntity");
            Table POTENTIAL = new Table("CrmPotential");
            Table AAAUSER = new Table("AaaUser");
            Table POTENTIALSCUSTOMTABLE = new Table("CrmPotentialsNewCF");

            // join type 2 is an inner join, 1 a left join
            SelectQuery sq = new SelectQueryImpl(SALESENTITY);
            // The inner joins keep only a sales entity that is a potential and whose owner exists
            // in AaaUser; the left join to the custom field table still returns a potential that
            // has no custom field row.
            sq.addJoin(new Join(SALESENTITY,POTENTIAL,new String[]{"SEID"},new String[]{"POTENTIALID"},2));
            sq.addJoin(new Join(SALESENTITY,AAAUSER,new String[]{"SMOWNERID"},new String[]{"USER_ID"},2));
            sq.addJoin(new Join(SALESENTITY,POTENTIALSCUSTOMTABLE,new String[]{"SEID"},new String[]{"POTENTIALID"},1));
            sq.addSelectColumn(new Column(null,"*"));

            Criteria cr = new Criteria(new Column("CrmPotential","POTENTIALID"),potentialID,0);
            sq.setCriteria(cr);
            dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,e.toString(),e);
        }
        return dataObj;
    } // End of getPotentialObject()

    /**
     * Returns the name of a potential, or null when there is no such potential.
     */
    public static String getPotentialName(Long potentialID)
    {
        String potName = null;
        try
        {
            Criteria cr = new Criteria(new Column("CrmPotential","POTENTIALID"),potentialID,0);
            DataObject potObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmPotential",cr);
            // An unknown id gives a DataObject without the CrmPotential table rather than null,
            // hence this check before reading the name.
            if(potObj.containsTable("CrmPotential"))
            {
                potName = (String)potObj.getFirstValue("CrmPotential","POTENTIALNAME");
            }
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,e.toString(),e);
        }
        return potName;
    }

    public static void deletePotential(Long id)
    {
        try
        {
            // Deletes by CrmPotential.POTENTIALID alone; a failure is logged twice and not passed
            // on, so the caller cannot tell whether the row went.
            Criteria potentialCr = new Criteria(new Column("CrmPotential","POTENTIALID"),id,0);
            PersistenceCacheUtil.getNonCachePersistenceHandle().delete(potentialCr);
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,e.toString(),e);
            logger.log(Level.WARNING,"Problem in deleting the Potential {0}",id);
        }
    }//End deletePotential()

    /**
     * Deletes the potentials of a ";" separated id list.
     */
    public static void deleteSelectedPotentials(String list_of_ids)
    {
        try
        {
            // StringTokenizer skips empty tokens, so "12;;15" gives two ids; the first id starts
            // the criteria and each further one is ORed on, so "12;15" deletes where POTENTIALID
            // is 12 or 15.
            StringTokenizer id_seperator = new StringTokenizer(list_of_ids,";");
            String id = "";
            Criteria potentialCr = null;
            int idcount = 0;
            while(id_seperator.hasMoreTokens())
            {
                id = id_seperator.nextToken();
                ++idcount;
                if(idcount == 1)
                    potentialCr = new Criteria(new Column("CrmPotential","POTENTIALID"),id,0);
                else
                    potentialCr = potentialCr.or(new Criteria(new Column("CrmPotential","POTENTIALID"),id,0));
            }
            // The whole list goes in one delete call; if it fails, nothing says which ids were
            // affected.
            PersistenceCacheUtil.getNonCachePersistenceHandle().delete(potentialCr);
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,e.toString(),e);
            logger.log(Level.WARNING," Problem in Deleting Potentials ");
        }
    }//End deleteSelectedPotentials()

    /**
     * Removes the link of a contact in a given role from a potential.
     */
    public static void deleteContPotRel(Long potentialId, Long contactId, Long roleId)
    {
        try
        {
            // All three keys must match, so the same contact in another role, or on another
            // potential, keeps its link.
            Criteria cr = new Criteria(new Column("CrmContPotentialRel","POTENTIALID"),potentialId,0);
            cr = cr.and(new Criteria(new Column("CrmContPotentialRel","CONTACTID"),contactId,0));
            cr = cr.and(new Criteria(new Column("CrmContPotentialRel","CNTROLEID"),roleId,0));
            PersistenceCacheUtil.getNonCachePersistenceHandle().delete(cr);
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,e.toString(),e);
        }
    }

    //------------------------------ Competitors ------------------------------

    /**
     * Gets a competitor with its sales entity row and its link to the potential.
     */
    public static DataObject getCompetitorObject(Long competitorId)
    {
        DataObject dataObj = null;
        try
        {
            Table SALESENTITY = new Table("CrmSalesEntity");
            Table COMPETITOR = new Table("CrmCompetitor");
            Table POTCOMPREL = new Table("CrmPotCompetitorRel");

            SelectQuery sq = new SelectQueryImpl(SALESENTITY);
            // The inner join drops a sales entity that is not a competitor; the left join still
            // returns a competitor that is linked to no potential.
            sq.addJoin(new Join(SALESENTITY,COMPETITOR,new String[]{"SEID"},new String[]{"COMPETITORID"},2));
            sq.addJoin(new Join(COMPETITOR,POTCOMPREL,new String[]{"COMPETITORID"},new String[]{"COMPETITORID"},1));
            sq.addSelectColumn(new Column(null,"*"));
            sq.setCriteria(new Criteria(new Column("CrmCompetitor","COMPETITORID"),competitorId,0));
            dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,e.toString(),e);
        }
        return dataObj;
    }

    /**
     * Returns the id of the potential a competitor belongs to, or null.
     */
    public static Long getCompetitorPotential(Long competitorId)
    {
        Long potentialId = null;
        try
        {
            Criteria cr = new Criteria(new Column("CrmPotCompetitorRel","COMPETITORID"),competitorId,0);
            DataObject relObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmPotCompetitorRel",cr);
            // A competitor with no link gives null; with several links the first row's potential
            // is returned.
            if(relObj.containsTable("CrmPotCompetitorRel"))
            {
                potentialId = (Long)relObj.getFirstValue("CrmPotCompetitorRel","POTENTIALID");
            }
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,e.toString(),e);
        }
        return potentialId;
    }

    /**
     * Stores a new competitor, owned by the signed-in user, and returns its id. The link to the
     * potential is made by insertPotentialCompetitorRelation.
     */
    public static Long insertCompetitor(DynaActionForm competitorForm, HttpServletRequest request) throws Exception
    {
        // The principal's name is mapped to the user id that becomes creator, owner and modifier
        // of the new sales entity.
        Principal pr = request.getUserPrincipal();
        Long userID = PersistenceCacheUtil.getUserId(pr.getName());

        DataObject newComp = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
        Row seRow = newSalesEntityRow("Competitors",userID);
        newComp.addRow(seRow);

        Row compRow = new Row("CrmCompetitor");
        // COMPETITORID takes the sales entity's SEID so both rows share one key; the id returned
        // below is read back from this row after the add.
        compRow.set("COMPETITORID",seRow.get("SEID"));
        compRow.set("COMPETITORNAME",competitorForm.get("competitorname"));
        compRow.set("WEBSITE",competitorForm.get("website"));
        // Form keys are read exactly as the competitor form names them, "strenghts" included; a
        // key renamed on the form must also be renamed here and in updateCompetitor.
        compRow.set("STRENGTH",competitorForm.get("strenghts"));
        compRow.set("WEAKNESS",competitorForm.get("weaknesses"));
        newComp.addRow(compRow);

        // Both rows go to the database in one add call.
        PersistenceCacheUtil.getNonCachePersistenceHandle().add(newComp);
        return (Long)compRow.get("COMPETITORID");
    }

    /**
     * Writes the edited competitor fields into the competitor got by getCompetitorObject.
     */
    public static void updateCompetitor(DataObject compInfo, DynaActionForm competitorForm) throws Exception
    {
        // compInfo must hold a CrmCompetitor row, as getCompetitorObject returns for a known id.
        Row compRow = compInfo.getFirstRow("CrmCompetitor");
        compRow.set("COMPETITORNAME",competitorForm.get("competitorname"));
        compRow.set("WEBSITE",competitorForm.get("website"));
        compRow.set("STRENGTH",competitorForm.get("strenghts"));
        compRow.set("WEAKNESS",competitorForm.get("weaknesses"));
        compInfo.updateRow(compRow);

        // The sales entity row is optional here; when present its modified time is set, and its
        // modifier only when a credential is found, otherwise the stored modifier stays.
        Row seRow = compInfo.getFirstRow("CrmSalesEntity");
        if(seRow != null)
        {
            seRow.set("MODIFIEDTIME",new Timestamp(System.currentTimeMillis()));
            Long userId = getCurrentUserId();
            if(userId != null)
            {
                seRow.set("MODIFIEDBY",userId);
            }
            compInfo.updateRow(seRow);
        }
        // Competitor and sales entity changes are written in one update of the whole DataObject.
        PersistenceCacheUtil.getNonCachePersistenceHandle().update(compInfo);
    }

    public static void insertPotentialCompetitorRelation(Long competitorId, Long potentialId) throws Exception
    {
        // No check for an existing link is made here; getCompetitorPotential returns the first
        // link when a competitor has several.
        DataObject relObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
        Row relRow = new Row("CrmPotCompetitorRel");
        relRow.set("POTENTIALID",potentialId);
        relRow.set("COMPETITORID",competitorId);
        relObj.addRow(relRow);
        PersistenceCacheUtil.getNonCachePersistenceHandle().add(relObj);
    }

    //------------------------------ Big deal alert ------------------------------

    /**
     * Saves the big-deal alert settings. There is one alert: an existing one is overwritten.
     */
    public static void insertBigDealAlert(DynaActionForm bigdeal) throws Exception
    {
        // getBigDealObject fetches every CrmBigDealAlert row and only the first is edited, which
        // keeps a single alert.
        DataObject alertObj = getBigDealObject();
        Row alertRow = null;
        // A null DataObject or one without the alert table means no alert is stored yet, so a new
        // row is built and later added instead of updated.
        boolean isNew = alertObj == null || !alertObj.containsTable("CrmBigDealAlert");
        if(isNew)
        {
            alertObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
            alertRow = new Row("CrmBigDealAlert");
        }
        else
        {
            alertRow = alertObj.getFirstRow("CrmBigDealAlert");
        }
        alertRow.set("ALERTNAME",bigdeal.get("alertname"));
        alertRow.set("TRIGGERAMOUNT",bigdeal.get("triggeramount"));
        alertRow.set("TRIGGERPROBABILITY",bigdeal.get("triggerprobability"));
        Object active = bigdeal.get("alertactive");
        // an unticked box sends nothing; a ticked one "true" or "on"
        boolean isActive = active != null && (active.toString().equals("true") || active.toString().equals("on"));
        // Always stored as a Boolean, so an unticked box saves false instead of leaving the
        // earlier value.
        alertRow.set("ALERTACTIVE",new Boolean(isActive));
        alertRow.set("FROMNAME",bigdeal.get("fromname"));
        alertRow.set("FROMEMAIL",bigdeal.get("fromemail"));
        alertRow.set("NOTIFYEMAILS",bigdeal.get("notifyemails"));
        alertRow.set("NOTIFYCCEMAILS",bigdeal.get("notifyccemails"));
        alertRow.set("NOTIFYBCCEMAILS",bigdeal.get("notifybccemails"));
        // A new row must be added to the DataObject and stored with add; an existing one is marked
        // changed and stored with update.
        if(isNew)
        {
            alertObj.addRow(alertRow);
            PersistenceCacheUtil.getNonCachePersistenceHandle().add(alertObj);
        }
        else
        {
            alertObj.updateRow(alertRow);
            PersistenceCacheUtil.getNonCachePersistenceHandle().update(alertObj);
        }
    }

    /**
     * Gets the stored big-deal alert rows.
     */
    public static DataObject getBigDealObject() throws Exception
    {
        // With no criteria every alert row is read; an empty table gives a DataObject without
        // CrmBigDealAlert, which insertBigDealAlert and getBigDealProperty take as no alert.
        SelectQuery sq = new SelectQueryImpl(new Table("CrmBigDealAlert"));
        sq.addSelectColumn(new Column(null,"*"));
        return PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
    }

    /**
     * The alert settings keyed by the names of the alert form's fields. Empty when no alert is
     * stored; unset values are left out.
     */
    public static Hashtable getBigDealProperty(DataObject bigDealInfo) throws Exception
    {
        Hashtable prop = new Hashtable();
        if(bigDealInfo == null || !bigDealInfo.containsTable("CrmBigDealAlert"))
        {
            return prop;
        }
        Row alertRow = bigDealInfo.getFirstRow("CrmBigDealAlert");
        // Each pair is the form field name, then the column; the names must match those
        // insertBigDealAlert reads, so the form can be refilled from this table.
        String[][] names = {
            {"alertname","ALERTNAME"},{"triggeramount","TRIGGERAMOUNT"},{"triggerprobability","TRIGGERPROBABILITY"},
            {"alertactive","ALERTACTIVE"},{"fromname","FROMNAME"},{"fromemail","FROMEMAIL"},
            {"notifyemails","NOTIFYEMAILS"},{"notifyccemails","NOTIFYCCEMAILS"},{"notifybccemails","NOTIFYBCCEMAILS"}};
        for(int i = 0; i < names.length; i++)
        {
            Object value = alertRow.get(names[i][1]);
            // Hashtable rejects null values, so unset columns are skipped instead of put; a page
            // then sees those fields as absent.
            if(value != null)
            {
                prop.put(names[i][0],value);
            }
        }
        return prop;
    }

    //------------------------------ Forecasts ------------------------------

    /**
     * Gets a forecast with its sales entity, owner and its monthly rows (by month).
     */
    public static DataObject getForecastInfoObject(Long forecastId) throws Exception
    {
        Table SALESENTITY = new Table("CrmSalesEntity");
        Table FORECAST = new Table("CrmForecast");
        Table FORECASTDETAILS = new Table("CrmForecastDetails");
        Table AAAUSER = new Table("AaaUser");

        SelectQuery sq = new SelectQueryImpl(SALESENTITY);
        // The inner join keeps only sales entities that are forecasts; the left join still returns
        // a forecast that has no monthly rows yet.
        sq.addJoin(new Join(SALESENTITY,FORECAST,new String[]{"SEID"},new String[]{"FORECASTID"},2));
        sq.addJoin(new Join(FORECAST,FORECASTDETAILS,new String[]{"FORECASTID"},new String[]{"FORECASTID"},1));
        sq.addJoin(new Join(SALESENTITY,AAAUSER,new String[]{"SMOWNERID"},new String[]{"USER_ID"},2));
        sq.addSelectColumn(new Column(null,"*"));
        sq.setCriteria(new Criteria(new Column("CrmForecast","FORECASTID"),forecastId,0));
        sq.addSortColumn(new SortColumn(new Column("CrmForecastDetails","FORECASTMONTH"),true));
        return PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
    }

    /**
     * Stores a new forecast owned by userId from the forecast sheet (name, year, quarter and for
     * each of the three months forecastMonthN, forecastQuotaN, commitAmountN, bestcaseAmountN)
     * with a first history entry, and returns its id.
     */
    public static Long insertForecast(DynaActionForm forecastForm, Long userId) throws Exception
    {
        DataObject fcObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
        Row seRow = newSalesEntityRow("Forecasts",userId);
        fcObj.addRow(seRow);

        // toInteger throws NumberFormatException for a non-numeric quarter, year or month, so
        // nothing is stored for such a form.
        Integer quarter = toInteger(forecastForm.get("forecastQuarter"));
        Row fcRow = new Row("CrmForecast");
        // FORECASTID takes the new sales entity's SEID, and each monthly row below takes
        // FORECASTID, so all rows share the one key.
        fcRow.set("FORECASTID",seRow.get("SEID"));
        fcRow.set("FORECASTNAME",forecastForm.get("forecastName"));
        fcRow.set("FORECASTYEAR",toInteger(forecastForm.get("forecastYear")));
        fcRow.set("FORECASTQUARTER",quarter);
        fcObj.addRow(fcRow);

        double totQuota = 0, totCommit = 0, totBestcase = 0;
        for(int i = 1; i <= 3; i++)
        {
            Integer month = toInteger(forecastForm.get("forecastMonth"+i));
            // A missing or zero month is derived from the quarter: quarter 2 gives (2-1)*3+1 = 4
            // for i = 1, then 5 and 6; with no quarter either, the month stays null.
            if((month == null || month.intValue() == 0) && quarter != null)
            {
                month = new Integer((quarter.intValue()-1)*3+i);
            }
            // Blank amounts count as 0, so a partly filled sheet still saves; a non-numeric amount
            // throws.
            double quota = toAmount(forecastForm.get("forecastQuota"+i));
            double commit = toAmount(forecastForm.get("commitAmount"+i));
            double bestcase = toAmount(forecastForm.get("bestcaseAmount"+i));
            Row fcdRow = new Row("CrmForecastDetails");
            fcdRow.set("FORECASTID",fcRow.get("FORECASTID"));
            fcdRow.set("FORECASTMONTH",month);
            fcdRow.set("QUOTA",new Double(quota));
            fcdRow.set("COMMITAMOUNT",new Double(commit));
            fcdRow.set("BESTCASEAMOUNT",new Double(bestcase));
            fcObj.addRow(fcdRow);
            // Running totals over the three months, e.g. quotas 100, 200 and 300 give 600.
            totQuota += quota;
            totCommit += commit;
            totBestcase += bestcase;
        }
        // The forecast row keeps only the commit and best case totals; the quota total is stored
        // on the history row alone.
        fcRow.set("COMMITAMOUNT",new Double(totCommit));
        fcRow.set("BESTCASEAMOUNT",new Double(totBestcase));
        // The history row repeats the forecast's id and name with all three totals, stamped with
        // the current time in milliseconds.
        fcObj.addRow(newForecastHistoryRow(fcRow,totQuota,totCommit,totBestcase));

        // One add stores the sales entity, the forecast, its three monthly rows and the history
        // row.
        PersistenceCacheUtil.getNonCachePersistenceHandle().add(fcObj);
        return (Long)fcRow.get("FORECASTID");
    }

    /**
     * Writes the edited monthly quota, commit and best case amounts into the forecast got by
     * getForecastInfoObject, and records the new totals in the forecast history.
     */
    public static void updateForecast(DataObject forecastInfo, DynaActionForm forecastForm, Long forecastId, Long userId) throws Exception
    {
        // forecastInfo must come from getForecastInfoObject so its CrmForecast, CrmSalesEntity and
        // CrmForecastDetails rows are there to update.
        Row fcRow = forecastInfo.getFirstRow("CrmForecast");
        double totQuota = 0, totCommit = 0, totBestcase = 0;
        for(int i = 1; i <= 3; i++)
        {
            // the monthly row is found by its id, else by its month
            Row fcdRow = null;
            Object detailsId = forecastForm.get("forecastDetailsId"+i);
            // A blank id is treated as absent; a non-numeric one throws NumberFormatException from
            // the Long constructor.
            if(detailsId != null && detailsId.toString().trim().length() != 0)
            {
                fcdRow = forecastInfo.getRow("CrmForecastDetails",new Criteria(new Column("CrmForecastDetails","FORECASTDETAILSID"),new Long(detailsId.toString().trim()),0));
            }
            Integer month = toInteger(forecastForm.get("forecastMonth"+i));
            // The month lookup runs only when no id was sent or the id matched no row in
            // forecastInfo.
            if(fcdRow == null && month != null)
            {
                fcdRow = forecastInfo.getRow("CrmForecastDetails",new Criteria(new Column("CrmForecastDetails","FORECASTMONTH"),month,0));
            }
            double quota = toAmount(forecastForm.get("forecastQuota"+i));
            double commit = toAmount(forecastForm.get("commitAmount"+i));
            double bestcase = toAmount(forecastForm.get("bestcaseAmount"+i));
            // With neither an existing row nor a month there is nothing to key a new row on, so
            // that month is skipped and left out of the totals.
            if(fcdRow == null)
            {
                if(month == null)
                {
                    continue;
                }
                // A month with no stored row gets a new one under forecastId, added to the same
                // DataObject.
                fcdRow = new Row("CrmForecastDetails");
                fcdRow.set("FORECASTID",forecastId);
                fcdRow.set("FORECASTMONTH",month);
                fcdRow.set("QUOTA",new Double(quota));
                fcdRow.set("COMMITAMOUNT",new Double(commit));
                fcdRow.set("BESTCASEAMOUNT",new Double(bestcase));
                forecastInfo.addRow(fcdRow);
            }
            else
            {
                // Existing rows are overwritten with the sheet's values, a blank amount becoming
                // 0.
                fcdRow.set("QUOTA",new Double(quota));
                fcdRow.set("COMMITAMOUNT",new Double(commit));
                fcdRow.set("BESTCASEAMOUNT",new Double(bestcase));
                forecastInfo.updateRow(fcdRow);
            }
            // Totals cover only the months handled in this loop, so the stored totals equal the
            // sum of what was just written.
            totQuota += quota;
            totCommit += commit;
            totBestcase += bestcase;
        }
        // The new totals replace the old ones, e.g. monthly commits 100, 0 and 250 give 350.
        fcRow.set("COMMITAMOUNT",new Double(totCommit));
        fcRow.set("BESTCASEAMOUNT",new Double(totBestcase));
        forecastInfo.updateRow(fcRow);

        // The inner join in getForecastInfoObject makes this row present whenever the forecast was
        // found.
        Row seRow = forecastInfo.getFirstRow("CrmSalesEntity");
        seRow.set("MODIFIEDBY",userId);
        seRow.set("MODIFIEDTIME",new Timestamp(System.currentTimeMillis()));
        forecastInfo.updateRow(seRow);

        // Each edit appends a new history row rather than changing an old one, so the history
        // grows by one row per save.
        forecastInfo.addRow(newForecastHistoryRow(fcRow,totQuota,totCommit,totBestcase));
        // Monthly rows, totals, modifier and history all go in one update call.
        PersistenceCacheUtil.getNonCachePersistenceHandle().update(forecastInfo);
    }

    /**
     * True when userId already owns a forecast of this name.
     */
    public static boolean checkForDuplicateForecast(String forecastName, Long userId)
    {
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("CrmForecast"));
            // Joining the sales entity lets the name be checked per owner; two users may each have
            // a forecast of the same name.
            sq.addJoin(new Join(new Table("CrmForecast"),new Table("CrmSalesEntity"),new String[]{"FORECASTID"},new String[]{"SEID"},2));
            sq.addSelectColumn(new Column("CrmForecast","*"));
            Criteria cr = new Criteria(new Column("CrmForecast","FORECASTNAME"),forecastName,0);
            cr = cr.and(new Criteria(new Column("CrmSalesEntity","SMOWNERID"),userId,0));
            sq.setCriteria(cr);
            DataObject fcObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            // Any matching row means a duplicate; a query failure is logged and reported as no
            // duplicate.
            return fcObj.containsTable("CrmForecast");
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,e.toString(),e);
        }
        return false;
    }

    /**
     * The saved totals of a forecast, newest first.
     */
    public static TableNavigatorModel getForecastHistory(Long forecastId) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(new Table("CrmForecastHistory"));
        sq.addSelectColumn(new Column("CrmForecastHistory","FORECASTNAME"));
        sq.addSelectColumn(new Column("CrmForecastHistory","TOTALQTRQUOTAVAL"));
        sq.addSelectColumn(new Column("CrmForecastHistory","TOTALQTRFORECASTAMOUNT"));
        sq.addSelectColumn(new Column("CrmForecastHistory","TOTALQTRBESTCASEAMOUNT"));
        sq.addSelectColumn(new Column("CrmForecastHistory","LASTMODIFIEDTIME"));
        sq.setCriteria(new Criteria(new Column("CrmForecastHistory","FORECASTID"),forecastId,0));
        sq.addSortColumn(new SortColumn(new Column("CrmForecastHistory","LASTMODIFIEDTIME"),false));
        // The query runs as a temporary custom view so the result comes back as a
        // TableNavigatorModel instead of a DataObject.
        CustomViewRequest custviewrequest = new CustomViewRequest("TEMPORARY");
        custviewrequest.setSelectQuery(sq);
        ViewData viewdata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
        return (TableNavigatorModel)viewdata.getModel();
    }

    /**
     * All forecast categories as label (category name) / value (category id) pairs, for the
     * category choice of each potential stage.
     */
    public static ArrayList getAllFcCategoriesList() throws Exception
    {
        ArrayList fcCategories = new ArrayList();
        SelectQuery sq = new SelectQueryImpl(new Table("CrmForecastCategory"));
        sq.addSelectColumn(new Column(null,"*"));
        // Ordered by category id, so the choices keep a fixed order from one page load to the
        // next.
        sq.addSortColumn(new SortColumn(new Column("CrmForecastCategory","FORECASTCATEGORYID"),true));
        DataObject fccObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        Iterator it = fccObj.getRows("CrmForecastCategory");
        while(it != null && it.hasNext())
        {
            Row fccRow = (Row)it.next();
            // The id is turned into text because a LabelValueBean holds strings.
            fcCategories.add(new LabelValueBean((String)fccRow.get("FORECASTCATEGORY"),String.valueOf(fccRow.get("FORECASTCATEGORYID"))));
        }
        return fcCategories;
    }

    /**
     * Pairs the potential ids of fcPotIdList with the category ids of fcCatIdList (both lists
     * separated by "," or ";", in the same order) into a map of potential id to category id.
     */
    public static LinkedHashMap getPotFcCatMap(String fcPotIdList, String fcCatIdList)
    {
        LinkedHashMap potFcCatMap = new LinkedHashMap();
        // A missing list gives an empty map, which updateFcCategyForPotentials takes as nothing to
        // save.
        if(fcPotIdList == null || fcCatIdList == null)
        {
            return potFcCatMap;
        }
        // Both lists accept either separator and skip empty tokens: "12,15" with "3;4" gives
        // {12=3, 15=4}.
        StringTokenizer potTokens = new StringTokenizer(fcPotIdList,",;");
        StringTokenizer catTokens = new StringTokenizer(fcCatIdList,",;");
        // Pairing stops at the shorter list, so surplus ids in either list are ignored.
        while(potTokens.hasMoreTokens() && catTokens.hasMoreTokens())
        {
            String potId = potTokens.nextToken().trim();
            String catId = catTokens.nextToken().trim();
            try
            {
                // A repeated potential id keeps its first position in the map but takes the later
                // category.
                potFcCatMap.put(new Long(potId),new Long(catId));
            }
            catch(NumberFormatException e)
            {
                // Both tokens are already consumed, so a bad pair drops out without shifting the
                // pairs after it.
                logger.log(Level.FINE,"Skipping forecast category pair {0}:{1}",new Object[]{potId,catId});
            }
        }
        return potFcCatMap;
    }

    /**
     * Stores the forecast categories chosen on the forecast sheet into the potentials.
     */
    public static void updateFcCategyForPotentials(String fcPotIdList, String fcCatIdList, Long userId) throws Exception
    {
        LinkedHashMap potFcCatMap = getPotFcCatMap(fcPotIdList,fcCatIdList);
        if(potFcCatMap.isEmpty())
        {
            return;
        }
        SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
        sq.addJoin(new Join(new Table("CrmSalesEntity"),new Table("CrmPotential"),new String[]{"SEID"},new String[]{"POTENTIALID"},2));
        sq.addSelectColumn(new Column(null,"*"));
        // One query fetches every named potential at once, with the map's keys as the list of ids.
        sq.setCriteria(new Criteria(new Column("CrmPotential","POTENTIALID"),potFcCatMap.keySet().toArray(new Long[0]),8));
        DataObject potObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);

        boolean changed = false;
        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
        Iterator it = potObj.getRows("CrmPotential");
        while(it != null && it.hasNext())
        {
            Row potRow = (Row)it.next();
            Long newCat = (Long)potFcCatMap.get(potRow.get("POTENTIALID"));
            // Potentials not in the map or whose category is unchanged are skipped, so their
            // modified time and modifier stay as they were.
            if(newCat == null || newCat.equals(potRow.get("FORECASTCATEGORY")))
            {
                continue;
            }
            potRow.set("FORECASTCATEGORY",newCat);
            potObj.updateRow(potRow);
            // The sales entity is found by SEID equal to the potential id, the key the join pairs
            // them on.
            Row seRow = potObj.getRow("CrmSalesEntity",new Criteria(new Column("CrmSalesEntity","SEID"),potRow.get("POTENTIALID"),0));
            if(seRow != null)
            {
                seRow.set("MODIFIEDBY",userId);
                seRow.set("MODIFIEDTIME",currentTime);
                potObj.updateRow(seRow);
            }
            changed = true;
        }
        // Nothing is written when no category changed.
        if(changed)
        {
            PersistenceCacheUtil.getNonCachePersistenceHandle().update(potObj);
        }
    }

    /**
     * The signed-in user's potentials closing in the month (1-12) of the year, with their
     * amount, stage, closing date and forecast category (id and name).
     */
    public static TableNavigatorModel getPotentialsForMonth(int month, int year)
    {
        TableNavigatorModel tablenavigmodel = null;
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("CrmPotential"));
            sq.addJoin(new Join(new Table("CrmPotential"),new Table("CrmSalesEntity"),new String[]{"POTENTIALID"},new String[]{"SEID"},2));
            // Left join, so a potential with no forecast category is still listed, with a null
            // category name.
            sq.addJoin(new Join(new Table("CrmPotential"),new Table("CrmForecastCategory"),new String[]{"FORECASTCATEGORY"},new String[]{"FORECASTCATEGORYID"},1));
            sq.addSelectColumn(new Column("CrmPotential","POTENTIALID"));
            sq.addSelectColumn(new Column("CrmPotential","POTENTIALNAME"));
            sq.addSelectColumn(new Column("CrmPotential","AMOUNT"));
            sq.addSelectColumn(new Column("CrmPotential","STAGE"));
            sq.addSelectColumn(new Column("CrmPotential","CLOSINGDATE"));
            sq.addSelectColumn(new Column("CrmPotential","FORECASTCATEGORY"));
            // Aliased so the category's name does not clash with CrmPotential.FORECASTCATEGORY,
            // which holds the id.
            sq.addSelectColumn(new Column("CrmForecastCategory","FORECASTCATEGORY","FORECASTCATEGORYNAME"));
            // Same filter as the monthly sums, so the list shows the potentials those sums are
            // taken over.
            sq.setCriteria(getMonthCriteria(month,year));
            sq.addSortColumn(new SortColumn(new Column("CrmPotential","CLOSINGDATE"),true));
            CustomViewRequest custviewrequest = new CustomViewRequest("TEMPORARY");
            custviewrequest.setSelectQuery(sq);
            ViewData viewdata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
            tablenavigmodel = (TableNavigatorModel)viewdata.getModel();
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,e.toString(),e);
        }
        // Null when the query failed.
        return tablenavigmodel;
    }

    public static double getClosedAmountForMonth(int month, int year)
    {
        // No stage check and no override map: a potential stored in the Closed category counts
        // whatever its stage.
        return sumForMonth(month,year,null,new String[]{CLOSED},false);
    }

    public static double getPipelineAmountForMonth(int month, int year)
    {
        // No override map is passed, so pipeline always uses the stored categories, and openOnly
        // replaces the category list.
        return sumForMonth(month,year,null,null,true);
    }

    /**
     * The commit amount of the month; potFcCatMap (potential id to category id) overrides the
     * stored categories of the potentials it names, so a sheet can be recalculated before saving.
     */
    public static double getCommitAmountForMonth(int month, int year, LinkedHashMap potFcCatMap)
    {
        // Closed potentials also count as commit, so a potential moved from Commit to Closed stays
        // in the commit sum.
        return sumForMonth(month,year,potFcCatMap,new String[]{CLOSED,COMMIT},false);
    }

    /**
     * The best case amount of the month, with the same overriding as getCommitAmountForMonth.
     */
    public static double getBestcaseAmountForMonth(int month, int year, LinkedHashMap potFcCatMap)
    {
        // Example: amounts 100 Closed, 200 Commit and 300 Best Case give best case 600, commit 300
        // and closed 100.
        return sumForMonth(month,year,potFcCatMap,new String[]{CLOSED,COMMIT,BESTCASE},false);
    }

    /**
     * The first day of the month (1-12; a month past 12 runs into the next year).
     */
    public static Date getStartDateForMonth(int month, int year)
    {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes the time fields, so the date is midnight of the first day instead of
        // carrying the current time.
        cal.clear();
        // Calendar months start at 0, hence month-1; the lenient Calendar turns month 13 of 2023
        // into January 2024.
        cal.set(year,month-1,1);
        return new Date(cal.getTimeInMillis());
    }

    /**
     * The last day of the month (1-12; a month past 12 runs into the next year).
     */
    public static Date getEndDateForMonth(int month, int year)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year,month-1,1);
        // getActualMaximum gives the month's real length: month 2 of 2024 ends on the 29th, of
        // 2023 on the 28th.
        cal.set(Calendar.DAY_OF_MONTH,cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new Date(cal.getTimeInMillis());
    }

    /**
     * Formats an amount as currency in the signed-in user's currency locale.
     */
    public static String doUserCurFormat(double amount)
    {
        try
        {
            // When the locale lookup or formatting fails, the fallback below prints the bare
            // double, e.g. 1500.0.
            return NumberFormat.getCurrencyInstance(FormatUtil.getCurrencyLocale()).format(amount);
        }
        catch(Exception e)
        {
            logger.log(Level.FINE,e.toString(),e);
        }
        return String.valueOf(amount);
    }

    //------------------------------ helpers ------------------------------

    /**
     * Sums CrmPotential.AMOUNT over the user's potentials closing in the month. With categories
     * given, only potentials in those categories count; with openOnly, the open potentials that
     * are neither Closed nor Omitted.
     */
    private static double sumForMonth(int month, int year, LinkedHashMap potFcCatMap, String[] categories, boolean openOnly)
    {
        double sum = 0;
        try
        {
            // Category names are loaded once per sum, so each potential's category id is matched
            // by its name and not by a fixed id.
            HashMap catNames = getFcCategoryNames();
            SelectQuery sq = new SelectQueryImpl(new Table("CrmPotential"));
            sq.addJoin(new Join(new Table("CrmPotential"),new Table("CrmSalesEntity"),new String[]{"POTENTIALID"},new String[]{"SEID"},2));
            // Every potential of the month is loaded and filtered here, since membership depends
            // on the category names and the override map.
            sq.addSelectColumn(new Column("CrmPotential","*"));
            sq.setCriteria(getMonthCriteria(month,year));
            DataObject potObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            Iterator it = potObj.getRows("CrmPotential");
            while(it != null && it.hasNext())
            {
                Row potRow = (Row)it.next();
                Object amount = potRow.get("AMOUNT");
                // A potential with no amount adds nothing to any sum.
                if(amount == null)
                {
                    continue;
                }
                Object catId = potRow.get("FORECASTCATEGORY");
                // An override replaces the stored category even when it names an id with no
                // category row; the name is then null and the potential counts in no category
                // list.
                if(potFcCatMap != null && potFcCatMap.containsKey(potRow.get("POTENTIALID")))
                {
                    catId = potFcCatMap.get(potRow.get("POTENTIALID"));
                }
                String catName = (String)catNames.get(catId);
                boolean counts = false;
                if(openOnly)
                {
                    String stage = (String)potRow.get("STAGE");
                    // A null stage counts as open, and an open potential with no known category
                    // still counts toward pipeline.
                    counts = (stage == null || !stage.startsWith("Closed")) && !isCategory(catName,CLOSED) && !isCategory(catName,OMITTED);
                }
                else
                {
                    // Stops at the first matching category, so a potential is added at most once.
                    for(int i = 0; i < categories.length && !counts; i++)
                    {
                        counts = isCategory(catName,categories[i]);
                    }
                }
                if(counts)
                {
                    sum += ((Number)amount).doubleValue();
                }
            }
        }
        catch(Exception e)
        {
            // A failure part way through returns the sum taken so far, 0 if it failed before the
            // first row.
            logger.log(Level.WARNING,e.toString(),e);
        }
        return sum;
    }

    /**
     * Potentials not in the recycle bin, owned by the signed-in user, closing in the month.
     */
    private static Criteria getMonthCriteria(int month, int year)
    {
        // For month 2 of 2024 the range is 2024-02-01 to 2024-02-29, both at midnight.
        Criteria cr = new Criteria(new Column("CrmPotential","CLOSINGDATE"),getStartDateForMonth(month,year),4);
        cr = cr.and(new Criteria(new Column("CrmPotential","CLOSINGDATE"),getEndDateForMonth(month,year),6));
        // PRESENCE true keeps potentials that are not in the recycle bin.
        cr = cr.and(new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(true),0));
        Long userId = getCurrentUserId();
        // Without a credential the owner filter is left off, so potentials of every owner are
        // counted.
        if(userId != null)
        {
            cr = cr.and(new Criteria(new Column("CrmSalesEntity","SMOWNERID"),userId,0));
        }
        return cr;
    }

    /**
     * Forecast category id to name.
     */
    private static HashMap getFcCategoryNames() throws Exception
    {
        HashMap catNames = new HashMap();
        // A null criteria reads every category row.
        DataObject fccObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmForecastCategory",(Criteria)null);
        Iterator it = fccObj.getRows("CrmForecastCategory");
        while(it != null && it.hasNext())
        {
            Row fccRow = (Row)it.next();
            catNames.put(fccRow.get("FORECASTCATEGORYID"),fccRow.get("FORECASTCATEGORY"));
        }
        return catNames;
    }

    /**
     * Category names compare without case and spaces ("Best Case" = "BestCase").
     */
    private static boolean isCategory(String catName, String wanted)
    {
        // An unknown category id gives a null name, which matches no category.
        if(catName == null)
        {
            return false;
        }
        // Only spaces are removed, so tabs or other whitespace still make two names differ.
        return catName.replaceAll(" ","").equalsIgnoreCase(wanted.replaceAll(" ",""));
    }

    private static Long getCurrentUserId()
    {
        Credential credential = AuthUtil.getUserCredential();
        // Null when no credential is found; callers then leave the modifier or the owner filter
        // unset.
        return credential == null ? null : credential.getUserId();
    }

    private static Row newSalesEntityRow(String seType, Long userId)
    {
        // One timestamp serves the created, modified and viewed times, so a new record shows them
        // equal.
        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
        Row seRow = new Row("CrmSalesEntity");
        // seType names the module, "Competitors" or "Forecasts" here; the user becomes creator,
        // owner and modifier, and VERSION starts at 1.
        seRow.set("SETYPE",seType);
        seRow.set("SMCREATORID",userId);
        seRow.set("SMOWNERID",userId);
        seRow.set("MODIFIEDBY",userId);
        seRow.set("CREATEDTIME",currentTime);
        seRow.set("MODIFIEDTIME",currentTime);
        seRow.set("VIEWEDTIME",currentTime);
        seRow.set("STATUS","created");
        seRow.set("VERSION",new Long(1));
        return seRow;
    }

    private static Row newForecastHistoryRow(Row fcRow, double quota, double commit, double bestcase)
    {
        Row histRow = new Row("CrmForecastHistory");
        histRow.set("FORECASTID",fcRow.get("FORECASTID"));
        histRow.set("FORECASTNAME",fcRow.get("FORECASTNAME"));
        histRow.set("TOTALQTRQUOTAVAL",new Double(quota));
        histRow.set("TOTALQTRFORECASTAMOUNT",new Double(commit));
        histRow.set("TOTALQTRBESTCASEAMOUNT",new Double(bestcase));
        // LASTMODIFIEDTIME holds epoch milliseconds as a Long, unlike the Timestamp columns of the
        // sales entity.
        histRow.set("LASTMODIFIEDTIME",new Long(System.currentTimeMillis()));
        return histRow;
    }

    private static Integer toInteger(Object value)
    {
        // Blank or null gives null, which lets insertForecast derive a month from the quarter and
        // updateForecast skip a month.
        if(value == null || value.toString().trim().length() == 0)
        {
            return null;
        }
        if(value instanceof Integer)
        {
            return (Integer)value;
        }
        // Other types are parsed from their trimmed text: " 7 " gives 7, while "7.5" or "abc"
        // throw NumberFormatException.
        return new Integer(value.toString().trim());
    }

    /**
     * A form amount as a number; blank is 0.
     */
    private static double toAmount(Object value)
    {
        if(value == null || value.toString().trim().length() == 0)
        {
            return 0;
        }
        // A Number from a typed form property is used as it is.
        if(value instanceof Number)
        {
            return ((Number)value).doubleValue();
        }
        // Double.parseDouble takes "1500.50" but throws NumberFormatException on text with
        // grouping separators such as "1,500".
        return Double.parseDouble(value.toString().trim());
    }
}
