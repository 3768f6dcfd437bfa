/*
 * Imports spreadsheet rows, staged in a per-import table, into CRM entity records.
 * findDuplicateData matches staged rows against existing records on the module's unique columns
 * and writes the matched record's id into each row's SEID column. dumpDataToDB then reads the
 * staged rows again and, for each one, adds a new record, skips it or overwrites the matched
 * record, as the operations map says, and marks the row with an IMPORTACTION value. Account,
 * vendor, campaign and owner lookup data is loaded into instance DataObjects before the row loop.
 * The row-filling code resolves names against that data and creates missing accounts and vendors
 * along the way, while picklist values are gathered across rows and saved at the end.
 */
package com.adventnet.crm.common.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.reports.util.ReportCustomizationUtil;
import com.adventnet.crm.workflow.util.TaskDetails;
import com.adventnet.crm.workflow.util.WorkFlowExecutor;
import com.adventnet.crm.workflow.util.WorkFlowTaskUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.File;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.swing.table.DefaultTableModel;

/**
 * An instance holds state for one import: the constructor fixes the user, import id, scope and the
 * module's CrmField rows, and the lookup DataObjects, picklist sets and created-record counters
 * build up across the calls made on it.
 */
public class ImportDBHelper
{
    /**
     * Id of the importing user; owner filter in "myData" scope, default SMOWNERID when no owner
     * column is mapped, and the fallback when validateOwner finds no login.
     */
    private Long userID;
    private Long importId;
    private Long currentTime;
    /**
     * "myData" limits the duplicate search in getDBData to records owned by userID; any other
     * value makes getAccountsAndUsersDo load logins so that a mapped owner column can be resolved.
     */
    private String dataScope = "myData";
    private static Logger logger = Logger.getLogger(ImportDBHelper.class.getName());
    private Persistence persistanceHandle;
    /**
     * When set, fillEntityMap does not read the owner column from the sheet and instead applies
     * the first matching rule entry of this id to pick the owner.
     */
    private Long larId;
    /**
     * When non-null, fillEntityMap writes it into LEADSOURCE of each filled CrmLeadDetails row,
     * replacing any value taken from the sheet.
     */
    private String leadSource;
    /**
     * Incremented by validateAccount once per account it creates; dumpDataToDB returns this count.
     */
    private int accountsCreated;
    /**
     * Enum field id to the set of values seen in the sheet for that picklist field; fillEntityMap
     * fills it and dumpDataToDB writes every set to the picklist table after the row loop.
     */
    private HashMap newComboValues;
    /**
     * Cache of ImportDBService.getUniqueColumns per module, filled lazily by getMandatoryColumns.
     */
    private HashMap moduleVsMandatoryFields;

    /**
     * AaaLogin rows whose NAME appears in the mapped owner column; stays null in "myData" scope or
     * when no owner column is mapped, and validateOwner then returns userID.
     */
    private DataObject loginsDo;
    /**
     * Accounts whose names appear in the mapped account column, plus every account validateAccount
     * creates during this import; null when no account column is mapped.
     */
    private DataObject accountsDo;
    /**
     * CrmField rows of the imported module; used to detect picklist fields and to read UITYPE of
     * custom fields in getValue.
     */
    private DataObject fieldDo;
    /**
     * CrmField rows of the Accounts module, loaded on the first account creation and reused for
     * later ones.
     */
    private DataObject accFieldDo;
    /**
     * Campaign names and ids for the names in the mapped campaign column; only loaded for Leads
     * and Potentials.
     */
    private DataObject campaignsDo;
    /**
     * Stage name to default probability, loaded only for the Potentials module.
     */
    private HashMap oppStageProbMap;
    /**
     * Incremented by validateVendor once per vendor it creates.
     */
    private int vendorsCreated;
    /**
     * CrmField rows of the Vendors module, loaded on the first vendor creation.
     */
    private DataObject vendorFieldDo;
    /**
     * Vendor names and ids for the names in the mapped vendor column; only loaded for Products.
     */
    private DataObject vendorsDo;
    private HttpServletRequest request;

    public ImportDBHelper(String module, Long userID, Long importId, String dataScope, HttpServletRequest request) throws Exception
    {
        newComboValues = new HashMap();
        moduleVsMandatoryFields = new HashMap();

        this.userID = userID;
        this.importId = importId;
        this.dataScope = dataScope;
        this.currentTime = new Long(System.currentTimeMillis());
        this.request = request;

        // fillEntityMap reads oppStageProbMap only when the module is "Potentials", so other
        // modules can leave it null.
        if(module.equals("Potentials"))
        {
            this.oppStageProbMap = CommonDBService.getOppStagePropMap();
        }
        if(fieldDo == null)
        {
            // Selects the CrmField rows whose TABID equals the module's id from
            // CommonDBService.getpcId; these drive picklist handling and custom field types for
            // every staged row.
            Criteria crt = new Criteria(new Column("CrmField", "TABID"),CommonDBService.getpcId(module),0);
            fieldDo  = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmField",crt);
        }

        persistanceHandle = PersistenceCacheUtil.getNonCachePersistenceHandle();
    }

    /**
     * Must be called before dumpDataToDB, since fillEntityMap reads larId for each row it fills.
     */
    public void setLARId(Long id)
    {
        this.larId = id;
    }

    /**
     * Must be called before dumpDataToDB to affect the rows it writes.
     */
    public void setLeadSource(String leadSource)
    {
        this.leadSource = leadSource;
    }

    /**
     * Gathers the SEID of every staged row that has one, i.e. the rows findDuplicateData matched,
     * and loads the module's full records for all of them in one query. Rows without an SEID are
     * skipped. The iterator is consumed, so callers fetch a new one to walk the rows again.
     */
    public DataObject getDBDataByPK(Iterator importDataRows,String module) throws Exception
    {
        List seIds = new ArrayList();
        while(importDataRows != null && importDataRows.hasNext())
        {
            Row importDataRow = (Row) importDataRows.next();
            Object pk = importDataRow.get("SEID");
            if(pk != null)
            {
                seIds.add(pk);
            }
        }

        Criteria crt =  new Criteria( new Column("CrmSalesEntity", "SEID"),seIds.toArray(),8);
        DataObject dataDo = persistanceHandle.getForPersonality(module.toUpperCase()+"PERSONALITY", crt);
        return dataDo;
    }

