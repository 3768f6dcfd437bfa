/*
 * Runs a multi-step spreadsheet import wizard as a Struts action: each request reads the curStep
 * and step parameters and then parses an upload into a temporary table, stores column mappings,
 * checks for duplicates, writes the data, or only forwards to a wizard page. The temporary table
 * name passes between requests as the importDataTable parameter and is also kept in the session
 * under "importDataTable_" plus the import id; cleanup drops the table only when the two agree.
 * The import id is the generated key of a CrmImportInfo row inserted at upload. Errors become a
 * Struts global error message and a forward to importError or failure, after the temporary table
 * is dropped or the mappings are rolled back.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.DataMigrator;
import com.adventnet.crm.common.util.ExcelParser;
import com.adventnet.crm.common.util.FileOutOfLimitException;
import com.adventnet.crm.common.util.ImportDBHelper;
import com.adventnet.crm.common.util.ImportDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.RowCountOutOfLimitException;
import com.adventnet.crm.reports.util.ReportCustomizationUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.Principal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Keeps no per-request state in fields, only the static logger; all wizard state travels in
 * request parameters, request attributes and the session, so one instance can serve concurrent
 * requests.
 */
public class ImportWizardAction extends Action{
    
	private static Logger logger = Logger.getLogger( ImportWizardAction.class.getName() );
	
