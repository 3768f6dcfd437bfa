package com.adventnet.crm.common.util;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class CommonDBService {

    public static String getAccountName(Long accountid){

        String accountName = null;

        try{
        SelectQuery sq = new SelectQueryImpl(new Table("CrmAccount"));
        sq.addSelectColumn(new Column(null,"*"));

        Criteria cr = new Criteria(new Column("CrmAccount","ACCOUNTID"), accountid, 0);
        sq.setCriteria(cr);

		// Any failure, including no matching account, is printed and yields null rather than an
		// exception.
		DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        Row acct = dataObj.getFirstRow("CrmAccount");

        accountName = (String)acct.get("ACCOUNTNAME");

        }catch(Exception e){
        e.printStackTrace();
        }

        return accountName;
    }

    public static String[] getQuarterMonths(Long monthValue) throws Exception{
        String[] monthNames = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        String[] quarter = new String[3];

        int tempMonth = (int)monthValue.longValue();

        // Months 10 to 12 are spelled out so the quarter wraps past December. 11 gives November,
        // December, January.
        if(monthValue.longValue() == 12){
            quarter[0] = "December";
            quarter[1] = "January";
            quarter[2] = "February";
        }
        else if(monthValue.longValue() == 11){
            quarter[0] = "November";
            quarter[1] = "December";
            quarter[2] = "January";
        }
        else if(monthValue.longValue() == 10){
            quarter[0] = "October";
            quarter[1] = "November";
            quarter[2] = "December";
        }
        else{
            for(int i=0; i<3; i++){
                quarter[i] = monthNames[tempMonth-1];
                tempMonth++;
            }
        }
        return quarter;
    }

    public static Vector getFolderNames()throws Exception{
        Vector vec = new Vector();
        SelectQuery sq = new SelectQueryImpl(new Table("CrmFolders"));
        sq.addSelectColumn(new Column(null, "*"));

        DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        Iterator iterator = dataObj.getRows("FOLDERS");

        while(iterator.hasNext()){
            Row tempRow = (Row) iterator.next();
            String folder_name = (String)tempRow.get("FOLDERNAME");
            vec.addElement(folder_name);
        }

        return vec;
    }

    public static Vector getYears()throws Exception {
        Vector vec = new Vector();
        SelectQuery sq = new SelectQueryImpl(new Table("CrmYear"));
        sq.addSelectColumn(new Column(null, "*"));

        DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        Iterator iterator = dataObj.getRows("YEAR");

        while(iterator.hasNext()){
            Row tempRow = (Row) iterator.next();
            Long year = (Long)tempRow.get("YEAR");
            vec.addElement(year);
        }

        return vec;
    }

    public static LinkedHashMap getOppStagePropMap () {

        LinkedHashMap stageMap = null;
        try {
            SelectQuery sq = new SelectQueryImpl ( new Table ("CrmOpportunityStage") );
            sq.addSelectColumn ( new Column (null , "*") );
            // The map is filled in SORTORDERID order, and LinkedHashMap keeps it. A repeated stage
            // name overwrites the probability but keeps its first position.
            sq.addSortColumn(new SortColumn(new Column("CrmOpportunityStage", "SORTORDERID"), true));

            DataObject potStageObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get ( sq );
            stageMap = new LinkedHashMap ();
            String stage = null;
            Integer prob = null;

            Iterator it = potStageObj.getRows ("CrmOpportunityStage");
            Row oppStageRow = null;

            while ( it != null && it.hasNext () ) {

                oppStageRow = ( Row ) it.next ();
                stage = (String) oppStageRow.get ("STAGE");
                prob = (Integer) oppStageRow.get ("PROBABILITY");
                stageMap.put ( stage, prob );
            }
        } catch ( Exception e) { e.printStackTrace();}

        // This is null if the query failed before the map was created. It holds only the stages
        // read so far if a later row failed.
        return stageMap;
    }

    public static com.adventnet.idioms.tablenavigator.TableNavigatorModel getLoginHistory(String sortColumnString, boolean sortColumnOrder)
    {
        com.adventnet.idioms.tablenavigator.TableNavigatorModel tablenavigmodel = null;
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("AaaAccSession"));
            sq.addJoin(new Join(new Table("AaaAccSession"), new Table("AaaAccount"), new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 2));
            sq.addJoin(new Join(new Table("AaaAccount"), new Table("AaaLogin"), new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2));
            sq.addSelectColumn(new Column("AaaLogin", "NAME"));
            sq.addSelectColumn(new Column("AaaAccSession", "OPENTIME"));
            sq.addSelectColumn(new Column("AaaAccSession", "USER_HOST"));
            sq.addSelectColumn(new Column("AaaAccSession", "CLOSETIME"));
            sq.addSelectColumn(new Column("AaaAccSession", "APPLICATION_HOST"));

            // An empty or missing sort column means newest sessions first. A name not listed below
            // adds no sort at all.
            if(sortColumnString == null || sortColumnString.length() == 0)
                sq.addSortColumn(new SortColumn(new Column("AaaAccSession", "OPENTIME"), false));
            else
            if(sortColumnString.equals("NAME"))
                sq.addSortColumn(new SortColumn(new Column("AaaLogin", "NAME"), sortColumnOrder));
            else
            if(sortColumnString.equals("OPENTIME"))
                sq.addSortColumn(new SortColumn(new Column("AaaAccSession", "OPENTIME"), sortColumnOrder));
            else
            if(sortColumnString.equals("USER_HOST"))
                sq.addSortColumn(new SortColumn(new Column("AaaAccSession", "USER_HOST"), sortColumnOrder));
            else
            if(sortColumnString.equals("CLOSETIME"))
                sq.addSortColumn(new SortColumn(new Column("AaaAccSession", "CLOSETIME"), sortColumnOrder));
            else
            if(sortColumnString.equals("APPLICATION_HOST"))
                sq.addSortColumn(new SortColumn(new Column("AaaAccSession", "APPLICATION_HOST"), sortColumnOrder));
            com.adventnet.customview.CustomViewRequest custviewrequest = new com.adventnet.customview.CustomViewRequest("TEMPORARY");
            // Only the first 20 sessions are returned.
            sq.setRange(new Range(1, 20));
            custviewrequest.setSelectQuery(sq);
            com.adventnet.customview.ViewData viewtablist = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
            tablenavigmodel = (com.adventnet.idioms.tablenavigator.TableNavigatorModel)viewtablist.getModel();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // This is null if the query or the view fetch failed.
        return tablenavigmodel;
    }

    public static Long[] convertStringToLongArray(String list_of_ids){
        // StringTokenizer skips empty tokens, so "5;;7" gives {5, 7}. Tokens are not trimmed, so
        // "5; 7" throws NumberFormatException. A null list throws NullPointerException.
        java.util.StringTokenizer stkzr = new java.util.StringTokenizer(list_of_ids, ";");
        Long[] ids = new Long[stkzr.countTokens()];
        Long x = null;
        int i = 0;
        while(stkzr.hasMoreTokens())
        {
            x = new Long(stkzr.nextToken());
            ids[i] = x;
            i++;
        }
        return ids;
    }

    public static LinkedHashMap[] getModuleHashMap(String type){
        return getTabModuleMap(type);
    }

    public static LinkedHashMap[] getModuleHashMap(){
        return getTabModuleMap(null);
    }

    // Index 0 maps tab names to their labels, index 1 to the singular form of the labels.
    public static LinkedHashMap[] getTabModuleMap(String type){
        LinkedHashMap[] modulemap = new LinkedHashMap[2];

        try{
            Table TAB=new Table("CrmTab");
            modulemap[0]=new LinkedHashMap();
            modulemap[1]=new LinkedHashMap();
            SelectQuery sq= new SelectQueryImpl(TAB);
            sq.addSelectColumn(new Column(null,"*"));
            // Only the exact value "TabModules" limits the tabs to rows with PRESENCE 1. null or
            // any other value returns every tab.
            if(type != null && type.equals("TabModules")){
                Criteria cr = new Criteria(new Column("CrmTab", "PRESENCE"), new Long(1), 0);
                sq.setCriteria(cr);
            }

            SortColumn sc = new SortColumn(new Column("CrmTab","TABSEQUENCE"),true);
            sq.addSortColumn(sc);
            // This uses the cached handle, unlike the other queries in this class.
            DataObject dataObj=PersistenceCacheUtil.getCachePersistenceHandle().get(sq);

            Iterator it=dataObj.getRows("CrmTab");

            Row tab = null;
            String tablabel = null, singular_tablabel = null, tabkeylabel = null;

            while(it != null && it.hasNext()){
                tab=(Row)it.next();
                tablabel = (String)tab.get("TABLABEL");
                tabkeylabel = (String)tab.get("NAME");
                // The case of the "ies" ending is kept. "Opportunities" becomes "Opportunity" and
                // "CATEGORIES" becomes "CATEGORY". A single trailing "s" is dropped: "Accounts"
                // becomes "Account".
                if(tablabel.length() > 3 && tablabel.substring(tablabel.length() - 3).toUpperCase().equals("IES")){
                    if(tablabel.substring(tablabel.length() - 3).equals("IES")){
                        singular_tablabel = tablabel.substring(0, tablabel.length() - 3) + "Y";
                    }
                    else if(tablabel.substring(tablabel.length() - 3).toLowerCase().equals("ies")){
                        singular_tablabel = tablabel.substring(0, tablabel.length() - 3) + "y";
                    }
                }
                else if(tablabel.length() > 1 && tablabel.substring(tablabel.length() - 1).toUpperCase().equals("S")){
                    singular_tablabel = tablabel.substring(0, tablabel.length() - 1);
                }
                else{
                    singular_tablabel = tablabel;
                }
                // Both maps are filled in TABSEQUENCE order, and LinkedHashMap keeps that order.
                // An exception part way through, such as a null TABLABEL, leaves the maps holding
                // only the rows read so far.
                modulemap[0].put(tabkeylabel, tablabel);
                modulemap[1].put(tabkeylabel, singular_tablabel);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return modulemap;
    }

    /**
     * Same singular rules as getTabModuleMap; tablabel must not be null.
     */
    public static String getSingularModule(String tablabel){
        String singular_tablabel = null;
        if(tablabel.length() > 3 && tablabel.substring(tablabel.length() - 3).toUpperCase().equals("IES")){
            if(tablabel.substring(tablabel.length() - 3).equals("IES")){
                singular_tablabel = tablabel.substring(0, tablabel.length() - 3) + "Y";
            }
            else if(tablabel.substring(tablabel.length() - 3).toLowerCase().equals("ies")){
                singular_tablabel = tablabel.substring(0, tablabel.length() - 3) + "y";
            }
        }
        else if(tablabel.length() > 1 && tablabel.substring(tablabel.length() - 1).toUpperCase().equals("S")){
            singular_tablabel = tablabel.substring(0, tablabel.length() - 1);
        }
        else{
            singular_tablabel = tablabel;
        }
        return singular_tablabel;
    }

    public static Object validateAccount(Long userId, String accName, boolean createNew, Object val, HttpServletRequest request) throws Exception{
        if(accName != null && accName.length() != 0){
            if(val != null && !val.equals("")){
                // val must be a String of digits. Any other type throws ClassCastException, and
                // non-numeric text throws NumberFormatException to the caller.
                Long acctId = Long.valueOf((String)val);
                SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
                sq.addJoin(new Join("CrmSalesEntity", "CrmAccount", new String[]{"SEID"}, new String[]{"ACCOUNTID"}, 2));
                sq.addSelectColumn(new Column("CrmAccount", "ACCOUNTID"));
                sq.addSelectColumn(new Column("CrmAccount", "ACCOUNTNAME"));

                Criteria cr1 = new Criteria(new Column("CrmSalesEntity", "PRESENCE"), new Boolean(true), 0);
                Criteria cr2 = new Criteria(new Column("CrmAccount", "ACCOUNTID"), acctId, 0);
                cr1 = cr1.and(cr2);
                sq.setCriteria(cr1);

                DataObject acctDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
                if (acctDO.containsTable("CrmAccount")){
                    Row matchedRow = acctDO.getFirstRow("CrmAccount");
                    String accountName = (String) matchedRow.get("ACCOUNTNAME");
                    // The id is returned only when the stored name equals accName exactly. On a
                    // mismatch there is no lookup by name; the method goes straight to the
                    // createNew step.
                    if (accountName.equals(accName)){
                        return matchedRow.get("ACCOUNTID");
                    }
                }
            }
            else{
                SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
                sq.addJoin(new Join("CrmSalesEntity", "CrmAccount", new String[]{"SEID"}, new String[]{"ACCOUNTID"}, 2));
                sq.addSelectColumn(new Column("CrmAccount", "ACCOUNTID"));
                sq.addSelectColumn(new Column("CrmAccount", "ACCOUNTNAME"));

                Criteria cr1 = new Criteria(new Column("CrmSalesEntity", "PRESENCE"), new Boolean(true), 0);
                // This is an exact match on ACCOUNTNAME among rows with PRESENCE true. If several
                // accounts share the name, the first row returned wins.
                Criteria cr2 = new Criteria(new Column("CrmAccount", "ACCOUNTNAME"), accName, 0);
                cr1 = cr1.and(cr2);
                sq.setCriteria(cr1);

                DataObject accDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
                if (accDo.containsTable("CrmAccount")){
                    Row matchedRow = accDo.getFirstRow("CrmAccount");
                    return matchedRow.get("ACCOUNTID");
                }
            }
            // This step is reached when no existing account matched. With createNew false the
            // method returns null.
            if(createNew){
                // The role check applies only when a request is supplied.
                if(request != null && !request.isUserInRole("Crm_Implied_Create_Accounts")){
                    throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
                }

                DataObject newAccDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                Row seRow = new Row("CrmSalesEntity");

                java.sql.Timestamp curTime = new java.sql.Timestamp(System.currentTimeMillis());

                seRow.set("CREATEDTIME", curTime);
                seRow.set("SETYPE", "Accounts");
                seRow.set("SMCREATORID", userId);
                seRow.set("SMOWNERID", userId);
                seRow.set("MODIFIEDBY", userId);
                seRow.set("MODIFIEDTIME", curTime);
                seRow.set("VERSION", new Long(1));
                seRow.set("STATUS","created");

                newAccDo.addRow(seRow);

                Row newAcc = new Row("CrmAccount");
                newAcc.set("ACCOUNTNAME", accName);
                // The account and both address rows take their key from the SEID of seRow before
                // the add, so all four rows carry the same id.
                newAcc.set("ACCOUNTID", seRow.get("SEID"));

                newAccDo.addRow(newAcc);
                Row newAccBilling = new Row("CrmAccountBillAds");
                newAccBilling.set("ACCOUNTADDRESSID", seRow.get("SEID"));
                newAccDo.addRow(newAccBilling);
                Row newAccShipping = new Row("CrmAccountShipAds");
                newAccShipping.set("ACCOUNTADDRESSID", seRow.get("SEID"));
                newAccDo.addRow(newAccShipping);

                newAccDo = PersistenceCacheUtil.getNonCachePersistenceHandle().add(newAccDo);
                // The id is read back from the DataObject returned by add, not from the rows built
                // above.
                Row accRow = newAccDo.getFirstRow("CrmAccount");
                return accRow.get("ACCOUNTID");
            }
        }
        return null;
    }

   public static Object validateProduct(Long userId, String productName, boolean createNew, Object val, Object qty, Object unitprice, Object productCode, Object vendorId, HttpServletRequest request) throws Exception{
       // Whitespace is trimmed first, so a name of only spaces is treated as missing and returns
       // null.
       if(productName != null){
           productName = productName.trim();
       }
       if(productName != null && productName.length() != 0){
           if(val != null && !val.equals("")){
               Long productId = Long.valueOf((String)val);
               SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
               sq.addJoin(new Join("CrmSalesEntity", "CrmProducts", new String[]{"SEID"}, new String[]{"PRODUCTID"}, 2));
               sq.addSelectColumn(new Column("CrmProducts", "PRODUCTID"));
               sq.addSelectColumn(new Column("CrmProducts", "PRODUCTNAME"));

               Criteria cr1 = new Criteria(new Column("CrmSalesEntity", "PRESENCE"), new Boolean(true), 0);
               Criteria cr2 = new Criteria(new Column("CrmProducts", "PRODUCTID"), productId, 0);
               cr1 = cr1.and(cr2);
               sq.setCriteria(cr1);

               DataObject productDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
               if (productDO.containsTable("CrmProducts")){
                   Row matchedRow = productDO.getFirstRow("CrmProducts");
                   String product = (String) matchedRow.get("PRODUCTNAME");
                   // productName was trimmed above, so a stored name with surrounding spaces never
                   // matches. Unlike validateAccount, there is no lookup by name alone: a mismatch
                   // or a missing val goes straight to createNew or null.
                   if (product.equals(productName)){
                       return matchedRow.get("PRODUCTID");
                   }
               }
           }
           // This step is reached when no existing product matched. With createNew false the
           // method returns null.
           if(createNew){
               // request must not be null here, or this call throws NullPointerException.
               if(!request.isUserInRole("Crm_Implied_Create_Products")){
                   throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
               }
               String tempValue = null;
               java.lang.Number num = null;
               DataObject newAccDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
               Row seRow = new Row("CrmSalesEntity");

               java.sql.Timestamp curTime = new java.sql.Timestamp(System.currentTimeMillis());

               seRow.set("CREATEDTIME", curTime);
               seRow.set("SETYPE", "Products");
               seRow.set("SMCREATORID", userId);
               seRow.set("SMOWNERID", userId);
               seRow.set("MODIFIEDBY", userId);
               seRow.set("MODIFIEDTIME", curTime);
               seRow.set("VERSION", new Long(1));
               seRow.set("STATUS","created");

               newAccDo.addRow(seRow);

               Row newAcc = new Row("CrmProducts");
               newAcc.set("PRODUCTNAME", productName);
               newAcc.set("PRODUCTID", seRow.get("SEID"));
               newAcc.set("HANDLER", userId);

               if(qty != null && !(qty.equals(""))){
                   tempValue = qty.toString().trim();
                   // This parses with the default locale's number format, so grouping and decimal
                   // marks follow that locale (for example "1,200" gives 1200 with comma
                   // grouping). intValue truncates: "2.7" is stored as 2. Text that does not start
                   // with a number throws ParseException.
                   num = NumberFormat.getNumberInstance().parse(tempValue);
                   newAcc.set("QUANTITY_IN_STOCK", new Integer(num.intValue()));
               }
               if(unitprice != null && !(unitprice.equals(""))){
                   tempValue = unitprice.toString().trim();
                   num = NumberFormat.getNumberInstance().parse(tempValue);
                   newAcc.set("UNITPRICE", new Double(num.doubleValue()));
               }
               if(productCode != null && !(productCode.equals(""))){
                   tempValue = productCode.toString().trim();
                   newAcc.set("PRODUCTCODE", tempValue);
               }
               // vendorId must be a String holding a number, or the cast or the parse throws.
               if(vendorId != null){newAcc.set("VENDORID", Long.valueOf((String)vendorId));}

               newAccDo.addRow(newAcc);

               Row cfRow = new Row("CrmProductsNewCF");
               // The custom-field row shares the product's id, like the rows above.
               cfRow.set("PRODUCTID", seRow.get("SEID"));
               newAccDo.addRow(cfRow);

               newAccDo = PersistenceCacheUtil.getNonCachePersistenceHandle().add(newAccDo);
               Row accRow = newAccDo.getFirstRow("CrmProducts");
               return accRow.get("PRODUCTID");
           }
       }
       return null;
   }

}
