/*
 * Scheduled task that enforces licence user limits and expiry notices. In SAS mode, or when the
 * service system property is SAS, it hands off to LicenseUtil.controlLicenseInService. Otherwise
 * it validates the installed licence through Wield. When isBare is false it moves to the free
 * edition if Free.xml exists and caps users at the free limit. User types F and R cap users at the
 * licence's NoOfUsers, and types R and T send an expiry mail when one to seven days remain. Any
 * exception is printed and swallowed.
 */
package com.adventnet.crm.workflow.util;

import com.adventnet.crm.security.util.LicenseUtil;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.logging.Logger;

public class LicenseScheduler implements Task {
	static Logger logger = Logger.getLogger(LicenseScheduler.class.getName());

	@Override
	public void executeTask(TaskContext taskContext)
			throws TaskExecutionException {
		try{
		String service = System.getProperty("service");
		// SecurityUtil.getMode() is compared first and must not return null here; the service
		// property is checked for null before comparing.
		if(SecurityUtil.getMode().equals("SAS")||(service!=null&&service.equals("SAS"))){
			LicenseUtil.controlLicenseInService();
		}else{
		// Starts at the free limit, and the type F branch replaces it with the licence count.
		long FreeUsersCount = LicenseUtil.FreeUsersLimit;
		Wield wield = Wield.getInstance();
		wield.validateInvoke("Zoho CRM", System.getProperty("server.dir"),false,"lib",true);
		
		if(!wield.isBare()){
			try {
				// The free licence file is expected at server.dir/lib/Free.xml; when it is absent
				// only the user cap below is applied.
				String freeXmlPath = System.getProperty("server.dir")+File.separatorChar+"lib"+File.separatorChar+"Free.xml";
				File freeXmlFile = new File(freeXmlPath);
				if(freeXmlFile.exists()){
				Validation  valid = Validation.getInstance();
				valid.doValidation(System.getProperty("server.dir"), "Evaluation User", freeXmlPath, false);
				ConsoleOut.println("Your license has expired. Moving to free edition");
				valid.copyLicenseFile(System.getProperty("server.dir"), freeXmlPath);
				}
			 	 // Applied even when Free.xml was not found, so this path caps users at the free
			 	 // limit.
			 	 LicenseUtil.controlLicenseUsers(FreeUsersCount);
		}catch(Exception e){
			e.printStackTrace();
		}
		}else{
			String type = wield.getUserType();
			if(type!=null&&type.equals("F")){
				Properties prop = wield.getModuleProperties("Users");
			    String allowedUsers = prop.getProperty("NoOfUsers");
			    // A missing or non-numeric NoOfUsers throws NumberFormatException here, which the
			    // outer catch prints, and the user cap is skipped.
			    FreeUsersCount = Long.valueOf(allowedUsers);
			    LicenseUtil.controlLicenseUsers(FreeUsersCount);
			}else if(type!=null&&type.equals("R")){
				Properties prop = wield.getModuleProperties("Users");
			    String allowedUsers = prop.getProperty("NoOfUsers");
			    // A value of UNLIMITED, or a missing value, leaves user counts uncapped for type
			    // R.
			    if(allowedUsers !=null && !allowedUsers.equals("UNLIMITED")){
			    long allowedUsersLimit = Long.valueOf(allowedUsers);
			     LicenseUtil.controlLicenseUsers(allowedUsersLimit);
			    }
				long days = wield.getEvaluationDays();
				String ExpiryDate = null;
				// days is long, so the product is computed in long without overflow; e.g. 5 days
				// adds 432,000,000 ms to now.
				Date dd = new Date(System.currentTimeMillis()+(days*24*60*60*1000));
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy");
				// Mail goes out only when 1 to 7 days remain; 0, a negative value or 8 or more
				// sends nothing.
				if(days < 8 && days > 0){
					ExpiryDate = sdf.format(dd);
					LicenseUtil.expiryNotificationMail("Annual Subscription ", ExpiryDate, days, new Long(3));
				}
			}
			else if(type!=null&&type.equals("T")){
				long days = wield.getEvaluationDays();
				String ExpiryDate = null;
				Date dd = new Date(System.currentTimeMillis()+(days*24*60*60*1000));
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy");
				// Same expiry window and date format as type R, but the mail is labelled for the
				// trial edition.
				if(days < 8 && days > 0){
					ExpiryDate = sdf.format(dd);
					LicenseUtil.expiryNotificationMail("Trial Edition ", ExpiryDate, days, new Long(3));
				}
			}
		}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Holds no running state, so there is nothing to stop.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {

	}

}