    /**
     * Loads existing records that could match the staged rows. For each staged row it ORs one
     * equality criteria per unique column, using the row's converted value, and sends a query once
     * the criteria count reaches 100, adding the owner filter in "myData" scope and the PRESENCE
     * filter. Every batch result is merged into one DataObject, which findDuplicateData then
     * searches in memory.
     */
    public DataObject getDBData(Iterator importDataRows,HashMap moduleVsMappings) throws Exception
    {
        String[] modulesList = (String[])moduleVsMappings.keySet().toArray(new String[0]);
        DataObject completeDo = persistanceHandle.constructDataObject();

        for(int m = 0; m < modulesList.length; m++ )
        {
            String module = modulesList[m];
            String[] uniqueCols =  getMandatoryColumns(module);
            String[] mappings = (String[])moduleVsMappings.get(module);

            int crtCount = 0;
            Criteria completeCrt = null;
            while(importDataRows != null && importDataRows.hasNext())
            {
                Row importDataRow = (Row) importDataRows.next();
                for(int map = 0; map < mappings.length; map++)
                {
                    Object val = getValue(importDataRow,mappings[map],uniqueCols[map]);

                    // Each unique column is written as "Table:COLUMN"; the two tokens give the
                    // table and column to compare against.
                    List tokens = ReportCustomizationUtil.parseString(uniqueCols[map], ":");
                    String tableName = (String)tokens.get(0);
                    String colName = (String)tokens.get(1);

                    Criteria rowCrt = new Criteria(new Column(tableName, colName), val,0,false);
                    if(completeCrt == null)
                    {
                        completeCrt = rowCrt;
                    }
                    else
                    {
                        completeCrt = completeCrt.or(rowCrt);
                    }
                }
                // Counts rows, not criteria; the test below multiplies by the number of mapped
                // unique columns, so with 2 columns a query goes out after 50 rows and with 3
                // columns after 34 rows (34 × 3 = 102).
                crtCount++;

                // Query the database in batches of about 100 criteria
                if(crtCount*mappings.length >= 100)
                {
                    if(dataScope.equals("myData"))
                    {
                        if(completeCrt != null)
                        {
                            completeCrt = completeCrt.and( new Criteria(new Column("CrmSalesEntity", "SMOWNERID"),userID,0));
                        }
                        else
                        {
                            completeCrt  = new Criteria(new Column("CrmSalesEntity", "SMOWNERID"),userID,0);
                        }
                    }
                    completeCrt =  completeCrt.and( new Criteria(new Column("CrmSalesEntity", "PRESENCE"),Boolean.TRUE,0) );
                    DataObject moduleDo = persistanceHandle.getForPersonality(module.toUpperCase()+"PERSONALITY",completeCrt );
                    completeDo.merge(moduleDo);

                    // Resetting both values starts a new batch, so each query carries at most one
                    // batch of rows.
                    crtCount = 0;
                    completeCrt = null;
                }
            }

            // Sends whatever rows remain after the last full batch; with 120 rows and 2 columns,
            // 50 + 50 go in batches and the last 20 here.
            if(completeCrt != null)
            {
                if(dataScope.equals("myData"))
                {
                    completeCrt = new Criteria(new Column("CrmSalesEntity", "SMOWNERID"),userID,0);
                }
                completeCrt =  completeCrt.and( new Criteria(new Column("CrmSalesEntity", "PRESENCE"),Boolean.TRUE,0) );
                DataObject moduleDo = persistanceHandle.getForPersonality(module.toUpperCase()+"PERSONALITY", completeCrt);
                completeDo.merge(moduleDo);
            }

        }

        return completeDo;
    }

    /**
     * Marks staged rows that duplicate an existing record. A row is checked only if every mapped
     * unique column has a value; the records matching the first unique value are collected and
     * then filtered by each further value. When any record survives, the first one's entity id is
     * written into the row's SEID. For example, with unique columns LASTNAME and EMAIL, two stored
     * records may share the last name, but only the one that also has the same email survives. The
     * staged table is written back only when at least one duplicate was found, and the return
     * value says whether any was.
     */
    public boolean findDuplicateData(String importDataTable,String module,String entityMapString) throws Exception
    {
        long start = System.currentTimeMillis();
        HashMap moduleVsEMS = ImportDBService.parseEntityMapString(entityMapString);
        HashMap moduleVsMappings = findMappingsForUniqueColumns(module,entityMapString);
        DataObject importDataDo = persistanceHandle.get(importDataTable,(Criteria)null);
        DataObject resultsDo = persistanceHandle.constructDataObject();
        boolean duplicateExists = false;
        // getDBData consumes this iterator, so a fresh one is fetched below for the matching pass.
        Iterator importDataRows = importDataDo.getRows((String)importDataDo.getTableNames().get(0));
        DataObject dbData = getDBData(importDataRows,moduleVsMappings);
        int dupCount = 0;
        importDataRows = importDataDo.getRows((String)importDataDo.getTableNames().get(0));


        String entityTableName = CommonDBService.getEntityTableName(module);
        String primaryKey = CommonDBService.getPrimaryKeyFor(module);

        outterLoop:
        while(importDataRows != null && importDataRows.hasNext())
        {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(importDataTable);
            Row importDataRow = (Row) importDataRows.next();
            Object accId = null;
            List colMaps = (List)moduleVsEMS.get(module);
            String[] uniqueCols = getMandatoryColumns(module);
            String[] mappingForUniqueCols = (String[])moduleVsMappings.get(module);
            Object[] uniqueColValues = new Object[mappingForUniqueCols.length];
            // A null value means an empty or unconvertible cell; such a row cannot be matched and
            // is left without an SEID.
            for(int k = 0; k < mappingForUniqueCols.length; k++)
            {
                uniqueColValues[k] = getValue(importDataRow,mappingForUniqueCols[k],uniqueCols[k]);
                if(uniqueColValues[k] == null)
                {
                    continue outterLoop;
                }
            }

            List doList = new ArrayList();
            for(int k = 0; k < uniqueColValues.length; k++)
            {
                List tokens = ReportCustomizationUtil.parseString(uniqueCols[k], ":");
                String tableName = (String)tokens.get(0);
                String col = (String)tokens.get(1);

                Criteria crt = new Criteria(new Column(tableName, col), uniqueColValues[k],0,false);
                if(k == 0)
                {
                    // The first unique column picks the candidates from the preloaded records;
                    // getDataObject extracts each candidate's rows across all tables, so later
                    // columns are checked within that one record only.
                    Iterator dbIter = dbData.getRows(tableName, crt);
                    if(dbIter != null && dbIter.hasNext())
                    {
                        while(dbIter != null && dbIter.hasNext())
                        {
                            Row dbRow = (Row)dbIter.next();
                            DataObject dbDo = dbData.getDataObject(dbData.getTableNames(),dbRow);
                            doList.add(dbDo);
                        }
                    }
                    else
                    {
                        continue outterLoop;
                    }
                }
                else
                {
                    // Walks backwards so that removing a candidate does not shift the candidates
                    // not yet checked.
                    for(int i = doList.size()-1; i >= 0; i--)
                    {
                        DataObject dObj = (DataObject)doList.get(i);
                        Iterator dbIter = dObj.getRows(tableName, crt);
                        if(dbIter == null || !dbIter.hasNext())
                        {
                            doList.remove(dObj);
                        }
                    }
                    if(doList.size() == 0)
                    {
                        continue outterLoop;
                    }
                }
            }


            HashMap rowMap = null;

            if(doList.size() > 0)
            {
                dupCount++;
                rowMap = new HashMap();
                // Takes the first remaining candidate and keeps the first row of each of its
                // tables; only the entity table's primary key is used below.
                DataObject dObj = (DataObject)doList.get(0);
                List tables = dObj.getTableNames();
                for(int i = 0; i < tables.size(); i++)
                {
                    Iterator iter = dObj.getRows((String)tables.get(i));
                    if(iter != null && iter.hasNext())
                    {
                        Row newRow = (Row)iter.next();
                        rowMap.put(tables.get(i), newRow);
                    }
                }
                Long seId = null;
                Row entityRow =  (Row)rowMap.get(entityTableName);
                Object id = entityRow.get(primaryKey);
                if(!(id instanceof Long))
                {
                    seId = null;
                }
                seId = (Long)id;

                // The SEID set here is what getDBDataByPK and the "overwrite" branch of
                // dumpDataToDB later read.
                importDataRow.set("SEID", seId);
                importDataDo.updateRow(importDataRow);
                duplicateExists = true;
            }


        }
        // All SEID changes are written in a single update of the staged table.
        if(duplicateExists)
        {
            PersistenceCacheUtil.getNonCachePersistenceHandle().update(importDataDo);
        }
        logger.log(Level.FINEST,"Time taken to find duplicates: "+(System.currentTimeMillis()-start)+" millisecs");
        return duplicateExists;
    }

