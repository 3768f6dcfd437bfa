/*
 * Loads one campaign together with its sales-entity row, its owner's user row and its custom-field
 * row in a single joined query, and returns them as one DataObject, or null when the lookup
 * throws.
 */
package com.adventnet.crm.campaigns.util;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;

import java.util.logging.Logger;

public class CampaignDBService
{
    static Logger logger = Logger.getLogger(CampaignDBService.class.getName());

    /**
     * Returns null, after printing the stack trace, if building or running the query throws;
     * otherwise the DataObject holds whatever rows match ldid.
     */
    public static DataObject getCampaignObject(Long ldid)
    {
        DataObject dataObj = null;
        try
        {
            Table salesentity       = new Table("CrmSalesEntity");
            Table campaigndetails   = new Table("CrmCampaign");
            Table campaignsCF   = new Table("CrmCampaignsNewCF");
            Table aaaUser           = new Table("AaaUser");

            SelectQuery sq = new SelectQueryImpl(salesentity);
            // SEID is joined to CAMPAIGNID, so a campaign shares its id with its sales-entity row;
            // the custom-field join below uses the same key.
            sq.addJoin(new Join(salesentity,campaigndetails,new String [] {"SEID"},new String [] {"CAMPAIGNID"},2));
            // SMOWNERID links the sales entity to its owner's AaaUser row.
            sq.addJoin(new Join(salesentity,aaaUser,new String [] {"SMOWNERID"},new String [] {"USER_ID"},2));
             sq.addJoin(new Join(salesentity,campaignsCF,new String [] {"SEID"},new String [] {"CAMPAIGNID"},2));
            sq.addSelectColumn(new Column(null,"*"));
            // comparator 0: equality match on the campaign id
            Criteria campaignCr = new Criteria(new Column("CrmCampaign","CAMPAIGNID"),ldid,0);
            sq.setCriteria(campaignCr);
            dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        }catch(Exception e){e.printStackTrace();}

        return dataObj;
    }

  }
