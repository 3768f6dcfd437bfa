/*
 * Builds Jasper Reports layout pieces (fonts, static texts, text fields, border lines and "page X
 * of Y" fields), assembles a ready-made one-page print that shows only the column headers, and
 * mails reports. The element builders give every element the same mode, position and stretch
 * settings and skip any colour, font or alignment the caller leaves unset, and addPageNumber and
 * drawBorder are built on top of them. getEmptyReport places its header cells using the shared
 * static columnWidth and columnSpacing. sendMail turns a filled print into an XLS attachment,
 * fills an HTML template and hands one message per recipient to MailReport, calling
 * SchedulerUtil.setScheduleProperties before it reads any setting.
 */
package com.adventnet.crm.reports.util;

import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.crm.workflow.util.SchedulerUtil;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBasePrintPage;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;

/**
 * Shared helpers for building Jasper Reports designs and mailing generated reports.
 */
public class JRUtil {
	/**
	 * Public and mutable, so any change here shifts every later getEmptyReport layout; with 130
	 * and 5, header i starts at x = 20 + i * 135.
	 */
	public static int columnWidth = 130;
	public static int columnSpacing = 5; 
	public static int groupPad = 5;
	/**
	 * Only the screen font follows fontName and bold; the PDF font is fixed to Helvetica in
	 * Cp1252, not embedded, so PDF output looks the same whatever fontName is given.
	 */
	public static JRDesignReportFont getJRDesignReportFont (String name, String fontName, int size, boolean bold, boolean isDefault) {
		JRDesignReportFont font = new JRDesignReportFont ();
		font.setName (name);
		font.setDefault (isDefault);
		font.setFontName (fontName);
		font.setSize (size);
		font.setBold (bold);
		// Making it default
		font.setPdfFontName ("Helvetica");
		// Making it to default
		font.setPdfEncoding ("Cp1252");
		
		font.setPdfEmbedded (false);
		return font;
	}
	
	/**
	 * A null font or colour, or a negative alignment byte such as (byte)-1, leaves that property
	 * at the element's default, so callers can set only what they need.
	 */
	public static JRDesignStaticText getJRDesignStaticText (String text, int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign, byte vAlign) {
		JRDesignStaticText txt = new JRDesignStaticText ();
		txt.setX (x);
		txt.setY (y);
		txt.setWidth (width);
		txt.setHeight (height);
		txt.setMode ((byte)1);
		txt.setPositionType ((byte)2);
		txt.setStretchType ((byte)1);
		if (foreColor != null) txt.setForecolor (foreColor);
		if (backColor != null) txt.setBackcolor (backColor);
		txt.setText (text);
		if (font != null) txt.setFont (font);
		if (hAlign >= 0) txt.setTextAlignment (hAlign);
		if (vAlign >= 0) txt.setVerticalAlignment(vAlign);
		return txt;
	}
	
	/**
	 * Text fields print blank instead of "null" for a null value and stretch with overflow, so
	 * long values grow the field downward rather than being cut off; the same rules for null
	 * colours and negative alignment bytes apply as for static text.
	 */
	public static JRDesignTextField getJRDesignTextField (int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign, byte vAlign) {
		JRDesignTextField textField = new JRDesignTextField ();
		textField.setBlankWhenNull (true);
		textField.setX (x);
		textField.setY (y);
		textField.setWidth (width);
		textField.setHeight (height);
		textField.setMode ((byte)1);
		textField.setStretchWithOverflow (true);
		textField.setStretchType ((byte)1);
		textField.setPositionType ((byte)2);
		if (font != null) textField.setFont (font);
		if (hAlign >= 0) textField.setTextAlignment (hAlign);
		if (vAlign >= 0) textField.setVerticalAlignment(vAlign);
                if (backColor != null) textField.setBackcolor(backColor);
                if (foreColor != null) textField.setForecolor(foreColor);
		return textField;
	}
        /*
         * Adds "page X of Y" fields to the given band
         */
        public static void addPageNumber(JRDesignBand band,int width,JRDesignReportFont font) {
            // Places three pieces side by side from the middle of the band; for width 500 the
            // first number sits at x 250 (20 wide), " of " at 270 (20 wide) and the second number
            // at 290 (40 wide).
            JRDesignExpression exp = new JRDesignExpression ();
            exp.setValueClass (String.class);
            exp.setText ("$V{PAGE_NUMBER}+\"\"");
            JRDesignTextField txtField = JRUtil.getJRDesignTextField (width/2,4, 20, 20, font, null, null, (byte)1, (byte)2);
            // Both number fields use the same expression and differ only in evaluation time, which
            // is what lets the first and second show different page values.
            txtField.setEvaluationTime ((byte)1);
            txtField.setExpression (exp);
            band.addElement (txtField);
            JRDesignStaticText txt = JRUtil.getJRDesignStaticText (" of ", width/2 + 20, 4, 20, 20, font, null, Color.black, (byte)2, (byte)2);
            band.addElement (txt);
            exp = new JRDesignExpression ();
            exp.setValueClass (String.class);
            exp.setText ("$V{PAGE_NUMBER}+\"\"");
            txtField = JRUtil.getJRDesignTextField (width/2 + 40, 4, 40, 20, font, null, null, (byte)3, (byte)2);
            // Uses a different evaluation time from the first field, so this one supplies the "Y"
            // of "page X of Y".
            txtField.setEvaluationTime ((byte)2);
            txtField.setExpression (exp);
            band.addElement (txtField);
        }