    /**
     * Loads the campaigns named in the sheet, for Leads and Potentials only. The entity map string
     * holds entries of the form "Table:COLUMN:mapping;", so the text between the search key and
     * the next ';' is the mapping. For example "CrmLeadDetails:CAMPAIGNID:3;" gives "3" and the
     * staged column "Crm_3". A mapping of "none" or a missing entry leaves campaignsDo null, so
     * validateCampaign returns null for every row.
     */
    private void getCampaignDo(String module,DataObject importDataDo,String entityMapString) throws Exception
    {

        String tableColumnStr = null;
        if(module.equals("Leads"))
        {
            tableColumnStr = "CrmLeadDetails"+":CAMPAIGNID:";
        }
        else if(module.equals("Potentials"))
        {
            tableColumnStr = "CrmPotential"+":CAMPAIGNID:";
        }
        if(tableColumnStr == null)
        {
            return;
        }
        int index = entityMapString.indexOf(tableColumnStr);
        if(index != -1)
        {

            String mappedColNum = entityMapString.substring(index+tableColumnStr.length(), entityMapString.indexOf(";",index));
            if(mappedColNum.equals("none"))
            {
                return;
            }
            Iterator importDataRows = importDataDo.getRows((String)importDataDo.getTableNames().get(0));

            // Integer.parseInt throws NumberFormatException if the mapping is neither "none" nor a
            // number, which aborts the import.
            String column = "Crm_" + Integer.parseInt(mappedColNum);
             Criteria rowCrt = formCriteria(importDataRows,column,"Campaigns");

             // Selects the name and id of present campaigns whose name is among the sheet's
             // distinct values, joining CrmSalesEntity on SEID to CAMPAIGNID.
             SelectQuery qry = (new SelectQueryImpl(new Table("CrmSalesEntity")));
             qry.addSelectColumn(new Column("CrmCampaign", "CAMPAIGNNAME"));
             qry.addSelectColumn(new Column("CrmCampaign", "CAMPAIGNID"));
             Join join = new Join("CrmSalesEntity","CrmCampaign", new String[]{"SEID"}, new String[]{"CAMPAIGNID"},2);
             qry.addJoin(join);
             Criteria crt =  new Criteria( new Column("CrmSalesEntity", "PRESENCE"),Boolean.TRUE,0 );
             rowCrt = rowCrt.and(crt);
             qry.setCriteria(rowCrt);
             campaignsDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
        }
    }

