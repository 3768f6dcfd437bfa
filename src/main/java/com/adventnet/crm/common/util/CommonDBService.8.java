package com.adventnet.crm.common.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

public class CommonDBService { 
    
	public static String getModuleName(String personalityName) throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("CrmModules"));
		sq.addJoin(new Join(new Table("CrmModules"),new Table("CrmTab"),
				new String[]{"TABID"}, new String[]{"TABID"},Join.INNER_JOIN));
		sq.addSelectColumn(new Column(null, "*"));
		sq.setCriteria(new Criteria(new Column("CrmModules", "PERSONALITY"), personalityName, QueryConstants.EQUAL));
		DataObject doo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		// Returns the tab name of the first module with this personality, or null if there is
		// none.
		if(doo.containsTable("CrmTab"))
			return (String)doo.getFirstValue("CrmTab","NAME");
		return null;
	}
    /**
     * method used for removing parent association assigned
     *  when trying to delete those accounts
     *
     *  @param list_of_acctIds list of semicolon or space separated account IDs that are to be deleted
     */    
    private static void removeParentAssn(String list_of_acctIds) {
        
        // IDs may be separated by semicolons, spaces or both. For example, "12; 15 18" yields 12,
        // 15 and 18.
        StringTokenizer tokenizer = new StringTokenizer( list_of_acctIds,"; " );
        
        while( tokenizer.hasMoreTokens() ) {
            // A token that is not a number throws NumberFormatException out of the method, which
            // stops processing of the remaining IDs.
            Long accountId = new Long(tokenizer.nextToken()) ;
            
            SelectQuery sq = new SelectQueryImpl( new Table("CrmAccount") );
            sq.addSelectColumn( new Column("CrmAccount", "ACCOUNTID") );
            sq.addSelectColumn( new Column("CrmAccount", "PARENTACCOUNTID") );
            Criteria cr;
            cr = new Criteria( new Column("CrmAccount","PARENTACCOUNTID"), accountId, QueryConstants.EQUAL );
            sq.setCriteria( cr );
            try {
                
                DataObject childAcctDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get( sq );
                Iterator childAcctItr;
                Row childAcctRow;
                Long childAcctId = null;
                
                // if the given account has sub accounts
                if( !childAcctDO.isEmpty() ) {
                    childAcctItr = childAcctDO.getRows("CrmAccount");
                    
                    // loop through all the sub accounts available and nullify their parent accounts
                    while( childAcctItr.hasNext() ) {
                        childAcctRow  = (Row) childAcctItr.next();
                        childAcctId   = (Long) childAcctRow.get("ACCOUNTID");
                        // Only the link is cleared. The child accounts themselves are kept and
                        // become top-level accounts.
                        childAcctRow.set( "PARENTACCOUNTID", null );
                        childAcctDO.updateRow( childAcctRow );
                    }
                    
                }
                
                PersistenceCacheUtil.getNonCachePersistenceHandle().update( childAcctDO );
                
            } catch( Exception e ) {
                e.printStackTrace();
            }
            
            
        }
        
    }
    public static Long getUserFromOrg(Long orgId) throws Exception {

		Criteria cr = new Criteria(new Column("AaaOrgUser","ORG_ID"),orgId,QueryConstants.EQUAL);
		DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("AaaOrgUser",cr);
		// When several users belong to the organisation, only the first row's user is returned.
		if(!dobj.isEmpty()){
		    Row orgUserRow = dobj.getFirstRow("AaaOrgUser");
		    return (Long)orgUserRow.get("USER_ID");
		}
		return null;
	}
    public static Long getCurrentRoleId() {
        long roleId = 0l;
        Long userId = new Long(0L);   
        Long role = null;
        com.adventnet.persistence.Row firstrow = null;
        try{
            Credential credential = AuthUtil.getUserCredential();
            
            // Returns null when no user is logged in in this context.
            if(credential == null) {
                return null;
            }
            userId = credential.getUserId();
            SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
            sq.addJoin(new Join(new Table("AaaUser"),new Table("AaaLogin"),
                new String[]{"USER_ID"}, new String[]{"USER_ID"},Join.INNER_JOIN));
            sq.addJoin(new Join(new Table("AaaLogin"),new Table("AaaAccount"),
                        new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"},Join.INNER_JOIN));
            sq.addJoin(new Join(new Table("AaaAccount"),new Table("AaaAuthorizedRole"),
                new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"},Join.INNER_JOIN));
            sq.addJoin(new Join(new Table("AaaAuthorizedRole"),new Table("AaaRole"),
                new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"},Join.INNER_JOIN));
            
            sq.addSelectColumn(new Column(null, "*"));
            Criteria cr = new Criteria(new Column("AaaUser", "USER_ID"), userId,QueryConstants.EQUAL);
            sq.setCriteria(cr);
            com.adventnet.persistence.DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            // When a user holds several roles, only one ROLE_ID is returned. Any failure in the
            // lookup also yields null.
            firstrow = dobj.getRow("AaaRole");
            role = (Long)firstrow.get("ROLE_ID");  
            return role;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
    public static Long checkContactMail(String mailId) throws Exception  {
         SelectQuery sq = new SelectQueryImpl(new Table("CrmContactDetails"));
         sq.addSelectColumn(new Column(null, "*"));
         Criteria cr = new Criteria(new Column("CrmContactDetails","EMAIL"),mailId,QueryConstants.EQUAL);
         sq.setCriteria(cr);
         Long seid = null;
         DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
         // Returns the first matching contact's ID, or null when no contact has this email.
         if (dobj.containsTable("CrmContactDetails")){
             Row drow = dobj.getFirstRow("CrmContactDetails");
              seid = (Long)drow.get("CONTACTID");
         }
         return seid;
    }
    public static String[] getTableNameByFieldId(String fieldId){
        String names[] = null;
        try{
            SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
            sq.addSelectColumn(new Column(null, "*"));
            // A fieldId that is not a number is caught below and gives null.
            Criteria cr = new Criteria(new Column("CrmField","FIELDID"),new Long(fieldId),QueryConstants.EQUAL);
            sq.setCriteria(cr);
            DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            if (dobj.containsTable("CrmField")){
                Row row = dobj.getFirstRow("CrmField");
                String tableName = (String)row.get("TABLENAME");
                String lableName= (String)row.get("COLUMNNAME");
                // The result is {TABLENAME, COLUMNNAME} of the first matching field.
                names = new String[]{tableName,lableName};
            }
            return names;
        }
        catch(Exception e){

            e.printStackTrace();
            return null;
        }
    }

    public static java.util.List getPersonalityList( String module){
        ArrayList personalityList = new ArrayList();
        try{
            com.adventnet.ds.query.SelectQuery selectQ = null;
            com.adventnet.ds.query.Criteria personality_cr = null;
            selectQ = new SelectQueryImpl(
                new com.adventnet.ds.query.Table("CrmListsRelation"));
            selectQ.addJoin(new Join(new Table("CrmListsRelation"),
                    new Table("CrmTab"),
                    new String[]{"TABID"}, new String[]{"TABID"},
                    Join.INNER_JOIN));

            personality_cr = new com.adventnet.ds.query.Criteria( new com.adventnet.ds.query.Column( "CrmTab", "NAME" ), module, com.adventnet.ds.query.QueryConstants.EQUAL);
            personality_cr = (personality_cr).and(new com.adventnet.ds.query.Criteria( new com.adventnet.ds.query.Column( "CrmListsRelation", "PRESENCE" ), new Long(0), 5));
            selectQ.setCriteria(personality_cr);
            selectQ.addSelectColumn(new com.adventnet.ds.query.Column(null,"*"));
            DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(selectQ);
        Iterator iter =  dataObj.getRows("CrmListsRelation");
        while(iter !=null && iter.hasNext()){
                Row row = (Row) iter.next();
                personalityList.add(row.get("NAME"));
            }
        return personalityList;
        }catch(Exception e){
            return null;
        }
    }
    /**
     * populateModules() sets the default custom view for every module that has none for the given user.
     *
     */
    public static void populateModules(Long userID, HttpServletRequest request){
        try{
           DumpUtil.dumpAdminStdUser();
           PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
           com.adventnet.persistence.DataObject object;
           
            String[] module1 = {  "Accounts",   "Leads",  "Contacts",
                                  "Potentials", "Campaigns", "Activities",
                                  "Products",   "Cases",   "Vendors",
                                  "Quotes", "SalesOrders", "PurchaseOrders",
                                  "Invoices"};

            // The fixed module names are copied into a growable list so that the module names from
            // CrmTab can be appended to them.
            List modules = new ArrayList(Arrays.asList(module1));
            
            DataObject moduleInfo = getModuleInfo();
            Iterator tabRows = moduleInfo.getRows("CrmTab");
            while(tabRows.hasNext()){
                Row tabRow = (Row)tabRows.next();
                modules.add(tabRow.get("NAME"));
                
            }
            String[] module = new String[modules.size()];
            module = (String[])modules.toArray(module);
            SelectQuery customview_query = new SelectQueryImpl(new Table("CrmCustomView"));
            customview_query.addJoin(new Join(new Table("CrmCustomView"),new Table("CrmDefaultCV"),new String[]{"CVID"},new String[]{"CVID"},Join.LEFT_JOIN));

            customview_query.addSelectColumn(new Column(null,"*"));

            for(int i=0;i<module.length;i++){
                // The same query object is reused, and its criteria are replaced on each pass.
                // Because the filter is on CrmDefaultCV columns, the left join only returns views
                // that already have a default for this user and module.
                Criteria crit = new Criteria(new Column("CrmDefaultCV","USERID"),userID,QueryConstants.EQUAL);
                crit = crit.and(new Criteria(new Column("CrmDefaultCV","MODULE"),module[i],QueryConstants.EQUAL));
                customview_query.setCriteria(crit);
                object = PersistenceCacheUtil.getNonCachePersistenceHandle().get(customview_query);
            
                // An absent CrmDefaultCV table means this user has no default view for the module
                // yet.
                if(!object.containsTable("CrmDefaultCV")){
                    setDefaultCVName(module[i],userID);
                }
            }
          }catch(Exception e){e.printStackTrace();}
    }
    /**
     * Checks whether the user mapping exists
     * @return boolean status of usermapping
     * @throws Exception
     */
    public static boolean userMappingExists(Long userId) throws Exception{
    	Criteria cr = new Criteria(new Column("CrmUserMappings","USER_ID"),userId,QueryConstants.EQUAL);
    	DataObject userMapDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmUserMappings",cr);
    	if(userMapDo.containsTable("CrmUserMappings")){
    		return true;
    	}
    	return false;
    }

	/**
	 * Method to create File Store. File store maximum size is set as 100 Mb.
	 */
	public static void createFileStore(String storeConfig) throws Exception{
		SelectQuery fileStoreQuery = new SelectQueryImpl(new Table("FileStoreConfig"));
		fileStoreQuery.addSelectColumn(new Column(null, "*"));
		Criteria fileStoreCr = new Criteria(new Column("FileStoreConfig","NAME"),storeConfig,QueryConstants.EQUAL);
		fileStoreQuery.setCriteria(fileStoreCr);
		DataObject confObj = DataAccess.get(fileStoreQuery);
		Row fileStoreRow = new Row("FileStoreConfig");
		// A config row is added only when none with this name exists, so repeated calls are
		// harmless.
		if(confObj.isEmpty()){
			fileStoreRow.set("NAME",storeConfig);
			// 104857600 = 100 * 1024 * 1024 bytes, i.e. 100 MB.
			fileStoreRow.set("MAXSIZE",new Long("104857600"));
			fileStoreRow.set("AUTOCREATEDIRS",new Boolean(true));
			com.adventnet.persistence.DataObject fileStoreObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
			fileStoreObj.addRow(fileStoreRow);
            DataAccess.add(fileStoreObj);
		}
	}

	/**
	 * Method for dumping the zip entry named by identifier into the user's file store. 
	 */
	 public static void dumpAttachmentFiles(org.apache.struts.upload.FormFile attachment,Long parentId,Long userID,String identifier,String fileName) throws Exception{
		ZipEntry entry = null;
        ZipInputStream zipStream = null;
		InputStream stream = null;
		try{
			String fileStoreName = userID.toString();
			stream = attachment.getInputStream();
			zipStream = new ZipInputStream(stream);
			// Each user gets a store named by their ID, created under "UserSpace" on first use.
			boolean storeExist = com.adventnet.fs.StoreManager.doesExist(fileStoreName);
			if(!storeExist) 
				com.adventnet.fs.StoreManager.addFileStore(fileStoreName,"UserSpace");
			com.adventnet.fs.FileStore fhandle = com.adventnet.fs.FileStore.getStore(fileStoreName);
			// Only the first entry whose name equals identifier is copied, and the loop then
			// stops. If no entry matches, nothing is written, although the user's store may
			// already have been created.
			while((entry = zipStream.getNextEntry())!=null){
				String entryFile = entry.getName();
				if(entryFile.equals(identifier)){
					// The path is "/<parentId>/<fileName>" inside the store named after the user
					// ID. The delete methods rebuild this same layout from the creator ID, entity
					// ID and attachment NAME, so the two must stay in step.
					java.io.OutputStream out = fhandle.write("/"+(parentId.toString())+"/"+checkStoreFileName(fileName));
					createFile(out,zipStream);
					break;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			// The zip stream is closed first and then the underlying upload stream, each only if
			// it was opened.
			if(zipStream != null)
				zipStream.close();
			if(stream != null)
				stream.close(); 
		}
	}

	/**
	 * Splits on both slash kinds and rejects any segment that is exactly "..", so the name cannot
	 * climb out of the entity's folder in the store. For example, "a/../b" and "..\\x" throw,
	 * while "a..b" passes because only whole segments are checked. A null name is returned
	 * unchanged.
	 */
	private static String checkStoreFileName(String fileName) {
		if(fileName != null) {
			String[] parts = fileName.split("[/\\\\]");
			for(int i=0;i<parts.length;i++) {
				if("..".equals(parts[i])) {
					throw new IllegalArgumentException("Invalid file name: "+fileName);
				}
			}
		}
		return fileName;
	}

	private static void createFile(java.io.OutputStream out,ZipInputStream in) throws Exception{
		byte[] array = new byte[1024*4];
	    int bytesRead;

	    // Read from the zip stream 4096 bytes at a time,
	    // until there are no more bytes left
	    // Write the bytes to the file
	    while( (bytesRead = in.read(array,0,array.length)) > 0 ) {
	        out.write(array,0,bytesRead);
	    }  // while more to read
	    out.flush();
	    // The output stream is closed here, so callers must not reuse it.
	    out.close();
	}

	/**
	 * Checks whether a file of the given size fits within the storage limit. 
	 */

	public static HashMap isStorageSpaceAvail(long fileSize) throws Exception{
		boolean result = true;	
		Long totsize;
		HashMap message = new HashMap();	
		long initsize = 0l;
		Long sumsize = null;
		Long curfilsize = new Long(fileSize);
		try{
		SelectQuery sqr = new SelectQueryImpl(new Table("CrmAttachments"));
		sqr.addSelectColumn(new Column(null,"*"));
		DataObject dataObject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sqr);
		Iterator itr = dataObject.getRows("CrmAttachments");
		while(itr.hasNext()){
			Row rw = (Row) itr.next();
			// ATTACHMENTSIZE is stored as text, and only the first space-separated token is
			// summed. For example, "2048 bytes" adds 2048.
			String siz = (String) rw.get("ATTACHMENTSIZE");
			String [] siz1 = siz.split(" ");
			initsize = initsize + (new Long(siz1[0])).longValue();
		}
		sumsize = new Long(initsize);
		}
		catch(Exception e){
			e.printStackTrace();
		}finally{
			if (sumsize != null)
				totsize = sumsize;
			else
				totsize = new Long(0);
		}
		
		SelectQuery sqstlt = new SelectQueryImpl(new Table("CrmStorageLimit"));
		sqstlt.addSelectColumn(new Column(null,"*"));
		DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sqstlt);
		Row stltrow = dataObj.getFirstRow("CrmStorageLimit");
		long maxsize = ((Long)stltrow.get("STORAGE")).longValue();	
		
		// With a known total, the new file is added to it, for example 40 + 30 = 70 against a
		// limit of 50, which gives false. With an unknown total, only the new file's size is
		// compared to the limit.
		if(sumsize != null){
			totsize = totsize + curfilsize;
			if(totsize > maxsize){
					result = false;
			}
		}else if(curfilsize > maxsize){
		        result = false;
		}

		// The map holds "result" as a Boolean and "maxsize" as a Long, the configured STORAGE
		// value.
		message.put("result",new Boolean(result));		
		message.put("maxsize", new Long(maxsize));		
		return message;				
		
	} 
	/**
	 * Method used for getting ownerID from salesentity table.
	 */
	
	public static Long getEntityOwnerId(Long entid) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
		sq.addSelectColumn(new Column(null,"*"));
		Criteria cr = new Criteria(new Column("CrmSalesEntity","SEID"),entid,QueryConstants.EQUAL);
		sq.setCriteria(cr);
		DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		Row rw = dataObj.getFirstRow("CrmSalesEntity");
		Long ownerId = (Long)rw.get("SMOWNERID");
		return ownerId;
	}
	
	/**
	 * This method returns the Terms and conditions configured for the given module
	 */
	public static String getTCValue(String module) throws Exception {
		String tcValue = "";
		String tableName = null;
		// Only these four modules have a terms table. Any other module, or an empty table, yields
		// "". A null module throws NullPointerException.
		if (module.equals("Invoices")) {
			tableName = "CrmInvoiceTC";
		} else if (module.equals("Quotes")) {
			tableName = "CrmQuoteTC";
		} else if (module.equals("SalesOrders")) {
			tableName = "CrmSOTC";
		} else if (module.equals("PurchaseOrders")) {
			tableName = "CrmPOTC";
		}
		if(tableName != null) {
			SelectQuery sq = new SelectQueryImpl(new Table(tableName));
			sq.addSelectColumn(new Column(null, "*"));
			DataObject dobj = PersistenceCacheUtil
					.getNonCachePersistenceHandle().get(sq);
			if (!dobj.isEmpty()) {
				Row tcRow = dobj.getFirstRow(tableName);
				tcValue = (String) tcRow.get("TERMSANDCONDITIONS");
			}
		}
		return tcValue;
	}
	
	public static boolean isPickListColumn(String module,String fieldLabel) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
		sq.addJoin(new Join(new Table("CrmField"),new Table("CrmTab"),
				new String[]{"TABID"},new String[]{"TABID"},Join.INNER_JOIN));
		sq.addSelectColumn(new Column(null, "*"));
		Criteria cr = new Criteria(new Column("CrmTab", "NAME"), module, QueryConstants.EQUAL);
		cr = cr.and(new Criteria(new Column("CrmField", "FIELDLABEL"),fieldLabel,QueryConstants.EQUAL));
		Criteria uiTypeCr = new Criteria(new Column("CrmField","UITYPE"),new Integer(2),QueryConstants.EQUAL);
		cr = cr.and(uiTypeCr);
		sq.setCriteria(cr);
		DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		// A row exists only when the field has UITYPE 2, so any non-empty result means the field
		// is a picklist.
		if(!dobj.isEmpty()) {
			Integer uiType = (Integer)dobj.getFirstValue("CrmField","UITYPE");
			return true;
		}
		return false;
	}
	
	public static void deleteFileStore(Long seid,Long entid,String filename)throws Exception {
		com.adventnet.fs.FileStore fhandle = com.adventnet.fs.FileStore.getStore(seid.toString());
		fhandle.delete("/"+entid.toString()+"/"+checkStoreFileName(filename));
	}
	
	public static void deleteSeIdStores(List seIds)throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("CrmAttachments"));
		sq.addJoin(new Join(new Table("CrmAttachments"),new Table("CrmSeAttachmentsRel"),
				new String[]{"ATTACHMENTSID"},new String[]{"ATTACHMENTSID"},Join.INNER_JOIN));
		// This join matches the attachment's ID against CrmSalesEntity.SEID, so the creator comes
		// from the attachment's own sales-entity row. That creator's ID names the store to delete
		// from.
		sq.addJoin(new Join(new Table("CrmAttachments"),new Table("CrmSalesEntity"),
				new String[]{"ATTACHMENTSID"},new String[]{"SEID"},Join.INNER_JOIN));
		Criteria crt = null;
		// Each ID is ORed into one criteria, so a single query covers the whole list.
		for(int i=0;i<seIds.size();i++) {
			if(crt == null) {
			    crt = new Criteria( new Column("CrmSeAttachmentsRel","SEID"),(Long)seIds.get(i),QueryConstants.EQUAL);
			} else {
			    crt = crt.or( new Criteria( new Column("CrmSeAttachmentsRel","SEID"),(Long)seIds.get(i),QueryConstants.EQUAL));
			}
		}
		// without any id the query would match every attachment
		if(crt == null) {
			return;
		}
		sq.setCriteria(crt);
		sq.addSelectColumn(new Column(null, "*"));
		DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		Iterator iter =  dobj.getRows("CrmAttachments");
		while(iter !=null && iter.hasNext()){
			Row attachmentsRow = (Row) iter.next();
			String filename = (String)attachmentsRow.get("NAME");
			Row seAttRelRow = dobj.getRow("CrmSeAttachmentsRel",attachmentsRow);
			Long entId = (Long)seAttRelRow.get("SEID");
			Row seRow = dobj.getRow("CrmSalesEntity",attachmentsRow);
			Long creatorId = (Long)seRow.get("SMCREATORID");
			deleteFileStore(creatorId,entId,filename);
		}
	}
	
	public static void deleteListOfStores(List attachmentIds)throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
		sq.addJoin(new Join(new Table("CrmSalesEntity"),new Table("CrmSeAttachmentsRel"),
				new String[]{"SEID"},new String[]{"SEID"},Join.INNER_JOIN));
		sq.addJoin(new Join(new Table("CrmSeAttachmentsRel"),new Table("CrmAttachments"),
				new String[]{"ATTACHMENTSID"},new String[]{"ATTACHMENTSID"},Join.INNER_JOIN));
		Criteria crt = null;
		for(int i=0;i<attachmentIds.size();i++) {
			if(crt == null) {
			    crt = new Criteria( new Column("CrmAttachments","ATTACHMENTSID"),(Long)attachmentIds.get(i),QueryConstants.EQUAL);
			}
			else {
			    crt = crt.or( new Criteria( new Column("CrmAttachments","ATTACHMENTSID"),(Long)attachmentIds.get(i),QueryConstants.EQUAL));
			}
		}
		// without any id the query would match every attachment
		if(crt == null) {
			return;
		}
		sq.setCriteria(crt);
		sq.addSelectColumn(new Column(null, "*"));
		DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		Iterator iter =  dobj.getRows("CrmSalesEntity");
		// One file is deleted per joined row. The store is named by the entity's creator, and the
		// path is "/<SEID>/<attachment NAME>".
		while(iter !=null && iter.hasNext()){
			Row seRow = (Row) iter.next();
			Long creatorId = (Long)seRow.get("SMCREATORID");
		    Row seAttRelRow = dobj.getRow("CrmSeAttachmentsRel",seRow);
			Long entId = (Long)seAttRelRow.get("SEID");
			Row attachRow = dobj.getRow("CrmAttachments",seAttRelRow);
			String filename = (String)attachRow.get("NAME");
			deleteFileStore(creatorId,entId,filename);
		}
	}
}
