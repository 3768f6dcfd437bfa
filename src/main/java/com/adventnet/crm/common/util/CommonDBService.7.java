package com.adventnet.crm.common.util;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

/**
 * Static helpers that build database queries for CRM modules, field validation
 * and mail settings, plus small utilities for names, times and HTML output.
 */
public class CommonDBService {
       
	/**
	 * Returns three comma-joined strings for one module, in field order: [0] holds
	 * 'property(label)' entries, [1] holds quoted labels and [2] holds quoted type notations.
	 * Index i of each list describes the same field.
	 */
	public static String[] getValidationParameters(String module) throws Exception
	{
			String[] validationParameter = new String[3] ;
			Long roleId = null;
			
			roleId = getCurrentRoleId();
			//exclude the read only typed fields from 
			// the validation tag.

			SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
			sq.addJoin(new Join("CrmField","CrmTab",new String[]{"TABID"},new String[]{"TABID"},2));
			sq.addSelectColumn(new Column(null,"*"));
			// Ordering by FIELDSEQUENCE keeps the three lists aligned in field order, and it lets
			// the start date field be seen before its end date.
			sq.addSortColumn(new SortColumn("CrmField","FIELDSEQUENCE", true));
			Criteria cr = new Criteria(new Column("CrmTab","NAME"),module,0);
			cr  = cr.and(new Criteria(new Column("CrmField","READONLYTYPE"),new Boolean(false),0));
			cr  = cr.and(new Criteria(new Column("CrmField","PRESENCE"),new Integer(0),1));
			sq.setCriteria(cr);
			DataObject dobj  = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
			if( !dobj.isEmpty() ){
				StringBuffer fieldname = new StringBuffer();
				StringBuffer fieldlabel = new StringBuffer();
				StringBuffer fielddatatype = new StringBuffer();
				Iterator ir = dobj.getRows("CrmField");

				int count = 0;
				String datatype = null;
				String startdatevalue = null;
				String startdatelabel = null;
				while(ir.hasNext()){
					Row row = (Row)ir.next();

					String value = (String)row.get("FIELDLABEL");
					int uitype = ((Integer)row.get("UITYPE")).intValue();
					long presence = ((Long)row.get("PRESENCE")).longValue();
					datatype = getDataTypeNotation(uitype,presence);
				
					// Fields whose notation contains "V~O" are left out of all three lists, as is
					// the "Product Details" label.
					if( (!value.equals("Product Details"))&& (datatype.indexOf("V~O") < 0))
					{
						fieldname.append("'property("+value+")',");

						fieldlabel.append("'"+value+"',");
						if((module.equals("Campaigns") && value.equals("Start Date") ||(module.equals("Products") && value.equals("Sales Start Date") )))
						{
							startdatevalue = "property("+value+")";
							startdatelabel = value;
						}
						// The comparison suffix is added only when the start date field was met
						// earlier in this loop. For example, a Campaigns "End Date" of type "D~M"
						// becomes "D~M~OTH~GE~property(Start Date)~Start Date". If End Date comes
						// first, it gets only its plain notation.
						if((module.equals("Campaigns") && value.equals("End Date")) && (startdatelabel!=null) ||(module.equals("Products") && value.equals("Sales End Date")) && (startdatelabel!=null))//Start Date must not be null for datecomp
						{
							fielddatatype.append("'"+datatype+"~OTH~GE~"+startdatevalue+"~"+startdatelabel+"',");
						}
						else
						{
							fielddatatype.append("'"+datatype+"',");
						}
					}										
				}
				// This strips the trailing comma, so "'a','b'," becomes "'a','b'". If no field
				// passed the filter, or the query found nothing, the slot stays null.
				if(fieldname.length() != 0)
					validationParameter[0] = fieldname.toString().substring(0,fieldname.toString().lastIndexOf(","));
				if(fieldlabel.length() != 0)
					validationParameter[1] = fieldlabel.toString().substring(0,fieldlabel.toString().lastIndexOf(","));
				if(fielddatatype.length() != 0)
					validationParameter[2] = fielddatatype.toString().substring(0,fielddatatype.toString().lastIndexOf(","));
				
			}
			return validationParameter;
	}
	
