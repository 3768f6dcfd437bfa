/*
 * Exports a saved report as a PDF, Excel or CSV download, or sends it to a printer, chosen by the
 * "fileType" request parameter. Only users in the "Crm_Implied_Manage_Reports" role get an export;
 * everyone else gets a recorded error and the "SecurityError" forward. The report's type picks the
 * builder: "matrix" reports go through MatrixReportUtil and all others through ReportUtil, both
 * given the date-filter details read from the request. File output is written straight to the
 * response stream under a name made from the current time in milliseconds.
 */
package com.adventnet.crm.reports.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.reports.util.MatrixReportUtil;
import com.adventnet.crm.reports.util.ReportUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.util.JRSaver;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ExportReportAction extends Action {

    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        String target = null;
        // Loaded before the role check because both the security-error path and the success path
        // read the "Reports" title from modulemap[0].
        LinkedHashMap[] modulemap = CommonDBService.getModuleHashMap();
        
        if(request.isUserInRole("Crm_Implied_Manage_Reports")){
        	
        	String fileType = request.getParameter("fileType");
        	String reportId = request.getParameter("reportId");
        	
        	// A missing or non-numeric reportId makes Long.valueOf throw NumberFormatException,
        	// which propagates out of execute.
        	Long repId = Long.valueOf(reportId);
        	 // A null type fails the null checks below and falls through to the plain ReportUtil
        	 // builder.
        	 String repType = ReportUtil.getReportType(repId);
        	
        	JasperPrint jasperPrint = null;
        	// Date filter values are parsed from this request by CustomizeReportAction's static
        	// helper and passed unchanged to whichever builder runs.
        	HashMap stdDateFilterDetails = CustomizeReportAction.getStdDateFilterDetails(request);
        	// Milliseconds since the epoch as text, so a value N yields a download named "N.pdf",
        	// "N.xls" or "N.csv".
        	String fileName= new Date().getTime()+ "";
        	// An absent fileType makes equals throw NullPointerException; a value other than pdf,
        	// xls, csv or print matches no branch and nothing is exported.
        	if(fileType.equals("pdf")){
        	    // PDF and print call the builders with flags (true, false, true), while xls and
        	    // csv use (true, true, false).
        	    if(repType!=null && repType.equals("matrix")){
    				jasperPrint = MatrixReportUtil.getMatrixReport(repId, true, false, true, stdDateFilterDetails,null);
    			}else{
    				jasperPrint = ReportUtil.getReport(repId, true, false, true, stdDateFilterDetails,null);
    			}
        		ServletOutputStream ouputStream = response.getOutputStream();
        		// The whole PDF is rendered into memory first, which is what lets Content-Length
        		// be set to its exact byte count before writing.
        		byte []bytes = JasperPrintManager.printReportToPdf(jasperPrint);
        		response.setHeader("Content-Disposition","attachment;filename=\""+fileName+".pdf\"");
        		response.setContentType("application/pdf");
        		response.setContentLength(bytes.length);
        		ouputStream.write(bytes,0,bytes.length);
        		ouputStream.flush();
        		ouputStream.close();
        	} else if(fileType.equals("xls") ) {
        	    if(repType!=null && repType.equals("matrix")){
        	        jasperPrint = MatrixReportUtil.getMatrixReport(repId, true, true, false, stdDateFilterDetails,null);
                }else{
                    jasperPrint = ReportUtil.getReport(repId, true, true, false, stdDateFilterDetails,null);
                }
        		ServletOutputStream ouputStream = response.getOutputStream();
        		// The xls exporter writes straight into the response stream, so no content length
        		// is set for this format.
        		JRXlsExporter xlsExporter = new JRXlsExporter();
        		response.setContentType("application/vnd.ms-excel");
        		response.setHeader("Content-Disposition","attachment;filename=\""+fileName+".xls\"");
        		xlsExporter.setParameter(JRExporterParameter.JASPER_PRINT,jasperPrint);
        		xlsExporter.setParameter(JRExporterParameter.OUTPUT_STREAM,ouputStream);
        		// All pages go on one sheet, blank space between rows is dropped, and cells get a
        		// white background.
        		xlsExporter.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
        		xlsExporter.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
        		xlsExporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
        		xlsExporter.exportReport();
        		ouputStream.flush();
        		ouputStream.close();	
        	} else if(fileType.equals("csv") ) {
        		if(repType!=null && repType.equals("matrix")){
					jasperPrint = MatrixReportUtil.getMatrixReport(repId, true, true, false, stdDateFilterDetails,null);
				}else{
					jasperPrint = ReportUtil.getReport(repId, true, true, false, stdDateFilterDetails,null);
				}
        		ServletOutputStream ouputStream = response.getOutputStream();
        		JRCsvExporter csvExporter = new JRCsvExporter();
        		// CSV is sent with the same Excel content type as xls; only the file extension
        		// differs.
        		response.setContentType("application/vnd.ms-excel");
        		response.setHeader("Content-Disposition","attachment;filename=\""+fileName+".csv\"");
        		csvExporter.setParameter(JRExporterParameter.JASPER_PRINT,jasperPrint);
        		csvExporter.setParameter(JRExporterParameter.OUTPUT_STREAM,ouputStream);
        		csvExporter.exportReport();
        		ouputStream.flush();
        		ouputStream.close();	
        	} else if(fileType.equals("print")) {
        		if(repType!=null && repType.equals("matrix")){
    				jasperPrint = MatrixReportUtil.getMatrixReport(repId, true, false, true, stdDateFilterDetails,null);
    			}else{
    				jasperPrint = ReportUtil.getReport(repId, true, false, true, stdDateFilterDetails,null);
    			}
        		// The report is saved to a file named fileName, a relative path resolved against
        		// the JVM's working directory, and the print exporter reads it back from there by
        		// name.
        		JRSaver.saveObject(jasperPrint,fileName);
        		PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
        		// Requests A4 paper; the service attribute set stays empty, so it adds no
        		// constraint on printer selection.
        		printRequestAttributeSet.add(MediaSizeName.ISO_A4);

        		PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet();
        		JRPrintServiceExporter exporter = new JRPrintServiceExporter();

        		exporter.setParameter(JRExporterParameter.INPUT_FILE_NAME, fileName);
        		exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, printRequestAttributeSet);
        		exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE_ATTRIBUTE_SET, printServiceAttributeSet);
        		// The page-setup dialog is skipped but the print dialog is shown, by the JVM
        		// running this action.
        		exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PAGE_DIALOG, Boolean.FALSE);
        		exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, Boolean.TRUE);
        		exporter.exportReport();
			}
        	
        }
        else{
            // The security-error path returns at once with its own title key, so it never reaches
            // the export title set below.
            recordErrors(request, "crm.security.error");
            target = "SecurityError";
            request.setAttribute("title_key", "crm.title.export.report.security.error");
            request.setAttribute("title_param_key", modulemap[0].get("Reports"));
            return mapping.findForward(target);
        }
        
        // Reached after any export branch, or after none when fileType matched nothing.
        request.setAttribute("title_key", "crm.title.export.report");
        request.setAttribute("title_param_key", modulemap[0].get("Reports"));
        return mapping.findForward(target);
    }

    /**
     * Same helper as in the folder action: one global error under the given key, saved into the
     * request for the forwarded view.
     */
    private void recordErrors(HttpServletRequest request, String key) {
        ActionErrors error = new ActionErrors();
        error.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError(key));
        saveErrors(request, error);
    }
    
    
}
