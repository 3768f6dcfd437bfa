package com.adventnet.crm.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * The ActionForm class to construct Form Bean of CrmField
 */
public class FieldDetailsForm extends ActionForm
{
	
	private String label = "";
	private int fieldlength = 1;
	private int decimalPlaces=0;
	private String name =null;
	private String description= null;

	private String datatypelist= null;

	private String options=null;
	private boolean isSorted=false;
	private boolean isDefault=false;
	private boolean isChecked=false;


    /**
     * Sets the datatypelist option.
     * @param datatypelist
     */
	public void setDatatypelist(String datatypelist)
	{
		this.datatypelist = datatypelist;
	}

    /**
     * Return the datatypelist options.
     * @return datatypelist
     **/
	public String getDatatypelist()
	{
		return datatypelist;
	}

    /**
     * Sets label of the field
     * @param label  label for the field.
     */
	public void setLabel(String label)
	{
		this.label=label;
	}

    /**
     * Returns the label of the field
     * @return the label of the field
     */
	public String getLabel()
	{
		// Returns the label trimmed, while the stored value keeps its spaces. The default is "" so
		// the trim has a value to work on.
		return label.trim();
	}

    /**
     * Sets the length of the field
     * @param fieldlength length of the field.
     */
    public void setFieldlength(int fieldlength)
	{
		this.fieldlength=fieldlength;
	}

    /**
     * Returns the current fieldlength.
     * @return the fieldlength is returned.
     */
	public int getFieldlength()
	{
		return fieldlength;
	}

    /**
     * Sets the length in decimal places
     * @param decimalPlaces the length of decimal places.
     */
	public void setDecimalPlaces(int decimalPlaces)
	{
		this.decimalPlaces=decimalPlaces;
	}

    /**
     * Returns the length of decimal places.
     * @return length of decimal length a/c to UI for a decimal datatype.
     */
	public int getDecimalPlaces()
	{
		return decimalPlaces;
	}




    /**
     * The argument is ignored. The name is built from the current label, so setLabel must run
     * first for the name to match.
     */
    public void setName(String name)
	    {
		this.name=setColumnName(label);
	    }

    public String getName()
	{
	    return name;
	}

    public void setDescription(String description)
	{
		this.description=description;

	}

    public String getDescription()
	{
		return description;
	}

    public void setFieldOptions(String options)
	{
		this.options=options;
	}

    public String getFieldOptions()
	{
		return options;
	}


    public void setIsChecked(boolean isChecked)
    {
	this.isChecked = isChecked;
    }

    public boolean getIsChecked()
    {
	return isChecked;
    }

    public void setIsSorted(boolean isSorted)
    {
	this.isSorted = isSorted;
    }

    public boolean getIsSorted()
    {
	return isSorted;
    }

    public void setIsDefault(boolean isDefault)
    {
	this.isDefault = isDefault;
    }

    public boolean getIsDefault()
    {
	return isDefault;
    }

    /**
     * Turns a label into a column name by replacing spaces with underscores: "Due Date" gives
     * "Due_Date".
     */
    public String setColumnName(String label)
	{
		label   = label.replace(' ', '_');
		return label;
	}

    /**
     * This method is called to validate the FieldDetailsForm bean.
     * @param mapping The ActionMapping used to select this instance
     * @param request The HTTP request we are processing
     * @return ActionErrors list.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
	{
		ActionErrors errors = new ActionErrors();
		// "--None--" is the placeholder choice, and picking it is reported as an error. A null
		// datatypelist would throw here.
		if (getDatatypelist().equals("--None--"))
		{
			errors.add("datatypelist", new ActionError("error.datatypelist.select", getDatatypelist()));
		}

        // Runs whether or not there are errors, so the page shown again still has the data type
        // list.
        this.storeDefaultValues(request);
		return errors;
	}

    /**
     * Store default values such as datatypes, etc for internal validation
     * @param request The HTTP request passed from validate
     */
	private void storeDefaultValues(HttpServletRequest request){
		ArrayList dataTypes = new ArrayList();
		try{
			Persistence persistence = PersistenceCacheUtil.getNonCachePersistenceHandle();
			SelectQueryImpl query = new SelectQueryImpl(new Table("CrmDataType"));
	    	Column selectCol = new Column("CrmDataType","*");
	    	query.addSelectColumn(selectCol);

	    	DataObject listObj = persistence.get(query);
	    	Iterator typeList = listObj.get("CrmDataType","DATATYPENAME");
				while(typeList.hasNext()) {
					dataTypes.add(typeList.next());
				}

	    	request.setAttribute("datatypes", dataTypes);
			}catch(Exception e){
				e.printStackTrace();
			}
	}	
}
