/*
 * Creates a note attached to a sales entity, or edits an existing one, then redirects to a note or
 * entity page. A note is stored as a CrmSalesEntity row of SETYPE Notes plus a CrmNotes row whose
 * NOTESID equals that row's SEID. It is linked to its owning entity through a CrmSalesEntityNotes
 * row. An edit loads both rows through a join, bumps VERSION and records who modified it and when.
 * A create adds all three rows in one DataObject through the non-cache persistence handle.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.security.Principal;
import java.sql.Timestamp;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NoteAttachAction extends Action
{

    public static Logger logger = Logger.getLogger(NoteAttachAction.class.getName());

    public NoteAttachAction()
    {
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        String target = "success";
        String noteName = request.getParameter("subject");
        String body = request.getParameter("description");
        String module = request.getParameter("module");
        String actionType = request.getParameter("actionType");
        Long entityID = null;
        Long savedNotesId = null;
        Principal pr = request.getUserPrincipal();
        // Requires an authenticated user; the login name maps to the user id stamped on the rows
        // this action writes.
        String loginName = pr.getName();
        Long userID = PersistenceCacheUtil.getUserId(loginName);
        request.setAttribute("module", module);
        try
        {
			if( actionType != null && actionType.equals("Edit") )
			{

				// Editing requires numeric notesid and entityid parameters; anything else throws
				// and forwards to failure.
				Long notesid = new Long(request.getParameter("notesid"));
				entityID = new Long(request.getParameter("entityid"));
					
				SelectQuery noteQuery = new SelectQueryImpl(new Table("CrmSalesEntity"));
				// Joins each sales entity to its note on SEID equal to NOTESID, so one query
				// returns both rows of the note.
				noteQuery.addJoin(new Join(new Table("CrmSalesEntity"), new Table("CrmNotes"), new String[] {
							"SEID"
						},

							new String[] {
								"NOTESID"
							}, 2));
				noteQuery.addSelectColumn(new Column(null, "*"));
				Criteria noteCriteria = new Criteria(new Column("CrmNotes", "NOTESID"), notesid, 0);
				noteQuery.setCriteria(noteCriteria);

				DataObject dob = PersistenceCacheUtil.getNonCachePersistenceHandle().get(noteQuery);
				
				Row seRow = dob.getFirstRow("CrmSalesEntity");
					
				Row notesRow = dob.getFirstRow("CrmNotes");
	                    
				// Example: a stored VERSION of 3 is written back as 4.
				Long newNotesVer = new Long(((Long)seRow.get("VERSION")).longValue()+1);
					
				seRow.set("MODIFIEDBY",userID);
				seRow.set("MODIFIEDTIME",new Timestamp(System.currentTimeMillis()));
				seRow.set("VERSION",newNotesVer);
				dob.updateRow(seRow);
				notesRow.set("TITLE",noteName);
				notesRow.set("NOTECONTENT",body);
				dob.updateRow(notesRow);
				// Both changed rows are written back in a single update call.
				PersistenceCacheUtil.getNonCachePersistenceHandle().update(dob);
				
			}
			else
			{
				DataObject dob = null;
				Row seRow;
				dob = (PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject());
				seRow = new Row("CrmSalesEntity");
				// A new note shares one timestamp for created, modified and viewed time, has the
				// current user as owner, creator and modifier, and starts at VERSION 1.
				seRow.set("SETYPE", "Notes");
				Timestamp curTime = new Timestamp(System.currentTimeMillis());
				seRow.set("CREATEDTIME",curTime);
				seRow.set("MODIFIEDTIME",curTime);
				seRow.set("VIEWEDTIME",curTime);
				seRow.set("SMOWNERID",userID);
				seRow.set("MODIFIEDBY",userID);
				seRow.set("SMCREATORID",userID);
				seRow.set("VERSION",new Long(1));
				dob.addRow(seRow);
				Row newRow = new Row("CrmNotes");
					
				// NOTESID is copied from the new sales-entity row before the add, so the notes row
				// and the link row refer to the same entity.
				newRow.set("NOTESID", seRow.get("SEID"));
				newRow.set("TITLE", noteName);
				newRow.set("NOTECONTENT", body);
				dob.addRow(newRow);
				Row sar = new Row("CrmSalesEntityNotes");
                // The owning entity comes from the id parameter; a missing id throws and forwards
                // to failure.
                entityID = new Long((request.getParameter("id")).toString());
                sar.set("SEID", entityID );
				sar.set("NOTESID",newRow.get("NOTESID"));
				dob.addRow(sar);
				// add returns the stored DataObject, and the new note id is read from it for the
				// redirect.
				dob = PersistenceCacheUtil.getNonCachePersistenceHandle().add(dob);
				savedNotesId = (Long) dob.getFirstRow("CrmNotes").get("NOTESID");

			}
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
            target = "failure";
            return mapping.findForward(target);
        }
		target = "success";
		String returnAnchor = request.getParameter("returnAnchor");
        if(returnAnchor == null)
        {
            // Without returnAnchor, the notesid parameter is used after an edit and the saved id
            // after a create, and the viewNote page is shown.
            Long notesid = request.getParameter("notesid") != null ? new Long(request.getParameter("notesid")) : savedNotesId;
			request.setAttribute("notesid",notesid);
            target = "viewNote";
			return(new ActionForward(mapping.findForward(target).getPath()+"?notesid="+notesid+"&id="+entityID+ "&module="+module+ "#" +returnAnchor,true));   

		}	
        else
        {
			// With returnAnchor, the user goes back to the owning entity page at that anchor.
			return(new ActionForward(mapping.findForward(target).getPath()+"?id="+entityID+ "&module="+module+ "#" +returnAnchor,true));   
        }

	  }
  }
