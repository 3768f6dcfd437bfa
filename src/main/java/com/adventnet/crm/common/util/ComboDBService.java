/*
 * Reads drop-down option lists and related field flags from the database. A lookup by table and
 * column resolves a FIELDID from CrmField, then reads the CrmPickListValues rows for that id in
 * SORTORDERID order. CrmPotential.STAGE is the exception: its options come from
 * CrmOpportunityStage instead. Other methods return a field's default pick-list value and whether
 * its CrmField row is marked alphabetical. All queries use the non-cache persistence handle, and
 * exceptions propagate to the caller.
 */
package com.adventnet.crm.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Vector;

/**
 * Class to get combo values from database
 */
public class ComboDBService {

	/**
	 * Get allowed values of combo for this table:columnname
	 * @param table table name
	 * @param column column name
	 */
	public static Vector getAllowedValues(String table, String column) throws Exception{

		// This one column bypasses CrmField and CrmPickListValues entirely.
		if(table.equals("CrmPotential") && column.equals("STAGE")) {
			return getOppertunityStageValues();
		}
		
		Criteria crt = new Criteria(new Column("CrmField", "TABLENAME"), table, 0); 
		crt = crt.and(new Criteria(new Column("CrmField", "COLUMNNAME"), column, 0));

		DataObject fieldDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmField",crt);
		// If several CrmField rows match the table and column, only the first is used.
		Row field = fieldDo.getFirstRow("CrmField");

		Long fieldId = (Long) field.get("FIELDID");


		return getAllowedValues(fieldId);
	}
	/**
	 * Get allowed values for the column represented by this field id
	 * @param fieldId
	 */
	public static Vector getAllowedValues(Long fieldId) throws Exception{

		SelectQuery sq = new SelectQueryImpl(new Table("CrmPickListValues"));
		sq.addSelectColumn(new Column("CrmPickListValues","*"));
		// The returned Vector keeps this SORTORDERID ordering; only the VALUE column of each row
		// is copied into it.
		sq.addSortColumn(new SortColumn(new Column("CrmPickListValues", "SORTORDERID"), true));

		Criteria crt = new Criteria(new Column("CrmPickListValues", "FIELDID"), fieldId, 0);

		sq.setCriteria(crt);

		Vector comboValues = new Vector();
		DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		Iterator values = dObj.getRows("CrmPickListValues"); 
		// Guards against a null iterator, so a query with no rows yields an empty Vector rather
		// than an exception.
		while(values != null && values.hasNext()) {
			Row value = (Row)values.next();
			Object comboValue = value.get("VALUE");
			comboValues.add(comboValue);
		}

		return comboValues;
	}
        
        /**
	 * Get the default pick list value for the column represented by this field id
	 * @param fieldId
	 */
	public static String getDefaultValue(Long fieldId) throws Exception{

            String defaultValue=null;
            SelectQuery sq = new SelectQueryImpl(new Table("CrmPickListValues"));
            sq.addSelectColumn(new Column("CrmPickListValues","*"));
            Criteria crt = new Criteria(new Column("CrmPickListValues", "FIELDID"), fieldId, 0);
            // Only rows flagged ISDEFAULT = true match. If several do, the first returned wins,
            // and null is returned when none exist.
            crt = crt.and(new Criteria( new Column("CrmPickListValues", "ISDEFAULT"),new Boolean(true), 0));
            sq.setCriteria(crt);

            DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            Iterator values = dObj.getRows("CrmPickListValues"); 
            if(values != null && values.hasNext()) {
                    Row value = (Row)values.next();
                    defaultValue = (String)value.get("VALUE");
            }

            return defaultValue;
	}
        
        /**
	 * Returns "true" if the field with this id is marked alphabetical, otherwise "false"
	 * @param fieldId
	 */
	public static String getisAlphabeticalValue(Long fieldId) throws Exception{

            // Starts as false. The query matches only rows whose ISALPHABETICAL is true, so the
            // result is "true" exactly when such a row exists for fieldId.
            Boolean Value = new Boolean(false);
            SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
            sq.addSelectColumn(new Column("CrmField","*"));
            Criteria crt = new Criteria(new Column("CrmField", "FIELDID"), fieldId, 0);
            crt = crt.and(new Criteria( new Column("CrmField", "ISALPHABETICAL"),new Boolean(true), 0));
            sq.setCriteria(crt);

            DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            Iterator values = dObj.getRows("CrmField"); 
            if(values != null && values.hasNext()) {
                    Row value = (Row)values.next();
                    Value =  (Boolean)value.get("ISALPHABETICAL");
            }
            // String.valueOf turns the Boolean into the text "true" or "false".
            String val = String.valueOf(Value);
            return val;
	}


	/**
	 * Get allowed values for Oppurtunity stage
	 */
	private static Vector getOppertunityStageValues() throws Exception{

		// No filter is set, so every CrmOpportunityStage row contributes its STAGE value, in
		// SORTORDERID order.
		SelectQuery sq = new SelectQueryImpl(new Table("CrmOpportunityStage"));
		sq.addSelectColumn(new Column("CrmOpportunityStage","*"));
		sq.addSortColumn(new SortColumn(new Column("CrmOpportunityStage", "SORTORDERID"), true));

		Vector comboValues = new Vector();
		DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		Iterator values = dObj.getRows("CrmOpportunityStage"); 
		while(values != null && values.hasNext()) {
			Row value = (Row)values.next();
			Object comboValue = value.get("STAGE");
			comboValues.add(comboValue);
		}

		return comboValues;
	}

}
