/*
 * JSP body tag that lays out CrmField rows in a grid ordered by FIELDSEQUENCE. doStartTag filters
 * the rows by opType and UI type, keys the kept rows by FIELDSEQUENCE in a map, and derives
 * totalRows from the sequence of one of those rows. It also stores the number of kept fields as
 * the request attribute TOTALCOUNT. Each evalBody call looks up the row whose sequence is
 * counter+1, publishes its columns or marks an empty cell, and sets START_ROW and END_ROW flags.
 * doAfterBody advances counter and calls evalBody until totalRows is reached, and doEndTag writes
 * the buffered body out.
 */
package crm;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class FieldCustomization extends BodyTagSupport
{
	public long totalRows = 0;
	public int counter = 0;
	int columnCount = 0;
	/**
	 * Set once a column value of FIRSTNAME is met in view mode, and reset only by doStartTag. From
	 * then on the row-boundary flags follow the swapped pattern in evalBody.
	 */
	boolean flag = false;
	String opType = "";
	private String dataSource=null;
	Row currentRow = null;
	/**
	 * Maps FIELDSEQUENCE to row; a later row with the same sequence replaces the earlier one.
	 */
	HashMap hashmap = null;
  	public static Logger logger =Logger.getLogger(FieldCustomization.class.getName());
  
	public void setOpType(String val)
	{
		opType = val;
   	}

	public String getOpType()
	{
		return opType;
   	}

	public int getColumnCount()
	{
		return columnCount;
    }

	public void setColumnCount(int columnCount)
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
		flag = false;
		// Clears flags left in page scope by an earlier use before any row is read.
		pageContext.removeAttribute("EXECUTE_CELL");
                pageContext.removeAttribute("END_ROW");
                pageContext.removeAttribute("START_ROW");
	        
                hashmap = new HashMap();
             
		try
		{
			DataObject dataObj = (DataObject)pageContext.findAttribute(dataSource);
                    	Iterator iterator=dataObj.getRows("CrmField");
			Long sequence = new Long(0);
			Row row = null;
			while(iterator.hasNext())
			{
                        	row = (Row)iterator.next();
                        	int uiType = ((Integer)row.get("UITYPE")).intValue();
				
				// Filters per opType. "create" drops UI types 20 and 200 and rows whose PRESENCE
				// is 0 or less. "presence" and "view" drop UI type 200 and non-positive PRESENCE.
				// Any other value drops only UI type 200.
				if(opType.equals("create"))
				{
                                	if(uiType != 20 && uiType != 200 && ((Long)row.get("PRESENCE")).longValue()>0)
					{
                                     		sequence = (Long) row.get("FIELDSEQUENCE");
						hashmap.put(sequence, row);		
					}
				}
				else if(opType.equals("presence"))
                                {
                                        if(uiType != 200 && ((Long)row.get("PRESENCE")).longValue()>0)
                                        {
                                        	sequence = (Long) row.get("FIELDSEQUENCE");
                                                hashmap.put(sequence, row);
                                        }
                                }
				else if(opType.equals("view"))
				{
					if(uiType != 200 && ((Long)row.get("PRESENCE")).longValue() > 0)
                                        {
                                                sequence = (Long) row.get("FIELDSEQUENCE");
                                                hashmap.put(sequence, row);
                                        }
				}
                                else
				{	if(uiType != 200)
                                	{
                                		sequence = (Long) row.get("FIELDSEQUENCE");
                                        	hashmap.put(sequence, row);
                                	}
				}

            	}

		
	  // Number of distinct sequences kept, published below as TOTALCOUNT.
	  int fieldCount = hashmap.size();
	  // sequence holds the FIELDSEQUENCE of the last row the loop kept, or 0 if it kept none.
	  // totalRows therefore comes from that row, and stays 0 when this lookup finds nothing.
	  Row finalRow = (Row) hashmap.get(sequence);
	  if(finalRow !=null)
	  {
		// For example, a sequence of 7 gives (7+1)/2*2 = 8, and a sequence of 8 gives (9/2)*2 = 8.
		Long sequenceId = (Long) finalRow.get("FIELDSEQUENCE");
		// Round up to an even count so the second cell of the last row is also rendered.
		totalRows = (((sequenceId.longValue())+1)/2)*2;
	  }

          // TOTALCOUNT is a Long, and it is not set if any earlier step in this block threw.
          HttpServletRequest request  =(HttpServletRequest)pageContext.getRequest();
	  request.setAttribute("TOTALCOUNT",new Long(fieldCount));
                	
          	 }
          	 catch(Exception ee)
		 {
			logger.log(Level.WARNING,ee.toString(),ee);
		}
			
		return EVAL_PAGE;
	}

   
	public void doInitBody()
	{
		evalBody();
    }

	
	public int evalBody() 
	{
            
		DataObject dataObject = null;
	  	boolean blnStartRow = false;
	  	boolean blnEndRow = false;
		boolean firsttime = false;
		// Removes only the page-scope copies, which are the ones evalBody sets.
		if(currentRow != null)
	  	{
			// remove any exisiting tag variables
	    		List prevColumnNames = currentRow.getColumns();
	
	    		for (int i=0; i<prevColumnNames.size(); i++)
	    		{
				String columnName = (String) prevColumnNames.get(i);
				pageContext.removeAttribute(columnName,PageContext.PAGE_SCOPE);
			}
	  	}
	
          	if(counter < totalRows)
          	{
	    		// Counters 0 to totalRows-1 map to sequences 1 to totalRows. A missing sequence
	    		// yields EXECUTE_CELL "false" with FIELDSEQUENCE set to that number, so the page
	    		// can draw an empty cell.
	    		currentRow = (Row) hashmap.get(new Long(counter+1));
			if(currentRow != null)
			{
				pageContext.setAttribute("EXECUTE_CELL","true");
				List columnNames = currentRow.getColumns();

		    		for (int i=0; i<columnNames.size(); i++)
		    		{
					String columnName = (String) columnNames.get(i);
					Object val = currentRow.get(columnName);
					// In view mode the column whose value is FIRSTNAME is not published; instead
					// it sets flag and firsttime.
					if(opType.equals("view") && "FIRSTNAME".equals(val))
					{
					     flag = true;
					     firsttime = true;
					     continue;
					}
					pageContext.setAttribute(columnName, val);
		    		}
			}
			else
			{
				pageContext.setAttribute("EXECUTE_CELL","false");
				pageContext.setAttribute("FIELDSEQUENCE",new Long(counter+1));
			}

			
		if(columnCount !=0)
	    	{
			// Plain grid pattern: with columnCount 2 and totalRows 8, even counters start a row
			// and odd counters end one.
			if (!flag)
			{
		      		if(counter==0 || counter % columnCount == 0)
		      		{
					blnStartRow = true;
		      		}
		
		      		if(counter % columnCount == columnCount - 1  || totalRows - 1  ==  counter)
		      		{
			  		blnEndRow = true;
		      		}
		  	}
	          	else
		 	{
			   // Once flag is set the roles swap. A counter divisible by columnCount ends a grid
			   // row and one at columnCount-1 starts the next, so with columnCount 2 even counters
			   // end and odd counters start. With columnCount 1 the first branch always matches,
			   // so every cell ends a row.
			   if(counter % columnCount==0)
			   {
				blnStartRow = false;
				blnEndRow = true;
			   }

			   else
			   if(counter % columnCount==columnCount-1)
			   {
				blnStartRow = true;
				blnEndRow = false;
				
			   }
			   else
			   if(totalRows-1==counter)
			   {
				blnStartRow = false;
				blnEndRow = true;
			   }

			   if(opType.equals("view"))
			   {
			   	// The cell that held FIRSTNAME gets neither flag.
			   	if(firsttime)
				{
					blnStartRow = false;
                                	blnEndRow = false;
				}	
			   }
	 	           
			 }
	   	}
	
	  	pageContext.setAttribute("END_ROW", new Boolean(blnEndRow));
	 	pageContext.setAttribute("START_ROW", new Boolean(blnStartRow));
            // Returned for every counter below totalRows, empty cells included.
            return EVAL_BODY_AGAIN;
   
	 } 
         // Reached only once counter has hit totalRows. The previous row's attributes are already
         // cleared, but START_ROW, END_ROW and EXECUTE_CELL keep their last values.
         return EVAL_PAGE;
   } 

	public int doAfterBody()
  	{
       	 if(counter < totalRows)
       	 {
            counter = counter+1;
            return evalBody();
          
         }
         else
        	{
            	return EVAL_PAGE;
       	 }
  	}
	
	public int doEndTag() throws JspTagException
    	{

		if (bodyContent != null)
		{
				try
				{
					bodyContent.writeOut(bodyContent.getEnclosingWriter());
				}
				catch(Exception yy)
				{
		  			yy.printStackTrace();
				}  
		}
		return EVAL_PAGE;
	
	}
	  
  
}
