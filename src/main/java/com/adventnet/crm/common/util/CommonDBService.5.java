package com.adventnet.crm.common.util;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class CommonDBService {
    private static final String[] aaauser = { "USER_ID", "FIRST_NAME", "LAST_NAME"};
    private static final String[] salesentity1 = { "SEID","SETYPE"};
    private static final String[] salesentity2 = { "SEID","MODIFIEDTIME"};
    private static final String[] leads = { "LEADID", "FIRSTNAME", "LASTNAME"};
    private static final String[] accounts = { "ACCOUNTID", "ACCOUNTNAME"};
    private static final String[] campaigns = { "CAMPAIGNID", "CAMPAIGNNAME"};
    private static final String[] contacts = { "CONTACTID", "FIRSTNAME", "LASTNAME" };
    private static final String[] related_contacts = { "CONTACTID", "ACCOUNTID" };
    private static final String[] potentials = { "POTENTIALID", "POTENTIALNAME" };
    private static final String[] related_potentials = { "POTENTIALID", "ACCOUNTID" };
    private static final String[] related_notes = { "NOTESID", "SEID" };
    private static final String[] notes = { "NOTESID", "TITLE" };
    private static final String[] related_attachments = { "ATTACHMENTSID", "SEID" };
    private static final String[] attachments = { "ATTACHMENTSID", "NAME" };
    private static final String[] related_activities = { "ACTIVITYID", "SEID" };
    private static final String[] activities = { "ACTIVITYID", "SUBJECT" };
    private static final String[] related_competitor = { "COMPETITORID", "POTENTIALID" };
    private static final String[] competitor = { "COMPETITORID", "COMPETITORNAME" };
    public static Object validateVendor(Long userId,String vendorName,boolean createNew,Object val,HttpServletRequest request)throws Exception{
        if(vendorName == null || vendorName.length() == 0)
            return null;
        if(val != null && !val.equals("")){
            Long vendorId = Long.valueOf((String) val);
            SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
            sq.addJoin(new Join("CrmSalesEntity","CrmVendors",new String[]{"SEID"},new String[]{"VENDORID"},2));
            sq.addSelectColumn(new Column("CrmVendors","VENDORID"));
            sq.addSelectColumn(new Column("CrmVendors","VENDORNAME"));
            Criteria cr1 = new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(true),0);
            Criteria cr2 = new Criteria(new Column("CrmVendors","VENDORID"),vendorId,0);
        	cr1 = cr1.and(cr2);
    		sq.setCriteria(cr1);
            DataObject vendorDO  = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);            
            if(vendorDO.containsTable("CrmVendors")){
            Row matchedRow = vendorDO.getFirstRow("CrmVendors");
            String vendor = (String) matchedRow.get("VENDORNAME");
                if(vendor.equals(vendorName)) return matchedRow.get("VENDORID");               
            }
        }
        else{
            SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
            sq.addJoin(new Join("CrmSalesEntity","CrmVendors",new String[]{"SEID"},new String[]{"VENDORID"},2));
            sq.addSelectColumn(new Column("CrmVendors","VENDORID"));
            sq.addSelectColumn(new Column("CrmVendors","VENDORNAME"));
            Criteria cr1 = new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(true),0);
            Criteria cr2 = new Criteria(new Column("CrmVendors","VENDORNAME"),vendorName,0);
            cr1 = cr1.and(cr2);
    		sq.setCriteria(cr1);
            DataObject vendorDo  = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            if(vendorDo.containsTable("CrmVendors")){
                Row matchedRow = vendorDo.getFirstRow("CrmVendors");
                return matchedRow.get("VENDORID");
            }
        }
        if(createNew){
        	if(!request.isUserInRole("Crm_Implied_Create_Vendors"))
        		throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            DataObject newAccDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
            Row seRow = new Row("CrmSalesEntity");
            java.sql.Timestamp curTime = new java.sql.Timestamp(System.currentTimeMillis());
            seRow.set("CREATEDTIME",curTime);
            seRow.set("SETYPE","Vendors");
            seRow.set("SMCREATORID",userId);
            seRow.set("SMOWNERID", userId);
            seRow.set("MODIFIEDBY",userId);
            seRow.set("MODIFIEDTIME",curTime);
            seRow.set("VERSION",new Long(1));
            seRow.set("STATUS","created");
            newAccDo.addRow(seRow);
            Row newAcc = new Row("CrmVendors");
            newAcc.set("VENDORNAME",vendorName);
            newAcc.set("VENDORID",seRow.get("SEID"));
            newAccDo.addRow(newAcc);
            Row cfRow =new Row("CrmVendorsNewCF");
            cfRow.set("VENDORID",seRow.get("SEID"));
            newAccDo.addRow(cfRow);
            newAccDo = (DataObject)PersistenceCacheUtil.getNonCachePersistenceHandle().add(newAccDo);
            Row accRow = (Row)newAccDo.getFirstRow("CrmVendors");
            return accRow.get("VENDORID");
        }
        return null;
    }
        public static Object validateContact(String email)throws Exception
        {
            Criteria cr = new Criteria(new Column("CrmContactDetails","EMAIL"),email,0);
            DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmContactDetails",cr);
            if(dObj.containsTable("CrmContactDetails"))
            {
                return dObj.getFirstValue("CrmContactDetails","CONTACTID");
            }
            else
            {
                return null;
            }
        }
        
        public static String getFieldLabel(Column col)throws  Exception
        {   
        	if(col.getTableAlias().equals("SMOWNER") || col.getTableAlias().equals("SMCREATOR") || col.getTableAlias().equals("MODIFIEDBY"))
        	{
        		if(col.getColumnName().equals("FIRST_NAME"))
        		 return "Owner First Name";
        		if(col.getColumnName().equals("LAST_NAME"))
            	return "Owner Last Name";
            }
            Criteria crt = new Criteria(new Column("CrmField","TABLENAME"),col.getTableAlias(),0);
            crt = crt.and(new Criteria(new Column("CrmField","COLUMNNAME"),col.getColumnName(),0));
            DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmField",crt);
            if(dObj.containsTable("CrmField")){
            Row field = dObj.getFirstRow("CrmField");
            return (String) field.get("FIELDLABEL");
            }else{
            	throw new Exception("Field Label Not found for "+col);
            }
        }
        
        public static String getFieldLabel(Column col,DataObject moduleInfo)throws  Exception
        {   
            Criteria crt = new Criteria(new Column("CrmField","TABLENAME"),col.getTableAlias(),0);
            crt = crt.and(new Criteria(new Column("CrmField","COLUMNNAME"),col.getColumnName(),0));
            for(Iterator rows=moduleInfo.getRows("CrmField");rows.hasNext();){
            	Row field = (Row)rows.next();
            	String columnName = (String) field.get("COLUMNNAME");
            	String tableName = (String) field.get("TABLENAME");
            	if(columnName.equals(col.getColumnName()) && tableName.equals(col.getTableAlias()))
            		return (String)field.get("FIELDLABEL");
            }      
            return null;
        }
        public static void emptyRecycleBin(String idlist,HttpServletRequest request)throws Exception
        {       
            Criteria cr = new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(false),0);
            if(idlist != null && !idlist.equals("")){
                deleteFromRecycleBin(idlist, request);
            }
            if(!SecurityUtil.isAdminLogin() && SecurityUtil.isDataLevelSecurityEnabled())
            {
                cr = cr.and(new Criteria(new Column("CrmSalesEntity","SMOWNERID"),AuthUtil.getUserCredential().getUserId(),0));
            }
            PersistenceCacheUtil.getNonCachePersistenceHandle().delete(cr);                
        }       
        
        public static void deleteFromRecycleBin(String list_of_ids,HttpServletRequest request)throws Exception
        {      
            
            Long seid = null;
            int count = 0;
            Criteria cr =null;
            Principal pr = request.getUserPrincipal();
            String loginName = pr.getName();
            PersistenceCacheUtil.getUserId(loginName);
            StringTokenizer id_Separator = new StringTokenizer(list_of_ids,";");
            while(id_Separator.hasMoreTokens()) {
                seid = new Long(id_Separator.nextToken());
                count++;
                if(cr == null){
                    cr = new Criteria(new Column("CrmSalesEntity","SEID"),seid,0);
                }else{
                    cr = cr.or(new Criteria(new Column("CrmSalesEntity","SEID"),seid,0));
                }   
            }
            SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
            sq.addSelectColumn(new Column(null,"*"));
            sq.setCriteria(cr);
            DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            List attachmentIds = new ArrayList();
            List seAttachmentIds = new ArrayList();
            if(!dobj.isEmpty()) {
                for(Iterator iterator=dobj.getRows("CrmSalesEntity");iterator.hasNext(); ) {
                    Row row = (Row) iterator.next();
                    Long seId = (Long)row.get("SEID");
                    String seType = (String)row.get("SETYPE");
                    if(seType.equals("Attachments")) {
                        attachmentIds.add(seId);
                    }
                    else {
                        seAttachmentIds.add(seId);
                    }
                    iterator.remove();
                }
                if(attachmentIds.size()>0) {
                    CommonDBService.deleteListOfStores(attachmentIds);
                }
                if(seAttachmentIds.size()>0) {
                    CommonDBService.deleteSeIdStores(seAttachmentIds);
                }   
            PersistenceCacheUtil.getNonCachePersistenceHandle().update(dobj);
            }
        }
    
        
       public static void moveToRecycleBin(String module,String list_of_ids,String action)throws Exception{            
            if(module != null && module.equals("Accounts") && action.equals("delete")){
                CommonDBService.removeParentAssn(list_of_ids);
            }
            SelectQuery sequery = new SelectQueryImpl(new Table("CrmSalesEntity"));
            sequery.addSelectColumn(new Column(null, "*"));
            Long seid = null;
            int count = 0;
            Criteria cr =null;
            StringTokenizer id_Separator = new StringTokenizer(list_of_ids,";");
            while(id_Separator.hasMoreTokens()) {
                seid = new Long(id_Separator.nextToken());
                count++;
                if(count == 1){
                    cr = new Criteria(new Column("CrmSalesEntity","SEID"),seid,0);
                }else{
                    cr = cr.or(new Criteria(new Column("CrmSalesEntity","SEID"),seid,0));
                }          
            }            
            if(cr == null)
                return;
            sequery.setCriteria(cr);
            DataObject SalesEntityDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sequery);
            Iterator rowIterator = SalesEntityDO.getRows("CrmSalesEntity");
            Row seRow = null;
            while(rowIterator.hasNext()) {
                seRow = (Row)rowIterator.next();
                seRow.set("VERSION",new Long (((Long)seRow.get("VERSION")).longValue()+1));
                seRow.set("MODIFIEDTIME",new java.sql.Timestamp(System.currentTimeMillis()));	
                if(action.equals("delete"))
                    seRow.set("PRESENCE",new Boolean(false));
                else
                     seRow.set("PRESENCE",new Boolean(true));
                SalesEntityDO.updateRow(seRow);
            }		
                PersistenceCacheUtil.getNonCachePersistenceHandle().update(SalesEntityDO);
            if(action.equals("delete"))
                CommonDBService.dumpRecycleBinTable(list_of_ids);
            else
                CommonDBService.deleteRBTable(list_of_ids);
        }
        
        private static Hashtable getRelatedList(String    module)
        {
            Hashtable relatedList = new Hashtable();
            if(module.equals("Accounts"))
            {                   
                relatedList.put("CrmSalesEntityNotes", related_notes);                    
                relatedList.put("CrmSeAttachmentsRel", related_attachments);
                relatedList.put("CrmSeActivityRel", related_activities);                    
            }
            else if(module.equals("Leads"))
            {
                relatedList.put("CrmSeAttachmentsRel", related_attachments);
                relatedList.put("CrmSeActivityRel", related_activities);
            }
            else if(module.equals("Contacts"))
            {
                relatedList.put("CrmSalesEntityNotes", related_notes);
                relatedList.put("CrmSeAttachmentsRel", related_attachments);
                relatedList.put("CrmSeActivityRel", related_activities);
            }
            else if(module.equals("Potentials"))
            {
                relatedList.put("CrmSalesEntityNotes", related_notes);
                relatedList.put("CrmSeAttachmentsRel", related_attachments);
                relatedList.put("CrmSeActivityRel", related_activities);
                relatedList.put("CrmPotCompetitorRel", related_competitor);
            }
            else if(module.equals("Campaigns"))
            {
                relatedList.put("CrmSeAttachmentsRel", related_attachments);
                relatedList.put("CrmSeActivityRel", related_activities);
            }
            else if(module.equals("Products"))
            {
                relatedList.put("CrmSeAttachmentsRel", related_attachments);
                relatedList.put("CrmSeActivityRel", related_activities);                  
                relatedList.put("CrmPrdPriceBkRel",new String[] {"BOOKID","PRODUCTID"} );                    
            }
            else if(module.equals("Notes"))
            {
                relatedList.put("CrmSalesEntityNotes", related_notes);
            }
            else if(module.equals("Attachments"))
            {
                relatedList.put("CrmSeAttachmentsRel", related_attachments);                    
            }
            else if(module.equals("Competitors"))
            {
                relatedList.put("CrmPotCompetitorRel", related_competitor);
            }
            else if(module.equals("Activities"))
            {
                relatedList.put("CrmSeActivityRel", related_activities);
            }
            return relatedList;    
        }
        
        public static LinkedHashMap getRBRelatedList()
        { 
            LinkedHashMap relatedList = new LinkedHashMap();
            relatedList.put(leads, "CrmLeadDetails");
            relatedList.put(contacts, "CrmContactDetails");
            relatedList.put(accounts, "CrmAccount");
            relatedList.put(potentials, "CrmPotential");
            relatedList.put(campaigns, "CrmCampaign");  
            try {
            DataObject moduleInfo = getModuleInfo();
            for(Iterator moduleRows =moduleInfo.getRows("CrmModules");moduleRows.hasNext();)
            {
                Row moduleRow = (Row)moduleRows.next();
               //The module for which the menu is not there 
                if(moduleRow.get("SHOWMENU").equals(Boolean.FALSE))
                {
                  continue;
                }
                String baseTable = (String) moduleRow.get("BASETABLE");
                String displayColumn = (String) moduleRow.get("DISPLAYCOLUMN");
                String pkColumn = getPKColumn(baseTable);
                relatedList.put(new String[] {pkColumn, displayColumn}, baseTable);
            }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
            relatedList.put(notes, "CrmNotes");
            relatedList.put(competitor, "CrmCompetitor");
            relatedList.put(activities, "CrmActivity");
            relatedList.put(attachments, "CrmAttachments"); 
            relatedList.put(salesentity1, "CrmSalesEntity");
            relatedList.put(aaauser, "AaaUser");
            relatedList.put(salesentity2, "CrmSalesEntity");
            return relatedList;
        }
        
        public static String moveEntToRecycleBin(String module,String list_of_entity_ids,String action)throws Exception
        {
            Hashtable relatedList = new Hashtable();
            String list_of_contact_ids = list_of_entity_ids;
            String list_of_potential_ids =list_of_entity_ids;   
            relatedList = getRelatedList(module);
            list_of_entity_ids = getRelatedIds(relatedList, list_of_entity_ids,action);            
            if(module.equals("Accounts"))
            {                
                relatedList = getRelatedList("Contacts");
                list_of_contact_ids = getListOfIds("CrmContactDetails",related_contacts,list_of_contact_ids,true,action);
                if(list_of_contact_ids.length() != 0)
                {
                    list_of_contact_ids  = getRelatedIds(relatedList,list_of_contact_ids,action);        
                }
                relatedList = getRelatedList("Potentials");
                list_of_potential_ids = getListOfIds("CrmPotential",related_potentials,list_of_potential_ids,true,action);
                if(list_of_potential_ids.length() != 0)
                {    
                    list_of_potential_ids = getRelatedIds(relatedList,list_of_potential_ids,action);
                }             
                list_of_entity_ids += list_of_contact_ids + list_of_potential_ids;    
            }  
            return list_of_entity_ids;
        }        
        private static String getRelatedIds(Hashtable relatedList,String list_of_ids,String action)throws Exception
        {
            Enumeration listeenum = relatedList.keys();
            String table = null;
            String [] column = null;
            while(listeenum.hasMoreElements())
            {
                table = (String)listeenum.nextElement();
                column = (String [])relatedList.get(table);            
                list_of_ids = getListOfIds(table,column,list_of_ids,false,action);
            }
            if(list_of_ids != null && (list_of_ids.lastIndexOf(";") != list_of_ids.length()-1))
                list_of_ids += ";";
            return list_of_ids;
        }
        private static String getListOfIds(String table,String[] column,String list_of_ids,boolean match_id_alone,String action)throws Exception
        {            
            StringTokenizer stkz = new StringTokenizer(list_of_ids,";");
            Criteria criteria = null;
            String tempid = null;
            while(stkz.hasMoreTokens())
            {
                tempid = stkz.nextToken();
                if(criteria == null)
                {
                    criteria = new Criteria(new Column(table,column[1]),tempid,0);
                }
                else
                {
                    criteria = criteria.or(new Criteria(new Column(table,column[1]),tempid,0));
                }
            }
            SelectQuery query = new SelectQueryImpl(new Table(table));
            query.addSelectColumn(new Column(null,"*"));
            query.setCriteria(criteria);
            DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(query);            
            Iterator iterator = dobj.getRows(table);
            if(match_id_alone)
                list_of_ids = "";
            while(iterator.hasNext())
            {
                Row row = (Row)iterator.next();   
                {
                    SelectQuery se_query = new SelectQueryImpl(new Table("CrmSalesEntity"));
                    Criteria se_cr = new Criteria(new Column("CrmSalesEntity","SEID"),row.get(column[0]),0);
                    if(action.equals("delete"))
                        se_cr = se_cr.and(new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(true),0));
                    else if(action.equals("restore"))
                        se_cr = se_cr.and(new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(false),0));
                    se_query.setCriteria(se_cr);
                    se_query.addSelectColumn(new Column(null,"*"));
                    DataObject se_obj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(se_query);
                    if(!se_obj.isEmpty())
                        list_of_ids = ((Long)row.get((column[0]))).toString() + ";" + list_of_ids; 
                }
            }   
        return list_of_ids;   
    }
    
    
}
