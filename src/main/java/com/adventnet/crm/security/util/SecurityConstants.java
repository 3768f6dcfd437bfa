/*
 * Declares role names as string constants. Most are implied roles whose values begin with
 * IMPLIED_ROLE_PREFIX, grouped by the record type or feature named in each value. ROLE_ADMIN,
 * ROLE_STD_USER and ROLE_TEMP_TABLES stand outside that family, and CUSTOM_ROLE_PREFIX begins a
 * second naming family.
 */
package com.adventnet.crm.security.util;

/**
 * Security Constants
 */

public class SecurityConstants
{
	/**
	 * Every constant here whose name contains IMPLIED begins with this value, so a startsWith test
	 * on it matches all of them.
	 */
	public static final String IMPLIED_ROLE_PREFIX = "Crm_Implied";
    /**
     * No role name in this class begins with this value.
     */
    public static final String CUSTOM_ROLE_PREFIX = "Crm_Custom";
    
	/**
	 * These role names do not carry the implied prefix, so a prefix test on IMPLIED_ROLE_PREFIX
	 * does not match them.
	 */
	public static final String ROLE_ADMIN ="AdventNetCRMSFAAdmin";
	public static final String ROLE_STD_USER ="CrmStdUser";
    public static final String ROLE_TEMP_TABLES ="AllowTempTables";

	/**
	 * Three broad implied groups cover common, data level and field level permissions, and their
	 * values end in Permissions or Permission as written.
	 */
	public static final String CRM_IMPLIED_COMMON_PERMISSIONS ="Crm_Implied_Common_Permissions";
	public static final String CRM_IMPLIED_DATA_LEVEL_PERMISSION ="Crm_Implied_Data_Level_Permissions";
	public static final String CRM_IMPLIED_FIELD_LEVEL_PERMISSION ="Crm_Implied_Field_Level_Permissions";
    
	/**
	 * Administrative implied roles: managing and viewing administration settings, audit, role
	 * customizing and owner change.
	 */
	public static final String IMPLIED_ROLE_MANAGEADMINISTRATION = "Crm_Implied_ManageAdministration";
    public static final String IMPLIED_ROLE_AUDIT = "Crm_Implied_Audit";
    public static final String IMPLIED_ROLE_VIEWADMINCONFIG = "Crm_Implied_ViewAdminConfig";
    public static final String IMPLIED_ROLE_CUSTOMIZE = "Crm_Implied_CustomizeRole";
    public static final String IMPLIED_ROLE_CHANGEOWNER = "Crm_Implied_Change_Owner";

    /**
     * Account roles pair a My import with a MyOrg import and add create, edit and delete, and the
     * constant names are used exactly as spelled.
     */
    public static final String IMPLIED_ROLE_IMPORT_MYACCOUNTS = "Crm_Implied_Import_My_Accounts";
    public static final String IMPLIED_ROLE_IMPORT_MYORGACCOUNTS = "Crm_Implied_Import_MyOrg_Accounts";
    public static final String IMPLIED_ROLE_CREATE_ACCOUNTS = "Crm_Implied_Create_Accounts";
    public static final String IMPLIED_ROLE_EDIT_ACCOUONTS = "Crm_Implied_Edit_Accounts";
    public static final String IMPLIED_ROLE_DELETE_ACCOUNTS = "Crm_Implied_Delete_Accounts";
    
    /**
     * Leads take the account set and add manage, transfer and Manage_LAR roles.
     */
    public static final String IMPLIED_ROLE_MANAGE_LEADS = "Crm_Implied_Manage_Leads";
    public static final String IMPLIED_ROLE_TRANSFER_LEADS = "Crm_Implied_Transfer_Leads";
    public static final String IMPLIED_ROLE_IMPORT_MYLEADS = "Crm_Implied_Import_My_Leads";
    public static final String IMPLIED_ROLE_IMPORT_MYORGLEADS = "Crm_Implied_Import_MyOrg_Leads";
    public static final String IMPLIED_ROLE_MANAGE_LAR = "Crm_Implied_Leads_Manage_LAR";
    public static final String IMPLIED_ROLE_CREATE_LEADS = "Crm_Implied_Create_Leads";
    public static final String IMPLIED_ROLE_EDIT_LEADS = "Crm_Implied_Edit_Leads";
    public static final String IMPLIED_ROLE_DELETE_LEADS = "Crm_Implied_Delete_Leads";
    
    /**
     * Campaigns, products, cases, solutions and forecasts each have only create, edit and delete
     * roles, with no import role.
     */
    public static final String IMPLIED_ROLE_CREATE_CAMPAIGNS = "Crm_Implied_Create_Campaigns";
    public static final String IMPLIED_ROLE_EDIT_CAMPAIGNS = "Crm_Implied_Edit_Campaigns";
    public static final String IMPLIED_ROLE_DELETE_CAMPAIGNS = "Crm_Implied_Delete_Campaigns";
    
