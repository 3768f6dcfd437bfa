/*
 * Turns a map of form field labels to string values into CRM rows and saves them, either as a new
 * record (insertSalesEntity) or into an existing one (updateSalesEntity). Both methods first move
 * numbered line-item keys into a separate map. They then resolve each remaining label through
 * CrmField rows to a table, column and UI type, convert the value by data type, and keep one Row
 * per table. Insert fills in missing tables and stamps keys and audit columns before a single add,
 * while update merges into the loaded DataObject. Both then rewrite product line items, adjust
 * invoice stock with reorder mails, record the recent item and run workflow rules.
 */
package com.adventnet.crm.common.util;

import com.adventnet.crm.reports.util.ByteArrayDataSource;
import com.adventnet.crm.reports.util.MailReport;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.crm.workflow.util.WorkFlowExecutor;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.activation.DataSource;

public class SalesPowerUtil 
{
    private static final int RECENTITEMS_COUNT = 5;
    static Logger logger = Logger.getLogger(SalesPowerUtil.class.getName());
    
    /**
     * Data type codes compared against what CommonDBService.getDataType or
     * getDataTypeForCustomField returns. The switch in both save methods picks a conversion for
     * each code, and any other code falls through to plain string storage.
     */
    final static int INTEGER = 100;
    final static int BOOLEAN = 101;
    final static int DATE = 102;
    final static int BIGINT = 103;
    final static int VARCHAR = 104;
    final static int FLOAT = 105;
    final static int DOUBLE = 106;
    
