/*
 * Enforces per-license user limits and keeps user status rows and the CrmLicenseKey table in step
 * with the license. Limits come either from the org's CrmLicenseKey row in SAS mode or from the
 * Wield module properties otherwise, and a limit of 0 means no check is made. The current org is
 * resolved from the logged-in user's login name. Methods that change AaaUserStatus rows collect
 * each changed user ID in a LinkedHashMap, write the DataObject, then pass both to
 * statusNotificationMail. controlLicenseInService ties these together by reading the stored key,
 * trimming active users and, on expiry, rewriting the key to type "F". Order history methods read
 * and write CrmLicenseOrderHistory rows with their bill and ship address rows.
 */
package com.adventnet.crm.security.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authorization.util.AuthorizationUtil;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.CustomViewUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.TransactionLockUtil;
import com.adventnet.crm.reports.util.MailReport;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;

import javax.mail.SendFailedException;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

/**
 * The JavaBean <code>LicenseUtil</code> includes all the methods to achieve
 * the license functionalities such as to check the license type, to activte
 * and deactivate the users based on the license, to update the user 
 * details, to change the edition of the product if subscription expires 
 * to free edition etc.
 *
 */

public class LicenseUtil
{
	/**
	 * Public and non-final, so any caller can change this value at run time for the whole JVM.
	 */
	public static long FreeUsersLimit = 3;
	
	/**
	 * Read by both sendLicenseRequestMail and updateOrgLicenseDetails, so the mailed amount and
	 * the stored AMOUNT stay equal; e.g. 5 added users give 5 * 144 = 720. Being non-final, a
	 * change here alters both at once.
	 */
	public static long AmountPerUser = 144;  // amount charged per additional user
	
	/**
	 * This method checks if the current user can be added in the database 
	 * licensewise.
	 *
	 */
	public static void checkLicenseType() throws Exception
	{
		// Both counts are looked up fresh on every call, with no caching between calls.
		long existingUserCount = getExistingUserCount();
		long allowedUsersCount = getAllowedUserCount();
		// An allowed count of 0 skips the check, whether the license is unlimited or the lookup
		// failed. The test is >= because it runs before the new user is added: with 5 allowed and
		// 5 existing, a sixth user is refused.
		if(allowedUsersCount > 0 && existingUserCount >= allowedUsersCount)
		{
			throw new LicenseLimitExceedsException();
		}
	}

	/**
     * This method retrieves the count of user present in the database.
	 *
     */
	private static long getExistingUserCount()
	{
        // Counts every AaaOrgUser row of the caller's org, whatever its status, so disabled users
        // also use up license slots here.
        long existingUserCount = 0;
        try
        {
			// Needs a logged-in credential; without one the call fails and the catch below returns
			// the count reached so far, normally 0.
			Long orgId = PersistenceCacheUtil.getCompanyId(AuthUtil.getUserCredential().getLoginName());
            Criteria cr = new Criteria(new Column("AaaOrgUser" ,"ORG_ID"),(Object)orgId,QueryConstants.EQUAL);
            DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("AaaOrgUser",cr);
            // containsTable is false when the org has no rows, so the count stays 0.
            if( dObj.containsTable("AaaOrgUser") )
            {
                // Rows are only counted here; each one is skipped over without being read.
                Iterator it = dObj.getRows("AaaOrgUser");
                while(it.hasNext())
                {
                    existingUserCount++;
                    it.next();
                }
            }
        }
        catch(Exception e)
        {
            // Errors are printed, not rethrown, so checkLicenseType sees a low count and lets the
            // add go ahead.
            e.printStackTrace();
        }
        return existingUserCount;
	}