	/**
	 * Builds "type~presence". For example, uitype 24 with presence 2 gives "D~M", and uitype 32
	 * with presence 0 gives "I~O". Any uitype not listed falls back to "V", and any presence other
	 * than 2 gives "O".
	 */
	public static String getDataTypeNotation(int uitype, long presence)
	{
		StringBuffer dataTypeNotation = new StringBuffer();
		if(uitype == 24)
			dataTypeNotation.append("D~");
		else if(uitype == 32)
			dataTypeNotation.append("I~");
		else if((uitype == 36) || (uitype == 34))
			dataTypeNotation.append("N~");
		else if(uitype == 25)
			dataTypeNotation.append("E~");
		else
			dataTypeNotation.append("V~");

		if(presence==2)
			dataTypeNotation.append("M");
		else
			dataTypeNotation.append("O");

		return dataTypeNotation.toString();
	}
	
	/**
	 * Builds a 25-character word from the 52 ASCII letters, using SecureRandom.
	 */
	public static String generateWord()
	{
		Random random=new SecureRandom();   
		String ran="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		String ranWord="";
		for(int count=0;count<25;count++)
		{
			int i=random.nextInt();         
			Integer val=new Integer(i);
			val=new Integer(Math.abs(val.intValue()));

			int dummy=val;
			if(dummy>count)   dummy-=count;

			dummy%=52;
			ranWord+=ran.charAt(dummy);
		}
		return ranWord;
	}
    
    /**
     * Reads the "mail.server" system property and falls back to "smtp" when it is not set.
     */
    public static String getSmtpServerName()
    {
        String smtp = System.getProperty("mail.server");
        smtp = (smtp==null)?"smtp" : smtp;

        return smtp;
    }
    
