package com.adventnet.crm.dashboards.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.FormatUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.reports.util.ChartUtil;
import com.adventnet.crm.reports.util.ReportCustomizationUtil;
import com.adventnet.crm.reports.util.ReportUtil;
import com.adventnet.crm.security.util.AccessibilityUtil;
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

import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is used to process the dashboard related DB operations like
 * adding, updating and deleting dashboard items, and retriving individual
 * or full sets of dashboards and their items.
 */
public class DashboardUtil {

	
	private static Logger log = Logger.getLogger(DashboardUtil.class.getName()); 

	// Chart based dashboard item
	public static final String ITEM_TYPE_CHART = "chart";
	
	// Table based dashboard item
	public static final String ITEM_TYPE_TABLE = "table";
	
	// Funnel based dashboard item
	public static final String ITEM_TYPE_FUNNEL = "funnel";
	
	/**
	 * Returns a <code>HashMap</code> with number of properties corresponding to
	 * the dashboard item specified by the specified <code>Long dbItemId</code>.
	 * @param dumpAsPdf Not used by this method.
	 * @param dumpAsPng Not used by this method.
	 * @param dbItemId The id of the dashboard item to be retrieved.
	 * @param truncate Not used by this method.
	 * @param width Not used by this method.
	 * @param height Not used by this method.
	 * @return <code>HashMap</code> object that contains the properties of the
	 * dashboard item.
	 * @throws Exception In case of any matters.
	 */
	public static HashMap getDashboardItem(boolean dumpAsPdf, boolean dumpAsPng, 
			Long dbItemId, boolean truncate, int width, int height) throws Exception	{
		
		// Prepare the query
		SelectQuery qry = new SelectQueryImpl(new Table("CrmDashboardItems"));

		// Add select columns
		qry.addSelectColumn(new Column("CrmReport", "*"));
		qry.addSelectColumn(new Column("CrmDashboardItems", "*"));
		
		// Add criteria
		Criteria crt = new Criteria(new Column("CrmDashboardItems", "DASHBOARDITEMSID"), 
				dbItemId, 0);
		qry.setCriteria(crt);
		
		// Add join
		Join join = new Join(new Table("CrmDashboardItems"), new Table("CrmReport"),
				new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1);
		qry.addJoin(join);

		// Get the data object
		DataObject repDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);

		// Get the row of DB item
		Row dbItemRow = repDo.getFirstRow("CrmDashboardItems");
		// The join is an inner join, so an item without a matching report row gives no rows.
		// getFirstRow then returns no row and the next call fails.
		Row reportRow = repDo.getFirstRow("CrmReport", dbItemRow);
		
		// Get the report Id
		Long repId = (Long)reportRow.get("REPORTID");

		// Get the individual column aliases
		String seriesAlias = (String) dbItemRow.get("SERIESCOLUMNALIAS");
		String categoryAlias = (String)dbItemRow.get("CATAGORYCOLUMNALIAS");
		String dataAlias = (String)dbItemRow.get("DATACOLUMNALIAS");

		// Check the 3D effect for the chart
		boolean effect = (Boolean)dbItemRow.get("IS3DEFFECT");

		// Get the title of the dashboard item
		String title = (String)dbItemRow.get("DASHBOARDITEMNAME");

		// Calculate the chart legend title from the column names
		String legendTitle = categoryAlias == null ? "" : categoryAlias.replace('_', ' ');

		// Get the chart type
		int type = -1;
		// CHARTTYPE may be null, for example on table items, and -1 is then used as the chart
		// type.
		if(dbItemRow.get("CHARTTYPE") != null)
			type = (Integer)dbItemRow.get("CHARTTYPE");

		TableDefinition tabledef = null;
		ColumnDefinition columndef = null;

		// Declares the Axes types
		String xaxisType = null;
		String yaxisType = null;
		String seriesType = null;

		String table = null;

		// Find the Axes types
		if(dbItemRow.get("DATATABLENAME")!= null)  {
			table = correctTableName((String)dbItemRow.get("DATATABLENAME"));
			tabledef = MetaDataUtil.getTableDefinitionByName(table);
			columndef = tabledef.getColumnDefinitionByName((String)dbItemRow.get("DATACOLUMNNAME"));
			yaxisType = columndef.getDataType();
		}
		if(dbItemRow.get("CATAGORYTABLENAME")!= null)  {
			table = correctTableName((String)dbItemRow.get("CATAGORYTABLENAME"));
			tabledef = MetaDataUtil.getTableDefinitionByName(table);
			columndef = tabledef.getColumnDefinitionByName((String)dbItemRow.get("CATAGORYCOLUMNNAME"));
			xaxisType = columndef.getDataType();
		}
		if(dbItemRow.get("SERIESTABLENAME")!= null)  {
			table = correctTableName((String)dbItemRow.get("SERIESTABLENAME"));
			tabledef = MetaDataUtil.getTableDefinitionByName(table);
			columndef = tabledef.getColumnDefinitionByName((String)dbItemRow.get("SERIESCOLUMNNAME"));
			seriesType = columndef.getDataType();
		}

		// Get the query from the report definition
		Long reportId = (Long)dbItemRow.get("REPORTID");
		Long qryId = (Long)reportRow.get("QUERYID");
		SelectQuery sQry = ReportUtil.getReportQuery(reportId);

