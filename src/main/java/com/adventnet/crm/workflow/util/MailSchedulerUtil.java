/*
 * Stores and reads one organization's support mailbox setup, and ties it to a recurring "Mail
 * Fetcher" workflow run by the work engine. createSupportMailSchedule builds a Task_Input row, a
 * CrmSupport row and one CrmPrdSupport row per product. It then persists a named Schedule with
 * either a Periodic or a Calendar row, and schedules the workflow with the Task_Input DataObject
 * as input. updateReportSchedule finds the organization's schedule through CrmSupport, Task_Input
 * and Schedule, unschedules it and creates it again. getMailScheduleDetails walks the same join
 * chain to fill a MailDetails back, and getPrdSupportDetails with setPrdSupportDetails supplies
 * per-product maps keyed by the product id as a string.
 */
package com.adventnet.crm.workflow.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.DateTimeUtils;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.scheduler.Scheduler;
import com.adventnet.workengine.workflow.bean.WorkEngineConstants;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class MailSchedulerUtil {

	private static Logger logger =
		Logger.getLogger(MailSchedulerUtil.class.getName());

	public static final String MAIL_REPORT_TEMPLATE = "html/MailReport.html";
	public static final String MAIL_NODATA_REPORT_TEMPLATE = "html/MailNoDataReport.html";
	
	/**
	 * Expects mailDetails to carry the bare support id, status, product maps, repeat rate and, as
	 * the rate needs, hours, minutes, start date and start time. It rewrites the support id and
	 * the created and modified fields of mailDetails in place. Unparsable numbers or dates throw
	 * after the rows are built but before anything is persisted.
	 */
	public static void createSupportMailSchedule(MailDetails mailDetails) throws Exception{
        
	        DataObject taskInputDo= PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
	        Long userId = AuthUtil.getUserCredential().getUserId();
	        // Start dates are parsed and formatted with this user pattern followed by " HH:mm", so
	        // the caller must send dates in that same pattern.
	        String dtPtn = DateTimeUtils.getUserDatePattern(userId);
	        
	        Row taskInputRow = new Row("Task_Input");
	        // ADMIN_STATUS records the same flag as CrmSupport.ISENABLED, but
	        // getMailScheduleDetails takes the final status from this column.
	        if(mailDetails.getStatus())
	            taskInputRow.set("ADMIN_STATUS", new Integer(WorkEngineConstants.ENABLE));
	        else
	            taskInputRow.set("ADMIN_STATUS", new Integer(WorkEngineConstants.DISABLE));
	        taskInputDo.addRow(taskInputRow);

	        // Insert CRMSupport
	        String mail = mailDetails.getSupportId() + "@helpdesk.example";
	        String supportownername = mailDetails.getSupportOwner();
	        boolean isenabled=mailDetails.getStatus();
	        Long supportownerid = mailDetails.getSupportOwnerId();
			Boolean enableProduct=null;
	        Boolean bool=new Boolean(isenabled);
			// A disabled support forces the product flag to false, both in the stored row and back
			// in mailDetails; only an enabled support keeps the caller's product setting.
			if(isenabled){
				enableProduct = new Boolean(mailDetails.getEnableProduct());
			}
			else{
				enableProduct = new Boolean(isenabled);
				mailDetails.setEnableProduct(isenabled);
			}
	        Long orgId=mailDetails.getOrgId();
	        Row supportRow = new Row("CrmSupport");
	        supportRow.set("ORG_ID", orgId);
	        supportRow.set("SUPPORTMAIL", mail);
	        supportRow.set("ISENABLED", bool);
			supportRow.set("PRODUCTENABLED", enableProduct);
	        supportRow.set("CREATEDBY", userId);
	        supportRow.set("MODIFIEDBY", userId);
	        supportRow.set("SUPPORTOWNERID", supportownerid);
	        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
	        supportRow.set("CREATEDON", currentTime);
	        supportRow.set("MODIFIEDON", currentTime);
	        // Copies the INSTANCE_ID held by the unsaved Task_Input row, so CrmSupport and later
	        // every CrmPrdSupport row link to the task input the scheduler receives.
	        supportRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
	        // Created and modified are the same instant, formatted in the default locale's
	        // date-time style for display through mailDetails.
	        String createdvalue = DateFormat.getDateTimeInstance().format(new Date(currentTime.getTime()));
			String modifiedvalue = DateFormat.getDateTimeInstance().format(new Date(currentTime.getTime()));
	        String userName = CommonDBService.getSalesManName(userId);
			mailDetails.setSupportId(mail);
			mailDetails.setCreatedBy(userName);
			mailDetails.setModifiedBy(userName);
			mailDetails.setCreatedTime(createdvalue);
			mailDetails.setModifiedTime(modifiedvalue);
	        // dumpPrdDetailsToDo, called next, finds the Task_Input row added above in this same
	        // DataObject to copy its INSTANCE_ID, so that row must be added first.
	        taskInputDo.addRow(supportRow);
	        
	        //Insert CrmPrdSupport
			dumpPrdDetailsToDo(taskInputDo, mailDetails);
	            
	        // Insert Schedule
	        DataObject mailScheduleDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
	        // The schedule name is passed to scheduleWorkFlow and read back by
	        // updateReportSchedule to unschedule, so each call makes a new unique one.
	        String schName = "Mail_Sch_" + CommonDBService.getUniqueId();
	        Row schRow = new Row("Schedule");
	        schRow.set("SCHEDULE_NAME", schName);
	        mailScheduleDo.addRow(schRow);
	        
	        // insert into respective schedule type table...
	        String repeatRate = mailDetails.getRepeatRate();
	        // A "Custom" rate stores a fixed interval in a Periodic row; every other rate stores a
	        // Calendar row.
	        if (repeatRate.equals("Custom")) {
	            String hrs = mailDetails.getHours();
	            String mins = mailDetails.getMinutes();
	            
	            // Hours and minutes are folded into one minute count, e.g. "1" and "30" give 90; a
	            // non-numeric value throws NumberFormatException.
	            Long totalMins = new Long(Long.valueOf(hrs).longValue() * 60 +
	                                      Long.valueOf(mins).longValue());
	            
	            Row periodicRow = new Row("Periodic");
	            periodicRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
	            periodicRow.set("TIME_PERIOD", totalMins);
	            
	            String startDate = mailDetails.getStartDate();
	            String startTime = mailDetails.getStartTime();
	            
	            // START_DATE and UNIT_OF_TIME are set only when both start date and start time are
	            // non-blank; otherwise the Periodic row carries just the interval.
	            if (startDate != null && startDate.trim().length() != 0 &&
	                startTime != null && startTime.trim().length() != 0) {
	                Date startDt = new SimpleDateFormat(dtPtn + " HH:mm").parse(mailDetails.getStartDate() +
	                                                             " " + mailDetails.getStartTime());
	                periodicRow.set("START_DATE", new Timestamp(startDt.getTime()));
	                periodicRow.set("UNIT_OF_TIME", "Minutes");
	            }
	            mailScheduleDo.addRow(periodicRow);
	        }
	        else {
	            Row periodicRow = new Row("Calendar");
	            periodicRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
	            // Any rate other than "Custom" and "none" is stored as given.
	            if (!repeatRate.equals("none"))
	                periodicRow.set("REPEAT_FREQUENCY", repeatRate);
	            String startDateStr = mailDetails.getStartDate();
	            // A blank start date defaults to today in the user's pattern, but it is used only
	            // when a start time is present below.
	            if (startDateStr == null || startDateStr.trim().length() == 0) {
	                startDateStr = new SimpleDateFormat(dtPtn).format(new Date());
	            }
	            String startTimeStr = mailDetails.getStartTime();
	            if (!(startTimeStr == null ||
	                  startTimeStr.trim().length() == 0)) {
	                Date startDt = new SimpleDateFormat(dtPtn + " HH:mm").parse(startDateStr + " " +
	                                             startTimeStr);
	                Calendar cal = Calendar.getInstance();
	                cal.setTime(startDt);
	                // Calendar.MONTH is zero-based, so January is stored as 0;
	                // getMailScheduleDetails sets it back through Calendar.MONTH, which keeps the
	                // two sides consistent. No year is stored.
	                periodicRow.set("DATE_OF_MONTH", new Integer(cal.get(Calendar.DAY_OF_MONTH)));
	                periodicRow.set("MONTH_OF_YEAR", new Integer(cal.get(Calendar.MONTH)));
	                
	                // Time of day is minutes since midnight, e.g. 14:05 gives 14*60+5 = 845.
	                long totalMins =
	                        (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
	                periodicRow.set("TIME_OF_DAY", new Long(totalMins));
	                periodicRow.set("UNIT_OF_TIME", "Minutes");
	            }
	            mailScheduleDo.addRow(periodicRow);
	        }
	        
	        // Persists the schedule rows first. scheduleWorkFlow then receives only the schedule
	        // name, plus the Task_Input DataObject with its CrmSupport and CrmPrdSupport rows as
	        // task input.
	        mailScheduleDo = PersistenceCacheUtil.getNonCachePersistenceHandle().add(mailScheduleDo);
	        Scheduler sch = SchedulerUtil.getWorkEngineHandle();
                            
	        sch.scheduleWorkFlow(schName, "Mail Fetcher",
	                             new WorkFlowMessage(), taskInputDo);
	    }
	
	/**
	 * Requires an existing schedule for the organization, since the first Task_Input and Schedule
	 * rows found are used directly. The old workflow is unscheduled under its stored name, and a
	 * fresh schedule with a new name is built from mailDetails.
	 */
	public static void updateReportSchedule(MailDetails mailDetails) throws Exception{
		
		SelectQuery qry = new SelectQueryImpl(new Table("CrmSupport"));
		qry.addSelectColumn(new Column(null, "*"));
		Criteria crt = new Criteria(new Column("CrmSupport", "ORG_ID"), mailDetails.getOrgId(), 0);
		qry.setCriteria(crt);
		Join join = new Join("CrmSupport", "Task_Input", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"}, 1); 
		qry.addJoin(join);
		join = new Join("Task_Input", "Schedule", 
				new String[]{"SCHEDULE_ID"}, 
				new String[]{"SCHEDULE_ID"}, 1);
		qry.addJoin(join);
		DataObject schDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		
		Row taskInputRow = schDo.getFirstRow("Task_Input");
		Row scheduleRow = schDo.getFirstRow("Schedule", taskInputRow);
		
		String schName = (String)scheduleRow.get("SCHEDULE_NAME");
		Scheduler sch = SchedulerUtil.getWorkEngineHandle();
		sch.unscheduleWorkFlow(schName, "Mail Fetcher"); 
		createSupportMailSchedule(mailDetails);
	}
	
	/**
	 * Fills mailDetails from the stored setup of orgId and returns the same object. The support id
	 * is returned as stored, with its domain; ommitDomain affects only the per-product support
	 * ids.
	 */
	public static MailDetails getMailScheduleDetails(MailDetails mailDetails, Long orgId, boolean ommitDomain) throws
			Exception {

		Long userId = AuthUtil.getUserCredential().getUserId();
		
		String dtPtn = DateTimeUtils.getUserDatePattern(userId);
		
		SelectQuery qry = new SelectQueryImpl(new Table("CrmSupport"));
		qry.addSelectColumn(new Column(null, "*"));
		Criteria crt = new Criteria(new Column("CrmSupport", "ORG_ID"), orgId, 0);
		qry.setCriteria(crt);
		
		Join join = new Join("CrmSupport", "Task_Input", new String[] {"INSTANCE_ID"}, new String[] {"INSTANCE_ID"}, 1);
		qry.addJoin(join);
		
		join = new Join("Task_Input", "Schedule",
							new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, 1);
		qry.addJoin(join);
		
		join = new Join("Schedule", "Periodic",
							new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, 1);
		qry.addJoin(join);
		
		join = new Join("Schedule", "Calendar",
							new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, 1);
		qry.addJoin(join);
		
		DataObject schDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		
		//No mails are scheduled set default values and return details
		if(schDo.isEmpty()){
			// With nothing scheduled, only the product maps are filled, and every other field
			// keeps what the caller passed in.
			setPrdSupportDetails(getPrdSupportDetails(ommitDomain), mailDetails);
			return mailDetails;
		}
		
		Row supportRow = schDo.getFirstRow("CrmSupport");
		Long createdBy = (Long)supportRow.get("CREATEDBY");
        Long modifiedBy = (Long)supportRow.get("MODIFIEDBY");
        Timestamp createdTime = (Timestamp)supportRow.get("CREATEDON");
        Timestamp modifiedTime = (Timestamp)supportRow.get("MODIFIEDON");
        Long supportOwnerId = (Long)supportRow.get("SUPPORTOWNERID");
		String supportId = (String)supportRow.get("SUPPORTMAIL");
        String supportOwner = CommonDBService.getSalesManName(supportOwnerId);
        // ISENABLED and PRODUCTENABLED are unboxed directly, so these columns must hold non-null
        // values.
        boolean status = ((Boolean)supportRow.get("ISENABLED")).booleanValue();
		boolean isProductEnabled = ((Boolean)supportRow.get("PRODUCTENABLED")).booleanValue();
        String createdvalue = DateFormat.getDateTimeInstance().format(new Date(createdTime.getTime()));
		String modifiedvalue = DateFormat.getDateTimeInstance().format(new Date(modifiedTime.getTime()));
		mailDetails.setCreatedBy(CommonDBService.getSalesManName(createdBy));
		mailDetails.setModifiedBy(CommonDBService.getSalesManName(modifiedBy));
		mailDetails.setCreatedTime(createdvalue);
		mailDetails.setModifiedTime(modifiedvalue);
		mailDetails.setSupportOwner(supportOwner);
		mailDetails.setSupportOwnerId(supportOwnerId);
		mailDetails.setSupportId(supportId);
		mailDetails.setStatus(status);

		// Mirrors the create path: the product flag is reported only while ISENABLED is true, else
		// false.
		boolean isenabled=mailDetails.getStatus();
		if(isenabled){
			mailDetails.setEnableProduct(isProductEnabled);
		}
		else{
			mailDetails.setEnableProduct(isenabled);
		}
		
		Row taskInputRow = schDo.getFirstRow("Task_Input", supportRow);
		Integer admin_status = (Integer)taskInputRow.get("ADMIN_STATUS");		
		
		Row scheduleRow = schDo.getFirstRow("Schedule", taskInputRow);
		
		Iterator perRows = schDo.getRows("Periodic", scheduleRow);
		
		Row perRow = null;
		
		// A Periodic row marks a "Custom" schedule; without one, the Calendar row written by the
		// create path is read instead.
		if (perRows != null && perRows.hasNext()) {
			perRow = (Row) perRows.next();			
			mailDetails.setRepeatRate("Custom");
			Timestamp startDate = (Timestamp) perRow.get("START_DATE");
			// The stored START_DATE may be null. The create path can leave it unset when the
			// start date or start time was blank.
			if (startDate != null) {
				String startDt = new SimpleDateFormat(dtPtn).format(new Date(startDate.getTime()));
				String startTime = new SimpleDateFormat("HH:mm").format(new Date(
								startDate.getTime()));
				mailDetails.setStartDate(startDt);
				mailDetails.setStartTime(startTime);
			}
			Long timePeriod = (Long) perRow.get("TIME_PERIOD");
			// Minutes are split back into hours and minutes, e.g. 90 gives "1" and "30".
			long hr = (timePeriod.longValue() / 60);
			long min = (timePeriod.longValue() % 60);
			mailDetails.setHours(hr+"");
			mailDetails.setMinutes(min+"");
		} else {
			Row calRow = schDo.getFirstRow("Calendar", scheduleRow);
			// Month, day and time-of-day are stored only when a start time was given.
			if (calRow.get("MONTH_OF_YEAR") != null) {
			
			// The year comes from today's date, since only month, day and time of day are stored.
			Calendar cal = Calendar.getInstance();			
			cal.set(Calendar.MONTH, ((Integer) calRow.get("MONTH_OF_YEAR")).intValue());
			cal.set(Calendar.DAY_OF_MONTH, ((Integer) calRow.get("DATE_OF_MONTH")).intValue());

			// TIME_OF_DAY gives both the hour and minute fields and the start time, e.g. 845 gives
			// hours "14", minutes "5" and start time "14:05".
			Long timePeriod = (Long) calRow.get("TIME_OF_DAY");
			long hr = (timePeriod.longValue() / 60);
			long min = (timePeriod.longValue() % 60);
			
			cal.set(Calendar.HOUR_OF_DAY, (int)hr);
			cal.set(Calendar.MINUTE, (int)min);	
			
			mailDetails.setHours(hr+"");
			mailDetails.setMinutes(min+"");
			
			Date startDate = cal.getTime();
			String startDt = new SimpleDateFormat(dtPtn).format(startDate);
			String startTime = new SimpleDateFormat("HH:mm").format(startDate);
			mailDetails.setStartDate(startDt);
			mailDetails.setStartTime(startTime);		
			}
			String repeateRate = (String) calRow.get("REPEAT_FREQUENCY");
			// A null REPEAT_FREQUENCY, which is what a "none" rate produces on creation, is read
			// back as "none".
			if (repeateRate == null) {
				repeateRate = "none";
			} else if (repeateRate.equals("NONE")) {
				// Only the exact upper-case "NONE" is rewritten; other values pass through
				// unchanged.
				repeateRate = "None";
			}
			mailDetails.setRepeatRate(repeateRate);			
		}
			
		// Overrides the status taken from ISENABLED above with Task_Input.ADMIN_STATUS; the
		// product flag decision above still used ISENABLED.
		if (admin_status.intValue() ==WorkEngineConstants.ENABLE) {
			mailDetails.setStatus(true);
		} else {
			mailDetails.setStatus(false);
		}	
		
		setPrdSupportDetails(getPrdSupportDetails(ommitDomain), mailDetails);
		
		return mailDetails;
	}
	
	/**
	 * Copies the six maps built by getPrdSupportDetails into mailDetails. The keys, including
	 * "PRODCUT_NAME_LIST" as spelled, must match those written there exactly, or the setter
	 * receives null.
	 */
	public static void setPrdSupportDetails(HashMap prdDetails, MailDetails mailDetails) {
        
        mailDetails.setProductIdHashMap((HashMap)prdDetails.get("PRODUCT_ID_LIST"));
        mailDetails.setProductNameHashMap((HashMap)prdDetails.get("PRODCUT_NAME_LIST"));
        mailDetails.setProductOwnerIdHashMap((HashMap)prdDetails.get("PRODUCT_SUPPORT_OWNER_ID_LIST"));
        mailDetails.setProductOwnerNameHashMap((HashMap)prdDetails.get("PRODUCT_SUPPORT_OWNER_NAME_LIST"));
        mailDetails.setSupportedProductHashMap((HashMap)prdDetails.get("PRODUCT_SUPPORT_ENABLED_LIST"));
        mailDetails.setProductSupportIdHashMap((HashMap)prdDetails.get("PRODUCT_SUPPORT_MAIL_ID"));
        
        return;
    }
    
    
    /**
     * Reads every CrmProducts row with its CrmPrdSupport row, that row's CrmSupport row and the
     * owner's AaaUser row. It returns six maps keyed by the product id as a string, and products
     * without a support row appear only in the id and name maps.
     */
    public static HashMap getPrdSupportDetails(boolean ommitDomain) throws Exception {
        String[] prodSupportId = null;
        Long[] prodId = null;
        String[] prodName = null;
        Long[] prodOwnerId = null;
        String[] prodOwnerName = null;
        Boolean[] isProdEnabled = null;
        HashMap supportPrdDetails = new HashMap();
        SelectQuery sq = new SelectQueryImpl(new Table("CrmProducts"));
        sq.addJoin(new Join("CrmProducts", "CrmPrdSupport", new String[] {"PRODUCTID"}, new String[] {"PRODUCTID"}, 1));
        sq.addJoin(new Join("CrmPrdSupport", "CrmSupport", new String[] {"ORG_ID"}, new String[] {"ORG_ID"}, 1));
        // The owner's user row is matched by PRDSUPPOWNERID against AaaUser.USER_ID.
        sq.addJoin(new Join("CrmPrdSupport", "AaaUser", new String[] {"PRDSUPPOWNERID"}, new String[] {"USER_ID"}, 1));

        sq.addSelectColumn(new Column(null, "*"));
        DataObject dataobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        Iterator prodIter = dataobj.getRows("CrmProducts");
        HashMap productId = new HashMap();
        HashMap productSupportId = new HashMap();
        HashMap productName = new HashMap();
        HashMap productOwnerId = new HashMap();
        HashMap productOwnerName = new HashMap();
        HashMap isProductEnabled = new HashMap();
        while (prodIter != null && prodIter.hasNext()) {
            Row prodRow = (Row)prodIter.next();
            Long prdId = (Long)prodRow.get("PRODUCTID");
            productId.put(prdId.toString(), prdId);
            productName.put(prdId.toString(), (String)prodRow.get("PRODUCTNAME"));
			// Each product takes only the first joined CrmPrdSupport row. Owner name, support id,
			// owner id and flag are recorded only when the product has such a row.
			Row prdSuppRow = dataobj.containsTable("CrmPrdSupport") ? dataobj.getRow("CrmPrdSupport",prodRow) : null;
			if(prdSuppRow != null) {
				Row slsName = dataobj.getRow("AaaUser", prdSuppRow);
				if(slsName != null) {
					// The owner name is the first and last name joined by a space; a first name
					// alone keeps a trailing space, and with neither the name is empty.
					StringBuffer nameSb = new StringBuffer();
					if(slsName.get("FIRST_NAME") != null) {
						nameSb.append(slsName.get("FIRST_NAME"));
						nameSb.append(" ");
					}
					if(slsName.get("LAST_NAME") != null) {
						nameSb.append(slsName.get("LAST_NAME"));
					}

					String salesManName = nameSb.toString();
					productOwnerName.put(prdId.toString(),salesManName);
				}
				String prdSupportId = (String)prdSuppRow.get("PRDSUPPORTMAILID");
				if(ommitDomain && prdSupportId != null && prdSupportId.indexOf("@helpdesk.example") >= 0) {
					prdSupportId = prdSupportId.substring(0, (prdSupportId.indexOf("@helpdesk.example")));
				}
				productSupportId.put(prdId.toString(), prdSupportId);
				productOwnerId.put(prdId.toString(), (Long)prdSuppRow.get("PRDSUPPOWNERID"));
				isProductEnabled.put(prdId.toString(), (Boolean)prdSuppRow.get("ISSUPPORTED"));
			}
        }
		supportPrdDetails.put("PRODUCT_ID_LIST", productId);
		supportPrdDetails.put("PRODCUT_NAME_LIST", productName);
		supportPrdDetails.put("PRODUCT_SUPPORT_OWNER_ID_LIST",productOwnerId);
		supportPrdDetails.put("PRODUCT_SUPPORT_OWNER_NAME_LIST", productOwnerName);
		supportPrdDetails.put("PRODUCT_SUPPORT_ENABLED_LIST", isProductEnabled);
		supportPrdDetails.put("PRODUCT_SUPPORT_MAIL_ID", productSupportId);
        return supportPrdDetails;
    }
    
    
    /**
     * Appends one CrmPrdSupport row per key of the product id map to prdSupportObj, which must
     * already hold a Task_Input row. The other maps are read by the same string keys. Any
     * exception is printed and swallowed, which leaves the rows added so far in place.
     */
    public static void dumpPrdDetailsToDo(DataObject prdSupportObj, MailDetails mailDetails) {
        Row prdSupportRow = null;
        HashMap productIdHash = mailDetails.getProductIdHashMap();
        HashMap productNameHash = mailDetails.getProductNameHashMap();
        HashMap productOwnerIdHash = mailDetails.getProductOwnerIdHashMap();
        HashMap productOwnerNameHash = mailDetails.getProductOwnerNameHashMap();
        HashMap productSupportIdHash = mailDetails.getProductSupportIdHashMap();
        HashMap supportedProductHash = mailDetails.getSupportedProductHashMap();
        Iterator iter = productIdHash.keySet().iterator();
        try {
            Row taskInputRow = prdSupportObj.getRow("Task_Input");
            while(iter.hasNext()) {
                prdSupportRow = new Row("CrmPrdSupport");
                String key = (String)iter.next();
                // A product counts as supported when the supported map has any non-null value for
                // its key.
                if (supportedProductHash.get(key) != null) {
                    prdSupportRow.set("ISSUPPORTED", Boolean.TRUE);
                } else {
                    prdSupportRow.set("ISSUPPORTED", Boolean.FALSE);
                }
                // The owner is set only for a non-null, non-empty value; otherwise PRDSUPPOWNERID
                // stays unset.
                if (productOwnerIdHash.get(key) != null &&
                    !productOwnerIdHash.get(key).equals(""))
                    prdSupportRow.set("PRDSUPPOWNERID", productOwnerIdHash.get(key));
				prdSupportRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
				prdSupportRow.set("ORG_ID", mailDetails.getOrgId());
                prdSupportRow.set("PRODUCTID", productIdHash.get(key));
                prdSupportRow.set("PRDSUPPORTMAILID", productSupportIdHash.get(key) + "@helpdesk.example");
                mailDetails.setProductSupportId(key, productSupportIdHash.get(key) + "@helpdesk.example");
                prdSupportObj.addRow(prdSupportRow);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return;
    }
	
}