    /**
     * Loads the lookup data that fillEntityMap resolves names against: vendors for Products,
     * accounts for the module's account column, and, outside "myData" scope, logins for the owner
     * column. Each load uses the distinct values of the mapped staged column and keeps only
     * present entities, or logins of the CRM service id. A mapping of "none" or no entry leaves
     * the matching DataObject null.
     */
    private void getAccountsAndUsersDo(String module,DataObject importDataDo,String entityMapString) throws Exception
    {
        String tableColumnStr = null;
        if(module.equals("Contacts"))
        {
            tableColumnStr = "CrmContactDetails"+":ACCOUNTID:";
        }
        else if(module.equals("Potentials"))
        {
            tableColumnStr = "CrmPotential"+":ACCOUNTID:";
        }
        else if(module.equals("Accounts"))
        {
            tableColumnStr = "CrmAccount"+":PARENTACCOUNTID:";
        }
        else if(module.equals("Products"))
        {
            // Products resolve vendors, using the same entry parsing and query shape as the
            // account lookup below but against CrmVendors.
            tableColumnStr = "CrmProducts"+":VENDORID:";
            if(tableColumnStr != null)
            {
                int index = entityMapString.indexOf(tableColumnStr);
                if(index != -1)
                {
                    String mappedColNum1 = entityMapString.substring(index+tableColumnStr.length(), entityMapString.indexOf(";",index));
                    if(!mappedColNum1.equals("none"))
                    {
                        Iterator importDataRows = importDataDo.getRows((String)importDataDo.getTableNames().get(0));

                        String column = "Crm_" + Integer.parseInt(mappedColNum1);
                         Criteria rowCrt = formCriteria(importDataRows,column,"Vendors");
                         SelectQuery qry = (new SelectQueryImpl(new Table("CrmSalesEntity")));
                         qry.addSelectColumn(new Column("CrmVendors", "VENDORID"));
                         qry.addSelectColumn(new Column("CrmVendors", "VENDORNAME"));
                         Join join = new Join("CrmSalesEntity","CrmVendors", new String[]{"SEID"}, new String[]{"VENDORID"},2);
                         qry.addJoin(join);
                         Criteria crt =  new Criteria( new Column("CrmSalesEntity", "PRESENCE"),Boolean.TRUE,0 );
                         rowCrt = rowCrt.and(crt);
                         qry.setCriteria(rowCrt);
                         vendorsDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
                    }
                }
            }

        }

        if(tableColumnStr != null)
        {
            int index = entityMapString.indexOf(tableColumnStr);
            if(index != -1)
            {
                String mappedColNum = entityMapString.substring(index+tableColumnStr.length(), entityMapString.indexOf(";",index));
                if(!mappedColNum.equals("none"))
                {
                    Iterator importDataRows = importDataDo.getRows((String)importDataDo.getTableNames().get(0));

                    String column = "Crm_" + Integer.parseInt(mappedColNum);
                     Criteria rowCrt = formCriteria(importDataRows,column,"Accounts");
                     SelectQuery qry = (new SelectQueryImpl(new Table("CrmSalesEntity")));
                     qry.addSelectColumn(new Column("CrmAccount", "ACCOUNTID"));
                     qry.addSelectColumn(new Column("CrmAccount", "ACCOUNTNAME"));
                     Join join = new Join("CrmSalesEntity","CrmAccount", new String[]{"SEID"}, new String[]{"ACCOUNTID"},2);
                     qry.addJoin(join);
                     Criteria crt =  new Criteria( new Column("CrmSalesEntity", "PRESENCE"),Boolean.TRUE,0 );
                     rowCrt = rowCrt.and(crt);
                     qry.setCriteria(rowCrt);
                     accountsDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
                }
            }
        }
        // Owner names are only resolved when the scope is not "myData"; otherwise loginsDo stays
        // null and every record falls back to userID.
        if(!dataScope.equals("myData"))
        {
            tableColumnStr = "CrmSalesEntity"+":SMOWNERID:";
            int index = entityMapString.indexOf(tableColumnStr);
            if(index != -1)
            {
                String mappedColNum = entityMapString.substring(index+tableColumnStr.length(), entityMapString.indexOf(";",index));
                if(mappedColNum.equals("none"))
                {
                    return;
                }
                Iterator importDataRows = importDataDo.getRows((String)importDataDo.getTableNames().get(0));
                String column = "Crm_" + Integer.parseInt(mappedColNum);
                Criteria crt = formCriteria(importDataRows,column,"Users") ;
                // Limits the logins to accounts of the CRM service id returned by
                // AuthUtil.getServiceId, so same-named logins of other services are excluded.
                crt = crt.and(new Criteria(new Column("AaaAccount", "SERVICE_ID"),AuthUtil.getServiceId("AdventNetCRMSFA"),0));

                SelectQuery loginQry = (SelectQuery) (new SelectQueryImpl(new Table("AaaAccount")));
                loginQry.addSelectColumn(new Column("AaaLogin","*"));
                Join join = new Join("AaaAccount","AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"},2);
                loginQry.addJoin(join);
                loginQry.setCriteria(crt);
                loginsDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(loginQry);

            }
        }
    }

    /**
     * Reads the given staged column from every row into a set, so repeated names are queried once,
     * and builds one criteria comparing the lookup type's name column with those values. The type
     * must be "Users", "Accounts", "Campaigns" or "Vendors"; any other string returns null. An
     * empty cell puts null into the set.
     */
    private Criteria formCriteria(Iterator importDataRows,String column,String type) throws Exception
    {
        Criteria completeCrt = null;
        HashSet values = new HashSet();
        while(importDataRows != null && importDataRows.hasNext())
        {
            Row importDataRow = (Row) importDataRows.next();
            String val = (String)importDataRow.get(column);
            values.add(val);
        }
        Criteria rowCrt = null;
        if(type.equals("Users"))
        {
            rowCrt = new Criteria(new Column("AaaLogin", "NAME"), values.toArray(),8,false);
        }
        else if(type.equals("Accounts"))
        {
            rowCrt = new Criteria(new Column("CrmAccount", "ACCOUNTNAME"), values.toArray(),8,false);
        }
        else if(type.equals("Campaigns"))
        {
            rowCrt = new Criteria(new Column("CrmCampaign", "CAMPAIGNNAME"), values.toArray(),8,false);
        }
        else if(type.equals("Vendors"))
        {
            rowCrt = new Criteria(new Column("CrmVendors", "VENDORNAME"), values.toArray(),8,false);
        }
        return rowCrt;
    }

    /**
     * Writes the staged rows into the CRM. Each row is keyed by its row number and, with several
     * sheets, the sheet number, and the operations map picks what happens to it. A missing entry
     * or "clone" adds a new record, "skip" marks the row DUPLICATE, and "overwrite" refills the
     * record whose id findDuplicateData stored in SEID and updates it. Rows with an empty unique
     * value become IGNORED. New picklist values, full names, the new and changed records and then
     * the staged rows' statuses are saved at the end. Returns the number of accounts created along
     * the way.
     */
    public int dumpDataToDB(String importDataTable,String module,String entityMapString,HashMap operationsMap) throws Exception
    {
        long start = System.currentTimeMillis() ;
        HashMap moduleVsEMS = ImportDBService.parseEntityMapString(entityMapString);
        HashMap moduleVsMappings = findMappingsForUniqueColumns(module,entityMapString);
        DataObject importDataDo = persistanceHandle.get(importDataTable,(Criteria)null);
        DataObject newDataDo = persistanceHandle.constructDataObject();

        String[] uniqueCols = getMandatoryColumns(module);
        String[] mappingForUniqueCols = (String[])moduleVsMappings.get(module);

        Iterator importDataRows = importDataDo.getRows(importDataTable);
        // Loads the full records of every staged row that has an SEID, so the overwrite branch can
        // find them without further queries; this consumes the iterator, which is fetched again
        // below.
        DataObject dbData = getDBDataByPK(importDataRows,module);

        HashMap rowMap = null;

        // The lookup DataObjects must be loaded before the row loop, because the validate methods
        // only read them and return null or userID when they are not loaded.
        getAccountsAndUsersDo(module,importDataDo,entityMapString);
        getCampaignDo(module,importDataDo,entityMapString);

        importDataRows = importDataDo.getRows(importDataTable);
        int i =  -1;
        outterLoop:
        while(importDataRows != null && importDataRows.hasNext())
        {
            Row importDataRow = (Row) importDataRows.next();
            i++;
            Object accId = null;
            List colMaps = (List)moduleVsEMS.get(module);
            Long rowNum = (Long)importDataRow.get("ROWNUMBER");
            // The key is built from the digits of the row number followed by the sheet number,
            // e.g. row 12 on sheet 3 becomes 123, and it must match the keys of operationsMap.
            if(importDataRow.getColumns().contains("SHEETNUMBER"))
            {
                Long sheetNum = (Long)importDataRow.get("SHEETNUMBER");
                rowNum = Long.valueOf(rowNum + "" + sheetNum);
            }
            Object[] uniqueColValues = new Object[mappingForUniqueCols.length];
            for(int k = 0; k < mappingForUniqueCols.length; k++)
            {
                uniqueColValues[k] = getValue(importDataRow,mappingForUniqueCols[k],uniqueCols[k]);
                if(uniqueColValues[k] == null)
                {
                    importDataRow.set("IMPORTACTION", "IGNORED");
                    importDataDo.updateRow(importDataRow);
                    continue outterLoop;
                }
            }
            // An operation string other than the three handled here leaves IMPORTACTION unchanged,
            // and the row is only written back below.
            String operaion = (String)operationsMap.get(rowNum);
            if(operaion == null || operaion.equals("clone"))
            {
                // getRowMap returns a fresh set of rows for one new record, keyed by table name,
                // which fillEntityMap fills from the sheet.
                rowMap = ImportDBService.getRowMap(fieldDo,module,userID,importId);
                fillEntityMap(module,newDataDo,rowMap,colMaps,importDataRow,i+1,true);
                // A row that fillEntityMap marked IGNORED is not written.
                if("IGNORED".equals(importDataRow.get("IMPORTACTION")))
                {
                    importDataDo.updateRow(importDataRow);
                    continue;
                }
                Object[] rows = rowMap.values().toArray();
                addRowsToDO(newDataDo,rows,false);
                importDataRow.set("IMPORTACTION","ADDED");
            }
            else if(operaion.equals("skip"))
            {
                importDataRow.set("IMPORTACTION", "DUPLICATE"); //Duplicate Ignored
                importDataDo.updateRow(importDataRow);
                continue;
            }
            else if(operaion.equals("overwrite"))
            {
                Long dupRecId = (Long)importDataRow.get("SEID");
                // retrieveDuplicates merges the stored record's rows into newDataDo, so the
                // updateRow calls below change rows that newDataDo already holds.
                HashMap rowMaps = retrieveDuplicates(dbData,newDataDo,module,dupRecId);
                fillEntityMap(module,newDataDo,rowMaps,colMaps,importDataRow,i+1,true);
                Row seTable = (Row)rowMaps.get("CrmSalesEntity");
                // Only the entity's MODIFIEDTIME is refreshed; the other columns take the sheet
                // values that fillEntityMap just wrote.
                seTable.set("MODIFIEDTIME", new Timestamp(System.currentTimeMillis()));
                Object[] rows = rowMaps.values().toArray();
                addRowsToDO(newDataDo,rows,true);
                importDataRow.set("IMPORTACTION", "UPDATED");
            }
            importDataDo.updateRow(importDataRow);
        }

        // Each picklist field's collected values go to addValuesToPickListTable in one call; a
        // null result adds nothing to the save.
        Long[] enumFieldIds = (Long[])newComboValues.keySet().toArray(new Long[0]);
        for(int k = 0; k< enumFieldIds.length; k++)
        {
            Set newValues = (Set)newComboValues.get(enumFieldIds[k]);
            DataObject newValuesDo = ImportDBService.addValuesToPickListTable(enumFieldIds[k],new ArrayList(newValues));
            if(newValuesDo != null)
            {
                newDataDo.merge(newValuesDo);
            }
        }
        // Update the full name field of leads and contacts.
        ImportDBService.updateFullName(newDataDo);
        // The records are saved before the staged rows, whose IMPORTACTION values report what
        // happened to each.
        persistanceHandle.update(newDataDo);
        persistanceHandle.update(importDataDo);

        return accountsCreated;
    }

    /**
     * Fills the rows of one record from a staged row. Each column mapping is a (table, column,
     * sheet column) triple, and it applies only when rowMap holds a row for that table, which is
     * how the same mappings can also fill a new account or vendor. Picklist values are gathered,
     * names of parent accounts, accounts, vendors, campaigns and owners are turned into ids, and
     * everything else is converted by column type. When a required account or vendor cannot be
     * resolved, the row is marked IGNORED and the method returns at once, so later mappings, rule
     * assignment and lead source are not applied.
     */
    private void fillEntityMap(String module,DataObject fillDo,HashMap rowMap,List colMaps,Row importDataRow,int rowNo,boolean getFromExcel) throws Exception
    {
        for(int colMap = 0; colMap < colMaps.size(); colMap++)
        {
            String[] item = (String[])colMaps.get(colMap);
            String destTable = item[0];
            String destCol = item[1];
            String mappedCol = item[2];
            Row row = (Row)rowMap.get(destTable);
            if(row != null)
            {
                Long enumFieldId = ImportDBService.getEnumFieldId(fieldDo,destTable,destCol);
                if(enumFieldId != null)
                {
                    Object val = null;
                    if(getFromExcel)
                    {
                        val = getValue(importDataRow,mappedCol,destTable+":"+destCol);
                    }
                    // Every value of a picklist column is collected by its field id;
                    // addValuesToPickListTable later receives the whole set for that field.
                    if(val != null && newComboValues != null)
                    {
                        Set newValues = (Set)newComboValues.get(enumFieldId);
                        if(newValues == null)
                        {
                            newValues = new HashSet();
                            newComboValues.put(enumFieldId,newValues);
                        }
                        newValues.add(val);
                    }

                }
                Object defVal = null;
                // A parent account is optional: when it cannot be resolved, PARENTACCOUNTID is
                // left as the template set it and the row is still imported.
                if(getFromExcel && (destTable.equals("CrmAccount") && destCol.equals("PARENTACCOUNTID") && !mappedCol.equals("none")))
                {
                    Object accName = getValue(importDataRow,mappedCol);
                    defVal = validateAccount(module,fillDo,rowNo,accName,importDataRow,colMaps,true) ;
                    if(defVal != null)
                    {
                        setValue(row,destCol,defVal);
                    }
                }
                else if(getFromExcel && ((destTable.equals("CrmPotential") && destCol.equals("ACCOUNTID")) || 
                                     (destTable.equals("CrmContactDetails") && destCol.equals("ACCOUNTID") && !mappedCol.equals("none"))))
                {
                    Object accName = getValue(importDataRow,mappedCol);
                    defVal = validateAccount(module,fillDo,rowNo,accName,importDataRow,colMaps,true);
                    if(defVal == null) //Accounts not available. 
                    {
                        importDataRow.set("IMPORTACTION", "IGNORED"); //Record Ignored
                        return;
                    }                      
                    setValue(row,destCol,defVal);
                }
                else if(getFromExcel && (destTable.equals("CrmProducts") && destCol.equals("VENDORID") && !mappedCol.equals("none")))
                {
                    Object vendorName = getValue(importDataRow,mappedCol);
                    defVal = validateVendor(module,fillDo,rowNo,vendorName,importDataRow,colMaps,true) ;
                    if(defVal == null)
                    {
                        importDataRow.set("IMPORTACTION", "IGNORED"); //Record Ignored
                        return;
                    }
                    setValue(row,destCol,defVal);
                }
                else if(getFromExcel && ((destTable.equals("CrmLeadDetails") && destCol.equals("CAMPAIGNID")) || 
                                     (destTable.equals("CrmPotential") && destCol.equals("CAMPAIGNID") && !mappedCol.equals("none"))))
                {
                    Object campName = getValue(importDataRow,mappedCol);
                    defVal = validateCampaign(campName) ;
                    if(defVal != null)
                    {
                        setValue(row,destCol,defVal);
                    }
                }
                else
                {
                    if(getFromExcel)
                    {   boolean flag = false;
                        // Without a lead assignment rule the owner is the importing user unless an
                        // owner column is mapped, in which case validateOwner maps the login name
                        // to its USER_ID.
                        if(larId == null && destTable.equals("CrmSalesEntity") && destCol.equals("SMOWNERID"))
                        {
                            defVal = userID;
                            if(!mappedCol.equals("none"))
                            {
                                Object owner = getValue(importDataRow,mappedCol);
                                defVal = validateOwner(owner) ;
                            }
                            setValue(row,destCol,defVal);
                        }
                        else
                        {
                            // defVal is still null here, so an empty or unconvertible cell writes
                            // null into the column.
                            setValue(row,destTable,destCol,importDataRow,mappedCol,defVal);
                        }
                    }
                    // Runs for each LASTNAME mapping and uses the row's current FIRSTNAME; first
                    // name "X" and last name "Y" give "X Y", while a null or empty first name
                    // leaves the last name alone.
                    if( (module.equals("Leads") || module.equals("Contacts")) &&  destCol.equals("LASTNAME"))
                    {
                        String firstname = (String)row.get("FIRSTNAME");
                        String lastname = (String)row.get("LASTNAME");

                        if(firstname != null && !firstname.equals(""))
                        {
                            lastname = (firstname + " " + lastname) ;
                        }
                        row.set("FULLNAME",lastname);
                    }
                    // Runs for each CrmPotential mapping, so the forecast category follows the
                    // latest STAGE; the probability is taken from the stage map only when it is
                    // null or 0.
                    if(module.equals("Potentials") && destTable != null && destTable.equals("CrmPotential"))
                    {
                        String stage = (String)row.get("STAGE");
                        row.set("FORECASTCATEGORY", CommonDBService.getFcCategoryForStage(stage));
                        Integer prob = (Integer)row.get("PROBABILITY");
                        if((prob == null || prob.intValue() == 0) && stage != null && oppStageProbMap.get(stage) != null)
                        {
                            row.set("PROBABILITY",oppStageProbMap.get(stage));
                        }
                    }

                }
            }
        }

        // The record's rows are copied into a temporary DataObject so each rule's criteria (entry
        // position 5) can be tested against its CrmLeadDetails row. The first matching rule sets
        // the owner from entry position 4 and, when entry position 7 names a task, assigns that
        // task; the loop then stops, so later rules are not applied.
        if(larId != null )
        {
            List ruleEntries = LARUtil.getRuleEntries(larId);
            Object[] rows = rowMap.values().toArray();
            DataObject recordDo = persistanceHandle.constructDataObject();
            addRowsToDO(recordDo,rows,false);
            for(int i=0; i<ruleEntries.size(); i++)
            {
                Object[] ruleEntryData = (Object[])ruleEntries.get(i);
                TaskDetails taskDetails = null;
                if(ruleEntryData[7] != null)
                {
                    taskDetails = WorkFlowTaskUtil.getTaskDetails((Long)ruleEntryData[7],userID);
                }
                Iterator matches = recordDo.getRows("CrmLeadDetails",(Criteria)ruleEntryData[5]);
                if(matches != null && matches.hasNext())
                {
                    Row seRow = (Row)rowMap.get("CrmSalesEntity");
                    seRow.set("SMOWNERID",ruleEntryData[4]);
                    Row leadRow = (Row)matches.next();
                    if(taskDetails != null)
                    {
                        WorkFlowExecutor.assignTask(taskDetails,recordDo,userID,"Leads",fillDo);
                    }
                    break;
                }
            }
        }
        if(leadSource!=null)
        {
            Row leadDetailsRow = (Row)rowMap.get("CrmLeadDetails");
            String ls = (String)leadDetailsRow.get("LEADSOURCE");
            if(ls==null || !ls.equals(leadSource) )
            {
                leadDetailsRow.set("LEADSOURCE",leadSource);
            }
        }

    }

    /**
     * Reads the staged table with a criteria on SEID compared against null; SEID is the column
     * findDuplicateData fills with the matched record's id.
     */
    public static DataObject getDuplicateImportData(String importDataTable) throws Exception
    {
        Criteria crt = new Criteria(new Column(importDataTable, "SEID"),null,1);
        DataObject dupDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(importDataTable,crt);
        return dupDo;
    }

    /**
     * Reads every staged row and leaves the message text, built from the rows and the module list,
     * to ImportDBService.convertIntoTextMessage.
     */
    public static List getLogs(String importDataTable,List moduleList) throws Exception
    {
        DataObject summaryDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(importDataTable,(Criteria)null);
        List logList = ImportDBService.convertIntoTextMessage(summaryDo,moduleList);

        return logList;
    }

    /**
     * Builds a relative link to the entity's detail page, e.g. module "Leads" with id 42 gives
     * "leads", the platform's File.separator, then "ShowLeadsInfo.do?id=42". Returns null when the
     * primary key is not a Long.
     */
    private String getShowEntityInfoLink(HashMap rowMap,String module)
    {
        Row entityRow =  (Row)rowMap.get(CommonDBService.getEntityTableName(module));
        Object id = entityRow.get(CommonDBService.getPrimaryKeyFor(module));
        id = (id instanceof Long) ? (Long)id : null;
        if(id == null)
        {
            return null;
        }
        String link = module.toLowerCase()+File.separator+"Show"+module+"Info.do?id="+id;
        return link ;
    }

    /**
     * Same lookup as getShowEntityInfoLink; returns the primary key only when it is a Long,
     * otherwise null.
     */
    private Long getEntityId(HashMap rowMap,String module)
    {
        Row entityRow =  (Row)rowMap.get(CommonDBService.getEntityTableName(module));
        Object id = entityRow.get(CommonDBService.getPrimaryKeyFor(module));
        return (id instanceof Long) ? (Long)id : null;
    }

    /**
     * Lists the model's column names in column order.
     */
    private Vector getExcelColumns(DefaultTableModel originalModel)
    {
        Vector headers = new Vector();
        for(int i = 0; i < originalModel.getColumnCount(); i++)
        {
            headers.add(originalModel.getColumnName(i));
        }
        return headers;
    }

    /**
     * Header list for the staged rows: "Sheet No" and "Row No" when those columns exist, then each
     * mapped sheet column once, skipping "none". Modules come in the HashMap's key order, so
     * columns shared by several modules appear only at their first position.
     */
    private Vector getExcelColumns(Row anImportDataRow,HashMap moduleVsEMS)
    {
        Vector headers = new Vector();
        if(anImportDataRow.getColumns().contains("SHEETNUMBER"))
        {
            headers.add("Sheet No");
        }
        if(anImportDataRow.getColumns().contains("ROWNUMBER"))
        {
            headers.add("Row No");
        }
        Object[] modules = moduleVsEMS.keySet().toArray();
        for(int j=0;j<modules.length;j++)
        {
            String module = (String)modules[j];
            List colMaps = (List)moduleVsEMS.get(module);
            for(int i=0;i<colMaps.size();i++)
            {
                String[] arr = (String[])colMaps.get(i);
                if(!arr[2].equals("none") && !headers.contains(arr[2]))
                {
                    headers.add(arr[2]);
                }
            }
        }
        return headers;
    }

    /**
     * Returns the USER_ID of the first login whose NAME matches the owner value, and falls back to
     * the importing user when logins were not loaded or no name matches, so a record always gets
     * an owner.
     */
    private Object validateOwner(Object owner) throws Exception
    {
        Criteria crt = new Criteria(new Column("AaaLogin", "NAME"), owner,0,false);
        if(loginsDo == null)
        {
            return userID;
        }
        Iterator logins = loginsDo.getRows("AaaLogin", crt);
        if(logins != null && logins.hasNext())
        {
            Row aaaLoginRow = (Row)logins.next();
            return aaaLoginRow.get("USER_ID");
        }
        return userID;
    }


    /**
     * Returns the id of the first loaded campaign with this name, or null when campaigns were not
     * loaded or the name is unknown, in which case fillEntityMap leaves CAMPAIGNID unset.
     */
    private Object validateCampaign(Object campaignName) throws Exception
    {
        Criteria crt = new Criteria(new Column("CrmCampaign", "CAMPAIGNNAME"), campaignName,0,false);
        if(campaignsDo == null)
        {
            return null;
        }
        Iterator campaigns = campaignsDo.getRows("CrmCampaign", crt);
        if(campaigns != null && campaigns.hasNext())
        {
            Row campRow = (Row)campaigns.next();
            return campRow.get("CAMPAIGNID");
        }
        return null;
    }

    /**
     * Resolves an account name to its id from the preloaded accounts. If the name is not found and
     * createNew is set, builds a new account from the same spreadsheet row, adds it to validateDo
     * and to the preloaded accounts, so that later rows naming it find it, and counts it. Returns
     * null when the accounts were never loaded.
     */
    private Object validateAccount(String module,DataObject validateDo,int rowNo,Object accName,Row importDataRow,List colMaps,boolean createNew) throws Exception
    {
        Criteria crt = new Criteria(new Column("CrmAccount", "ACCOUNTNAME"), accName,0,false);
        if(accountsDo == null)
        {
            return null;
        }
        Iterator acc = accountsDo.getRows("CrmAccount", crt);
        if(acc != null && acc.hasNext())
        {
            Row accRow = (Row)acc.next();
            return accRow.get("ACCOUNTID");
        }
        else
        {
            if(createNew && accName != null)
            {
                if(accFieldDo == null)
                {
                    Criteria accFldCrt = new Criteria(new Column("CrmField", "TABID"),CommonDBService.getpcId("Accounts"),0);
                    accFieldDo  = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmField",accFldCrt);
                }
                HashMap accMap = ImportDBService.getRowMap(accFieldDo,"Accounts",userID,importId);
                Row accRow = (Row)accMap.get("CrmAccount");
                Row salerow = (Row)accMap.get("CrmSalesEntity");

                // The new account is filled from the same column mappings, so only those that
                // target account tables take effect. In an account import they are the child's
                // own, parent account among them, so a new parent gets only its name.
                fillEntityMap(module,validateDo,accMap,colMaps,importDataRow,rowNo,!module.equals("Accounts"));
                // The name is set after fillEntityMap, so no mapped column can overwrite it.
                accRow.set("ACCOUNTNAME",accName);
                addRowsToDO(validateDo,accMap.values().toArray(),false);
                accountsDo.addRow(accRow);
                accountsCreated++;
                return accRow.get("ACCOUNTID");
            }
        }
        return null;
    }

    /**
     * Mirrors validateAccount for vendors. It returns null when vendors were not loaded or the
     * name is null and unknown, and returns the id of a loaded vendor with this name. Otherwise it
     * builds a vendor from the Vendors field metadata, fills it from the sheet, sets its name,
     * adds its rows to validateDo and to vendorsDo so repeated names reuse it, and counts it in
     * vendorsCreated.
     */
    private Object validateVendor(String module,DataObject validateDo,int rowNo,Object vendorName,Row importDataRow,List colMaps,boolean createNew) throws Exception
    {
        Criteria crt = new Criteria(new Column("CrmVendors", "VENDORNAME"), vendorName,0,false);
        if(vendorsDo == null)
        {
            return null;
        }
        Iterator ven = vendorsDo.getRows("CrmVendors", crt);
        if(ven != null && ven.hasNext())
        {
            Row vendorRow = (Row)ven.next();
            return vendorRow.get("VENDORID");
        }
        else
        {
            if(createNew && vendorName != null)
            {
                if(vendorFieldDo == null)
                {
                    Criteria accFldCrt = new Criteria(new Column("CrmField", "TABID"),CommonDBService.getpcId("Vendors"),0);
                    vendorFieldDo  = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmField",accFldCrt);
                }
                HashMap vendorMap = ImportDBService.getRowMap(vendorFieldDo,"Vendors",userID,importId);
                Row vendorRow = (Row)vendorMap.get("CrmVendors");
                Row salerow = (Row)vendorMap.get("CrmSalesEntity");

                fillEntityMap(module,validateDo,vendorMap,colMaps,importDataRow,rowNo,true);
                vendorRow.set("VENDORNAME",vendorName);
                addRowsToDO(validateDo,vendorMap.values().toArray(),false);
                vendorsDo.addRow(vendorRow);
                vendorsCreated++;
                return vendorRow.get("VENDORID");
            }
        }
        return null;
    }

    /**
     * update selects updateRow for rows that already belong to the DataObject, as in the overwrite
     * branch, and addRow for rows of a new record.
     */
    private void addRowsToDO(DataObject completeDO,Object[] rows,boolean update) throws Exception
    {
        for(int r = 0; r < rows.length; r++)
        {
            if(!update)
            {
                completeDO.addRow((Row)rows[r]);
            }
            else
            {  
                completeDO.updateRow((Row)rows[r]);
            }
        }
    }

    //getValue method with parameter to determine datetype of CF.
    private Object getValue(Row row,String mappedColName,String uniqueCol) throws Exception
    {
        String val = getValue(row,mappedColName);
        try
        {
            List tokens = ReportCustomizationUtil.parseString(uniqueCol, ":");
            // uiType stays at its default unless the table is a custom field table, named with the
            // suffix "CF", and fieldDo holds that column's CrmField row.
            int uiType=2;
            if((((String)tokens.get(0)).endsWith("CF")))
            {
                Criteria crt = new Criteria(new Column("CrmField", "TABLENAME"),(String)tokens.get(0),0 );
                crt = crt.and(new Criteria(new Column("CrmField", "COLUMNNAME"),(String)tokens.get(1),0 )) ;
                Iterator iter = fieldDo.getRows("CrmField",crt);
                if(iter != null && iter.hasNext() )
                {
                    Row fieldRow = (Row)iter.next();
                    uiType = (Integer)fieldRow.get("UITYPE");
                }
            }
            // Column metadata decides truncation and conversion; if the table or column has no
            // definition, the resulting exception ends up in the outer catch and the value becomes
            // null.
            TableDefinition tDef = MetaDataUtil.getTableDefinitionByName((String)tokens.get(0));
            ColumnDefinition colDef = tDef.getColumnDefinitionByName((String)tokens.get(1));

            String dataType = colDef.getDataType();
            int maxLength = colDef.getMaxLength();
            // An empty cell returns null before any conversion.
            if(val == null)
            {
                return val;
            }
            else if(val != null && maxLength != 0)
            {
                if(val.length() > maxLength )
                {
                    val = val.substring(0,maxLength);
                }
            }
            // Custom fields with this UITYPE are kept as text, rewritten from month/day/year to
            // year-month-day; text that does not parse gives null.
            if((((String)tokens.get(0)).endsWith("CF")) &&  uiType == 24 )
            {
                try
                {
                    Date dt = new SimpleDateFormat("MM/dd/yyyy").parse(val);
                    val = new SimpleDateFormat("yyyy-MM-dd").format(dt);
                    return val;
                }
                catch(Exception e)
                {
                    logger.log(Level.FINER,"Custom Date parsing error.");
                    return null;
                }
            }

            // Whole-number columns parse through Double, so "12.0" gives 12 and "12.7" gives 12,
            // since longValue and intValue drop the fraction. Non-numeric text throws
            // NumberFormatException, which the outer catch turns into null.
            if(dataType.equals("BIGINT"))
            {
                return new Long(Double.valueOf(val).longValue());
            }
            else if(dataType.equals("INTEGER"))
            {
                return new Integer(Double.valueOf(val).intValue());
            }
            else if(dataType.equals("FLOAT"))
            {
                return Float.valueOf(val);
            }
            else if(dataType.equals("BOOLEAN"))
            {
                // Boolean.valueOf gives true only for "true" in any letter case; every other text
                // becomes false rather than null.
                return Boolean.valueOf(val);
            }
            else if(dataType.equals("DOUBLE"))
            {
                return Double.valueOf(val);
            }
            else if(dataType.equals("DATE"))
            {
                try
                {
                    DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                    // Non-lenient parsing rejects impossible dates such as month 13, which then
                    // give null instead of rolling over.
                    df.setLenient(false);
                    Date dt = df.parse(val);
                    return new java.sql.Date(dt.getTime());
                }
                catch(Exception e)
                {
                    logger.log(Level.FINER,"Date parsing error.");
                    return null;
                }
            }
            else if(!dataType.equals("DATETIME"))
            {
                try
                {
                    // Non-date text columns drop the zero decimals of a whole number, so a
                    // spreadsheet cell read as "12.0" is stored as "12"; any other text, leading
                    // zeros, fractions and long digit strings included, is kept unchanged.
                    if(val.matches("[-+]?\\d+\\.0+"))
                    {
                        val = val.substring(0, val.indexOf('.'));
                    }
                    return val;
                }
                catch(Exception e)
                {
                    return val;
                }
            }
            else
            {
                try
                {
                    // DATETIME text must begin with month/day/year followed by hours and minutes;
                    // anything else gives null.
                    Date dt = new SimpleDateFormat("MM/dd/yyyy HH:mm").parse(val);
                    return new Timestamp(dt.getTime());
                }
                catch(Exception e)
                {
                    logger.log(Level.FINER,"DateTime  parsing error.");
                    return null;
                }
            }
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * A mapping of "none" marks an unmapped column. Otherwise the staged column is named "Crm_"
     * plus the mapping with spaces turned into underscores, e.g. "Last Name" becomes
     * "Crm_Last_Name". The text is trimmed, and whitespace-only text becomes null.
     */
    private String getValue(Row row, String colName)
    {
        if(colName.equals("none"))
        {
            return null;
        }
        String importDataCol = "Crm_"+colName.replace(' ','_');
        String val = (String)row.get(importDataCol);
        if(val != null && val instanceof String)
        {
            val = val.trim();
            if(val.length() == 0)
            {
                val = null;
            }
        }
        return val;
    }

    /**
     * Writes the value converted by column type, or defVal when the cell is empty or cannot be
     * converted.
     */
    private void setValue(Row sa,String tableName,String columnName,Row importDataRow,String excelColumn,Object defVal) throws Exception
    {
        Object val = getValue(importDataRow, excelColumn,tableName+":"+columnName);
        val = (val==null) ? defVal : val;
        sa.set(columnName, val);
    }
    private void setValue(Row sa,String columnName,Object val)
    {
        sa.set(columnName, val);
    }

    /**
     * Finds the CrmSalesEntity row with this SEID among the preloaded records and extracts that
     * record's rows in all tables. It merges them into resultDo when one is given and returns the
     * first row of each table, keyed by table name. Returns null when the id is not among the
     * preloaded records.
     */
    private HashMap retrieveDuplicates(DataObject dataDo,DataObject resultDo,String module,Long dupRecId) throws Exception
    {
        Criteria crt = new Criteria(new Column("CrmSalesEntity", "SEID"),dupRecId,0);
        Iterator row = dataDo.getRows("CrmSalesEntity", crt);
        if(row != null && row.hasNext())
        {
            DataObject dupDo = dataDo.getDataObject(dataDo.getTableNames(),(Row)row.next());
            if(resultDo != null)
            {
                resultDo.merge(dupDo);
            }
            if(!dupDo.isEmpty())
            {
                HashMap rowMap = new HashMap();
                List tables = dupDo.getTableNames();
                for(int i = 0; i < tables.size(); i++)
                {
                    Iterator iter = dupDo.getRows((String)tables.get(i));
                    if(iter != null && iter.hasNext())
                    {
                        Row newRow = (Row)iter.next();
                        rowMap.put(tables.get(i), newRow);
                    }
                }
                return rowMap;
            }
        }
        return null;
    }

    /**
     * Queries the database directly for present records whose unique columns all equal the given
     * values, merges them into resultDo when one is given, and returns the first row of each
     * table, or null when nothing matches. uniqueColValues is read by the position of each unique
     * column, so it needs at least as many entries as there are unique columns.
     */
    private HashMap retrieveDuplicates(DataObject resultDo,String module,DataObject completeDo,Object[] uniqueColValues,Object accId) throws Exception
    {
        String entityTableName = CommonDBService.getEntityTableName(module);
        String[] cols = getMandatoryColumns(module);
        Criteria crt = null;
        for(int i = 0; i < cols.length; i++)
        {
            List tokens = ReportCustomizationUtil.parseString(cols[i], ":");
            String tableName = (String)tokens.get(0);
            String col = (String)tokens.get(1);
            if(crt == null)
            {
                crt = new Criteria(new Column(tableName, col), uniqueColValues[i],0,false);
            }
            else
            {
                crt = crt.and(new Criteria(new Column(tableName, col), uniqueColValues[i],0,false));
            }
        }
        if(crt != null)
        {
            crt = crt.and( new Criteria(new Column("CrmSalesEntity", "PRESENCE"),Boolean.TRUE,0) );
        }
        else
        {
            crt =  new Criteria(new Column("CrmSalesEntity", "PRESENCE"),Boolean.TRUE,0) ;
        }

        DataObject dupDo = PersistenceCacheUtil.getNonCachePersistenceHandle().getForPersonality(module.toUpperCase()+"PERSONALITY",crt);
        if(resultDo != null)
        {
            resultDo.merge(dupDo);
        }
        if(!dupDo.isEmpty())
        {
            HashMap rowMap = new HashMap();
            List tables = dupDo.getTableNames();
            for(int i = 0; i < tables.size(); i++)
            {
                Iterator iter = dupDo.getRows((String)tables.get(i));
                if(iter != null && iter.hasNext())
                {
                    Row newRow = (Row)iter.next();
                    rowMap.put(tables.get(i), newRow);
                }
            }
            return rowMap;
        }
        return null;
    }

    /**
     * For each unique column "Table:COLUMN", takes the text after "Table:COLUMN:" up to the next
     * ';' in the entity map string. For example "CrmLeadDetails:LASTNAME:Last Name;" yields "Last
     * Name". Unique columns with no entry are left out, so the array can be shorter than the
     * unique column list. The result is stored under the given module only.
     */
    private HashMap findMappingsForUniqueColumns(String module,String entityMapString) throws Exception
    {
        HashMap moduleVsMappings = new HashMap();
        String[] uniqueCols =  getMandatoryColumns(module);
        List mappings = new ArrayList();
        for(int i=0; i < uniqueCols.length; i++)
        {
            String searchStr = uniqueCols[i]+":";
            int index = entityMapString.indexOf(searchStr);
            if(index != -1)
            {
                int endIndex = entityMapString.indexOf(';', index);
                mappings.add(entityMapString.substring(index+searchStr.length(), endIndex));
            }
        }
        moduleVsMappings.put(module,mappings.toArray(new String[0]));
        return moduleVsMappings;
    }

    /**
     * Queries ImportDBService.getUniqueColumns once per module and reuses the cached array
     * afterwards; a null result is cached as null and therefore fetched again on the next call.
     */
    private String[] getMandatoryColumns(String module) throws Exception
    {
        String[] mandatoryCols =  (String[])moduleVsMandatoryFields.get(module);
        if(mandatoryCols == null)
        {
            mandatoryCols = ImportDBService.getUniqueColumns(module);
            moduleVsMandatoryFields.put(module,mandatoryCols);
        }
        return mandatoryCols ;
    }
}
