package com.adventnet.crm.common.util;
import com.adventnet.crm.common.actions.CreateEntityForm;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.security.Principal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class CommonDBService {

	/**
	 * Replaces the five HTML-significant characters with entities so stored text can be placed
	 * inside markup. A null input returns null rather than an empty string.
	 */
	private static String escapeHtml(String text) {
		if(text == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(text.length());
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				// Every other character is copied unchanged, so output length varies. For example,
				// "a<b & c" becomes "a&lt;b &amp; c".
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

    
	/**
	 * method to set values to CreateEntityForm
	 * fields would be filled inside CrmEntity tab for the particular entity.
	 * @param createform
	 * @param module
	 * @param seid
	 * @param salesEntObj
	 * @param request
	 * @param operation
	 * @throws Exception
	 */
    public static void insertCreateEntityForm(CreateEntityForm createform, String module, Long seid, DataObject salesEntObj, HttpServletRequest request, String operation) throws Exception {
			Principal pr=request.getUserPrincipal();
			String loginName=pr.getName();
			Long userId = PersistenceCacheUtil.getUserId(loginName);
			// The user's date pattern is read once. It is used only by the date field types 23, 24
			// and 30.
			String datePatternStr =  DateTimeUtils.getUserDatePattern(userId);
		
			// Any failure from here on is printed and swallowed. The form can then be left partly
			// filled, holding only the fields processed before the failing one.
			try{

				DataObject seFieldObj = getColumnObject(module);
				Iterator it = seFieldObj.getRows("CrmField");
				Row fielddb = null;String tableName = null;
				String columnName = null;
				String label = null;

				while(it!=null && it.hasNext())
				{
					fielddb = (Row)it.next();
					tableName = (String)fielddb.get("TABLENAME");
					
					columnName = (String)fielddb.get("COLUMNNAME");
					int uitype = (Integer)fielddb.get("UITYPE");
				
					label = (String)fielddb.get("FIELDLABEL");
					Row row = null;
					Iterator iter = salesEntObj.getRows(tableName);
					// Only the first row of the field's table supplies the value; the comment
					// field is the one exception. When the table has no rows, the property is set
					// to null under the raw label, not the underscored one.
					if(iter.hasNext()){
						row = (Row)iter.next();
						
					
					Object value =null;
					// User id columns keep the numeric id under the column name. The label
					// property receives the name from getSalesManName. The owner id is also copied
					// to "ownerId".
					if(columnName.equals("SMCREATORID") || columnName.equals("SMOWNERID") || columnName.equals("MODIFIEDBY")) {
						
						Long lvalue = (Long)row.get(columnName);
						value = getSalesManName(lvalue);
							
						createform.setProperty(columnName,lvalue);
						createform.getProperty(columnName);
						if(columnName.equals("SMOWNERID")) {
								
								createform.setProperty("ownerId",lvalue);
							}
					} 
					
					else if(columnName.equals("CREATEDTIME") || columnName.equals("MODIFIEDTIME")) {
						Timestamp lvalue = (Timestamp)row.get(columnName);
						
						// These two timestamps use the default-locale date-time format, not the
						// user's date pattern.
						value = DateFormat.getDateTimeInstance().format(new Date(lvalue.getTime()));
					}
					else if(uitype ==4 && label.equals("Account Name")) {
						 value = row.get(columnName);
						 if(value != null) {
							SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
						
						 	sq.addJoin(new Join("CrmSalesEntity", "CrmAccount", new String[] {"SEID"},new String[] {"ACCOUNTID"}, 2));
															
							sq.addSelectColumn(new Column(null, "*"));
							
							Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
							crt = crt.and(new Criteria(new Column("CrmAccount", "ACCOUNTID"),value,0));		
						
							sq.setCriteria(crt);

				
						   DataObject  campObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
						
							
						  	Iterator rows = campObj.getRows("CrmAccount");
							if(rows != null && rows.hasNext()) {
								Row campRow = (Row)rows.next();
								String campName = (String)campRow.get("ACCOUNTNAME");
								createform.setProperty("actName:" + label, (Object)campRow.get("ACCOUNTID"));
								value = campName;
							}
							else {
								value = null;
							}
						}
							
						

					}

					else if(uitype ==4 && label.equals("Parent Account")) {
						 value = row.get(columnName);
						 // The parent id comes from the CrmAccount row related to this field's
						 // row. When no parent is set, the raw column value stays as the display
						 // value.
						 Row accRow = salesEntObj.getFirstRow("CrmAccount",row);
						 if(accRow.get("PARENTACCOUNTID") != null) {
							Criteria crt = new Criteria(new Column("CrmAccount", "ACCOUNTID"),accRow.get("PARENTACCOUNTID"),0);
							DataObject parentAccObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmAccount",crt);
							Iterator rows= parentAccObj.getRows("CrmAccount",crt);
							Row parentAccRow=(Row)rows.next();
							String accname=(String)parentAccRow.get("ACCOUNTNAME");
						
							createform.setProperty("actName:" + label, (Object)parentAccRow.get("ACCOUNTID"));
			
							value = accname;	
						
						}
					}
					
					else if(uitype ==5) {
						
						value = row.get(columnName);
						 if(value != null) {
						
								SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
						
						 		sq.addJoin(new Join("CrmSalesEntity", "CrmCampaign", new String[] {"SEID"},new String[] {"CAMPAIGNID"}, 2));
															
								sq.addSelectColumn(new Column(null, "*"));
							
								Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
								crt = crt.and(new Criteria(new Column("CrmCampaign", "CAMPAIGNID"),value,0));		
						
								sq.setCriteria(crt);

				
						   DataObject campObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
						
						 Iterator rows = campObj.getRows("CrmCampaign");
						 if(rows != null &&rows.hasNext()) {
							Row campRow = (Row)rows.next();
							String campName = (String)campRow.get("CAMPAIGNNAME");
							createform.setProperty("campName:Campaign Source", (Object)campRow.get("CAMPAIGNID"));
							value = campName;	
						}
						 else {
							value = null;
						}
					}	
					
					}
					else if(uitype ==6) {
							value = row.get(columnName);
						
							 if(value != null) {
							SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
						
						 	sq.addJoin(new Join("CrmSalesEntity", "CrmProducts", new String[] {"SEID"},new String[] {"PRODUCTID"}, 2));
															
							sq.addSelectColumn(new Column(null, "*"));
							
							Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
							crt = crt.and(new Criteria(new Column("CrmProducts", "PRODUCTID"),value,0));		
						
							sq.setCriteria(crt);

				
						   DataObject campObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
						
							
						  	Iterator rows = campObj.getRows("CrmProducts");
							if( rows != null && rows.hasNext()) {
								Row campRow = (Row)rows.next();
								String campName = (String)campRow.get("PRODUCTNAME");
								createform.setProperty("prodName:Product Name", (Object)campRow.get("PRODUCTID"));
								value = campName;
							}
							else {
								value = null;
							}
						}
							
						 

					}
					else if(uitype ==7) {
						 value = row.get(columnName);
						
							 if(value != null) {
							SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
						
						 	sq.addJoin(new Join("CrmSalesEntity", "CrmContactDetails", new String[] {"SEID"},new String[] {"CONTACTID"}, 2));
															
							sq.addSelectColumn(new Column(null, "*"));
							
							Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
							crt = crt.and(new Criteria(new Column("CrmContactDetails", "CONTACTID"),value,0));		
						
							sq.setCriteria(crt);

				
						   DataObject contObj =PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
						
							
						  	Iterator rows = contObj.getRows("CrmContactDetails");
						  	if(rows != null && rows.hasNext()) {
								Row contRow = (Row)rows.next();
								String firstname=(String)contRow.get("FIRSTNAME");
								String lastname=(String)contRow.get("LASTNAME");
								createform.setProperty("whoName:Related To", (Object)contRow.get("CONTACTID"));
								// An empty or null first name gives the last name alone, with no
								// leading space.
								if(firstname != null && !firstname.equals("")) {
									value = firstname + " " + lastname;	
								}
								else {
									value = lastname;
								}
							}
							else {
								value = null;
							}
						}
						
					}
					else if(uitype ==9) {
						 value = row.get(columnName);
						
							 if(value != null) {
							
							SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
							sq.addJoin(new Join("CrmSalesEntity", "CrmVendors", new String[] {"SEID"},new String[] {"VENDORID"}, 2));
												
							sq.addSelectColumn(new Column(null, "*"));
								
							Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
							crt = crt.and(new Criteria(new Column("CrmVendors", "VENDORID"),value,0));		
							
							sq.setCriteria(crt);

					
							DataObject contObj =PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
							
								
							Iterator rows = contObj.getRows("CrmVendors");
							if(rows != null && rows.hasNext()) {
								Row contRow = (Row)rows.next();
								String vendorname=(String)contRow.get("VENDORNAME");
								createform.setProperty("vendorName:Vendor Name", (Object)contRow.get("VENDORID"));
								value = vendorname;
							}
							else {
								value = null;
							}
						}
					}

					else if(uitype ==10) {
						 value = row.get(columnName);
						
							 if(value != null) {
							 
							SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
							sq.addJoin(new Join("CrmSalesEntity", "CrmPotential", new String[] {"SEID"},new String[] {"POTENTIALID"}, 2));
							sq.addSelectColumn(new Column(null, "*"));
		
							Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
							crt = crt.and(new Criteria(new Column("CrmPotential", "POTENTIALID"),value,0));		
							sq.setCriteria(crt);

							DataObject contObj =PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
								
							Iterator rows = contObj.getRows("CrmPotential");
							if(rows != null && rows.hasNext()) {
								Row contRow = (Row)rows.next();
								String potentialname=(String)contRow.get("POTENTIALNAME");
								createform.setProperty("potentialName:Potential Name", (Object)contRow.get("POTENTIALID"));
								value = potentialname;	
							}
							else {
								value = null;
							}
						}
					}

					else if(uitype ==12) {
						 value = row.get(columnName);
						
							 if(value != null) {

							SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
							sq.addJoin(new Join("CrmSalesEntity", "CrmSalesOrder", new String[] {"SEID"},new String[] {"SALESORDERID"}, 2));
													
							sq.addSelectColumn(new Column(null, "*"));
								
							Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
							crt = crt.and(new Criteria(new Column("CrmSalesOrder", "SALESORDERID"),value,0));		
														
							sq.setCriteria(crt);

							DataObject contObj =PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
								
							Iterator rows = contObj.getRows("CrmSalesOrder");
							if(rows != null && rows.hasNext()) {
								Row contRow = (Row)rows.next();
								String salesorder=(String)contRow.get("SALESORDERSUBJECT");
								createform.setProperty("salesorder:Sales Order",(Object)contRow.get("SALESORDERID"));
								value = salesorder;	
							}
							else {
									value = null;
							}
						}
					}

					else if(uitype ==13) {
						 value = row.get(columnName);
						
							 if(value != null) {

							SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
							sq.addJoin(new Join("CrmSalesEntity", "CrmContactDetails", new String[] {"SEID"},new String[] {"CONTACTID"}, 2));
														
							sq.addSelectColumn(new Column(null, "*"));
							
							Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
							crt = crt.and(new Criteria(new Column("CrmContactDetails", "CONTACTID"),value,0));		
							
							sq.setCriteria(crt);

							DataObject contObj =PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
								
							Iterator rows = contObj.getRows("CrmContactDetails");
							if(rows != null && rows.hasNext()) {
									Row contRow = (Row)rows.next();
									String firstname=(String)contRow.get("FIRSTNAME");
									String lastname=(String)contRow.get("LASTNAME");
									createform.setProperty("contactName:Contact Name", (Object)contRow.get("CONTACTID"));
									if(firstname != null && !firstname.equals("")) {
										value = firstname + " " + lastname;	
									}
									else {
										value = lastname;
									}
							}
							else {
								value = null;
							}
						}
						 

					}

					else if(uitype ==15) {
						 value = row.get(columnName);
						 if(value != null) {
							SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
							sq.addJoin(new Join("CrmSalesEntity", "CrmQuote", new String[] {"SEID"},new String[] {"QUOTEID"}, 2));
														
							sq.addSelectColumn(new Column(null, "*"));
							
							Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
							crt = crt.and(new Criteria(new Column("CrmQuote", "QUOTEID"),value,0));		
							
							sq.setCriteria(crt);

							DataObject contObj =PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
								
							Iterator rows = contObj.getRows("CrmQuote");
							if(rows != null && rows.hasNext()) {
								Row contRow = (Row)rows.next();
								String quotename=(String)contRow.get("QUOTESUBJECT");
								createform.setProperty("quoteName:Quote Name", (Object)contRow.get("QUOTEID"));
								value = quotename;	
							}
							else {
								value = null;
							}
							 
						}
							
					}



					else if(uitype ==55) {
						
						 value = row.get(columnName);

						  if(value != null) {
							
							// Users are read directly from AaaUser by USER_ID. There is no join
							// with CrmSalesEntity and no PRESENCE filter.
							SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
													
							sq.addSelectColumn(new Column(null, "*"));
							
							Criteria crt = new Criteria(new Column("AaaUser", "USER_ID"),value,0);		
							
							sq.setCriteria(crt);

							DataObject contObj =PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
								
							Iterator rows = contObj.getRows("AaaUser");
							if(rows != null && rows.hasNext()) {
									Row contRow = (Row)rows.next();
									String firstname=(String)contRow.get("FIRST_NAME");
									String lastname=(String)contRow.get("LAST_NAME");
									createform.setProperty("ownerName:Handler", (Object)contRow.get("USER_ID"));
									if(firstname != null && !firstname.equals("")) {
										value = firstname + " " + lastname;	
									}
									else {
										value = lastname;
									}
							}
							else {
								value = null;
							}
						}

					}
					else if(uitype ==50) {
						// Product rows and inventory rows are numbered from 1 in iteration order,
						// so the entries with suffix 1 in both sets belong together.
						Iterator prodIter=salesEntObj.getRows("CrmProducts");
						int counter=0;
						while(prodIter.hasNext()){
						counter++;
						Row prodRow=(Row)prodIter.next();
						createform.setProperty("hdnProductId"+counter,(Object)prodRow.get("PRODUCTID"));
						createform.setProperty("hdnProductName"+counter,(Object)prodRow.get("PRODUCTNAME"));
						createform.setProperty("hdnUnitPrice"+counter,(Object)prodRow.get("UNITPRICE"));
						createform.setProperty("hdnQtyStock"+counter,(Object)prodRow.get("QUANTITY_IN_STOCK"));
						createform.setProperty("hdnProductCode"+counter,(Object)prodRow.get("PRODUCTCODE"));
						}
						counter=0;
						Iterator inventoryIter=salesEntObj.getRows("CrmPrdInventoryRel");
						while(inventoryIter.hasNext()){
						counter++;
						Row inventoryRow=(Row)inventoryIter.next();
						createform.setProperty("txtQty"+counter,(Object)inventoryRow.get("QUANTITY"));
						createform.setProperty("txtListPrice"+counter,(Object)inventoryRow.get("LISTPRICE"));
						createform.setProperty("hdnTotal"+counter,(Object)inventoryRow.get("TOTAL"));
						}

						// The counter was reset before the inventory loop. The count therefore
						// reflects inventory rows, not product rows.
						createform.setProperty("totalProductCount",String.valueOf(counter));

					}
					else if(uitype ==27 && label.equals("First Name")) {
							value = row.get(columnName);
							
							Object saltName =(String)row.get("SALUTATION");
						// A salutation of "None" is stored as an empty string, so nothing is shown
						// before the name.
						if(saltName != null && saltName.equals("None")) {
							createform.setProperty("saltName", "");
						}
						else{
							createform.setProperty("saltName", saltName);
						}
						
							

					}
					
					else if(uitype ==26 &&  label.equals("Stage") && module.equals("Potentials") )
					{
					 	String stageVal = (String)row.get(columnName);
						// A null or empty stage looks up the "-None-" entry of the probability
						// map.
						String replacement="";
						if(stageVal==null || stageVal.length() == 0)
							replacement = "-None-";
						else
						 replacement=stageVal;
						createform.setProperty("Opportunity_Stage",(String)stageVal);
						HashMap oppStageMap = getOppStagePropMap();
						Integer prob = (Integer)oppStageMap.get(replacement);
						if(prob==null)
							prob = new Integer(0);
		
						// The value becomes probability, a colon, then the stage. For example, a
						// stage mapped to 50 in the map gives "50:" followed by the stage. A stage
						// absent from the map gets 0.
						stageVal = prob.toString()+":"+stageVal;
						 	value = stageVal;
					}
					
					else if((uitype == 23) || (uitype == 24) ) 
					{
						 value = row.get(columnName);
						
						if(value != null) {
							// The column may hold a java.sql.Date or a "yyyy-MM-dd" string. Both
							// are rewritten in the user's date pattern. A string in any other
							// shape makes parse throw, which ends the whole fill.
							if(value instanceof java.sql.Date){
							value = new SimpleDateFormat(datePatternStr ).format(new Date(((java.sql.Date)value).getTime()));
							}
							else{
							value = new SimpleDateFormat(datePatternStr ).format( new SimpleDateFormat("yyyy-MM-dd").parse((String)value) );
							}
						}
						
						
					}

					else if(uitype == 30) {
						value = row.get(columnName);
						if(value != null) {
							// Hours and minutes are appended to the user's date pattern for this
							// field type.
							value = new SimpleDateFormat(datePatternStr + " hh:mm").format(new Date(((java.sql.Date)value).getTime()));
						}					
						
					}
					
					else if(columnName.equals("COMMENTCONTENTS"))
					{

						// Comment text and author are escaped before being embedded in the HTML
						// fragment, since both are stored user input.
						String comments=escapeHtml((String)row.get(columnName));
						String commentedBy=escapeHtml((String)row.get("COMMENTEDBY"));
						Date commentedTime=new Date(((Long)row.get("COMMENTEDTIME")).longValue());
						StringBuffer sbuffer=new StringBuffer();
						sbuffer.append("<div class=\"bodyText bold\" align=\"left\"><pre>"+comments+"</pre></div><div class=\"label\" align=\"right\"> Commented By : "+commentedBy+" on " +commentedTime+"</div>");		
						// The first comment row was already taken from iter above. Continuing on
						// the same iterator appends every remaining comment in row order.
						while(iter.hasNext())
						{
							Row commentRow=(Row)iter.next();
							comments=escapeHtml((String)commentRow.get(columnName));
							commentedBy=escapeHtml((String)commentRow.get("COMMENTEDBY"));
							commentedTime=new Date(((Long)commentRow.get("COMMENTEDTIME")).longValue());
							sbuffer.append("<div class=\"bodyText bold\" align=\"left\"><pre>"+comments+"</pre></div><div class=\"label\" align=\"right\"> Commented By : "+commentedBy+" on " +commentedTime+"</div>");					
						}
						value=sbuffer.toString();
							
					}


					else{
						value=row.get(columnName);
					}
					// The form property name is the field label with ".", "(" and ")" replaced by runs of underscores
					String appender = "";
					String token = "";
					// Passing true makes the tokenizer return each "." as its own token, so every
					// dot is replaced in place. For example, "Amt. (USD)" becomes "Amt___
					// ____USD_____". The differing underscore run lengths keep the three
					// characters distinguishable.
					StringTokenizer stk = new StringTokenizer(label, ".", true);
					while(stk.hasMoreTokens()) {
					 token = stk.nextToken();
					 if(token.equals(".")) {
						appender += "___";
					}
					else {
						appender += token;
					}
				}
				if(appender.indexOf("(") > -1) 
					appender = appender.replace("(","____");
				if(appender.indexOf(")") > -1)
					appender = appender.replace(")","_____");
					
					if(value != null){
					createform.setProperty(appender,value);
					}else{
					createform.setProperty(appender,null);
					}
					} 
					else{
						createform.setProperty(label,null);
					}
									
				}

				// The sales entity row is required; a missing row throws and is swallowed by the
				// catch below.
				Row serow=salesEntObj.getFirstRow("CrmSalesEntity");
				Long sid=(Long)serow.get("SEID");
				// With operation "FILLOPERATION" the form gets no "id". Every other operation
				// receives this entity's SEID. A null operation throws here.
				if(!operation.equals("FILLOPERATION")) {
					createform.setProperty("id", sid);
				}
				if(module.equals("Leads")) {
					// Only Leads carry the CONVERTED flag, and it is read from the first
					// CrmLeadDetails row.
					Row leaddetrow= salesEntObj.getFirstRow("CrmLeadDetails");
					Boolean converted=(Boolean)leaddetrow.get("CONVERTED");
					createform.setProperty("converted", converted);
					createform.getProperty("converted");
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}	
		}

}