		HashMap chartDetails = new HashMap();
		chartDetails.put("xaxisType", xaxisType);
		chartDetails.put("yaxisType", yaxisType);
		chartDetails.put("seriesType", seriesType);
		chartDetails.put("chartType", new Integer(type));
		chartDetails.put("repId", repId);
		
		// Find the item type
		String itemType = (String)dbItemRow.get("ITEMTYPE");
		
		HashMap axisInfo = new HashMap();
		
		// Form the chart query with selected columns
		SelectQuery chartQry = ChartUtil.getChartQuery(sQry, dbItemRow, itemType.equals(ITEM_TYPE_TABLE), axisInfo);
		// The report query is stored first and is overwritten by the chart query in both branches
		// below.
		chartDetails.put("chartQuery", sQry);

		// Table items return early with a row-limited query and a prebuilt table model. Chart-only
		// keys such as the title and legend are then absent.
		if(itemType.equals(ITEM_TYPE_TABLE))	{
			// Set the range for the query based on the specified Max rows
			int maxRows = (Integer)dbItemRow.get("MAXROWS");
			// MAXROWS must be set for table items, because unboxing a null here throws.
			chartQry.setRange(new Range(0, maxRows));

			TableModel model = getTableModel(chartQry, axisInfo, categoryAlias, dataAlias);
			chartDetails.put("tableModel", model);
			chartDetails.put("chartQuery", chartQry);
			chartDetails.put("chartType", new Integer(type));
			chartDetails.put("axisInfo", axisInfo);
			return chartDetails;
		}

		chartDetails.put("chartQuery", chartQry);
		chartDetails.put("chartType", new Integer(type));
		chartDetails.put("axisInfo", axisInfo);
		chartDetails.put("chartTitle", title);
		chartDetails.put("legendTitle", legendTitle);
		chartDetails.put("effect", new Boolean(effect));
			
