// Stand-in for the framework's paged table model (idioms.tablenavigator.TableNavigatorModel),
// written from its callers: a javax.swing.table.TableModel over the rows of the page shown,
// with the paging calls the actions make. Rows are 0-based within the page; showRange takes
// 1-based record numbers.
package com.adventnet.idioms.tablenavigator;

import javax.swing.table.TableModel;

public interface TableNavigatorModel extends TableModel
{
	/** Shows records from..to (1-based, inclusive) of the whole result. */
	void showRange(long from, long to);

	/** Shows the first pageLength records. */
	void setPageLength(long pageLength);

	/** Number of records of the whole result, not only of the page shown. */
	long getTotalRecordsCount();

	/** 1-based number of the first record shown (0 when there is none). */
	long getStartIndex();

	/** 1-based number of the last record shown (0 when there is none). */
	long getEndIndex();

	/** Size of the page shown. */
	long getPageLength();
}