    /**
     * The map always has "serverName", which defaults to "smtp" and is replaced only by a
     * non-empty configured name. The port, authentication flag, user name and password are added
     * only for type "smtp" or "pop" when a config row exists. Only the first config row is read.
     * On any exception the stack trace is printed and whatever was collected so far is returned.
     */
    public static LinkedHashMap getMailServerSetting(String type)
    {
        LinkedHashMap serverMap = new LinkedHashMap();
        serverMap.put("serverName", "smtp");
        String serverName = null;
        try{
            DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmMailServerConfig",(Criteria)null);
            if(!dobj.isEmpty())
            {
                Row row = dobj.getFirstRow("CrmMailServerConfig");
                if(type !=null && type.equals("smtp"))
                {
                    serverName = (String)row.get("SMTP_SERVERNAME");
                    if(serverName !=null && !serverName.equals(""))
                    {
                        serverMap.put("serverName", serverName);
                    }
                    serverMap.put("portNo", row.get("SMTP_PORTNO"));
                    serverMap.put("isAuthenticated", row.get("ISSMTPAUTHENTICATED"));
                    serverMap.put("userName", row.get("SMTP_USERNAME"));
                    serverMap.put("password", row.get("SMTP_PASSWORD"));
                }
                else if(type !=null && type.equals("pop"))
                {
                     serverName = (String)row.get("POP_SERVERNAME");
                     if(serverName !=null && !serverName.equals(""))
                     {
                         serverMap.put("serverName", serverName);
                     }
                     serverMap.put("portNo", row.get("POP_PORTNO"));
                     serverMap.put("isAuthenticated", row.get("ISPOPAUTHENTICATED"));
                     serverMap.put("userName", row.get("POP_USERNAME"));
                     serverMap.put("password", row.get("POP_PASSWORD"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return serverMap;
    }
    
    /**
     * Changes and returns the same Calendar. The added time carries across midnight, so 23:30 plus
     * 1 hour and 45 minutes gives 01:15 on the next day. Negative values subtract.
     */
    public static Calendar getEndTime(Calendar cal, int hours, int mins) throws java.lang.NumberFormatException,Exception
    {
        cal.add(Calendar.HOUR, (hours));
        cal.add(Calendar.MINUTE, (mins));
        return cal;
    }
    
    /**
     * Expects "H:MM" text, so "9:05" sets HOUR_OF_DAY to 9 and MINUTE to 5. A missing colon throws
     * StringIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException. Seconds
     * and the date are left as they were, and the passed Calendar is changed in place.
     */
    public static Calendar getStartTime(Calendar cal, String starttime) throws java.lang.NumberFormatException, Exception
    {
        int starthrs = Integer.parseInt(starttime.substring(0,starttime.indexOf(":")));
        int startmins = Integer.parseInt(starttime.substring(starttime.indexOf(":")+1));
        cal.set(Calendar.HOUR_OF_DAY, starthrs);
        cal.set(Calendar.MINUTE, startmins);
        return cal;
    }

	/**
	 * Returns the FORECASTCATEGORY of the first stage row that matches. If none matches, it
	 * returns the id of the "Pipeline" category. It returns null when a query fails.
	 */
	public static Long getFcCategoryForStage(String stage)
    {
        Long fccId = null;
        try{
            SelectQuery sq = null;
            sq = new SelectQueryImpl(new Table("CrmOpportunityStage"));
            sq.addSelectColumn(new Column(null, "*"));
            Criteria cr = new Criteria(new Column("CrmOpportunityStage", "STAGE"), stage, 2);
            sq.setCriteria(cr);
                
            DataObject fccDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            if(fccDO.isEmpty()){
                sq = new SelectQueryImpl(new Table("CrmForecastCategory"));
                sq.addSelectColumn(new Column(null, "*"));
                cr = new Criteria(new Column("CrmForecastCategory", "FORECASTCATEGORY"), "Pipeline", 0);
                    sq.setCriteria(cr);
                fccDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
                fccId = (Long) fccDO.getFirstValue("CrmForecastCategory", "FORECASTCATEGORYID");
            }
            else{
                Row fccRow = fccDO.getFirstRow("CrmOpportunityStage");
                fccId = (Long) fccRow.get("FORECASTCATEGORY");
            }        
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return fccId;
    }

	/**
	 * Throws if no table definition exists under this name.
	 */
	public static String getPKColumn(String baseTable) throws Exception{
		TableDefinition tdef = MetaDataUtil.getTableDefinitionByName(baseTable);
		if(tdef == null)
		{
			throw new Exception("table "+baseTable+" definition not found");
		}
		// Only the first primary key column is returned, so for a composite key the other columns
		// are dropped.
		return (String)MetaDataUtil.getTableDefinitionByName(baseTable).getPrimaryKey().getColumnList().get(0);
	}

    public static boolean canMoveToRecyle(String module) throws Exception
    {                
        DataObject moduleInfo = 
            PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmModules",(Criteria)null);
        
        Iterator moduleRows = moduleInfo.getRows("CrmModules");
        if(moduleRows.hasNext()) {
            Row moduleRow = (Row)moduleRows.next();
            Boolean canMoveToRecyle = (Boolean)moduleRow.get("MOVETORECYCLE");
            return canMoveToRecyle.booleanValue();
        }
        return false;
    }
    
    /**
     * Reads from a DataObject that is already loaded, such as the one from getModuleInfo(), so no
     * query is run. Throws when no CrmModules row has this base table.
     */
    public static String getDisplayName(DataObject moduleInfo,String tableName) throws Exception
    {        
        Criteria cr = new Criteria(new Column("CrmModules","BASETABLE"),tableName,0);
        
        Iterator rows = moduleInfo.getRows("CrmModules", cr);
        
        if(rows.hasNext()) {
            Row moduleRow = (Row)rows.next();
            return (String)moduleRow.get("DISPLAYCOLUMN");
        }
        else {
            throw new Exception("CRMMODULES entry does not exists for the base table " + tableName);
        }
    }    
    
    public static String getModuleName(DataObject moduleInfo,String tableName) throws Exception
    {        
        Criteria cr = new Criteria(new Column("CrmModules","BASETABLE"),tableName,0);
        
        Iterator rows = moduleInfo.getRows("CrmModules", cr);
        
        if(rows.hasNext()) {
            Row moduleRow = (Row)rows.next();
            // The CrmTab row is found through its relation to the module row, so the DataObject
            // must hold both CrmTab and CrmModules rows.
            Row crmTab = moduleInfo.getFirstRow("CrmTab",moduleRow);
            return (String)crmTab.get("NAME");
        }
        else {
            throw new Exception("CRMMODULES entry does not exists for the base table " + tableName);
        }
    }    
    
    /**
     * Goes the other way, from a CrmTab NAME to its base table. Throws when no tab has that name.
     */
    public static String getBaseTable(DataObject moduleInfo,String moduleName) throws Exception
    {        
        Criteria cr = new Criteria(new Column("CrmTab","NAME"),moduleName,0);
        
        Iterator rows = moduleInfo.getRows("CrmTab", cr);
        
        if(rows.hasNext()) {
            Row tabRow = (Row)rows.next();
            Row moduleRow = moduleInfo.getFirstRow("CrmModules",tabRow);
            return (String)moduleRow.get("BASETABLE");
        }
        else {
            throw new Exception("CRMMODULES entry does not exists for the module " + moduleName);
        }
    }    
    
    /**
     * Same lookup as getBaseTable, but returns the CFTABLE column instead.
     */
    public static String getCFTable(DataObject moduleInfo,String moduleName) throws Exception
    {        
        Criteria cr = new Criteria(new Column("CrmTab","NAME"),moduleName,0);
        
        Iterator rows = moduleInfo.getRows("CrmTab", cr);
        
        if(rows.hasNext()) {
            Row tabRow = (Row)rows.next();
            Row moduleRow = moduleInfo.getFirstRow("CrmModules",tabRow);
            return (String)moduleRow.get("CFTABLE");
        }
        else {
            throw new Exception("CRMMODULES entry does not exists for the module " + moduleName);
        }
    }
    
    /**
     * Tabs shown in the submenu, further filtered on PRESENCE against 0. getAllSubMenuList skips
     * this PRESENCE filter.
     */
    public static DataObject getSubMenuList() throws Exception
    {
        Criteria cr = new Criteria(new Column("CrmTab", "SHOWSUBMENU"),Boolean.TRUE,0);
        cr= cr.and(new Criteria(new Column("CrmTab", "PRESENCE"),new Long(0),1));
        
        DataObject moduleInfo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(Arrays.asList(new String[]{"CrmTab"}),cr);
        return moduleInfo;        
    }
    
    public static DataObject getAllSubMenuList() throws Exception
    {
        Criteria cr = new Criteria(new Column("CrmTab", "SHOWSUBMENU"),Boolean.TRUE,0);
        DataObject moduleInfo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(Arrays.asList(new String[]{"CrmTab"}),cr);
        return moduleInfo;        
    }
	
	public static DataObject getAllModules() throws Exception
	{
		SelectQuery sq= new SelectQueryImpl(new Table("CrmTab"));
		sq.addSelectColumn(new Column(null,"*"));
		Criteria cr = new Criteria(new Column("CrmTab","PRESENCE"),new Long(1),0);
		cr = cr.and(new Criteria(new Column("CrmTab","SHOWSUBMENU"),new Long(1),0));
       	sq.setCriteria(cr);
		// Unlike the other queries here, this one uses the cached handle, so its result can come
		// from cache.
		DataObject obj = PersistenceCacheUtil.getCachePersistenceHandle().get(sq);
		return obj;
	}

	public static DataObject getModuleInfo() throws Exception
    {
        DataObject moduleInfo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(Arrays.asList(new String[]{"CrmTab","CrmModules"}),(Criteria)null);
        return moduleInfo;        
    }
    
    /**
     * Loads one module's CrmTab row together with its CrmModules row and CrmModuleColumns rows.
     * The display, search and primary key helpers below all build on this.
     */
    public static DataObject getModuleInfo(String module) throws Exception
	{
		Table TAB	= new Table("CrmTab");
		Table CM	= new Table("CrmModules");
		Table CMC	= new Table("CrmModuleColumns");

		String[] c1 = {"TABID"};
		String[] c2 = {"MODULEID"};

		SelectQuery sq = new SelectQueryImpl(TAB);
		sq.addSelectColumn(new Column(null,"*"));
		sq.addJoin(new Join(TAB,CM,c1,c1,2));
		sq.addJoin(new Join(CM,CMC,c2,c2,1));

		Criteria cr = new Criteria(new Column("CrmTab","NAME"),module,0);
		sq.setCriteria(cr);

		DataObject moduleInfo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);

		return moduleInfo;
	}
    
    /**
     * Returns quick-create fields for the module that the current role has access to, joined on
     * TABID and FIELDID.
     */
    public static DataObject getQuickCreateFields(String module) throws Exception
    {
    	Long roleId = getCurrentRoleId();
		Long tabId = getpcId(module);  
		SelectQuery sq = new SelectQueryImpl(new Table("CrmField")); 
		sq.addJoin(new Join("CrmField","CrmRoleFieldRel",new String[]{"TABID","FIELDID"},new String[]{"TABID","FIELDID"},2));
		sq.addSelectColumn(new Column(null,"*"));
		Criteria cr1 = new Criteria(new Column("CrmField","TABID"),tabId,0);
		Criteria cr2 = new Criteria(new Column("CrmField","ISQUICKCREATE"),Boolean.TRUE,0);
		Criteria cr3 = new Criteria(new Column("CrmField","PRESENCE"),new Long(0),1);
		Criteria cr4 = new Criteria(new Column("CrmField","READONLYTYPE"),new Long(1),1);
		cr1 = cr1.and(cr2);
		cr1 = cr1.and(cr3);
		cr1 = cr1.and(cr4);
		cr1 = cr1.and(new Criteria(new Column("CrmRoleFieldRel","ROLEID"),roleId,0));
		cr1 = cr1.and(new Criteria(new Column("CrmRoleFieldRel","ACCESS"),new Boolean(true),0));
		sq.setCriteria(cr1); 
		DataObject quickcreateObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        return quickcreateObj;
    }
    
    public static DataObject getFieldObject(String module) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(new Table("CrmTab"));
        sq.addSelectColumn(new Column(null,"*"));
        String[] joinColumns = {"TABID"};
        sq.addJoin(new Join(new Table("CrmTab"), new Table("CrmField"), joinColumns, joinColumns, 2));
        sq.setCriteria(new Criteria(new Column("CrmTab", "NAME"), module, 0));
        DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        return dobj;
    }
    
    /**
     * Each entry is {baseTable, COLUMNNAME, FIELDLABEL}, kept in the order the DataObject returns
     * the rows.
     */
    public static String[][] getDisplayColumns(String module) throws Exception
    {
        DataObject moduleInfo = getModuleInfo(module);
        
        String baseTable = (String)moduleInfo.getFirstValue("CrmModules", "BASETABLE");
        
        Iterator columnRows = moduleInfo.getRows("CrmModuleColumns");        
        List columns = new ArrayList();
        
        while(columnRows.hasNext()) {
            Row columnRow = (Row)columnRows.next();
            String columnName =(String) columnRow.get("COLUMNNAME");
			String colNameAlias = (String)columnRow.get("FIELDLABEL");
            // A null ISDISPLAY value throws NullPointerException when unboxed.
            if((Boolean)columnRow.get("ISDISPLAY")) {
                String[] displayColumn = {baseTable,columnName,colNameAlias};
                columns.add(displayColumn);
            }
        }
        String[][] displayColumns = new String[columns.size()][];
        displayColumns = (String[][])columns.toArray(displayColumns);
        
        return displayColumns;        
    }
    
    public static String[][] getSearchColumns(String module) throws Exception
    {
        DataObject moduleInfo = getModuleInfo(module);
        
        String baseTable = (String)moduleInfo.getFirstValue("CrmModules", "BASETABLE");
        
        Iterator columnRows = moduleInfo.getRows("CrmModuleColumns");        
        List columns = new ArrayList();
        
        while(columnRows.hasNext()) {
            Row columnRow = (Row)columnRows.next();
            String columnName =(String) columnRow.get("COLUMNNAME");
            if((Boolean)columnRow.get("ISSEARCH")) {
                // Search entries use the column name itself as the alias.
                String[] searchColumn = {baseTable,columnName,columnName};
                columns.add(searchColumn);
            }
        }
        String[][] searchColumns = new String[columns.size()][];
        searchColumns = (String[][])columns.toArray(searchColumns);
        
        return searchColumns;        
    }
 
    /**
     * Names ending in "s" are treated as plural and looked up in moduleMap[0]. Any other name is
     * made plural first and then looked up in moduleMap[1]. For example, "Contact" looks up
     * "Contacts". A missing key returns null.
     */
    public static String getConvertedModule(String module) throws Exception
	{
		boolean isSingular = isSingular(module);
		LinkedHashMap[] moduleMap = getModuleHashMap();
		if(isSingular)
		{
			String key = getPlural(module);
			return (String)moduleMap[1].get(key);
		}
		else
		{
			return (String)moduleMap[0].get(module);
		}
	}

	public static boolean isSingular(String module)
	{
		if(module.toLowerCase().endsWith("s") || module.toLowerCase().endsWith("ies"))
			return false;
		else
			return true;
	}

	/**
	 * Examples: "Contact" gives "Contacts", "Opportunity" gives "Opportunities", and "Leads" is
	 * returned unchanged.
	 */
	public static String getPlural(String module)
	{
		if(module.toLowerCase().endsWith("s") && !module.toLowerCase().endsWith("ies"))
			return module;

		if(module.toLowerCase().endsWith("y"))
			return module.substring(0,module.length()-1)+"ies";

		return module+"s";
	}

	/**
	 * Matches the relation in either direction, from A to B or from B to A. Attribute and
	 * pseudo-column rows are joined on ATTRIBUTEID.
	 */
	public static DataObject getInfo(String fromModule,String toModule) throws Exception
	{
		Criteria cr =  new Criteria(new Column("CrmMultiRelAttribute", "FROMMODULE"),fromModule,0);
		cr = cr.and(new Criteria(new Column("CrmMultiRelAttribute", "TOMODULE"),toModule,0));

		Criteria cr1 =  new Criteria(new Column("CrmMultiRelAttribute", "FROMMODULE"),toModule,0);
		cr1 = cr1.and(new Criteria(new Column("CrmMultiRelAttribute", "TOMODULE"),fromModule,0));
		
		cr = cr.or(cr1);

		Table CML			= new Table("CrmMultiRelAttribute");
		Table CA			= new Table("CrmAttributes");
		Table CPS			= new Table("CrmPsuedoColumns");

		String[] joinColumns = {"ATTRIBUTEID"};
		
		SelectQuery sq = new SelectQueryImpl(CML);
		sq.addSelectColumn(new Column(null,"*"));		
		sq.addJoin(new Join(CML, CA, joinColumns, joinColumns, 1));		
		sq.addJoin(new Join(CML, CPS, joinColumns, joinColumns, 1));
		sq.setCriteria(cr);
		
		return PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
	}

	public static String getModulePKColumn(String module) throws Exception
	{
		DataObject moduleInfo = getModuleInfo(module);
		return getPKColumn((String)moduleInfo.getFirstValue("CrmModules", "BASETABLE"));
	}

	/**
	 * header, fromName, body and footer are inserted as-is without escaping, so callers pass
	 * HTML-ready text. The logo refers to "cid:loginlogo.gif", so the mail must carry an inline
	 * part with that Content-ID.
	 */
	public static String getHtmlMesg(String header,String fromName,String body,String footer)
	{
		String htmlMesg = "<html><head>"+
							 "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">"+
							 "<meta name=\"GENERATOR\" content=\"Microsoft FrontPage 4.0\">"+
							 "<meta name=\"ProgId\" content=\"FrontPage.Editor.Document\">"+
							 "<title>Zoho CRM</title>"+
							 "</head>"+
							 "<body>"+
							 "<table style=\"width: 700px;\">"+
								"<tbody>"+
								   "<tr>"+
								   "<td style=\"vertical-align: top; text-align: left; height: 200px;\"><font face=\"Arial,Geneva,Helvetica,Swiss,SunSans-Regular\" color=\"#C6314D\" size=\"2\">"+
									 "<table width='700' border='0' align=\"center\" cellpadding='0' cellspacing='0' style=\"border-bottom: 4px solid #C6314D; background-color: rgb(255, 255, 255); height: 70px;\">"+
										 "<tbody>"+
										   "<tr>"+
										 "<td nowrap><h3>"+header+"</h3></td>"+
										 "<td width='179' align=\"right\"><img src=\"cid:loginlogo.gif\" border='0'></td>"+
										   "</tr>"+
										 "</tbody>"+
									 "</table><br>";
			htmlMesg +=     "<strong>" + "Dear " + fromName + ",</strong></font><font face=\"Arial,Geneva,Helvetica,Swiss,SunSans-Regular\" color=\"#C6314D\" size='2'><strong><font color=\"#C6314D\"></font></strong></font><br>";
			htmlMesg +=     "<font face=\"Arial,Geneva,Helvetica,Swiss,SunSans-Regular\" size='2'>"+
							"<br>"+
							body+
							"<br>"+
							  "</font><font face=\"Arial,Geneva,Helvetica,Swiss,SunSans-Regular\" size='2'>"+
							"</font><font face=\"Arial,Geneva,Helvetica,Swiss,SunSans-Regular\" size='2'>"+
							"<br><font color=\"#C6314D\"><strong>Regards,<br>"+footer+"</strong></font>"+
							  "</font></td>"+
								  "</tr>"+
								"</tbody>"+
							 "</table>"+
							 "</body></html>";
		return htmlMesg;
	}
 }
