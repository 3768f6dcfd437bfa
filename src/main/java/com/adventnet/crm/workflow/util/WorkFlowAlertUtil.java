/*
 * Stores workflow email alerts as a CrmWorkFlowAlert row plus CrmAlertRecpts recipient rows, and
 * reads them back, all through the non-cache persistence handle. Each recipient row's RECPTTYPE
 * says what it holds: "User" and "Role" rows carry an id in RECPTID, "Text" rows carry a literal
 * address in EMAIL, and "Owner" and "Creator" rows carry only the type. createAlert and
 * updateAlert write these rows from an AlertDetails, and getAlertDetails turns them back into one.
 * In a personal account, role, owner and creator recipients are not written. The three list
 * methods return one Object[] per alert, laid out as {description, template name, alert id,
 * category}.
 */
package com.adventnet.crm.workflow.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class  WorkFlowAlertUtil
{
    /**
     * Loads the alert and its recipient rows into one DataObject, changes the alert row, replaces
     * every recipient row, and writes all the changes back in a single update call. The alert id
     * must name an existing alert, because the first CrmWorkFlowAlert row is used without a check.
     */
    public static void updateAlert ( AlertDetails alertDetails ) throws Exception
    {
        SelectQuery qry = new SelectQueryImpl ( new Table ("CrmWorkFlowAlert" ));
        qry.addSelectColumn ( new Column ( null , "*" ) );
        
        Criteria crt = new Criteria ( new Column ("CrmWorkFlowAlert", "ALERTID" ), alertDetails.getAlertId(), 0 );
        
        qry.setCriteria ( crt );
        
        Join join = new Join ( "CrmWorkFlowAlert" , "CrmAlertRecpts", new String[] { "ALERTID" } , new String[] { "ALERTID" } , 1 );
        qry.addJoin ( join );
        
        // This DataObject holds both the alert row and its recipient rows, so the edits, deletions
        // and additions below are all made in memory until the final update.
        DataObject alertDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get ( qry );
        
        Row alertRow = alertDo.getFirstRow ("CrmWorkFlowAlert");
        alertRow.set ( "DESCRIPTION" , alertDetails.getAlertDescription() );
        alertRow.set ( "EMAILTEMPLATEID", alertDetails.getEmailTemplateId() );
        
        alertDo.updateRow ( alertRow );
        
        // Recipient rows are copied into a list before any are deleted, so deleting rows never
        // happens while the DataObject's iterator is still walking them.
        Iterator recptRows = alertDo.getRows ( "CrmAlertRecpts" , alertRow );
        
        List delRecptRows = new ArrayList ();
        
        while ( recptRows != null && recptRows.hasNext() )
        {
            delRecptRows.add ( recptRows.next() );
        }
        
        // Recipients are not compared with the old set. Every existing row is dropped and the rows
        // below are rebuilt, so afterwards the stored recipients match alertDetails exactly.
        for ( int i = 0; i < delRecptRows.size(); i++ )
        {
            alertDo.deleteRow((Row)delRecptRows.get(i));
        }
        
        // The list must be non-null, and each element must be a Long or the cast below throws
        // ClassCastException. Unlike createAlert, this method does not replace the list with the
        // current user for a personal account.
        List recptUsers = alertDetails.getRecptUsers();
        
        for ( int i = 0; i < recptUsers.size(); i++ )
        {
            Long userId = (Long)recptUsers.get(i);
            
            Row recptRow = new Row ( "CrmAlertRecpts" );
            recptRow.set ( "ALERTID" , alertRow.get("ALERTID") );
            recptRow.set ( "RECPTID" , userId );
            recptRow.set ( "RECPTTYPE" , "User" );
            recptRow.set ( "EMAIL" , "" );
            
            alertDo.addRow ( recptRow );
        }
        
        // In a personal account, role, owner and creator recipients are neither rewritten nor
        // kept, since all old recipient rows were already deleted above.
        if ( !SecurityUtil.isPersonalAccount() )
        {
            List recptRoles = alertDetails.getRecptRoles();
            
            for ( int i = 0; i < recptRoles.size(); i++ )
            {
                Long roleId = (Long)recptRoles.get(i);
                
                Row recptRow = new Row ( "CrmAlertRecpts" );
                recptRow.set ( "ALERTID" , alertRow.get("ALERTID") );
                recptRow.set ( "RECPTID" , roleId );
                recptRow.set ( "RECPTTYPE" , "Role" );
                recptRow.set ( "EMAIL" , "" );
                
                alertDo.addRow ( recptRow );
            }
            
            if ( alertDetails.isNotifyOwner() )
            {
                // Owner and Creator rows set no RECPTID or EMAIL. The type alone acts as a flag,
                // which getAlertDetails reads back as notifyOwner or notifyCreator.
                Row recptRow = new Row ("CrmAlertRecpts" );
                recptRow.set ("ALERTID", alertRow.get("ALERTID" ) );
                recptRow.set ("RECPTTYPE", "Owner" );
                alertDo.addRow ( recptRow );
            }
            
            if ( alertDetails.isNotifyCreator() )
            {
                Row recptRow = new Row ("CrmAlertRecpts" );
                recptRow.set ("ALERTID", alertRow.get("ALERTID" ) );
                recptRow.set ("RECPTTYPE", "Creator" );
                alertDo.addRow ( recptRow );
            }
        }
        
        String otherEmails = alertDetails.getOtherEMails();
        
        if ( otherEmails != null && otherEmails.trim().length() != 0 )
        {
            StringTokenizer tokenizer = new StringTokenizer ( otherEmails , ",");
            
            while ( tokenizer.hasMoreTokens() )
            {
                String token = tokenizer.nextToken();
                
                Row recptRow = new Row ( "CrmAlertRecpts" );
                recptRow.set ( "ALERTID" , alertRow.get("ALERTID") );
                recptRow.set ( "EMAIL" , token.trim() );
                recptRow.set ( "RECPTTYPE" , "Text" );
                
                alertDo.addRow ( recptRow );
            }
        }
        
        // One update call writes the changed alert row, the deleted recipients and the new
        // recipients together.
        PersistenceCacheUtil.getNonCachePersistenceHandle().update ( alertDo );
    }
    
    /**
     * Builds the alert row, its recipient rows and an optional link to a rule in one new
     * DataObject, adds them in a single call, and returns the ALERTID of the stored alert.
     */
    public static Long createAlert ( AlertDetails alertDetails )  throws Exception
    {
        DataObject alertDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
        
        Row alertRow = new Row ("CrmWorkFlowAlert");
        alertRow.set ( "DESCRIPTION" , alertDetails.getAlertDescription() );
        alertRow.set ( "EMAILTEMPLATEID", alertDetails.getEmailTemplateId() );
        // The creator is always the currently authenticated user, whatever alertDetails holds.
        alertRow.set ( "CREATEDBY", AuthUtil.getUserCredential().getUserId() );
        alertRow.set ( "CREATEDON", new Timestamp(System.currentTimeMillis()) );
        
        // The alert row is added before any recipient row reads its ALERTID.
        alertDo.addRow ( alertRow );
        
        List recptUsers = alertDetails.getRecptUsers();
        // In a personal account, the user list given by the caller is replaced with the current
        // user alone. Combined with the role, owner and creator rows being skipped below, such an
        // alert reaches only the account holder plus any Text addresses.
        if ( SecurityUtil.isPersonalAccount() )
        {
            recptUsers = new ArrayList();
            
            recptUsers.add ( AuthUtil.getUserCredential().getUserId() );
        }
        
        for ( int i = 0; i < recptUsers.size(); i++ )
        {
            Long userId = (Long)recptUsers.get(i);
            
            Row recptRow = new Row ( "CrmAlertRecpts" );
            // ALERTID is never set on alertRow in this method. Each recipient row copies whatever
            // value the added row holds at this point, and the stored id is read back only after
            // add.
            recptRow.set ( "ALERTID" , alertRow.get("ALERTID") );
            recptRow.set ( "RECPTID" , userId );
            recptRow.set ( "RECPTTYPE" , "User" );
            recptRow.set ( "EMAIL" , "" );
            
            alertDo.addRow ( recptRow );
        }
        
        if ( !SecurityUtil.isPersonalAccount() )
        {
            List recptRoles = alertDetails.getRecptRoles();
            
            for ( int i = 0; i < recptRoles.size(); i++ )
            {
                Long roleId = (Long)recptRoles.get(i);
                
                Row recptRow = new Row ( "CrmAlertRecpts" );
                recptRow.set ( "ALERTID" , alertRow.get("ALERTID") );
                recptRow.set ( "RECPTID" , roleId );
                recptRow.set ( "RECPTTYPE" , "Role" );
                recptRow.set ( "EMAIL" , "" );
                
                alertDo.addRow ( recptRow );
            }
            
            if ( alertDetails.isNotifyOwner() )
            {
                Row recptRow = new Row ("CrmAlertRecpts" );
                recptRow.set ("ALERTID", alertRow.get("ALERTID" ) );
                recptRow.set ("RECPTTYPE", "Owner" );
                alertDo.addRow ( recptRow );
            }
            
            if ( alertDetails.isNotifyCreator() )
            {
                Row recptRow = new Row ("CrmAlertRecpts" );
                recptRow.set ("ALERTID", alertRow.get("ALERTID" ) );
                recptRow.set ("RECPTTYPE", "Creator" );
                alertDo.addRow ( recptRow );
            }
        }
        
        String otherEmails = alertDetails.getOtherEMails();
        
        // Addresses are split and trimmed the same way as in updateAlert, so getAlertDetails can
        // join them back into an equivalent string.
        if ( otherEmails != null && otherEmails.trim().length() != 0 )
        {
            StringTokenizer tokenizer = new StringTokenizer ( otherEmails , ",");
            
            while ( tokenizer.hasMoreTokens() )
            {
                String token = tokenizer.nextToken();
                
                Row recptRow = new Row ( "CrmAlertRecpts" );
                recptRow.set ( "ALERTID" , alertRow.get("ALERTID") );
                recptRow.set ( "EMAIL" , token.trim() );
                recptRow.set ( "RECPTTYPE" , "Text" );
                
                alertDo.addRow ( recptRow );
            }
        }
        
        // A CrmWorkFlowRel row tying the alert to a rule is written only when a rule id is given.
        // Without one, the alert is stored with no rule link.
        if ( alertDetails.getRuleId() != null )
        {
            Row wfRel = new Row ("CrmWorkFlowRel");
            
            wfRel.set ( "RULEID", alertDetails.getRuleId() );
            wfRel.set ( "ALERTID", alertRow.get("ALERTID") );
            
            alertDo.addRow ( wfRel );
        }
        
        // add returns a DataObject, and the id is read from that returned object rather than from
        // the local alertRow.
        alertDo = PersistenceCacheUtil.getNonCachePersistenceHandle().add ( alertDo );
        
        Row addedRow = alertDo.getFirstRow ("CrmWorkFlowAlert");
        
        return (Long)addedRow.get("ALERTID");        
    }
    
    /**
     * Returns every alert, with no criteria, as {description, template name, id, category} arrays
     * in the order the DataObject yields them.
     */
    public static List getAllAlerts() throws Exception
    {
        SelectQuery qry = new SelectQueryImpl ( new Table ("CrmWorkFlowAlert" ));
        
        qry.addSelectColumn ( new Column ( null, "*" ) );
        
        Join join = new Join ( "CrmWorkFlowAlert" , "CrmAlertRecpts", new String[] { "ALERTID" } , new String[] { "ALERTID" } , 1 );
        qry.addJoin ( join );
        
        join = new Join ( "CrmWorkFlowAlert" , "CrmEmailTemplate", new String[] { "EMAILTEMPLATEID" } , new String[] { "EMAILTEMPLATEID" } , 1 );
        qry.addJoin ( join );
        
        DataObject alertDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get ( qry );
        
        Iterator alerts = alertDo.getRows ("CrmWorkFlowAlert");
        
        List alertList = new ArrayList();
        
        while ( alerts != null && alerts.hasNext() )
        {
            Row alert = (Row)alerts.next();
            
            Long id = (Long)alert.get("ALERTID");
            String desc = (String)alert.get("DESCRIPTION");
            Integer category = (Integer)alert.get("CATEGORY");
            Long emailTemplateId = (Long)alert.get("EMAILTEMPLATEID");
            
            // The template row is looked up from the alert row itself. Each alert needs a matching
            // CrmEmailTemplate row, because NAME is read from the result with no null check.
            Row emailTempRow = alertDo.getFirstRow ( "CrmEmailTemplate" , alert );
            String emailTempName = (String)emailTempRow.get("NAME");
            
            // Callers read these arrays by position, and getAssociatedAlerts and
            // getAlertsRelatedToRule use the same layout.
            alertList.add ( new Object[] { desc , emailTempName , id , category } );
        }
        
        return alertList;
    }
    
    /**
     * Runs two queries. The first collects the ids of alerts linked to ruleId through
     * CrmWorkFlowRel. The second loads those alerts, keeping only those whose email template's
     * RECORDTYPE equals ruleType.
     */
    public static List getAssociatedAlerts ( Long ruleId  , String ruleType ) throws Exception
    {
        SelectQuery alertQry = new SelectQueryImpl ( new Table ("CrmWorkFlowAlert" ));
        alertQry.addSelectColumn ( new Column ( null , "*" ));
        
        Join join = new Join ( "CrmWorkFlowAlert" , "CrmWorkFlowRel" , new String[]{"ALERTID"} , new String[]{"ALERTID"} , 1 );
        alertQry.addJoin ( join );
        
        Criteria cr = new Criteria ( new Column ( "CrmWorkFlowRel" , "RULEID" ) , ruleId , 0 );
        alertQry.setCriteria ( cr );
        
        DataObject alertRelDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get ( alertQry );
        
        Iterator alertRel = alertRelDo.getRows ("CrmWorkFlowAlert");
        
        List alertRelList = new ArrayList();
        
        while ( alertRel != null && alertRel.hasNext() )
        {
            Row alertRow = (Row)alertRel.next();
            Long alertId = (Long)alertRow.get("ALERTID");
            
            alertRelList.add ( alertId );
        }
        
        // The collected ids are turned into a Long[] so they can be the value of the IN criteria
        // below.
        Long[] alertIds = new Long[alertRelList.size()];
        
        alertIds = (Long[])alertRelList.toArray ( alertIds );
        
        SelectQuery qry = new SelectQueryImpl ( new Table ("CrmWorkFlowAlert" ));
        
        qry.addSelectColumn ( new Column ( null, "*" ) );
        
        Criteria crt = new Criteria ( new Column ("CrmWorkFlowAlert", "ALERTID" ), alertIds, QueryConstants.IN );
        
        join = new Join ( "CrmWorkFlowAlert" , "CrmAlertRecpts", new String[] { "ALERTID" } , new String[] { "ALERTID" } , 1 );
        qry.addJoin ( join );
        
        join = new Join ( "CrmWorkFlowAlert" , "CrmEmailTemplate", new String[] { "EMAILTEMPLATEID" } , new String[] { "EMAILTEMPLATEID" } , 1 );
        qry.addJoin ( join );
        
        // The record-type filter is applied to the joined CrmEmailTemplate table, so it narrows by
        // template, not by anything stored on the alert row.
        crt = crt.and ( new Criteria ( new Column ( "CrmEmailTemplate" , "RECORDTYPE" ) , ruleType , 0 ) );
        
        qry.setCriteria ( crt );
        
        DataObject alertDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get ( qry );
        
        Iterator alerts = alertDo.getRows ("CrmWorkFlowAlert");
        
        List alertList = new ArrayList();
        
        while ( alerts != null && alerts.hasNext() )
        {
            Row alert = (Row)alerts.next();
            
            Long id = (Long)alert.get("ALERTID");
            String desc = (String)alert.get("DESCRIPTION");
            // Here category comes from CrmWorkFlowAlert, whereas getAlertsRelatedToRule takes it
            // from the CrmWorkFlowRel row.
            Integer category = (Integer)alert.get("CATEGORY");
            Long emailTemplateId = (Long)alert.get("EMAILTEMPLATEID");
            
            Row emailTempRow = alertDo.getFirstRow ( "CrmEmailTemplate" , alert );
            String emailTempName = (String)emailTempRow.get("NAME");
            
            alertList.add ( new Object[] { desc , emailTempName , id , category } );
        }
        
        return alertList;
    }
    
    /**
     * Starts from the CrmWorkFlowRel rows for the rule and walks to the alert and its template,
     * giving one array per link row in the same four-value layout as the other list methods.
     */
    public static List getAlertsRelatedToRule ( Long ruleId ) throws Exception
    {
        SelectQuery qry = new SelectQueryImpl ( new Table ("CrmWorkFlowRel") );
        
        qry.addSelectColumn ( new Column ( null , "*" ) );
        
        Criteria crt = new Criteria ( new Column ( "CrmWorkFlowRel" , "RULEID" ) , ruleId , 0 );
        qry.setCriteria ( crt );
        
        Join join = new Join ( "CrmWorkFlowRel" , "CrmWorkFlowAlert" , new String[] { "ALERTID" } , new String[] { "ALERTID" } , 1 );
        qry.addJoin ( join );
        
        join = new Join ( "CrmWorkFlowAlert" , "CrmEmailTemplate" , new String[] { "EMAILTEMPLATEID" } , new String[]{ "EMAILTEMPLATEID" } , 1 );
        qry.addJoin ( join );
        
        DataObject alertDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get ( qry );
        
        Iterator relRows = alertDo.getRows ("CrmWorkFlowRel");
        
        List alertList = new ArrayList();
        
        while ( relRows != null && relRows.hasNext() )
        {
            Row relRow = (Row)relRows.next();
            
            // Category is read from the link row, so the same alert can carry a different category
            // under each rule it is linked to.
            Integer category = (Integer)relRow.get("CATEGORY");
            
            // The alert is reached from the link row through the join on ALERTID, and its template
            // from the alert through EMAILTEMPLATEID. Both are read without a null check.
            Row alert = alertDo.getFirstRow ( "CrmWorkFlowAlert" , relRow );
            Long id = (Long)alert.get("ALERTID");
            String desc = (String)alert.get("DESCRIPTION");
            Long emailTemplateId = (Long)alert.get("EMAILTEMPLATEID");
            
            Row emailTempRow = alertDo.getFirstRow ( "CrmEmailTemplate" , alert );
            String emailTempName = (String)emailTempRow.get("NAME");
            
            alertList.add ( new Object[] { desc , emailTempName , id  , category } );
        }
        
        return alertList;
    }
    
    public static void deleteAlert ( Long alertId ) throws Exception
    {
        // Deletes by criteria alone, without loading the alert first.
        Criteria crt = new Criteria ( new Column ( "CrmWorkFlowAlert" , "ALERTID" ) , alertId , 0 );
        
        PersistenceCacheUtil.getNonCachePersistenceHandle().delete ( crt );
    }
    
    /**
     * Rebuilds an AlertDetails from the stored rows: alert fields, template name, user and role
     * ids with display names, owner and creator flags, and the Text addresses joined into one
     * string. It is the reverse of the encoding used by createAlert and updateAlert.
     */
    public static AlertDetails getAlertDetails ( Long alertId ) throws Exception
    {
        SelectQuery qry = new SelectQueryImpl ( new Table ("CrmWorkFlowAlert" ));
        qry.addSelectColumn ( new Column ( null , "*" ) );
        
        Criteria crt = new Criteria ( new Column ("CrmWorkFlowAlert", "ALERTID" ), alertId, 0 );
        
        qry.setCriteria ( crt );
        
        Join join = new Join ( "CrmWorkFlowAlert" , "CrmAlertRecpts", new String[] { "ALERTID" } , new String[] { "ALERTID" } , 1 );
        qry.addJoin ( join );
        
        // RECPTID is joined to both AaaUser.USER_ID and AaaRole.ROLE_ID, and RECPTTYPE below
        // decides which of the two joined rows is read.
        join = new Join ( "CrmAlertRecpts" , "AaaUser", new String[] { "RECPTID" } , new String[] { "USER_ID" } , 1 );
        qry.addJoin ( join );
        
        join = new Join ( "CrmAlertRecpts" , "AaaRole", new String[] { "RECPTID" } , new String[] { "ROLE_ID" } , 1 );
        qry.addJoin ( join );
        
        join = new Join ( "CrmWorkFlowAlert" , "CrmEmailTemplate", new String[] { "EMAILTEMPLATEID" } , new String[] { "EMAILTEMPLATEID" } , 1 );
        qry.addJoin ( join );
        
        DataObject alertDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get ( qry );
        
        AlertDetails alertDetails = new AlertDetails();
        
        // The alert must exist, because its fields are read from this row with no null check.
        Row alert = alertDo.getFirstRow ("CrmWorkFlowAlert");
        
        alertDetails.setAlertId ( alertId );
        
        String desc = (String)alert.get("DESCRIPTION");
        alertDetails.setAlertDescription ( desc );
        
        Integer category = (Integer)alert.get("CATEGORY");
        alertDetails.setCategory ( category );
        
        Long emailTemplateId = (Long)alert.get("EMAILTEMPLATEID");
        
        alertDetails.setEmailTemplateId ( emailTemplateId );
        
        Row emailTempRow = alertDo.getFirstRow ( "CrmEmailTemplate" , alert );
        String emailTempName = (String)emailTempRow.get("NAME");
        
        alertDetails.setEmailTemplateName ( emailTempName );
        
        Iterator recpts = alertDo.getRows("CrmAlertRecpts" , alert );
        
        // This stays null when there are no Text rows, so the caller gets null rather than an
        // empty string.
        String otherEmails = null;
        
        while ( recpts != null && recpts.hasNext() )
        {
            Row recpt = (Row)recpts.next();
            
            String type =  (String)recpt.get("RECPTTYPE");
            
            // RECPTTYPE must be non-null on every recipient row, since equals is called on it.
            // Both write methods always set it. Types other than the five handled here are
            // ignored.
            if ( type.equals ("Text") )
            {
                String email = (String)recpt.get("EMAIL");
                
                if ( otherEmails == null )
                {
                    otherEmails = email;
                }
                else
                {
                    otherEmails = otherEmails + ", " + email;
                }
            }
            else if ( type.equals("User")  )
            {
                Long id = (Long)recpt.get("RECPTID");
                
                alertDetails.addRecptUser ( id );
                
                Row userRow = alertDo.getFirstRow ( "AaaUser" , recpt );
                
                // Each non-null name part is followed by a space, so the result keeps a trailing
                // space. FIRST_NAME "Ann", no middle name and LAST_NAME "Lee" give "Ann Lee ", and
                // a user with all three null gives "".
                StringBuffer nameSb = new StringBuffer();
                
                if ( userRow.get("FIRST_NAME") != null )
                {
                    nameSb.append(userRow.get("FIRST_NAME")).append(" ");
                }
                
                if ( userRow.get("MIDDLE_NAME") != null )
                {
                    nameSb.append(userRow.get("MIDDLE_NAME")).append(" ");
                }
                
                if ( userRow.get("LAST_NAME")!= null )
                {
                    nameSb.append(userRow.get("LAST_NAME")).append(" ");
                }
                
                // The name is added right after addRecptUser for the same recipient row, which
                // keeps ids and names in step.
                alertDetails.addRecptUserName ( nameSb.toString() );
            }
            else if ( type.equals("Role") )
            {
                Long id = (Long)recpt.get("RECPTID");
                
                alertDetails.addRecptRole ( id );
                
                Row roleRow = alertDo.getFirstRow ( "AaaRole" , recpt );
                
                // The role's display name is taken from AaaRole.DESCRIPTION.
                String roleName = (String)roleRow.get("DESCRIPTION");
                
                alertDetails.addRecptRoleName ( roleName );
            }
            else if ( type.equals("Owner") )
            {
                // Owner and Creator rows have no data of their own, so finding one just turns on
                // the matching flag.
                alertDetails.setNotifyOwner ( true );
            }
            else if ( type.equals("Creator") )
                alertDetails.setNotifyCreator ( true );
        }
        
        alertDetails.setOtherEMails ( otherEmails );
        
        return alertDetails;
    }
}
