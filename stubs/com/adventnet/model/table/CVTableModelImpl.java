// Stand-in for the framework's custom view table model (model.table.CVTableModelImpl), written
// from its callers: a javax.swing.table.TableModel over the rows of a SelectQuery's result, which
// is also the paged TableNavigatorModel the list actions use. All rows of the result are held;
// showRange/setPageLength choose the page the TableModel methods show (at first the whole
// result). Column names are the select columns' aliases (or column names).
package com.adventnet.model.table;

import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class CVTableModelImpl extends AbstractTableModel implements TableNavigatorModel
{
	private String[] columnNames;
	private List rows;
	/** 0-based index of the first record shown. */
	private long start = 0;
	private long pageLength;

	/** rows: a List of Object[] with one value per column. */
	public CVTableModelImpl(String[] columnNames, List rows)
	{
		this.columnNames = columnNames;
		this.rows = rows;
		this.pageLength = rows.size();
	}

	public int getRowCount()
	{
		long n = Math.min(pageLength, rows.size() - start);
		return n < 0 ? 0 : (int) n;
	}

	public int getColumnCount()
	{
		return columnNames.length;
	}

	public String getColumnName(int column)
	{
		return columnNames[column];
	}

	/** The value of the row-th record of the page shown. */
	public Object getValueAt(int row, int column)
	{
		return ((Object[]) rows.get((int) (start + row)))[column];
	}

	public void showRange(long from, long to)
	{
		if (from < 1) {
			from = 1;
		}
		start = from - 1;
		pageLength = to < from ? 0 : to - from + 1;
		fireTableDataChanged();
	}

	public void setPageLength(long pageLength)
	{
		this.start = 0;
		this.pageLength = pageLength < 0 ? 0 : pageLength;
		fireTableDataChanged();
	}

	public long getTotalRecordsCount()
	{
		return rows.size();
	}

	public long getStartIndex()
	{
		return getRowCount() == 0 ? 0 : start + 1;
	}

	public long getEndIndex()
	{
		return getRowCount() == 0 ? 0 : start + getRowCount();
	}

	public long getPageLength()
	{
		return pageLength;
	}
}
