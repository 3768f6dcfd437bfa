package com.adventnet.crm.common.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Key made of a SelectQuery and a user id, usable as a Hashtable key.
 */
public class TableModelKey
{		
	SelectQuery sq=null;
	Long userID = null;
	
	public TableModelKey(SelectQuery sq, Long userID)
	{
		this.sq=sq;
		this.userID=userID;
	}
	/**
	 * Two keys are equal only when both the query and the user id are equal, so the same query for
	 * another user is a separate entry.
	 */
	public boolean equals(Object obj)
	{
		if(obj instanceof TableModelKey)
		{
			TableModelKey tk=(TableModelKey)obj;
			return (tk.sq.equals(sq) && tk.userID.equals(userID));			
		}
		return false;
	}	
	public int hashCode()
	{
		// Summing the parts' hashes stays consistent with equals, because equal keys have equal
		// parts.
		return sq.hashCode()+userID.hashCode();		
	}		
	/**
     * Gets the list of table involved in the SelectQuery
     * @return ArrayList of table name
     */		
	public ArrayList getTableList()
	{
		List tlist = sq.getTableList();
		ArrayList tabList = new ArrayList();
		for(int i =0 ; i<tlist.size(); i++){
			Table table = (Table) tlist.get(i);
			tabList.add(table.getTableName()); 
			
		}		
		
		return tabList;
	}
}
