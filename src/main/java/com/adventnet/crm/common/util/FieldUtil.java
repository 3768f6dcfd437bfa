package com.adventnet.crm.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class FieldUtil
{
    /*
     * Returns the crm field id for the given table name and columnname
     */
   public static Long getFieldId( String table, String column ) throws Exception
   {
       Criteria crt = new Criteria( new Column("CrmField" , "TABLENAME"), table,0 );
       crt = crt.and( new Criteria( new Column("CrmField" , "COLUMNNAME"), column,0 ) );

       DataObject fieldDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get( "CrmField", crt );
       Row field = fieldDo.getFirstRow( "CrmField" );
       Long fieldId = (Long ) field.get( "FIELDID" );
       return fieldId;
   }

   /**
    * Returns the list of sections <code>Crm Section</code> along with the
    * field details <code> CrmField</code> for a particular <code>module</code>
    * based on the details
    * @param module the name of the module sutomer relationship, contact, etc.,.
    * @return LinkedHashMap is returned.
    */
   public static HashMap getSections(String module, boolean editFields, boolean viewFields,boolean createFields)throws Exception{
		Long pcId = CommonDBService.getpcId(module);
		long roleId = CommonDBService.getCurrentRoleId();

		SelectQuery sectionQry = new SelectQueryImpl(new Table("CrmTab")); ///NO I18N
		sectionQry.addSelectColumn(new Column("CrmTab","*"));
		sectionQry.addSelectColumn(new Column("CrmSection","*"));
		sectionQry.addSelectColumn(new Column("CrmField","*"));
		sectionQry.addSelectColumn(new Column("CrmRoleFieldRel","*"));
		sectionQry.addSortColumn(new SortColumn(new Column("CrmSection","SECTIONSEQUENCE"),true));
		sectionQry.addSortColumn(new SortColumn(new Column("CrmField","FIELDSEQUENCE"),true));

		Join join = new Join("CrmTab","CrmSection",new String[]{"TABID"},new String[]{"TABID"},2);
		sectionQry.addJoin(join);
		join = new Join("CrmSection","CrmField",new String[]{"SECTIONID","TABID"},new String[]{"SECTIONID","TABID"},2);
		sectionQry.addJoin(join);

		Criteria crt = new Criteria(new Column("CrmTab","TABID"), pcId, 0);
		crt = crt.and(new Criteria(new Column("CrmSection","PRESENCE"),new Long(0), 1));
		crt = crt.and(new Criteria(new Column("CrmField","PRESENCE"),new Long(0), 1));
		crt = crt.and(new Criteria(new Column("CrmField","UITYPE"),FormatUtil.TYPE_DATETIME, 1));
		crt = crt.and(new Criteria(new Column("CrmField","SHOWTYPE"),new Integer(0), 1));

		join = new Join("CrmField","CrmRoleFieldRel",new String[]{"TABID","FIELDID"},new String[]{"TABID","FIELDID"},2);//join with CrmRoleFieldRel
        sectionQry.addJoin(join);
		crt = crt.and(new Criteria(new Column("CrmRoleFieldRel","ROLEID"), new Long(roleId), 0));//Only the fields which have access for current role will get displayed.
		crt = crt.and( new Criteria(new Column("CrmRoleFieldRel", "ACCESS"), new Boolean(true), 0) );

		if(editFields || createFields){
			crt = crt.and(new Criteria(new Column("CrmField", "UITYPE"), new Integer(20), 1));
		}
		if(createFields){
		 	crt = crt.and(new Criteria(new Column("CrmField","SHOWTYPE"),new Integer(3), 1));
		}
		if(viewFields){
			crt = crt.and(new Criteria(new Column("CrmField", "UITYPE"), new Integer(27), 1));
		}
		sectionQry.setCriteria(crt);

		HashMap sectionVsFields = new LinkedHashMap();
		DataObject sectionsDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sectionQry);
		// Only the first CrmTab row is used; sections are read through it.
		Row tabRow = sectionsDo.getFirstRow("CrmTab");
		for(Iterator sections = sectionsDo.getRows("CrmSection",tabRow);sections != null && sections.hasNext();){
			// secCheck decides whether the section is kept: it must stay above 0.
			int secCheck = 1;
			Row section = (Row)sections.next();

			int colCount = ((Integer) section.get("COLUMNCOUNT")).intValue();
			int secShowType = ((Integer)section.get("SHOWTYPE")).intValue();

			// on create, a section of show type 3 is kept only if it holds a field of another show type
			if(createFields && secShowType == 3){
				secCheck = 0;
			}

			HashMap fieldsMap = new LinkedHashMap();
			for(Iterator fields = sectionsDo.getRows("CrmField",section);fields != null && fields.hasNext();){
				Row field = (Row)fields.next();

				int seq = ((Long)field.get("FIELDSEQUENCE")).intValue();
				int showType = ((Integer)field.get("SHOWTYPE")).intValue();

				String colStr = "column0";
				// In two column sections even field sequences go to column1 and odd ones to
				// column0: sequences 1 and 3 fill column0, 2 and 4 fill column1.
				if(colCount == 2 && seq % 2 == 0){
					colStr = "column1";
				}

				List fieldList =(List)fieldsMap.get(colStr);
				if(fieldList == null){
					fieldList = new ArrayList();
					fieldsMap.put(colStr,fieldList);
				}

				// In a section of show type 3 on create, each field whose show type is not 0, 2 or
				// 3 raises secCheck. The section is kept only if at least one such field exists.
				if(createFields && secShowType == 3 ){
					if(showType != 0 && showType != 3 && showType != 2)
					secCheck++;
				}

				fieldList.add(field);
			}
			if(secCheck > 0){
				sectionVsFields.put(section,fieldsMap);
			}
		}
	    return sectionVsFields;
   }

   /**
    * Returns the DO <code>crmfield</code> for the given module
    * @param module the name of the module
    * @return DataObject is returned
    */
   public static DataObject getCrmFieldDetails(String module) throws Exception
   {
	long roleId = CommonDBService.getCurrentRoleId();
	SelectQuery sq =  new SelectQueryImpl(new Table("CrmField"));///NO I18N

	// Activities fields are not joined to CrmRoleFieldRel, so all of them are returned whatever
	// the current role.
	if(!module.equals("Activities")){
			 sq.addJoin(new Join("CrmField","CrmRoleFieldRel", new String[]
					 {"FIELDID"},new String[]{"FIELDID"} ,2));
		}

	sq.addSelectColumn(new Column(null , "*"));///NO I18N
        sq.addJoin( new Join("CrmField","CrmTab", new String[]{"TABID"},new String[] {"TABID"}, 2));
	Criteria cr = new Criteria (new Column("CrmTab","NAME"), module , 0);
	// Comparison code 4 against a PRESENCE of 1 limits which fields are returned.
	cr = cr.and( new Criteria(new Column("CrmField", "PRESENCE"), new Long(1), 4) );

	if(!module.equals("Activities")){
	   cr = cr.and(new Criteria(new Column("CrmRoleFieldRel", "ROLEID"), new Long(roleId), 0));
	   cr = cr.and( new Criteria(new Column("CrmRoleFieldRel", "ACCESS"), new Boolean(true), 0) );
	}

	sq.setCriteria(cr);
        DataObject dobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        return dobject;
   }

   /**
    * Returns the label of the field for the given column name
    * @param dobject DataObject containing the <code>fields</code>
    *		 of the particaular <code>modulename</code>
    * @param column the name of the field for which the value is retrieved
    * @return String is returned
    */
   public static String getFieldLabel( DataObject dobject ,String column )throws Exception{
	 // "CONVERTED" is returned as its own label without a lookup. Otherwise the result is null
	 // when there is no DataObject or no matching column.
	 if(column.equals("CONVERTED")){
	   return column;
	 }
   	 String fieldlabel =null;

	 if( dobject != null ){
		  Criteria cr = new Criteria( new Column("CrmField" , "COLUMNNAME"),column, 0 );
		  Iterator iter = dobject.getRows("CrmField", cr);

		  if( iter != null && iter.hasNext() ){
		                Row row = (Row)iter.next();
		                fieldlabel = (String)row.get("FIELDLABEL");
		  }
	 }
	 return fieldlabel;
   }


   /**
    * Returns the datatype [N(number),T(Text),D(Date)] of the field
    * with the given <code>fieldlabel</code>
    * @param dobject DataObject containing the <code>fields</code>
    *		 of the particaular <code>modulename</code>
    * @param fieldlabel the name of the field for which the value is retrieved
    * @return String is returned
    */
   public static String getFieldDataType (DataObject dobject, String fieldlabel)throws Exception
   {
   	// T is also returned when the DataObject is null or no field has this label.
   	String datatype = "T";
   	if( dobject != null ) {
		  Criteria cr = new Criteria( new Column("CrmField" , "FIELDLABEL"),fieldlabel, 0 );
		  Iterator iter = dobject.getRows("CrmField", cr);

		  if( iter != null && iter.hasNext() ){
			Row row = (Row)iter.next();
			fieldlabel = (String)row.get("FIELDLABEL") ;
			int field_uitype = ((Integer)row.get("UITYPE")).intValue();

			// UI types 24 and 200 map to D, 32, 34 and 36 to N, anything else to T. The same
			// mapping appears in the overloads below and must be kept in step.
			if(field_uitype == 24 || field_uitype == 200)datatype = "D";
			else if(field_uitype == 32 || field_uitype == 34 || field_uitype == 36)datatype = "N";
				else datatype = "T";
		  }
	 }
	 return datatype;
   	}


   /**
    * Returns the list of all fieldname's LinkedHashMap<field_label , datatype [N(number),T(Text),D(Date)] >
    * @param dobject DataObject containing the <code>fields</code>
    * 		 of the particaular <code>modulename</code>
    * @return LinkedHashMap is returned
    */
   public static LinkedHashMap getFieldDataTypeList ( DataObject dobject ) throws Exception
   {
 	// Keys are field labels, so two fields with the same label leave only the last one's data
 	// type.
 	LinkedHashMap field_datatype = new LinkedHashMap();
	if( dobject != null &&	!dobject.isEmpty() )  {

	   Iterator field_iterator = dobject.getRows("CrmField");
		 while( field_iterator != null & field_iterator.hasNext() ){
			String datatype = "T";
			Row crm_field_row = (Row)field_iterator.next() ;
			String field_label = (String)crm_field_row.get("FIELDLABEL");
			int field_uitype = ((Integer)crm_field_row.get("UITYPE")).intValue();

			if(field_uitype == 24 || field_uitype == 200)datatype = "D";
			else if(field_uitype == 32 || field_uitype == 34 || field_uitype == 36)datatype = "N";
				else datatype = "T";
			field_datatype.put(field_label,datatype);
		}// end of while
          } // end of if
	  return field_datatype;
   }

   /**
     * Returns the list of all field detail of the particular <code>modulename</code> LinkedHashMap < field_label , column_name >
	 * @param dobject DataObject containing the <code>fields</code>
	 * 		of the particaular <code>modulename</code>
     * @return LinkedHashMap is returned
     */
   public static LinkedHashMap getFieldColumnList( DataObject dobject )
		   throws Exception
   {

 	 LinkedHashMap field_column_list = new LinkedHashMap();

	 if( dobject != null && !dobject.isEmpty() )  {

	   Iterator field_iterator = dobject.getRows("CrmField");
		 while( field_iterator != null & field_iterator.hasNext() ) {

			Row crm_field_row = (Row)field_iterator.next();
			String field_label = (String)crm_field_row.get("FIELDLABEL");

			String field_table_name = (String)crm_field_row.get("TABLENAME");
			String field_column_name = (String)crm_field_row.get("COLUMNNAME");

			//comment shd not be added to the select columns
			if(field_table_name.equals("CrmComments") && field_column_name.equals("COMMENTCONTENTS")
					|| field_table_name.equals("CrmCase") && field_column_name.equals("ADDCOMMENT")){
				continue;
			}
			// Value is "table:column", e.g. "CrmCase:SUBJECT".
			field_column_list.put(field_label, field_table_name +":"+ field_column_name);
		}// end of while
          } // end of if
	  return field_column_list;
   }


   /**
     * Returns the datatype of the field for the fieldname
	 * @param dobject DataObject containing the <code>fields</code>
	 * 		of the particaular <code>modulename</code>
	 * @param tableName the name of the table
	 * @param columnName the name of the column
	 * @return String is returned
     */
   public static String getFieldDataType (DataObject dobject, String tableName, String columnName)throws Exception{
       // Same mapping as the label based overload, but the field is matched by table and column
       // name.
       String datatype = "T";
	   if( dobject != null ){
			  Criteria cr = new Criteria( new Column("CrmField", "TABLENAME"),tableName, 0 );
			  cr = cr.and(new Criteria(new Column("CrmField", "COLUMNNAME"),columnName, 0));
			  Iterator iter = dobject.getRows("CrmField", cr);

			  if( iter != null && iter.hasNext() ){
				Row row = (Row)iter.next();
				int field_uitype = ((Integer)row.get("UITYPE")).intValue();

				if(field_uitype == 24 || field_uitype == 200)datatype = "D";
				else if(field_uitype == 32 || field_uitype == 34 || field_uitype == 36)datatype = "N";
					else datatype = "T";
			  }
		 }
		 return datatype;
   	}

   /**
    * Only the four NewCF tables of leads, accounts, contacts and potentials count as custom; any
    * other alias gives false.
    */
   public static boolean isCustomField(Column col){
       if(col.getTableAlias().equals("CrmLeadsNewCF")    || col.getTableAlias().equals("CrmAccountsNewCF") ||
		col.getTableAlias().equals("CrmContactsNewCF") || col.getTableAlias().equals("CrmPotentialsNewCF") ){

	   return true;
	}
	return false;

   }
}