	/**
	 * Builds the print object directly, without compiling or filling a design: one page with an
	 * optional title 30 units high across the full width, then a single header row at y = 30. Each
	 * item of reportCols must be a ReportColumn or the cast fails; an empty list yields a page
	 * with only the title. With a null title the header row stays at y = 30, leaving the top strip
	 * blank.
	 */
	public static JasperPrint getEmptyReport (List reportCols, int width, JRDesignReportFont boldFont, JRDesignReportFont titleFont, String title) {
		JasperPrint jasperPrint = new JasperPrint ();
		JRPrintPage page = new JRBasePrintPage ();
		if (title != null) {
			JRPrintText printTxt = new JRBasePrintText ();
			printTxt.setX (0);
			printTxt.setY (0);
			printTxt.setWidth (width);
			printTxt.setFont (titleFont);
			printTxt.setMode ((byte)1);
			printTxt.setText (title);
			printTxt.setHeight (30);
			printTxt.setTextAlignment ((byte)2);
			printTxt.setVerticalAlignment ((byte)2);
			page.addElement ((JRPrintElement) printTxt);
		}

		// Headers start 20 units from the left edge.
		int x = 20;
		for (int i=0; i < reportCols.size (); i++) {
            ReportColumn col = (ReportColumn)reportCols.get (i);
            String colName = col.getDisplayName ();
			JRPrintText printTxt = new JRBasePrintText ();
			printTxt.setX (x);
			printTxt.setY (30);
			printTxt.setWidth (columnWidth);
			printTxt.setHeight (20);
                        printTxt.setForecolor (Color.black);
			printTxt.setFont (boldFont);
			printTxt.setBackcolor (new Color (204, 217, 238));
			printTxt.setMode ((byte) 1);
			printTxt.setText (colName);
			printTxt.setTextAlignment ((byte)1);
			printTxt.setVerticalAlignment ((byte)2);
			page.addElement ((JRPrintElement) printTxt);

			// A text-free spacer cell in the same background colour fills the gap after each
			// header, so the header row reads as one continuous strip; the first spacer sits at x
			// 150, 5 wide, and the next header at 155.
			printTxt = new JRBasePrintText ();
			printTxt.setX (x+columnWidth);
			printTxt.setY (30);
			printTxt.setWidth (columnSpacing);
			printTxt.setHeight (20);
			printTxt.setBackcolor (new Color (204, 217, 238));
			printTxt.setMode ((byte)1);
			// Advances past the header and its spacer together, 135 units per column with the
			// defaults.
			x += columnWidth + columnSpacing;
			page.addElement ((JRPrintElement) printTxt);
		}

		jasperPrint.addPage (page);
		return jasperPrint;
	}
        /**
         * Draws a rectangle as four zero-thickness lines: two horizontal at starty and endy, two
         * vertical at startx and endx. For (10, 5) to (110, 45) the horizontal lines are 100 wide
         * and the vertical ones 40 high. A null borderColor leaves the line colours at their
         * defaults.
         */
        public static void drawBorder (JRDesignBand band, int startx, int starty, int endx, int endy, Color borderColor) {
            JRDesignLine line = new JRDesignLine ();
            if (borderColor != null) {
                line.setBackcolor (borderColor);
                line.setForecolor (borderColor);
            }
            line.setMode ((byte) 1);
            line.setDirection ((byte) 2); // horizontal line
            line.setPositionType ((byte) 1);
            line.setX (startx);
            line.setY (starty);
            line.setHeight (0);
            line.setWidth (endx - startx);
            band.addElement (line);


            line = new JRDesignLine ();
            if (borderColor != null) {
                line.setBackcolor (borderColor);
                line.setForecolor (borderColor);
            }
            line.setMode ((byte) 1);
            line.setPositionType ((byte) 1);
            line.setDirection ((byte) 2); // horizontal line

            line.setX (startx);
            line.setY (endy);
            line.setHeight (0);
            line.setWidth (endx - startx);
            band.addElement (line);

            line = new JRDesignLine ();
            if (borderColor != null) {
                line.setForecolor (borderColor);
                line.setBackcolor (borderColor);
            }
            line.setMode ((byte) 1);
            line.setPositionType ((byte) 1);
            line.setDirection ((byte) 1); //vertical line

            line.setX (startx);
            line.setY (starty);
            line.setHeight (endy - starty);
            line.setWidth (0);
            band.addElement (line);

            line = new JRDesignLine ();
            if (borderColor != null) {
                line.setForecolor (borderColor);
                line.setBackcolor (borderColor);
            }
            line.setMode ((byte) 1);
            line.setPositionType ((byte) 1);
            line.setDirection ((byte) 1); //vertical line

            line.setX (endx);
            line.setY (starty);
            line.setHeight (endy - starty);
            line.setWidth (0);
            band.addElement (line);
        }
        /**
         * aArgs must hold a toAddresses map of e-mail address to recipient name, or the key lookup
         * below fails. Each recipient gets a separate message and a new MailReport, and the
         * template read and XLS export are repeated for each one. A null jasperPrint sends the
         * no-data template with no attachment.
         */
        public static void sendMail(HashMap aArgs,JasperPrint jasperPrint) throws Exception {
                    SchedulerUtil.setScheduleProperties();
                    String strSMTPServer = (String)aArgs.get("smtpHost");
                    String strFromAddr = (String)aArgs.get("fromAddress");
                    String strToAddr = (String)aArgs.get("toAddress");
                    String reportName = (String)aArgs.get("reportName");
                    Long repId = (Long)aArgs.get("reportId");
                    HashMap toAddresses = (HashMap)aArgs.get("toAddresses");
                    // Recipients are taken from the map's key set, so the sending order follows
                    // HashMap order, which is unspecified.
                    String[] mailTo= (String[])toAddresses.keySet().toArray(new String[0]);
                    for(int i=0;i<mailTo.length;i++ ){
                        String toEmailId = mailTo[i];
                        String recptName = (String)toAddresses.get(mailTo[i]);
                        String[] toEmailIds =        {
                                    toEmailId
                                };
                        String strSubject = (String) aArgs.get("subject");
                        StringBuffer mesg = new StringBuffer();
                        byte[] arr =null;
                        MailReport send = new MailReport(strSMTPServer);
                        // Stays empty in the no-data case, so the message then carries no
                        // attachment.
                        DataSource[] aAttachment = new DataSource[0];
                                if(jasperPrint==null)
				{
					// The template path comes from a system property read on every pass through
					// the loop.
					arr=SecurityUtil.readFile(System.getProperty("template.mail.nodata.report"));
				}
				else
				{
					arr = SecurityUtil.readFile(System.getProperty("template.mail.report"));

					//Do the jasper to excel conversion now
					ByteArrayOutputStream bos = new ByteArrayOutputStream ();
					// Exports all pages into one sheet, removes empty space between rows and
					// forces a white background, writing into memory rather than a file.
					JRXlsExporter xlsExporter = new JRXlsExporter ();
					xlsExporter.setParameter (JRExporterParameter.JASPER_PRINT, jasperPrint);
					xlsExporter.setParameter (JRExporterParameter.OUTPUT_STREAM, bos);
					xlsExporter.setParameter (JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
					xlsExporter.setParameter (JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
					xlsExporter.setParameter (JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.TRUE);
					xlsExporter.exportReport ();
					byte[] xls = bos.toByteArray ();
					bos.close ();

					// report name with _ instead of space
					aAttachment = new DataSource[1];
					// reportName must not be null here when a print is given; for example "Sales
					// Summary" becomes the attachment "Sales_Summary.xls".
					String attachName = reportName.replace (' ', '_');
					aAttachment[0] = new ByteArrayDataSource (attachName+".xls", xls, "application/vnd.ms-excel");

                                }
				// Decodes the template bytes with the platform default charset.
				String html = new String(arr);
				// The pattern escapes $ because a bare $ is an end anchor in a regex. Names are
				// quoted so $ or \ in them are taken literally, and a missing name is left blank.
				html = html.replaceAll("\\$RECIPIENT_NAME",Matcher.quoteReplacement(recptName == null ? "" : recptName));
				html = html.replaceAll("\\$REPORT_NAMES",Matcher.quoteReplacement(reportName == null ? "" : reportName));
				mesg.append(html);

				//Logos
				DataSource[] adsImages = new DataSource[1];
				// The logo goes in as the single inline image; MailReport adds images only to a
				// text/html body, which this one is, and gives each image a content ID of its name
				// in angle brackets.
				adsImages[0] = new FileDataSource(System.getProperty("logo.file"));
                                // Each message goes to exactly one address, so recipients never
                                // see one another.
                                send.send (toEmailIds, strFromAddr, strSubject, new ByteArrayDataSource ("Body",mesg.toString(),"text/html"), adsImages, aAttachment);
                       }
        }
}