		return chartDetails;
	}

	/**
	 * Returns <code>TableModel</code> object for the dashboard component of table type.
	 * @param qry The query object for retriving data.
	 * @param axisInfo The <code>HashMap</code> object that contains the axis details.
	 * @param col1 The category column name.
	 * @param col2 The data column name.
	 * @return <code>TableModel</code> object.
	 * @throws Exception In case of any errors.
	 */
	public static TableModel getTableModel(SelectQuery qry, HashMap axisInfo,
			String col1, String col2) throws Exception	{

		Vector colNames = new Vector();
		// Underscores in the aliases become spaces in the headers. Missing aliases fall back to
		// "-" and "Record Count".
		if(col1 != null)
			colNames.add(col1.replace('_', ' '));
		else
			colNames.add("-");
		if(col2 != null)
			colNames.add(col2.replace('_', ' '));
		else
			colNames.add("Record Count");

		Vector dataVector = new Vector();

		HashMap typeInfo = (HashMap)axisInfo.get("typeInfo");
		Integer dataType = (Integer)typeInfo.get("yaxis");

		Connection con = null;
		DataSet data = null;
		try	{
			
			// Get the connection
			con = RelationalAPI.getInstance().getConnection();
			// Execute query
			data = RelationalAPI.getInstance().executeQuery(qry, con);
			
			while(data.next())	{
				
				// The query's first column is the value and its second column is the category. The
				// table shows them the other way round: category first, then value.
				Object yaxis = data.getValue(1);
				// Only currency-typed values are formatted. A null value becomes an empty cell and
				// other values are shown as returned.
				if(yaxis != null && dataType != null && 
						dataType.equals(FormatUtil.TYPE_CURRENCY))	{
					yaxis = NumberFormat.
						getCurrencyInstance(FormatUtil.getCurrencyLocale()).format(yaxis);
				}
				else if(yaxis == null)
					yaxis = "";
				Object category = data.getValue(2);
				if(category == null)
					category = "-";

				Vector rowVector = new Vector();
				rowVector.add(category);
				rowVector.add(yaxis);
				dataVector.add(rowVector);
			}
		}
		finally {
			// The data set and the connection are released even when reading fails.
			if(data != null)
				data.close();
			if(con != null)
				con.close();
		}

		DefaultTableModel model = new DefaultTableModel(dataVector, colNames);
		return model;

	}

	/**
	 * Returns the dashboard item that is being set to be shown in the
	 * home page.
	 */
	public static Object[] getHomePageGraph() throws Exception {
		return getModuleDashboardItem("Home");
	}

	/**
	 * Returns the dashboard item that is being set to be shown in the
	 * specified module page.
	 * @param module The module name for which the dashboard item is retrieved.
	 */
	public static Object[] getModuleDashboardItem(String module) throws Exception	{

		// Prepare the query
		SelectQuery qry = new SelectQueryImpl(new Table("CrmModuleDBItem"));

		// Add select columns
		qry.addSelectColumn(new Column("CrmModuleDBItem", "*"));
		qry.addSelectColumn(new Column("CrmDashboardItems", "*"));

		// Add join
		Join join = new Join("CrmModuleDBItem", "CrmDashboardItems", 
				new String[]{"DASHBOARDITEMSID"}, new String[]{"DASHBOARDITEMSID"}, 
				1);
		qry.addJoin(join);
		
		// Add criteria
		Criteria crt = new Criteria(new Column("CrmModuleDBItem", "MODULE"), 
				module, 0);
		qry.setCriteria(crt);
		
		// Get the data object
		DataObject dbItemsDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);

		// Any failure, including no item mapped to the module, is treated as "nothing to show" and
		// returns null instead of throwing.
		try {
			
			// Get the row object for the home page
			Row moduleGraphRow = dbItemsDo.getFirstRow("CrmModuleDBItem");
			Row dbItem = dbItemsDo.getFirstRow("CrmDashboardItems", moduleGraphRow);
			
			String name = (String)dbItem.get("DASHBOARDITEMNAME");
			Long repId = (Long)dbItem.get("REPORTID");
			Long itemId = (Long)dbItem.get("DASHBOARDITEMSID");
			String itemType = (String)dbItem.get("ITEMTYPE");
			Integer chartType = (Integer)dbItem.get("CHARTTYPE");
			Boolean effect = (Boolean)dbItem.get("IS3DEFFECT");
			Boolean customizable = (Boolean)dbItem.get("CUSTOMIZABLE");
			
			// The order is name, report id, type, item id, 3D effect, customizable flag, chart
			// type. Callers index into this array by position.
			return new Object[]{name, repId, itemType, itemId, effect, customizable, chartType};
		}
		catch(Exception e)	{
			log.log(Level.FINER, "No chart is available to show in home page.");
			// There is not Home page chart
			return null;
		}
	}

	/**
	 * Returns all the dashborad items for the specified dashboard.
	 * @param dbId The dashboard id of which the dashborad items are retrieved.
	 * @param numOfCols The number of columns of the matrix in which the dashboard
	 * item details are arranged.
	 * @return Details of each dashboard item.
	 * @throws Exception In case of any errors.
	 */
	public static Object[][] getDashboardItems(Long dbId, int numOfCols) throws Exception {

		// Prepare the query
		SelectQuery dbListQry = new SelectQueryImpl(new Table("CrmDashboard"));

		// Add select columns
		dbListQry.addSelectColumn(new Column("CrmDashboard", "*"));
		dbListQry.addSelectColumn(new Column("CrmDashboardItems", "*"));
		// Items are sorted by id, so their placement in the matrix follows creation order.
		dbListQry.addSortColumn(new SortColumn
				(new Column("CrmDashboardItems", "DASHBOARDITEMSID"), true));

		// Add criteria
		Criteria crt = new Criteria(new Column("CrmDashboard", "DASHBOARDID"),
				dbId, 0);
		dbListQry.setCriteria(crt);
		
		// Add join
		Join join = new Join(new Table("CrmDashboard"), new Table("CrmDashboardItems"), 
				new String[] {"DASHBOARDID"}, new String[] {"DASHBOARDID"}, 2);
		dbListQry.addJoin(join);

		// Get the data object
		DataObject dbListDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(dbListQry);
		Iterator dbRows = dbListDo.getRows("CrmDashboardItems");

		int count = 0;
		List dbs = new ArrayList();

		// Iterating over each dashboard item
		while(dbRows != null && dbRows.hasNext())	{
	
			count++;
			Row row = (Row)dbRows.next();
			dbs.add(row);
		}

		// Find the number of rows needed to show the dashboard items
		int rowCount = (count % numOfCols == 0) ? ((count / numOfCols)) : ((count / numOfCols) + 1);
		Object[][] dashboards = new Object[rowCount][numOfCols];

		int row = 0; int col = 0;
		for(int i = 0; i < dbs.size(); i++)	{

			Row dbRow = (Row)dbs.get(i);
			Long itemId = (Long)dbRow.get("DASHBOARDITEMSID");
			String dbName = (String)dbRow.get("DASHBOARDITEMNAME");
			Object repId = dbRow.get("REPORTID");
			String itemType = (String)dbRow.get("ITEMTYPE");
			Integer chartType = (Integer)dbRow.get("CHARTTYPE");
			Integer category = (Integer)dbRow.get("CATEGORY");
			Boolean effect = (Boolean)dbRow.get("IS3DEFFECT");
			Boolean customizable = (Boolean)dbRow.get("CUSTOMIZABLE");
			// The order is name, report id, type, item id, effect, customizable, category, chart
			// type. Unlike the module item, category sits before the chart type.
			Object[] dbData = {dbName, repId, itemType, itemId, effect, customizable, category, chartType};

			// The column wraps to the next matrix row once the current row is full.
			if(col >= numOfCols)	{
				row++;
				col = 0;
			}

			dashboards[row][col] = dbData;
			col++;

		}

		return dashboards;
	}

	/**
	 * Returns a <code>DashboardComponent</code> object for the specified
	 * dashboard item.
	 * @param dbItemId The dashboard item id for which the object is to be prepared
	 * and returned.
	 * @return <code>DashboardComponent</code> object.
	 * @throws Exception In case of any matters.
	 */
	public static DashboardComponent getDashboardItemDetails(Long dbItemId) throws Exception {

		// Prepare the query
		SelectQuery dbItemQry = new SelectQueryImpl(new Table("CrmDashboardItems"));

		// Add select columns
		dbItemQry.addSelectColumn(new Column("CrmDashboardItems", "*"));

		// Add criteria
		Criteria crt = new Criteria(new Column("CrmDashboardItems", "DASHBOARDITEMSID"), 
				dbItemId, 0);
		dbItemQry.setCriteria(crt);

		// Get the data object
		DataObject dbListDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(dbItemQry);
		Row dbItemRow = dbListDo.getFirstRow("CrmDashboardItems");

		String title = (String)dbItemRow.get("DASHBOARDITEMNAME");
		Object repId = dbItemRow.get("REPORTID");
		String itemType = (String)dbItemRow.get("ITEMTYPE");
		Integer category = (Integer)dbItemRow.get("CATEGORY");
		Long dbId = (Long)dbItemRow.get("DASHBOARDID");

		DashboardComponent comp = new DashboardComponent();
		comp.setTitle(title);
		comp.setType(itemType);
		comp.setReportId("" + repId);
		comp.setDashboardId("" + dbId);
		comp.setCategory(category);

		return comp;
	}

	/**
	 * Returns all the dashboards in the crm folders for which the current
	 * user has the access rights.
	 * @return <code>HashMap</code> object that contains information related to 
	 * folder name as key and folder id, <code>List</code> of dashboard information 
	 * and folder category as value.
	 * @throws Exception In case of any matters.
	 */
	public static HashMap getAllDashboards() throws Exception {

		// Prepare the query
		SelectQuery dbListQry = new SelectQueryImpl(new Table("CrmConfig"));

		// Add select columns
		dbListQry.addSelectColumn(new Column(null, "*"));
		dbListQry.addSortColumn(new SortColumn
				(new Column("CrmDashboardFolder", "DASHBOARDFOLDERID"), true));
		dbListQry.addSortColumn(new SortColumn
				(new Column("CrmDashboard", "DASHBOARDID"), true));

		// Add join
		Join join = new Join(new Table("CrmConfig"), new Table("CrmDashboardFolder"), 
				new String[]{"CONFIGID"}, new String[]{"DASHBOARDFOLDERID"}, 2);
		dbListQry.addJoin(join);
		join = new Join(new Table("CrmDashboardFolder"), new Table("CrmDashboard"), 
				new String[]{"DASHBOARDFOLDERID"}, new String[]{"DASHBOARDFOLDERID"}, 1);
		dbListQry.addJoin(join);

		// Join required for checking accessbility
		join = new Join("CrmConfig", "CrmAccessibility", 
				new String[]{"CONFIGID"}, new String[]{"CONFIGID"}, 2);
		dbListQry.addJoin(join);

		join = new Join("CrmAccessibility", "AaaAuthorizedRole", 
				new String[]{"ACCESSIBILEBY"}, new String[]{"ROLE_ID"}, 1);
		dbListQry.addJoin(join);

		join = new Join("AaaAuthorizedRole", "AaaAccount", 
				new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1);
		dbListQry.addJoin(join);

		join = new Join("AaaAccount", "AaaLogin", 
				new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1);
		dbListQry.addJoin(join);

		// Get the data object
		DataObject dbListDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(dbListQry);
		Iterator confRows = dbListDo.getRows("CrmConfig");

		// Map each folder to a list of dashboards
		LinkedHashMap dbListMap = new LinkedHashMap();

		// In the below loop, the dashboards are retrieved for each config objects
		while(confRows != null && confRows.hasNext())	{

			Row confRow = (Row)confRows.next();

			// Check for accessibility
			if(AccessibilityUtil.isAccessible(dbListDo, confRow))	{
		
				// Get folder name
				Row dbListRow = dbListDo.getFirstRow("CrmDashboardFolder", confRow);
				Object id = dbListRow.get("DASHBOARDFOLDERID");
				String dbListName = (String)dbListRow.get("DASHBOARDFOLDERNAME");
				Integer category = (Integer)confRow.get("CATEGORY");
		
				// Get the associated list of dashboards
				List dashboards = new ArrayList();
				Iterator dbRows = dbListDo.getRows("CrmDashboard", dbListRow);
		
				// Iterate over each dashboard
				while(dbRows != null && dbRows.hasNext())	{
					
					Row dbRow = (Row)dbRows.next();
					String dbName = (String)dbRow.get("DASHBOARDNAME");
					String dbDesc = (String)dbRow.get("DESCRIPTION");
					Integer dbCategory = (Integer)dbRow.get("CATEGORY");
					Boolean isDefault = (Boolean)dbRow.get("ISDEFAULT");
					Object dbId = dbRow.get("DASHBOARDID");
		
					// The order is name, description, id, default flag, category.
					Object[] dbData = {dbName, dbDesc, dbId, isDefault, dbCategory};
		
					// Add the dashboard info into list
					dashboards.add(dbData);
				}
				
				// Add into map
				dbListMap.put(dbListName, new Object[]{id, dashboards, category});
			}
		}
		return dbListMap;
	}

	/**
	 * Makes the specified dashboard as default one.
	 * @param dbId The dashboard id of which the dashboard is made as default.
	 * @throws Exception in case of any errors.
	 */
	public static void setAsDefaultDashboard(Long dbId) throws Exception	{

		// Prepare the query
		SelectQuery dbListQry = new SelectQueryImpl(new Table("CrmDashboard"));

		// Add select column
		dbListQry.addSelectColumn(new Column("CrmDashboard", "*"));

		// Get data object
		DataObject dbDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(dbListQry);
		Iterator dbRows = dbDo.getRows("CrmDashboard");

		// Every dashboard row is rewritten, so exactly the matching id ends up as default and all
		// others are cleared. If no row matches, no dashboard is default.
		while(dbRows != null && dbRows.hasNext())	{

			// Set the default field to true for the specified dashboard, false for the others
			Row dbRow = (Row)dbRows.next();
			Long id = (Long)dbRow.get("DASHBOARDID");

			if(id.equals(dbId))	
				dbRow.set("ISDEFAULT", Boolean.TRUE);
			else dbRow.set("ISDEFAULT", Boolean.FALSE);

			dbDo.updateRow(dbRow);
		}
		// All flag changes are persisted in one update of the loaded data object.
		PersistenceCacheUtil.getNonCachePersistenceHandle().update(dbDo);
	}

	/**
	 * Deletes the specified dashboard item from the DB.
	 * @param dbItemId The item ID which is to be deleted from the DB.
	 * @throws Exception In case of any errors.
	 */
	public static void deleteDashboardItem(Long dbItemId) throws Exception 	{

		Criteria crt = new Criteria(new Column("CrmDashboardItems", "DASHBOARDITEMSID"), 
				dbItemId, 0);
		// Rows are removed by item id alone. Module home-page mappings that refer to the item are
		// not touched here.
		PersistenceCacheUtil.getNonCachePersistenceHandle().delete(crt);
	}

	/**
	 * Returns the configuration information of the specified dashboard
	 * <code>Long compId</code>
	 * item.
	 * @param compId The id of the dashboard component for which the configuration
	 * info is retrieved.
	 * @return <code>HashMap</code> object that contains the configuration of the dashboard
	 * item: chart type, data column, category column, series column and maximum rows.
	 * @throws Exception In case of any matters.
	 */
	public static HashMap getDashboardComponentConfig(Long compId) throws Exception {

		// Prepare the query
		SelectQuery qry = new SelectQueryImpl(new Table("CrmDashboardItems"));

		//Add select columns
		qry.addSelectColumn(new Column("CrmDashboardItems", "*"));

		// Add criteria
		Criteria crt = new Criteria(new Column("CrmDashboardItems", "DASHBOARDITEMSID"), 
				compId, 0);
		qry.setCriteria(crt);

		// Get the data object
		DataObject dbItemDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		Row ccRow = dbItemDo.getFirstRow("CrmDashboardItems");

		HashMap cc = new HashMap();
		cc.put("chartType", ccRow.get("CHARTTYPE"));

		String table = (String)ccRow.get("DATATABLENAME");
		if(table != null)	{
			String column = (String)ccRow.get("DATACOLUMNNAME");
			String alias = (String)ccRow.get("DATACOLUMNALIAS");
			String function = (String)ccRow.get("AGGREGATEFUNCTION");
			byte byteVal = 0;
			// The stored aggregate name is turned back into its byte code, and anything
			// unrecognised stays 0. This line requires AGGREGATEFUNCTION to be non-null whenever
			// DATATABLENAME is set.
			if(function.equals("SUM"))
				byteVal = 2;
			else if(function.equals("AVERAGE"))
				byteVal = 3;
			else if(function.equals("MIN"))
				byteVal = 4;
			else if(function.equals("MAX"))
				byteVal = 5;
			// The data column is encoded as "table:column:alias:code". For example,
			// "CrmDeal:AMOUNT:Amount:2" stands for SUM of the amount column.
			String value = table + ":" + column + ":" + alias + ":" + byteVal;
			cc.put("dataColumn", value);
		}

		table = (String)ccRow.get("CATAGORYTABLENAME");
		String column = (String)ccRow.get("CATAGORYCOLUMNNAME");
		String alias = (String)ccRow.get("CATAGORYCOLUMNALIAS");
		// The category is always encoded, even when its fields are null. Null parts become the
		// text "null", for example "null:null:null".
		String value = table + ":" + column + ":" + alias;
		cc.put("catagoryColumn", value);

		table = (String)ccRow.get("SERIESTABLENAME");
		if(table != null)	{
			column = (String)ccRow.get("SERIESCOLUMNNAME");
			alias = (String)ccRow.get("SERIESCOLUMNALIAS");
			value = table + ":" + column + ":" + alias;
			cc.put("seriesColumn", value);
		}
		Integer maxRows = (Integer)ccRow.get("MAXROWS");
		cc.put("maxRows", maxRows);

		return cc;
	}

	/**
	 * Adds the specified <code>DashboardComponent comp</code> object into the DB.
	 * @param comp The <code>DashboardComponent</code> object that is to added into DB.
	 * @throws Exception In case of any matters.
	 */
	public static void addDashboardComponent(DashboardComponent comp) throws Exception	{

		DataObject repDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
		Row dbItemRow = new Row("CrmDashboardItems");

		// Set the values in the dashboard item row
		updateDbItemRow(dbItemRow, comp);

		// Add the row into the DO
		repDo.addRow(dbItemRow);

		// Persists the DO into DB
		PersistenceCacheUtil.getNonCachePersistenceHandle().update(repDo);
	}

	/**
	 * Updates the dashboard item with configuration information specified by the object
	 * <code>DashboardComponent comp</code> object that is to updated in the DB.
	 * @param comp The <code>DashboardComponent</code> object that is to updated in the DB.
	 * @throws Exception In case of any errors.
	 */
	public static void updateDashboardComponent(DashboardComponent comp) throws Exception	{

		// Prepare the query
		SelectQuery qry = new SelectQueryImpl(new Table("CrmDashboardItems"));

		// Add the select columns
		qry.addSelectColumn(new Column("CrmDashboardItems", "*"));

		// Add criteria
		Criteria crt = new Criteria(new Column("CrmDashboardItems", "DASHBOARDITEMSID"), 
				comp.getComponentId(), 0);
		qry.setCriteria(crt);

		// Get data object
		DataObject repDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		// The component id must match an existing item, otherwise getFirstRow gives no row to
		// update.
		Row dbItemRow = repDo.getFirstRow("CrmDashboardItems");

		// Set the values in the row
		updateDbItemRow(dbItemRow, comp);

		// Update the values
		repDo.updateRow(dbItemRow);

		// Persist the DO into DB
		PersistenceCacheUtil.getNonCachePersistenceHandle().update(repDo);
	}

	/**
	 * Sets various values like chart type, dashboard id, item type, report id, series,
	 * category and data columns and maximum rows from the object
	 * <code>DashboardComponent comp</code> into the row <code>Row dbItemRow</code>.
	 */
	private static void updateDbItemRow(Row dbItemRow, DashboardComponent comp) throws Exception	{

		// Get the component configuration from the component
		HashMap cc = comp.getComponentConfig();

		// Get the different values
		Integer chartType = (Integer)cc.get("ChartType");

		// The dashboard id is set only when given, so an update without it keeps the row's current
		// dashboard.
		if(comp.getDashboardId() != null)
			dbItemRow.set("DASHBOARDID", Long.valueOf(comp.getDashboardId()));
		dbItemRow.set("DASHBOARDITEMNAME", comp.getTitle());
		dbItemRow.set("ITEMTYPE", comp.getType());
		// The report id must be a numeric string. Long.valueOf throws on null or non-digits.
		dbItemRow.set("REPORTID", Long.valueOf(comp.getReportId()));

		String seriesColInfo = null;
		// Series columns are written only for chart items. For other types the existing series
		// fields of the row are left unchanged.
		if(comp.getType().equals(DashboardUtil.ITEM_TYPE_CHART))	{
			dbItemRow.set("CHARTTYPE", chartType);
			seriesColInfo = (String)cc.get("series");

			if(seriesColInfo != null)	{
				List seriesDetails = ReportCustomizationUtil.parseString(seriesColInfo, ":");
				dbItemRow.set("SERIESTABLENAME", (String)seriesDetails.get(0));
				dbItemRow.set("SERIESCOLUMNNAME", (String)seriesDetails.get(1));
				dbItemRow.set("SERIESCOLUMNALIAS", (String)seriesDetails.get(2));
			}
			else	{
				dbItemRow.set("SERIESTABLENAME", null);
				dbItemRow.set("SERIESCOLUMNNAME", null);
				dbItemRow.set("SERIESCOLUMNALIAS", null);
			}
		}

		String xaxisInfo = (String)cc.get("xaxis");
		// A missing x-axis leaves the category columns as they were, whereas a missing y-axis
		// clears the data columns.
		if(xaxisInfo != null)	{
			List xaxisDetails = ReportCustomizationUtil.parseString(xaxisInfo, ":");
			dbItemRow.set("CATAGORYTABLENAME", (String)xaxisDetails.get(0));
			dbItemRow.set("CATAGORYCOLUMNNAME", (String)xaxisDetails.get(1));
			dbItemRow.set("CATAGORYCOLUMNALIAS", (String)xaxisDetails.get(2));
		}
		String yaxisInfo = (String)cc.get("yaxis");
		if(yaxisInfo != null)	{
			List yaxisDetails = ReportCustomizationUtil.parseString(yaxisInfo, ":");
			dbItemRow.set("DATATABLENAME", (String)yaxisDetails.get(0));
			dbItemRow.set("DATACOLUMNNAME", (String)yaxisDetails.get(1));
			dbItemRow.set("DATACOLUMNALIAS", (String)yaxisDetails.get(2));

			// Construct and set the aggregate function
			String function = (String)yaxisDetails.get(3);
			// The fourth part of the y-axis string is a byte code for the aggregate. Any code not
			// listed keeps the raw digits as the stored function name. The string must have four
			// ":"-separated parts or get(3) fails.
			byte fun = Byte.parseByte(function);
			if(fun == 2)
				function = "SUM";
			else if(fun == 3)
				function = "AVERAGE";
			else if(fun == 4)
				function = "MIN";
			else if(fun == 5)
				function = "MAX";
			dbItemRow.set("AGGREGATEFUNCTION", function);
		}
		else	{
			dbItemRow.set("DATATABLENAME", null);
			dbItemRow.set("DATACOLUMNNAME", null);
			dbItemRow.set("DATACOLUMNALIAS", null);
			dbItemRow.set("AGGREGATEFUNCTION", null);
		}

		// Table items store a row limit and clear the chart type. A chart item keeps whatever
		// MAXROWS the row already had.
		if(comp.getType().equals(DashboardUtil.ITEM_TYPE_TABLE))	{
			dbItemRow.set("MAXROWS", cc.get("maxRows"));
			dbItemRow.set("CHARTTYPE", null);
		}
	}

	// Maps table names starting with "AaaUser" or "CrmSalesEntity" to those
	// base table names.
	private static String correctTableName(String table)	{

		// Prefix matching maps any table name beginning with these bases to the base, so that
		// metadata is found for derived names.
		if(table.startsWith("AaaUser"))
			return "AaaUser";
		if(table.startsWith("CrmSalesEntity"))
			return "CrmSalesEntity";
		return table;
	}

	/**
	 * Creates and returns the XML string required for rendering the dashboard component
	 * in Flash format.
	 * @param chartDetails The <code>HashMap</code> object that contains the different
	 * values required for creating the XML string like chart type, xaxis label,
	 * yaxis label, series labels, xaxis values, yaxis values, series values.
	 * @param cssName The skin name set on the root element.
	 * @return The XML string.
	 * @throws Exception In case of any errors.
	 */
	public static String getXMLDataSet(HashMap chartDetails,String cssName) throws Exception	{

		// Get the report details for change link
		Long srcReportId = (Long)chartDetails.get("repId");
		String url = "/crm/CustomReport.do?actionItem=run&reportId=" + srcReportId;

		// Get the query
		SelectQuery qry = (SelectQuery)chartDetails.get("chartQuery");

		Connection con = null;
		DataSet data = null;

		HashMap axisinfo=(HashMap) chartDetails.get("axisInfo");
		// typeInfo is read before the null check on axisinfo below, so a missing axisInfo already
		// fails here. Callers must pass the map filled by ChartUtil.getChartQuery.
		HashMap typeInfo = (HashMap) axisinfo.get("typeInfo");

		// Get the ui type of the x-axis
		int uitype = 0;
		if(typeInfo.get("xaxis") != null)
			uitype = ((Integer)typeInfo.get("xaxis")).intValue();

		String yaxis = null;
		if(axisinfo != null && axisinfo.get("yaxis") != null)
			yaxis = ((String)axisinfo.get("yaxis")).replaceAll("_", " ");

		// Unlike yaxis, xaxis has no null check. axisInfo must carry an "xaxis" entry or this line
		// throws.
		String xaxis = ((String)axisinfo.get("xaxis")).replaceAll("_", " ");

		// Get the chart type
		Integer chtype = (Integer)chartDetails.get("chartType");
		int chartType = chtype.intValue();

		StringWriter writer = new StringWriter();

		try	{
			
			// Obtain the connection
			con = RelationalAPI.getInstance().getConnection();
			// Run the query
			data = RelationalAPI.getInstance().executeQuery(qry, con);

			// Prepare the root element
			Document fs = createNewDocument();
			Element e = fs.createElement("graph");
			// Setting a node value on an element has no effect under DOM, so the "graph" tag name
			// alone identifies the root.
			e.setNodeValue("graph");

			// The numeric chart type is translated to the name expected by the Flash renderer. Any
			// type not listed falls back to "LINE".
			if(chartType==ChartUtil.CHART_TYPE_PIE)
				e.setAttribute("chartType","PIE");
			else if(chartType ==ChartUtil.CHART_TYPE_VERTICAL_BAR)
				e.setAttribute("chartType","BAR");
			else if(chartType==ChartUtil.CHART_TYPE_FUNNEL)
				e.setAttribute("chartType","FUNNEL");
			else if (chartType==ChartUtil.CHART_TYPE_VERTICAL_BAR_STACKED){
				String series=(String)axisinfo.get("series");
				// For stacked bar charts the series alias from axisInfo labels the series on the
				// root element.
				e.setAttribute("seriesname",series);
				e.setAttribute("chartType","STACKED_BAR");
			}
			else if (chartType==ChartUtil.CHART_TYPE_VERTICAL_BAR_STACKED_100PERCENT){
				String series=(String)axisinfo.get("series");
				e.setAttribute("seriesname",series);
				e.setAttribute("chartType","STACKED_BAR_100PERCENT");
			}
			else e.setAttribute("chartType","LINE");
			e.setAttribute("xaxisname",xaxis);
			// The literal string "null" is also treated as no y-axis, because the alias may have
			// been stored from a null value concatenated into a string.
			if(yaxis == null || yaxis.equals("null"))
				e.setAttribute("yaxisname", "Record Count");
			else
				e.setAttribute("yaxisname",yaxis);
			
			// Specifies the skin name for rendering the chart
			e.setAttribute("skinName",cssName);
			HashMap elementsMap = new HashMap();
			while(data.next())	{
				
				// Get the y-axis value
				Object yaxisValue = data.getValue(1);

				// Get the x-axis value and format it based on the x-axis' field type
				Object category = data.getValue(2);
				if(category != null)	{
					// The x-axis ui type picks the formatting. Type 24 values are cast to
					// java.sql.Date and type 200 values to Timestamp, so the query must return
					// those classes for these types or a ClassCastException follows.
					if(uitype == 24)	{
						// Without a user credential the JVM default locale is used. With one, the
						// user's locale is used, so the same item can render differently per user.
						if(AuthUtil.getUserCredential() == null)
							category = DateFormat.getDateInstance(DateFormat.SHORT).format((Date)category);
						else	{
							category = DateFormat.getDateInstance(DateFormat.SHORT, 
									AuthUtil.getUserCredential().getUserLocale()).format((Date)category);
						}
					}
					else if(uitype == 200)	{
						Timestamp lvalue = (Timestamp)category;
						if(AuthUtil.getUserCredential() == null)
							category = DateFormat.getDateTimeInstance(DateFormat.SHORT, 
									DateFormat.SHORT).format(new java.util.Date(lvalue.getTime()));
						else	{
							category = DateFormat.getDateTimeInstance(DateFormat.SHORT, 
									DateFormat.SHORT, AuthUtil.getUserCredential().getUserLocale()).
									format(new java.util.Date(lvalue.getTime()));
						}	
					}
					else if(uitype == 36)	{
						// Type 36 values that are already numbers are used as they are, other
						// values are parsed as plain numbers in the currency locale, and both are
						// then reformatted as currency. A value whose text does not parse in
						// that locale makes parse throw, which aborts the whole XML build.
						Number num = (category instanceof Number) ? (Number)category :
								NumberFormat.getNumberInstance(FormatUtil.getCurrencyLocale()).parse(
								category.toString());
						category = NumberFormat.getCurrencyInstance(FormatUtil.getCurrencyLocale()).format(num);
					}
				}
				// A null category becomes "-", so null categories from several rows share one name
				// and, for stacked charts, one "set" element.
				if(category == null)
					category = "-";

				// Only the two stacked bar types read a third result column as the series. Every
				// other chart type emits one flat "set" per row and ignores any series column.
				if(chartType==ChartUtil.CHART_TYPE_VERTICAL_BAR_STACKED  || chartType==ChartUtil.CHART_TYPE_VERTICAL_BAR_STACKED_100PERCENT )	{
					
					// Series value of each records
					Object series = data.getValue(3);
					if(series == null)
						series = "-";

					// Prepare the series record elements
					Element seriesElement = fs.createElement("series");
					seriesElement.setAttribute("name", series.toString());
					
					// A null y value is written as "0" rather than omitted, so every category and
					// series still produces a bar.
					if(yaxisValue != null)
						seriesElement.setAttribute("value", yaxisValue.toString());
					else seriesElement.setAttribute("value", "0");
					
					// The link is the report run URL plus a fragment of category and series. For
					// example, category "East" and series "Q1" on report 7 give
					// ".../CustomReport.do?actionItem=run&reportId=7#East_Q1".
					seriesElement.setAttribute("link", url + "#" + category + "_" + series);
					// Stacked charts group rows by category: the first row of a category creates
					// its "set" element and every row, including that first one, adds a "series"
					// child. This groups correctly only when the rows for one category have equal
					// category values, which is what the map lookup relies on.
					Element setElement = (Element)elementsMap.get(category);
					if(setElement == null)	{
						setElement = fs.createElement("set");
						setElement.setAttribute("name",category.toString());
						
						if(yaxisValue != null)
							setElement.setAttribute("value",yaxisValue.toString());
						else setElement.setAttribute("value", "0");
						
						setElement.setAttribute("link", url + "#" + category);
						e.appendChild(setElement);
						elementsMap.put(category, setElement);
					}
					// Add the series elements to the record elements
					setElement.appendChild(seriesElement);
				}
				else
				{
					Element setElement = fs.createElement("set");
					setElement.setAttribute("name", category.toString());

					if(yaxisValue != null)
						setElement.setAttribute("value", yaxisValue.toString());
					else setElement.setAttribute("value", "0");
					
					setElement.setAttribute("link", url + "#" + category);
					e.appendChild(setElement);
				}			
			}

			fs.appendChild(e);

			// Write the document into output stream
			writeXML(fs, writer);
			writer.flush();

			// Read the written into string object
			String xmlStr = writer.toString();
			// The serialised XML has its single quotes escaped, its double quotes turned into
			// single quotes and the escaped report URL turned back into the plain URL, so the
			// string can be embedded in a double-quoted context and the report links keep a
			// literal ampersand. Other ampersands in attribute values stay escaped.
			xmlStr = xmlStr.replace("'", "&apos;");
			xmlStr = xmlStr.replaceAll("\"", "'");
			xmlStr = xmlStr.replace(url.replace("&", "&amp;"), url);
			
			return xmlStr;
		}
		// Close the data after use
		finally	{
			// The result set is closed before its connection, and both are closed even when the
			// query or the XML writing throws.
			if(data != null)
				data.close();
			if(con != null)
				con.close();
			if(writer != null)
				writer.close();
		}

	}

	/**
	 * Creates a new DOCUMENT to hold a DOM tree.
	 * @return an empty DOM DOCUMENT.
	 */
	public static Document createNewDocument() 	{

		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			return doc;
		} 
		catch (FactoryConfigurationError err) {
			err.printStackTrace();
		} 
		catch (ParserConfigurationException exp) {
			exp.printStackTrace();
		}
		// A parser configuration failure is only printed and null is returned. getXMLDataSet would
		// then fail when it creates elements.
		return null;
	}

	/**
	 * Writes the supplied document to a specified writer as XML output.
	 * @param doc DOCUMENT to output as DOM tree.
	 * @param stream Writer to send XML output to.
	 */
	private static void writeXML(Document doc, Writer stream) throws Exception	{
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer trans = factory.newTransformer();
		// The output is indented. The caller's quote and ampersand rewriting runs on this indented
		// text.
		trans.setOutputProperty(OutputKeys.INDENT, "yes");
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(stream);
		trans.transform(source, result);
	}


}