	/**
	 * This Takes the struts step and depending upon the step invokes a method in the implied DAO
	 */
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {
	// Forward name chosen by whichever branch handles the request; only the fall-through path at
	// the end reads it from nextStep.
	String target=null;
    
    // These request parameters are read before the security check, and the branches below reuse
    // them.
    String toolType = request.getParameter("toolType");
    String dataScope = request.getParameter("dataScope");
    String importIdStr = request.getParameter("importId");
    String minLogId = request.getParameter("minLogId");
    String importDataTable = request.getParameter("importDataTable");
    
    ExcelDO exceldo = (ExcelDO) form;
    String module = exceldo.getModule();
    
   // Sets JVM-wide system properties to the real file paths of a page template and a logo image;
   // every request rewrites them with the same values.
   String newUserTemplate = request.getSession().getServletContext().getRealPath("html/NewUser.html");
   System.setProperty("template.new.user", newUserTemplate);
   String logo = request.getSession().getServletContext().getRealPath("images/loginlogo.gif");
   System.setProperty("logo.file", logo);
   
    // The literal text "null" is treated as missing, as are null and empty, so only a real id is
    // passed back to the page.
    if(importIdStr != null && !importIdStr.equals("null") && importIdStr.length()!=0) {
        request.setAttribute("importId", importIdStr);
    }
	 
    /**
     * Check for Security
     */
	
	String reqdRold = null;
	// Picks the role this import needs. For example, module "Leads" with dataScope "myOrgData"
	// needs Crm_Implied_Import_MyOrg_Leads, and any other scope needs Crm_Implied_Import_My_Leads.
	// The seven listed modules all need Crm_Implied_Data_Migration, and the page is shown under
	// "Home".
	if(!request.getParameter("module").equals("Users") && !request.getParameter("module").equals("Tasks") && !request.getParameter("module").equals("Events") && !request.getParameter("module").equals("Notes") && !request.getParameter("module").equals("Competitors") && !request.getParameter("module").equals("Activities") && !request.getParameter("module").equals("Attachments")) {
		request.setAttribute("module", module);
		reqdRold = "Crm_Implied_Import_My_"+request.getParameter("module");
		if(dataScope.equals("myOrgData"))
			reqdRold = "Crm_Implied_Import_MyOrg_"+request.getParameter("module");
	}
	else {
		 request.setAttribute("module", "Home");
		 reqdRold = "Crm_Implied_Data_Migration";
	}
	
	 // Runs before any step logic, so a user without the role never reaches the upload or any
	 // database write.
	 if (!request.isUserInRole(reqdRold))
      	{
			    recordErrors(request, "crm.security.error");
				request.setAttribute("title_key","crm.title.import.wizard.security.error");
				request.setAttribute("title_param_key",request.getParameter("module"));
				target = "SecurityError";
				return(mapping.findForward(target));
        }
	 
	
	
	
	 // curStep names the step just submitted, which decides the work to do; step names the page to
	 // show next.
	 String  curStep    = request.getParameter("curStep");
	 String nextStep = request.getParameter("step");
	 if(nextStep != null) {
     	request.setAttribute("title_param_key", nextStep);
     }
	 
       
	 Principal pr = request.getUserPrincipal();
     String loginName = pr.getName();
     
     
     String createdby = null;
	 DataObject newLead = null;
	 
	 
	 String lar = exceldo.getLar();
 	request.setAttribute("lar", lar);
 	String leadSource = exceldo.getLeadSource();
 	request.setAttribute("leadSource", leadSource);
 	String operationString = exceldo.getOperationString(); 

     // Resolves the logged-in user's id, which is passed to every mapping, duplicate and
     // data-writing call below.
     Long userID = PersistenceCacheUtil.getUserId(loginName);
     createdby = PersistenceCacheUtil.getUserName(loginName);

	 // Cancel drops the temporary table and deletes the CrmImportInfo row only when the submitted
	 // table name equals the name stored in the session for that import id. That way the only
	 // table dropped is one this session created for that import.
	 if(curStep!=null && curStep.equals("cancel")) {
         importDataTable = request.getParameter("importDataTable");
         if(importDataTable != null && importDataTable.equals(request.getSession().getAttribute("importDataTable_" + importIdStr))) {
             deleteTempImportTable(importDataTable, importIdStr);
             cancelImport(importDataTable, importIdStr);
         }
         if(nextStep != null) {
              return mapping.findForward("step"+nextStep);
         }
         return  mapping.findForward("finish");
     }
     else if(nextStep!= null && nextStep.equals("entityMapDisplay")) {
	    request.setAttribute("title_key", "crm.title.import.wizard");
	    request.setAttribute("title_param_key", "2");
	    return mapping.findForward("step"+2);
	}
	
     else if(nextStep!= null && nextStep.equals("duplicateExists") ) {
          request.setAttribute("title_key", "crm.title.import.wizard");
          request.setAttribute("title_param_key", "4");
          return mapping.findForward("step"+4);
     
     }
  	
	 else if(nextStep!= null && nextStep.equals("importOver") ) {
         request.setAttribute("title_key", "crm.title.import.wizard");
         request.setAttribute("title_param_key", "5");
         request.setAttribute("dataScope", dataScope);
         request.setAttribute("minLogId", minLogId);
         request.setAttribute("importDataTable",importDataTable);
         request.setAttribute("module", module);
         return mapping.findForward("step"+5);
     }
	else if(curStep!=null && curStep.equals("1")) {
     module = request.getParameter("module");
     if(module == null) {
         module = (String) request.getAttribute("module");
     }
     request.setAttribute("module", module);
     
     
     final ExcelDO theForm = (ExcelDO) form;
     final FormFile file = theForm.getTheFile();
     file.getFileName();
     String tempTable = null;
	 try {
	     // uploads larger than 2 MB are rejected
	     if(file.getFileSize() > 2097152) {
	         throw new FileOutOfLimitException();
	     }
	     // The size check runs first, so an oversized file inserts no CrmImportInfo row. The row
	     // is inserted before parsing so that its generated IMPORTID, read back from the returned
	     // object, can key the session entry for the new table.
	     DataObject infoObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
	     Row infoRow = new Row("CrmImportInfo");
	     infoRow.set("FILENAME", file.getFileName());
	     infoRow.set("SETYPE", module);
	     infoRow.set("IMPORTEDBY", AuthUtil.getUserCredential().getUserId());
	     infoRow.set("IMPORTEDTIME", new Timestamp(System.currentTimeMillis()));
	     infoObj.addRow(infoRow);
	     infoObj = PersistenceCacheUtil.getNonCachePersistenceHandle().add(infoObj);
	     infoRow = infoObj.getFirstRow("CrmImportInfo");
	     Long importId = (Long)infoRow.get("IMPORTID");
	     final InputStream stream = file.getInputStream();
	     // Returns the name of the temporary table that now holds the parsed rows; the flag is
	     // true only when toolType is "datamigration".
	     tempTable = ExcelParser.parseAndDumpToDB(file.getFileName(),stream, toolType!=null && toolType.equals("datamigration"));
	     stream.close();
	     final Vector headers = new Vector(ExcelParser.getHeaders(tempTable));
	     request.setAttribute("importDataTable", tempTable);
	     // Binds the table to this import id in the session; cancel and the failure paths of steps
	     // 2 and 3 check this binding before dropping the table.
	     request.getSession().setAttribute("importDataTable_" + importId, tempTable);
	     request.setAttribute("headers",headers);
	     request.setAttribute("filename", file.getFileName());
	     request.setAttribute("importId",importId.toString());
	     request.setAttribute("title_key", "crm.title.import.wizard");
	     request.setAttribute("title_param_key", "2");
	     target = "fileUploaded";
	     return(mapping.findForward(target));	 
	    }
	 catch(RowCountOutOfLimitException e) {
	 	 target = "importError";
	     e.printStackTrace();
	     recordErrors(request, "error.excelFileRowCount.restriction");
	     // The {0} placeholder in the message is filled from the parameter array.
	     logger.log(Level.WARNING,"Row count exceeds than acceptible limit. Maximum row count allowed is: {0}. Import Aborted.",new String[] {"1000"});
	     deleteTempImportTable(tempTable, importIdStr);
	     request.setAttribute("title_key", "crm.title.import.wizard");
	     request.setAttribute("title_param_key", "1");
	     return(mapping.findForward(target));
	 }
	 catch(FileNotFoundException e) {
	     target = "importError";
	     e.printStackTrace();
	     recordErrors(request, "error.fileformat");
	     logger.log(Level.WARNING,"Excel 95 and below formats are not supported. Import Aborted.");
	     deleteTempImportTable(tempTable,importIdStr);
	     request.setAttribute("title_key", "crm.title.import.wizard");
	     request.setAttribute("title_param_key", "1");
	     return(mapping.findForward(target));
	 }
	 catch(FileOutOfLimitException fole) {
	  	 target = "importError";
	     fole.printStackTrace();
	     recordErrors(request, "error.excelFileSize.restriction");
	     logger.log(Level.WARNING,"File Size exceeds 2 MB. Import Aborted.");
	     deleteTempImportTable(tempTable, importIdStr);
	     request.setAttribute("title_key", "crm.title.import.wizard");
	     request.setAttribute("title_param_key", "1");
	     return(mapping.findForward(target));
	 }
	 catch(Exception ioe) {
	     target = "importError";
	     ioe.printStackTrace();
	     recordErrors(request, "error.properExcelFile.mismatch");
	     deleteTempImportTable(tempTable, importIdStr);
	     request.setAttribute("title_key", "crm.title.import.wizard");
	     request.setAttribute("title_param_key", "1");
	     return mapping.findForward(target);
	 }
}
	else if(curStep!=null && curStep.equals("2") && (toolType!=null && toolType.equals("datamigration"))) {
        importDataTable = request.getParameter("importDataTable");
        final ExcelDO theForm = (ExcelDO) form;
        theForm.getAttachmentLocation();
        try {
            ImportDBService.dumpMappingsToDB(importDataTable, exceldo.getCurrentEntityMapString(),
                                             userID,module,"Excel");
            request.setAttribute("module", exceldo.getModule());
            DataMigrator dm = new DataMigrator(module,userID,Long.valueOf(importIdStr));
    		String hostName1=request.getServerName();
    		String serverPort1=String.valueOf(request.getServerPort());
    		// Base URL passed to the migrator: the fixed http scheme, the server name, a colon,
    		// the port, then the fixed path "/crm".
    		String reqdUrl="http://"+hostName1+":"+serverPort1+"/"+"crm";
            dm.dumpDataToDB(importDataTable,module,exceldo.getEntityMapString(),getOperationsMap(operationString),exceldo.getAttachmentLocation(),reqdUrl);
            // This path does not count created accounts, so the result page gets "0".
            request.setAttribute("accountsCreated", "0");
            // The history update runs only after the data write succeeds, because an exception
            // skips straight to the handler.
            ImportDBService.updateHistoryTable(Long.valueOf(importIdStr));
            return mapping.findForward("importOver");
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Unexpected error occurred in curStep2. Import Aborted.");
            e.printStackTrace();
            target = "failure";
            logError(request, importDataTable);
            // The table is dropped only if it is the one bound to this import id in the session,
            // the same check used by cancel.
            if(importDataTable != null && importDataTable.equals(request.getSession().getAttribute("importDataTable_" + importIdStr))) deleteTempImportTable(importDataTable, importIdStr);
            request.setAttribute("title_key", "crm.title.import.wizard");
            request.setAttribute("title_param_key", "1");
            return(mapping.findForward(target));
        }
	}
    else if(curStep!=null && curStep.equals("2")) {
        importDataTable = request.getParameter("importDataTable");
        try {
            ImportDBService.dumpMappingsToDB(importDataTable, exceldo.getCurrentEntityMapString(),
                                             userID,module,"Excel");
            request.setAttribute("module", exceldo.getModule());
            final Vector headers = new Vector(ExcelParser.getHeaders(importDataTable));
            request.setAttribute("headers",headers);
            nextStep = "3";
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Unexpected error occurred in curStep2. Import Aborted.");
            e.printStackTrace();
            target = "failure";
            logError(request, importDataTable);
            if(importDataTable != null && importDataTable.equals(request.getSession().getAttribute("importDataTable_" + importIdStr))) deleteTempImportTable(importDataTable, importIdStr);
            request.setAttribute("title_key", "crm.title.import.wizard");
            request.setAttribute("title_param_key", "1");
            return(mapping.findForward(target));
        }
    }
    // This is a separate if, not an else-if, so the fall-through from step 2 reaches it, but the
    // test fails for curStep "2".
    if(curStep!=null && curStep.equals("3")) {
        importDataTable = request.getParameter("importDataTable");
        try {
            // The lead source is passed on only when it is not blank, so a whitespace-only value
            // leaves the helper's default.
            ImportDBHelper helper = new ImportDBHelper(module,userID,Long.valueOf(importIdStr),dataScope,request);
            if((leadSource != null) && (leadSource.trim().length() != 0))
			   helper.setLeadSource(leadSource);
            // Only reports whether duplicates exist, as a Boolean attribute; the choice of what to
            // do with them reaches step 4 through operationString.
            boolean dupExists = helper.findDuplicateData(importDataTable,module,exceldo.getEntityMapString());
            request.setAttribute("duplicateExists", new Boolean(dupExists));
            return mapping.findForward("duplicateCheckOver");
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Unexpected error occurred in curStep3. Import Aborted.");
            e.printStackTrace();
            target = "failure";
            logError(request, importDataTable);
            if(importDataTable != null && importDataTable.equals(request.getSession().getAttribute("importDataTable_" + importIdStr))) deleteTempImportTable(importDataTable, importIdStr);
            request.setAttribute("title_key", "crm.title.import.wizard");
            request.setAttribute("title_param_key", "1");
            return(mapping.findForward(target));
        }
    }
	else if(curStep!=null && curStep.equals("4")) {
	    importDataTable = request.getParameter("importDataTable");
		lar = request.getParameter("lar");
		leadSource = request.getParameter("leadSource");	    
	    try {
	        ImportDBHelper helper = new ImportDBHelper(module,userID,Long.valueOf(importIdStr),dataScope,request);
			if(lar!=null&&lar.trim().length()!=0){
				// A non-numeric lar throws NumberFormatException, which lands in the handler below
				// and rolls the import back.
				helper.setLARId(Long.valueOf(lar));
			}
	        if((leadSource != null) && (leadSource.trim().length() != 0))
			   helper.setLeadSource(leadSource);
	        int accCreated = helper.dumpDataToDB(importDataTable, module, exceldo.getEntityMapString(),getOperationsMap(operationString));
	        request.setAttribute("accountsCreated", accCreated+"");
	        ImportDBService.updateHistoryTable(Long.valueOf(importIdStr));
	        return mapping.findForward("importOver");
	    }
	    catch (Exception e) {
	        logger.log(Level.WARNING, "Unexpected error occurred. Import Aborted.");
	        e.printStackTrace();
	        target = "failure";
	        recordErrors(request, "error.unexpected");
	        request.setAttribute("title_key", "crm.title.import.wizard");
	        request.setAttribute("title_param_key", "1");
	        // Unlike steps 1 to 3, a failure here keeps the temporary table and instead removes
	        // the id and user mappings recorded for this import.
	        rollBackImport(importDataTable, importIdStr);
		    return(mapping.findForward(target));
	    }
	   
	}
	else if(nextStep!= null && nextStep.equals("2") && request.getAttribute("headers")==null) {
	    importDataTable = request.getParameter("importDataTable");
	    final Vector headers = new Vector(ExcelParser.getHeaders(importDataTable));
	    request.setAttribute("headers",headers);
	    return mapping.findForward("fileUploaded");
	}
	
	// Default forward built from the requested page, for example step=3 gives "step3".
	target = "step"+nextStep;
	request.setAttribute("title_key", "crm.title.import.wizard");
	return(mapping.findForward(target));
}

    
    /**
     * Picks the message by checking the temporary table's definition: without a SHEETNUMBER column
     * the user gets error.unexpected, and with one the user gets error.try.csv.
     */
    private void logError(HttpServletRequest request, String importDataTable) throws Exception
    {
        final TableDefinition tDef = MetaDataUtil.getTableDefinitionByName(importDataTable);
        final ColumnDefinition colDef = tDef.getColumnDefinitionByName("SHEETNUMBER");
        if(colDef == null) {
            recordErrors(request, "error.unexpected");
        }
        else {
            recordErrors(request, "error.try.csv");
        }
    }
    /**
     * Builds a fresh ActionErrors holding one global error; saveErrors stores it in the request
     * for the page to show.
     */
    private void recordErrors ( HttpServletRequest request, String key ) {
         ActionErrors errors = new ActionErrors();
         errors.add (ActionErrors.GLOBAL_ERROR, new ActionError(key));
         saveErrors(request, errors);
    }
	/**
	 * A null table name does nothing. A failed drop is logged as a warning and swallowed, so the
	 * error and cancel paths that call this still reach their forward.
	 */
	public static void deleteTempImportTable(String table, final String importId) throws Exception
	{
	    try {
	        if (table != null) {
				    RelationalAPI.getInstance().dropTable(table, false, null);
	        }
		}
		catch(Exception e) {
		    logger.log(Level.WARNING, "Tempororay import table {0} has already been deleted.", table);
		}
	}
    
