package com.adventnet.crm.common.util;

import java.io.Serializable;

/**
	 * The Bean class to construct local tabledisplay info for the fields
	 */
public class FieldPageConstructBean implements Serializable
{
	protected String attributeName = null;
	protected String attributeLabel = null;
	protected String dataType = null;
	protected String uiType = null;
	protected String htmlTag = null;
	protected String attributeValue = null;
	protected String description = null;
	/**
	 * Flag kept as an int, 0 by default; this class gives no other meaning to its values.
	 */
	protected int isMandatory = 0;

    /**
     * Set whether mandatory
     * @param set the mandatory flag
     */
	public void setIsMandatory(int set)
	{
		isMandatory = set;
	}

	/**
     * Return whether mandatory
     * @return int
     */
	public int getIsMandatory()
	{
		return isMandatory;
	}

    /**
     * Set the name
     * @param attributeName the name of attribute.
     */
	public void setAttributeName(String attributeName)
	{
		this.attributeName = attributeName;
	}

    /**
     * Return the name of attribute
     * @return (String) attributeName is returned.
     */
	public String getAttributeName()
	{
		return attributeName;
	}

    /**
     * Set the label
     * @param attributeLabel the label of attribute.
     */
	public void setAttributeLabel(String attributeLabel)
	{
		this.attributeLabel = attributeLabel;
	}

    /**
     * Return the label of attribute
     * @return (String) attributelabel.
     */
	public String getAttributeLabel()
	{
		return attributeLabel;
	}

    /**
     * Set the value of attribute
     * @param attributeValue value of the name of attribute.
     */
	public void setAttributeValue(String attributeValue)
	{
		this.attributeValue= attributeValue;
	}

	/**
     * Return the value
     * @return attributeValue.
     */
	public String getAttributeValue()
	{
		return attributeValue;
	}

    /**
     * Set the data type of attribute
     * @param dataType dataType of the name of attribute.
     */
	public void setDataType(String dataType)
	{
		this.dataType= dataType;
	}

	/**
     * Return the dataType
     * @return dataType
     */
	public String getDataType()
	{
		return dataType;
	}

    /**
     * Set the uitype of the field
     * @param uiType uiType of the name of attribute.
     */
	public void setUiType(String uiType)
	{
		this.uiType= uiType;
	}

	/**
     * Return the UIType
     * @return UIType .
     */
	public String getUiType()
	{
		return uiType;
	}

    /**
     * Set the Html tag
     * @param htmlTag HtmlTag  for the attribute.
     */
	public void setHtmlTag(String htmlTag)
	{
		this.htmlTag = htmlTag;
	}

	/**
     * Return the HTML tag
     * @return HTML Tag .
     */
	public String getHtmlTag()
	{
		return htmlTag;
	}


    /**
     * Set the description
     * @param description description of the attribute.
     */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
     * Return the description
     * @return Description is returned.
     */
	public String getDescription()
	{
		return description;
	}


}
