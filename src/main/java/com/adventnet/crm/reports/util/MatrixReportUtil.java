/*
 * Builds a matrix (cross-tab) report as a JasperReports print from a stored report definition:
 * row-header columns become sorted groups, and each distinct value of the column-header column
 * becomes its own field and column, filled with the summary column's type. getMatrixReport drives
 * the whole path. It loads the report query and its configuration rows, then calls
 * getDistinctSummColOneVec for the distinct row-header values and the private
 * getDistinctSummRowOneVec for the encoded distinct column-header values. From those it lays out
 * the title, detail and summary bands, compiles the design and fills it from a
 * MatrixCustomDataSource. The private helper adds joins and criteria to the shared query, so
 * getMatrixReport saves the report criteria first and restores them before filling. Header values
 * are encoded with fixed tokens so they can serve as field names, and display names are decoded
 * back.
 */
package com.adventnet.crm.reports.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authorization.AuthorizationEngine;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.FormatUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.awt.Color;
import java.sql.Connection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;

public class MatrixReportUtil 
{
    /**
     * Used only to warn about duplicate field declarations and about a failed report fill.
     */
    private static Logger logger = Logger.getLogger(MatrixReportUtil.class.getName());
    /**
     * Placed as static text at the bottom of the summary band, and only for PDF and Excel exports.
     */
    private static final String COPYRIGHT_MSG = "Copyright (c) 2005 -2006 Examplesoft, Inc. All rights reserved";

	/**
	 * Reads the report's CrmMtxRowHeaderCols rows and builds a Column from the TABLENAME,
	 * COLUMNNAME and COLUMNALIAS of the first one; any further rows are ignored.
	 */
	public static Column getRowHeaderColumn(Long repId) throws Exception {
		Column rhCol = null;
		SelectQuery rowHeaderQry = new SelectQueryImpl(new Table("CrmMtxRowHeaderCols"));
	    rowHeaderQry.addSelectColumn(new Column(null,"*"));
		
	    Criteria cr = new Criteria(new Column("CrmMtxRowHeaderCols", "MATRIXREPORTID"), repId, 0);
	    rowHeaderQry.setCriteria(cr);
	    DataObject rhDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(rowHeaderQry);

	    // When no row matched, the DataObject holds no such table, so null is returned to mean no
	    // row header is configured.
	    if(rhDo.containsTable("CrmMtxRowHeaderCols"))
	    {
	    	Row rhRow = rhDo.getFirstRow("CrmMtxRowHeaderCols");

	    	String table = (String)rhRow.get("TABLENAME");
	    	String col = (String)rhRow.get("COLUMNNAME");
	    	String colAlias = (String)rhRow.get("COLUMNALIAS");
	    	rhCol = new Column(table, col, colAlias);
	    }
	    return rhCol;
	}
	
	/**
	 * Delegates to getRowHeaderColumn and returns null when the report has no row-header row.
	 */
	public static String getRowHeaderColumnName(Long repId) throws Exception {
		String rhColName = null;
		Column rhCol = getRowHeaderColumn(repId);
		if(rhCol != null){
			return rhCol.getColumnName();
		}
		return null;
	}
	
	/**
	 * Same lookup as getRowHeaderColumn, but against CrmMtxColHeaderCols; only the first row is
	 * used, and null is returned when none exists.
	 */
	public static Column getColHeaderOneColumn(Long repId) throws Exception 
	{
		Column chCol = null;
		SelectQuery colHeaderQry = new SelectQueryImpl(new Table("CrmMtxColHeaderCols"));
		colHeaderQry.addSelectColumn(new Column(null,"*"));
		
		Criteria cr = new Criteria(new Column("CrmMtxColHeaderCols", "MATRIXREPORTID"), repId, 0);
		colHeaderQry.setCriteria(cr);
		DataObject rhDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(colHeaderQry);

		if(rhDo.containsTable("CrmMtxColHeaderCols"))
		{
			Row rhRow = rhDo.getFirstRow("CrmMtxColHeaderCols");

			String table = (String)rhRow.get("TABLENAME");
			String col = (String)rhRow.get("COLUMNNAME");
			String colAlias = (String)rhRow.get("COLUMNALIAS");
			chCol = new Column(table, col, colAlias);
		}
		return chCol;
	}
	
	/**
	 * getMatrixReport compares field column names with this result, so fields that share the
	 * header column's name are typed like the summary column.
	 */
	public static String getColHeaderOneColName(Long repId) throws Exception {
		
		String colName = null;
		Column chCol = getColHeaderOneColumn(repId);
		if(chCol != null){
			return chCol.getColumnName();
		}
		return null;
	}

	/**
	 * Looks up CrmSummaryColumns by SUMMARYCOLUMNINFOID, using the passed id as the value, and
	 * builds a Column from the first matching row or returns null.
	 */
	public static Column getSummTotalColOne(Long repId) throws Exception 
	{
		Column sumTotCol = null;
		SelectQuery sumTotColQry = new SelectQueryImpl(new Table("CrmSummaryColumns"));
		sumTotColQry.addSelectColumn(new Column(null,"*"));
		
		Criteria cr = new Criteria(new Column("CrmSummaryColumns", "SUMMARYCOLUMNINFOID"), repId, 0);
		sumTotColQry.setCriteria(cr);
		DataObject rhDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sumTotColQry);

