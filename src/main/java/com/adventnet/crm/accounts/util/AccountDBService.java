/*
 * Static helpers that read and delete account records through the handle returned by
 * getNonCachePersistenceHandle, and that build contact and potential listings for one account
 * through the custom view manager. Each method builds its query or criteria inline from table and
 * column names. Each one catches every exception and logs it at WARNING. After a failure the read
 * methods return null and the delete methods simply return, so callers see no exception. The
 * logger is the only state shared between calls.
 */
package com.adventnet.crm.accounts.util;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountDBService{
    static Logger logger = Logger.getLogger(AccountDBService.class.getName());

    /**
     * Builds one query rooted at CrmSalesEntity. It pulls the sales entity, the matching
     * CrmAccount row, the billing and shipping address rows, the owning AaaUser row and the custom
     * field row, limited to one ACCOUNTID, and returns them as a DataObject. Returns null when any
     * step throws.
     */
    public static DataObject getAccountObject(Long accountID)
    {
        DataObject dataObj = null;
        try
        {
            Table SALESENTITY = new Table("CrmSalesEntity");
            Table ACCOUNT = new Table("CrmAccount");
            Table SALESMODULE = new Table("SALESMANDETAILS");
            Table ACCOUNTSHIPPINGADDRESS = new Table("CrmAccountShipAds");
            Table ACCOUNTBILLINGADDRESS = new Table("CrmAccountBillAds");
            Table AAAUSER = new Table("AaaUser");
            Table ACCOUNTSCUSTOMTABLE = new Table("CrmAccountsNewCF");

            SelectQuery sq = new SelectQueryImpl(SALESENTITY);
            // The account row shares its key with the sales entity: SEID on CrmSalesEntity is
            // matched to ACCOUNTID on CrmAccount. The custom field join further down matches on
            // the same pair of columns.
            sq.addJoin(new Join(SALESENTITY,ACCOUNT,new String[]{"SEID"},new String[]{"ACCOUNTID"},2));
            //getting left outer join from CrmAccount
            sq.addJoin(new Join(ACCOUNT,ACCOUNTBILLINGADDRESS,new String[]{"ACCOUNTID"},new String[]{"ACCOUNTADDRESSID"},1));
            sq.addJoin(new Join(ACCOUNT,ACCOUNTSHIPPINGADDRESS,new String[]{"ACCOUNTID"},new String[]{"ACCOUNTADDRESSID"},1));

            // The owner is reached by matching SMOWNERID on the sales entity against USER_ID.
            sq.addJoin(new Join(SALESENTITY,AAAUSER,new String[]{"SMOWNERID"},new String[]{"USER_ID"},2));
            sq.addJoin(new Join(SALESENTITY,ACCOUNTSCUSTOMTABLE,new String[]{"SEID"},new String[]{"ACCOUNTID"},1));

            sq.addSelectColumn(new Column(null,"*"));

            // The filter is on CrmAccount.ACCOUNTID rather than on the root table, so only sales
            // entity rows joined to that account are returned.
            Criteria cr = new Criteria(new Column("CrmAccount","ACCOUNTID"),accountID,0);
            sq.setCriteria(cr);
            dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,  e.toString(),(Throwable) e);
        }
        return dataObj;
    } // End of getAccountObject()

    /**
     * Deletes by a criterion on CrmAccount.ACCOUNTID. A failure is logged twice, once with the
     * stack trace and once with the id, and is not rethrown.
     */
    public static void deleteAccount(Long id){
        try{
            Criteria accountCr = new Criteria(new Column("CrmAccount","ACCOUNTID"),id,0);
            PersistenceCacheUtil.getNonCachePersistenceHandle().delete(accountCr);
        } catch(Exception e){
            logger.log(Level.WARNING,  e.toString(),(Throwable) e);
            logger.log(Level.WARNING,"Problem in deleting the Account {0}",id);
        }
    }//End deleteAccount()

    /**
     * Takes ids separated by semicolons and ORs together one ACCOUNTID criterion per id, so that
     * all of them go into a single delete. For "5;7" the chain is the criterion for 5 combined by
     * or with the one for 7. StringTokenizer skips empty tokens, so "5;;7" gives the same two ids.
     * Each id is passed on as a string and is not parsed to a Long.
     */
    public static void deleteSelectedAccounts(String list_of_ids){
        try{
            StringTokenizer id_seperator = new StringTokenizer(list_of_ids,";");
            String id = "";
            Criteria accountCr=null;
            int idcount =0;
            while(id_seperator.hasMoreTokens()){
                id = id_seperator.nextToken();
                ++idcount;
                // The first token starts the criteria chain, because at that point there is
                // nothing yet to combine it with.
                if(idcount==1)
                    accountCr = new Criteria(new Column("CrmAccount","ACCOUNTID"),id,0);
                else
                    accountCr = accountCr.or(new Criteria(new Column("CrmAccount","ACCOUNTID"),id,0));
            }
            PersistenceCacheUtil.getNonCachePersistenceHandle().delete(accountCr);
        } catch(Exception e){
            logger.log(Level.WARNING,  e.toString(),(Throwable) e);
            logger.log(Level.WARNING," Problem in Deleting Accounts ");
        }
    }//End deleteSelectedAccounts.

    /**
     * Builds a TEMPORARY custom view over the CrmContactDetails rows with the given ACCOUNTID,
     * selecting the contact id, last name and mobile. It returns the view's model cast to
     * TableNavigatorModel, or null on any exception, including a failed cast.
     */
    public static TableNavigatorModel getAccountContacts(Long accountid)
    {
        TableNavigatorModel tablenavigmodel = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("CrmContactDetails"));
            sq.addSelectColumn(new Column("CrmContactDetails","CONTACTID"));
            sq.addSelectColumn(new Column("CrmContactDetails","LASTNAME"));
            sq.addSelectColumn(new Column("CrmContactDetails","MOBILE"));
            Criteria cr = new Criteria(new Column("CrmContactDetails","ACCOUNTID"),accountid,0);
            sq.setCriteria(cr);
            CustomViewRequest custviewrequest = new CustomViewRequest("TEMPORARY");
            custviewrequest.setSelectQuery(sq);
            ViewData viewaccountdata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
            tablenavigmodel = (TableNavigatorModel) viewaccountdata.getModel();
        } catch(Exception e) {
            logger.log(Level.WARNING,  e.toString(),(Throwable) e);
        }
        return tablenavigmodel;
    }

    /**
     * Follows the same flow as getAccountContacts, here over the CrmPotential rows of the account,
     * selecting the potential id, name and closing date.
     */
    public static TableNavigatorModel getAccountOpp(Long accountid)
    {
        TableNavigatorModel tablenavigmodel = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("CrmPotential"));
            sq.addSelectColumn(new Column("CrmPotential","POTENTIALID"));
            sq.addSelectColumn(new Column("CrmPotential","POTENTIALNAME"));
            sq.addSelectColumn(new Column("CrmPotential","CLOSINGDATE"));
            Criteria cr = new Criteria(new Column("CrmPotential","ACCOUNTID"),accountid,0);
            sq.setCriteria(cr);
            CustomViewRequest custviewrequest = new CustomViewRequest("TEMPORARY");
            custviewrequest.setSelectQuery(sq);
            ViewData viewaccountdata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
            tablenavigmodel = (TableNavigatorModel) viewaccountdata.getModel();
        } catch(Exception e) {
            logger.log(Level.WARNING,  e.toString(),(Throwable) e);
        }
        return tablenavigmodel;
    }
}
