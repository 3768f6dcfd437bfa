/*
 * Reads, deletes and emails CRM contacts through the non-cached persistence handle from
 * PersistenceCacheUtil. The fetch builds one select query that joins the sales entity row to
 * contact details and related tables, then filters it by contact id. The deletes pass a criteria
 * on the contact id column. The bulk methods take a string of ids separated by semicolons. Every
 * method catches any exception and only logs it at WARNING, so a failed fetch returns null and a
 * failed delete or mail ends quietly.
 */
package com.adventnet.crm.contacts.util;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.SendMail;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ContactDBService
{
    /**
     * Shared by all methods to log caught exceptions together with their stack trace.
     */
    static Logger logger = Logger.getLogger(ContactDBService.class.getName());
        /**
         * This method gets a contact together with its related rows. 
         */
    
        public static DataObject getContactObject( Long contactID )
        {
            // Stays null if building the query or the fetch throws, and the caller then receives
            // null.
            DataObject dataObj = null;
            try
            {
                Table SALESENTITY = new Table("CrmSalesEntity");
                Table CONTACTDETAILS = new Table("CrmContactDetails");
                Table CONTACTSUBSCRIPTIONDETAILS = new Table("CrmContactSubDetails");
                Table CONTACTADDRESS = new Table("CrmContactAddress");
                Table ACCOUNT = new Table("CrmAccount");
                Table AaaUser = new Table("AaaUser"); //No I18N
                Table CONTACTSCUSTOMTABLE = new Table("CrmContactsNewCF");
                
                // join type 2 is an inner join, 1 a left join
                SelectQuery sq = new SelectQueryImpl(SALESENTITY);
                // This inner join and the owner join below mean a contact is returned only if it
                // has both a sales entity row and a matching AaaUser owner; the other joined
                // tables may be absent.
                sq.addJoin(new Join(SALESENTITY, CONTACTDETAILS,new String[]{"SEID"},new String[]{"CONTACTID"},2));
                sq.addJoin(new Join(CONTACTDETAILS, CONTACTSUBSCRIPTIONDETAILS,new String[]{"CONTACTID"},new String[]{"CONTACTSUBSCRIPTIONID"},1));
                sq.addJoin(new Join(CONTACTDETAILS, CONTACTADDRESS,new String[]{"CONTACTID"},new String[]{"CONTACTADDRESSID"},1));
                sq.addJoin(new Join(CONTACTDETAILS, ACCOUNT,new String[]{"ACCOUNTID"},new String[]{"ACCOUNTID"},1));
                sq.addJoin(new Join(CONTACTDETAILS, new Table("CrmVendors"),new String[]{"VENDORID"},new String[]{"VENDORID"},1));
                sq.addJoin(new Join(SALESENTITY, AaaUser, new String[]{"SMOWNERID"},new String[]{"USER_ID"},2));
                sq.addJoin(new Join(SALESENTITY, CONTACTSCUSTOMTABLE, new String[]{"SEID"},new String[]{"CONTACTID"},1));
                // Selects every column of every joined table, so the returned DataObject carries
                // rows for each related table found.
                sq.addSelectColumn(new Column(null,"*"));
                Criteria cr = new Criteria(new Column("CrmContactDetails","CONTACTID"),contactID,0);//No I18N
                sq.setCriteria(cr);
                dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            }
            catch(Exception e)
            {
                logger.log(Level.WARNING,e.toString(),e);
            }
            return dataObj;
        }
        /**
         * This method delete a contact. 
         */
        public static void deleteContact(Long id)
        {
            try
            {
                Criteria contactCr = new Criteria(new Column("CrmContactDetails","CONTACTID"),id,0);
                // The delete is driven by a criteria alone, so the contact need not be fetched
                // first.
                PersistenceCacheUtil.getNonCachePersistenceHandle().delete(contactCr);
            }
            catch(Exception e)
            {
                logger.log(Level.WARNING,e.toString(),e);
            }

            
        }

        /**
         * This method delete select contacts. 
         */
        public static void deleteSelectedContacts(String list_of_ids)
        {
            try
            {
                // StringTokenizer skips empty tokens, so both "5;7" and "5;;7" yield the two ids 5
                // and 7.
                StringTokenizer id_seperator= new StringTokenizer(list_of_ids, ";");//No I18N
                String id="";//No I18N
                Criteria contactCr = null;
                int idcount = 0;
                while( id_seperator.hasMoreTokens() )
                {
                    id= id_seperator.nextToken();
                    idcount++;
                    // The first token starts the criteria and each later one is ORed onto it, so
                    // "5;7" gives CONTACTID 5 OR CONTACTID 7 and one delete call covers both.
                    if(idcount == 1)
                    {
                        contactCr= new Criteria( new Column("CrmContactDetails", "CONTACTID"), id, 0 );//No I18N
                    }
                    else
                    {
                        contactCr = contactCr.or(new Criteria( new Column("CrmContactDetails", "CONTACTID"), id, 0 ));//No I18N
                    }
                }
                // A single delete call is issued for all collected ids rather than one call per
                // id.
                PersistenceCacheUtil.getNonCachePersistenceHandle().delete(contactCr);
            }
            catch(Exception e)
            {
                logger.log(Level.WARNING,e.toString(),e);
            }
        }

        /**
         * Looks up each listed contact's EMAIL and sends it a fixed campaign invitation, with one
         * lookup and one mail per id.
         */
        public static void emailSelectedContacts(String list_of_ids,HttpServletRequest request)
        {
            try
            {
                StringTokenizer id_seperator= new StringTokenizer(list_of_ids, ";");//No I18N
                String id="";//No I18N
                String contact_email_id="";//No I18N
                Criteria contactCr = null;
                int idcount = 0;
                // The same sender address is used for every mail in the loop.
                String fromAddress = "info@crm.example";
                while( id_seperator.hasMoreTokens() )
                {
                    id= id_seperator.nextToken();
                    idcount++;
                    // A fresh criteria is built for each id, unlike in deleteSelectedContacts,
                    // because each contact is fetched on its own.
                    contactCr = new Criteria(new Column("CrmContactDetails","CONTACTID"),id,0);//No I18N
                    DataObject dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmContactDetails",contactCr);//No I18N
                    // Only the first CrmContactDetails row of the fetched DataObject is used.
                    Row contactinfo = dataobject.getFirstRow("CrmContactDetails");//No I18N
                    contact_email_id = (String ) contactinfo.get("EMAIL");//No I18N
                    // The loop sits inside a single try, so an exception for one id stops the
                    // mails for all remaining ids.
                    SendMail.sendMail( fromAddress , contact_email_id, "Campaign invitation","You have been invitated for the campaign which is going to be held at St.Johns Part, Wellington on 31st April 2004");
                }
            }
            catch(Exception e)
            {
                logger.log(Level.WARNING,e.toString(),e);
            }

        }
        
}
