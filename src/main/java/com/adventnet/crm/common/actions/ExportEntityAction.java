/*
 * Streams the records of one CRM module to the browser as a CSV attachment, or sends the user to a
 * module picker or a security-error page first. The module's field definitions from CrmField are
 * read once and used twice: first to write the header labels, then, in the same order, to pull
 * each record's cell values. Records come from the module's personality query, filtered by
 * presence, by owner for non-admin roles, and by conversion status for leads. The response is
 * written directly, so the CSV is complete once the streams are closed.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.CSVWriter;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;

import java.io.PrintWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ExportEntityAction extends Action {

	/**
	 * execute()To provide custom implementation for exporting the records in CSV format.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String reqdRold = null;
		String target = null;
		// The "selectModule" step only shows the module chooser; no role check or export happens
		// on that path.
		String step = request.getParameter("step");
		if (step != null && step.equals("selectModule")) {
			target = "selectModule";
			return mapping.findForward(target);
		}

		String module = request.getParameter("module");
		if (!module.equals("Activities")) {
			// The role checked is built from the module name, for example "Leads" gives
			// "Crm_Implied_Export_Leads".
			reqdRold = "Crm_Implied_Export_" + module;
		}
		if (!request.isUserInRole(reqdRold)) {
			recordErrors(request, "crm.security.error");
			request.setAttribute("title_key", "crm.title.export.wizard.security.error");
			request.setAttribute("title_param_key", module);
			target = "SecurityError";
			return mapping.findForward(target);
		}

		// For example "Leads" gives "LEADSPERSONALITY"; Tasks and Events are switched to the
		// shared activity personality further down.
		String personality = module.toUpperCase() + "PERSONALITY";
		// getting the User Id
		Long userId = AuthUtil.getUserCredential().getUserId();
		// getting the Role_Id of the current logged User
		Long roleId = CommonDBService.getCurrentRoleId();

		// get the name for the roleId
		SelectQuery sq1 = new SelectQueryImpl(new Table("AaaRole"));
		sq1.addSelectColumn(new Column(null, "*"));
		Criteria cr1 = new Criteria(new Column("AaaRole", "ROLE_ID"), roleId, 0);
		sq1.setCriteria(cr1);

		// The role name is read only so that the owner filter below can be skipped for the
		// "AdventNetCRMSFAAdmin" role.
		DataObject dj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq1);
		Row rw = dj.getFirstRow("AaaRole");
		String roleName = (String) rw.get("NAME");

		Criteria crt = null;
		// Users have no CrmSalesEntity rows, so they get no criteria at all and every user row is
		// exported.
		if (!module.equals("Users")) {
			crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"), new Integer(0), 1);

			// Data Level Security
			if (SecurityUtil.isDataLevelSecurityEnabled()) {
				// data level security enabled
				if (!roleName.equals("AdventNetCRMSFAAdmin")) {
					crt = crt.and(new Criteria(new Column("CrmSalesEntity", "SMOWNERID"), userId, 0));
				}
			} else {
				// data level security disabled
				if (!roleName.equals("AdventNetCRMSFAAdmin")) {
					crt = crt.and(new Criteria(new Column("CrmSalesEntity", "SMOWNERID"), userId, 0));
				}

			}

			// Leads that are already converted are left out of the export.
			if (module.equals("Leads")) {
				crt = crt.and(new Criteria(new Column("CrmLeadDetails", "CONVERTED"), false, 0));
			}
		}

		if (module.equals("Tasks") || module.equals("Events")) {
			personality = "ACTIVITYPERSONALITY";
		}

		String fileName = module + "_" + System.currentTimeMillis() + "";
		response.setHeader("Content-Disposition", "attachment;filename=" + "\"" + fileName + ".csv" + "\"");
		response.setContentType("application/vnd.ms-excel");
		ServletOutputStream ouputStream = response.getOutputStream();
		PrintWriter pw = new PrintWriter(ouputStream);
		CSVWriter csvWriter = new CSVWriter(pw);
		// The first header is the module name minus its last character plus " Id", for example
		// "Contacts" gives "Contact Id".
		csvWriter.put(module.substring(0, module.length() - 1) + " Id");
		Criteria fieldCrt = new Criteria(new Column("CrmField", "TABID"), CommonDBService.getpcId(module), 0);

		DataObject fieldDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmField", fieldCrt);
		Iterator fields = fieldDo.getRows("CrmField");

		while (fields != null && fields.hasNext()) {
			Row field = (Row) fields.next();
			String label = (String) field.get("FIELDLABEL");
			String colName = (String) field.get("COLUMNNAME");

			// Columns holding IDs (except EMAILID) and MODIFIEDBY get an ID-style header: "Account
			// Name" becomes "Account Id", "Owner" becomes "Owner Id", and a label already ending
			// in "id" is kept.
			if ((colName.endsWith("ID") && !colName.equals("EMAILID")) || colName.equals("MODIFIEDBY")) {
				if (label.indexOf("Name") != -1) {
					label = label.replaceFirst("Name", "Id");
				} else if (!label.toLowerCase().endsWith("id")) {
					label = label + " Id";
				}
			}
			csvWriter.put(label);
		}

		csvWriter.nl();

		SelectQuery squery = QueryConstructor.getForPersonality(personality, crt);
		// The range bounds how many records one export reads into memory and writes.
		squery.setRange(new Range(1, 2000));
		DataObject moduleDataDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(squery);

		if (moduleDataDo != null && !moduleDataDo.isEmpty()) {
			String pyTable = "CrmSalesEntity";
			String pyColumn = "SEID";

			// Each module's key column sits in a different table, so the row iterator and the
			// value written in the first column depend on the module.
			if (module.equals("Users")) {
				pyTable = "AaaUser";
				pyColumn = "USER_ID";
			} else if (module.equals("Tasks")) {
				pyTable = "CrmTask";
				pyColumn = "TASKID";
			} else if (module.equals("Events")) {
				pyTable = "CrmEvent";
				pyColumn = "EVENTID";
			}

			Iterator seRows = moduleDataDo.getRows(pyTable);

			while (seRows != null && seRows.hasNext()) {
				Row seRow = (Row) seRows.next();
				csvWriter.put((seRow.get(pyColumn) + ""));
				// The earlier field iterator is used up, so it is fetched again for every record;
				// walking the same field rows keeps each cell under its header.
				fields = fieldDo.getRows("CrmField");
				// Narrows the large result down to the rows linked to this one record, so the
				// lookup by table name below returns this record's row.
				DataObject singleEntityDo = moduleDataDo.getDataObject(moduleDataDo.getTableNames(), seRow);

				while (fields != null && fields.hasNext()) {
					Row field = (Row) fields.next();
					// Any failure while reading or formatting a cell writes an empty cell, so the
					// row keeps the same number of columns as the header.
					try {
						Row row = singleEntityDo.getFirstRow((String) field.get("TABLENAME"));
						if (row != null) {
							Object value = row.get((String) field.get("COLUMNNAME"));
							if (value != null) {
								int uiType = (Integer) field.get("UITYPE");
								// UI type 24 values are written as MM/dd/yyyy: an SQL date is
								// formatted directly, and a string in yyyy-MM-dd form is parsed
								// and reformatted.
								if (uiType == 24) {
									if (value != null) {
										if (value instanceof java.sql.Date) {
											value = (new SimpleDateFormat("MM/dd/yyyy"))
													.format(new java.util.Date(((java.sql.Date) value).getTime()));
										} else {
											value = (new SimpleDateFormat("MM/dd/yyyy")).format((new SimpleDateFormat("yyyy-MM-dd"))
													.parse((String) value));
										}
									}
								} else if (uiType == 200) {
									// UI type 200 values are written with date and minutes, as
									// MM/dd/yyyy HH:mm.
									value = new SimpleDateFormat("MM/dd/yyyy HH:mm").format((java.util.Date) value);
								}
								csvWriter.put((value + ""));
							} else {
								csvWriter.put("");
							}
						} else {
							csvWriter.put("");
						}
					} catch (Exception e) {
						csvWriter.put("");
					}
				}
				csvWriter.nl();
			}
		}
		// Flushing the raw stream before closing the writer and then the stream ends the download.
		ouputStream.flush();
		csvWriter.close();
		ouputStream.close();
		return mapping.findForward(target);
	}

	/**
	 * Stores one global error under the given message key so the forwarded page can show it.
	 */
	private void recordErrors(HttpServletRequest request, String key) {
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
		saveErrors(request, errors);
	}

}
