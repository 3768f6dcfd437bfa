/*
 * Imports rows from a spreadsheet staging table into the CRM tables of one module. The constructor
 * loads the module's CrmField rows, every CrmUserMappings row and, for Potentials, a
 * stage-to-probability map. dumpDataToDB walks each staged row, checks the module's unique
 * columns, and builds per-table rows through fillEntityMap, which converts cell text with
 * getValue. It then records ADDED, DUPLICATE or IGNORED in IMPORTACTION. Picklist values collected
 * during filling are added after the row loop, before one batch update of the new data and the
 * staged rows. Afterwards Accounts get a pass that links parent accounts, and Attachments get
 * their files written.
 */
package com.adventnet.crm.common.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.reports.util.ReportCustomizationUtil;
import com.adventnet.crm.security.util.SecurityUtil;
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

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.struts.upload.FormFile;

public class DataMigrator {
    private Long userID;
    /**
     * Import run id, passed into each row map and used to limit the parent-account lookup to this
     * run's CrmIdMappings rows.
     */
    private Long importId;
    private static Logger logger = Logger.getLogger(ImportDBHelper.class.getName());

    /**
     * Lite handle used to read the staging table and write the batched results; user, mapping and
     * account-link writes go through the non-cache handle instead.
     */
    private Persistence persistanceHandle;
    /**
     * Enum field id mapped to the Set of converted values seen for that picklist column;
     * fillEntityMap fills it and dumpDataToDB sends it to the picklist table after the row loop.
     */
    private HashMap newComboValues = new HashMap();
    /**
     * Per-instance cache of ImportDBService.getUniqueColumns results, keyed by module name and
     * filled lazily by getMandatoryColumns.
     */
    private HashMap moduleVsMandatoryFields = new HashMap();
    /**
     * CrmField rows for the module's tab; used to find picklist field ids and the UITYPE of
     * custom-field columns.
     */
    private DataObject fieldDo;
    /**
     * Snapshot of all CrmUserMappings taken at construction; owner, creator and modifier
     * identifiers are resolved against this snapshot, not against fresh queries.
     */
    private DataObject userMapDo;
    /**
     * Stage name mapped to default probability; assigned only for Potentials and read only in the
     * Potentials branch of fillEntityMap.
     */
    private HashMap oppStageProbMap;

    /**
     * To initialize the common class
     * @param module
     * @param userID
     * @param importId
     * @throws Exception
     */
    public DataMigrator(String module, Long userID, Long importId) throws Exception {
        this.userID = userID;
        this.importId = importId;
        // Only the Potentials module needs stage probabilities, so other modules leave the map
        // null.
        if(module.equals("Potentials")) {
            this.oppStageProbMap = CommonDBService.getOppStagePropMap();
        }
        if(this.fieldDo == null) {
            // Selects the CrmField rows whose TABID matches the id CommonDBService.getpcId returns
            // for the module, read without the cache.
            Criteria crt = new Criteria(new Column("CrmField", "TABID"), CommonDBService.getpcId(module), 0);
            this.fieldDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmField", crt);
        }
        // A null criteria loads every user mapping row.
        this.userMapDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmUserMappings", (Criteria)null);
        persistanceHandle = PersistenceCacheUtil.getPersistenceLiteHandle();
    }

