/*
 * Feeds a JasperReports matrix report: each report row is one row-header value, and each matrix
 * column field gets its cell by running one summation query. The constructor loads the summary
 * column, its Java type, the row and column header columns and the report query's criteria. next()
 * moves index1 through distCol1Vec. getFieldValue then answers the row-header field from that
 * position and remembers the value. Each column cell query filters on the remembered row-header
 * value, so the row-header field must be read before that row's column fields. Fields whose names
 * end in PRESENCE get TRUE and all other fields get null.
 */
package com.adventnet.crm.reports.util;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class MatrixCustomDataSource implements JRDataSource {
	
	/**
	 * Number of rows to serve, taken from distCol1Vec. It stays -1 when that vector is empty or
	 * the constructor fails before reaching it, so the first next() returns false.
	 */
	private int col1Index = -1;
	/**
	 * Starts at -1 so the first next() moves it onto the first row value, index 0.
	 */
	private int index1 = -1;
	private DataObject fullDo = null;
	private double totValue = 0.00d;
	
	/**
	 * Kept across calls and returned by getFieldValue, so any path that throws before assigning it
	 * returns the previous field's value.
	 */
	private Object value = null;
	
	/**
	 * Row-header value of the current row, set when the row-header field is read and used as a
	 * filter by every column cell query after it.
	 */
	private Object rowHeaderOneVal = null;
	private Object colHeaderOneVal =null;
	
	/**
	 * Distinct row-header values, one per report row. Its size sets col1Index.
	 */
	private Vector distCol1Vec = new Vector();
	/**
	 * Encoded field names of the matrix columns. Only names found here trigger a summation query.
	 */
	private Vector distRow1Vec = new Vector();

	private Column rowHeaderCol = null;
	private Column colHeaderCol = null; 
	private Column summTotCol1 = null;
	
	private String rowHeaderColAlias  = null;
	private String summTotCol1TabStr = null;
	private String summTotCol1PKCol = null;
	
	
	private HashMap stdDateFilters = null;
	private HashMap criteriaMap = null;
	
	Report repObj = null;
	Criteria orgCr = null;
	private String module = null;
	private List secModList = null;

	/**
	 * Decides how each summed value is cast in getFieldValue. It stays Double when the metadata
	 * lookup fails.
	 */
	Class classType = Double.class;
	
	/**
	 * Any exception is printed and swallowed, leaving the remaining fields null or at their
	 * defaults.
	 */
	public MatrixCustomDataSource(Long repId,String primaryModule,List secModuleList,SelectQuery repQry,Vector distCol1VecIn,Vector distRow1VecIn) {
		orgCr = repQry.getCriteria();
		distCol1Vec = distCol1VecIn;
		distRow1Vec = distRow1VecIn;
		try {
			module = primaryModule;
			secModList = secModuleList;
			summTotCol1 = MatrixReportUtil.getSummTotalColOne(repId);
			summTotCol1TabStr = summTotCol1.getTableAlias();
			
			// The summary column's table alias is used as the table name for the metadata lookup.
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(summTotCol1TabStr);        
			ColumnDefinition colDef = tableDef.getColumnDefinitionByName(summTotCol1.getColumnName());
			classType = ReportUtil.getJavaClassForType(colDef.getDataType());
			
			summTotCol1PKCol = CommonDBService.getPKColumn(summTotCol1TabStr);
			// The summation wrapper replaces the column only after the metadata and primary-key
			// lookups. Those lookups need the plain column's table and name.
			summTotCol1 = summTotCol1.summation();
			repObj = ReportCustomizationUtil.getReportDetails(repId);
			stdDateFilters = repObj.getStdDateFilters();
			criteriaMap = repObj.getCriteria();
			rowHeaderCol = MatrixReportUtil.getRowHeaderColumn(repId);
			rowHeaderColAlias=rowHeaderCol.getColumnAlias();
			colHeaderCol = MatrixReportUtil.getColHeaderOneColumn(repId);
			if(!distCol1Vec.isEmpty()) {
				col1Index = distCol1Vec.size();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public Object getFieldValue(JRField field) throws JRException 
	{	
		double totRowValue = 0.00d;
		String fieldName = field.getName();
		try {
			// Cells of the current row are filtered by the value remembered here.
			if(fieldName.equals(rowHeaderColAlias)) {
				rowHeaderOneVal =distCol1Vec.get(index1);
				value = rowHeaderOneVal;
			} else if(distRow1Vec.contains(fieldName)) {
				colHeaderOneVal =fieldName;
				// Turns the encoded field name back into header text, one placeholder token at a
				// time. For example, Closed111111sWon becomes Closed/Won.
				fieldName =fieldName.replace("111111s", "/");
				fieldName =fieldName.replace("222222s", "-");
				fieldName =fieldName.replace("333333s", "(");
				fieldName =fieldName.replace("444444s", ")");
				fieldName =fieldName.replace("555555s", "%");
				fieldName =fieldName.replace("666666s", "&");
				fieldName =fieldName.replace("777777s", ".");
				fieldName =fieldName.replace("888888s", "@");
				fieldName =fieldName.replace("999999s", ":");
				fieldName =fieldName.replace("111111q", ",");
				fieldName =fieldName.replace("222222q", "+");
				fieldName =fieldName.replace("333333q", "?");
				//replacing the _ with space value 
				if(!colHeaderOneVal.equals("_")) {
					colHeaderOneVal=fieldName.replace("_"," ");
				}
				double amtValue = 0.00d;	
				double summValue = 0.00d;
				
				// The base table alias carries the module id, e.g. CrmSalesEntity2 for a module id
				// of 2. The PRESENCE criterion below builds the same alias.
				SelectQuery summSq = new SelectQueryImpl(new Table("CrmSalesEntity","CrmSalesEntity"+ReportCustomizationUtil.getModuleId(module)));
				MatrixReportUtil.addJoinForModule(summSq,module);
				int moduleId = ReportCustomizationUtil.getModuleId(module);
				if(secModList != null){
					for (int i=0;i<secModList.size();i++) {
						String secMod = (String)secModList.get(i);
						String secModule = secMod;
						// The two forecast modules map to fixed join names. Every other module is
						// upper-cased with PERSONALITY appended, so Leads becomes
						// LEADSPERSONALITY, while custom-field joins use the name as given.
						if((secMod != null) && (secMod.equals("Forecast Details"))  || secMod.equals("Forecast History")) {
							if(secMod.equals("Forecast Details")) {
								secMod = "FORECASTDETAILSPERSONALITY";
							}else if(secMod.equals("Forecast History")) {
								secMod = "FORECASTHISTORYPERSONALITY";
							}
						}else {
							secMod = secMod.toUpperCase()+"PERSONALITY";
						}
						ReportCustomizationUtil.updateJoinForModules(summSq,module,secMod);
						ReportCustomizationUtil.addJoinForCustomFields(summSq,secModule);
					}
				}
				summSq.addSelectColumn(summTotCol1);
				//adding join between owner table
				if (rowHeaderCol.getTableAlias().startsWith("AaaUser")) {
					int modId = ReportUtil.findModuleId(rowHeaderCol);
					if(moduleId != modId) {
						Join join = new Join("CrmSalesEntity", "CrmSalesEntity", new String[]{"SMOWNERID"}, new String[]{"SMOWNERID"},"CrmSalesEntity"+moduleId,"CrmSalesEntity"+modId, 1);
						ReportCustomizationUtil.addJoin(summSq,join);
						join = new Join("CrmSalesEntity", "AaaUser", new String[]{"SMOWNERID"}, new String[]{"USER_ID"},"CrmSalesEntity"+modId,"AaaUser"+modId, 1);
						ReportCustomizationUtil.addJoin(summSq,join);
					}
				}
				// The cell is filtered on the row value, on the column value (or a null comparison
				// for the "_" header), on PRESENCE being TRUE, and on the report's own criteria
				// when present.
				Criteria cr = new Criteria(rowHeaderCol,rowHeaderOneVal,0);
				
				if(colHeaderOneVal.equals("_")) {
					cr =  cr.and(new Criteria(colHeaderCol,null,2));
				} else {
					cr = cr.and(new Criteria(colHeaderCol,colHeaderOneVal,0));
				}
				cr = cr.and(new Criteria(new Column("CrmSalesEntity"+ReportCustomizationUtil.getModuleId(module),"PRESENCE"),Boolean.TRUE,0));
				if(orgCr != null) {
					cr = cr.and(orgCr);
				}
				
				summSq.setCriteria(cr);
				
				Connection conn = null;
				DataSet sumColDs = null;
				// Reset before the query, so a query that returns no rows leaves the cell null.
				value = null;
				
				try {
					RelationalAPI relAPI = RelationalAPI.getInstance();
	
					conn = relAPI.getConnection();
					sumColDs =  relAPI.executeQuery(summSq,conn);
	
					// The summed rows are added up in totRowValue, which is never returned, so the
					// cell gets the raw value of the last row read. A query that fails or returns
					// no rows yields null.
					while(sumColDs.next()) {
						value = sumColDs.getValue(1);
						if(value != null ) {
							// The cast has to match the type the data set returns for classType.
							if(classType.equals(Integer.class)) {
								totRowValue = totRowValue+ ((Integer)value).intValue();
							} else if (classType.equals(Long.class)) {
								totRowValue = totRowValue+ ((Long)value).longValue();
							} else {
								totRowValue = totRowValue+ ((Double)value).doubleValue();
							}
						}

					}
			
				}catch(Exception e) {
					e.printStackTrace();
					value = null;
				} finally {
					// The data set and the connection are closed whether the query succeeds or
					// fails. A failure while closing is caught by the outer handler.
					if(sumColDs != null) {
						sumColDs.close();
					}
					if(conn != null) {
						conn.close();
					}
				}
			}else if(fieldName.endsWith("PRESENCE")) {
				value = Boolean.TRUE;
			}else {
				value = null;
			}
				
		} catch(Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Advances one row and reports whether it is still within col1Index. For example, with three
	 * row values it returns true for indexes 0, 1 and 2, then false at 3.
	 */
	public boolean next() throws JRException {
		index1 = index1+1;
		return (index1 < col1Index);
	}
	
	
}