		if(rhDo.containsTable("CrmSummaryColumns"))
		{
			Row rhRow = rhDo.getFirstRow("CrmSummaryColumns");

			String table = (String)rhRow.get("TABLENAME");
			String col = (String)rhRow.get("COLUMNNAME");
			String colAlias = (String)rhRow.get("COLUMNALIAS");
			sumTotCol = new Column(table, col, colAlias);
		}
		return sumTotCol;
	}

	/**
	 * Counts the rows of the named table held in the DataObject.
	 */
	public static int getNumOfRowsInDO(DataObject datObj, String tableName) {
		return datObj.size(tableName);
	}
	
	/**
	 * Maps each encoded field name, in the form "$F{name}", to a readable form in which only the
	 * dash and colon tokens are turned back; for example "A222222sB" gives the key "$F{A222222sB}"
	 * and the value "A-B".
	 */
	public static HashMap getDateFieldHashMap(Vector summRowOneVec) throws Exception {
		HashMap dateMapValHashMap = new HashMap();
		if(summRowOneVec.size() > 0){
			Enumeration dateStrEnum = summRowOneVec.elements();			
			while(dateStrEnum.hasMoreElements()){
				String dateFldStr = (String) dateStrEnum.nextElement();
				// The key is built before the tokens are restored, so it matches the encoded field
				// names declared in the report design.
				String keyStr = "$F{"+dateFldStr+"}";
				dateFldStr = dateFldStr.replace("222222s", "-");
				dateFldStr = dateFldStr.replace("999999s", ":");				
				if(dateFldStr != null){
					dateMapValHashMap.put(keyStr, dateFldStr);
				}
			}
		} 
		return dateMapValHashMap;
		
	}
	
	/**
	 * Returns the distinct values of the report's row-header column, sorted ascending, as found by
	 * a query that joins the header's table to the module's CrmSalesEntity rows under the given
	 * criteria. The result is empty when the report has no row-header row.
	 */
	public static Vector getDistinctSummColOneVec(Long repId, Criteria actCrit) throws Exception {

			Vector sumCol1Vec = new Vector();
			Connection conn = null;
			DataSet sumColDs = null;
			try{
								
				//retrieve primary module
				SelectQuery repSq = new SelectQueryImpl(new Table("CrmReport"));
				// The join to CrmReportModules makes PRIMARYMODULE available; the module picks the
				// joins added below and the numbered CrmSalesEntity alias.
				repSq.addJoin(new Join(new Table("CrmReport"), new Table("CrmReportModules"), new String[] {"REPORTID"}, new String[] {"REPORTMODULESID"}, 1));
				repSq.addSelectColumn(new Column(null,"*"));
				Criteria crt = new Criteria(new Column("CrmReport", "REPORTID"), repId, 0);
				repSq.setCriteria(crt);
				DataObject repDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(repSq);

				// Any failure from here on, such as a missing report row, lands in the catch
				// below, which prints the trace and returns whatever has been collected so far.
				Row repRow = repDo.getFirstRow("CrmReport");
				String repType = (String) repRow.get("REPORTTYPE");
				Row repModulesRow = repDo.getFirstRow("CrmReportModules", repRow);
				String pyModule = (String) repModulesRow.get("PRIMARYMODULE");
				//retrieve primary module end
				
				SelectQuery rowHeaderQry = new SelectQueryImpl(new Table("CrmMtxRowHeaderCols"));
				rowHeaderQry.addSelectColumn(new Column(null,"*"));
				
				Criteria cr = new Criteria(new Column("CrmMtxRowHeaderCols", "MATRIXREPORTID"), repId, 0);
				rowHeaderQry.setCriteria(cr);
				DataObject rhDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(rowHeaderQry);

				if(rhDo.containsTable("CrmMtxRowHeaderCols"))
				{
					Row rhRow = rhDo.getFirstRow("CrmMtxRowHeaderCols");
	
					// TABLENAME holds a table alias; the real table name is derived from it on the
					// next lines.
					String tableAlias = (String)rhRow.get("TABLENAME");
					String strTable = tableAlias;
					// An alias that starts with AaaUser or CrmSalesEntity maps to that base table;
					// any other alias is used as the table name itself.
					if(tableAlias.startsWith("AaaUser")){
						strTable = "AaaUser";
					}else if(tableAlias.startsWith("CrmSalesEntity")){
						strTable = "CrmSalesEntity";
					}	
					String col = (String)rhRow.get("COLUMNNAME");
					String colAlias = (String)rhRow.get("COLUMNALIAS");
		
					Column columnObj = new Column(tableAlias,col,colAlias);
					
					// The base table keeps its alias so that the selected column, which is
					// qualified by the alias, resolves against it.
					SelectQuery sq = new SelectQueryImpl(new Table(strTable,tableAlias));
					// The primary key of the real table is the join key for all three join shapes
					// below.
					String pkCol = CommonDBService.getPKColumn(strTable);
					// AaaUser headers join to the module's CrmSalesEntity alias on SMOWNERID and
					// then get the module joins; CrmSalesEntity headers get only the module joins;
					// any other table joins on PK equals SEID and gets no module joins.
					if(tableAlias.startsWith("AaaUser")){
						sq.addJoin(new Join( new Table(strTable,tableAlias),new Table("CrmSalesEntity","CrmSalesEntity"+ReportCustomizationUtil.getModuleId(pyModule)),new String[]{pkCol},new String[]{"SMOWNERID"},2));
						MatrixReportUtil.addJoinForModule(sq, pyModule);
					}else if(tableAlias.startsWith("CrmSalesEntity")){
						MatrixReportUtil.addJoinForModule(sq, pyModule);
					}else{	    
						sq.addJoin(new Join( new Table(strTable),new Table("CrmSalesEntity","CrmSalesEntity"+ReportCustomizationUtil.getModuleId(pyModule)),new String[]{pkCol},new String[]{"SEID"},2));
					}
					Column distinctSumCol1 = columnObj;
					// The distinct column with an ascending sort yields each header value once, in
					// sorted order.
					distinctSumCol1 = distinctSumCol1.distinct();
		
					sq.addSelectColumn(distinctSumCol1);
					sq.addSortColumn(new SortColumn(distinctSumCol1, true));
					
					// The caller's criteria become the whole filter; null leaves the query
					// unfiltered.
					if(actCrit != null){
						sq.setCriteria(actCrit);
					}
					// The connection comes straight from RelationalAPI and is closed in the
					// finally block, whatever the outcome.
					RelationalAPI relAPI = RelationalAPI.getInstance();
					conn = relAPI.getConnection();
					sumColDs = relAPI.executeQuery(sq,conn);
	
					// Only the first selected column is read; a null header value is added to the
					// vector as null.
					while(sumColDs.next()){
						Object obj = sumColDs.getValue(1);
						sumCol1Vec.add(obj);
					}
	
				}
			}catch(Exception e){
				e.printStackTrace();				
			}
			finally{
				// The data set is closed before its connection; each is skipped when it was never
				// opened.
				if(sumColDs != null){
					sumColDs.close();
				}
				if(conn != null){
					conn.close();
				}
			}
			return sumCol1Vec;
		}
	
	
	/**
	 * Narrows sqry to rows whose row-header value is among the distinct row-header values, runs
	 * it, and returns the encoded distinct column-header values. It changes sqry's joins and
	 * criteria in place, so the caller must restore them.
	 */
	private static Vector getDistinctSummRowOneVec(Long repId, SelectQuery sqry, Column chCol) throws Exception {

		// The distinct row-header values are computed with the query's criteria as they stand
		// before this method changes them.
		Vector distCol1Vec = getDistinctSummColOneVec(repId,sqry.getCriteria());
		Vector distRow1Vec = new Vector();
		
		// With no row-header values the query is left untouched and an empty vector is returned.
		if(!distCol1Vec.isEmpty())
		{
			DataObject fullDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
			// getFullCriteria ORs one condition per row-header value, for example (header = East)
			// OR (header = West).
			Criteria cr = getFullCriteria(distCol1Vec, repId);
			Criteria actSqCr = sqry.getCriteria();
			
			String chColTableAlias = chCol.getTableAlias();
			// A header column on a table other than AaaUser or CrmSalesEntity is joined to
			// CrmSalesEntity on its PK, and only rows with PRESENCE TRUE are kept.
			if(!(chColTableAlias.startsWith("AaaUser") || chColTableAlias.startsWith("CrmSalesEntity"))){
				String pkCol = CommonDBService.getPKColumn(chColTableAlias);
				sqry.addJoin(new Join(new Table(chColTableAlias), new Table("CrmSalesEntity"), new String[] {pkCol}, new String[]{"SEID"},2));
				Criteria chColPresCr = new Criteria(new Column("CrmSalesEntity","PRESENCE"), Boolean.TRUE, 0);
				// The PRESENCE condition is attached only when value criteria exist.
				if(cr != null){
					cr = cr.and(chColPresCr);
				}
			}
			
			// The report's own criteria are ANDed on, or used alone when no value criteria were
			// built.
			if(cr != null && actSqCr != null){
				cr = cr.and(actSqCr); 
			}else if(actSqCr != null){
				cr = actSqCr;
			}
			if(cr != null) {
				sqry.setCriteria(cr);
			}
			// The fetch goes through the persistence handle into a DataObject; sqry keeps the
			// added join and criteria afterwards.
			fullDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sqry);
			distRow1Vec = getDistinctSummRowOneVec(fullDo, repId, chCol);
		}
    	return distRow1Vec;
	
	}

	/**
	 * Returns null for an empty vector; otherwise returns a chain of Criteria, one per value, on
	 * the report's row-header column, joined with or in vector order.
	 */
	public static Criteria getFullCriteria(Vector distColVec, Long repId) throws Exception {
		Criteria cr = null;
		Column col = getRowHeaderColumn(repId);
		if(!distColVec.isEmpty())
		{
			Enumeration crEnum = distColVec.elements();
			while(crEnum.hasMoreElements())
			{
				Object crObj = crEnum.nextElement();
				if(cr != null){
					cr = cr.or(new Criteria(col, crObj, 0));
				}else{
					cr = new Criteria(col,crObj, 0);
				}
			}
		}
		return cr;		
	}

	/**
	 * Collects the distinct values of chCol's alias and column from the DataObject, encoded for
	 * use as field names, in first-seen order; a null chCol gives an empty vector.
	 */
	public static Vector getDistinctSummRowOneVec(DataObject fullDo,
			Long repId, Column chCol) throws Exception {

	    Vector summRow1Vec = new Vector();
	    int counter = 0;
	    if(chCol != null){
	    	Iterator fullDoItr = fullDo.get(chCol.getTableAlias(),chCol.getColumnName());
		    while(fullDoItr.hasNext()){
		    	counter++;
		    	String distSummRow1Val = null;
		    	Object rowVal = fullDoItr.next();
		    	if(rowVal != null){
		    		distSummRow1Val = rowVal.toString();
		    	}
				// Spaces become underscores and each listed punctuation mark becomes a fixed
				// token; for example "Net (East)" becomes "Net_(East)", then "Net_333333sEast)",
				// then "Net_333333sEast444444s".
				if(distSummRow1Val != null && !distSummRow1Val.equals("")){
					distSummRow1Val = distSummRow1Val.replace(" ", "_");
					distSummRow1Val = distSummRow1Val.replace("/", "111111s");
					distSummRow1Val = distSummRow1Val.replace("-", "222222s");
					distSummRow1Val = distSummRow1Val.replace("(", "333333s");
					distSummRow1Val = distSummRow1Val.replace(")", "444444s");
					distSummRow1Val = distSummRow1Val.replace("%", "555555s");
					distSummRow1Val = distSummRow1Val.replace("&", "666666s");
					distSummRow1Val = distSummRow1Val.replace(".", "777777s");
					distSummRow1Val = distSummRow1Val.replace("@", "888888s");
					distSummRow1Val = distSummRow1Val.replace(":", "999999s");
					distSummRow1Val = distSummRow1Val.replace(",", "111111q");
					distSummRow1Val = distSummRow1Val.replace("+", "222222q");
					distSummRow1Val = distSummRow1Val.replace("?", "333333q");
				}else{
					distSummRow1Val = "_";
				}
				// The duplicate check keeps the first occurrence, so the order follows the
				// DataObject's iteration; Vector.contains is a linear scan.
				if(!summRow1Vec.contains(distSummRow1Val )){
					summRow1Vec.add(distSummRow1Val);
				}
		    }
	    }		
	    return summRow1Vec;
	}

	/**
	 * Convenience overload with no standard date filter and no order-by override.
	 */
	public static JasperPrint getMatrixReport(Long reportId, boolean showDetails, boolean exportToExcel, boolean exportToPdf) throws Exception 
	{
		return getMatrixReport(reportId, showDetails, exportToExcel, exportToPdf, null,null); 
	}
	
	/**
	 * Builds the JasperPrint for a matrix report; it returns null when filling fails or yields no
	 * pages. The report needs at least one summary column, because sumColAlias is dereferenced
	 * when the caption row is built.
	 */
	public static JasperPrint getMatrixReport(Long reportId, boolean showDetails, boolean exportToExcel, boolean exportToPdf,HashMap stdDateFilterDetails,SortColumn orderByColumn) throws Exception
    {
    	JRDesignBand summaryBand = null;
		
		long time = System.currentTimeMillis();
		
		ReportUtil.setJasperClasspath();

		Locale currLocale = null;
		
	    // getReportQuery fills repDo with the report's configuration rows, which the lines below
	    // read from it.
	    DataObject repDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
	    SelectQuery qry = ReportUtil.getReportQuery(reportId, repDo,stdDateFilterDetails,orderByColumn);
	    
	    // An on-screen view is limited to a range of 2000 starting at 0; PDF and Excel exports
	    // fetch every row.
	    if (!(exportToPdf || exportToExcel))
	        qry.setRange(new Range(0, 2000));
	    
	    Row repRow = repDo.getFirstRow("CrmReport");
	    
	    String title = (String) repRow.get("REPORTNAME");
	    String state =  (String) repRow.get("STATE");
	    Row repModRow = repDo.getFirstRow("CrmReportModules");
		
		String repPrimModule = (String) repModRow.get("PRIMARYMODULE");
		String secModules = (String) repModRow.get("SECONDARYMODULES");
		List secModuleList = null;
		// SECONDARYMODULES is a colon-separated list; the list stays null when the column is null.
		if(secModules != null)
			secModuleList  = ReportCustomizationUtil.parseString(secModules, ":");
	    
		// Double is kept as the cell type when the report has no summary column.
		Class colHdrClassType = Double.class;
		String sumColAlias = null;
		
		HashMap summaryMap = new HashMap();
		// With several summary columns, the last one read sets both sumColAlias and
		// colHdrClassType.
		Iterator summaryCols = repDo.getRows("CrmSummaryColumns", repRow);
		while(summaryCols != null && summaryCols.hasNext())
		{
			Row summaryColRow = (Row)summaryCols.next();
			
			String table = (String)summaryColRow.get("TABLENAME");
			String col = (String)summaryColRow.get("COLUMNNAME");
		    
			String colAlias = (String)summaryColRow.get("COLUMNALIAS");

			sumColAlias = colAlias;
			Column columnObj = new Column(table, col, colAlias);		    
		    
			String ctcTableAlias = ReportUtil.validateTableAlias(columnObj.getTableAlias());
			TableDefinition ctcTableDef = MetaDataUtil.getTableDefinitionByName(ctcTableAlias);
			ColumnDefinition ctcColDef = ctcTableDef.getColumnDefinitionByName(columnObj.getColumnName());
			// The summary column's database type sets the value class used for every
			// per-header-value field, variable and total below.
			colHdrClassType = ReportUtil.getJavaClassForType(ctcColDef.getDataType());

			qry.getSelectColumns();
			if (ReportUtil.contains(qry.getSelectColumns(), columnObj) == -1){
			}

			Iterator summaryCalcs = repDo.getRows("CrmSummaryCalcs", summaryColRow);
			java.util.List calculations = new java.util.ArrayList();
			while(summaryCalcs != null && summaryCalcs.hasNext()) {
			    Row summaryCalcRow = (Row)summaryCalcs.next();
			    String calcType = (String)summaryCalcRow.get("CALCULATIONTYPE");
			    // CALCULATIONTYPE must be numeric text; Byte.valueOf throws NumberFormatException
			    // otherwise.
			    Byte calcTypeObj = Byte.valueOf(calcType);
			    calculations.add(calcTypeObj);			    
			}
			summaryMap.put(columnObj, calculations);
		}
		JasperDesign jasperDesign = new JasperDesign();
		jasperDesign.setName("CRMReport_" + CommonDBService.getUniqueId());
		jasperDesign.setLeftMargin(0);
		jasperDesign.setRightMargin(0);
		jasperDesign.setTopMargin(0);
		jasperDesign.setBottomMargin(0);
		
		// Excel exports use 10-point text instead of 11; the title font is 4 points larger, so 14
		// or 15.
		int normalSize = 11;
		if(exportToExcel) {
		    normalSize = 10;
		}
		
		JRDesignReportFont normalFont = JRUtil.getJRDesignReportFont("Arial_normal","Verdana",normalSize,false,false);
		jasperDesign.addFont(normalFont);
		
		JRDesignReportFont boldFont = JRUtil.getJRDesignReportFont("Arial_bold","Verdana",normalSize,true, false);
		jasperDesign.addFont(boldFont);

		JRDesignReportFont titleFont = JRUtil.getJRDesignReportFont("_font","Verdana",normalSize + 4,true,false);
		jasperDesign.addFont(titleFont);

		JRDesignReportFont pageHeaderFont = JRUtil.getJRDesignReportFont("pageheader_font","Verdana",normalSize,true,false);
		jasperDesign.addFont(pageHeaderFont);

		JRDesignReportFont groupHeaderFont = JRUtil.getJRDesignReportFont("grpheader_font","Verdana",normalSize,true,false);
		jasperDesign.addFont(groupHeaderFont);
		
		int groupColIndex =0;
		List groupByCols = new ArrayList();
		List groupBySortCols = new ArrayList();
		List grps = new ArrayList();
		// Each row-header row becomes a sort column, a leading select column and a report group,
		// in the order the rows are read.
		Iterator groupCols = repDo.getRows("CrmMtxRowHeaderCols", repRow);
		while(groupCols != null  && groupCols.hasNext()) {
		    Row groupCol = (Row)groupCols.next();

		    String table = (String)groupCol.get("TABLENAME");
		    String colName = (String)groupCol.get("COLUMNNAME");
		    String colAlias = (String)groupCol.get("COLUMNALIAS");
		    
		    String sortOrder = (String)groupCol.get("SORTORDER");
		    // SORTORDER must be non-null; any value other than "ASC" sorts descending.
		    boolean asc = sortOrder.equals("ASC") ? true:false;
		    // The caller's order-by column overrides the stored direction when it names the same
		    // table alias and column.
		    if (orderByColumn != null) {
			    Column orderCol = orderByColumn.getColumn();
			    if (table.equals(orderCol.getTableAlias()) && colName.equals(orderCol.getColumnName()))
			    	asc = orderByColumn.isAscending();
		    }
		    
		    Column col = new Column(table, colName,colAlias);
		    groupByCols.add(col);
		    
		    SortColumn sc = new SortColumn(col, asc );
		    // Inserting at groupColIndex puts the row-header sorts first, ahead of any sorts the
		    // report query already has.
		    qry.addSortColumn(sc, groupColIndex );
		    groupBySortCols.add(sc);

            JRDesignGroup g = null;
		    // A failure while moving the select column or creating the group is printed and
		    // skipped; the sort column has already been added.
		    try {
			    // An existing select column is removed and reinserted at the group index, keeping
			    // its original instance and alias.
			    int index = ReportUtil.contains(qry.getSelectColumns(),col)	;
			    if (index!=-1){
				    col=(Column)qry.getSelectColumns().get(index);
				    qry.removeSelectColumn(index);			
			    }
			    qry.addSelectColumn(col, groupColIndex);
			    groupColIndex++;
			    
			    g = ReportUtil.createGroup(col);
			    jasperDesign.addGroup(g);
			    grps.add(g);
		    } catch (Exception e){ e.printStackTrace(); }
		}
		
		Iterator colHeader1Itr = repDo.getRows("CrmMtxColHeaderCols", repRow);
		Column chCol = null;
		String chTable = null;
		String chColAlias = null;
		String chColName = null;

		// If several column-header rows exist, the values from the last one read are kept.
		while(colHeader1Itr != null  && colHeader1Itr.hasNext()) 
		{
			Row chRow = (Row)colHeader1Itr.next();
			chTable = (String)chRow.get("TABLENAME");
			chColName = (String)chRow.get("COLUMNNAME");
			chColAlias = (String)chRow.get("COLUMNALIAS");

		    String chSortOrder = (String)chRow.get("SORTORDER");
		    boolean chAsc = chSortOrder.equals("ASC") ? true:false;
		    if(orderByColumn != null)
		    {
		    	Column orderCol = orderByColumn.getColumn();
			    if(chTable.equals(orderCol.getTableAlias()) && chColName.equals(orderCol.getColumnName()))
			    {
			    	chAsc = orderByColumn.isAscending();
			    }
		    }
			chCol = new Column(chTable, chColName, chColAlias);		    
		}
		
		int width = 0;		
		
		// The select list already reflects the reordering above.
		List selectCols = qry.getSelectColumns();
		HashMap fieldTypes = FormatUtil.getFieldTypes(selectCols);
		// repCols is a copy, so adding the per-value columns leaves the query's select list
		// unchanged.
		List repCols = new ArrayList(selectCols);		
		List reportCols = new ArrayList();
		
		String summRowOneColName = getColHeaderOneColName(reportId);
		// This runs before the private getDistinctSummRowOneVec call adds header criteria and
		// joins to qry.
		Vector distCol1Vec = getDistinctSummColOneVec(reportId,qry.getCriteria());
		// The report's own criteria, for the cells: the second call adds header criteria and joins.
		Criteria repCrit = qry.getCriteria();
		
		// This call changes qry's criteria and joins in place; repCrit above keeps the originals
		// for the fill.
		Vector summRowOneVec = getDistinctSummRowOneVec(reportId,qry,chCol);
		// The header column is replaced by per-value columns only when it is among the query's
		// select columns.
		int chIndex = ReportUtil.contains(qry.getSelectColumns(),chCol);
		
		if(chIndex != -1)
		{
			// The instance from the select list is taken so that the removal below matches it.
			chCol = (Column)qry.getSelectColumns().get(chIndex);
			if(summRowOneVec.size() > 0 )
			{
				Enumeration srEnum = summRowOneVec.elements();
				while(srEnum.hasMoreElements())
				{
					// Entries come from getDistinctSummRowOneVec already encoded, so these
					// replacements return them unchanged; each becomes the alias of a new column
					// over the same table and column.
					String colAliasStr = (String) srEnum.nextElement();
					if(colAliasStr == null)
						colAliasStr = "_";
					    colAliasStr = colAliasStr.replace("/", "111111s");
					    colAliasStr = colAliasStr.replace("-", "222222s");
					    colAliasStr = colAliasStr.replace("(", "333333s");
					    colAliasStr = colAliasStr.replace(")", "444444s");
					    colAliasStr = colAliasStr.replace("%", "555555s");
					    colAliasStr = colAliasStr.replace("&", "666666s");
					    colAliasStr = colAliasStr.replace(".", "777777s");
					    colAliasStr = colAliasStr.replace("@", "888888s");
					    colAliasStr = colAliasStr.replace(":", "999999s");
					    colAliasStr = colAliasStr.replace(",", "111111q");
					    colAliasStr = colAliasStr.replace("+", "222222q");
					    colAliasStr = colAliasStr.replace("?", "333333q");
					    
					repCols.add(new Column(chTable, chColName, colAliasStr));
				}
			}
			// The original header column is dropped; the per-value columns stand in for it.
			repCols.remove(chCol);
		}
		
		// Declares one design field per remaining column, named by its alias and typed by the
		// column's database type.
		for (int i=0; i<repCols.size(); i++)
		{
		    Column col = (Column)repCols.get(i);
		    
		    JRDesignField field = new JRDesignField();
		    field.setName(col.getColumnAlias());
		    String tableAlias = ReportUtil.validateTableAlias(col.getTableAlias());
		    TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableAlias);
		    
		    ColumnDefinition colDef = tableDef.getColumnDefinitionByName(col.getColumnName());
		    Class classType = ReportUtil.getJavaClassForType(colDef.getDataType());
		    
		    field.setValueClass(classType); 

		    // Per-value columns share the header column's name, so they take the summary column's
		    // class; for example, a Long amount makes each per-value field a Long.
		    if (col.getColumnName().equals(summRowOneColName)) {
		    	field.setValueClass(colHdrClassType);
		    } 

		    // A second field with the same alias makes addField throw; the warning is logged and
		    // the first declaration stays.
		    try {
			    jasperDesign.addField(field);
		    } catch(Exception e) {
			    logger.log(Level.WARNING, "Duplicate declaration of field: {0}", new Object[]{field.getName()});	
		    }
		} 
		
		    // GrandTotals is Integer or Long when the summary type is one of those and Double
		    // otherwise, with a zero of the matching type as its initial value.
		    JRDesignVariable varGt = new JRDesignVariable();
			String nameGt = "GrandTotals";
			varGt.setName( nameGt );
			if((colHdrClassType != null)  && (colHdrClassType.equals(Integer.class) || colHdrClassType.equals(Long.class))){  
				varGt.setValueClass( colHdrClassType );
			}else{
				varGt.setValueClass( Double.class );
			}
			JRDesignExpression expGt = new JRDesignExpression();
			expGt.setValueClass(colHdrClassType);
			if(colHdrClassType != null && colHdrClassType.equals(Integer.class))
			{
				expGt.setText("new Integer(0)");
			}else if(colHdrClassType != null && colHdrClassType.equals(Long.class)){
				expGt.setText("new Long(0)");
			}else{
				expGt.setText("new Double(0)");
			}
			varGt.setInitialValueExpression(expGt);
			jasperDesign.addVariable(varGt);
    	
		// Turns report columns into ReportColumn entries: name and address columns expand into
		// computed variables, other columns map to fields, and width grows by one column width per
		// entry.
		for (int i=0; i<repCols.size(); i++) 
		{
		    Column col = (Column)repCols.get(i);
		    if ((col.getTableAlias().startsWith("CrmSalesEntity")) && col.getColumnName().equals("PRESENCE"))
				continue;
		    boolean colHdr = false;
		    // An AaaUser column that carries the header column's name counts as the header and is
		    // never expanded into name parts.
		    if(col.getTableAlias().startsWith("AaaUser") && col.getColumnName().equals(chCol.getColumnName())){
		    	colHdr = true;
		    }
		    // ID columns and FULLNAME are kept out of name expansion.
		    if (!colHdr && ReportUtil.isNameColumn(col) && !col.getColumnName().endsWith("ID") && !col.getColumnName().equals("FULLNAME")) {
			    HashMap nameExps = ReportUtil.getNameExpressions(col, repCols);
			    Object[] nameTypes = nameExps.keySet().toArray();
			    for (int j=0; j< nameTypes.length; j++) {
			        String nameType = (String)nameTypes[j];
			        String nameExp = (String)nameExps.get(nameType);
			        
			        JRDesignVariable var = new JRDesignVariable();
					// Variable names cannot hold spaces, so the name type's spaces become
					// underscores.
					var.setName(nameType.replace(' ','_'));
					
					JRDesignExpression exp = new JRDesignExpression();
					exp.setText(nameExp);
					if (col.getColumnName().equals(summRowOneColName)) {
					    exp.setValueClass(colHdrClassType);
					} else {
						exp.setValueClass(String.class);
				    }
					
					var.setExpression(exp);
					jasperDesign.addVariable(var);
					
					ReportColumn reportCol = new ReportColumn();
					reportCol.setSrcColumn(col);
					
					if (groupByCols.contains(col))
					    reportCol.setGroupByColumn(true);
					
					reportCol.setDisplayName(nameType);
					reportCol.setValueField("$V{"+var.getName()+"}");
					reportCol.setDataType(String.class);
					ReportUtil.validateTableAlias(col.getTableAlias());
					reportCols.add(reportCol);
					
					width+=JRUtil.columnWidth;
			    } 
			    // Steps i back so the same index is examined again; the loop moves on only when
			    // repCols has changed at or before this index.
			    i--;
		    } else if (!colHdr && ReportUtil.isAddressColumn(col)  && !col.getColumnName().endsWith("ID")) {
			    HashMap addreExps = ReportUtil.getAddressExpressions(col, repCols);
			    Object[] addrTypes = addreExps.keySet().toArray();
			    for (int j=0; j< addrTypes.length; j++) {
			        String addrType = (String)addrTypes[j];
			        String addrExp = (String)addreExps.get(addrType);
			        
			        JRDesignVariable var = new JRDesignVariable();
					var.setName(addrType.replace(' ','_'));

					JRDesignExpression exp = new JRDesignExpression();
					exp.setText(addrExp);
					if (col.getColumnName().equals(summRowOneColName)) {
					    exp.setValueClass(colHdrClassType);
					} else {
						exp.setValueClass(String.class);
				    }

					var.setExpression(exp);
					jasperDesign.addVariable(var);
					
					ReportColumn reportCol = new ReportColumn();
					reportCol.setSrcColumn(col);
					
					if (groupByCols.contains(col))
					    reportCol.setGroupByColumn(true);

					reportCol.setDisplayName(addrType);
					reportCol.setValueField("$V{"+var.getName()+"}");
					if (col.getColumnName().equals(summRowOneColName)) {
					    reportCol.setDataType(colHdrClassType);
					}else {
					    reportCol.setDataType(String.class);
				    }
					
					reportCols.add(reportCol);
					
					
					width+=JRUtil.columnWidth;
			    }
			    i--;
		    } else {
		        String tableAlias = ReportUtil.validateTableAlias(col.getTableAlias());

			    TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableAlias);
			    
			    ColumnDefinition colDef = tableDef.getColumnDefinitionByName(col.getColumnName());
			    Class classType = ReportUtil.getJavaClassForType(colDef.getDataType());				
			    if (col.getColumnName().equals(summRowOneColName)) {
				    classType = colHdrClassType;
			    }
				// Columns ending in ID are dropped, as are non-header name or address columns
				// other than FULLNAME, since those are covered by the expansions above.
				if (!(col.getColumnName().endsWith("ID") 
				        || (!colHdr && !col.getColumnName().equals("FULLNAME") && 
				                (ReportUtil.isNameColumn(col) || ReportUtil.isAddressColumn(col))))) {
					ReportColumn reportCol = new ReportColumn();
					
					String displayName = col.getColumnAlias();
					
					// Underscores become spaces unless the name is the lone "_", then the tokens
					// are turned back; for example "Net_333333sEast444444s" becomes "Net (East)".
					if (displayName!=null && !displayName.equals("_"))
						displayName = displayName.replace('_',' ');
					displayName = displayName.replace("111111s", "/");
				    displayName = displayName.replace("222222s", "-");
				    displayName = displayName.replace("333333s", "(");
				    displayName = displayName.replace("444444s", ")");
				    displayName = displayName.replace("555555s", "%");
				    displayName = displayName.replace("666666s", "&");
				    displayName = displayName.replace("777777s", ".");
				    displayName = displayName.replace("888888s", "@");
				    displayName = displayName.replace("999999s", ":");
				    
				    displayName = displayName.replace("111111q", ",");
				    displayName = displayName.replace("222222q", "+");
				    displayName = displayName.replace("333333q", "?");

					String tableName = col.getTableAlias();
					
					if (tableName.startsWith("CrmSalesEntity")) {
						tableName = "CrmSalesEntity";
					}

					// fieldTypes is keyed by table and column; every CrmSalesEntity alias is
					// collapsed to the base table name for the lookup.
					Integer fieldType = (Integer)fieldTypes.get(tableName + ":" + col.getColumnName());
					reportCol.setFieldType(fieldType);
					reportCol.setDisplayName(displayName);
					reportCol.setValueField("$F{"+col.getColumnAlias()+"}");
					if (col.getColumnName().equals(summRowOneColName)) {
					    reportCol.setDataType(colHdrClassType);
					}
					else {
					    reportCol.setDataType(classType);
				    }
					
					reportCol.setSrcColumn(col);
					if (groupByCols.contains(col))
					    reportCol.setGroupByColumn(true);
					
					reportCols.add(reportCol);
					
					width+=JRUtil.columnWidth;
				}
		    }
		}
		
		// If you have parameters to fill, you need to add them to JRDesign.
		JRDesignParameter parameter = new JRDesignParameter();
		parameter.setName("ReportTitle");
		parameter.setValueClass(String.class);
		jasperDesign.addParameter(parameter);
	    
	    parameter = new JRDesignParameter();
	    parameter.setName("CreatedBy");
		parameter.setValueClass(String.class);
		jasperDesign.addParameter(parameter);

		parameter = new JRDesignParameter();
	    parameter.setName("CreatedOn");
		parameter.setValueClass(String.class);
		jasperDesign.addParameter(parameter);

		// The height starts at 30, rises to 60 with the two export lines and to 90 with the title,
		// and is then reset to yVal + 20 after the header rows.
		JRDesignBand band = new JRDesignBand();
		band.setHeight(30);
		int x=0, yVal = 0;
		
		// For exports, "Generated By" and "Generated On" rows, each 20 high, are placed at y 0 and
		// 20.
		if (exportToPdf || exportToExcel) {
			band.setHeight(60);
			
			JRDesignTextField text = JRUtil.getJRDesignTextField(0, yVal, JRUtil.columnWidth, 20, normalFont, null, null, (byte)3, (byte)2);
			JRDesignExpression exp = new JRDesignExpression();
			exp.setValueClass(String.class);
			exp.setText("\"Report Generated By: \"");
			text.setExpression(exp);
			band.addElement(text);
			
			text = JRUtil.getJRDesignTextField((JRUtil.columnWidth), yVal, JRUtil.columnWidth, 20, normalFont, null, null, (byte)1, (byte)2);
			exp = new JRDesignExpression();
			exp.setValueClass(String.class);
			exp.setText("$P{CreatedBy}");
			text.setExpression(exp);
			band.addElement(text);

			yVal +=20;
			
			text = JRUtil.getJRDesignTextField(0, yVal, JRUtil.columnWidth, 20, normalFont, null, null, (byte)3, (byte)2);
			exp = new JRDesignExpression();
			exp.setValueClass(String.class);
			exp.setText("\"Generated On: \"");
			text.setExpression(exp);
			band.addElement(text);
			text = JRUtil.getJRDesignTextField((JRUtil.columnWidth), yVal, JRUtil.columnWidth, 20, normalFont, null, null, (byte)1, (byte)2);
			exp = new JRDesignExpression();
			exp.setValueClass(String.class);
			exp.setText("$P{CreatedOn}");
			text.setExpression(exp);
			band.addElement(text);
			
			yVal +=20;
		}
		// The title row is added only for saved reports being exported; it moves the captions down
		// by 30.
		if (!state.equals("UNSAVED") && (exportToExcel || exportToPdf)) {
			band.setHeight(90);
			
			JRDesignTextField textField = JRUtil.getJRDesignTextField(0, yVal, width, 30, titleFont, null, null, (byte)2, (byte)2);
			JRDesignExpression expression = new JRDesignExpression();
			expression.setValueClass(String.class);
			expression.setText("$P{ReportTitle}");
			textField.setExpression(expression);
			band.addElement(textField);

			yVal +=30;
		}
		
		// The caption row starts with "Sum of" plus the summary alias, with underscores shown as
		// spaces.
		JRDesignTextField txtHdr1 = JRUtil.getJRDesignTextField(x, yVal, JRUtil.columnWidth, 10, pageHeaderFont, new Color(204, 217, 238), Color.BLACK, (byte)1, (byte)2);
		JRDesignExpression expHdr1 = new JRDesignExpression();
		expHdr1.setValueClass(String.class);
		String txtHdrVal1 = "Sum of "+sumColAlias.replace("_"," ");
		expHdr1.setText("\""+txtHdrVal1+"\"");
		txtHdr1.setExpression(expHdr1);
		band.addElement(txtHdr1);
		x+=JRUtil.columnWidth;
		
		JRDesignTextField txtHdr2 = JRUtil.getJRDesignTextField(x, yVal, JRUtil.columnWidth, 10, pageHeaderFont, new Color(204, 217, 238), Color.BLACK, (byte)1, (byte)2);
		JRDesignExpression expHdr2 = new JRDesignExpression();
		expHdr2.setValueClass(String.class);
		// chColAlias is null when no column-header row exists, so this line needs one.
		String chColAliasSTr1 = chColAlias.replace("_"," ");
		expHdr2.setText("\""+chColAliasSTr1+"\"");
		txtHdr2.setExpression(expHdr2);
		band.addElement(txtHdr2);
		x+=JRUtil.columnWidth;
		
		// Adds one caption cell per report column except the last; together with the two cells
		// above, this gives n + 1 cells for n columns, matching the header row.
		for(int j=0; j< reportCols.size()-1; j++) {
		
			// The filler cells use the same fore and back colour, so their repeated text blends
			// into the background.
			JRDesignTextField txtHdrE = JRUtil.getJRDesignTextField(x, yVal, JRUtil.columnWidth, 10, pageHeaderFont, new Color(204, 217, 238), new Color(204, 217, 238), (byte)1, (byte)2);
			JRDesignExpression expHdrE = new JRDesignExpression();
			expHdrE.setValueClass(String.class);
			
			expHdrE.setText("\""+chColAliasSTr1+"\"");
			// The final caption cell is drawn with black text and reads "Grand Totals".
			if(j == reportCols.size()-2){
				txtHdrE = JRUtil.getJRDesignTextField(x, yVal, JRUtil.columnWidth, 10, pageHeaderFont, new Color(204, 217, 238), Color.BLACK, (byte)1, (byte)2);
				expHdrE.setText("\"Grand Totals\"");
			}
			
			txtHdrE.setExpression(expHdrE);
			band.addElement(txtHdrE);
			x+=JRUtil.columnWidth;
			
		}
			
		// The column header row sits 10 points down, under the caption row, and the band grows to fit it.
		x=0;
		// For example, a saved export has yVal 70 here, so the header row sits at y 80 and the
		// band is 100 high; an on-screen view gives 10 and 30.
		yVal += 10;
		band.setHeight(yVal + 20);
		
		// column header row
		for (int i=0; i<reportCols.size(); i++) {
		    ReportColumn rc = (ReportColumn)reportCols.get(i);
		    JRDesignTextField txt = JRUtil.getJRDesignTextField(x, yVal, JRUtil.columnWidth, 10, pageHeaderFont, new Color(204, 217, 238), Color.BLACK , (byte)1, (byte)2);
		    JRDesignExpression exp = new JRDesignExpression();
		    exp.setValueClass(String.class);
		    String displayStr = rc.getDisplayName();
		    // An empty display name is shown as "_"; any other name has its underscores shown as
		    // spaces.
		    if(displayStr != null && displayStr.equals(""))
		    	displayStr = "_";
		    if(displayStr != null && !displayStr.equals("_"))
		    	exp.setText("\""+displayStr.replace('_',' ')+"\"");
		    else
		    	exp.setText("\""+displayStr+"\"");
		    txt.setExpression(exp);
		    band.addElement(txt);
		    x+=JRUtil.columnWidth;
		}
		
		// This cell closes the header row over the row-total column; exp3 is reused below, which
		// changes its text.
		JRDesignTextField text2 = JRUtil.getJRDesignTextField(x, yVal, JRUtil.columnWidth, 20, pageHeaderFont, new Color(204, 217, 238), new Color(204, 217, 238), (byte)1, (byte)2);
		JRDesignExpression exp3 = new JRDesignExpression();
		exp3.setValueClass(String.class);
		exp3.setText("\"GrandTotals\"");
		text2.setExpression(exp3);
		band.addElement(text2);
		jasperDesign.setTitle(band);
		
		int x1 = 0;
		int vecSize = summRowOneVec.size();
		// fldAlias holds the encoded header values as field names, with null shown as "_".
		String[] fldAlias = new String[vecSize];
		for(int k=0; k<vecSize; k++) {
			fldAlias[k] = (String)summRowOneVec.get(k);
			if(fldAlias[k] == null)
				fldAlias[k] = "_";
			fldAlias[k] = fldAlias[k].replace(' ','_');
		}
		
		// sum of all column header fields of a row, null values counted as 0
		String expSumText2 = "";
		for(int k=0; k<vecSize; k++) {
			// The unboxing call follows the summary type; with Integer and headers A and B, the
			// text is "( ($F{A} !=null) ? ($F{A}).intValue() :0 )  + ( ($F{B} !=null) ?
			// ($F{B}).intValue() :0 )".
			String valueMethod = ".doubleValue()";
			if(colHdrClassType.equals(Integer.class))
				valueMethod = ".intValue()";
			else if(colHdrClassType.equals(Long.class))
				valueMethod = ".longValue()";
			expSumText2 = expSumText2 + "( ($F{"+fldAlias[k]+"} !=null) ? ($F{"+fldAlias[k]+"})"+valueMethod+" :0 )";
			// No separator follows the last term; with no header values the expression text stays
			// empty.
			if(k != vecSize-1)
				expSumText2 = expSumText2 + "  + ";
		}
		
		Color grpColor = new Color(204, 217, 238);
		Color foreColor = Color.BLACK;
		// Builds n + 1 summary cells: the label "Grand Totals", one running sum per column, and a
		// final sum of the row totals.
		for(int i=0; i<reportCols.size()+1; i++) {
			String alias = "0";
			if(i < reportCols.size()) {
				ReportColumn mtxRepCol = (ReportColumn)reportCols.get(i);
				// The display name is encoded again to get back the field name; "Net (East)"
				// returns to "Net_333333sEast444444s".
				alias = mtxRepCol.getDisplayName().replace(" ", "_");
				alias = alias.replace("/", "111111s");
				alias = alias.replace("-", "222222s");
				alias = alias.replace("(", "333333s");
				alias = alias.replace(")", "444444s");
				alias = alias.replace("%", "555555s");
				alias = alias.replace("&", "666666s");
				alias = alias.replace(".", "777777s");
				alias = alias.replace("@", "888888s");
				alias = alias.replace(":", "999999s");
				alias = alias.replace(",", "111111q");
				alias = alias.replace("+", "222222q");
				alias = alias.replace("?", "333333q");
			}
			// Index 0 is overridden as the label and the last index as the sum of row totals, so
			// the alias loop result is used only for the middle cells.
			if(i == 0)
				alias = "Grand_Totals";
			else if(i == reportCols.size())
				alias = "SumGrandTotals";
			
			if(summaryBand == null)
				summaryBand = new JRDesignBand();
			summaryBand.setHeight(40);
			
			int y = 0;
			int height = 20;
			// Outside Excel each cell moves down 1 point and shrinks by 1, to 19 high.
			if(!exportToExcel) {
				y++;
				height--;
			}
			
			JRDesignVariable variable = new JRDesignVariable();
			variable.setName(alias);
			if(colHdrClassType.equals(Integer.class) || colHdrClassType.equals(Long.class))
				variable.setValueClass(colHdrClassType);
			else
				variable.setValueClass(Double.class);
			// The label variable at index 0 holds String, whatever the summary type.
			if(i == 0)
				variable.setValueClass(String.class);
			variable.setCalculation((byte)2);
			
			JRDesignExpression eCgt = new JRDesignExpression();
			if(colHdrClassType.equals(Integer.class))
				eCgt.setValueClass(Integer.class);
			else if(colHdrClassType.equals(Long.class))
				eCgt.setValueClass(Long.class);
			else
				eCgt.setValueClass(Double.class);
			
			if(i == 0) {
				eCgt.setValueClass(String.class);
				// exp3 is the expression of the last title-band cell, so this changes that cell's
				// text to "Grand Totals".
				exp3.setText("\"Grand Totals\"");
			} else if(i == reportCols.size()) {
				// The last variable sums expSumText2, the per-row total, across the report.
				eCgt.setText(expSumText2);
			} else {
				eCgt.setText("$F{"+alias+"}");
			}
			variable.setExpression(eCgt);
			
			// Numeric variables start from a zero of the summary type; the String label variable
			// gets no initial value.
			eCgt = new JRDesignExpression();
			if(i != 0) {
				if(colHdrClassType.equals(Integer.class)) {
					eCgt.setValueClass(Integer.class);
					eCgt.setText("new Integer(0)");
				} else if(colHdrClassType.equals(Long.class)) {
					eCgt.setValueClass(Long.class);
					eCgt.setText("new Long(0)");
				} else {
					eCgt.setValueClass(Double.class);
					eCgt.setText("new Double(0.0)");
				}
				variable.setInitialValueExpression(eCgt);
			}
			jasperDesign.addVariable(variable);
			// The reset type is set on the same variable object after it has been added to the
			// design.
			variable.setResetType((byte)1);
			
			JRDesignTextField textFieldCGt = null;
			// The label cell and the numeric cells use different alignment codes.
			if(i == 0) {
				textFieldCGt = JRUtil.getJRDesignTextField(x1, y, JRUtil.columnWidth, height, normalFont, grpColor, foreColor, (byte)1, (byte)2);
			} else {
				textFieldCGt = JRUtil.getJRDesignTextField(x1, y, JRUtil.columnWidth, height, normalFont, grpColor, foreColor, (byte)3, (byte)2);
				textFieldCGt.setTextAlignment((byte)3);
			}
			x1+=JRUtil.columnWidth;
			
			eCgt = new JRDesignExpression();
			eCgt.setValueClass(colHdrClassType);
			if(i == 0) {
				eCgt.setValueClass(String.class);
				eCgt.setText("\"Grand Totals\"");
			} else if(i == reportCols.size()) {
				eCgt.setText("$V{SumGrandTotals}");
			} else {
				eCgt.setText("$V{"+alias+"}");
			}
			textFieldCGt.setFont(boldFont);
			textFieldCGt.setExpression(eCgt);
			summaryBand.addElement(textFieldCGt);
			
			// The band is set as the summary one cell before the loop ends; the last cell is still
			// added to the same band object afterwards.
			if(i == reportCols.size()-1)
				jasperDesign.setSummary(summaryBand);
		}
		
		// The detail band is 15 high and may not split across pages.
		List lines = new ArrayList();
		band = new JRDesignBand();
		band.setHeight(15);
		band.setSplitAllowed(false);
		x=0;
		JRDesignTextField txt = null;
		
		for (int i=0; i<reportCols.size(); i++) {
		    ReportColumn rc = (ReportColumn)reportCols.get(i);
		    Column col = rc.getSrcColumn();
		    
			ReportUtil.findModuleId(col);
			
			rc.getDisplayName();
		    
		    if(exportToExcel) {
			   // Excel cells start at y 0 and take their alignment from the data type; other
			   // formats start at y 1, with the first column aligned differently from the rest.
			   txt = JRUtil.getJRDesignTextField(x, 0, JRUtil.columnWidth, 15, normalFont, null, null, ReportUtil.getHAlignmentType(rc.getDataType(), rc.getDisplayName()), (byte)-1);
			   x+=JRUtil.columnWidth;
		    } else {
			    if(i==0)
			       txt = JRUtil.getJRDesignTextField(x, 1, JRUtil.columnWidth, 14, normalFont, null, null, (byte)1, (byte)-1);
			    else
			       txt = JRUtil.getJRDesignTextField(x, 1, JRUtil.columnWidth, 14, normalFont, null, null, (byte)3, (byte)-1);
			    x+=JRUtil.columnWidth;
		    }

		    JRDesignExpression exp = new JRDesignExpression();
		    exp.setValueClass(String.class);
			 // For value X the text is "X == null || X.toString().trim().equals("") ? "-"
			 // :(""+X)", so blank strings also show "-" and every value prints as a String.
			 StringBuffer sb=new StringBuffer();
		   			sb=new StringBuffer();	
		   			
		   			exp.setValueClass(String.class);

		   			//if cloumn is null display '-' else display value
			 	  sb.append(rc.getValueField()+" == null || "+rc.getValueField()+".toString().trim().equals(\"\")" + "? \"-\":("); 
		 	  sb.append( "\"\"+" +rc.getValueField() + ")" ); 
		   			  	
		       // Group-by and ordinary columns get the same expression text.
		       if(rc.isGroupByColumn()) {
		    	   exp.setText(sb.toString());
		       } else {
		    	   exp.setText(sb.toString());
		       }
		        
		    txt.setExpression(exp);
		    
		    // Outside Excel, each column except the last gets a grey rule one point above its
		    // cell, running from its x to the total width.
		    if (!exportToExcel) {
	            if (i<reportCols.size()-1)
	            {
	                JRDesignLine line = new JRDesignLine();
	                line.setX(txt.getX());
	                line.setY(txt.getY()-1);
	                line.setWidth(width - txt.getX());
	                line.setHeight(0);
	                line.setDirection((byte)1);
	                line.setBackcolor(new Color(204, 204, 204));
	                line.setForecolor(new Color(204, 204, 204));
	                
	                lines.add(line);
	            }
		    }
		    
		    if (rc.getLink() != null) {
		        JRDesignExpression linkExp = new JRDesignExpression();
		        linkExp.setText(rc.getLink());
		        linkExp.setValueClass(String.class);
		        txt.setHyperlinkType((byte)2);
		        txt.setHyperlinkReferenceExpression(linkExp);
		    }
		    
		    band.addElement(txt);
		}

		// This extra cell shows the row total; expGt is also GrandTotals' initial value
		// expression, so that variable now carries the same text.
		txt = JRUtil.getJRDesignTextField(x, 1, JRUtil.columnWidth, 14, normalFont, null, null, (byte)3, (byte)-1);
		expGt.setText(expSumText2);
		txt.setExpression(expGt);
		band.addElement(txt);
		
	     // Rules are added after the cells, in reverse order.
	     if(!exportToExcel){
		     	for(int l=lines.size()-1; l>=0; l--)
			    band.addElement((JRDesignLine)lines.get(l));
		     }

		x+=JRUtil.columnWidth;
		jasperDesign.setDetail(band);
		
		if (exportToExcel || exportToPdf) {
		    if (summaryBand == null) {
			    summaryBand = new JRDesignBand();
		    }
		    
		    summaryBand.setHeight(summaryBand.getHeight() + 20);

	       	JRDesignStaticText copyRightInfo = JRUtil.getJRDesignStaticText(COPYRIGHT_MSG, 0, summaryBand.getHeight()-20, width, 20, normalFont, null, null, (byte)2, (byte)2);
	       	summaryBand.addElement(copyRightInfo);
		    
		    jasperDesign.setSummary(summaryBand);
		}
		
		// Only PDF exports get a page footer, which shows the page number across the report width.
		if (exportToPdf) {
		    JRDesignBand pageFooter = new JRDesignBand();
		    pageFooter.setHeight(20);
		    JRDesignTextField pageNum = JRUtil.getJRDesignTextField(0,0,width,20, normalFont, null, null, (byte)2, (byte)2);
		    JRDesignExpression pageNumExp = new JRDesignExpression();
		    pageNumExp.setText("$V{PAGE_NUMBER}");
		    pageNumExp.setValueClass(Number.class);
		    pageNum.setExpression(pageNumExp);
		    pageFooter.addElement(pageNum);
		    
		    jasperDesign.setPageFooter(pageFooter);
		}
		
		// The page widens to fit the columns when they need more than the default width.
		if(width >= jasperDesign.getPageWidth()) {
		   jasperDesign.setPageWidth(width);
		}
		
        JRDesignQuery query = new JRDesignQuery();
        // Authorization scoping is applied to qry before the SQL text is taken from it.
        AuthorizationEngine.scopeSelectQuery(qry); 
		String sql = RelationalAPI.getInstance().getSelectSQL(qry);
		query.setText(sql);
		jasperDesign.setQuery(query);
		
        time = System.currentTimeMillis();
        
        JasperReport rep = JasperManager.compileReport(jasperDesign);
        
        HashMap params = new HashMap();
        params.put("ReportTitle", title);
		long loc = System.currentTimeMillis();
		// With a logged-in user, the time is formatted SHORT in that user's locale and CreatedBy
		// is that user's name; otherwise the default locale is used and CreatedBy is a fixed
		// scheduler label.
		if(AuthUtil.getUserCredential() != null){
			String timeStr = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, AuthUtil.getUserCredential().getUserLocale()).format(new Date());
			params.put("CreatedOn", timeStr);
			String login = AuthUtil.getUserCredential().getLoginName();
			params.put("CreatedBy", PersistenceCacheUtil.getUserName(login));
		}else{
			String timeStr = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date());
			params.put("CreatedOn", timeStr);
			params.put("CreatedBy", "Zoho CRM Report Scheduler");	
		}
        JasperPrint jasperPrint = null;
        try { 
			// The report's own criteria are restored for the data source; the SQL text was taken
			// earlier and does not change.
			qry.setCriteria(repCrit);
			// The data source receives both distinct-value vectors, so rows and per-value columns
			// line up with the fields declared above.
			jasperPrint = JasperFillManager.fillReport(rep, params, new MatrixCustomDataSource(reportId,repPrimModule,secModuleList,qry, distCol1Vec, summRowOneVec));
		} catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING, e.getMessage());
		}
		
		// A failed fill leaves jasperPrint null, and an empty print is also returned as null.
		if (jasperPrint != null && jasperPrint.getPages().size() > 0 ) {
			return jasperPrint;
		}
		return null;
    }
	
	/**
	 * Adds the joins from the query's base table to the given module's detail tables, plus an
	 * owner join to a numbered AaaUser alias. The first table in the query is taken as the base.
	 */
	public static void addJoinForModule(SelectQuery qry, String module)
    {
		java.util.List tableList = qry.getTableList();		
		String baseTable = ((Table)tableList.get(0)).getTableName();
		String baseTableAlias = baseTable;
		
		boolean toAdd = true;
	    
	    // CrmSalesEntity keeps its own alias. For AaaUser, the base becomes the module's numbered
	    // CrmSalesEntity alias and the owner join is skipped, because that join already exists.
	    // Any other table falls back to plain CrmSalesEntity.
	    if(baseTable.equals("CrmSalesEntity"))
	    {
	    	baseTableAlias =  ((Table)tableList.get(0)).getTableAlias();
	    }
	    else if(baseTable.equals("AaaUser"))
	    {
	    	baseTable = "CrmSalesEntity";
	    	baseTableAlias = "CrmSalesEntity"+ReportCustomizationUtil.getModuleId(module);
	    	toAdd = false;
	    }
	    else 
	    {
	    	baseTable = "CrmSalesEntity";
	    	baseTableAlias =  baseTable;	    	
	    }
	    // Each module branch joins the base on SEID to the module's main table, then adds its
	    // sub-tables; an unknown module adds only the owner join below.
	    if (module.equals("Leads"))
        {       			
			Join join =
			    new Join(new Table(baseTable, baseTableAlias), new Table("CrmLeadDetails"), new String[] {"SEID"}, new String[] {"LEADID"}, 2);
			ReportCustomizationUtil.addJoin(qry, join);
                    
			join = new Join(new Table("CrmLeadDetails"), new Table("CrmLeadSubDetails"), new String[] {"LEADID"}, new String[] {"LEADSUBSCRIPTIONID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);

			join = new Join(new Table("CrmLeadDetails"), new Table("CrmLeadAddress"), new String[] {"LEADID"}, new String[] {"LEADADDRESSID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join); 

			join = new Join(new Table("CrmLeadDetails"), new Table("CrmLeadsNewCF"), new String[] {"LEADID"}, new String[] {"LEADID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);
        } else if(module.equals("Accounts")) { 
			Join join =
			    new Join(new Table(baseTable, baseTableAlias), new Table("CrmAccount"), new String[] {"SEID"}, new String[] {"ACCOUNTID"}, 2);
			ReportCustomizationUtil.addJoin(qry, join);                    

			
			join = new Join(new Table("CrmAccount"), new Table("CrmAccountBillAds"), new String[] {"ACCOUNTID"}, new String[] {"ACCOUNTADDRESSID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);
                    
			join = new Join(new Table("CrmAccount"), new Table("CrmAccountShipAds"), new String[] {"ACCOUNTID"}, new String[] {"ACCOUNTADDRESSID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);

			join = new Join(new Table("CrmAccount"), new Table("CrmAccountsNewCF"), new String[] {"ACCOUNTID"}, new String[] {"ACCOUNTID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);

        } else if(module.equals("Contacts")) { 
			Join join = new Join(new Table(baseTable,baseTableAlias), new Table("CrmContactDetails"), new String[] {"SEID"}, new String[] {"CONTACTID"}, 2);
			ReportCustomizationUtil.addJoin(qry, join);
                    
			join = new Join(new Table("CrmContactDetails"), new Table("CrmContactSubDetails"), new String[] {"CONTACTID"}, new String[] {"CONTACTSUBSCRIPTIONID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);

			join = new Join(new Table("CrmContactDetails"), new Table("CrmContactAddress"), new String[] {"CONTACTID"}, new String[] {"CONTACTADDRESSID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join); 

			join = new Join(new Table("CrmContactDetails"), new Table("CrmContactsNewCF"), new String[] {"CONTACTID"}, new String[] {"CONTACTID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);
        } else if(module.equals("Activities")) { 
        	
			Join join = new Join(new Table(baseTable,baseTableAlias), new Table("CrmActivity"), new String[] {"SEID"}, new String[] {"ACTIVITYID"}, 2);
			ReportCustomizationUtil.addJoin(qry, join);
                    
			join = new Join(new Table("CrmActivity"), new Table("CrmTask"), new String[] {"ACTIVITYID"}, new String[] {"TASKID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);

			join = new Join(new Table("CrmActivity"), new Table("CrmEvent"), new String[] {"ACTIVITYID"}, new String[] {"EVENTID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join); 
                                              
		   // Activities add their own owner join by table names and aliases, and return early so
		   // the generic owner join below is not added twice.
		   join = new Join("CrmActivity", "CrmSalesEntity", new String[]{"ACTIVITYID"}, new String[]{"SEID"}, "CrmActivity", "CrmSalesEntity", 1);
		   ReportCustomizationUtil.addJoin(qry, join);
		   
		   join = new Join("CrmSalesEntity", "AaaUser", new String[]{"SMOWNERID"}, new String[]{"USER_ID"}, "CrmSalesEntity", "AaaUser"+ReportCustomizationUtil.getModuleId(module), 1);
		   ReportCustomizationUtil.addJoin(qry, join);

			join = new Join(new Table("CrmActivity"), new Table("CrmSeActivityRel"), new String[] {"ACTIVITYID"}, new String[] {"ACTIVITYID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);
                                        
			join = new Join(new Table("CrmSeActivityRel"), new Table("CrmLeadDetails"), new String[] {"SEID"}, new String[] {"LEADID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);

			join = new Join(new Table("CrmSeActivityRel"), new Table("CrmAccount"), new String[] {"SEID"}, new String[] {"ACCOUNTID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join); 
                                            
			join = new Join(new Table("CrmSeActivityRel"), new Table("CrmPotential"), new String[] {"SEID"}, new String[] {"POTENTIALID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);
                                      
			join = new Join(new Table("CrmSeActivityRel"), new Table("CrmCase"), new String[] {"SEID"}, new String[] {"CASEID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);
                                     
			join = new Join(new Table("CrmSeActivityRel"), new Table("CrmSolution"), new String[] {"SEID"}, new String[] {"SOLUTIONID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);                                    

			join = new Join(new Table("CrmSeActivityRel"), new Table("CrmCampaign"), new String[] {"SEID"}, new String[] {"CAMPAIGNID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);

			join = new Join(new Table("CrmSeActivityRel"), new Table("CrmProducts"), new String[] {"SEID"}, new String[] {"PRODUCTID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);
                                        
			join = new Join(new Table("CrmSeActivityRel"), new Table("CrmVendors"), new String[] {"SEID"}, new String[] {"VENDORID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);

			join = new Join(new Table("CrmSeActivityRel"), new Table("CrmQuote"), new String[] {"SEID"}, new String[] {"QUOTEID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join); 
                                        
			join = new Join(new Table("CrmSeActivityRel"), new Table("CrmSalesOrder"), new String[] {"SEID"}, new String[] {"SALESORDERID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join); 

			join = new Join(new Table("CrmSeActivityRel"), new Table("CrmPurchaseOrder"), new String[] {"SEID"}, new String[] {"PURCHASEORDERID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join); 
                                        
			join = new Join(new Table("CrmSeActivityRel"), new Table("CrmInvoice"), new String[] {"SEID"}, new String[] {"INVOICEID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);
                            
			join = new Join(new Table("CrmActivity"), new Table("CrmCntActivityRel"), new String[] {"ACTIVITYID"}, new String[] {"ACTIVITYID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join); 

			join = new Join(new Table("CrmCntActivityRel"), new Table("CrmContactDetails"), new String[] {"CONTACTID"}, new String[] {"CONTACTID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);  
			// the owner join is already added above
			return;
        } else if(module.equals("Potentials")) { 
			Join join = new Join(new Table(baseTable,baseTableAlias), new Table("CrmPotential"), new String[] {"SEID"}, new String[] {"POTENTIALID"}, 2);
			ReportCustomizationUtil.addJoin(qry, join);

			join = new Join(new Table("CrmPotential"), new Table("CrmPotentialsNewCF"), new String[] {"POTENTIALID"}, new String[] {"POTENTIALID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);

			new Column("CrmPotential", "POTENTIALID");
        } else if(module.equals("Forecasts")) { 
			Join join = new Join(new Table(baseTable,baseTableAlias), new Table("CrmForecast"), new String[] {"SEID"}, new String[] {"FORECASTID"}, 2);
			ReportCustomizationUtil.addJoin(qry, join);
                    
			new Column("CrmForecast", "FORECASTID");
                } else if (module.equals("Cases")) { 
			Join join = new Join(new Table(baseTable,baseTableAlias), new Table("CrmCase"), new String[] {"SEID"}, new String[] {"CASEID"}, 2);
			ReportCustomizationUtil.addJoin(qry, join);

                        join = new Join(new Table("CrmCase"), new Table("CrmCasesNewCF"), new String[] {"CASEID"}, new String[] {"CASEID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);
                    
			new Column("CrmCase", "CASEID");
                } else if (module.equals("Products")) { 
			Join join = new Join(new Table(baseTable,baseTableAlias), new Table("CrmProducts"), new String[] {"SEID"}, new String[] {"PRODUCTID"}, 2);
			ReportCustomizationUtil.addJoin(qry, join);

			join = new Join(new Table("CrmProducts"), new Table("CrmProductsNewCF"), new String[] {"PRODUCTID"}, new String[] {"PRODUCTID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);

			new Column("CrmProducts", "PRODUCTID");
                } else if (module.equals("Solutions")) { 
			Join join = new Join(new Table(baseTable,baseTableAlias), new Table("CrmSolution"), new String[] {"SEID"}, new String[] {"SOLUTIONID"}, 2);
			ReportCustomizationUtil.addJoin(qry, join);

			join = new Join(new Table("CrmSolution"), new Table("CrmSolutionsNewCF"), new String[] {"SOLUTIONID"}, new String[] {"SOLUTIONID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);
                    
			new Column("CrmSolution", "SOLUTIONID");
                } else if(module.equals("Vendors")) {							
			Join join = new Join(new Table(baseTable,baseTableAlias), new Table("CrmVendors"), new String[] {"SEID"}, new String[] {"VENDORID"}, 2);
			ReportCustomizationUtil.addJoin(qry, join);

			join = new Join(new Table("CrmVendors"), new Table("CrmVendorsNewCF"), new String[] {"VENDORID"}, new String[] {"VENDORID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);
                    
			new Column("CrmVendors", "VENDORID");
                } else if (module.equals("PurchaseOrders")) { 
			Join join = new Join(new Table(baseTable,baseTableAlias), new Table("CrmPurchaseOrder"), new String[] {"SEID"}, new String[] {"PURCHASEORDERID"}, 2);
			ReportCustomizationUtil.addJoin(qry, join);

			join = new Join(new Table("CrmPurchaseOrder"), new Table("CrmPurchaseOrdersNewCF"), new String[] {"PURCHASEORDERID"}, new String[] {"PURCHASEORDERID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);
                    
			new Column("CrmPurchaseOrder", "PURCHASEORDERID");
                } else if (module.equals("Quotes")) { 
			Join join = new Join(new Table(baseTable,baseTableAlias), new Table("CrmQuote"), new String[] {"SEID"}, new String[] {"QUOTEID"}, 2);
			ReportCustomizationUtil.addJoin(qry, join);

			join = new Join(new Table("CrmQuote"), new Table("CrmQuotesNewCF"), new String[] {"QUOTEID"}, new String[] {"QUOTEID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);
                    
			new Column("CrmQuote", "QUOTEID");
                } else if (module.equals("SalesOrders")) { 
			Join join = new Join(new Table(baseTable,baseTableAlias), new Table("CrmSalesOrder"), new String[] {"SEID"}, new String[] {"SALESORDERID"}, 2);
			ReportCustomizationUtil.addJoin(qry, join);

                        join = new Join(new Table("CrmSalesOrder"), new Table("CrmSalesOrdersNewCF"), new String[] {"SALESORDERID"}, new String[] {"SALESORDERID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);
                    
			new Column("CrmSalesOrder", "SALESORDERID");
                } else if (module.equals("Invoices")) { 
			Join join = new Join(new Table(baseTable,baseTableAlias), new Table("CrmInvoice"), new String[] {"SEID"}, new String[] {"INVOICEID"}, 2);
			ReportCustomizationUtil.addJoin(qry, join);

                        join = new Join(new Table("CrmInvoice"), new Table("CrmInvoicesNewCF"), new String[] {"INVOICEID"}, new String[] {"INVOICEID"}, 1);
			ReportCustomizationUtil.addJoin(qry, join);
                    
			new Column("CrmInvoice", "INVOICEID");
                }           
        	
	    // Forecast History and Forecast Details get no owner join; every other module gets one
	    // unless toAdd was cleared.
	    if (!(module.equals("Forecast History") || module.equals("Forecast Details")))        		
			{ 			
				CommonDBService.getPrimaryKeyFor(module);
				CommonDBService.getEntityTableName(module);

				int moduleId = ReportCustomizationUtil.getModuleId(module);
				
				if(toAdd)
				{
					// The owner join uses SMOWNERID to USER_ID, with AaaUser aliased by the module
					// id, such as "AaaUser" followed by that number.
					Join join = new Join(baseTable, "AaaUser", new String[] {"SMOWNERID"}, new String[] {"USER_ID"}, baseTableAlias, "AaaUser"+moduleId, 1);
					ReportCustomizationUtil.addJoin(qry, join);
				}
		   }
            
    }
	
}
