/*
 * Holds the mail-to-case settings as plain bean state that Struts fills from the mail-to-case page
 * and that other code reads back through the getters. Scalar settings move through ordinary
 * get/set pairs. Per-product settings live in six HashMaps keyed by product id. Four of those maps
 * also take single entries through two-argument setters, which Struts calls for mapped fields such
 * as productOwnerId(id). Struts calls reset before each population, so every field starts empty or
 * false and only what the request carries ends up set. The maps are shared by reference through
 * their getters and setters, so a change made on either side shows in the bean.
 */
package com.adventnet.crm.workflow.util;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * The mail-to-case settings of an organization: the support address and owner, the schedule of the
 * mail fetcher (repeat rate, or a custom period in hours and minutes, from a start date and time),
 * and per product, keyed by product id, its own support address, owner and whether it is
 * supported. Also the form bean of the mail-to-case page, whose per-product fields are mapped
 * properties such as productSupportId(id).
 */
public class MailDetails extends ActionForm
{
    private Long orgId = null;
    private String orgName = null;
    private Long userId = null;
    private String actionType = null;
    private String supportId = null;
    private String supportOwner = null;
    private Long supportOwnerId = null;
    /**
     * Primitive flags default to false and cannot be null; an unticked check box sends nothing, so
     * after reset these stay false rather than keeping a value from an earlier request.
     */
    private boolean status = false;
    private boolean enableProduct = false;
    private String createdBy = null;
    private String modifiedBy = null;
    private String createdTime = null;
    private String modifiedTime = null;
    /**
     * The schedule is kept as the raw text of the page fields; nothing here parses or checks that
     * hours, minutes, the start date or the repeat rate are numbers or valid dates, so that falls
     * to the code that reads them.
     */
    private String repeatRate = null;
    private String hours = null;
    private String minutes = null;
    private String startDate = null;
    private String startTime = null;
    /**
     * The per-product maps start empty rather than null, so a fresh bean's getters return a usable
     * map; entries added by the single-entry setters are keyed by the product id text found inside
     * the field name's parentheses.
     */
    private HashMap productIdHashMap = new HashMap();
    private HashMap productNameHashMap = new HashMap();
    private HashMap productOwnerIdHashMap = new HashMap();
    private HashMap productOwnerNameHashMap = new HashMap();
    private HashMap supportedProductHashMap = new HashMap();
    private HashMap productSupportIdHashMap = new HashMap();

    public MailDetails()
    {
    }

    public Long getOrgId()
    {
        return orgId;
    }

    public void setOrgId(Long orgId)
    {
        this.orgId = orgId;
    }

    public void setOrgName(String orgName)
    {
        this.orgName = orgName;
    }

    public Long getUserId()
    {
        return userId;
    }

    public void setUserId(Long userId)
    {
        this.userId = userId;
    }

    public String getActionType()
    {
        return actionType;
    }

    public void setActionType(String actionType)
    {
        this.actionType = actionType;
    }

    public String getSupportId()
    {
        return supportId;
    }

    public void setSupportId(String supportId)
    {
        this.supportId = supportId;
    }

    public String getSupportOwner()
    {
        return supportOwner;
    }

    public void setSupportOwner(String supportOwner)
    {
        this.supportOwner = supportOwner;
    }

    public Long getSupportOwnerId()
    {
        return supportOwnerId;
    }

    public void setSupportOwnerId(Long supportOwnerId)
    {
        this.supportOwnerId = supportOwnerId;
    }

    public boolean getStatus()
    {
        return status;
    }

    public void setStatus(boolean status)
    {
        this.status = status;
    }

    public boolean getEnableProduct()
    {
        return enableProduct;
    }

    public void setEnableProduct(boolean enableProduct)
    {
        this.enableProduct = enableProduct;
    }

    public String getCreatedBy()
    {
        return createdBy;
    }

    public void setCreatedBy(String createdBy)
    {
        this.createdBy = createdBy;
    }

    public String getModifiedBy()
    {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy)
    {
        this.modifiedBy = modifiedBy;
    }

    public String getCreatedTime()
    {
        return createdTime;
    }

    public void setCreatedTime(String createdTime)
    {
        this.createdTime = createdTime;
    }

    public String getModifiedTime()
    {
        return modifiedTime;
    }

    public void setModifiedTime(String modifiedTime)
    {
        this.modifiedTime = modifiedTime;
    }

    public String getRepeatRate()
    {
        return repeatRate;
    }

    public void setRepeatRate(String repeatRate)
    {
        this.repeatRate = repeatRate;
    }

    public String getHours()
    {
        return hours;
    }

    public void setHours(String hours)
    {
        this.hours = hours;
    }

    public String getMinutes()
    {
        return minutes;
    }