    /**
     * Creates a record and returns the SEID read back from the added CrmSalesEntity row. It
     * returns null when any step throws, because the whole body sits in one catch that only prints
     * the trace. seMap is changed in place: ownerId, WebLead, totalProductCount and each numbered
     * line-item key it copies are removed. seColumObject must hold the CrmField rows that map
     * labels to columns. Product edits for line items are written in their own update just before
     * the record's DataObject is added.
     */
    public static Long insertSalesEntity( HashMap seMap, DataObject seColumObject,  String loginName, String module )
    {
        Long seid = null;
        HashMap rowMap = new HashMap();

        String tableName = null;
        String columnName = null;
        int uiType = 1;
        // User id, date pattern and company are resolved once from the login. The date pattern
        // drives parsing of each DATE field below, so a date typed in another pattern fails to
        // parse.
        Long userID = PersistenceCacheUtil.getUserId( loginName );
        String datePatternStr = DateTimeUtils.getUserDatePattern( userID );
        Long orgId = PersistenceCacheUtil.getCompanyId( loginName );
        Long forecastCategory = null;
        String webLead = null;
        try
        {
            // The owner defaults to the logged-in user. A supplied ownerId must be a numeric
            // String, because Long.valueOf parses it. The key is removed so the label loop does
            // not look it up as a field.
            Long ownerId = PersistenceCacheUtil.getUserId( loginName );
            if( seMap.get( "ownerId" ) != null)
                ownerId = Long.valueOf( (String)seMap.get( "ownerId" ) );
            seMap.remove( "ownerId" );
            // WebLead is removed from the map and kept aside. A value of "true" later marks the
            // CrmLeadDetails row unapproved, which also keeps the lead off the recent items list.
            if( module.equals( "Leads" ) ){
                if( seMap.get( "WebLead" ) != null ){
                    webLead = (String) seMap.get( "WebLead" );
                    seMap.remove( "WebLead" );
                }
            }
			LinkedHashMap inventoryMap = new LinkedHashMap();
            Row inventoryRow = null;
            int count = 0;
            int in;
            // Line items are read only for Quotes, SalesOrders, PurchaseOrders and Invoices. With
            // totalProductCount "2", keys such as hdnProductId1, txtQty1, hdnProductId2 and
            // txtQty2 move into inventoryMap and leave seMap; hdnProductName keys are dropped
            // without a copy. All this happens before the key iterator is created, so the removals
            // cannot disturb it and none of these keys is treated as a field label. A non-numeric
            // count throws and aborts the insert.
            if ( ( seMap.get( "totalProductCount" ) != null )&& ( module.equals( "Quotes" ) || module.equals( "SalesOrders" ) || module.equals( "PurchaseOrders" ) || module.equals( "Invoices" ) ) ) {
                count = Integer.parseInt( (String) seMap.get( "totalProductCount" ) );
                seMap.remove( "totalProductCount" );
                inventoryRow = new Row( "CrmPrdInventoryRel" );
                for( in = 1; in <= count; in++ ) {
                    inventoryMap.put( "hdnProductId"+in, seMap.get( "hdnProductId"+in ) );
                    seMap.remove( "hdnProductId"+in );
                    inventoryMap.put( "txtListPrice"+in, seMap.get( "txtListPrice"+in ) );
                    seMap.remove( "txtListPrice"+in );
                    inventoryMap.put( "txtQty"+in, seMap.get( "txtQty"+in ) );
                    seMap.remove( "txtQty"+in );
                    inventoryMap.put( "hdnTotal"+in, seMap.get( "hdnTotal"+in ) );    
                    seMap.remove( "hdnTotal"+in );	
					seMap.remove( "hdnProductName"+in );
					inventoryMap.put( "hdnUnitPrice"+in, seMap.get( "hdnUnitPrice"+in ) );
                    seMap.remove( "hdnUnitPrice"+in );							
					inventoryMap.put( "hdnQtyStock"+in, seMap.get( "hdnQtyStock"+in ) );
                    seMap.remove( "hdnQtyStock"+in );							
					inventoryMap.put( "hdnProductCode"+in, seMap.get( "hdnProductCode"+in ) );
                    seMap.remove( "hdnProductCode"+in );							
                }
            }
            // Each remaining key is a field label, possibly in the underscore-encoded form that
            // replaceUnderScore decodes. The original key is kept so the value can be read back
            // from seMap.
            Iterator it = seMap.keySet().iterator();
            while( it.hasNext() )
            {    
                String unchanged_labelName = (String) it.next();
                String labelName = replaceUnderScore( unchanged_labelName );
                // These keys carry data used outside the label loop: saltName feeds SALUTATION,
                // contactId creates the potential-contact link and productId the product link.
                if( labelName.equals( "module" ) || labelName.equals( "saltName" ) || labelName.equals( "contactId" ) || labelName.equals( "productId" ) )
                {
                    continue;
                }
				// Lookup fields arrive prefixed with the kind of record they point to. Stripping
				// the prefix yields the CrmField label, for example "actName:Parent Account"
				// becomes "Parent Account".
				if( labelName.equals( "actName:Account Name" ) || labelName.equals( "actName:Parent Account" ) )
                    labelName = labelName.substring( "actName:".length() );

				if( labelName.equals( "campName:Campaign Source" ) )
                    labelName = labelName.substring( "campName:".length() );

				if( labelName.equals( "vendorName:Vendor Name" ) )
                    labelName = labelName.substring( "vendorName:".length() );

                // A missing value becomes the text "null" through string concatenation, so value
                // is never null after this point. The BIGINT case tests for that text, and the
                // INTEGER, FLOAT and DOUBLE cases fall back to zero when they meet it.
                String value = "";
                if ( seMap.get( unchanged_labelName ) != null )
                    value = ( ( seMap.get( unchanged_labelName ).toString() ).trim() );
                else
                    value = seMap.get( unchanged_labelName ) + "";
                // Stage values carry a prefix before the first colon. The tokenizer also returns
                // delimiters, so the two discarded tokens are the prefix and that colon, and later
                // colons are kept: "2:Closed:Won" yields "Closed:Won". A value with no colon makes
                // the second nextToken throw NoSuchElementException, which aborts the insert. The
                // stripped stage selects the forecast category.
                if( module.equals( "Potentials" ) && labelName.equals( "Stage" ) )
                {
                    StringTokenizer tokenizer = new StringTokenizer( value, ":", true );
                    tokenizer.nextToken();
                    tokenizer.nextToken();
                    value = "";
                    while( tokenizer.hasMoreTokens() )
                        value = value + tokenizer.nextToken();
                    forecastCategory = CommonDBService.getFcCategoryForStage( value );								
                }
                // Labels with no CrmField row in seColumObject are skipped without notice. When
                // several rows match, only the first one decides the table, column and UI type.
                Criteria cr = new Criteria( new Column( "CrmField", "FIELDLABEL" ), labelName, 0 );
                Iterator it1 = seColumObject.getRows( "CrmField", cr );
                Row tableRow = null;
                if( !it1.hasNext() )
                {
                    continue;
                }

                Row row = (Row) it1.next();
                tableName = (String) row.get( "TABLENAME" );
                columnName = (String) row.get( "COLUMNNAME" );
                uiType = ( (Integer) row.get( "UITYPE" ) ).intValue();

                // Fields that map to the same table share one Row, created on first use and kept
                // in rowMap under the table name.
                if ( rowMap.containsKey( tableName ) )
                    tableRow = (Row) rowMap.get( tableName );
                else
                {
                    tableRow = new Row( tableName );
                    rowMap.put( tableName, tableRow );
                }

                // For Leads and Contacts, either name label sets SALUTATION and FULLNAME on the
                // row of the table that holds that name column. FULLNAME is built from seMap, not
                // from value, so both labels write the same result: "Ann" and "Lee" give "Ann
                // Lee", and an empty first name gives just "Lee".
                if( (labelName.equals( "First Name" ) || labelName.equals( "Last Name" ) ) && (module.equals( "Leads" ) || module.equals( "Contacts" ) ) )
                {
                    String saltName = (String)seMap.get( "saltName" );
                    tableRow.set( "SALUTATION", saltName );
                    String firstname = (String)seMap.get( "First Name" );
                    String lastname = (String)seMap.get( "Last Name" );
                    if( firstname != null && (!firstname.equals( "" ))  )
                        lastname = firstname+" "+lastname;
                    tableRow.set( "FULLNAME", lastname );
                }

                // FORECASTCATEGORY goes on the same row as the stage, using the category looked up
                // when the stage text was stripped above.
                if( module.equals( "Potentials" ) && labelName.equals( "Stage" ) )
                {
                    tableRow.set( "FORECASTCATEGORY", forecastCategory );
                }
                // Custom-field tables follow the name "Crm"+module+"NewCF", for example
                // CrmLeadsNewCF. For them the UI type, not the column definition, decides the data
                // type.
                int dataType = CommonDBService.getDataType( tableName, columnName );
                if( tableName.equals( "Crm"+module+"NewCF" ) )
                    dataType = CommonDBService.getDataTypeForCustomField( uiType );

                // Long text is capped at 3000 characters: a 3500-character description keeps only
                // its first 3000.
                if( ( labelName.equals( "Description" ) || labelName.equals( "Solution" ) || labelName.equals( "Question" ) || labelName.equals( "Answer" ) || labelName.equals( "Internal Comments" ) ) && value != null )//Restricts the size of long text fields
                {
                    int length = value.length();
                    if( length >= 3000 )
                        value = value.substring( 0, 3000 );
                }
				switch( dataType )
				{
					// Empty input stores 0. Unparseable input such as "12.5" or "null" throws, and
					// a Long 0 is stored instead of an Integer.
					case INTEGER:
						if( value == null || value.length() == 0 )
							value = "0";
                        try{
						tableRow.set( columnName, new Integer( value ) );
                        }catch( NumberFormatException e )
                        {
                            tableRow.set( columnName, new Long( 0 ) );
                        }
						break;

					// new Boolean(String) is true only for "true" in any letter case, so "yes" or
					// "on" store false.
					case BOOLEAN:
						if( value == null || value.length() == 0 )
							value = "false";
						tableRow.set( columnName, new Boolean( value ) );
						break;

					// Dates are parsed with the user's pattern and stored as java.sql.Date. A
					// parse failure prints the trace and leaves the column unset, while an empty
					// value stores null.
					case DATE:
						if( value != null && value.length() != 0 )
						{
							try
							{
								tableRow.set( columnName, new Date( (new SimpleDateFormat( datePatternStr )).parse( value ).getTime() ) );
							}
							catch( Exception e )
							{
								e.printStackTrace();
							}
						}
						else
						{
							value = null;
							tableRow.set( columnName, value );
						}
						break;

					// Non-empty numeric text becomes a Long. Empty or "null" clears the optional
					// lookups (an account's parent, a contact's vendor or account, a product's
					// vendor) to null, and stores 0 in any other BIGINT column. Non-numeric text
					// prints the trace and stores 0.
					case BIGINT:
						{
                            try
                            {
                                if( value != null && value.length() != 0 && !value.equals( "null" ) )
                                    tableRow.set( columnName, new Long( value ) );
                                else
                                {
                                    if( module.equals( "Accounts" ) && labelName.equals( "Parent Account" ) )
                                    {
                                        value = null;
                                        tableRow.set( columnName, value );
                                    }
                                    else if( module.equals( "Contacts" ) && ( labelName.equals( "Vendor Name" ) || labelName.equals( "Account Name" ) ) )
                                    {
                                        value = null;
                                        tableRow.set( columnName, value );
                                    }
                                    else if( module.equals( "Products" ) && labelName.equals( "Vendor Name" ) )
                                    {
                                        value = null;
                                        tableRow.set( columnName, value );
                                    }
                                    else{
                                        value = "0";
                                        tableRow.set( columnName, new Long( value ) );
                                    }
                                }
                            }catch( NumberFormatException ne ) {
                                ne.printStackTrace();
                                tableRow.set( columnName, new Long( 0 ) );
                            }
						break;
						}
					// Empty input becomes 0.0, and text that Float cannot parse stores 0.
					case FLOAT:
						if( value == null || value.length() == 0 )
							value = "0.0";
                        try{
						tableRow.set( columnName, new Float( value ) );
                        }catch( NumberFormatException npe )
                        {
                            tableRow.set( columnName, new Float( 0 ) );
                        }
						break;
					// NumberFormat for the default locale accepts grouping, so "1,234.50" gives
					// 1234.5 under an English locale. Parsing stops at the first character it
					// cannot use, so "12abc" gives 12. Only text with no leading number falls back
					// to 0.
					case DOUBLE:
						if( value == null || value.length() == 0 )
							value = "0.0";
                        try{
						Number num = NumberFormat.getNumberInstance().parse( value );
						tableRow.set( columnName, new Double( num.doubleValue() ) );
                        }catch( ParseException npe )
                        {
                            tableRow.set( columnName, new Double( 0 ) );
                        }
						break;
					// Any other type is stored as the trimmed text, and an empty value is stored
					// as null.
					default:
						if( value != null && value.length() > 0 )
							tableRow.set( columnName, value );
						else
						{
                            value = null;
							tableRow.set( columnName, value );
						}
						break;
				}
			}

            // After this call each table listed for the module has a Row, even when no field was
            // submitted for it, so interceptRow can give each one its key.
            rowMap = checkForAllRows( rowMap, module );
            DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
            Iterator keys = rowMap.keySet().iterator();
            // Iteration order of the HashMap is unspecified. Stage history is derived from the
            // potential row. Each other row goes through interceptRow, which sets its key from the
            // CrmSalesEntity row; the defaults it writes replace any form values for those
            // columns.
            while( keys.hasNext() ) {
                String table_Name = (String) keys.next();
                Row row = (Row) rowMap.get( table_Name );
                // A web lead's detail row is marked unapproved here, after the label loop, so no
                // ISAPPROVED field value from the form can override it.
                if( module.equals( "Leads" ) && table_Name.equals( "CrmLeadDetails" ) ) {
                    if( webLead != null && webLead.equals( "true" ) ) {
                        row.set( "ISAPPROVED", new Boolean( false ) );
                    }
                }
                Row salesEntityRow = (Row) rowMap.get( "CrmSalesEntity" );
                if( row.getTableName().equals( "CrmPotStageHistory" ) )
                {
                    Row potRow = (Row) rowMap.get( "CrmPotential" );
                    passStageHistory( row, potRow, salesEntityRow );
                }
                else
                    interceptRow( row, salesEntityRow, loginName, module, ownerId );
                dataObj.addRow( row );
            }
            // contactId links the new potential to an existing contact through
            // CrmContPotentialRel. It is expected only with Potentials, because it reads
            // POTENTIALID from the CrmPotential row.
            String cid = (String) seMap.get( "contactId" );
            if( cid != null )
            {
                Long contactId = Long.valueOf( cid );
                Row potRow = (Row) rowMap.get( "CrmPotential" );
                Row contPotRel = new Row( "CrmContPotentialRel" );
                contPotRel.set( "POTENTIALID", potRow.get( "POTENTIALID" ) );
                contPotRel.set( "CONTACTID", contactId );
                dataObj.addRow( contPotRel );
            }
            String email = (String) seMap.get( "Email" );
            // For contacts flagged as portal users (the value must be a Boolean here), a generated
            // password and the user name are mailed to the contact's Email. An enabled
            // CrmPortalUsers row keyed by the new SEID is then added to the same DataObject. The
            // mail is sent before the record is stored.
            if( module.equals( "Contacts" ) && seMap.get( "Portal User" )!= null && ( (Boolean) seMap.get( "Portal User" ) ).booleanValue() )
            {
                MailReport send = new MailReport( CommonDBService.getSmtpServerName() );
                String fromAddress = "info@salesportal.example";
                String[] toAddress = {
                    email,
                };
                String subject = "Your new UserName and Password";
                String password = SecurityUtil.genPasswd();
                String body = "<html>Dear Customer,<br> Your new web portal password can be found below.<br>";
                body += "UserName :" + email + "<br>" + " Password :" + password + "</html>";
                send.send( toAddress, fromAddress, subject, new ByteArrayDataSource( "Body", body, "text/html" ), new DataSource[] {},
                           new DataSource[] {} );
                Row salesEntityRow = (Row) rowMap.get( "CrmSalesEntity" );
                Row portalRow = new Row( "CrmPortalUsers" );
                portalRow.set( "CONTACTID", salesEntityRow.get( "SEID" ) );
                portalRow.set( "ISENABLED", new Boolean( true ) );
                portalRow.set( "PASSWORD", password );
                dataObj.addRow( portalRow );
            }
            
            // productId links the new record to a product. The relationship table comes from the
            // first CrmMultiRelAttribute row for this module and Products, and the link row pairs
            // PRODUCTID with the entity's primary key. Without that table no link is made.
            String productId = (String) seMap.get( "productId" );
            if( productId != null ) {
                DataObject relObject = CommonDBService.getInfo( module, "Products" );
                String entityPKColumn = CommonDBService.getPrimaryKeyFor( module );
                String entityTable = CommonDBService.getEntityTableName( module );
                Row row;
                String rel_table = null;
                if( relObject.containsTable( "CrmMultiRelAttribute" ) ) {
                    row = relObject.getFirstRow( "CrmMultiRelAttribute" );
                    Row entityRow = (Row) rowMap.get( entityTable );
                    rel_table = (String) row.get( "RELATIONSHIPTABLE" );
                    Row productRel = new Row( rel_table );
                    productRel.set( "PRODUCTID", new Long( productId ) );
                    productRel.set( entityPKColumn, entityRow.get( entityPKColumn ) );
                    dataObj.addRow( productRel );
                }
			}
			// All CrmProducts rows are loaded once, with no criteria, so each line can find and
			// edit its product in memory. For each line i an inventory row is keyed by the
			// entity's primary key. Numbers go through NumberFormat, so a quantity "3" stores 3
			// and a total "1,500.00" stores 1500.0 under an English locale. A missing or
			// unparseable line value throws and aborts the insert.
			if( ( inventoryMap.size() > 0 )&& (module.equals( "Quotes" ) || module.equals( "SalesOrders" ) || module.equals( "PurchaseOrders" ) || module.equals( "Invoices" ) ) ) {
                String entityPKColumn = CommonDBService.getPrimaryKeyFor( module );
                String entityTable = CommonDBService.getEntityTableName( module );
                Row entityRow = (Row) rowMap.get( entityTable );
				SelectQuery prodQry = new SelectQueryImpl( new Table("CrmProducts" ) );
				prodQry.addSelectColumn( new Column( null, "*" ) );
				DataObject prodObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get( prodQry );
				Criteria cr = null;
                for( int ii = 1; ii <= count; ii++ ) {
                    String tempValue = null;
                    Number num = null;
                    inventoryRow = new Row( "CrmPrdInventoryRel" );
                    inventoryRow.set( "INVENTORYID", entityRow.get( entityPKColumn ) );
                    tempValue = ((inventoryMap.get( "hdnProductId"+ii )).toString()).trim();
                    num = NumberFormat.getNumberInstance().parse( tempValue );
                    inventoryRow.set( "PRODUCTID", new Long( num.longValue() ) );
                    tempValue = ((inventoryMap.get( "txtListPrice"+ii )).toString()).trim();
                    num = NumberFormat.getNumberInstance().parse( tempValue );
                    inventoryRow.set( "LISTPRICE", new Double( num.doubleValue() ) );
                    tempValue = ((inventoryMap.get( "txtQty"+ii )).toString()).trim();
                    num = NumberFormat.getNumberInstance().parse( tempValue );
                    inventoryRow.set( "QUANTITY", new Integer( num.intValue() ) );
                    tempValue = ((inventoryMap.get( "hdnTotal"+ii )).toString()).trim();
                    num = NumberFormat.getNumberInstance().parse( tempValue );
                    inventoryRow.set( "TOTAL", new Double( num.doubleValue() ) );
                    dataObj.addRow( inventoryRow );				
					// The product master is edited only when the line sent at least one of unit
					// price, stock or product code. In that case blank fields reset it to 0, 0 and
					// null, so a line that sends just a code zeroes the price and the stock.
					if( inventoryMap.get( "hdnUnitPrice"+ii ) != null || inventoryMap.get( "hdnQtyStock"+ii ) != null || inventoryMap.get( "hdnProductCode"+ii ) != null ) {				
						cr = new Criteria( new Column( "CrmProducts", "PRODUCTID" ), inventoryMap.get( "hdnProductId"+ii ), 0 );
						Row prodRow = prodObj.getRow( "CrmProducts", cr );
						if( prodRow != null ) {
							if( inventoryMap.get( "hdnUnitPrice"+ii ) != null && (!inventoryMap.get( "hdnUnitPrice"+ii ).equals( "" )) ) {
								tempValue = (inventoryMap.get( "hdnUnitPrice"+ii ).toString()).trim();
								num = NumberFormat.getNumberInstance().parse( tempValue );
								prodRow.set( "UNITPRICE", new Double( num.doubleValue() ) );
							}
							else
								prodRow.set( "UNITPRICE", new Double( 0.00 ) );
							if( inventoryMap.get( "hdnQtyStock"+ii ) != null && (!inventoryMap.get( "hdnQtyStock"+ii ).equals( "" )) ) {
								tempValue = (inventoryMap.get( "hdnQtyStock"+ii ).toString()).trim();
								num = NumberFormat.getNumberInstance().parse( tempValue );
								prodRow.set( "QUANTITY_IN_STOCK", new Integer( num.intValue() ) ); 
							}
							else
								prodRow.set( "QUANTITY_IN_STOCK", new Integer( 0 ) ); 
							if( inventoryMap.get( "hdnProductCode"+ii ) != null && (!inventoryMap.get( "hdnProductCode"+ii ).equals( "" )) ) {
								tempValue = (inventoryMap.get( "hdnProductCode"+ii ).toString()).trim();
								prodRow.set( "PRODUCTCODE", tempValue ); 
							}
							else
								prodRow.set( "PRODUCTCODE", null );
							prodObj.updateRow( prodRow );
						}	
					}
                }
				// Product edits are written here, in their own update, before the new record is
				// added below.
				PersistenceCacheUtil.getNonCachePersistenceHandle().update( prodObj );
            }
            // The add returns the stored DataObject, from which the SEID and the lead approval
            // flag are read afterwards.
            DataObject seDO = PersistenceCacheUtil.getNonCachePersistenceHandle().add( dataObj );
            // Invoices take stock line by line. The product is queried again for each line, after
            // the previous line's update, so two lines for the same product reduce its stock
            // twice. txtQty is read with Integer.parseInt, not NumberFormat. With stock 10,
            // quantity 4 and reorder level 6, the stock becomes 6, which is at or below the level,
            // so a mail goes out before the new stock is saved. A missing REORDER_LEVEL counts as
            // 0.
            if( ( inventoryMap.size() > 0 )&& module.equals( "Invoices" ) ) {
                for( int j = 1; j <= count; j++ ) {
                    SelectQuery sq = new SelectQueryImpl( new Table( "CrmProducts" ) );
                    sq.addSelectColumn( new Column( null, "*" ) );
                    Criteria cr = new Criteria( new Column( "CrmProducts", "PRODUCTID" ), inventoryMap.get( "hdnProductId"+j ), 0 );
                    sq.setCriteria( cr );
                    DataObject prdObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get( sq );
                    Row prdRow = prdObj.getFirstRow( "CrmProducts" );
                    int qtyInStock = ( (Integer) prdRow.get( "QUANTITY_IN_STOCK" ) ).intValue();
                    qtyInStock -= Integer.parseInt( (String)inventoryMap.get( "txtQty" + j ) );
                    int reorderLevel = 0;
                    if( prdRow.get( "REORDER_LEVEL" ) != null && !( prdRow.get( "REORDER_LEVEL" ).equals( "" ) ) )
                        reorderLevel = ( (Integer) prdRow.get( "REORDER_LEVEL" ) ).intValue();

                    if( qtyInStock <= reorderLevel ) {
                        Long handlerId, currentsmid;
                        // The product's HANDLER is matched against the CONTACTINFO_ID of
                        // AaaContactInfo. When no such contact exists, no mail is sent, but the
                        // stock is still reduced.
                        SelectQuery sq1 = new SelectQueryImpl( new Table( "AaaUser" ) );
                        sq1.addJoin( new Join( "AaaUser", "AaaContactInfo", new String[] {
                                "USER_ID"
                            },
                                    new String[] {
                                "CONTACTINFO_ID"
                            }, 2 ) );
                        sq1.addSelectColumn( new Column( null, "*" ) );
                        Criteria cr1 = new Criteria( new Column( "AaaContactInfo", "CONTACTINFO_ID" ), prdRow.get( "HANDLER" ), 0 );
                        sq1.setCriteria( cr1 );
                        DataObject userObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get( sq1 );
                        if( !userObj.isEmpty() ) {
                            //get the handler of the product						
                            Row userRow = userObj.getFirstRow( "AaaContactInfo" );
                            String toAddress = (String)userRow.get( "EMAILID" );

                            currentsmid = PersistenceCacheUtil.getUserId( loginName );
                            handlerId = (Long)prdRow.get( "HANDLER" );
                            // The mail goes from the current user's address to the handler's
                            // EMAILID, with the HTML body built by CommonDBService.getHtmlMesg
                            // from the handler's and the current user's names.
                            String fromAddress = CommonDBService.getSalesManEmail( currentsmid );
                            String productName = (String)prdRow.get( "PRODUCTNAME" );
                            String salesManName = CommonDBService.getSalesManName( currentsmid );
                            String handler = CommonDBService.getSalesManName( handlerId );
                            String mesg = "The Stock for the Product " + productName + " owned by you has gone below the Reorder Level. Please check the Stock.";
                            StringBuffer buf = new StringBuffer( "Hi,\n\n" );
                            buf.append( mesg + "\n\n" );
                            buf.append( "Regards,\n" );
                            buf.append( salesManName );
                            buf.toString();
                            String htmlMesg = CommonDBService.getHtmlMesg( "Stock Remainder", handler, mesg, salesManName );
                            SendMail.sendMail( fromAddress, toAddress, "Stock gone below Reorder Level", htmlMesg );
                        }
                    }

                    prdRow.set( "QUANTITY_IN_STOCK", new Integer( qtyInStock ) );
                    prdObj.updateRow( prdRow );
                    PersistenceCacheUtil.getNonCachePersistenceHandle().update( prdObj );
                }
            }
            // Leads read back ISAPPROVED, so unapproved web leads stay off the user's recent
            // items; other modules always count as approved. Workflow rules run with the flag
            // true, where updateSalesEntity passes false.
            seid = (Long) seDO.getFirstValue( "CrmSalesEntity", "SEID" );
            boolean isApproved = true;
            if( module.equals( "Leads" ) )
            isApproved = ( (Boolean) seDO.getFirstValue( "CrmLeadDetails", "ISAPPROVED" ) ).booleanValue();
            if( isApproved )
            CommonDBService.insertRecentEntity( userID, seid, module );
            WorkFlowExecutor.evaluateRules( module, seid, true, userID, orgId );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return seid;
    }

	// Adds an empty Row for every table of the module that has none yet.
	private static HashMap checkForAllRows( HashMap rowMap, String module )
	{
		// The five listed modules use fixed table lists. Any other module gets CrmSalesEntity, its
		// base table and, when it has one, its custom-field table from the module info. If that
		// lookup throws, tableList stays null and the loop below throws, which aborts the insert
		// in the caller.
		List tableList = null;
		if( module.equals( "Accounts" ) )
			tableList = Arrays.asList( new String[] {"CrmSalesEntity", "CrmAccount", "CrmAccountBillAds", "CrmAccountShipAds", "CrmAccountsNewCF" } );
		else if( module.equals( "Leads" ) )
			tableList = Arrays.asList( new String[] {"CrmSalesEntity","CrmLeadDetails","CrmLeadSubDetails","CrmLeadAddress", "CrmLeadsNewCF" } );
		else if( module.equals( "Contacts" ) )
			tableList = Arrays.asList( new String[] {"CrmSalesEntity","CrmContactDetails","CrmContactSubDetails","CrmContactAddress","CrmContactsNewCF" } );
		else if( module.equals( "Potentials" ) )
			tableList = Arrays.asList( new String[] {"CrmSalesEntity","CrmPotential","CrmPotentialsNewCF","CrmPotStageHistory" } );
		else if( module.equals( "Campaigns" ) )
			tableList = Arrays.asList( new String[] {"CrmSalesEntity","CrmCampaign","CrmCampaignsNewCF" } );
		else{
			try
			{
				DataObject moduleInfo = CommonDBService.getModuleInfo();
				String cfTable = CommonDBService.getCFTable( moduleInfo, module );
				if( cfTable != null )
					tableList = Arrays.asList( new String[] { "CrmSalesEntity", CommonDBService.getBaseTable( moduleInfo, module ), cfTable } );
				else
					tableList = Arrays.asList( new String[] { "CrmSalesEntity",  CommonDBService.getBaseTable( moduleInfo, module ) } );
			}catch( Exception e ){
				e.printStackTrace();
			}
		}
		// Tables already present keep the Row filled from form fields; only absent tables get an
		// empty Row.
		for( int i = 0; i < tableList.size(); i++)
		{
			String taName = (String) tableList.get( i );
			if( !rowMap.containsKey( taName ) )
			{
				Row row = new Row( taName );		

				rowMap.put( taName, row );
			}
		}
		return rowMap;
	}

    /**
     * Fills a new CrmPotStageHistory row during insert, keyed by the SEID and copied from the
     * potential row. Expected revenue is amount times probability percent: 20000 at 40 gives 20000
     * × 40 × 0.01 = 8000. A missing amount counts as 0, but PROBABILITY must be present or the
     * unboxing throws. The row is only filled here; the caller adds it to the DataObject.
     */
    private static void passStageHistory( Row row, Row potRow, Row salesEntityRow )
    {
        row.set( "POTENTIALID", salesEntityRow.get( "SEID" ) );
        row.set( "STAGE", potRow.get( "STAGE" ) );
        Double amount = (Double) potRow.get( "AMOUNT" );
        if( amount == null || amount.equals( "" ) )
            amount = new Double( 0.0 );
        row.set( "AMOUNT", amount );
        row.set( "PROBABILITY", potRow.get( "PROBABILITY" ) );
        row.set( "CLOSEDATE", potRow.get( "CLOSINGDATE" ) );
        row.set( "LASTMODIFIED", salesEntityRow.get( "MODIFIEDBY" ) );
        row.set( "LASTMODIFIEDTIME", new Long( System.currentTimeMillis() ) );
        double expectedRevenue = amount * ( (Integer)potRow.get( "PROBABILITY" ) ).intValue() * 0.01;
        row.set( "EXPECTEDREVENUE", new Double( expectedRevenue ) );
    }

    /**
     * Sets the columns a new record needs beyond the form fields. The CrmSalesEntity row gets
     * creator, owner and modifier, one timestamp for created, modified and viewed time, the module
     * as SETYPE, status "created" and version 1. Each other table shares the record's key: its id
     * column receives the SEID of the CrmSalesEntity row, so all rows of one record carry the same
     * id.
     */
    private static void interceptRow( Row row, Row salesEntityRow, String loginName, String module, Long ownerId )
    {
        PersistenceCacheUtil.getUserName( loginName );
        Long userID = PersistenceCacheUtil.getUserId( loginName );
        PersistenceCacheUtil.getCompanyId( loginName );

        Timestamp currentTime = new Timestamp( System.currentTimeMillis() );
        if( row.getTableName().equals( "CrmSalesEntity" ) )
        {
            row.set( "SMCREATORID", userID );
            row.set( "SMOWNERID", ownerId );
            row.set( "MODIFIEDBY", userID );
            row.set( "CREATEDTIME", currentTime );
            row.set( "MODIFIEDTIME", currentTime );
            row.set( "VIEWEDTIME", currentTime );
            row.set( "SETYPE", module );
            row.set( "STATUS", "created" );
            row.set( "VERSION", new Long( 1 ) );
        }
        else if( row.getTableName().equals( "CrmAccount" ) )
            row.set( "ACCOUNTID", salesEntityRow.get( "SEID" ) );
        else if( row.getTableName().equals( "CrmAccountBillAds" ) )
            row.set( "ACCOUNTADDRESSID", salesEntityRow.get( "SEID" ) );
        else if( row.getTableName().equals( "CrmAccountShipAds" ) )
            row.set( "ACCOUNTADDRESSID", salesEntityRow.get( "SEID" ) );
        else if( row.getTableName().equals( "CrmAccountsNewCF" ) )
            row.set( "ACCOUNTID", salesEntityRow.get( "SEID" ) );
        else if( row.getTableName().equals( "CrmLeadDetails" ) )
        {
            // Lead detail, lead subscription and contact detail rows also get fixed defaults here,
            // which overwrite any value the form sent for those columns.
            row.set( "LEADID", salesEntityRow.get( "SEID" ) );
            row.set( "INTEREST", "usability" );
            row.set( "CAMPAIGN", "Ad1" );
        }
        else if( row.getTableName().equals( "CrmLeadSubDetails" ) )
        {
            row.set( "LEADSUBSCRIPTIONID", salesEntityRow.get( "SEID" ) );
            row.set( "CURRENCY", "USDollar" );
            row.set( "CALLORNOT", new Boolean( false ) );
            row.set( "READORNOT", new Boolean( false ) );
        }
        else if( row.getTableName().equals( "CrmLeadAddress" ) )
        {
            row.set( "LEADADDRESSID", salesEntityRow.get( "SEID" ) );
            row.set( "LEADADDRESSTYPE", "Billing" );
        }
        else if( row.getTableName().equals( "CrmLeadsNewCF" ) )
            row.set( "LEADID", salesEntityRow.get( "SEID" ) );
        else if( row.getTableName().equals( "CrmContactsNewCF" ) )
            row.set( "CONTACTID", salesEntityRow.get( "SEID" ) );
        else if( row.getTableName().equals( "CrmPotentialsNewCF" ) )
            row.set( "POTENTIALID", salesEntityRow.get( "SEID" ) );
        else if( row.getTableName().equals( "CrmContactDetails" ) )
        {
            row.set( "CONTACTID", salesEntityRow.get( "SEID" ) );
            row.set( "CURRENCY", "dollars" );
        }
        else if( row.getTableName().equals( "CrmContactSubDetails" ) )
            row.set( "CONTACTSUBSCRIPTIONID", salesEntityRow.get( "SEID" ) );
        else if( row.getTableName().equals( "CrmContactAddress" ) )
            row.set( "CONTACTADDRESSID", salesEntityRow.get( "SEID" ) );
        else if( row.getTableName().equals( "CrmPotential" ) )
            row.set( "POTENTIALID", salesEntityRow.get( "SEID" ) );
        else if( row.getTableName().equals( "CrmCampaign" ) )
            row.set( "CAMPAIGNID", salesEntityRow.get( "SEID" ) );
        else if( row.getTableName().equals( "CrmCampaignsNewCF" ) )
            row.set( "CAMPAIGNID", salesEntityRow.get( "SEID" ) );
        else
        {
            // For a table not named above, the column set is the primary key of the module's base
            // table, whichever table the row belongs to. A lookup failure prints the trace and
            // leaves the row without a key.
            try
            {
                DataObject moduleInfo = CommonDBService.getModuleInfo();
                String baseTable = CommonDBService.getBaseTable( moduleInfo, module );
                String pkColumn = CommonDBService.getPKColumn( baseTable );
                row.set( pkColumn, salesEntityRow.get( "SEID" ) );
            }catch( Exception e ){
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves changes to an existing record held in seInfo, which the caller loads and which is
     * changed in place and written with one update. ownerId is required: without it Long.valueOf
     * throws and nothing is saved. Unlike insert, each label may map to several columns, and field
     * rows are touched only for tables that a submitted label maps to.
     */
    public static void updateSalesEntity( HashMap seMap, DataObject seColumObject,
                                          String loginName, String module,
                                          DataObject seInfo, Long seid )
    {
        HashMap rowMap = new HashMap();
        String tableName = null;
        String columnName = null;
        int uiType = 1;
        Long userID = PersistenceCacheUtil.getUserId( loginName );
        String datePatternStr = DateTimeUtils.getUserDatePattern( userID );
        Long orgId = PersistenceCacheUtil.getCompanyId( loginName );
        String curStage = null;
        String crmComment = null;
        String previousStage = null;
        Long forecastCategory = null;
        // The stored stage is kept so that a stage change can be detected. Only a change sets a
        // new forecast category and writes stage history.
        if( module.equals( "Potentials" ) )
        {
            try
            {
                if( seInfo != null && seInfo.containsTable( "CrmPotential" ) )
                    previousStage = (String) seInfo.getFirstValue( "CrmPotential", "STAGE" );
            }
            catch( DataAccessException dae )
            {
                dae.printStackTrace();
            }
        }
        try
        {
            Long ownerId = Long.valueOf( (String)seMap.get( "ownerId" ) );
            seMap.remove( "ownerId" );
			LinkedHashMap inventoryMap = new LinkedHashMap();
            Row inventoryRow = null;
            int count = 0;
            int in;
            if ( (seMap.get( "totalProductCount" ) != null )&& ( module.equals( "Quotes" ) || module.equals( "SalesOrders" ) || module.equals( "PurchaseOrders" ) || module.equals( "Invoices" ) ) ) {
                count = Integer.parseInt( (String) seMap.get( "totalProductCount" ) );
                seMap.remove( "totalProductCount" );
                inventoryRow = new Row( "CrmPrdInventoryRel" );
                for( in = 1; in <= count; in++ ) {
                    inventoryMap.put( "hdnProductId"+in, seMap.get( "hdnProductId"+in ) );
                    seMap.remove( "hdnProductId"+in );
                    inventoryMap.put( "txtListPrice"+in, seMap.get( "txtListPrice"+in ) );
                    seMap.remove( "txtListPrice"+in );
                    inventoryMap.put( "txtQty"+in, seMap.get( "txtQty"+in ) );
                    seMap.remove( "txtQty"+in );
                    inventoryMap.put( "hdnTotal"+in, seMap.get( "hdnTotal"+in ) );    
                    seMap.remove( "hdnTotal"+in );	
					seMap.remove( "hdnProductName"+in );
					inventoryMap.put( "hdnUnitPrice"+in, seMap.get( "hdnUnitPrice"+in ) );
                    seMap.remove( "hdnUnitPrice"+in );							
					inventoryMap.put( "hdnQtyStock"+in, seMap.get( "hdnQtyStock"+in ) );
                    seMap.remove( "hdnQtyStock"+in );							
					inventoryMap.put( "hdnProductCode"+in, seMap.get( "hdnProductCode"+in ) );
                    seMap.remove( "hdnProductCode"+in );							
                }
            }
            Iterator it = seMap.keySet().iterator();
            while( it.hasNext() )
            {
                String unchanged_labelName = (String) it.next();
                String labelName = replaceUnderScore( unchanged_labelName );
                // Potentials ignore Account Name on update. The "module" key is skipped, and other
                // keys are looked up as labels and ignored when no CrmField row matches.
                if( ( module.equals( "Potentials" ) && ( labelName.equals( "Account Name" ) ) ) || labelName.equals( "module" ) ){
                    continue;
                }
				if( labelName.equals( "actName:Account Name" ) || labelName.equals( "actName:Parent Account" ) )
                    labelName = labelName.substring( "actName:".length() );

				if( labelName.equals( "campName:Campaign Source" ) )
                    labelName = labelName.substring( "campName:".length() );

				if( labelName.equals( "vendorName:Vendor Name" ) )
                    labelName = labelName.substring( "vendorName:".length() );

                // As in insert, a missing value becomes the text "null". crmComment is read again
                // on each pass of the loop.
                String value = (seMap.get( unchanged_labelName ) ) + "";
				crmComment = (seMap.get( "Add Comment" ) ) + "";
                if( module.equals( "Potentials" ) && labelName.equals( "Stage" ) )
                {
                    StringTokenizer tokenizer = new StringTokenizer( value, ":", true );
                    tokenizer.nextToken();
                    tokenizer.nextToken();
                    value = "";
                    while( tokenizer.hasMoreTokens() )
                        value = value + tokenizer.nextToken();
                    curStage = value;
                }
				// The comment itself is not a column; it is saved through insertCrmComments after
				// the loop.
				if( labelName.equals( "Add Comment" ) )
					continue;
                Criteria cr = new Criteria( new Column( "CrmField", "FIELDLABEL" ), labelName, 0 );
                Iterator it1 = seColumObject.getRows( "CrmField", cr );
                // Each CrmField row with this label is applied, so one label can write several
                // columns.
                while( it1.hasNext() )
                {
                    Row row = (Row) it1.next();
                    tableName = (String) row.get( "TABLENAME" );
                    columnName = (String) row.get( "COLUMNNAME" );
                    uiType = ( (Integer) row.get( "UITYPE" ) ).intValue();
                    // The owner column is not taken from the form here; interceptUpdateRow sets
                    // SMOWNERID from ownerId instead.
                    if( !columnName.equals( "SMOWNERID" ) )
                    {
                        Row tableRow = null;
                        // Rows come from seInfo, so the update changes the stored rows. A table
                        // the record has no row for gets a new Row, which interceptUpdateRow keys
                        // and which is added to seInfo so the update inserts it.
                        if ( rowMap.containsKey( tableName ) )
                            tableRow = (Row) rowMap.get( tableName );
                        else
                        {
                            Iterator iter = seInfo.getRows( tableName );
                            if( iter.hasNext() )
                                tableRow = (Row) iter.next();
                            else
                            {
                                tableRow = new Row( tableName );
                                Row seRow = seInfo.getFirstRow( "CrmSalesEntity" );
                                interceptUpdateRow( tableRow, loginName, seRow, ownerId );
                                seInfo.addRow( tableRow );
                            }
                            rowMap.put( tableName, tableRow );
                        }

                        if( (labelName.equals( "First Name" ) || labelName.equals( "Last Name" ) ) && (module.equals( "Leads" ) || module.equals( "Contacts" ) ) )
                        {
                            String saltName = (String)seMap.get( "saltName" );
                            tableRow.set( "SALUTATION", saltName );
                            String firstname = (String)seMap.get( "First Name" );
                            String lastname = (String)seMap.get( "Last Name" );
                            if( firstname != null && (!firstname.equals( "" )) )
                                lastname = firstname+" "+lastname;
                            tableRow.set( "FULLNAME", lastname );
                        }
                        // The forecast category is refreshed only when the stage text differs from
                        // the stored stage.
                        if( module.equals( "Potentials" ) && labelName.equals( "Stage" ) && ( curStage != null && previousStage != null && !( curStage.equals( previousStage ) ) ) )
                        {
                            forecastCategory = CommonDBService.getFcCategoryForStage( curStage );
                            tableRow.set( "FORECASTCATEGORY", forecastCategory );
                        }
						// For Solutions and Cases the comment count is recounted from
						// CrmSEComments, plus one if a comment is being added now: 3 stored
						// comments and a new one give 4.
						if( ( module.equals( "Solutions" ) || module.equals( "Cases" ) ) && labelName.equals( "No of comments" ) ) {
                            int noCount = getCommentCount( seid );
							if( crmComment != null && (!crmComment.equals( "" )) )
                                noCount++;
                            tableRow.set( "COMMENTCOUNT", new Integer( noCount ) );
						}
						else {
							// Toggling Portal User enables, creates or disables the portal login
							// at once, in its own update, before this record is saved. The value
							// must be a Boolean here.
							if( (module.equals( "Contacts" ) ) && labelName.equals( "Portal User" ) ) {
								Boolean isPortalUser = (Boolean)seMap.get( "Portal User" );
								String email = (String)seMap.get( "Email" );                                
	                            UpdatePortalUserTable( isPortalUser, seid, email );							
							}
                            int dataType = CommonDBService.getDataType( tableName, columnName );
                            if( tableName.equals( "Crm"+module+"NewCF" ) )
                                dataType = CommonDBService.getDataTypeForCustomField( uiType );

                            if( ( ( labelName.equals( "Solution" ) || labelName.equals( "Question" ) || labelName.equals( "Answer" ) ) || labelName.equals( "Internal Comments" ) ) && value != null )//Restricts the size of long text fields
                            {
                                int length = value.length();
                                if( length >= 3000 )
                                    value = value.substring( 0, 3000 );
                            }

							// The conversions match insertSalesEntity's, except that INTEGER,
							// FLOAT, DATE and BIGINT parse without a catch. Bad text therefore
							// throws out of the loop, and the record is not saved.
							switch( dataType )
							{
								case INTEGER:
									if( value == null || value.length() == 0 )
										value = "0";
									tableRow.set( columnName, new Integer( value ) );
									break;

								case BOOLEAN:
									if( value == null || value.length() == 0 )
										value = "false";
									tableRow.set( columnName, new Boolean( value ) );
									break;

								case DATE:
									if( value != null && value.length() != 0 )
									{
										tableRow.set( columnName, new Date( (new SimpleDateFormat( datePatternStr )).parse( value ).getTime() ) );
									}
									else
									{
                                        value = null;
										tableRow.set( columnName, value );
									}
									break;

								case BIGINT:
									if( value != null && value.length() != 0 && !value.equals( "" ) && !value.equals( "null" ) )
                                        tableRow.set( columnName, new Long( value ) );
									else
									{
										if( module.equals( "Accounts" ) && labelName.equals( "Parent Account" ) )
										{
											value = null;
											tableRow.set( columnName, value );
										}
										else if( module.equals( "Contacts" ) && ( labelName.equals( "Vendor Name" ) || labelName.equals( "Account Name" ) ) )
										{
											value = null;
											tableRow.set( columnName, value );
										}
										else if( module.equals( "Products" ) && labelName.equals( "Vendor Name" ) )
										{
											value = null;
											tableRow.set( columnName, value );
										}
										else{
											value = "0";
                                            tableRow.set( columnName, new Long( value ) );
                                        }
                                    }
									break;
								case FLOAT:
									if( value == null || value.length() == 0 )
										value = "0.0";
									tableRow.set( columnName, new Float( value ) );
									break;
								case DOUBLE:
									if( value == null || value.length() == 0 )
										value = "0.0";
                                    try{
									Number num = NumberFormat.getNumberInstance().parse( value );
									tableRow.set( columnName, new Double( num.doubleValue() ) );
                                    }catch( ParseException npe ){
                                        tableRow.set( columnName, new Double( 0 ) );
                                    }
									break;
								default:
									if( value != null && value.length() > 0 )
										tableRow.set( columnName, value );
									else
									{
										value = null;
										tableRow.set( columnName, value );
									}
									break;
							}
						}
                    }
                }
            }

            // Each touched row is marked for update in seInfo. The CrmSalesEntity row is its own
            // reference for interceptUpdateRow, so its version and status come from its stored
            // values. It is stamped only when some field mapped to CrmSalesEntity.
            Iterator keys = rowMap.keySet().iterator();
            while( keys.hasNext() )
            {
                String table_Name = (String) keys.next();
                Row row = (Row) rowMap.get( table_Name );
                if( row.getTableName().equals( "CrmSalesEntity" ) )
                {
                    interceptUpdateRow( row, loginName, row, ownerId );
                }
                seInfo.updateRow( row );
            }
			// On this path a portal login is created when Portal User is the text "on". It is
			// keyed by the stored CONTACTID and added to seInfo, and the generated password is
			// mailed first.
			if( ( module.equals( "Contacts" ) ) && (seMap.get( "Portal User" ) != null) && seMap.get( "Portal User" ).equals( "on" )  )
			{
				String email = (String)seMap.get( "Email" );
				MailReport send = new MailReport( CommonDBService.getSmtpServerName() );
				String fromAddress = "info@salesportal.example";
				String[] toAddress = {
					email,
				};
				String subject = "Your new UserName and Password";
				String password = SecurityUtil.genPasswd();
				String body = "<html>Dear Customer,<br> Your new web portal password can be found below.<br>";
				body += "UserName :" + email + "<br>" + " Password :" + password + "</html>";
				send.send( toAddress, fromAddress, subject, new ByteArrayDataSource( "Body", body, "text/html" ), new DataSource[] {},
						   new DataSource[] {} );
				Row portalRow = new Row( "CrmPortalUsers" );
				portalRow.set( "CONTACTID", (Long)seInfo.getFirstValue( "CrmContactDetails", "CONTACTID" ) );
				portalRow.set( "ISENABLED", new Boolean( true ) );
				portalRow.set( "PASSWORD", password );
				seInfo.addRow( portalRow );
			}
			// The comment rows are added to seInfo, so the same update that stores the field
			// changes also stores them.
			if( (module.equals( "Solutions" ) || module.equals( "Cases" )) && (crmComment != null && (!crmComment.equals( "" ))) )
			{
				Long caseSolId = null;
				Row entityRow = null;
				Row salesEntityRow = seInfo.getFirstRow( "CrmSalesEntity" );
				insertCrmComments( caseSolId, crmComment, salesEntityRow, seInfo, loginName );
			}	
            DataObject inventoryObject = null;
            DataObject deletedObject = null;
            HashMap deletedHashMap = null;
            // Line items are replaced, not edited. The record's old inventory rows and the
            // products they reference are read first. The old rows are then deleted from the
            // database and from seInfo, so the update of seInfo cannot write them back. The entity
            // table's row must be in rowMap, because its primary key selects the old lines.
            if( ( inventoryMap.size() > 0 )&& (module.equals( "Quotes" ) || module.equals( "SalesOrders" ) || module.equals( "PurchaseOrders" ) || module.equals( "Invoices" ) ) ) {
                deletedHashMap = new HashMap();
                String entityPKColumn = CommonDBService.getPrimaryKeyFor( module );
                String entityTable = CommonDBService.getEntityTableName( module );
                Row entityRow = (Row) rowMap.get( entityTable );
                Criteria deleteCr = new Criteria( new Column( "CrmPrdInventoryRel", "INVENTORYID" ), entityRow.get( entityPKColumn ), 0 );
                deletedObject = PersistenceCacheUtil.getNonCachePersistenceHandle().get( "CrmPrdInventoryRel", deleteCr );
                SelectQuery prodQry = new SelectQueryImpl( new Table("CrmProducts" ) );
                prodQry.addSelectColumn( new Column( null, "*" ) );
                prodQry.addJoin( new Join( "CrmProducts", "CrmPrdInventoryRel", new String[] { "PRODUCTID" },
                                      new String[] { "PRODUCTID" }, 2 ) );
                prodQry.setCriteria( new Criteria( new Column( "CrmPrdInventoryRel", "INVENTORYID" ), entityRow.get( entityPKColumn ), 0 ) );
                DataObject prodObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get( prodQry );
                PersistenceCacheUtil.getNonCachePersistenceHandle().delete( deleteCr );
                seInfo.deleteRows( "CrmPrdInventoryRel", deleteCr );
                inventoryObject = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
				Criteria cr = null;
                for( int ii = 1; ii <= count; ii++ ) {
                    String tempValue = null;
                    Number num = null;
                    inventoryRow = new Row( "CrmPrdInventoryRel" );
                    inventoryRow.set( "INVENTORYID", entityRow.get( entityPKColumn ) );
                    tempValue = ((inventoryMap.get( "hdnProductId"+ii )).toString()).trim();
                    num = NumberFormat.getNumberInstance().parse( tempValue );
                    inventoryRow.set( "PRODUCTID", new Long( num.longValue() ) );
                    tempValue = ((inventoryMap.get( "txtListPrice"+ii )).toString()).trim();
                    num = NumberFormat.getNumberInstance().parse( tempValue );
                    inventoryRow.set( "LISTPRICE", new Double( num.doubleValue() ) );
                    tempValue = ((inventoryMap.get( "txtQty"+ii )).toString()).trim();
                    num = NumberFormat.getNumberInstance().parse( tempValue );
                    inventoryRow.set( "QUANTITY", new Integer( num.intValue() ) );
                    tempValue = ((inventoryMap.get( "hdnTotal"+ii )).toString()).trim();
                    num = NumberFormat.getNumberInstance().parse( tempValue );
                    inventoryRow.set( "TOTAL", new Double( num.doubleValue() ) );
                    inventoryObject.addRow( inventoryRow );				
					// Product master edits follow the same rules as in insert, but prodObj holds
					// only products that were on the old lines, so a product new to this record is
					// not edited.
					if( inventoryMap.get( "hdnUnitPrice"+ii ) != null || inventoryMap.get( "hdnQtyStock"+ii ) != null || inventoryMap.get( "hdnProductCode"+ii ) != null ) {				
						cr = new Criteria( new Column( "CrmProducts", "PRODUCTID" ), inventoryMap.get( "hdnProductId"+ii ), 0 );
						Row prodRow = prodObj.getRow( "CrmProducts", cr );
						if( prodRow != null ) {
							if( inventoryMap.get( "hdnUnitPrice"+ii ) != null && (!inventoryMap.get( "hdnUnitPrice"+ii ).equals( "" )) ) {
								tempValue = (inventoryMap.get( "hdnUnitPrice"+ii ).toString()).trim();
								num = NumberFormat.getNumberInstance().parse( tempValue );
								prodRow.set( "UNITPRICE", new Double( num.doubleValue() ) );
							}
							else
								prodRow.set( "UNITPRICE", new Double( 0.00 ) );
							if( inventoryMap.get( "hdnQtyStock"+ii ) != null && (!inventoryMap.get( "hdnQtyStock"+ii ).equals( "" )) ) {
								tempValue = (inventoryMap.get( "hdnQtyStock"+ii ).toString()).trim();
								num = NumberFormat.getNumberInstance().parse( tempValue );
								prodRow.set( "QUANTITY_IN_STOCK", new Integer( num.intValue() ) ); 
							}
							else
								prodRow.set( "QUANTITY_IN_STOCK", new Integer( 0 ) ); 
							if( inventoryMap.get( "hdnProductCode"+ii ) != null && (!inventoryMap.get( "hdnProductCode"+ii ).equals( "" )) ) {
								tempValue = (inventoryMap.get( "hdnProductCode"+ii ).toString()).trim();
								prodRow.set( "PRODUCTCODE", tempValue ); 
							}
							else
								prodRow.set( "PRODUCTCODE", null );
							prodObj.updateRow( prodRow );
						}	
					}
                }
				PersistenceCacheUtil.getNonCachePersistenceHandle().update( prodObj );
                // Old quantities are summed per product: lines for product 7 with quantities 2 and
                // 3 give 7 → 5, which is later added back to stock.
                Iterator delIterator = deletedObject.getRows( "CrmPrdInventoryRel" );
                while( delIterator != null && delIterator.hasNext() ) {
                    Row delRow = (Row)delIterator.next();
                    Object oldQty = deletedHashMap.get( delRow.get( "PRODUCTID" ) );
                    int delQty = ( (Integer) delRow.get( "QUANTITY" ) ).intValue();
                    if( oldQty != null )
                        delQty += ( (Integer) oldQty ).intValue();
                    deletedHashMap.put( delRow.get( "PRODUCTID" ), new Integer( delQty ) );
                }
            }
            // seInfo is stored first, then the new inventory rows are added. The add returns those
            // rows as stored, so their quantities can be read below.
            PersistenceCacheUtil.getNonCachePersistenceHandle().update( seInfo );
            if( inventoryObject != null ) {
                inventoryObject = PersistenceCacheUtil.getNonCachePersistenceHandle().add( inventoryObject );
            // Invoices recompute stock for each product on the new or old lines, all fetched by
            // one OR criteria. The stock gets the old quantity back and loses the new one: stock
            // 10, old quantity 5 and new quantity 3 give 12. A product dropped from the invoice
            // gets its full old quantity back. A result at or below REORDER_LEVEL mails the
            // handler, as in insert.
            if( module.equals( "Invoices" ) ) {
                Iterator prdIterator;
                SelectQuery sq = new SelectQueryImpl( new Table( "CrmProducts" ) );
                sq.addSelectColumn( new Column( null, "*" ) );
				Criteria crt = null;
                for( int j = 1; j <= count; j++ ) {
					if( crt == null ) {
						crt = new Criteria( new Column( "CrmProducts", "PRODUCTID" ), inventoryMap.get( "hdnProductId"+j ), 0 );
					}
					else {
						crt = crt.or( new Criteria( new Column( "CrmProducts", "PRODUCTID" ), inventoryMap.get( "hdnProductId"+j ), 0 ) );
					}
                }
				Iterator oldPrdIterator = deletedHashMap.keySet().iterator();
				while( oldPrdIterator.hasNext() )
					crt = crt.or( new Criteria( new Column( "CrmProducts", "PRODUCTID" ), oldPrdIterator.next(), 0 ) );
				sq.setCriteria( crt );
				DataObject prdObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get( sq );
				prdIterator = prdObj.getRows( "CrmProducts" );
				int k = 1;
				while( prdIterator != null && prdIterator.hasNext() ) {
					Row prdRow = (Row)prdIterator.next();
                    int qtyInStock = ( (Integer) prdRow.get( "QUANTITY_IN_STOCK" ) ).intValue();
                    Object oldQty = deletedHashMap.get( prdRow.get( "PRODUCTID" ) );
                    if( oldQty != null )
                        qtyInStock += ( (Integer) oldQty ).intValue();
                    // New quantities are taken from the added inventory rows for this product, so
                    // several lines of the same product are subtracted together.
                    Iterator qtyIterator = inventoryObject.getRows( "CrmPrdInventoryRel", new Criteria( new Column( "CrmPrdInventoryRel", "PRODUCTID" ), prdRow.get( "PRODUCTID" ), 0 ) );
                    while( qtyIterator != null && qtyIterator.hasNext() )
                        qtyInStock -= ( (Integer) ( (Row) qtyIterator.next() ).get( "QUANTITY" ) ).intValue();

                    int reorderLevel = 0;
                    if( prdRow.get( "REORDER_LEVEL" ) != null && !( prdRow.get( "REORDER_LEVEL" ).equals( "" ) ) )
                        reorderLevel = ( (Integer) prdRow.get( "REORDER_LEVEL" ) ).intValue();

                    if( qtyInStock <= reorderLevel ) {
                        Long handlerId, currentsmid;
                        SelectQuery sq1 = new SelectQueryImpl( new Table( "AaaUser" ) );
                        sq1.addJoin( new Join( "AaaUser", "AaaContactInfo", new String[] {
                                "USER_ID"
                            },
                                    new String[] {
                                "CONTACTINFO_ID"
                            }, 2 ) );
                        sq1.addSelectColumn( new Column( null, "*" ) );
                        Criteria cr1 = new Criteria( new Column( "AaaContactInfo", "CONTACTINFO_ID" ), prdRow.get( "HANDLER" ), 0 );
                        sq1.setCriteria( cr1 );
                        DataObject userObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get( sq1 );
                        if( !userObj.isEmpty() ) {
                            //get the handler of the product						
                            Row userRow = userObj.getFirstRow( "AaaContactInfo" );
                            String toAddress = (String)userRow.get( "EMAILID" );
                            handlerId = (Long)prdRow.get( "HANDLER" );

                            currentsmid = PersistenceCacheUtil.getUserId( loginName );
                            String fromAddress = CommonDBService.getSalesManEmail( currentsmid );
                            String productName = (String)prdRow.get( "PRODUCTNAME" );
                            String salesManName = CommonDBService.getSalesManName( currentsmid );
                            String handler = CommonDBService.getSalesManName( handlerId );
                            String mesg = "The Stock for the Product " + productName + " owned by you has gone below the Reorder Level. Please check the Stock.";
                            StringBuffer buf = new StringBuffer( "Dear "+ handler+",\n\n" );
                            buf.append( mesg + "\n\n" );
                            buf.append( "Regards,\n" );
                            buf.append( salesManName );
                            buf.toString();
                            String htmlMesg = CommonDBService.getHtmlMesg( "Stock Remainder", handler, mesg, salesManName );
                            SendMail.sendMail( fromAddress, toAddress, "Stock gone below Reorder Level", htmlMesg );
                        }
                    }
                    prdRow.set( "QUANTITY_IN_STOCK", new Integer( qtyInStock ) );
                    prdObj.updateRow( prdRow );
					k++;
				}													
                PersistenceCacheUtil.getNonCachePersistenceHandle().update( prdObj );
            }
			}
            // A stage change writes a history row from the CrmPotential row in rowMap, through its
            // own add, after the record has been saved.
            if( module.equals( "Potentials" ) && ( curStage != null && previousStage != null && ( !curStage.equals( previousStage ) ) ) )
            {
                Row row = new Row( "CrmPotStageHistory" );
                Row potRow = (Row) rowMap.get( "CrmPotential" );
                Row salesEntityRow = (Row) rowMap.get( "CrmSalesEntity" );
                insertPotentialStageHistory( row, potRow, salesEntityRow );
            }
            // Unlike insert, the record goes to recent items without an approval check, and
            // workflow rules run with the update flag false.
            CommonDBService.insertRecentEntity( userID, seid, module );
            WorkFlowExecutor.evaluateRules( module, seid, false, userID, orgId );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Decodes labels whose punctuation was sent as runs of underscores: five become ")", four
     * become "(" and three become ".". Longer runs are replaced first so that a shorter pattern
     * cannot split them: "Rate____USD_____" becomes "Rate____USD)" and then "Rate(USD)".
     */
    private static String replaceUnderScore( String labelName )
    {
        String temp = "";
        String text = labelName;
        if( text.indexOf( "_____" ) >= 0 )
            text = text.replace( "_____", ")" );
        if( text.indexOf( "____" ) >= 0 )
            text = text.replace( "____", "(" );
        if( text.indexOf( "___" ) >= 0 )
            text = text.replace( "___", "." );
        return text;

    }

    /**
     * Adds a stage history row for an existing potential at once, in its own DataObject, rather
     * than through seInfo. Values come from the CrmPotential row: amount 5000 at probability 60
     * gives 5000 × 60 × 0.01 = 3000 expected revenue. Failures are printed and swallowed, so the
     * caller goes on to recent items and workflow rules.
     */
    private static void insertPotentialStageHistory( Row row, Row potRow, Row salesEntityRow ) throws Exception
    {
        try
        {
            row.set( "STAGE", potRow.get( "STAGE" ) );
            Double amount = (Double) potRow.get( "AMOUNT" );
            if( amount == null )
                amount = new Double( 0 );
            row.set( "POTENTIALID", potRow.get( "POTENTIALID" ) );
            row.set( "AMOUNT", amount );
            row.set( "PROBABILITY", potRow.get( "PROBABILITY" ) );
            row.set( "CLOSEDATE", potRow.get( "CLOSINGDATE" ) );
            row.set( "LASTMODIFIED", salesEntityRow.get( "MODIFIEDBY" ) );
            row.set( "LASTMODIFIEDTIME", new Long( System.currentTimeMillis() ) );
            double expectedRevenue = amount * ( (Integer)potRow.get( "PROBABILITY" ) ).intValue() * 0.01;
            row.set( "EXPECTEDREVENUE", new Double( expectedRevenue ) );
            DataObject addDO = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
            addDO.addRow( row );
            PersistenceCacheUtil.getNonCachePersistenceHandle().add( addDO );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

	/**
	 * Adds a comment and its link to the sales entity into addDO, which the caller's next update
	 * stores. The link's COMMENTID is copied from the new comment row, and its SEID comes from
	 * salesEntityRow. Comments over 3000 characters are cut to 3000, and COMMENTEDBY holds the
	 * user's name, not the id.
	 */
	private static void insertCrmComments( Long seid, String comment, Row salesEntityRow, DataObject addDO, String loginName )
	{
		try
		{
            Long userID = PersistenceCacheUtil.getUserId( loginName );
            String userName = CommonDBService.getSalesManName( userID );
			Row crmCommentsRow = new Row( "CrmComments" );
			Row crmSeCommentsRow = new Row( "CrmSEComments" );
            int length = comment.length();
            if( length >= 3000 )
                comment = comment.substring( 0, 3000 );
			crmCommentsRow.set( "COMMENTCONTENTS", comment );
			crmCommentsRow.set( "COMMENTEDBY", userName );
			crmCommentsRow.set( "COMMENTEDTIME", new Long( System.currentTimeMillis() ) );
			crmSeCommentsRow.set( "SEID", salesEntityRow.get( "SEID" ) );
			crmSeCommentsRow.set( "COMMENTID", crmCommentsRow.get( "COMMENTID" ) );
			addDO.addRow( crmCommentsRow );
			addDO.addRow( crmSeCommentsRow );
		}catch( Exception e ){
			e.printStackTrace();
		}
	}

    /**
     * Counts the CrmSEComments rows stored for seid by walking them. A failed query prints the
     * trace and yields 0.
     */
    private static int getCommentCount( Long seid )
    {
        int noComment = 0;
		try
		{
			SelectQuery sq = new SelectQueryImpl( new Table( "CrmSEComments" ) );
			sq.addSelectColumn( new Column( null, "*" ) );
			Criteria cr = new Criteria( new Column( "CrmSEComments", "SEID" ), seid, 0 );
			sq.setCriteria( cr );
			DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get( sq );
			Iterator noComments = dataObj.getRows( "CrmSEComments" );
			while( noComments != null && noComments.hasNext() )
			{
				noComments.next();
				noComment++;
			}
		}catch( Exception e ){
			e.printStackTrace();
		}
        return noComment;
    }

	/**
	 * Brings the contact's portal login in line with the checkbox. When checked, a disabled login
	 * is enabled again; when no login exists and an email is given, a login with a generated
	 * password is stored and then mailed. When unchecked or null, an existing login is disabled,
	 * not deleted, and nothing happens if there is none. Each change is saved at once in its own
	 * update.
	 */
	private static void UpdatePortalUserTable( Boolean isPortalUser, Long contactId, String email )
	{
		try{
			Criteria cr = new Criteria( new Column( "CrmPortalUsers", "CONTACTID" ), contactId, 0 );
			DataObject portalObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get( "CrmPortalUsers", cr );
			if( isPortalUser != null && isPortalUser.booleanValue() )
			{
				if( portalObj.containsTable( "CrmPortalUsers" ) )
				{
					Row portalRow = portalObj.getFirstRow( "CrmPortalUsers" );
					boolean isEnabled = ( (Boolean)portalRow.get( "ISENABLED" ) ).booleanValue();
					if( !isEnabled )
					{
						portalRow.set( "ISENABLED", new Boolean( true ) );
						portalObj.updateRow( portalRow );
						PersistenceCacheUtil.getNonCachePersistenceHandle().update( portalObj );
					}
				}
				else if( email != null && !email.equals( "" ) ) // adds a new entry to the CrmPortalUsers table.
				{
					Row portalRow = new Row( "CrmPortalUsers" );
					String[] toAddress = {
						email,
					};
					String subject = "Your new UserName and Password";
					String password = SecurityUtil.genPasswd();
					String body = "<html>Dear Customer,<br> Your new web portal password can be found below.<br>";
					body += "UserName :" + email + "<br>" + " Password :" + password + "</html>";
					portalRow.set( "CONTACTID", contactId );
					portalRow.set( "ISENABLED", new Boolean( true ) );
					portalRow.set( "PASSWORD", password );
					portalObj.addRow( portalRow );
					PersistenceCacheUtil.getNonCachePersistenceHandle().update( portalObj );
					MailReport send = new MailReport( CommonDBService.getSmtpServerName() );
					send.send( toAddress, "info@salesportal.example", subject, new ByteArrayDataSource( "Body", body, "text/html" ), new DataSource[] {},
							   new DataSource[] {} );
				}
			}
			else // the isPortalUser is false or was unchecked.
			{
				if( portalObj.containsTable( "CrmPortalUsers" ) )
				{
					Row portalRow = portalObj.getFirstRow( "CrmPortalUsers" );
					portalRow.set( "ISENABLED", new Boolean( false ) );
					portalObj.updateRow( portalRow );
					PersistenceCacheUtil.getNonCachePersistenceHandle().update( portalObj );
				}
			}
		}catch( Exception e ){
			e.printStackTrace();
		}
	}

    /**
     * Stamps rows during update. The CrmSalesEntity row gets owner, modifier and time, and its
     * VERSION goes up by one (3 becomes 4). Its STATUS gains "modified": a status containing
     * "viewed" becomes "created_modified_viewed", and any other becomes "created_modified". The
     * listed custom-field tables get the SEID as their key.
     */
    private static void interceptUpdateRow( Row row, String loginName, Row salesEntityRow, Long ownerId )
    {
        PersistenceCacheUtil.getUserName( loginName );
        Long userID = PersistenceCacheUtil.getUserId( loginName );
        Timestamp currentTime = new Timestamp( System.currentTimeMillis() );

        if( row.getTableName().equals( "CrmSalesEntity" ) )
        {
            row.set( "SMOWNERID", ownerId );
            row.set( "MODIFIEDBY", userID );
            row.set( "MODIFIEDTIME", currentTime );
            row.set( "VERSION", new Long( ( ( (Long) row.get( "VERSION" ) ).longValue() ) + 1 ) );
            String status = (String) salesEntityRow.get( "STATUS" );
            if( status.indexOf( "viewed" ) >= 0 )
                row.set( "STATUS", "created_modified_viewed" );
            else
                row.set( "STATUS", "created_modified" );
        }
        else if( row.getTableName().equals( "CrmLeadsNewCF" ) )
            row.set( "LEADID", salesEntityRow.get( "SEID" ) );
        else if( row.getTableName().equals( "CrmAccountsNewCF" ) )
            row.set( "ACCOUNTID", salesEntityRow.get( "SEID" ) );
        else if( row.getTableName().equals( "CrmContactsNewCF" ) )
            row.set( "CONTACTID", salesEntityRow.get( "SEID" ) );
        else if( row.getTableName().equals( "CrmPotentialsNewCF" ) )
            row.set( "POTENTIALID", salesEntityRow.get( "SEID" ) );
        else if( row.getTableName().equals( "CrmCampaignsNewCF" ) )
            row.set( "CAMPAIGNID", salesEntityRow.get( "SEID" ) );
        else
        {
            // Other tables are matched against the CFTABLE values in CrmModules. A match receives
            // the SEID in its base table's key column, and a table that is no module's
            // custom-field table gets no key here.
            try
            {
                DataObject moduleInfo = CommonDBService.getModuleInfo();
                Iterator moduleRows = moduleInfo.getRows( "CrmModules" );
                while( moduleRows.hasNext() )
                {
                    Row moduleRow = (Row) moduleRows.next();
                    String cfTable = (String) moduleRow.get( "CFTABLE" );
                    String baseTable = (String) moduleRow.get( "BASETABLE" );
                    if( cfTable != null && cfTable.equals( row.getTableName() ) )
                    {
                        String pkColumn = CommonDBService.getPKColumn( baseTable );
                        row.set( pkColumn, salesEntityRow.get( "SEID" ) );
                        break;
                    }
                }
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
    }
}
