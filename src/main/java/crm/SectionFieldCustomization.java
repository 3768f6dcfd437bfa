/*
 * Tag without a body loop that loads the CrmField rows of one section of one tab, sorted by
 * FIELDSEQUENCE, and stores the DataObject as the page attribute SECTION_DATA. The tab id is read
 * from the page attribute pcId, which SectionCustomization sets in its doStartTag. When that
 * attribute is absent, unboxing throws, the exception is printed, and SECTION_DATA is not set.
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

import java.util.logging.Logger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

public class SectionFieldCustomization extends TagSupport
{
    private long sectionId = 0;
    private long pcId=0;
    /**
     * Filled from the page attribute pcId in doStartTag, not from this tag's pcId attribute.
     */
    private long tabId=0;
    
    public void setSectionId(long sectionId)
    {
        this.sectionId = sectionId;
    }
    
    
    public void setPcId(long pcId)
    {
        this.pcId = pcId;
    }

    private static Logger logger =Logger.getLogger(SectionFieldCustomization.class.getName());

	public int doStartTag() throws JspTagException
	{
        try
        {
            Class sectionClass  = SectionCustomization.class;
            BodyTagSupport tag  = (BodyTagSupport) TagSupport.findAncestorWithClass(this,sectionClass);
            
            // Throws when no pcId attribute is in page scope; the catch below prints the
            // exception.
            tabId = ((Long)pageContext.getAttribute("pcId")).longValue();
            Table sectionTable = new Table("CrmSection");
            Table fieldTable = new Table("CrmField");
            
            SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
            sq.addSelectColumn(new Column(null,"*"));
            sq.addSortColumn(new SortColumn("CrmField","FIELDSEQUENCE" , true));
            
            // This local array shadows the sectionId field, so the criteria below use
            // this.sectionId for the value.
            String []sectionId = {"SECTIONID"};
            Join joins = new Join("CrmField","CrmSection",sectionId,sectionId,1);
            sq.addJoin(joins);
            
            // Fields are joined to their section and each section to its tab, so crit4 can filter
            // on CrmTab.TABID.
            Join tabJoin = new Join(new Table("CrmSection"), new Table("CrmTab"), new String[]{"TABID"}, new String[]{"TABID"},1);
            sq.addJoin(tabJoin);
            
            Criteria crit1 = new Criteria(new Column("CrmField","SECTIONID"), new Long(this.sectionId),0);
            Criteria crit2 = new Criteria(new Column("CrmField","TABID"), new Long(tabId),0);
            Criteria crit3 = new Criteria(new Column("CrmField","UITYPE"), new Integer("200"),3);
            Criteria crit4 = new Criteria(new Column("CrmTab","TABID"), new Long(tabId),0);

            // All conditions are combined with and, so a row must match the section, both tab
            // checks, and the UITYPE and SHOWTYPE filters.
            crit1 = crit1.and(new Criteria(new Column("CrmField","SHOWTYPE"), new Integer("0"),1));
            crit1 = crit1.and(crit2); 
            crit1 = crit1.and(crit3); 
            crit1 = crit1.and(crit4); 

        
            sq.setCriteria(crit1);
            DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            pageContext.setAttribute("SECTION_DATA",dataObj);
                    
         }catch(Exception ee){ee.printStackTrace();}
        
		return EVAL_PAGE;
	}
}