    public void setMinutes(String minutes)
    {
        this.minutes = minutes;
    }

    public String getStartDate()
    {
        return startDate;
    }

    public void setStartDate(String startDate)
    {
        this.startDate = startDate;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    /**
     * Returns the bean's own map, not a copy, so entries a caller adds or removes change this
     * form's state directly.
     */
    public HashMap getProductIdHashMap()
    {
        return productIdHashMap;
    }

    /**
     * Stores the given map by reference, replacing the current one; passing null leaves the field
     * null, so the getter returns null until a single-entry setter recreates the map.
     */
    public void setProductIdHashMap(HashMap productIdHashMap)
    {
        this.productIdHashMap = productIdHashMap;
    }

    public HashMap getProductNameHashMap()
    {
        return productNameHashMap;
    }

    public void setProductNameHashMap(HashMap productNameHashMap)
    {
        this.productNameHashMap = productNameHashMap;
    }

    public HashMap getProductOwnerIdHashMap()
    {
        return productOwnerIdHashMap;
    }

    public void setProductOwnerIdHashMap(HashMap productOwnerIdHashMap)
    {
        this.productOwnerIdHashMap = productOwnerIdHashMap;
    }

    public HashMap getProductOwnerNameHashMap()
    {
        return productOwnerNameHashMap;
    }

    public void setProductOwnerNameHashMap(HashMap productOwnerNameHashMap)
    {
        this.productOwnerNameHashMap = productOwnerNameHashMap;
    }

    public HashMap getSupportedProductHashMap()
    {
        return supportedProductHashMap;
    }

    public void setSupportedProductHashMap(HashMap supportedProductHashMap)
    {
        this.supportedProductHashMap = supportedProductHashMap;
    }

    public HashMap getProductSupportIdHashMap()
    {
        return productSupportIdHashMap;
    }

    public void setProductSupportIdHashMap(HashMap productSupportIdHashMap)
    {
        this.productSupportIdHashMap = productSupportIdHashMap;
    }

    /**
     * Sets the entry of productIdHashMap for a product id; the page names it productId(id).
     */
    public void setProductId(String key, Object value)
    {
        // Recreates the map if a whole-map setter left it null, so a mapped field from the page
        // never fails here with a NullPointerException.
        if (productIdHashMap == null)
        {
            productIdHashMap = new HashMap();
        }
        // A second call for the same id overwrites the first: setProductId("7", "A") followed by
        // setProductId("7", "B") leaves one entry, 7 mapped to B.
        productIdHashMap.put(key, value);
    }

    /**
     * Sets the entry of productOwnerIdHashMap for a product id; the page names it productOwnerId(id).
     */
    public void setProductOwnerId(String key, Object value)
    {
        if (productOwnerIdHashMap == null)
        {
            productOwnerIdHashMap = new HashMap();
        }
        productOwnerIdHashMap.put(key, value);
    }

    /**
     * Sets the entry of supportedProductHashMap for a product id; the page names it supportedProduct(id).
     */
    public void setSupportedProduct(String key, Object value)
    {
        if (supportedProductHashMap == null)
        {
            supportedProductHashMap = new HashMap();
        }
        // The value is stored as passed, with no conversion to Boolean, so a reader of this map
        // gets whatever object was handed in for that product's check box.
        supportedProductHashMap.put(key, value);
    }

    /**
     * Sets the entry of productSupportIdHashMap for a product id; the page names it productSupportId(id).
     */
    public void setProductSupportId(String key, Object value)
    {
        if (productSupportIdHashMap == null)
        {
            productSupportIdHashMap = new HashMap();
        }
        productSupportIdHashMap.put(key, value);
    }

    /**
     * Clears the fields before Struts fills them from a request, so a field the page did not
     * send (an unticked check box, for example) keeps its empty value.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        // Each scalar field goes back to null or false, so no value from the previous request
        // survives into the next population; the order of these assignments does not matter.
        orgId = null;
        orgName = null;
        userId = null;
        actionType = null;
        supportId = null;
        supportOwner = null;
        supportOwnerId = null;
        status = false;
        enableProduct = false;
        createdBy = null;
        modifiedBy = null;
        createdTime = null;
        modifiedTime = null;
        repeatRate = null;
        hours = null;
        minutes = null;
        startDate = null;
        startTime = null;
        // Fresh maps are assigned instead of clearing the old ones, so a map a caller obtained
        // earlier through a getter keeps its entries and is no longer linked to this form.
        productIdHashMap = new HashMap();
        productNameHashMap = new HashMap();
        productOwnerIdHashMap = new HashMap();
        productOwnerNameHashMap = new HashMap();
        supportedProductHashMap = new HashMap();
        productSupportIdHashMap = new HashMap();
    }
}
