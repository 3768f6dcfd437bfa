/*
 * JSP body tag that loops over the CrmSection rows of one tab, sorted by SECTIONSEQUENCE, and
 * shows each section's columns to the tag body. doStartTag queries sections joined to CrmTab whose
 * TABID equals pcId, counts them, and keeps a fresh iterator over the same rows. It also puts pcId
 * in page scope for nested tags. Each evalBody call takes the next section and publishes its
 * columns through setData, with the name under COLUMNNAME. A section named "Related List Section"
 * either becomes a PersonalityList of list sequences or is skipped in favour of the following
 * section, depending on showRelatedListSections.
 */
package crm;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class SectionCustomization extends BodyTagSupport
{
    /**
     * Number of sections found. counter runs from 0 toward it and guards each next() on
     * sectionIterator.
     */
    public int totalRows = 0;
    public int counter = 0;
    Iterator sectionIterator  = null;

    public long pcId = 0;
    public boolean showRelatedListSections=false;
    
    public long getPcId()
    {
        return pcId;
    }

    public void setPcId(long pcId)
    {
        this.pcId = pcId;
    }    
    public boolean getShowRelatedListSections()
    {
        return showRelatedListSections;
    }
    public void setShowRelatedListSections(boolean showRelatedListSections)
    {
        this.showRelatedListSections = showRelatedListSections;
    }
    
    
    public static Logger logger = Logger.getLogger("crm.SectionCustomization.class");
    
    
	public int doStartTag() throws JspTagException
	{
        counter =0;
        sectionIterator  = null;
        totalRows = 0;

        try
        {

            SelectQuery selectquery = new SelectQueryImpl(new Table("CrmSection"));
            selectquery.addSelectColumn(new Column(null,"*"));
            selectquery.addSortColumn(new SortColumn("CrmSection","SECTIONSEQUENCE" , true));
            
            
            Table sectionTable = new Table("CrmSection");
            Table tabTable = new Table("CrmTab");
            
            String tabId[] = {"TABID"};
            
            Join joins = new Join("CrmSection","CrmTab",tabId,tabId,1);
            selectquery.addJoin(joins);
            
            // Stored before the query runs, so SectionFieldCustomization can read the tab id from
            // page scope even if the query below fails.
            pageContext.setAttribute("pcId",new Long(getPcId()));
            Criteria crit1 = new Criteria(new Column("CrmTab",tabId[0]), new Long(pcId),0);
            selectquery.setCriteria(crit1);

            DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(selectquery);

            Iterator itt = dataObj.getRows("CrmSection");

            // This first iterator is used up by counting, so a second getRows call supplies the
            // iterator evalBody reads.
            while( itt.hasNext())
            {
                Object obj1 = itt.next();
                totalRows++;
            }


            sectionIterator = dataObj.getRows("CrmSection");
               
        }catch(Exception e){e.printStackTrace();}
	       
		// The body runs only when the query succeeded and found at least one section.
		return (totalRows > 0 && sectionIterator != null) ? EVAL_BODY_BUFFERED : SKIP_BODY;
	}

   
	
	public void doInitBody()
	{
		evalBody();
	}

	
	public int evalBody() 
	{
        
		DataObject dataObject = null;

		HttpServletRequest request  =(HttpServletRequest)pageContext.getRequest();

		
		if(counter < totalRows)
		{ 
			// Each call consumes one row, or two when a related list section is skipped. counter
			// tracks both, so next() is never called once counter reaches totalRows.
			Row currentRow = (Row) sectionIterator.next();
			List columnNames = currentRow.getColumns();
            String name = (String)currentRow.get("NAME");
            long sectionId = ((Long)currentRow.get("SECTIONID")).longValue();
            if(name.equals("Related List Section"))
            {
                try
                {
                    if(showRelatedListSections)
                    {
                        // Only PersonalityList is set here. The section's own columns are not
                        // published, and the previous section's request attributes stay in place.
                        handleRelatedListSection(pcId,sectionId);
                        return EVAL_BODY_AGAIN;
                    }
                    else
                    {                    
                        // Skipping: the next section is read in this same pass, and counter is
                        // raised so that section is not read again. If the related list section
                        // was the last one, EVAL_PAGE is returned instead.
                        if(sectionIterator.hasNext())
                        {
                            currentRow = (Row) sectionIterator.next();
                            columnNames = currentRow.getColumns();
                            name = (String)currentRow.get("NAME");
                            counter++; 
                            setData(request,currentRow,columnNames,name);
                            return EVAL_BODY_AGAIN;
                            
                            
                            
                        }    
                        else
                        {
                            return EVAL_PAGE;
                        }
                    }
                
                }catch (Exception e){e.printStackTrace(); return EVAL_BODY_AGAIN;}
            }
            
            
            setData(request,currentRow,columnNames,name);
              

        	return EVAL_BODY_AGAIN;
   		
		}
		else
        {
            return EVAL_PAGE;
        }
	} 

    /**
     * Each column is set twice: as a request attribute, and through setValue, which stores it in
     * the tag's own value map so nested tags can read it with getValue.
     */
    private void setData(HttpServletRequest request, Row currentRow,List columnNames,String name)
    {             
        pageContext.setAttribute("COLUMNNAME", name);  


        for( int i=0; i<columnNames.size(); i++)
        {
            String columnName = (String) columnNames.get(i);
            Object val = currentRow.get(columnName);
            request.setAttribute(columnName,val) ;
            setValue(columnName,val);
        }
    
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
            } catch(Exception yy){ yy.printStackTrace();}
        }
        
        return EVAL_PAGE;
	}
    
    
    /**
     * Loads the CrmListsRelation rows for this tab and section, sorted by LISTSEQUENCE. It stores
     * their LISTSEQUENCE values, in that order, as the Vector PersonalityList in page scope; no
     * match gives an empty Vector. Query failures propagate to evalBody.
     */
    private void handleRelatedListSection(long tabId,long sectionId) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(new Table("CrmListsRelation"));
        sq.addSelectColumn(new Column(null,"*"));
        sq.addSortColumn(new SortColumn("CrmListsRelation","LISTSEQUENCE" , true));

        Criteria cr1 = new Criteria(new Column("CrmListsRelation","TABID"), new Long(tabId),0);
        Criteria cr2 = new Criteria(new Column("CrmListsRelation","SECTIONID"), new Long(sectionId),0);

        // Both conditions must hold: the row must match the tab and the section.
        cr1 = cr1.and(cr2); 
        sq.setCriteria(cr1);
        
        DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        Iterator listIterator = dataObj.getRows("CrmListsRelation");

        Vector vect = new Vector();
        while(listIterator.hasNext())
        {
            Row r = (Row)listIterator.next();
            vect.addElement(r.get("LISTSEQUENCE"));
        }
        pageContext.setAttribute("PersonalityList",vect);

    }
}
