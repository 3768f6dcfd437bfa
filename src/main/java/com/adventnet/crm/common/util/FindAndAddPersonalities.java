/*
 * Works out which other personalities are related to a CRM module's personality by following
 * foreign keys that point at its constituent tables, and can store them as related-list rows for
 * the module's tab. FindandAddPer picks a personality name from the module string and calls the
 * two-argument getRelatedPersonalities. That method runs each constituent table through the
 * five-argument overload, filters the collected set by module, then hands it to
 * addPersonalitiestoListsRelation. Personality metadata comes from PersonalityConfigurationUtil
 * and table metadata from MetaDataUtil; rows are written through the non-cache persistence handle.
 * The set of personality names is the only state passed between the steps.
 */
package com.adventnet.crm.common.util;

import com.adventnet.crm.JoinType;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class FindAndAddPersonalities{

    HttpServletRequest request = null;
    /**
     * Module name that selects the personality and the tab; every comparison against it is an
     * exact, case-sensitive equals.
     */
    String module = null;
    static Logger logger = 
                      Logger.getLogger(FindAndAddPersonalities.class.getName());

    public FindAndAddPersonalities(HttpServletRequest request, String module)
      {
        this.request = request;
        this.module = module;
      }

    /**
     * Maps the module name to its personality, e.g. "Leads" to LEADSPERSONALITY, then gathers and
     * stores its related lists. Any other module name does nothing. Every exception, including the
     * one a null module causes at the first equals, is only logged as a warning.
     */
    public void FindandAddPer()
    {

      try
        {
          if(module.equals("Accounts"))
            {
              getRelatedPersonalities("ACCOUNTSPERSONALITY", module);
            }
          else
            if(module.equals("Leads"))
              {
                getRelatedPersonalities("LEADSPERSONALITY", module);
              }
            else
              if(module.equals("Contacts"))
                {
                  getRelatedPersonalities("CONTACTSPERSONALITY", module);
                }
              else
                if(module.equals("Potentials"))
                  {
                    getRelatedPersonalities("POTENTIALSPERSONALITY", module);
                  }
                else
                  if(module.equals("Activities"))
                    {
                      getRelatedPersonalities("ACTIVITYPERSONALITY", module);
                    }
                  else
                    if(module.equals("Campaigns"))
                      {
                       getRelatedPersonalities("CAMPAIGNSPERSONALITY", module);
                      }
        }
      catch(Exception ww)
        {
          logger.log(Level.WARNING,"====" + ww + "====");
        }
    }

   
      /**
       * Collects the related personalities of every constituent table into one set, so a
       * personality reached from several tables appears once. addToListRelation decides whether
       * list rows are written, and getAllTypes is passed down to keep references the join check
       * finds unique.
       */
      public Set getRelatedPersonalities(String personalityName, String module, boolean addToListRelation, boolean getAllTypes) throws Exception
      {
          HashSet personalities= new HashSet();
      List consTables=PersonalityConfigurationUtil.getConstituentTables(personalityName);
      String tableName;
      
      for(int i=0;i<consTables.size();i++)
        {
          tableName=(String)consTables.get(i);
          getRelatedPersonalities(personalityName,tableName,module,personalities, getAllTypes);
        }

      // Whatever the foreign keys yield, Accounts and Contacts never list Leads, and Leads never
      // lists Notes.
      if(module.equals("Accounts") || module.equals("Contacts"))
        {
          personalities.remove("LEADSPERSONALITY");
        }
      
      if( module.equals("Leads"))
        {
          personalities.remove("NOTESPERSONALITY");
        }
      if(addToListRelation)
        addPersonalitiestoListsRelation(personalities, module);

      return personalities;
      }

      /**
       * Default used by FindandAddPer: it writes list rows and skips unique references.
       */
      public Set getRelatedPersonalities(String personalityName, String module) throws Exception
    {
        return getRelatedPersonalities(personalityName, module, true, false);
    }


      /**
       * Adds, in place, the dominant personalities of tables that hold foreign keys to tableName.
       * A null list of referring keys adds nothing.
       */
      public void getRelatedPersonalities(String personalityName, String tableName,String module,Set personalities, boolean getAllTypes)
    throws Exception
    {
      List dd_list=MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
      if (dd_list==null)
        {
          return ;
        }
        ListIterator ddIterator = dd_list.listIterator();
      while(ddIterator.hasNext())
    {
          ForeignKeyDefinition fkdf=(ForeignKeyDefinition)ddIterator.next();
      String slaveTable=fkdf.getSlaveTableName();
          try
      {    
              // A throwaway query joined over this key lets JoinType classify the reference;
              // unique ones are skipped unless getAllTypes is true.
              Join fkdfJoin = QueryConstructor.getJoin(fkdf);
              SelectQuery dummyQuery = new SelectQueryImpl(new Table(tableName));
              dummyQuery.addJoin(fkdfJoin);

              JoinType[] jtArray = JoinType.findJoinTypes(dummyQuery);
          if((jtArray[0].isReferenceUnique()) && (!getAllTypes))
          {
                  continue;
          }
      // For a relationship table the related side is its other master, the first foreign key whose
      // master is not tableName. If every key points back at tableName, coMasterTable stays null.
      if(checkIfRelationshipTable(slaveTable))
      {
        TableDefinition slaveTabDefn=MetaDataUtil.getTableDefinitionByName(slaveTable);
        String coMasterTable=null;
        List foreign_Key_Defn=slaveTabDefn.getForeignKeyList();
        for(int m=0;m<foreign_Key_Defn.size();m++ )
        {
          ForeignKeyDefinition fkdfn=(ForeignKeyDefinition)foreign_Key_Defn.get(m);
          String possibleCoMaster=fkdfn.getMasterTableName();
          if(!(tableName.equals(possibleCoMaster)))
          {
            coMasterTable=possibleCoMaster;
            break;
          }
        }

        try{
                  List coPersonalities= getDominantPersonalities(coMasterTable);
          personalities.addAll(coPersonalities);
        }
        catch(Exception qq)
        {
          // Continuing here also skips the slave-table check below for this key.
          continue;
              }
            }
            // Slave tables already inside the personality are not added, so the personality does
            // not list itself. A DataAccessException while reading the slave's personalities is
            // ignored.
            if (!checkIfTableExistInPersonality(personalityName,slaveTable))
            {
              try{
                  List dominantPersonalities=getDominantPersonalities(slaveTable);
              personalities.addAll(dominantPersonalities);
                }
                catch(DataAccessException de)
                {
                }
      }
          }
          catch(Exception e)
          {
          // Any other failure for this key moves on to the next key, so one bad definition does
          // not stop the walk.
          continue;
        }

    }
    }

      public void getRelatedPersonalities(String personalityName, String tableName,String module,Set personalities) throws Exception
      {
          // Same walk, with unique references skipped.
          getRelatedPersonalities(personalityName, tableName, module, personalities, false);
      }

      /**
       * Writes one CrmListsRelation row per personality, each added in its own DataObject.
       * LISTSEQUENCE starts at 1 and follows the iteration order of the given set. A failure for
       * one personality prints its stack trace and moves on to the next.
       */
      private void addPersonalitiestoListsRelation(Set personalities, String module) throws Exception
      {
          Iterator iterator= personalities.iterator();
          int i=1;
          while(iterator.hasNext())
          {
             try
             {
             String personalityName=(String)iterator.next();
              Row row = new Row("CrmListsRelation");
              DataObject sectionIdObj = null;
              Long sectionid = null;
              // Looks up the section named Related List Section on the module's tab. If that
              // fails, the warning is logged and sectionid stays null for the row.
              try {
                  SelectQuery sq = new SelectQueryImpl(new Table("CrmSection"));
                  sq.addSelectColumn(new Column(null, "*"));
                  Criteria cr = new Criteria(new Column("CrmSection","TABID"),getTabId(module),0);
                  Criteria cr1 = new Criteria(new Column("CrmSection","NAME"),"Related List Section",0);
                  cr = cr.and(cr1);
                  sq.setCriteria(cr);
                  sectionIdObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
                  Row section = sectionIdObj.getFirstRow("CrmSection");
                  sectionid = (Long)section.get("SECTIONID");
              }
              catch (Exception e) {
                  logger.log(Level.WARNING,"====" + e + "====");
              }

             row.set("TABID",getTabId(module));
             row.set("SECTIONID",sectionid);
             row.set("NAME",personalityName);
             row.set("LISTSEQUENCE",new Long (i));
             // Only the names listed here get a LISTLABEL; any other personality gets a row
             // without one.
             if(personalityName.equals("LEADSPERSONALITY"))
               {
                 row.set("LISTLABEL",new String("Leads"));
               }
            else if(personalityName.equals("ACCOUNTSPERSONALITY"))
              {
                row.set("LISTLABEL",new String("Accounts"));
              }
            else if(personalityName.equals("CONTACTSPERSONALITY"))
              {
                row.set("LISTLABEL",new String("Contacts"));
              }
            else if(personalityName.equals("ACTIVITYPERSONALITY"))
              {
                row.set("LISTLABEL",new String("Activities"));
              }
             else if(personalityName.equals("NOTESPERSONALITY"))
               {
                 row.set("LISTLABEL",new String("Notes"));
               }
            else if(personalityName.equals("ATTACHMENTSPERSONALITY"))
              {
                row.set("LISTLABEL",new String("Attachments"));
              }
            else if(personalityName.equals("POTENTIALSPERSONALITY"))
              {
                row.set("LISTLABEL",new String("Potentials"));
              }
            else if(personalityName.equals("POTSTAGEHISTPERSONALITY"))
              {
                row.set("LISTLABEL",new String("Stage History"));
              }
            else if(personalityName.equals("COMPETITORSPERSONALITY"))
              {
                row.set("LISTLABEL",new String("Competitors"));
              }
            else if(personalityName.equals("CAMPAIGNSPERSONALITY"))
              {
                row.set("LISTLABEL",new String("Campaigns"));
              }
              row.set("PRESENCE",new Long(1));

              // i advances only once a row is built, so a personality that fails before this line
              // leaves its sequence number to the next one.
              i++; 


              DataObject dataObj= PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
              dataObj.addRow(row);
              PersistenceCacheUtil.getNonCachePersistenceHandle().add(dataObj);
             }

              catch( Exception e)
              {
                e.printStackTrace();
              }
          }
      }

      /**
       * Returns TABID of the first CrmTab row whose NAME equals the module;
       * addPersonalitiestoListsRelation calls it twice per personality.
       */
      private Object getTabId(String module) throws Exception
      {
          SelectQuery sq = new SelectQueryImpl(new Table("CrmTab"));
              sq.addSelectColumn(new Column(null,"*"));
              Criteria cr=new Criteria(new Column("CrmTab","NAME"),module,0);
              sq.setCriteria(cr);
              DataObject dataObj=PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
              return dataObj.getFirstValue("CrmTab","TABID");
      }

    /**
     * Returns false when the table's personalities cannot be read, otherwise whether
     * personalityName is among them.
     */
    private boolean checkIfTableExistInPersonality(String personalityName, String tableName) throws Exception
    {
      List containedPersonalities = null;
      try{
        containedPersonalities = PersonalityConfigurationUtil.getContainedPersonalities(tableName);
      }
      catch(DataAccessException de)
      {
        return false;
      }
      return (containedPersonalities.contains(personalityName));
    }


   // A relationship table is one whose columns are all foreign key columns.
   private boolean checkIfRelationshipTable(String tableName)
   {
     // Matches each column against the local columns of every foreign key and returns true only
     // when the match count equals the column count. E.g. columns A and B, each in one key, give 2
     // == 2 and true; a plain extra column C gives 2 != 3 and false. Any exception is logged and
     // counts as not a relationship table.
     try{
       TableDefinition tabDef=MetaDataUtil.getTableDefinitionByName(tableName);
       List columnNames=tabDef.getColumnNames();
       List foreignList=tabDef.getForeignKeyList();
       Vector matchVector=new Vector();
       for(int i=0;i<columnNames.size();i++)
       {
       String column_name=(String)columnNames.get(i);
       boolean foundAll=false;
       boolean found=false;
       for(int j=0;j<foreignList.size();j++)
       {
         ForeignKeyDefinition fkDefinition=(ForeignKeyDefinition)foreignList.get(j);
         List foreignKeyColumn=fkDefinition.getForeignKeyColumns();
         for(int k=0;k<foreignKeyColumn.size();k++)
         {
          ForeignKeyColumnDefinition fkColDefn=(ForeignKeyColumnDefinition)foreignKeyColumn.get(k);
          if (column_name.equals(fkColDefn.getLocalColumnDefinition().getColumnName()))
          {
            matchVector.add(column_name);
            found=true;
            break;
          }
        }
       }
     }

     if(!(matchVector.size()==columnNames.size()))
     {
       return false;
     }
     else
     {
       return true;
     }

   }
   catch(Exception ee)
   {
     logger.log(Level.WARNING,"====" + ee + "====");
     return false;
   }
 }

 /**
  * Three hops: the personalities containing the table, then all their constituent tables, then
  * those tables' dominant personalities. A DataAccessException here reaches the caller.
  */
 private List getDominantPersonalities(String tableName) throws DataAccessException
 {
   List containedPersonalities = PersonalityConfigurationUtil.getContainedPersonalities(tableName);
   List constituentTables = PersonalityConfigurationUtil.getConstituentTables(containedPersonalities);  
   return PersonalityConfigurationUtil.getDominantPersonalities(constituentTables);
 }

}
