/*
 * Classifies each join of a select query by whether the joined column set is unique on each side,
 * and by which side, if any, holds a foreign key over those columns. findJoinTypes walks the
 * query's joins in order and hands each one to getJoinType. getJoinType copies the join's column
 * names into two arrays and passes them to isUnique and isForeignKey, which read table metadata
 * looked up by table name. The result for each join is a JoinType value whose fields are set only
 * in the constructor.
 */
package com.adventnet.crm;

import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.notification.NotificationServiceException;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JoinType { 
	public static int REFERENCE_FK = 100; // UniqueUnique, referenceTable Has FK
	public static int BASE_FK = 101; // UniqueUnique, baseTable has FK
	public static int NO_FK = 102; // UniqueUnique, no FK
	private boolean baseUnique;
	private boolean refUnique;
	/**
	 * When built by getJoinType, this holds one of REFERENCE_FK, BASE_FK or NO_FK.
	 */
	private int fk;

	public JoinType(boolean baseUnique, boolean refUnique, int fk){
	    this.baseUnique = baseUnique;
		this.refUnique = refUnique;
		this.fk = fk;
		
	}
    public boolean isBaseUnique(){
		return baseUnique;
	}
	public boolean isReferenceUnique(){
		return refUnique;
	}
	public int fk(){
		return fk;
	}
	/**
	 * The result has one entry per join, at the same index as in sq.getJoins(). A query without
	 * joins yields an empty array. Any exception from getJoinType ends the whole call, so no
	 * partial array is returned.
	 */
	public static JoinType[] findJoinTypes(SelectQuery sq) throws NotificationServiceException, MetaDataException{
		JoinType[] joinTypes = new JoinType[sq.getJoins().size()];
		for(int i = 0 ; i<sq.getJoins().size();i++){
			JoinType joinType = getJoinType((Join)sq.getJoins().get(i));
			joinTypes[i] = joinType;
		}
		return joinTypes;
	}
	/**
	 * Column i of the base array pairs with column i of the referenced array, because both arrays
	 * are filled by the same index. Uniqueness is checked on each side separately, and the foreign
	 * key direction is checked afterwards.
	 */
	public static JoinType getJoinType(Join join) throws NotificationServiceException, MetaDataException{
		String baseTable = join.getBaseTableName();
		String referencedTable = join.getReferencedTableName();
		String[] baseTableColumns = new String[join.getNumberOfColumns()];
		for(int i =0;i<join.getNumberOfColumns();i++){
			baseTableColumns[i] = join.getBaseTableColumn(i);
		}
		String[] referencedTableColumns = new String[join.getNumberOfColumns()];
		for(int i =0;i<join.getNumberOfColumns();i++){
			referencedTableColumns[i] = join.getReferencedTableColumn(i);
		}
		// isUnique throws when either table has no primary key, so a join touching such a table
		// cannot be classified.
		boolean baseUnique = isUnique(baseTable,baseTableColumns);
		boolean refUnique = isUnique(referencedTable,referencedTableColumns);
		int fk = isForeignKey(baseTable,referencedTable,baseTableColumns,referencedTableColumns);
		return new JoinType(baseUnique,refUnique,fk);
	}
	/**
	 * The referenced table is searched first, so when both tables carry a matching key the result
	 * is REFERENCE_FK. A key matches when its master table is the other table of the join and its
	 * local column names have the same count as this side's join columns and include every one of
	 * them, in any order. For example, join columns {A,B} match local columns {B,A} but not {A}.
	 */
	private static int isForeignKey(String baseTable,String referencedTable,String[] baseTableColumns,String[] referencedTableColumns) throws MetaDataException{
		// check if reference has FK
		TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(referencedTable);
		List fkList = tableDefinition.getForeignKeyList();
		if(fkList != null){
			for(int i =0; i< fkList.size();i++){
				ForeignKeyDefinition fk = (ForeignKeyDefinition)fkList.get(i);
				List fkColumns = fk.getForeignKeyColumns();
				String masterTable = fk.getMasterTableName();
				if( baseTable.equals(masterTable) && referencedTableColumns.length == fkColumns.size() &&
				getFKColumnList(fkColumns).containsAll(Arrays.asList(referencedTableColumns))){
					return REFERENCE_FK;
				}
			}
		}
		// check in base_table
		TableDefinition baseTableDefinition = MetaDataUtil.getTableDefinitionByName(baseTable);
		List baseFkList = baseTableDefinition.getForeignKeyList();
		if(baseFkList != null){
			for(int i =0; i< baseFkList.size();i++){
				ForeignKeyDefinition fk = (ForeignKeyDefinition)baseFkList.get(i);
				List fkColumns = fk.getForeignKeyColumns();
				String masterTable = fk.getMasterTableName();
				if( referencedTable.equals(masterTable) && baseTableColumns.length == fkColumns.size() &&
				getFKColumnList(fkColumns).containsAll(Arrays.asList(baseTableColumns))){
					return BASE_FK;
				}
			}
		}
		
		
		
		return NO_FK;
	}
	/**
	 * A column set counts as unique when it matches the primary key columns: the count is the same
	 * and every column is present, in any order. Failing that, it counts as unique when some
	 * unique key's column list includes every given column.
	 */
	private static boolean isUnique(String tableName,String[] columns) throws NotificationServiceException, MetaDataException{
		TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
		PrimaryKeyDefinition pk = tableDefinition.getPrimaryKey();
		if(pk == null){
			// A missing primary key aborts the check with an exception wrapping
			// UnsupportedOperationException, instead of returning false.
			throw new NotificationServiceException(new UnsupportedOperationException("Only Unique-unique foreign key join is supported : tableName : "+tableName));
		}
		List pkColumnList = pk.getColumnList();
		if(pkColumnList.size() == columns.length && pkColumnList.containsAll(Arrays.asList(columns))){
			return true;
		}
		List ukeys = tableDefinition.getUniqueKeys();
		// With no unique keys defined and no primary key match, the columns are reported as not
		// unique.
		if(ukeys == null){
			return  false;
		}
		for(int i=0;i< ukeys.size();i++){

			UniqueKeyDefinition ukd = (UniqueKeyDefinition)ukeys.get(i);
	        List columnNames = ukd.getColumns();
			if(columnNames.containsAll(Arrays.asList(columns))){
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns foreign key column definitions into their local column names, keeping their order, so
	 * they can be compared with plain join column name strings.
	 */
	private static List getFKColumnList(List fkColumns){
		List list = new ArrayList();
		for(int i =0; i < fkColumns.size(); i++){
			ForeignKeyColumnDefinition fkc = (ForeignKeyColumnDefinition)fkColumns.get(i);
			list.add(fkc.getLocalColumnDefinition().getColumnName());

		}
		return list;
	}
}
