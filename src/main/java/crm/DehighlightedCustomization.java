/*
 * JSP body tag that walks the CrmField rows of a DataObject, looked up by name, and shows one row
 * at a time to the tag body. doStartTag copies the rows into a vector. evalBody publishes the
 * current row's columns as page attributes and sets START_ROW and END_ROW flags that split the
 * items into grid rows of columnCount cells. doAfterBody advances counter and calls evalBody again
 * until the rows run out. doEndTag writes the buffered body to the enclosing writer.
 */
package crm;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class DehighlightedCustomization extends BodyTagSupport
{
	/**
	 * Number of rows copied in doStartTag; it stays 0 if the lookup or the iteration fails.
	 */
	public int totalRows = 0;
	public int counter = 0;
	long columnCount = 0;
	/**
	 * Rebuilt in every doStartTag so that rows from an earlier start are not kept.
	 */
	Vector finalVector = new Vector();
	/**
	 * The row published last; its column names are removed before the next row is set.
	 */
	Row currentRow = null;
	String opType = "";
	private String dataSource=null;
	public void setOpType(String val)
	{
		opType = val;
    }

	public String getOpType()
	{
		return opType;
    }

	public long getColumnCount()
	{
		return columnCount;
    }

	public void setColumnCount(long columnCount)
	{
		this.columnCount = columnCount;
	}
	public void setDataSource(String dataSource)
	{
	    this.dataSource=dataSource;
	}
	public int doStartTag() throws JspTagException
	{
            counter =0;
            totalRows = 0;
            finalVector = new Vector();

		
            try{
			// findAttribute searches page, request, session and application scope in turn. A
			// missing attribute makes getRows throw, the catch below prints it, and totalRows
			// stays 0.
			DataObject dataObj = (DataObject)pageContext.findAttribute(dataSource);
			Iterator iterator = dataObj.getRows("CrmField");

                        while(iterator.hasNext())
			{
                            Row row = (Row)iterator.next();

					finalVector.addElement(row);
					
			 }

			 totalRows = finalVector.size();

          } catch(Exception ee){ee.printStackTrace();}
			
		return EVAL_PAGE;
	}

	   
	public void doInitBody()
	{
   		evalBody();
    }

	public int evalBody() {
   
		DataObject dataObject = null;
		boolean blnStartRow = false;
		boolean blnEndRow = false;

		// Clear the previous row's attributes first, so that a column missing from the next row
		// does not keep a stale value.
		if(currentRow != null)
		{
			// remove exisiting any tag variables
			List prevColumnNames = currentRow.getColumns();
			
			for (int i=0; i<prevColumnNames.size(); i++)
			{
				String columnName = (String) prevColumnNames.get(i);
				pageContext.removeAttribute(columnName);
			}
		}
		
		if(counter < totalRows)
		{
			currentRow = (Row) finalVector.elementAt(counter);
			List columnNames = currentRow.getColumns();
			
			for (int i=0; i<columnNames.size(); i++)
			{
				String columnName = (String) columnNames.get(i);
				Object val = currentRow.get(columnName);
				pageContext.setAttribute(columnName, val);
			}
		}		

		
		// With columnCount 3 and 7 rows, counters 0, 3 and 6 start a grid row. Counters 2 and 5
		// end one, and 6 ends one too because it is the last row. A columnCount of 0 leaves both
		// flags false.
		if (columnCount !=0)
		{ 
			if(counter==0 || counter % columnCount == 0)
			{
				blnStartRow = true;
			}
			
			if(counter % columnCount == columnCount - 1)
			{
				blnEndRow = true;
			}
			if(totalRows - 1 == counter)
			{
				blnEndRow = true;
			}
		}
		pageContext.setAttribute("END_ROW", new Boolean(blnEndRow));
		pageContext.setAttribute("START_ROW", new Boolean(blnStartRow));
		
      	// When doAfterBody has moved counter to totalRows, this call only clears the old row's
      	// attributes and sets the flags before returning SKIP_BODY.
      	return (counter < totalRows) ? EVAL_BODY_AGAIN : SKIP_BODY;
   }

	public int doAfterBody()
	{
		// Iteration ends when counter reaches totalRows, at which point evalBody returns SKIP_BODY.
		if(counter < totalRows)
		{
			counter = counter+1;
			return evalBody();
		}
		else
			return EVAL_PAGE;
   	}

	public int doEndTag() throws JspTagException
   	{

		if (bodyContent != null)
		{
			try{
                            bodyContent.writeOut(bodyContent.getEnclosingWriter());
         		}  catch(Exception yy){ yy.printStackTrace();}  
      		}
      	return EVAL_PAGE;
   	}
     	   
	  
}