    /**
     * Removes the CrmSalesEntity and AaaUser mappings recorded for the import id. It is skipped
     * when the id is null, and any failure, including a non-numeric id, is logged and swallowed.
     */
    private static void rollBackImport(String table, final String importId) throws Exception
    {
        try {
            //delete mappings from mappings table.
            if(importId != null) {
                ImportDBService.rollBackImport("CrmIdMappings","SEID", "CrmSalesEntity", Long.valueOf(importId));
                ImportDBService.rollBackImport("CrmUserMappings","USER_ID", "AaaUser", Long.valueOf(importId));
            }
        }
        catch(Exception e) {
            logger.log(Level.WARNING, "Tempororay import table {0} has already been deleted.", table);
        }
    }
	
    /**
     * Deletes the CrmImportInfo row for the id. A null id does nothing, but a non-numeric id
     * throws NumberFormatException, which is not caught here and propagates out of execute.
     */
    private static void cancelImport(String table, final String importId) throws Exception
    {
        if(importId != null) {
            Criteria crt = new Criteria(new Column("CrmImportInfo", "IMPORTID"), Long.valueOf(importId), 0);
            PersistenceCacheUtil.getNonCachePersistenceHandle().delete(crt);
        }
    }
	/**
	 * Parses "row:operation" pairs separated by ";" into a map from row number to operation. For
	 * example, "3:A;7:B" gives {3=A, 7=B}. A null string gives an empty map, a repeated row keeps
	 * its last operation, and a non-numeric row number throws NumberFormatException.
	 */
	private HashMap getOperationsMap( String operationString)
    {
        HashMap operationsMap = new HashMap();
        if(operationString != null) {
        List operations = ReportCustomizationUtil.parseString(operationString,";");
        for(int i=0; i< operations.size(); i++) {
            String operationStr = (String) operations.get(i);
            List operationAndRowNum = ReportCustomizationUtil.parseString(operationStr, ":");
            Long rowNum = Long.valueOf((String)operationAndRowNum.get(0));
            String operation = (String)operationAndRowNum.get(1);
            operationsMap.put(rowNum, operation);
          }
	    }
        return operationsMap;
    }
}
