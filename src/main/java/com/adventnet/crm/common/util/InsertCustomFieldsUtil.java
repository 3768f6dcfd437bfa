/*
 * Stores and reads custom field values for records of four modules (Potentials, Contacts, Leads
 * and Accounts), each held in a table named from the upper-cased module plus "CUSTOMTABLE" and
 * keyed by that module's id column. addToDB writes one row from the id, module and Properties
 * given to the constructor, turning each property key, a field label, into a physical column
 * through FIELDDB. retrieveCustomValues goes the other way, mapping stored columns back to labels.
 * getValues returns the raw row set, which can be edited and passed to updateCustomVal. Reads use
 * the non-cached persistence handle.
 */
package com.adventnet.crm.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InsertCustomFieldsUtil{
    /**
     * Key written into the module's id column by addToDB; the constructor always replaces this
     * default.
     */
    Long id = new Long(0);
    String module = null;
    /**
     * Maps field labels to values; every key must have a FIELDDB entry for this table or addToDB
     * fails.
     */
    Properties prop;
    static Logger logger = Logger.getLogger("com.adventnet.crm.common.util.InsertCustomFieldsUtil.class");
    
    public InsertCustomFieldsUtil(Long potentialid, String mod,Properties prop){
        id = potentialid;
        module = mod;
        this.prop = prop;
    }
    
    /*
     * Method used to add the custom values into the DB
     */
    
    public void addToDB() throws Exception{
        // For example "Leads" gives "LEADSCUSTOMTABLE", the same name hard-coded in
        // retrieveCustomValues and getValues.
        String tableName = module.toUpperCase() +"CUSTOMTABLE";
        DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();          
        Row customVal = new Row(tableName);  
        // Module names are matched exactly and case-sensitively; any other value leaves the id
        // column unset.
        if (module.equals("Potentials")){
            customVal.set("POTENTIALID",id);
        }
        else if (module.equals("Contacts")){
            customVal.set("CONTACTID",id);
        }
        else if (module.equals("Leads")){
            customVal.set("LEADID",id);
        }
        else if (module.equals("Accounts")){
            customVal.set("ACCOUNTID",id);
            }
        // Each label is resolved before the row is added, so a failing lookup for any label stops
        // the insert before DataAccess.update runs and nothing is written.
        for (Enumeration names = prop.propertyNames();names .hasMoreElements();) {
            String tempElement = names.nextElement().toString();
            String colName = getDBColumnName(tempElement,tableName);                   
            customVal.set(colName,prop.get(tempElement)); 
        }            
        dataObj.addRow(customVal);
        DataAccess.update(dataObj);        
    }
    
    /*
     * method used to return the actual column names of the custom fields
     */
    public String getDBColumnName(String label,String tableName) throws Exception{
        // Filtering on both label and table name keeps a label used by another module's table from
        // being chosen; only the first matching row is read.
        SelectQuery sq = new SelectQueryImpl(new Table("FIELDDB"));
        sq.addSelectColumn(new Column(null, "*"));               
        Criteria crit1 = new Criteria(new Column("FIELDDB","LABEL"), label,0);        
        Criteria crit2 = new Criteria(new Column("FIELDDB","TABLENAME"),tableName,0);
        crit1 = crit1.and(crit2);
        sq.setCriteria(crit1);
        DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        Row row = dataObj.getFirstRow("FIELDDB");     
        String colName = (String)row.get("COLUMNNAME");
        return colName;
    }

    /*
     * method used to return the labels of the custom fields
     */
        
    private  String getLabel(String colName,String tableName) throws Exception{
        // Reverse of getDBColumnName: looks up the label stored for a column of the given table.
        SelectQuery sq = new SelectQueryImpl(new Table("FIELDDB"));
        sq.addSelectColumn(new Column(null, "*"));               
        Criteria crit1 = new Criteria(new Column("FIELDDB","COLUMNNAME"), colName,0);        
        Criteria crit2 = new Criteria(new Column("FIELDDB","TABLENAME"),tableName,0);
        crit1 = crit1.and(crit2);
        sq.setCriteria(crit1);
        DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        Row row = dataObj.getFirstRow("FIELDDB");     
        String label = (String)row.get("LABEL");
        return label;
    }
    /*
     * method used to update the custom values
     */
    public void updateCustomVal(DataObject dataObj) throws Exception{
        // Writes whatever the DataObject holds; nothing here checks that it came from getValues or
        // names a custom table.
        PersistenceCacheUtil.getNonCachePersistenceHandle().update(dataObj);
    }    
    
    /*
     * method used to return the values in hashtable
     */
          
    public Hashtable retrieveCustomValues(Long id,String module) throws Exception{
        Hashtable ht = new Hashtable();
        String tableName = null;
        String idname = null;
        if (module.equals("Potentials")){
            tableName = "POTENTIALSCUSTOMTABLE";
            idname = "POTENTIALID";
        }
        else if (module.equals("Contacts")){
            tableName = "CONTACTSCUSTOMTABLE";
            idname = "CONTACTID";
        }
        else if (module.equals("Leads")){
            tableName = "LEADSCUSTOMTABLE";
            idname = "LEADID";
        }
        else if (module.equals("Accounts")){
            tableName = "ACCOUNTSCUSTOMTABLE";
            idname = "ACCOUNTID";
        }
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        Criteria crit1 = new Criteria(new Column(tableName,idname), id,0);        
        sq.addSelectColumn(new Column(null, "*"));
        sq.setCriteria(crit1);
        DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);   
        // Only the first row for this id is read.
        Row row = dataObj.getFirstRow(tableName); 
        // Every column of the row is visited; columns for which getLabel throws are logged and
        // skipped.
        Iterator iterator = row.getColumns().iterator();        
        // Reused across iterations; the continue above keeps a stale label from being paired with
        // the next value.
        String label = "";
        while (iterator.hasNext()){
             String colName =  (String)iterator.next();
             Object value = row.get(colName);             
             try{
                 label = getLabel(colName,tableName);
             }catch(Exception e){
                 logger.log(Level.WARNING,"====no matching label!====");
                 continue;
             }
             // Null values are dropped, so the result holds only labels that have a stored value;
             // two columns with the same label would leave just the later one.
             if (value != null){
                 ht.put(label, value);
             }
        }
        return ht;
   }
    /*
     * method used to return the DataObject
     */
    public DataObject getValues(Long id,String module) throws Exception{
        // Same module-to-table mapping as retrieveCustomValues; the two lists and the id columns
        // in addToDB must change together.
        String tableName = null;
        String idname = null;
        if (module.equals("Potentials")){
            tableName = "POTENTIALSCUSTOMTABLE";
            idname = "POTENTIALID";
            }
        else if (module.equals("Contacts")){
            tableName = "CONTACTSCUSTOMTABLE";
            idname = "CONTACTID";
            }
        else if (module.equals("Leads")){
            tableName = "LEADSCUSTOMTABLE";
            idname = "LEADID";
            }
        else if (module.equals("Accounts")){
            tableName = "ACCOUNTSCUSTOMTABLE";
            idname = "ACCOUNTID";
            }
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        Criteria crit1 = new Criteria(new Column(tableName,idname), id,0);        
        sq.addSelectColumn(new Column(null, "*"));
        sq.setCriteria(crit1);
        // The whole DataObject is returned, so the caller can change its rows and hand it to
        // updateCustomVal.
        DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);   
        return dataObj; 
    }
}