    public static final String IMPLIED_ROLE_CREATE_PRODUCTS = "Crm_Implied_Create_Products";
    public static final String IMPLIED_ROLE_EDIT_PRODUCTS = "Crm_Implied_Edit_Products";
    public static final String IMPLIED_ROLE_DELETE_PRODUCTS = "Crm_Implied_Delete_Products";
    
    public static final String IMPLIED_ROLE_CREATE_CASES = "Crm_Implied_Create_Cases";
    public static final String IMPLIED_ROLE_EDIT_CASES = "Crm_Implied_Edit_Cases";
    public static final String IMPLIED_ROLE_DELETE_CASES = "Crm_Implied_Delete_Cases";
    
    public static final String IMPLIED_ROLE_CREATE_SOLUTIONS = "Crm_Implied_Create_Solutions";
    public static final String IMPLIED_ROLE_EDIT_SOLUTIONS = "Crm_Implied_Edit_Solutions";
    public static final String IMPLIED_ROLE_DELETE_SOLUTIONS = "Crm_Implied_Delete_Solutions";
    
    public static final String IMPLIED_ROLE_CREATE_FORECASTS = "Crm_Implied_Create_Forecasts";
    public static final String IMPLIED_ROLE_EDIT_FORECASTS = "Crm_Implied_Edit_Forecasts";
    public static final String IMPLIED_ROLE_DELETE_FORECASTS = "Crm_Implied_Delete_Forecasts";
    
    /**
     * Contacts and potentials follow the account pattern of a My and MyOrg import pair plus
     * create, edit and delete.
     */
    public static final String IMPLIED_ROLE_IMPORT_MYCONTACTS = "Crm_Implied_Import_My_Contacts";
    public static final String IMPLIED_ROLE_IMPORT_MYORGCONTACTS = "Crm_Implied_Import_MyOrg_Contacts";
    public static final String IMPLIED_ROLE_CREATE_CONTACTS = "Crm_Implied_Create_Contacts";
    public static final String IMPLIED_ROLE_EDIT_CONTACTS = "Crm_Implied_Edit_Contacts";
    public static final String IMPLIED_ROLE_DELETE_CONTACTS = "Crm_Implied_Delete_Contacts";
    
    public static final String IMPLIED_ROLE_IMPORT_MYPOTENTIALS = "Crm_Implied_Import_My_Potentials";
    public static final String IMPLIED_ROLE_IMPORT_MYORGPOTENTIALS = "Crm_Implied_Import_MyOrg_Potentials";
    public static final String IMPLIED_ROLE_CREATE_POTENTIALS = "Crm_Implied_Create_Potentials";
    public static final String IMPLIED_ROLE_EDIT_POTENTIALS = "Crm_Implied_Edit_Potentials";
    public static final String IMPLIED_ROLE_DELETE_POTENTIALS = "Crm_Implied_Delete_Potentials";
    
    /**
     * Events and tasks have create, edit and delete roles only.
     */
    public static final String IMPLIED_ROLE_CREATE_EVENTS = "Crm_Implied_Create_Events";
    public static final String IMPLIED_ROLE_EDIT_EVENTS = "Crm_Implied_Edit_Events";
    public static final String IMPLIED_ROLE_DELETE_EVENTS = "Crm_Implied_Delete_Events";
    
    public static final String IMPLIED_ROLE_CREATE_TASKS = "Crm_Implied_Create_Tasks";
    public static final String IMPLIED_ROLE_EDIT_TASKS = "Crm_Implied_Edit_Tasks";
    public static final String IMPLIED_ROLE_DELETE_TASKS = "Crm_Implied_Delete_Tasks";

    /**
     * Feature roles not tied to one record type: reports, report scheduling, workflow, email
     * templates, data migration and mail server configuration.
     */
    public static final String IMPLIED_ROLE_MANAGE_REPORTS = "Crm_Implied_Manage_Reports";
    public static final String IMPLIED_ROLE_SCHEDULE_REPORTS = "Crm_Implied_Schedule_Reports";
    public static final String IMPLIED_ROLE_MANAGE_WF = "Crm_Implied_Manage_Workflow";
    public static final String IMPLIED_ROLE_MANAGE_EMAIL_TEMPLATES = "Crm_Implied_Manage_Email_Templates";
	public static final String IMPLIED_ROLE_DATA_MIGRATION ="Crm_Implied_Data_Migration";
	public static final String IMPLIED_ROLE_MAILSERVER_CONFIGURATION ="Crm_Implied_MailServerConfiguration";
}