	/**
	 * This method retrieves all the active users present in the 
	 * database.
	 *
	 */
	private static long getActiveUserCount()
	{
		// Unlike getExistingUserCount, this counts only users whose status is ACTIVE, for the
		// activation check in userEditActivationControl.
		long activeUserCount = 0;
		try
		{
			Long orgId = PersistenceCacheUtil.getCompanyId(AuthUtil.getUserCredential().getLoginName());
			SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
			// Both joins are inner joins, so a user without an org link or a status row is never
			// counted.
			sq.addJoin(new Join("AaaUser","AaaOrgUser",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
			sq.addJoin(new Join("AaaUser","AaaUserStatus",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
			Criteria cr = new Criteria(new Column("AaaOrgUser","ORG_ID"),(Object)orgId,QueryConstants.EQUAL);
	    	// The org filter and the ACTIVE filter are combined with AND, so both must hold for a
	    	// row to be counted.
	    	cr = cr.and(new Criteria(new Column("AaaUserStatus","STATUS"),(Object)"ACTIVE",QueryConstants.EQUAL));
			sq.setCriteria(cr);
			// Selecting all columns lets the DataObject hold AaaUser rows for the loop below to
			// count.
			sq.addSelectColumn(new Column(null,"*"));
			DataObject activeObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            if(!activeObj.isEmpty())
            {
				Iterator it = activeObj.getRows("AaaUser");
				while(it.hasNext())
				{
					it.next();
					activeUserCount++;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return activeUserCount;
	}

	/**
	 * This method finds the number of users allowed by the current license
	 * it also checks for the license key whether the license is available.
	 *
	 */
	public static long getAllowedUserCount()
	{
		// A result of 0 tells every caller in this class to skip the limit check.
		long allowedUsersCount = 0;
		try
		{
                        String service = System.getProperty("service");
                        // SAS mode is taken from either SecurityUtil.getMode or the "service"
                        // system property; if either says SAS, the limit is read from the
                        // database.
                        if( SecurityUtil.getMode().equals("SAS") || (service!= null && service.equals("SAS")) )
                        {       
                                Long orgId = PersistenceCacheUtil.getCompanyId(AuthUtil.getUserCredential().getLoginName());
                                Criteria cr = new Criteria(new Column("CrmLicenseKey","ORG_ID"),(Object)orgId,QueryConstants.EQUAL);
                                DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmLicenseKey",cr);
                                if( dObj.containsTable("CrmLicenseKey") )
                                {
                                        // Only the first CrmLicenseKey value for the org is used.
                                        // A null NO_OF_USERS makes longValue throw, and the catch
                                        // then returns 0.
                                        Long Count = (Long)dObj.getFirstValue("CrmLicenseKey","NO_OF_USERS");
                                        allowedUsersCount = Count.longValue();
                                }
                        }
                        else
                        {
                                Wield wield = Wield.getInstance();
                                // Validates the license under the server.dir install and its lib
                                // folder before the user type and module properties are read from
                                // the same Wield instance.
                                wield.validateInvoke("ZohoCRM", System.getProperty("server.dir"), false, "lib", true);
				String type = wield.getUserType();
				Properties prop = wield.getModuleProperties("Users");
				String allowedUsers = prop.getProperty("NoOfUsers");
				// A limit is applied only for user types "F" or "R" with a NoOfUsers value other
				// than UNLIMITED; any other type gives 0.
				if( (type != null && (type.equals("F") || type.equals("R"))) && (allowedUsers != null && !allowedUsers.equals("UNLIMITED")))
				{
					// A non-numeric NoOfUsers value throws NumberFormatException, which the catch
					// below turns into a result of 0.
					allowedUsersCount = new Long(allowedUsers).longValue();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return allowedUsersCount;
	}

	/**
	 * This method populates the initial license key table to map 
	 * the user with the license
	 *
	 */
	public static void populateLicenseKeyTable(Long Org_Id)
	{
		try
		{
                        // Loads every CrmLicenseKey row with no filter, so every row in the table
                        // is stamped with the given org.
                        DataObject licenseObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmLicenseKey", (Criteria)null);
                        Iterator licenseIter = licenseObj.getRows("CrmLicenseKey");
                        // getRows may return null when the table is absent; the loop then does
                        // nothing and the update below writes nothing new.
                        while(licenseIter != null && licenseIter.hasNext())
                        {
                                Row licenseRow = (Row)licenseIter.next();
				licenseRow.set("ORG_ID",Org_Id);
                                licenseObj.updateRow(licenseRow);
                        }
                        // All changed rows are written back in one update call after the loop.
                        PersistenceCacheUtil.getNonCachePersistenceHandle().update(licenseObj);
		}
		catch(Exception e)
                {
                        e.printStackTrace();
                }
        }

	/**
	 * This method sends license request mail to the vendor if user tries to 
	 * add more number of users with existing FFE.
	 *
	 * @param licenseForm the object which contains the contact information
	 * @param orderId the order id generated for the current license request
	 */
	public static void sendLicenseRequestMail(Details licenseForm,Long orderId)
	{
		try
		{
			new MailReport(CommonDBService.getSmtpServerName());
	    	// The mail is sent from the requester's login name to the vendor address chosen by
	    	// getToMailAddress.
	    	String fromAddress = licenseForm.getLoginName();
			String toAddress = getToMailAddress();
			String subject = "License Request For Additional Users";
			String logoFile = System.getProperty("server.dir") +  File.separator + "webapps" + File.separator + "crm" + File.separator + "images/loginlogo.gif";
			// This is a JVM-wide system property; each mail method in this class sets the same
			// value before sending.
			System.setProperty("logo.file",logoFile);
			
			// For example, 3 added users give 3 * 144 = 432, stored as the string "432". A null
			// user count throws here, and no mail is sent.
			String amount = (((licenseForm.getAddUsersCount().longValue())*(AmountPerUser))+"");
			Timestamp currentTime = new Timestamp(System.currentTimeMillis());
			String orderedDate = currentTime.toString();
			Properties props = new Properties();
			// Each key is a backslash, a $ and a placeholder name, and every mail method here uses
			// this form. Properties rejects null values with NullPointerException, so any null
			// form field ends the method before the mail is sent.
			props.setProperty("\\$OrderId",orderId+"");
			props.setProperty("\\$UserCount",licenseForm.getAddUsersCount()+"");
			props.setProperty("\\$OrderDate",orderedDate);
			props.setProperty("\\$OrderAmount",amount);
			props.setProperty("\\$PaymentMode",licenseForm.getPaymentMode());
			props.setProperty("\\$Organization",licenseForm.getOrganizationName());
			props.setProperty("\\$LoginId",licenseForm.getLoginName());
			// Plain string concatenation, so a null first or last name shows up as the text
			// "null".
			props.setProperty("\\$Name",licenseForm.getFirstName()+" "+licenseForm.getLastName());
			props.setProperty("\\$Phone",licenseForm.getPhone());
			props.setProperty("\\$Mobile",licenseForm.getMobile());
			props.setProperty("\\$Fax",licenseForm.getFax());
			props.setProperty("\\$Email",licenseForm.getEmail());
			props.setProperty("\\$Website",licenseForm.getUrl());
			props.setProperty("\\$Billing_street",licenseForm.getStreet());
			props.setProperty("\\$Billing_city",licenseForm.getCity());
			props.setProperty("\\$Billing_state",licenseForm.getState());
			props.setProperty("\\$Billing_country",licenseForm.getCountry());
			props.setProperty("\\$Billing_zipcode",licenseForm.getZip());
			props.setProperty("\\$Shipping_street",licenseForm.getShipping_street());
			props.setProperty("\\$Shipping_city",licenseForm.getShipping_city());
			props.setProperty("\\$Shipping_state",licenseForm.getShipping_state());
			props.setProperty("\\$Shipping_country",licenseForm.getShipping_country());
			props.setProperty("\\$Shipping_zipcode",licenseForm.getShipping_zipcode());
			String template = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "crm" + File.separator + "html/LicenseRequest.html";
			// The template is read from the html folder of the crm web app under server.dir.
			SecurityUtil.sendLoginConfirmation( subject , template ,fromAddress , toAddress , props);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * This method returns the vendor mail id based on the mode (SAS mode):
	 * the on-demand address if the mode is SAS, otherwise the license address.
	 */
	public static String getToMailAddress()
	{
		String toAddress = null;
		try
		{
			// Only SecurityUtil.getMode is checked here, unlike getAllowedUserCount, which also
			// reads the "service" system property.
			if(SecurityUtil.getMode().equals("SAS"))
			{
				toAddress = "ondemand@vendor.example";
			}
			else
			{
				toAddress = "licensing@vendor.example";
			}
		}
		catch(Exception e)
		{
			// If getMode throws, the error is printed and null is returned as the address.
			e.printStackTrace();
		}
		return toAddress;
	}

	/**
	 * This method is to convert the user edition of application to FFE
	 * upon expires the user license &  subscription.
	 *
	 */
	public static void convert2FreeEdition(long FreeUserCount)
	{
		// Counts status rows, not active users, so inactive rows also take up free slots.
		int userCount = 0;
		try
		{
                        SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
                        // There is no org filter, so users of every org in the table are counted
                        // together.
                        sq.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{ "USER_ID" },new String [] { "USER_ID" },Join.LEFT_JOIN));
                        Join join = new Join("AaaUser", "AaaUserContactInfo", new String[]{ "USER_ID" },new String [] { "USER_ID" },Join.LEFT_JOIN);
                        sq.addJoin(join);
                        join = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{ "CONTACTINFO_ID" },new String [] { "CONTACTINFO_ID" },Join.LEFT_JOIN);
                        sq.addJoin(join);
                        sq.addSelectColumn(new Column(null, "*"));
                        // Ascending USER_ID order is requested so the count walks from the lowest
                        // user IDs up.
                        sq.addSortColumn(new SortColumn("AaaUser","USER_ID",true));
						DataObject userObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
                        if(!userObj.isEmpty())
                        {
							LinkedHashMap statusIdMap = new LinkedHashMap();
							// The walk runs over AaaUserStatus rows as the DataObject returns
							// them. For example, with FreeUserCount 3 and five rows, rows four and
							// five are disabled.
							Iterator it = userObj.getRows("AaaUserStatus");
                            while(it.hasNext())
                            {
								Row row = (Row)it.next();
								userCount++;
                                // Rows beyond the free count are always set to DISABLED, but only
                                // those that were ACTIVE go into the map, so only real changes get
                                // a mail.
                                if(userCount > FreeUserCount )
                                {
									String status = (String)row.get("STATUS");
									if(status != null && status.equals("ACTIVE"))
									{
										statusIdMap.put(row.get("USER_ID"),"DISABLED");
									}
									row.set("STATUS","DISABLED");
								}
								// updateRow is called for every row, including those that did not
								// change.
								userObj.updateRow(row);
                            }
							// The update is written before the mails, and statusNotificationMail
							// picks each template from the row's current STATUS.
							PersistenceCacheUtil.getNonCachePersistenceHandle().update(userObj);
							if(!statusIdMap.isEmpty())
							{
								statusNotificationMail(userObj,statusIdMap);
							}
                        }
                }
                catch(Exception e)
                {	
					e.printStackTrace();
                }
	}

	/**
	 * This method disables the active users beyond the allowed limit,
	 * keeping the admin role user active.
	 *
	 * @param allowedUsersLimit
	 */
	public static void controlLicenseUsers(long allowedUsersLimit) throws Exception
	{
			// Counts ACTIVE rows seen so far, including rows this loop has just disabled, and
			// decides which users stay within the limit.
			int userCount = 0;
	    	boolean isTransacted = false;
		TransactionManager transactionManager = null;
			try
			{
					transactionManager = PersistenceCacheUtil.getTransactionManager();
	        		// A transaction is started only when none is active, and isTransacted records
	        		// that so that only this method's own transaction is committed below.
	        		if( transactionManager.getStatus() == Status.STATUS_NO_TRANSACTION)
	    	    	{
						transactionManager.begin();
	        		    isTransacted = true;
	        		}
	        		
					//to lock the transaction table and get the lock for deactivating users
					TransactionLockUtil.getLock("DEACTIVATEUSERS");
					
					// Joins each user through login, account and authorized role to the role row,
					// so the role name can be read for each user.
					SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
					sq.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{ "USER_ID" },new String [] { "USER_ID" },Join.LEFT_JOIN));
					Join join = new Join("AaaUser", "AaaUserContactInfo", new String[]{ "USER_ID" },new String [] { "USER_ID" },Join.LEFT_JOIN);
					sq.addJoin(join);
					join = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{ "CONTACTINFO_ID" },new String [] { "CONTACTINFO_ID" },Join.LEFT_JOIN);
					sq.addJoin(join);
					join = new Join("AaaUser","AaaLogin",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
					sq.addJoin(join);
					join = new Join("AaaLogin","AaaAccount",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},Join.LEFT_JOIN);
					sq.addJoin(join);
					join = new Join("AaaAccount","AaaAuthorizedRole",new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},Join.LEFT_JOIN);
					sq.addJoin(join);
					join = new Join("AaaAuthorizedRole","AaaRole",new String[]{"ROLE_ID"},new String[]{"ROLE_ID"},Join.LEFT_JOIN);
					sq.addJoin(join);
					// Only accounts and roles whose service IDs match the two named services are
					// kept; there is no org filter.
					Criteria crt = new Criteria(new Column("AaaAccount","SERVICE_ID"),(Object)AuthorizationUtil.getServiceId("AdventNetCRMSFA"),QueryConstants.EQUAL);
					crt = crt.and(new Criteria(new Column("AaaRole","SERVICE_ID"),(Object)AuthorizationUtil.getServiceId("AllowAllAAA"),QueryConstants.EQUAL));
					sq.setCriteria(crt);
					sq.addSelectColumn(new Column(null, "*"));
					// Users are walked in ascending USER_ID order, so lower IDs are kept active
					// first.
					sq.addSortColumn(new SortColumn("AaaUser","USER_ID",true));
					DataObject userObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
					if(!userObj.isEmpty())
					{
							// Becomes true once an ACTIVE user with the admin role name has been
							// seen. Until then, one slot under the limit is held back for that
							// user.
							boolean isAdminRole = false;
							LinkedHashMap statusIdMap = new LinkedHashMap();
							Iterator it = userObj.getRows("AaaUser");
							while(it.hasNext())
							{
									Row userRow = (Row)it.next();
									Row statusRow = userObj.getRow("AaaUserStatus",userRow);
									String status = (String)statusRow.get("STATUS");
									
									// Get the role name of the user
									Row loginRow = userObj.getRow("AaaLogin",userRow);
									Row accRow = userObj.getRow("AaaAccount",loginRow);
									Row authRoleRow = userObj.getRow("AaaAuthorizedRole",accRow);
									Row role = userObj.getRow("AaaRole",authRoleRow);
									String userRoleName = (String)role.get("NAME");
									if(status != null && status.equals("ACTIVE"))
									{
										userCount++;
									}
									// After the admin has been seen, every row past the limit is
									// disabled. Trace with limit 3 and users A, B, C, Admin, D,
									// all ACTIVE: A (count 1) and B (count 2) stay. C (count 3 >
									// 2) is disabled. Admin (count 4) stays and sets the flag. D
									// (count 5 > 3) is disabled, leaving A, B and Admin active.
									if( userCount > allowedUsersLimit && isAdminRole == true ) // just to restrict activate the admin role user.
									{
											if(status != null && status.equals("ACTIVE"))
											{
												statusIdMap.put(statusRow.get("USER_ID"),"DISABLED");
											}
											// The row is set to DISABLED even when it was not
											// ACTIVE, but only a change from ACTIVE is mailed.
											statusRow.set("STATUS","DISABLED");
									}
									else
									{	
										if( status != null && status.equals("ACTIVE"))
											{
												if(userRoleName != null && userRoleName.equals("AdventNetCRMSFAAdmin"))
												{
														isAdminRole = true;
												}
											else if(isAdminRole == false && userCount > (allowedUsersLimit-1))
											{
													statusIdMap.put(statusRow.get("USER_ID"),"DISABLED");
													statusRow.set("STATUS","DISABLED");
											}
										}
									}
									userObj.updateRow(statusRow);
							}
						// The update is written first, then the commit (only if this method began
						// the transaction), then the mails, so mail goes out only after the write
						// succeeded.
						PersistenceCacheUtil.getNonCachePersistenceHandle().update(userObj);
							if(isTransacted)
						{
								transactionManager.commit();
						}
							if(!statusIdMap.isEmpty())
							{
									statusNotificationMail(userObj,statusIdMap);
							}
					}
		}
			catch( Exception e )
			{
					// The exception is printed, not rethrown, so callers such as
					// controlLicenseInService return normally.
					transactionManager.rollback();
					e.printStackTrace();
			}
	}

/**
	 * This method is to activate the users from the user permission
	 * screnn by the admin user
	 *
	 */
	public static void activateUsers(HttpServletRequest request) throws LicenseLimitExceedsException, Exception
	{
                // Counts every checked user, including users who were already active, and compares
                // that total with the limit.
                long activatedCount = 0;
				long allowedUsersCount = getAllowedUserCount();
                Long orgId = PersistenceCacheUtil.getCompanyId(AuthUtil.getUserCredential().getLoginName());
                SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
                sq.addJoin(new Join("AaaUser","AaaOrgUser",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
                sq.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{ "USER_ID" },new String [] { "USER_ID" },Join.LEFT_JOIN));
                Join join = new Join("AaaUser", "AaaUserContactInfo", new String[]{ "USER_ID" },new String [] { "USER_ID" },Join.LEFT_JOIN);
                sq.addJoin(join);
                join = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{ "CONTACTINFO_ID" },new String [] { "CONTACTINFO_ID" },Join.LEFT_JOIN);
                sq.addJoin(join);
                // Limited to users of the caller's org. Each user needs a request parameter named
                // "user_" plus the USER_ID.
                sq.setCriteria(new Criteria(new Column("AaaOrgUser","ORG_ID"),(Object)orgId,QueryConstants.EQUAL));
                sq.addSelectColumn(new Column(null, "*"));
                DataObject userObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
                if(!userObj.isEmpty())
                {
                        LinkedHashMap statusIdMap = new LinkedHashMap();
						Iterator it = userObj.getRows("AaaUserStatus");
                        while(it.hasNext())
                        {		
								Row row = (Row)it.next();
                                Long userId = (Long)row.get("USER_ID");
                                // Only the value "on" activates a user; a missing or other value
                                // disables them. So the form must send every user who should stay
                                // active.
                                String value = request.getParameter("user_" + userId.toString());
								String status = (String)row.get("STATUS");
								if(value != null && value.equals("on"))
                                {
									// Only real changes are recorded, DISABLED to ACTIVE or ACTIVE
									// to DISABLED; a row with a null status that becomes ACTIVE
									// gets no mail.
									if(status != null && status.equals("DISABLED"))
									{
										statusIdMap.put(userId,"ACTIVE");
									}
									row.set("STATUS","ACTIVE");
									activatedCount++;
								}
                                else
                                {
									if(status != null && status.equals("ACTIVE"))
									{
										statusIdMap.put(userId,"DISABLED");
									}
									row.set("STATUS","DISABLED");
								}
								userObj.updateRow(row);
                        }
                        // The check runs after the rows are changed in memory but before the
                        // update, so an overrun writes nothing and sends no mail. For example,
                        // with 5 allowed and 6 checked, the exception is thrown.
                        if(allowedUsersCount > 0 && activatedCount > allowedUsersCount)
                        {
                                throw new LicenseLimitExceedsException();
                        }
						// Nothing in this method catches exceptions, so database errors reach the
						// caller as they are.
						PersistenceCacheUtil.getNonCachePersistenceHandle().update(userObj);
						if(!statusIdMap.isEmpty())
						{
							statusNotificationMail(userObj,statusIdMap);
						}
                }
        }

	/**
	 * This method is to send activation and deactivation information about user to user.
	 *
	 */
	public static void statusNotificationMail(DataObject userObj,LinkedHashMap statusIdMap)
        {
			try
			{
				String logoFile = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "crm" + File.separator + "images/loginlogo.gif";
				System.setProperty("logo.file",logoFile);
				// Every user row is walked, but only users whose ID is a key in statusIdMap get a
				// mail.
				Iterator it = userObj.getRows("AaaUser");
				while(it.hasNext())
				{
					Row userRow = (Row)it.next();
					Row statusRow = userObj.getRow("AaaUserStatus",userRow);
					Long userId = (Long)statusRow.get("USER_ID");
					// The map value is only used to select users; the template choice below reads
					// the row's current STATUS, so callers must set the new status before calling.
					String userStatus = (String)statusIdMap.get(userId);
					if(userStatus != null)
					{
						String status = (String)statusRow.get("STATUS");
						Properties props = new Properties();
						// Builds the name piece by piece; e.g. first name "Ann", no middle name
						// and last name "Lee" give "Ann  Lee", with two spaces. All-null parts
						// give "", so the property is never null.
						String fullName=userRow.get("FIRST_NAME")==null?"":(String)userRow.get("FIRST_NAME")+" ";
						fullName=userRow.get("MIDDLE_NAME")==null?fullName:fullName+" "+(String)userRow.get("MIDDLE_NAME")+" ";
						fullName=userRow.get("LAST_NAME")==null?fullName:fullName+" "+(String)userRow.get("LAST_NAME");

						props.setProperty("\\$NAME",fullName);
						Row userContactRow = userObj.getRow("AaaUserContactInfo",userRow);
							Row contactRow = userObj.getRow("AaaContactInfo",userContactRow);
									String emailId = (String)contactRow.get("EMAILID");
									String fromAddress = "notifications@vendor.example";
								try
									{
											// DISABLED uses the deactivation template and ACTIVE
											// the reactivation one; any other status sends
											// nothing.
											if(status != null && status.equals("DISABLED"))
											{
												String template = System.getProperty("server.dir") +  File.separator + "webapps" + File.separator + "crm" + File.separator + "html/DeactivateUser.html";
												SecurityUtil.sendLoginConfirmation("Zoho CRM Account Deactivated" ,template ,fromAddress , emailId , props);
											}
											if(status != null && status.equals("ACTIVE"))
											{
												String template = System.getProperty("server.dir") +  File.separator + "webapps" + File.separator + "crm" + File.separator + "html/ReactivateUser.html";
												SecurityUtil.sendLoginConfirmation("Zoho CRM Account Reactivated" ,template ,fromAddress , emailId , props);
											}
									}
									catch(SendFailedException e)
								{
									e.printStackTrace();
								}
						}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

	/**
	 * Mails the primary contact returned by SecurityUtil.getPrimaryContact; nothing is sent when
	 * that is null. FreeUserCount is joined as text, so a null prints as "null".
	 */
	public static void expiryNotificationMail(String type,String ExpiryDate,long RemainingDays,Long FreeUserCount)
	{
		try
		{
			new MailReport(CommonDBService.getSmtpServerName());
			String contactId = SecurityUtil.getPrimaryContact();
			String fromAddress = "notifications@vendor.example";
			if(contactId != null)
			{
				String logoFile = System.getProperty("server.dir") +  File.separator + "webapps" + File.separator + "crm" + File.separator + "images/loginlogo.gif";
				System.setProperty("logo.file",logoFile);
				Properties props = new Properties();
				props.setProperty("\\$EditionType",type);
				props.setProperty("\\$ExpiryDate",ExpiryDate);
				props.setProperty("\\$RemainingDays",RemainingDays+"");
				props.setProperty("\\$FreeUserCount",FreeUserCount+"");
				String subject = "Zoho CRM Product License Expiry";
				String template = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "crm" + File.separator + "html/ExpiryNotification.html";
				SecurityUtil.sendLoginConfirmation( subject , template ,fromAddress , contactId , props);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * This method checks the stored license and controls the users
	 * and the edition accordingly.
	 * 
	 */
        public static void controlLicenseInService()
        {
                try
                {
                        // Reads CrmLicenseKey with no filter and uses only the first row's values.
                        DataObject keyObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmLicenseKey", (Criteria)null);
						if( keyObj.containsTable("CrmLicenseKey") )
                        {
                                String licenseType = (String)keyObj.getFirstValue("CrmLicenseKey","LICENSE_TYPE");
								long allowedUsersCount = ((Long)keyObj.getFirstValue("CrmLicenseKey","NO_OF_USERS")).longValue();
                                Long freeUsersCount = (Long)keyObj.getFirstValue("CrmLicenseKey","FREE_USERS");
								// Type "F" enforces the FREE_USERS count only; any other type is
								// treated as a subscription with NO_OF_USERS and an optional
								// expiry date.
								if(licenseType != null && licenseType.equals("F"))
                                {
                                        controlLicenseUsers(freeUsersCount.longValue());
                                }
                                else
                                {
									// This runs before the expiry check, so an expired license is
									// first trimmed to the paid count and then again to the free
									// count.
									controlLicenseUsers(allowedUsersCount);
									Timestamp ts = (Timestamp)keyObj.getFirstValue("CrmLicenseKey","EXPIRY_DATE");
									if(ts != null)
									{
										long expiryMS = ts.getTime();
										long currentMS = System.currentTimeMillis();
										// Expiry at or before now trims users to the free count,
										// then rewrites the key so that later runs take the "F"
										// branch.
										if(expiryMS <= currentMS)
										{
                                                controlLicenseUsers(freeUsersCount.longValue());
                                                changeLicenseType2Free(freeUsersCount);
                                        }
										else
										{
											java.util.Date tdate = new java.util.Date(ts.getTime());
											// KK prints hours 0 to 11, and the AM or PM marker
											// tells the two halves of the day apart.
											SimpleDateFormat sidafo =new SimpleDateFormat("d MMMM yyyy KK:mm:ss a");
											new SimpleDateFormat("EEEE, d MMM KK:mm:ss a");
									        String expiryDate =sidafo.format(tdate);
											long diff = expiryMS - currentMS;
                                	    	// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in
                                	    	// an int before it is widened to long.
                                	    	long dayInMillis = (24*60*60*1000);
											// Integer division rounds down: expiry 3.5 days away
											// gives 3. In this branch diff is positive, so days is
											// never negative.
											long days = diff/dayInMillis;
											// Mails go out only in the final week. Each run that
											// falls in that window sends a fresh mail.
											if(days <=7 && days >=0)
											{
												expiryNotificationMail("Annual Subscription ",expiryDate,days,freeUsersCount);
                                        	}
                                	    }
                        	        }
		                        }
        		        }
				}
                catch(Exception e)
                {
                        e.printStackTrace();
                }
        }

	/**
	 * This method changes the stored license key to the free edition
	 * with the given free user count and no expiry date.
	 */
	private static void changeLicenseType2Free(Long freeUsersCount)
	{
		try
		{
			// The update has no criteria, so every CrmLicenseKey row becomes type "F" with the
			// free user count and a null expiry.
			UpdateQuery up = new UpdateQueryImpl("CrmLicenseKey");
			up.setUpdateColumn("LICENSE_TYPE","F");
            up.setUpdateColumn("NO_OF_USERS",freeUsersCount);
            up.setUpdateColumn("EXPIRY_DATE",null);
			PersistenceCacheUtil.getNonCachePersistenceHandle().update(up);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * This method controls the user count based on the license type when
	 * the admin user activating the users from the user permission screen.
	 *
	 */
	public static void userEditActivationControl() throws LicenseLimitExceedsException, Exception
	{
                // Uses the active count rather than all org users. The test is >= because it runs
                // before one more user is activated: with 10 allowed and 10 active, activation is
                // refused.
                long activeUserCount = getActiveUserCount();
                long allowedUsersCount = getAllowedUserCount();
                if(allowedUsersCount > 0 && activeUserCount >= allowedUsersCount)
                {
                        throw new LicenseLimitExceedsException();
                }
        }

	/**
	 * This method gets the license order history based on the org id.
	 * @param orgId
	 * @param userId
	 * 
	 * @return Details
	 */
	public static Details getOrgLicenseDetails(Long orgId , Long userId)
	{
		// Returned even when nothing is found or an error occurs; in that case its fields keep
		// their defaults and userId stays unset.
		Details licenseForm = new Details();
		try
		{
			SelectQuery qry = new SelectQueryImpl(new Table("AaaUser"));
			qry.addSelectColumn(new Column(null, "*"));
			// The query filters by USER_ID only; the org comes from the user's AaaOrgUser link.
			Criteria crt = new Criteria(new Column("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
			qry.setCriteria(crt);

			Join join = new Join("AaaUser","AaaUserContactInfo",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
			qry.addJoin(join);
			join = new Join("AaaUserContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.LEFT_JOIN);
			qry.addJoin(join);

			join = new Join("AaaUser","AaaLogin",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
			qry.addJoin(join);

			join = new Join("AaaUser", "AaaOrgUser", new String[]{"USER_ID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
			qry.addJoin(join);
			join = new Join("AaaOrgUser", "AaaOrganization", new String[]{"ORG_ID"},new String[]{"ORG_ID"},Join.LEFT_JOIN);
			qry.addJoin(join);
			join = new Join("AaaOrganization", "CrmLicenseOrderHistory",new String[]{"ORG_ID"},new String[]{"ORG_ID"},Join.LEFT_JOIN);
			qry.addJoin(join);
			join = new Join("CrmLicenseOrderHistory","CrmOrderBillAddress",new String[]{"ORDER_ID"},new String[]{"ORDER_ID"},Join.LEFT_JOIN);
			qry.addJoin(join);
			join = new Join("CrmLicenseOrderHistory","CrmOrderShipAddress",new String[]{"ORDER_ID"},new String[]{"ORDER_ID"},Join.LEFT_JOIN);
			qry.addJoin(join);

			// Order history is sorted with the highest ORDER_ID first, and the address fields
			// below are read from the first bill and ship rows.
			qry.addSortColumn(new SortColumn("CrmLicenseOrderHistory", "ORDER_ID", false));
			DataObject orderDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
			if(!orderDo.isEmpty())
			{
				Row orgRow = orderDo.getFirstRow("AaaOrganization");
				licenseForm.setCompanyId((Long)orgRow.get("ORG_ID"));
				licenseForm.setOrganizationName((String)orgRow.get("NAME"));

				Row userRow = orderDo.getFirstRow("AaaUser");
				licenseForm.setFirstName((String)userRow.get("FIRST_NAME"));
				licenseForm.setLastName((String)userRow.get("LAST_NAME"));

				Row loginRow = orderDo.getFirstRow("AaaLogin");
				licenseForm.setLoginName((String)loginRow.get("NAME"));

				Row contactRow = orderDo.getFirstRow("AaaContactInfo");
				licenseForm.setEmail((String)contactRow.get("EMAILID"));
				licenseForm.setPhone((String)contactRow.get("RES_PHONE"));
				licenseForm.setMobile((String)contactRow.get("MOBILE"));
				licenseForm.setFax((String)contactRow.get("FAX"));
				licenseForm.setUrl((String)contactRow.get("WEB_URL"));

				// Address tables are present only when the user's org has an order with that
				// address, so address fields stay empty otherwise.
				if(orderDo.containsTable("CrmOrderBillAddress"))
				{
					Row billingRow = orderDo.getFirstRow("CrmOrderBillAddress");
					licenseForm.setStreet((String)billingRow.get("STREET"));
					licenseForm.setCity((String)billingRow.get("CITY"));
					licenseForm.setState((String)billingRow.get("STATE"));
					licenseForm.setCountry((String)billingRow.get("COUNTRY"));
					licenseForm.setZip((String)billingRow.get("ZIPCODE"));
				}
				if(orderDo.containsTable("CrmOrderShipAddress"))
				{
					Row shippingRow = orderDo.getFirstRow("CrmOrderShipAddress");
					licenseForm.setShipping_street((String)shippingRow.get("STREET"));
					licenseForm.setShipping_city((String)shippingRow.get("CITY"));
					licenseForm.setShipping_state((String)shippingRow.get("STATE"));
					licenseForm.setShipping_country((String)shippingRow.get("COUNTRY"));
					licenseForm.setShipping_zipcode((String)shippingRow.get("ZIPCODE"));
				}
				licenseForm.setUserId(userId);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return licenseForm;
	}

	/**
	 * This method is to update the license details of the audit table when a user tries
	 * to increase the fee based user count.
	 *
	 * @param licenseForm the object which contains the contact information
	 * @return Long the order id generated after the order registering.
	 */
	public static Long updateOrgLicenseDetails(Details licenseForm)
	{
		// Stays null when the user is not found or any step fails.
		Long orderId=null;
		try
		{
			Long orgId = licenseForm.getCompanyId();
			Long userId = licenseForm.getUserId();
			SelectQuery qry = new SelectQueryImpl(new Table("AaaUser"));
			qry.addSelectColumn(new Column(null, "*"));
			Criteria crt = new Criteria(new Column("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
			qry.setCriteria(crt);

			Join join = new Join("AaaUser","AaaUserContactInfo",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
			qry.addJoin(join);
			join = new Join("AaaUserContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.LEFT_JOIN);
			qry.addJoin(join);

			DataObject userDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
			if(!userDo.isEmpty())
			{
				// To update the user details
				Row userRow = userDo.getFirstRow("AaaUser");
				userRow.set("FIRST_NAME",licenseForm.getFirstName());
				userRow.set("LAST_NAME",licenseForm.getLastName());
				userDo.updateRow(userRow);

				// To update the contact details
				Row contactRow = userDo.getFirstRow("AaaContactInfo");
				contactRow.set("EMAILID",licenseForm.getEmail());
				contactRow.set("RES_PHONE",licenseForm.getPhone());
				contactRow.set("MOBILE",licenseForm.getMobile());
				contactRow.set("FAX",licenseForm.getFax());
				contactRow.set("WEB_URL",licenseForm.getUrl());
				userDo.updateRow(contactRow);

				//To add additional row in the audit table
				Timestamp currentTime = new Timestamp(System.currentTimeMillis());

				// amount for the additional users
				Long amount=new Long(((licenseForm.getAddUsersCount().longValue())*(AmountPerUser)));

				Row historyRow = new Row("CrmLicenseOrderHistory");
				historyRow.set("ORG_ID",orgId);
				historyRow.set("USER_ID",licenseForm.getUserId());
				historyRow.set("AMOUNT",amount);
				historyRow.set("MODE_PAYMENT",licenseForm.getPaymentMode());
				historyRow.set("ORDERED_DATE",currentTime);
				// NO_OF_USERS holds only the users added by this order, not the new total.
				// ISLICENSEGIVEN is not set, so getLicenseOrderTNModel will not list this order
				// until that column becomes "true".
				historyRow.set("NO_OF_USERS",licenseForm.getAddUsersCount());
				userDo.addRow(historyRow);

				// To insert the billing address
				Row billRow = new Row("CrmOrderBillAddress");
				// Each address row copies the history row's ORDER_ID after it is added, which
				// links the three new rows together.
				billRow.set("ORDER_ID",historyRow.get("ORDER_ID"));
				billRow.set("STREET",licenseForm.getStreet());
				billRow.set("STATE",licenseForm.getState());
				billRow.set("CITY",licenseForm.getCity());
				billRow.set("COUNTRY",licenseForm.getCountry());
				billRow.set("ZIPCODE",licenseForm.getZip());
				userDo.addRow(billRow);

				// To insert the shipping address
				Row shipRow = new Row("CrmOrderShipAddress");
				shipRow.set("ORDER_ID",historyRow.get("ORDER_ID"));
				shipRow.set("STREET",licenseForm.getShipping_street());
				shipRow.set("STATE",licenseForm.getShipping_state());
				shipRow.set("CITY",licenseForm.getShipping_city());
				shipRow.set("COUNTRY",licenseForm.getShipping_country());
				shipRow.set("ZIPCODE",licenseForm.getShipping_zipcode());
				userDo.addRow(shipRow);

				userDo = PersistenceCacheUtil.getNonCachePersistenceHandle().update(userDo);
				// The order ID is read from the DataObject returned by update, not from the row
				// built above.
				orderId=(Long)userDo.getFirstValue("CrmLicenseOrderHistory","ORDER_ID");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return orderId;
	}

	/**
	 * This method is used to get the TableNavigatorModel for the paid order id history
	 *
	 * @return TableNavigatorModel the object which contains the order history.
	 */
	public static TableNavigatorModel getLicenseOrderTNModel()
	{
		TableNavigatorModel tableModel = null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmLicenseOrderHistory"));
			// The third argument to Column is the heading shown for that column in the table
			// model.
			sq.addSelectColumn(new Column("CrmLicenseOrderHistory", "ORDER_ID", "Order No"));
			sq.addSelectColumn(new Column("CrmLicenseOrderHistory", "ORDERED_DATE", "Order Date"));
			sq.addSelectColumn(new Column("CrmLicenseOrderHistory", "NO_OF_USERS", "User Count"));
			sq.addSelectColumn(new Column("CrmLicenseOrderHistory", "AMOUNT", "Amount($)"));
			sq.addSelectColumn(new Column("CrmLicenseOrderHistory", "SUBSCRIPTION_STARTDATE", "Start Date"));
			sq.addSelectColumn(new Column("CrmLicenseOrderHistory", "SUBSCRIPTION_EXPIRYDATE", "Expiry Date"));
			// Compares against the string "true", so only orders with that exact stored value are
			// listed.
			Criteria crt = new Criteria(new Column("CrmLicenseOrderHistory", "ISLICENSEGIVEN"), "true", QueryConstants.EQUAL);
			sq.setCriteria(crt);
			tableModel = CustomViewUtil.getTableNavigatorModel(sq,null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return tableModel;
	}

	/**
	 * This method is to retrieve the license details core to the order id
	 * to populate in the order details view page.
	 *
	 * @param orderId
	 * @return Details
	 */
	public static Details getLicenseHistoryByOrderId(Long orderId)
	{
		Details licenseForm = new Details();
		try
		{
			// The query starts from the order row and left-joins outward, so an order with no
			// address, org or user rows still loads.
			SelectQuery qry = new SelectQueryImpl(new Table("CrmLicenseOrderHistory"));
			qry.addSelectColumn(new Column(null, "*"));
			Join join = new Join("CrmLicenseOrderHistory","CrmOrderBillAddress",new String[]{"ORDER_ID"},new String[]{"ORDER_ID"},Join.LEFT_JOIN);
			qry.addJoin(join);
			join = new Join("CrmLicenseOrderHistory","CrmOrderShipAddress",new String[]{"ORDER_ID"},new String[]{"ORDER_ID"},Join.LEFT_JOIN);
			qry.addJoin(join);
			join = new Join("CrmLicenseOrderHistory","AaaOrganization",new String[]{"ORG_ID"},new String[]{"ORG_ID"},Join.LEFT_JOIN);
			qry.addJoin(join);
			join = new Join("CrmLicenseOrderHistory","AaaUser",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
			qry.addJoin(join);

			join = new Join("AaaUser","AaaLogin",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
			qry.addJoin(join);
			join = new Join("AaaUser","AaaUserContactInfo",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
			qry.addJoin(join);
			join = new Join("AaaUserContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.LEFT_JOIN);
			qry.addJoin(join);

			Criteria crt = new Criteria(new Column("CrmLicenseOrderHistory","ORDER_ID"),orderId,QueryConstants.EQUAL);
			qry.setCriteria(crt);
			DataObject orderDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
			if(!orderDo.isEmpty())
			{
				Row orgRow = orderDo.getFirstRow("AaaOrganization");
				licenseForm.setCompanyId((Long)orgRow.get("ORG_ID"));
				licenseForm.setOrganizationName((String)orgRow.get("NAME"));

				Row userRow = orderDo.getFirstRow("AaaUser");
				// The name is LAST_NAME alone, or FIRST_NAME, a space and LAST_NAME when a first
				// name exists; e.g. "Ann" and "Lee" give "Ann Lee".
				String fullName = (String)userRow.get("LAST_NAME");
				if(userRow.get("FIRST_NAME")!= null)
				{
					fullName = userRow.get("FIRST_NAME")+" "+fullName;
				}
				licenseForm.setFullName(fullName);

				Row loginRow = orderDo.getFirstRow("AaaLogin");
				licenseForm.setLoginName((String)loginRow.get("NAME"));

				Row historyRow = orderDo.getFirstRow("CrmLicenseOrderHistory");
				// Here NO_OF_USERS is shown as the added-user count, the meaning
				// updateOrgLicenseDetails gives it when storing an order.
				licenseForm.setAddUsersCount((Long)historyRow.get("NO_OF_USERS"));
				licenseForm.setPaymentMode((String)historyRow.get("MODE_PAYMENT"));
				licenseForm.setOrderDate((Date)historyRow.get("ORDERED_DATE"));
				licenseForm.setSubStartDate((Date)historyRow.get("SUBSCRIPTION_STARTDATE"));
				licenseForm.setSubExpiryDate((Date)historyRow.get("SUBSCRIPTION_EXPIRYDATE"));

				Row contactRow = orderDo.getFirstRow("AaaContactInfo");
				licenseForm.setEmail((String)contactRow.get("EMAILID"));
				licenseForm.setPhone((String)contactRow.get("RES_PHONE"));
				licenseForm.setMobile((String)contactRow.get("MOBILE"));
				licenseForm.setFax((String)contactRow.get("FAX"));
				licenseForm.setUrl((String)contactRow.get("WEB_URL"));

				if(orderDo.containsTable("CrmOrderBillAddress"))
				{
				Row billingRow = orderDo.getFirstRow("CrmOrderBillAddress");
				licenseForm.setStreet((String)billingRow.get("STREET"));
				licenseForm.setCity((String)billingRow.get("CITY"));
				licenseForm.setState((String)billingRow.get("STATE"));
				licenseForm.setCountry((String)billingRow.get("COUNTRY"));
				licenseForm.setZip((String)billingRow.get("ZIPCODE"));
				}
				if(orderDo.containsTable("CrmOrderShipAddress"))
				{
				Row shippingRow = orderDo.getFirstRow("CrmOrderShipAddress");
				licenseForm.setShipping_street((String)shippingRow.get("STREET"));
				licenseForm.setShipping_city((String)shippingRow.get("CITY"));
				licenseForm.setShipping_state((String)shippingRow.get("STATE"));
                                licenseForm.setShipping_country((String)shippingRow.get("COUNTRY"));
                                licenseForm.setShipping_zipcode((String)shippingRow.get("ZIPCODE"));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return licenseForm;
	}

    /** To check whether the user is paid user
     * 
     */
    
	public static boolean isPaidUser() throws Exception{
	    // Exceptions from either branch reach the caller.
	    String service = System.getProperty("service");
        boolean displayPd = false;
        // Uses the same SAS test as getAllowedUserCount; in that mode only the stored license type
        // "R" counts as paid.
        if( SecurityUtil.getMode().equals("SAS") || (service!= null && service.equals("SAS")) ){
	         String licenseType = licenseType();
             if(licenseType != null && licenseType.equals("R"))
			 {
			 	displayPd = true;
			} 
			else
			{
			 	displayPd = false;
			} 
	    } 
		else 
		{
			Wield wield = Wield.getInstance();
			wield.validateInvoke("Zoho CRM", System.getProperty("server.dir"), false, "lib", true);
	        String type = wield.getUserType();
	        // Outside SAS mode, user type "R" or "T" from the license check counts as paid, and
	        // any other type, including null, does not.
	        if( type != null && (type.equals("R") || type.equals("T")) )
			{
	        	displayPd = true;
	        }
			else
			{
	            displayPd = false;
	        }
		}
		return displayPd;
    }
    
    public static String licenseType() throws Exception{
    	 String licenseType = null;
         // Reads CrmLicenseKey with no org filter and takes the first row's LICENSE_TYPE; the
         // result is null when the table has no rows.
         DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmLicenseKey", (Criteria)null); 
         Iterator iter = dobj.getRows("CrmLicenseKey");
         if(iter != null && iter.hasNext()){
				 Row licenseRow = (Row)iter.next(); 
				 licenseType = (String)licenseRow.get("LICENSE_TYPE");
		}
	    return licenseType;
    }
}
