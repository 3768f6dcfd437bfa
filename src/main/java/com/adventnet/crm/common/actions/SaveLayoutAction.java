/*
 * Saves a page layout edited in the browser, sent as two XML documents: one lists sections with
 * their fields, the other lists fields placed in no section. execute loads the module name maps
 * first, then parseElements walks every section element, creating, updating or hiding its
 * CrmSection row according to its state attribute, and rewrites each contained field's CrmField
 * row through updateFieldDB. handleFile then parses the second document, whose fields go through
 * updateFieldDB in mode 2 and end with PRESENCE 0. Any failure in either stage forwards to
 * "Failure"; otherwise "Success" is used, with the module appended when that forward redirects.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SaveLayoutAction extends Action{

	static Logger logger = Logger.getLogger(SaveLayoutAction.class.getName());
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
																				throws ServletException, IOException {
	String target="";
	// xmlcontent1 holds the sections document, and xmlcontent2 is read later for the loose fields;
	// pcId is parsed as a Long in several places, so it must be numeric.
	String filedata = request.getParameter("xmlcontent1");
	String pcId = request.getParameter("pcId");
	String module = request.getParameter("module");
	
	LinkedHashMap[] modulemap=null;
        try{
            // modulemap[0] maps a module key to the value used as the page title parameter, on the
            // success path and on both failure paths.
            modulemap=CommonDBService.getModuleHashMap();
        }catch(Exception e){
            e.printStackTrace();
            target="Failure";
            request.setAttribute("title_key","crm.title.page.layout.error");
		request.setAttribute("title_param_key",modulemap[0].get(module));
		return mapping.findForward(target);
        }

	try{

	// Sections are handled before the loose-field list, and a failure here returns before
	// xmlcontent2 is parsed at all.
	parseElements(filedata, pcId);
	}catch(Exception eee){
                eee.printStackTrace();
                target="Failure";
                request.setAttribute("title_key","crm.title.page.layout.error");
                request.setAttribute("title_param_key",modulemap[0].get(module));
                return mapping.findForward(target);
        }

	request.setAttribute("title_key","crm.title.page.layout");
	request.setAttribute("title_param_key",modulemap[0].get(module));
	// The success title attributes are already set when this runs, so a "Failure" result from
	// handleFile still carries them.
	target = handleFile(request.getParameter("xmlcontent2"), pcId);

	//Forward to Layout module
	ActionForward frwrd=mapping.findForward(target);
	// A redirecting forward starts a new request and request attributes do not survive it, so the
	// module travels as a query parameter instead: path + "?module=" + module.
	boolean redirect=frwrd.getRedirect();
	if(redirect)
		return new ActionForward(mapping.findForward(target).getPath()+"?module="+module,true);
	else
		return mapping.findForward(target);

	}

	/**
	 * Turns any exception from the loose-field pass into the "Failure" forward name instead of
	 * propagating it; otherwise returns "Success".
	 */
	private String handleFile(String filedata, String pcId){
		String target = "Success";
		try{
		parseAndRepopulateFieldDB(filedata, pcId);
		}catch(Exception eee){
			eee.printStackTrace();
			target = "Failure";
			}
		return target;
	}

	void parseElements(String filedata, String pcId) throws Exception {
		ByteArrayInputStream bais=null;
		try {
				/*
				1)Retrieve elements of section
			    2)Check the state
			      If Create->insert the new section into database
			      If Update->update  the section into database
			      If Delete->mark the section as not present
			      Then update the fields of that section
			    */

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// With DOCTYPE declarations disallowed, a posted document that carries one makes parse
		// throw, which ends in the Failure forward.
		docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder docBuilder=docBuilderFactory.newDocumentBuilder();
	   	bais=new ByteArrayInputStream(filedata.getBytes("UTF-8"));
		Document doc=docBuilder.parse(new InputSource(bais));
		Element root=doc.getDocumentElement();
		//get each element in root node
		NodeList nodeList=root.getElementsByTagName("section");

		//loop thru all the section elements
		for ( int i=0; i<nodeList.getLength(); i++){
			String behaviour ="";
			Node node=nodeList.item(i);
			NamedNodeMap namedNM=node.getAttributes();
			// Every section needs a state attribute, or getNamedItem yields null here. Only C, U
			// and D are handled; any other value leaves id at 0, so that section's fields are then
			// moved to section 0.
			String state = namedNM.getNamedItem("state").getNodeValue();
		    	long id = 0;
	    		if(state.equals("C")){
             			// The new id is the tab's current section count plus one: with 3 sections
             			// stored, the new section gets id 4.
             			long incrementedSectionId = getNextSectionId(pcId);
              			id = insertSection(namedNM,pcId,incrementedSectionId);
			}
			else if (state.equals("U")) {
				// "update" rewrites name, order and tab traversal from the attributes.
				id = updateSection(namedNM, pcId, "update");
			}
			else if (state.equals("D")) {
				// "presence" only sets PRESENCE to 0 and keeps the row; its fields below are still
				// rewritten with this section id.
				id = updateSection(namedNM, pcId, "presence");
			}
			if (node instanceof Element){
				NodeList ndlist=((Element)node).getElementsByTagName("field");
				for (int j=0;j<ndlist.getLength(); j++){
					Node nd=ndlist.item(j);

					String label = ((Element)nd).getAttribute("name");
					((Element)nd).getAttribute("id");
					// DOM getAttribute returns an empty string for a missing attribute, so fields
					// without a name are skipped here.
					if(label != null && label.length() != 0) {
						((Element)nd).getAttribute("order");
						
						try
							{
						    // Mode 1 writes the element's order attribute into FIELDSEQUENCE.
						    updateFieldDB(nd, id, label, pcId, 1);//passing mode parameter to differentiate layout editor fields.
							}
						catch (Exception notpresent)
							{
								notpresent.printStackTrace();
								logger.log(Level.WARNING, "seems field has moved sections");
								// Rethrowing stops the loop, so later sections and fields in the
								// document are not written.
								throw notpresent;
							}
							

					}
				}
			}
		}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
				if (bais != null) { bais.close(); }
		}
	}

	private void updateSequenceNumbers(Node nm, long id, String pcId, long sequenceNumber)throws Exception{
         SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
	 Criteria cr1 = new Criteria(new Column("CrmField","TABID"),new Long(pcId),0);
	 Criteria cr2 = new Criteria(new Column("CrmField","FIELDSEQUENCE"),new Long(sequenceNumber),4);
	 Criteria cr3 = new Criteria(new Column("CrmField","SECTIONID"),new Long(id),0);
	 cr1 = cr1.and(cr2);
         cr1 = cr1.and(cr3);

	 sq.addSelectColumn(new Column(null,"*"));
	 sq.setCriteria(cr1);
	 
         DataObject dObject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
	 Iterator rows = dObject.getRows("CrmField");
	 
	 while (rows.hasNext()) {
            Row tempRow = (Row) rows.next();
	    long tempSequence = ((Long)tempRow.get("FIELDSEQUENCE")).longValue();
	    long currentSequence = tempSequence;
	    tempSequence = currentSequence + 1l;
	    
	    tempRow.set("FIELDSEQUENCE",new Long(currentSequence));
	    dObject.updateRow(tempRow);
	}
	   PersistenceCacheUtil.getNonCachePersistenceHandle().update(dObject);
       }

	private void updateFieldDB(Node nd, long id, String label, String pcId, int importMode) throws Exception {
		//update the field row with its new section and attributes
		long fid = 0;
		
		// The id attribute must parse as a number; an empty or missing id throws
		// NumberFormatException.
		fid = (new Long(((Element)nd).getAttribute("id"))).longValue();
		SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
	 	Criteria cr3 = new Criteria(new Column("CrmField","FIELDID"),new Long(fid),0);

	 	sq.addSelectColumn(new Column(null,"*"));
		sq.setCriteria(cr3);

	 	DataObject checkoutDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);

	 	Row fieldRow = checkoutDO.getFirstRow("CrmField");
	 	fieldRow.set("SECTIONID",new Long(id));
	 	fieldRow.set("GENERATEDTYPE",new Integer(((Element)nd).getAttribute("type")));
	 	fieldRow.set("COLUMNNAME",((Element)nd).getAttribute("colname"));
            	fieldRow.set("TABLENAME",((Element)nd).getAttribute("tablename"));
	    
		String behaviour = ((Element)nd).getAttribute("behavior");
		Integer uiformat = new Integer(((Element)nd).getAttribute("uitype"));
		// ISDEFAULT is read before any change. When it is false, the readonly and normal
		// behaviours clear ISQUICKCREATE; when true, they leave it as stored.
		boolean quickcreate = ((Boolean)fieldRow.get("ISDEFAULT")).booleanValue();
		long presence = ((Long)fieldRow.get("PRESENCE")).longValue();
		
		fieldRow.set("UITYPE",uiformat);
		String btype = "";
		// readonly gives READONLYTYPE true and PRESENCE 1. required gives PRESENCE 2,
		// ISQUICKCREATE true and READONLYTYPE false, and grants ACCESS on the current role's
		// CrmRoleFieldRel row. normal gives PRESENCE 1 and READONLYTYPE false. Any other behaviour
		// keeps the stored flags.
		if(behaviour.equals("readonly")){
			fieldRow.set("READONLYTYPE",new Boolean(true));
			if(quickcreate == false){
				fieldRow.set("ISQUICKCREATE",new Boolean(false));
			}
			fieldRow.set("PRESENCE",new Long(1l));
		}
		else if(behaviour.equals("required")){
			fieldRow.set("PRESENCE",new Long(2l));
			fieldRow.set("ISQUICKCREATE",new Boolean(true));
			fieldRow.set("READONLYTYPE",new Boolean(false));
			//crm_role_field_rel
			Long roleId = CommonDBService.getCurrentRoleId();
			SelectQuery sqr = new SelectQueryImpl(new Table("CrmRoleFieldRel"));
			sqr.addSelectColumn(new Column (null,"*"));

			Criteria crt = new Criteria(new Column("CrmRoleFieldRel","ROLEID"),roleId,0);
                	crt = crt.and(new Criteria(new Column("CrmRoleFieldRel","FIELDID"),new Long(fid),0));
                	sqr.setCriteria(crt);

			DataObject dobj = PersistenceCacheUtil.getPersistenceLiteHandle().get(sqr);
			Row rfw = dobj.getFirstRow("CrmRoleFieldRel");
			rfw.set("ACCESS",new Boolean(true));	
			dobj.updateRow(rfw);
			PersistenceCacheUtil.getPersistenceLiteHandle().update(dobj);
		
		}
		else if(behaviour.equals("normal")){
			fieldRow.set("PRESENCE",new Long(1l));
			if(quickcreate == false){
				fieldRow.set("ISQUICKCREATE",new Boolean(false));
			}
			fieldRow.set("READONLYTYPE",new Boolean(false));
		}
	  
		// Mode 2 keeps the stored sequence and forces PRESENCE 0, overriding the behaviour above.
		// A required field in the loose list ends hidden, yet its role ACCESS was still set to
		// true.
		if(importMode != 2){
		fieldRow.set("FIELDSEQUENCE",new Long(((Element)nd).getAttribute("order")));
		}
		else{
		fieldRow.set("PRESENCE",new Long(0l));
		
		}

		fieldRow.set("FIELDLABEL",((Element)nd).getAttribute("name"));
		checkoutDO.updateRow(fieldRow);

		PersistenceCacheUtil.getNonCachePersistenceHandle().update(checkoutDO);
	}

	/**
	 * Looks up the section by its id attribute and the tab, applies the mode, and returns the
	 * parsed id. Errors are wrapped in RuntimeException, which parseElements' catch still
	 * receives.
	 */
	private long updateSection(NamedNodeMap namedNM, String pcId, String mode) {
		//update the section name in database
		long sectionid = 0;
		try{
		sectionid = (new Long(namedNM.getNamedItem("id").getNodeValue())).longValue();

		SelectQuery sq = new SelectQueryImpl(new Table("CrmSection"));
	 	
		Criteria cr1 = new Criteria(new Column("CrmSection","SECTIONID"),new Long(sectionid),0);

		Criteria cr2 = new Criteria(new Column("CrmSection","TABID"),pcId,0);
		cr1=cr1.and(cr2);

	 	sq.addSelectColumn(new Column(null,"*"));
		sq.setCriteria(cr1);

	 	DataObject checkoutDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);

	 	Row sectionRow = checkoutDO.getFirstRow("CrmSection");

		if(mode.equals("update")) {
			//update the TabTraversal, SectionName and SectionSequence
			long oldTabTraversal = ((Integer)sectionRow.get("TABTRAVERSAL")).intValue();
			long oldSectionSequence = ((Long)sectionRow.get("SECTIONSEQUENCE")).longValue();
			
			String tabTraversal = namedNM.getNamedItem("tabOrder").getNodeValue();
			// A tabOrder of "TD" is stored as 1, and any other value as 2.
			if(tabTraversal.equals("TD"))
				tabTraversal = "1";
			else
				tabTraversal = "2";
			
 			sectionRow.set("TABTRAVERSAL",new Integer(tabTraversal));
			sectionRow.set("NAME",new String(namedNM.getNamedItem("name").getNodeValue()));
			sectionRow.set("SECTIONSEQUENCE",new Long(namedNM.getNamedItem("order").getNodeValue()));
 
	    }else if (mode.equals("presence")) {
	    	sectionRow.set("PRESENCE",new Long(0));
	    }
	    
	 	checkoutDO.updateRow(sectionRow);

	 	PersistenceCacheUtil.getNonCachePersistenceHandle().update(checkoutDO);

		}catch (Exception ee){
		ee.printStackTrace();
		throw new RuntimeException(ee);
		}
	return sectionid;

	}

	/**
	 * Counts the tab's sections read through the cache handle, treating a null iterator as zero
	 * rows, so the first section of an empty tab gets id 1.
	 */
	private long getNextSectionId(String pcId) throws Exception {		
		Criteria crit2 = new Criteria(
			new Column("CrmSection","TABID"),
			new Long(pcId),
			0);
		DataObject dobject = PersistenceCacheUtil.getCachePersistenceHandle().get("CrmSection",crit2);

		Iterator iter = dobject.getRows("CrmSection");
	   	long sectionid = 0l;
		while (iter != null && iter.hasNext()) {
	                iter.next();
	                sectionid++;
	   	}
		return sectionid+=1;
	}

	/**
	 * Builds and adds one CrmSection row, with NAME and SYSTEMNAME both taken from the name
	 * attribute. order, colCount, type and tabOrder must be present, and the first three must be
	 * numeric. Returns the given id unchanged.
	 */
	private long insertSection(NamedNodeMap namedNM, String pcId, long sectionId) throws Exception{
	
	   DataObject data_object = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
		Row sectionRow = new Row("CrmSection");
	    sectionRow.set("TABID",new Long(pcId));
	    sectionRow.set("SECTIONID",new Long(sectionId));
	    sectionRow.set("NAME",namedNM.getNamedItem("name").getNodeValue());
	    sectionRow.set("SYSTEMNAME",namedNM.getNamedItem("name").getNodeValue());
	 	
		sectionRow.set("SECTIONSEQUENCE",new Long(namedNM.getNamedItem("order").getNodeValue()));
	 	sectionRow.set("COLUMNCOUNT",new Integer(namedNM.getNamedItem("colCount").getNodeValue()));
	    sectionRow.set("GENERATEDTYPE",new Integer(namedNM.getNamedItem("type").getNodeValue()));
		String tabTraversal = namedNM.getNamedItem("tabOrder").getNodeValue();
		if(tabTraversal.equals("TD"))
			tabTraversal = "1";
		else
			tabTraversal = "2";
	    
		sectionRow.set("TABTRAVERSAL",new Integer(tabTraversal));
        data_object.addRow(sectionRow);
        PersistenceCacheUtil.getNonCachePersistenceHandle().add(data_object);
    
		return sectionId;
	}

	void parseAndRepopulateFieldDB(String filedata, String pcId) throws Exception {
		ByteArrayInputStream bais=null;
		try {

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder docBuilder=docBuilderFactory.newDocumentBuilder();
	   	bais=new ByteArrayInputStream(filedata.getBytes("UTF-8"));
		Document doc=docBuilder.parse(new InputSource(bais));
		Element root=doc.getDocumentElement();
		//get each element in root node
		NodeList nodeList=root.getElementsByTagName("field");

		//loop thru all the field elements
		for ( int i=0; i<nodeList.getLength(); i++){
			Node node=nodeList.item(i);
			NamedNodeMap namedNM=node.getAttributes();

			String label = namedNM.getNamedItem("name").getNodeValue();
			// Each loose field names its own section through a sectionid attribute, rather than
			// taking it from an enclosing section element; name and sectionid must both be
			// present.
			long sectionid = (new Long(namedNM.getNamedItem("sectionid").getNodeValue()));
			//update the remaining fields from the section as hidden
			updateFieldDB(node, sectionid, label, pcId, 2); //passing mode parameter to differentiate layout editor fields.
		}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
				if (bais != null) { bais.close(); }
		}
		return;
	}
	
}