    /**
     *  Puts whatever data is present in the import data table into a new data object and persists it.
     * @param importDataTable
     * @param module
     * @param entityMapString
     * @param operationsMap
     * @param attachmentLocation
     * @param reqdUrl
     * @throws Exception
     */
    public boolean dumpDataToDB(String importDataTable, String module, String entityMapString, HashMap operationsMap, FormFile attachmentLocation, String reqdUrl) throws Exception {
        long start = System.currentTimeMillis();
        // Every &, <, >, double quote and single quote is replaced, so the address cannot end the
        // href attribute early; it reaches the login confirmation mail as the $URL property.
        String escapedUrl = escapeHtml(reqdUrl);
        reqdUrl = "<a href='"+escapedUrl+"' target=_blank>"+escapedUrl+"</a>"; 
        // Parsed entity map: module mapped to a List of String[] entries holding target table,
        // target column and sheet column, in that order.
        HashMap moduleVsEMS = ImportDBService.parseEntityMapString(entityMapString);
            // Holds the sheet column for each unique column in the same order as
            // getMandatoryColumns, so index k pairs uniqueCols[k] with mappingForUniqueCols[k].
            HashMap moduleVsMappings = findMappingsForUniqueColumns(module, entityMapString);
            DataObject importDataDo = persistanceHandle.get(importDataTable, (Criteria)null);
            // Gathers the rows of every added record so they can be persisted in one update after
            // the loop; the Users path replaces it after each user.
            DataObject newDataDo = persistanceHandle.constructDataObject();
            String[] uniqueCols = getMandatoryColumns(module);
            String[] mappingForUniqueCols = (String[])moduleVsMappings.get(module);
            Iterator importDataRows = importDataDo.getRows(importDataTable);
            // Zero-based count of staged rows visited; fillEntityMap receives it as i+1.
            int i = -1;
            // Label lets the inner unique-column loop skip straight to the next staged row.
            rowLoop:
            while(importDataRows != null && importDataRows.hasNext()) {
                Row importDataRow = (Row)importDataRows.next();
                i = i+1;
                List colMaps = (List)moduleVsEMS.get(module);
                Long rowNum = (Long)importDataRow.get("ROWNUMBER");
                // When the sheet has several tabs, the operations key concatenates the digits: row
                // 12 on sheet 3 becomes 123.
                if(importDataRow.getColumns().contains("SHEETNUMBER")) {
                    Long sheetNum = (Long)importDataRow.get("SHEETNUMBER");
                    rowNum = Long.valueOf(rowNum+""+sheetNum);
                }
                Object[] uniqueColValues = new Object[mappingForUniqueCols.length];
                for(int k=0; k<mappingForUniqueCols.length; k++) {
                    // getValue returns null for a blank cell, an unmapped column or a conversion
                    // failure, so any of these makes the row IGNORED.
                    uniqueColValues[k] = getValue(importDataRow, mappingForUniqueCols[k], uniqueCols[k]);
                    if(uniqueColValues[k]==null){
                        importDataRow.set("IMPORTACTION", "IGNORED");
                        // The row is updated here because the continue skips the updateRow at the
                        // bottom of the loop.
                        importDataDo.updateRow(importDataRow);
                        continue rowLoop;
                    }
                }
                // Null or "clone" means add; any other operation leaves IMPORTACTION as it is, and
                // the row is still written back at the end of the loop.
                String operaion = (String)operationsMap.get(rowNum);
                //Only Add is implemented. Clone means Add.
                if(operaion == null || operaion.equals("clone")) {
                    // A fresh map of table name to new Row is built for each staged row, so no
                    // values carry over between rows.
                    HashMap rowMap = ImportDBService.getRowMap(this.fieldDo, module, userID, importId);
                    // When fillEntityMap returns false it has already marked the row IGNORED, and
                    // that status is saved by the updateRow after this branch.
                    boolean success = fillEntityMap(module, newDataDo, rowMap, colMaps, importDataRow, i+1, true);
                    if(success) {
                    // Each user is created on its own through AuthUtil instead of joining the
                    // batch update.
                    if(module.equals("Users")) {
                        Row userRow = (Row)rowMap.get("AaaUser");
                        // First "John" and last "Doe" give "John " and then "John  Doe"; only a
                        // last name "Doe" gives " Doe".
                        String fullName = userRow.get("FIRST_NAME")==null?"":(String)userRow.get("FIRST_NAME")+" ";
                        fullName = userRow.get("LAST_NAME")==null?fullName:fullName+" "+(String)userRow.get("LAST_NAME");
                        Row loginRow = (Row)rowMap.get("AaaLogin");
                        String loginName = (String)loginRow.get("NAME");
                        Row passwdRow = (Row)rowMap.get("AaaPassword");
                        // The generated password is stored on the AaaPassword row and also sent in
                        // the confirmation mail.
                        String password = SecurityUtil.genPasswd();
                        passwdRow.set("PASSWORD", password);
                        Row cntInfoRow = (Row)rowMap.get("AaaContactInfo");
                        String email = (String)cntInfoRow.get("EMAILID");
                        Object[] rows = rowMap.values().toArray();
                        addRowsToDO(newDataDo, rows, false);
                        // A login name that already resolves to a user id turns this row into a
                        // duplicate instead of a new account.
                        Long row_user_id = PersistenceCacheUtil.getUserIdfromName(loginName);
                        try {
                            if(row_user_id == null) {
                                AuthUtil.createUserAccount(newDataDo);
                                importDataRow.set("IMPORTACTION", "ADDED");
                                Properties props = new Properties();
                                props.setProperty("\\$USERID", loginName);
                                props.setProperty("\\$PASSWORD", password);
                                props.setProperty("\\$NAME", fullName);
                                props.setProperty("\\$QUESTION", "What is your pet name?");
                                props.setProperty("\\$ANSWER", userRow.get("LAST_NAME")==null?"":(String)userRow.get("LAST_NAME"));
                                props.setProperty("\\$URL", reqdUrl);
                                // The mail template comes from the template.new.user system
                                // property.
                                String template = System.getProperty("template.new.user");
                                String fromAddress = "registration@northwind.example";
                                SecurityUtil.sendLoginConfirmation("Northwind Account Confirmation", template, fromAddress, email, props);
                            } else {
                                // For an existing user with no CRM mapping yet, the mapping rows
                                // built for this sheet row are repointed to that user's id and
                                // added directly.
                                if(!CommonDBService.userMappingExists(row_user_id))
                                {
                                    Iterator mappingIter = newDataDo.getRows("CrmUserMappings");
                                    DataObject userMappingDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                                    while(mappingIter!=null && mappingIter.hasNext()) {
                                        Row userMappingRow = (Row) mappingIter.next();
                                        userMappingRow.set("USER_ID", row_user_id);
                                        userMappingDo.addRow(userMappingRow);
                                    }
                                    PersistenceCacheUtil.getNonCachePersistenceHandle().add(userMappingDo);
                                }
                                importDataRow.set("IMPORTACTION", "DUPLICATE");
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            importDataRow.set("IMPORTACTION", "IGNORED");
                        }
                    // Starts the next user from an empty data object, so user rows are not part of
                    // the final batch update.
                    newDataDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                    } else {
                        if(module.equals("Tasks") || module.equals("Events")) {
                            Row cntActRelRow = (Row)rowMap.get("CrmCntActivityRel");
                            // An activity without a contact is still added, but its contact
                            // relation row is dropped.
                            if(cntActRelRow.get("CONTACTID") == null) {
                                rowMap.remove("CrmCntActivityRel");
                            }
                        } else if(module.equals("Competitors")) {
                            Row potCompRelRow = (Row)rowMap.get("CrmPotCompetitorRel");
                            if(potCompRelRow.get("POTENTIALID") == null) {
                                importDataRow.set("IMPORTACTION", "IGNORED");
                                importDataDo.updateRow(importDataRow);
                                // This continue applies to the row loop, so the IGNORED status is
                                // saved just above.
                                continue;
                            }    
                        } else if(module.equals("Notes")) {
                            Row seNotesRow = (Row)rowMap.get("CrmSalesEntityNotes");
                            if(seNotesRow.get("SEID") == null){
                                importDataRow.set("IMPORTACTION", "IGNORED");
                                importDataDo.updateRow(importDataRow);
                                continue;
                            }
                        } else if(module.equals("Attachments")){
                            Row seAttachRel = (Row)rowMap.get("CrmSeAttachmentsRel");
                            if(seAttachRel.get("SEID")==null) {
                                importDataRow.set("IMPORTACTION", "IGNORED");
                                importDataDo.updateRow(importDataRow);
                                continue;
                            }
                        }
                        Object[] rows = rowMap.values().toArray();
                        addRowsToDO(newDataDo, rows, false);
                        importDataRow.set("IMPORTACTION", "ADDED");
                    }
                    }
                }
                importDataDo.updateRow(importDataRow);
            }

            // After all rows are filled, each picklist's new values are handed to ImportDBService,
            // and any returned rows are merged so they are saved with the records in the same
            // update.
            Long enumFieldIds[] = (Long[])newComboValues.keySet().toArray(new Long[0]);
            for(int k=0; k<enumFieldIds.length; k++){
                Set newValues = (Set)newComboValues.get(enumFieldIds[k]);
                DataObject newValuesDo = ImportDBService.addValuesToPickListTable(enumFieldIds[k], new ArrayList(newValues));
                if(newValuesDo != null) {
                    newDataDo.merge(newValuesDo);
                }
            }
            ImportDBService.updateFullName(newDataDo);
            // New records are persisted before the staged rows, and the returned object carries
            // the stored rows that dumpFileStore reads.
            newDataDo = persistanceHandle.update(newDataDo);
            importDataDo = persistanceHandle.update(importDataDo);
            if(module.equals("Attachments")) {
                dumpFileStore(newDataDo, attachmentLocation);
            }
            
            // Parent links are set only after the accounts are stored, because both child and
            // parent must already have CrmIdMappings rows with SEIDs.
            if(module.equals("Accounts")) {
                    String parentAccKey = "CrmAccount:PARENTACCOUNTID:";
                    int index = entityMapString.indexOf(parentAccKey);
                    if(index!=-1){
                        int endIndex = entityMapString.indexOf(';', index);
                        // Takes the text after the key up to the next ';':
                        // "CrmAccount:PARENTACCOUNTID:Parent Id;" yields the sheet column "Parent
                        // Id".
                        String parentAccMapping = entityMapString.substring(index+parentAccKey.length(), endIndex);
                        String accIdKey = "CrmIdMappings:IDENTIFIER:";
                        index = entityMapString.indexOf(accIdKey);
                        endIndex = entityMapString.indexOf(';', index);
                        String accIdMapping = entityMapString.substring(index+accIdKey.length(), endIndex);
                        DataObject accDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                        // Walks all staged rows again, including ignored ones; a row whose
                        // identifiers find no mapping is simply skipped.
                        importDataRows = importDataDo.getRows(importDataTable);
                        // Link each imported account to its parent account by their identifiers
                        while(importDataRows != null && importDataRows.hasNext()) {
                            Row importDataRow = (Row)importDataRows.next();
                            String accId = getValue(importDataRow, accIdMapping);
                            String parentId = getValue(importDataRow, parentAccMapping);
                            if(accId!=null && parentId!=null){
                                // One query fetches the id mappings of both child and parent for
                                // this import, joined to their sales entity and account rows.
                                SelectQuery qry = new SelectQueryImpl(new Table("CrmIdMappings")); 
                                qry.addSelectColumn(new Column(null, "*"));
                                Criteria accCrt = new Criteria(new Column("CrmIdMappings", "IDENTIFIER"), accId, 0);
                                Criteria parentCrt = new Criteria(new Column("CrmIdMappings", "IDENTIFIER"), parentId, 0);
                                Criteria crt = accCrt.or(parentCrt);
                                crt = crt.and(new Criteria(new Column("CrmIdMappings", "IMPORTID"), importId, 0));
                                qry.setCriteria(crt);
                                Join join = new Join("CrmIdMappings", "CrmSalesEntity", new String[]{"SEID"}, new String[]{"SEID"}, 1);
                                qry.addJoin(join);
                                join = new Join("CrmSalesEntity", "CrmAccount", new String[]{"SEID"}, new String[]{"ACCOUNTID"}, 1);
                                qry.addJoin(join);
                                DataObject accObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
                                // The fetched rows are split by the same criteria into the
                                // parent's mapping and the child's mapping.
                                Iterator parentAccRows = accObj.getRows("CrmIdMappings", parentCrt);
                                if(parentAccRows!=null && parentAccRows.hasNext()) {
                                    Row parentIdMapRow = (Row)parentAccRows.next();
                                    Row seRow = accObj.getFirstRow("CrmSalesEntity", parentIdMapRow);
                                    Row parentAccRow = accObj.getFirstRow("CrmAccount", seRow);
                                    Iterator accRows = accObj.getRows("CrmIdMappings", accCrt);
                                    if(accRows!=null && accRows.hasNext()) {
                                        Row accIdMapRow = (Row)accRows.next();
                                        seRow = accObj.getFirstRow("CrmSalesEntity", accIdMapRow);
                                        Row accRow = accObj.getFirstRow("CrmAccount", seRow);
                                        accRow.set("PARENTACCOUNTID", parentAccRow.get("ACCOUNTID"));
                                        accObj.updateRow(accRow);
                                        // Linked accounts are merged into accDo, so they are
                                        // written in one update after the loop.
                                        accDo.merge(accObj);
                                    }
                                }
                            }
                        }
                        if(!accDo.isEmpty()) {
                            PersistenceCacheUtil.getNonCachePersistenceHandle().update(accDo);
                        }
                    }
            }
        // Logs the elapsed milliseconds at FINER level.
        logger.log(Level.FINER, "Time taken to import: "+(System.currentTimeMillis()-start));
        return true;
    }
    /**
     * To fill the MO's with data from spreadsheet
     * @param module tab-name
     * @param fillDo Data object to which data should be filled
     * @param rowMap data object row map
     * @param colMaps list of entity mapping values
     * @param importDataRow the row from which  data should be fetched
     * @param rowNo row identifier
     * @param getFromExcel to know where function is called from - from user importing or from import now
     * @return boolean indicating whether row is complete
     * @throws Exception
     */
    private boolean fillEntityMap(String module, DataObject fillDo, HashMap rowMap, List colMaps, Row importDataRow, int rowNo, boolean getFromExcel) throws Exception {
        // Dropping the last character gives the entity name, so "Accounts" yields "Account" and
        // ACCOUNTID counts as the record's own id, not a reference.
        String entity = module.substring(0, module.length()-1);
        for(int colMap=0;colMap<colMaps.size();colMap++) {
            String item[] = (String[])colMaps.get(colMap);
            String destTable = item[0];
            String destCol = item[1];
            String mappedCol = item[2];
            // The record's identifier is required; without it the row is IGNORED and false is
            // returned, and the caller discards the partly filled map.
            if(destTable.equals("CrmIdMappings")) {
                Row idMapRow = (Row)rowMap.get("CrmIdMappings");
                Object identifier = getValue(importDataRow, mappedCol);
                if(identifier == null) {                    
                    importDataRow.set("IMPORTACTION", "IGNORED");
                    return false;
                }
                idMapRow.set("IDENTIFIER", identifier);
            }
            else if(destTable.equals("CrmUserMappings")) {
                Row userMapRow = (Row)rowMap.get("CrmUserMappings");
                Object identifier = getValue(importDataRow, mappedCol);
                if(identifier == null) {                    
                    importDataRow.set("IMPORTACTION", "IGNORED");
                    return false;
                }
                userMapRow.set("IDENTIFIER", identifier);
            }
            else {
                // Mapped columns whose table has no row in the map are skipped.
                Row row = (Row)rowMap.get(destTable);
                if(row != null) {
                    // Reference columns are resolved through the id or user mappings
                    if((!destCol.equals("EMAILID") && (destCol.endsWith("MODIFIEDBY") || (destCol.endsWith("ID") && !destCol.equals(entity+"ID")) ))) {
                        Object identifier = getValue(importDataRow, mappedCol);
                        // A competitor relation needs its potential, and a potential needs its
                        // account; otherwise the whole row is ignored.
                        if((destTable.equals("CrmPotCompetitorRel") && destCol.equals("POTENTIALID") && identifier==null) || 
                            (destTable.equals("CrmPotential") && destCol.equals("ACCOUNTID") && identifier==null)) {
                            importDataRow.set("IMPORTACTION", "IGNORED");
                            return false;
                        }
                        //identifier can be null to ignore one to many table entries.
                        if(identifier != null) {
                            Iterator ids = null;
                            // Owner, creator and modifier columns resolve through the cached user
                            // mappings to USER_ID; other references query CrmIdMappings for an
                            // SEID. The first match is used, and no match leaves the column unset.
                            if(!destCol.endsWith("OWNERID") && !destCol.endsWith("CREATORID") && !destCol.endsWith("MODIFIEDBY")) {
                                Criteria crt = new Criteria( new Column("CrmIdMappings", "IDENTIFIER"), identifier, 0);
                                DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmIdMappings", crt);
                                ids = dObj.getRows("CrmIdMappings", crt);
                            } else {
                                Criteria crt = new Criteria( new Column("CrmUserMappings", "IDENTIFIER"), identifier, 0);
                                ids = this.userMapDo.getRows("CrmUserMappings", crt);
                            }
                            if(ids != null && ids.hasNext()) {
                                Row idRow = (Row)ids.next();
                                if(!destCol.endsWith("OWNERID") && !destCol.endsWith("CREATORID") && !destCol.endsWith("MODIFIEDBY")) {
                                    Object refId = idRow.get("SEID");
                                    row.set(destCol, refId);
                                } else {                                
                                    Object refId = idRow.get("USER_ID");
                                    row.set(destCol, refId);
                                }
                            }
                        }
                    } else {
                        // For a picklist column, the converted value is collected under its enum
                        // field id so it can be added to the picklist later; dumpDataToDB calls
                        // this with getFromExcel true.
                        Long enumFieldId = ImportDBService.getEnumFieldId(fieldDo, destTable, destCol);
                        if(enumFieldId != null) {
                            Object val = null;
                            if(getFromExcel) {
                                val = getValue(importDataRow, mappedCol, destTable+":"+destCol);
                            }
                            if(val != null && newComboValues!=null){
                                Set newValues = (Set)newComboValues.get(enumFieldId);
                                if(newValues == null) {
                                    newValues = new HashSet();
                                    newComboValues.put(enumFieldId, newValues);
                                }
                                newValues.add(val);
                            }
                        }
                        // setValue writes only non-null converted values, so defaults already in
                        // the row from getRowMap stay when a cell is blank.
                        setValue(row, destTable, destCol, importDataRow, mappedCol, null);
                        if(module.equals("Users") && destTable.equals("AaaUser") ) {
                            List columnList = row.getColumns();
                            if(columnList.contains("FIRST_NAME")) {
                                String first_name = (String)row.get("FIRST_NAME");
                                // A missing FIRST_NAME, or the literal text "null", becomes an
                                // empty string.
                                if(first_name==null || first_name.equals("null"))
                                    row.set("FIRST_NAME", "");
                            } else {
                                row.set("FIRST_NAME", "");
                            }
                        }

                        if(module.equals("Potentials") && destTable.equals("CrmPotential")) {
                            String stage = (String)row.get("STAGE");
                            // The forecast category always follows the stage. A missing or zero
                            // probability is filled from the stage map, so a stage mapped to 10
                            // turns 0 into 10.
                            row.set("FORECASTCATEGORY", CommonDBService.getFcCategoryForStage(stage));
                            Integer prob = (Integer)row.get("PROBABILITY");
                            if((prob==null || prob.intValue()==0) && stage!=null && this.oppStageProbMap.get(stage)!=null) {
                                row.set("PROBABILITY", this.oppStageProbMap.get(stage));
                            }
                        }
                    }
                }
            }            
        }
        return true;
    }

    /**
     * Reads every staged row, including the IMPORTACTION statuses set during import, and turns
     * them into text messages for the given modules.
     */
    public static List getLogs(String importDataTable, List moduleList) throws Exception {
        DataObject summaryDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(importDataTable, (Criteria)null);        
        List logList  = ImportDBService.convertIntoTextMessage(summaryDo, moduleList);
        return logList;
    }

    /**
     * With update false each row is added as new, otherwise it is updated; dumpDataToDB always
     * passes false.
     */
    private void addRowsToDO( DataObject completeDO, Object[] rows, boolean update) throws Exception {
        for(int r=0;r<rows.length;r++) {
            if(!update) {
                completeDO.addRow((Row)rows[r]);
            } else {
                completeDO.updateRow((Row)rows[r]);
            }
        }
    }

    /**
     * Converts a cell's text to the Java type of the target column, named as "Table:COLUMN".
     * Attachment SEIDs stay as raw text. Custom tables ending in CF look up UITYPE in fieldDo,
     * which defaults to 2. Any exception, such as "abc" for a BIGINT column or unknown metadata,
     * is printed and gives null.
     */
    private Object getValue(Row row, String mappedColName, String uniqueCol) throws Exception {
        String val = getValue(row, mappedColName);
        try{
            List tokens = ReportCustomizationUtil.parseString(uniqueCol, ":");
            if(((String)tokens.get(0)).equals("CrmSeAttachmentsRel") && ((String)tokens.get(1)).equals("SEID")) {
                return val;
            }
            int uiType = 2; //Default UI Type
            if(((String)tokens.get(0)).endsWith("CF")) {
                Criteria crt = new Criteria(new Column("CrmField", "TABLENAME"), (String)tokens.get(0), 0 );
                crt = crt.and(new Criteria(new Column("CrmField", "COLUMNNAME"), (String)tokens.get(1), 0 ));
                Iterator iter = this.fieldDo.getRows("CrmField", crt);
                if(iter!=null && iter.hasNext()) {
                    Row fieldRow = (Row)iter.next();
                    uiType = ((Integer)fieldRow.get("UITYPE")).intValue();
                }
            }
            TableDefinition tDef = MetaDataUtil.getTableDefinitionByName((String)tokens.get(0)); 
            ColumnDefinition colDef = tDef.getColumnDefinitionByName((String)tokens.get(1));
            String dataType = colDef.getDataType();
            if(val == null) {
                return val;
            }
            // A custom date field (UITYPE 24) is only checked against MM/dd/yyyy and stays a
            // string; text that fails to parse gives null.
            if(((String)tokens.get(0)).endsWith("CF") && uiType==24) {
                try{
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                    Date dt = sdf.parse(val);
                    return val;
                }catch(Exception e) 
                {
                    logger.log(Level.FINER, "Custom Date parsing error.");
                    return null;
                }
            }
            if( dataType.equals("BIGINT") ){
                // Parsing through Double accepts "42.0" and yields 42; "3.9" is truncated to 3.
                return new Long(Double.valueOf(val).longValue());
            }
            else if( dataType.equals("INTEGER") ){
                return new Integer(Double.valueOf(val).intValue());
            }
            else if( dataType.equals("FLOAT") ){
                return Float.valueOf(val);
            }
            else if( dataType.equals("BOOLEAN") ){
                // Only "1" counts as true; any other text, including "true", becomes false.
                if( val.equals("1") ) {
                    val = "true";
                } else {
                    val = "false";
                }
                return Boolean.valueOf(val);
            }
            else if( dataType.equals("DOUBLE") ){
                return Double.valueOf(val);
            }
            else if( dataType.equals("DATE") ){
                try{
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                    Date dt = sdf.parse(val);
                    return new java.sql.Date(dt.getTime());
                }catch(Exception e) 
                {
                    logger.log(Level.FINER, "Date parsing error.");
                    return null;
                }
            }
            else if( !dataType.equals("DATETIME") ){
                try{
                    // Other text columns drop the zero decimals of a whole number, e.g. "42.0"
                    // becomes "42"; fractions, leading zeros, long digit strings and non-numeric
                    // text are kept as is.
                    if(val.matches("[-+]?\\d+\\.0+")) {
                        val = val.substring(0, val.indexOf('.'));
                    }
                }catch(Exception e){}
                return val;
            }
            else{
                try{
                    // DATETIME columns expect yyyy-MM-dd HH:mm:ss; text that fails to parse is
                    // logged and null is returned.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date dt = sdf.parse(val);
                    return new Timestamp(dt.getTime());
                } catch(Exception e) {logger.log(Level.FINER, "DateTime parsing error.");}
                return null;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * "none" marks an unmapped column. Other names become staging columns with a Crm_ prefix and
     * underscores for spaces: "First Name" reads Crm_First_Name. Text that is blank after trimming
     * counts as missing.
     */
    private String getValue(Row row, String colName) {
        if( colName.equals("none") ){
            return null;
        }
        String importDataCol = "Crm_"+colName.replace(' ', '_');
        String val = (String)row.get(importDataCol);
        if( val!=null && val instanceof String ){
            val = val.trim();
            if( val.length()==0 ){
                val = null;
            }
        }
        return val;
    }

    /**
     * Converts through the typed getValue and leaves the column untouched when the result is null.
     */
    private void setValue(Row row, String tableName, String columnName, Row importDataRow, String excelColumn, Object defVal) throws Exception{
        Object val = getValue(importDataRow, excelColumn, tableName+":"+columnName);
        if(val != null){
            row.set(columnName, val);
        }
    }

    private void setValue(Row row, String columnName, Object val) {
        row.set(columnName, val);
    }

    /**
     * Null stays null; for example "a&b" becomes "a&amp;b" and "x'y" becomes "x&#39;y".
     */
    private static String escapeHtml(String text) {
        if(text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for(int c=0; c<text.length(); c++) {
            char ch = text.charAt(c);
            switch(ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * For each unique column "Table:COLUMN", takes the entity map text between "Table:COLUMN:" and
     * the next ';': "CrmAccount:ACCOUNTNAME:Account Name;" gives "Account Name". The array is
     * stored under the module name only.
     */
    private HashMap findMappingsForUniqueColumns(String module, String entityMapString) throws Exception {
        HashMap moduleVsMappings = new HashMap();
        String uniqueCols[] = getMandatoryColumns(module);
        String mappings[] = new String[uniqueCols.length];
        for(int i=0;i<uniqueCols.length;i++) {
            String searchStr = uniqueCols[i] + ":";
            int index = entityMapString.indexOf(searchStr);
            int endIndex = entityMapString.indexOf(';', index);
            mappings[i] = entityMapString.substring(index+searchStr.length(), endIndex);
        }
        moduleVsMappings.put(module, mappings);
        return moduleVsMappings;
    }

    private String[] getMandatoryColumns(String module) throws Exception {
        // Fetched from ImportDBService on first use and then reused from the per-instance map.
        String[] mandatoryCols = (String[])moduleVsMandatoryFields.get(module);
        if(mandatoryCols == null) {
            mandatoryCols = ImportDBService.getUniqueColumns(module);
            moduleVsMandatoryFields.put(module, mandatoryCols);
        }
        return mandatoryCols;
    } 

    /**
     * For each stored sales entity, follows its CrmAttachments row, that row's CrmSeAttachmentsRel
     * parent SEID, and its CrmIdMappings identifier. The file name, parent, identifier and import
     * user are then passed with the uploaded file to CommonDBService.dumpAttachmentFiles.
     */
    private void dumpFileStore( DataObject attachmentObj, FormFile attachmentLocation ) throws Exception {
        Iterator seIterator = attachmentObj.getRows("CrmSalesEntity");
        while( seIterator!=null && seIterator.hasNext() ){
            Row seRow = (Row)seIterator.next();
            Long ownerId = (Long)seRow.get("SMCREATORID");
            ownerId.toString().trim();
            
            Row attachmentRow = attachmentObj.getRow("CrmAttachments", seRow);
            String fileName = (String)attachmentRow.get("NAME");
            
            Row seAttachRelRow = attachmentObj.getRow("CrmSeAttachmentsRel", attachmentRow);
            Long parentId = (Long)seAttachRelRow.get("SEID");
            
            Row identifierRow = attachmentObj.getRow("CrmIdMappings", seRow);
            String identifier = (String)identifierRow.get("IDENTIFIER");
            
            CommonDBService.dumpAttachmentFiles( attachmentLocation, parentId, userID, identifier, fileName);

        }
    }    
}
