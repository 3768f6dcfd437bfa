/*
 * Builds the table model for a mass-action list. getTableNavigatorModel starts a query on
 * CrmSalesEntity and narrows the criteria, then calls addRequiredJoins, addForeignKeyJoins and
 * addSelectColumns in that order to grow one SelectQuery before handing it to CustomViewUtil. The
 * module string decides which joins and display columns are added, compared with case-sensitive
 * equals. The three helpers change the passed query in place and return nothing, so their effects
 * pile up on the same object. A module that matches no branch still gets the AaaUser owner joins
 * and the owner name columns, and its display columns come from CommonDBService.
 */
package com.adventnet.crm.common.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class MassActionUtil 
{
	private static Logger logger = Logger.getLogger(MassActionUtil.class.getName() );
	/**
	 * Returns a navigator model over CrmSalesEntity rows whose PRESENCE column matches true,
	 * combined with any criteria the caller passes. module must be non-null, since equals is
	 * called on it.
	 */
	public static TableNavigatorModel getTableNavigatorModel(Criteria cr,String actionType, String module) throws Exception
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
			// The PRESENCE condition is ANDed onto the caller's criteria, or stands alone when cr
			// is null, so one of the two branches always sets cr before setCriteria.
			if(cr!=null)
			{
			    cr = cr.and(new Criteria(new Column("CrmSalesEntity","PRESENCE"), new Boolean(true), 0));
			}
			else
			{
			    cr = new Criteria(new Column("CrmSalesEntity","PRESENCE"), new Boolean(true), 0);
			}
			// For Leads two more conditions are ANDed on. They name columns of CrmLeadDetails, a
			// table the query does not start from and reaches only through joins added below.
			if(module.equals("Leads")){
			    cr = cr.and(new Criteria(new Column("CrmLeadDetails","CONVERTED"), new Boolean(false), 0));
			    cr = cr.and(new Criteria(new Column("CrmLeadDetails","ISAPPROVED"), new Boolean(true), 0));
			}
			sq.setCriteria(cr);
	
			// This order matters: addSelectColumns reads from the SMOWNER alias, which exists only
			// after addForeignKeyJoins has added the aliased AaaUser join.
			addRequiredJoins(sq,module);
			addForeignKeyJoins(sq,module);
			
			addSelectColumns(sq,module);
	
			TableNavigatorModel tabnavigmodel = CustomViewUtil.getTableNavigatorModel(sq,null);
			return tabnavigmodel;
			}
		// adds the personality joins of the module to the SelectQuery
			public static void addRequiredJoins(SelectQuery sq, String module) throws Exception
			{
			    // gets the joins for each personality based on the module name
				List personalityJoins = CustomViewUtil.getPersonalityJoins(module);
				// An empty join list leaves the query untouched and adds no key columns.
				Iterator joinsIterator=personalityJoins.iterator();
	
				Join join = null;	
				List columnnames = null;
				String refTableName = null;
									
					// for each join retrieves the primary key columns and add them as the SelectColumns of the SelectQuery
					// additionally adds the join to the SelectQuery
				while(joinsIterator.hasNext())
				{
					join = (Join)joinsIterator.next();
					refTableName = join.getReferencedTableName();
					// The chained lookups need a table definition and a primary key for every
					// referenced table. A two-column key adds two select columns, one for each
					// pass of the loop below.
					columnnames=MetaDataUtil.getTableDefinitionByName(refTableName).getPrimaryKey().getColumnList();
	
					for(int i=0; i<columnnames.size(); i++)
					{
					   sq.addSelectColumn(new Column(refTableName,(String)columnnames.get(i) ));
					}
						//  adds join to the query
					sq.addJoin(join);
					
				}
			}
			
			/**
			 * Adds joins to the records that each module's rows point to, such as the account of a
			 * contact or the vendor of a product. Each join pairs the named key columns, and the
			 * last argument is the join type. A module with no branch, for example Campaigns, gets
			 * only the three AaaUser joins at the end.
			 */
			public static void addForeignKeyJoins(SelectQuery sq, String module) throws Exception
			{
				if (module.equals ("Contacts"))
				{
					sq.addJoin(
					new Join(
					new Table("CrmContactDetails"),new Table("CrmAccount"),
					
					new String[]{"ACCOUNTID"},new String[]{"ACCOUNTID"},
					1));	
				}		
				else if (module.equals ("Potentials"))
				{
					sq.addJoin(
					new Join(
					new Table("CrmPotential"),new Table("CrmAccount"),
					
					new String[]{"ACCOUNTID"},new String[]{"ACCOUNTID"},
					2));
					
					sq.addJoin(
					new Join(
					new Table("CrmPotential"),new Table("CrmCampaign"),
					
					new String[]{"CAMPAIGNID"},new String[]{"CAMPAIGNID"},
					1));
				}		
				else if (module.equals ("Accounts"))
				{
					// Self-join of CrmAccount. The two trailing names alias the base and
					// referenced sides, so PARENTACCOUNTID can be matched to ACCOUNTID on a second
					// copy named parentaccount without clashing with the base table.
					sq.addJoin(
					new Join(
					"CrmAccount","CrmAccount",new String[] {"PARENTACCOUNTID"},new String[] {"ACCOUNTID"},"CrmAccount","parentaccount",1));						
				}
				else if (module.equals ("Leads"))
				{
					sq.addJoin(
					new Join(
					new Table("CrmLeadDetails"),new Table("CrmCampaign"),
					
					new String[]{"CAMPAIGNID"},new String[]{"CAMPAIGNID"},
					1));	
				}
				else if(module.equals ("Cases"))
				{
					sq.addJoin(	new Join(
					new Table("CrmCase"),new Table("CrmProducts"),
					
					new String[]{"PRODUCTID"},new String[]{"PRODUCTID"},
					1));
					
					sq.addJoin(
					new Join(
					new Table("CrmCase"),new Table("CrmContactDetails"),
					
					new String[]{"WHOID"},new String[]{"CONTACTID"},
					1));			
				}
				else if (module.equals ("Solutions"))
				{
					sq.addJoin(
					new Join(
					new Table("CrmSolution"),new Table("CrmProducts"),
					
					new String[]{"PRODUCTID"},new String[]{"PRODUCTID"},
					1));						
				}
				
				else if (module.equals ("Products"))
				{
					sq.addJoin(
					new Join(
					new Table("CrmProducts"),new Table("CrmVendors"),
					
					new String[]{"VENDORID"},new String[]{"VENDORID"},
					1));
				}
				else if (module.equals ("Quotes")){
						sq.addJoin(
					new Join(
					new Table("CrmQuote"),new Table("CrmAccount"),
					
					new String[]{"ACCOUNTID"},new String[]{"ACCOUNTID"},
					1));
					
				sq.addJoin(
					new Join(
					new Table("CrmQuote"),new Table("CrmPotential"),
					
					new String[]{"POTENTIALID"},new String[]{"POTENTIALID"},
					1));
						
				sq.addJoin(
					new Join(
					new Table("CrmQuote"),new Table("CrmContactDetails"),
					
					new String[]{"CONTACTID"},new String[]{"CONTACTID"},
					1));
					}
				else if (module.equals ("SalesOrders"))
				{
								sq.addJoin(
				new Join(
				new Table("CrmSalesOrder"),new Table("CrmAccount"),
				
				new String[]{"ACCOUNTID"},new String[]{"ACCOUNTID"},
				1));
				
			sq.addJoin(
				new Join(
				new Table("CrmSalesOrder"),new Table("CrmPotential"),
				
				new String[]{"POTENTIALID"},new String[]{"POTENTIALID"},
				1));
					
			sq.addJoin(
				new Join(
				new Table("CrmSalesOrder"),new Table("CrmContactDetails"),
				
				new String[]{"CONTACTID"},new String[]{"CONTACTID"},
				1));
				
			sq.addJoin(
				new Join(
				new Table("CrmSalesOrder"),new Table("CrmQuote"),
				
				new String[]{"QUOTEID"},new String[]{"QUOTEID"},
				1));
				}
				else if (module.equals ("PurchaseOrders"))
				{
						sq.addJoin(
					new Join(
					new Table("CrmPurchaseOrder"),new Table("CrmVendors"),
					
					new String[]{"VENDORID"},new String[]{"VENDORID"},
					1));
					
				sq.addJoin(
					new Join(
					new Table("CrmPurchaseOrder"),new Table("CrmContactDetails"),
					
					new String[]{"CONTACTID"},new String[]{"CONTACTID"},
					1));
				}
				else if (module.equals ("Invoices"))
				{
						sq.addJoin(
					new Join(
					new Table("CrmInvoice"),new Table("CrmAccount"),
					
					new String[]{"ACCOUNTID"},new String[]{"ACCOUNTID"},
					1));
					
				sq.addJoin(
					new Join(
					new Table("CrmInvoice"),new Table("CrmSalesOrder"),
					
					new String[]{"SALESORDERID"},new String[]{"SALESORDERID"},
					1));
				}
				
				// These three joins run for every module, after whichever branch matched. Each
				// gives AaaUser its own alias (SMOWNER, SMCREATOR, MODIFIEDBY) so the same table
				// can appear three times, and addSelectColumns depends on the SMOWNER alias.
				sq.addJoin(new Join(
						"CrmSalesEntity","AaaUser",
						new String[]{"SMOWNERID"},new String[]{"USER_ID"},
						"CrmSalesEntity","SMOWNER",2));	
							
				sq.addJoin(new Join(
						"CrmSalesEntity","AaaUser",
						new String[]{"SMOWNERID"},new String[]{"USER_ID"},
						"CrmSalesEntity","SMCREATOR",2));	
				
				sq.addJoin(new Join(
						"CrmSalesEntity","AaaUser",
						new String[]{"SMOWNERID"},new String[]{"USER_ID"},
						"CrmSalesEntity","MODIFIEDBY",2));	
				
			}
			
			/**
			 * Leads, Accounts, Contacts, Potentials and Campaigns get fixed columns with header
			 * labels. Any other module reads its table, column and label triples from
			 * CommonDBService.getDisplayColumns.
			 */
			public static void addSelectColumns(SelectQuery sq,String module) throws Exception
			{		
				if (module.equals ("Leads"))
				{	
					sq.addSelectColumn(new Column("CrmLeadDetails","FIRSTNAME","First Name") );	
					sq.addSelectColumn(new Column("CrmLeadDetails","LASTNAME","Last Name") );
					sq.addSelectColumn(new Column("CrmLeadAddress","PHONE","Phone") );
					sq.addSelectColumn(new Column("CrmLeadDetails","EMAIL","Email") );
					sq.addSelectColumn(new Column("CrmLeadDetails","STATUS","Lead Status") );
					
				}
				else if (module.equals ("Accounts"))
				{
					sq.addSelectColumn(new Column("CrmAccount","ACCOUNTNAME","Account Name"));
					sq.addSelectColumn(new Column("CrmAccount","ACCOUNTSITE","Account Site") );	
					sq.addSelectColumn(new Column("CrmAccount","PHONE","Phone") );
					sq.addSelectColumn(new Column("CrmAccount","ACCOUNTTYPE","Account Type") );
					sq.addSelectColumn(new Column("CrmAccount","ANNUALREVENUE","Annual Revenue") );
				}
				else if (module.equals ("Contacts"))
				{
					sq.addSelectColumn(new Column("CrmContactDetails","FIRSTNAME","First Name") );
					sq.addSelectColumn(new Column("CrmContactDetails","LASTNAME","Last Name") );	
					sq.addSelectColumn(new Column("CrmContactDetails","EMAIL","Email"));
					sq.addSelectColumn(new Column("CrmContactDetails","PHONE","Phone") );
				}
				else if (module.equals ("Potentials"))
				{
					sq.addSelectColumn(new Column("CrmPotential","POTENTIALNAME","Potential Name") );
					sq.addSelectColumn(new Column("CrmPotential","AMOUNT","Amount") );	
					sq.addSelectColumn(new Column("CrmPotential","STAGE","Stage") );					
					sq.addSelectColumn(new Column("CrmPotential","CLOSINGDATE","Closing Date") );
				}
				else if (module.equals ("Campaigns"))
				{
					sq.addSelectColumn(new Column("CrmCampaign","CAMPAIGNNAME","Campaign Name") );
					sq.addSelectColumn(new Column("CrmCampaign","TYPE","Type") );	
					sq.addSelectColumn(new Column("CrmCampaign","STATUS","Stage") );
					sq.addSelectColumn(new Column("CrmCampaign","STARTDATE","Start Date") );
					sq.addSelectColumn(new Column("CrmCampaign","ENDDATE","End Date") );					
				}
				
				else 
				{
					// Each inner array is read as table name, column name and alias at indexes 0,
					// 1 and 2, so every row needs at least three entries. An empty outer array
					// adds no display columns.
					String[][] dispCols = CommonDBService.getDisplayColumns(module);
					for(int i=0; i< dispCols.length ; i++)
					{
						Column dispCol = new Column(dispCols[i][0],dispCols[i][1],dispCols[i][2]);
						sq.addSelectColumn(dispCol);
					}
				}
					
				// Added for every module after its own columns. They read first and last name
				// through the SMOWNER alias and name the results SMOWNERID_FIRSTNAME and
				// SMOWNERID_LASTNAME.
				sq.addSelectColumn(new Column("SMOWNER","FIRST_NAME","SMOWNERID_FIRSTNAME") );
				sq.addSelectColumn(new Column("SMOWNER","LAST_NAME","SMOWNERID_LASTNAME") );
			}
}
