/*
 * Tag that loads every CrmField row of the tab given by pcId, filtered on UITYPE and SHOWTYPE and
 * sorted by FIELDSEQUENCE, and stores the DataObject as the page attribute TOTAL_FIELD_DATA. It
 * queries CrmField alone, without the section join that SectionFieldCustomization uses, so fields
 * from all sections of the tab are included. A failing query is printed and leaves the attribute
 * unset.
 */
package crm;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;

import java.util.logging.Logger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

public class TotalFieldsCustomization extends TagSupport
{
    /**
     * Set from the tag attribute; 0 unless the page supplies it.
     */
    private long pcId = 0;

    public long getPcId()
    {
        return pcId;
    }

    public void setPcId(long pcId)
    {
        this.pcId = pcId;
    }    

    public static Logger logger =Logger.getLogger("TotalFieldsCustomization.class");
    
    
	public int doStartTag() throws JspTagException
	{
        try
        {
        
            Class sectionClass  = SectionCustomization.class;
            BodyTagSupport tag  = (BodyTagSupport) TagSupport.findAncestorWithClass(this,sectionClass);

            Table table = new Table("CrmField");
            SelectQuery sq = new SelectQueryImpl(table);
            sq.addSelectColumn(new Column(null,"*"));
            sq.addSortColumn(new SortColumn("CrmField","FIELDSEQUENCE" , true));
                    
            Criteria crit1 = new Criteria(new Column("CrmField","TABID"), new Long(pcId),0);
            Criteria crit2 = new Criteria(new Column("CrmField","UITYPE"), new Integer("200"),3);
            crit2 = crit2.and(new Criteria(new Column("CrmField","SHOWTYPE"), new Integer("0"),1));
            // The conditions are combined with and, so a row must match the tab and both field
            // filters.
            crit1 = crit1.and(crit2); 
            
        
            sq.setCriteria(crit1);
            DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            pageContext.setAttribute("TOTAL_FIELD_DATA",dataObj);
                    
         }catch(Exception ee){ee.printStackTrace();}
        
		return EVAL_PAGE;
	}

}
