<%-- Generic step page (tiles body of crm.page) of the admin, wizard and settings jobs. The layout shows the
     title and the saved errors. This page shows the request attributes the action set (lists, maps, arrays,
     DataObjects and table models rendered plainly) and a form posting to the next step: the mapping's own path,
     or the step that follows it (NEXT below), with the request parameters that step's action reads (PARAMS below,
     read from the actions' code) and the properties of that step's form bean.
     The users/roles/organization/password pages of /Security.do are security.jsp; the forms of the licence
     pages of /License.do are license.jsp. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*, java.beans.PropertyDescriptor, javax.swing.table.TableModel,
                 org.apache.commons.beanutils.PropertyUtils, org.apache.struts.Globals,
                 org.apache.struts.action.ActionMapping, org.apache.struts.action.DynaActionForm,
                 org.apache.struts.config.*, com.adventnet.persistence.DataObject, com.adventnet.persistence.Row" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<%!
    // The step a page's form goes on to, where it is not the page's own mapping.
    static final String[][] NEXT = {
        {"/ChangeOwner", "/ChangeOwnership"},
        {"/ChangeActivityOwner", "/ChangeActivityOwnership"},
        {"/CustomView", "/CreateCustomView"},
        {"/EditCustomView", "/CreateCustomView"},
        {"/ViewAllCustomView", "/EditDefaultCustomView"},
        {"/EditNote", "/NoteAttach"},
        {"/Convert", "/ConvertLead"},
        {"/CheckMappingContacts", "/ConvertLead"},
        {"/MassChangeStatusLead", "/ChangeStatus"},
        {"/DuplicateLeads", "/FindDuplicateLeads"},
        {"/FindDuplicateLeads", "/Merge"},
        {"/Merge", "/MergetoOneLead"},
        {"/CustomFieldMapping", "/UpdateCustomFieldMapping"},
        {"/Web2EntityWizard", "/GenerateHtml"},
        {"/potentials/ContactsRolesMapping", "/potentials/UpdateContactsRolesMapping"},
        {"/potentials/ShowContactRole", "/potentials/UpdateContactRole"},
        {"/potentials/PotentialStage", "/potentials/UpdatePotentialStage"},
        {"/potentials/ShowBigDealInfo", "/potentials/CreateBigDealAlert"},
        {"/potentials/EditCompetitor", "/potentials/CreateCompetitor"},
        {"/potentials/ForecastDetails", "/potentials/CreateForecast"},
        {"/CreateEntity", "/potentials/ForecastDetails"},
        {"/ShowMultiValuesForAdd", "/AddMultiValues"},
        {"/EntityFieldCustomize", "/DataTypePopulate"},
        {"/DataTypePopulate", "/FieldType"},
        {"/FieldType", "/FieldDetails"},
        {"/FieldDetails", "/CreateCustomField"},
        {"/DBtoSession", "/UpdateDB"},
        {"/DBtoSession edit", "/EditCustomField"},
        {"/PageLayout", "/SaveLayout"},
        {"/FetchRelatedList", "/SubmitRelatedListSequence"},
        {"/CustomizeTab", "/UpdateTabCustomization"},
        {"/ViewTabList", "/EditTabName"},
        {"/EditTabName", "/UpdateTabName"},
        {"/EditTCValue", "/UpdateTCValue"},
        {"/ShowMassRecordsWizard mass_transfer", "/ChangeOwnership"},
        {"/ShowMassRecordsWizard mass_delete", "/MassDelete"},
        {"/ShowMassRecordsWizard mass_email", "/MassEmail"},
        {"/ShowMassRecordsWizard mass_changestatus", "/ChangeStatus"},
        {"/ShowMassRecordsWizard PortalSearchUsers", "/PortalNewUsers"},
        {"/PortalNewUsers", "/PortalNewUsers"},
    };

    // Request parameters each step's action reads (besides its form bean's properties).
    static final String[][] PARAMS = {
        {"/AddMultiValues", "type,Edit,tomodule,frommodule,returnAnchor,moduleid,idlist,pricelist"},
        {"/ChangeActivityOwnership", "actType,activityId,SalesManId,notify"},
        {"/ChangeOwnership", "module,range_value,cvid,display_cust_view_name,id,target,notify,SalesManId,name,firstname,lastname"},
        {"/ChangeStatus", "id,target"},
        {"/ChangeUserName", "userName"},
        {"/ConvertLead", "leadid"},
        {"/CreateCustomField", "SaveAndNew,module"},
        {"/CreateCustomView", "module,category,tablename,customviewname,hidden_customviewname,defaultcv,cvid,searchtext,textcondition,searchnum,numcondition,searchdate,datecondition,allowedUsers,selUsers"},
        {"/CreateEntity", "module"},
        {"/CreateNewFolder", "foldername"},
        {"/CustomizeReportFolder", "step,reportFolderId,folderName,folderDesc,allowedUsers,selUsers"},
        {"/Dashboard", "action,dbItemId,type,dbId,dashBoardId,newChartType,dbName,dbDesc,dbFolderId,folderName,allowedUsers,selUsers"},
        {"/DashboardComponentWizard", "action,curStep,step,mode,dbId,yaxis,xaxis,series,chartType,maxRows,componentId,componentType,header,srcReport,dashboardId"},
        {"/DataTypePopulate", "module"},
        {"/DBtoSession", "module,fieldId,fieldName,actionType,fieldLength"},
        {"/EditCustomField", "module,fieldId,fieldName,fieldLength"},
        {"/EditTabName", "tabid"},
        {"/ExportEntity", "step,module"},
        {"/FieldDetails", "module"},
        {"/FieldType", "module,datatypes"},
        {"/FindDuplicateLeads", "module"},
        {"/FiscalStorage", "fy_start_month,yr,qtr"},
        {"/GenerateHtml", "module,webPassword"},
        {"/ImportWizard", "toolType,dataScope,importId,minLogId,importDataTable,module,curStep,step,lar,leadSource"},
        {"/LAR", "action,ruleId,ruleName,target,assignToId,assignTo,assignTask,assignTaskId,chkTask,entryId"},
        {"/MailServerConfig", "action"},
        {"/MailToCase", "actionName"},
        {"/MassDelete", "module,display_cust_view_name,searchString,range_value,searchletter,idlist,cvid,returnAnchor"},
        {"/MassEmail", "module,id,emailTemplateId,display_cust_view_name"},
        {"/Merge", "module"},
        {"/MergetoOneLead", "masterrecord,ld1,ld2,ld3"},
        {"/NoteAttach", "subject,description,module,actionType,notesid,entityid,id,returnAnchor"},
        {"/PortalNewUsers", "step,id"},
        {"/PortalResetPassword", "contactIds"},
        {"/PortalSetUp", "step"},
        {"/ReplaceComboValue", "replaceStr,originalStr,module,fieldId,isNew,comboName,option"},
        {"/SaveLayout", "xmlcontent1,pcId,module,xmlcontent2"},
        {"/ScheduleReport", "step,instanceId,sellist"},
        {"/Security", "actionName,roleId,module,modes,bool"},
        {"/StoreQuota", "yr,qtr,quota0,commit0,upside0,quota1,commit1,upside1,quota2,commit2,upside2"},
        {"/SubmitRelatedListSequence", "module,sellist,unsellist"},
        {"/Template", "step,module,emailTemplateId,folderName,folderDesc,templateFolderId,allowedUsers,selUsers"},
        {"/UpdateDB", "fieldId,module,listarea,isDefaultValue,p4"},
        {"/UpdateTabCustomization", "sellist"},
        {"/UpdateTabName", "tabid,tablabel"},
        {"/UpdateTCValue", "module,fieldId,type,terms"},
        {"/WebToCaseSet", "operation,webleadenabled,webcontactenabled,returnURL,emailTemplateId,salesManId"},
        {"/WebToLeadSet", "operation,webleadenabled,returnURL,emailTemplateId,modeofowner,salesManId,larId"},
        {"/WorkFlowAlert", "step,alertId,sellist"},
        {"/WorkFlowRule", "step,module,ruleId,ruleName,ruleDesc,active,newRecordOnly,alertId,taskId,id"},
        {"/WorkFlowTask", "step,taskId"},
        {"/potentials/CreateCompetitor", "returnAnchor,ActionType,competitorid,id"},
        {"/potentials/CreateForecast", "returnAnchor,actionType,fcPotIdList,fcCatIdList,forecastId"},
        {"/potentials/ForecastDetails", "actionType,reCalculate,fcPotIdList,fcCatIdList,forecastId,forecastYear,forecastQuarter"},
        {"/potentials/ReplacePotStage", "originalStr,replaceStr,action"},
        {"/potentials/UpdateContactRole", "cricnt"},
        {"/potentials/UpdatePotentialStage", "cricnt,name,value,sortOrder,fcType,fcCategory"},
    };

    // The values a step's action tells apart in its step parameter (read from the actions' code); offered as a choice.
    static final String[][] STEPS = {
        {"/Template", "step", "showAllTemplates,viewEmailTemplate,selectRecordType,newEmailTemplate,newEmailTemplateFolder,createEmailTemplateFolder,editEmailTemplateFolder,updateEmailTemplateFolder,delEmailTemplateFolder,delEmailTemplate,editEmailTemplate,updateEmailTemplate,createEmailTemplate"},
        {"/MailServerConfig", "action", "view,edit,save"},
        {"/LAR", "action", "viewRules,deleteRule,newRule,changeOrder,rename,updateRuleName,createEmptyRule,viewRuleEntries,createRuleEntry,addRuleEntry,editRuleEntry,updateRuleEntry,deleteRuleEntry"},
        {"/PortalSetUp", "step", "view,edit,save"},
        {"/PortalNewUsers", "step", "emailUpdate"},
        {"/WorkFlowRule", "step", "showAllRules,newRuleStep1,newRuleStep2,editRule,updateRule,delRule,showRule,createRule,selectTask,selectAlert,removeAlert,removeTask,relateTaskToRule,relateAlertToRule"},
        {"/WorkFlowAlert", "step", "showAllAlerts,newAlert,showAlert,createAlert,editAlert,updateAlert,delAlert"},
        {"/WorkFlowTask", "step", "showAllTasks,newTask,showTask,createTask,editTask,updateTask,delTask"},
        {"/ScheduleReport", "step", "showAllSchedules,viewRepSchedule,editRepSchedule,updateSchedule,delRepSchedule,newReportSchedule,createSchedule"},
        {"/CustomizeReportFolder", "step", "newReportFolder,editReportFolder,updateReportFolder,createReportFolder,delReportFolder"},
        {"/Dashboard", "action", "zoom,showAllDashboards,showDashboard,delete,export,changeEffect,setAsDefault,changeChartType,newDashboardFolder,newDashboard,createDashboard,editDashboard,updateDashboard,createDashboardFolder,editDashboardFolder,updateDashboardFolder,delDashboardFolder,delDashboard"},
        {"/potentials/ReplacePotStage", "action", "replace,confirm"},
        {"/MailToCase", "actionName", "mailtocase,submailcase,mailtocaseedit"},
        {"/WebToLeadSet", "operation", "save"},
        {"/WebToCaseSet", "operation", "save"},
        {"/Security", "actionName", "viewFieldRoles,viewModules,viewFields,edit,view"},
        // who may see a folder or view (AccessibilityUtil): everyone, only me, or the "role:<id>;user:<id>;" list in selUsers
        {"/Dashboard", "allowedUsers", "allUsers,noUsers,selUsers"},
        {"/CustomizeReportFolder", "allowedUsers", "allUsers,noUsers,selUsers"},
        {"/Template", "allowedUsers", "allUsers,noUsers,selUsers"},
        {"/CreateCustomView", "allowedUsers", "allUsers,noUsers,selUsers"},
    };

    static String[] stepValues(String path, String param) {
        for (int i = 0; i < STEPS.length; i++) {
            if (STEPS[i][0].equals(path) && STEPS[i][1].equals(param)) return STEPS[i][2].split(",");
        }
        return null;
    }

    // The step that usually follows the current one: newX -> createX, editX -> updateX (or save), view -> edit, xStep1 -> xStep2.
    static String suggestStep(String current, String[] values) {
        if (current == null || current.length() == 0) return values[0];
        List l = Arrays.asList(values);
        char last = current.charAt(current.length() - 1);
        if (Character.isDigit(last)) {
            String n = current.substring(0, current.length() - 1) + (char) (last + 1);
            if (l.contains(n)) return n;
        }
        if (current.startsWith("new") && l.contains("create" + current.substring(3))) return "create" + current.substring(3);
        if (current.startsWith("edit") && l.contains("update" + current.substring(4))) return "update" + current.substring(4);
        if (current.equals("edit") && l.contains("save")) return "save";
        if (current.equals("view") && l.contains("edit")) return "edit";
        return current;
    }

    // Where a step's field takes the value the previous step named differently: {path, field=earlier name,...}.
    static final String[][] SAME_AS = {
        {"/CreateCustomField", "fldType=datatypelist,fldLabel=label,fldLength=fieldlength,fldDecimal=decimalPlaces,fldPickList=fieldOptions"},
        {"/ChangeActivityOwnership", "actType=activitytype"},
    };

    // Where a page's form is filled from a map the action put in the request: {path, attribute}.
    static final String[][] FILLED_FROM = {
        {"/potentials/ShowBigDealInfo", "BigDealProperty"},
    };

    // Fields that take one value a line (pick-list options, terms, the layout's XML).
    static final List TEXTAREAS = Arrays.asList(new String[]{"fieldOptions", "fldPickList", "listarea", "terms", "xmlcontent1", "xmlcontent2"});

    static String sameAs(String path, String field) {
        String list = lookup(SAME_AS, path);
        if (list == null) return null;
        String[] pairs = list.split(",");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith(field + "=")) return pairs[i].substring(field.length() + 1);
        }
        return null;
    }

    static String lookup(String[][] table, String key) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][0].equals(key)) return table[i][1];
        }
        return null;
    }

    static String esc(Object o) {
        if (o == null) return "";
        String s = String.valueOf(o);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '<') b.append("&lt;");
            else if (ch == '>') b.append("&gt;");
            else if (ch == '&') b.append("&amp;");
            else if (ch == '"') b.append("&quot;");
            else b.append(ch);
        }
        return b.toString();
    }

    // A value as plain HTML: tables for table models and DataObjects, lists for collections, arrays and maps.
    static String render(Object v, int depth) {
        if (v == null) return "";
        if (depth > 4) return esc(v);
        StringBuffer b = new StringBuffer();
        try {
            if (v instanceof TableModel) {
                TableModel m = (TableModel) v;
                b.append("<table border=\"1\"><tr>");
                for (int c = 0; c < m.getColumnCount(); c++) b.append("<th>").append(esc(m.getColumnName(c))).append("</th>");
                b.append("</tr>");
                for (int r = 0; r < m.getRowCount(); r++) {
                    b.append("<tr>");
                    for (int c = 0; c < m.getColumnCount(); c++) b.append("<td>").append(render(m.getValueAt(r, c), depth + 1)).append("</td>");
                    b.append("</tr>");
                }
                b.append("</table>");
            } else if (v instanceof DataObject) {
                DataObject d = (DataObject) v;
                for (Iterator t = d.getTableNames().iterator(); t.hasNext(); ) {
                    String table = (String) t.next();
                    List rows = new ArrayList();
                    for (Iterator it = d.getRows(table); it.hasNext(); ) rows.add(it.next());
                    if (rows.isEmpty()) continue;
                    List cols = ((Row) rows.get(0)).getColumns();
                    b.append("<p>").append(esc(table)).append("</p><table border=\"1\"><tr>");
                    for (int c = 0; c < cols.size(); c++) b.append("<th>").append(esc(cols.get(c))).append("</th>");
                    b.append("</tr>");
                    for (int r = 0; r < rows.size(); r++) {
                        Row row = (Row) rows.get(r);
                        b.append("<tr>");
                        for (int c = 0; c < cols.size(); c++) b.append("<td>").append(esc(row.get((String) cols.get(c)))).append("</td>");
                        b.append("</tr>");
                    }
                    b.append("</table>");
                }
            } else if (v instanceof Map) {
                b.append("<table border=\"1\">");
                for (Iterator it = ((Map) v).entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry e = (Map.Entry) it.next();
                    b.append("<tr><td>").append(render(e.getKey(), depth + 1)).append("</td><td>").append(render(e.getValue(), depth + 1)).append("</td></tr>");
                }
                b.append("</table>");
            } else if (v instanceof Collection || v instanceof Object[]) {
                Collection col = v instanceof Collection ? (Collection) v : Arrays.asList((Object[]) v);
                boolean rows = !col.isEmpty() && col.iterator().next() instanceof Object[];
                if (rows) {
                    b.append("<table border=\"1\">");
                    for (Iterator it = col.iterator(); it.hasNext(); ) {
                        Object[] row = (Object[]) it.next();
                        b.append("<tr>");
                        for (int c = 0; c < row.length; c++) b.append("<td>").append(render(row[c], depth + 1)).append("</td>");
                        b.append("</tr>");
                    }
                    b.append("</table>");
                } else {
                    b.append("<ul>");
                    for (Iterator it = col.iterator(); it.hasNext(); ) b.append("<li>").append(render(it.next(), depth + 1)).append("</li>");
                    b.append("</ul>");
                }
            } else if (v instanceof DynaActionForm) {
                b.append(render(((DynaActionForm) v).getMap(), depth + 1));
            } else if (v.getClass().getName().startsWith("com.adventnet.")) {
                // a bean of the application: its readable properties
                Map props = new TreeMap(PropertyUtils.describe(v));
                props.remove("class");
                props.remove("servletWrapper");
                props.remove("multipartRequestHandler");
                b.append(render(props, depth + 1));
            } else {
                b.append(esc(v));
            }
        } catch (Exception e) {
            b.append(esc(v));
        }
        return b.toString();
    }

    static boolean simpleType(Class t) {
        return t == String.class || t == Long.class || t == Integer.class || t == Double.class || t == Boolean.class
            || t == Object.class || t == long.class || t == int.class || t == double.class || t == boolean.class
            || t == java.util.Date.class;
    }
%>
<%
    ActionMapping mapping = (ActionMapping) request.getAttribute(Globals.MAPPING_KEY);
    String path = mapping == null ? "" : mapping.getPath();
%>
<% if (path.equals("/Security")) { %>
<jsp:include page="/jsp/security.jsp"/>
<% } %>
<% if (path.equals("/DataMigration")) { request.setAttribute("pageHandled", Boolean.TRUE); %>
<%-- data migration: the import wizard with toolType=datamigration, which keeps the file's own record ids and the links between them --%>
<p>Data migration: records from another system, with their own ids, which other records of the file name (an account's parent, a contact's account).</p>
<form method="get" action="<%= request.getContextPath() %>/ImportWizard.do">
<input type="hidden" name="toolType" value="datamigration"><input type="hidden" name="step" value="1"><input type="hidden" name="dataScope" value="myData">
<label>Module <select name="module">
<%  // the modules whose records the import builds (ImportDBService.getRowMap) and that have fields
    String[] migrated = {"Leads", "Accounts", "Contacts", "Potentials", "Campaigns", "Cases", "Solutions", "Products", "PriceBooks", "Vendors", "Tasks", "Events"};
    for (int i = 0; i < migrated.length; i++) { %><option><%= migrated[i] %></option><% } %>
</select></label>
<input type="submit" value="Next">
</form>
<% } %>
<% if (Arrays.asList(new String[]{"/EntityFieldCustomize", "/ActivityFieldCustomize", "/DBtoSession", "/EditTCValue", "/PageLayout", "/ReplaceComboValue"}).contains(path)) { %>
<jsp:include page="/jsp/customize.jsp"/>
<% } %>
<% if (path.equals("/ShowMassRecordsWizard") && Arrays.asList(new String[]{"mass_transfer", "mass_delete", "mass_email", "mass_changestatus", "PortalSearchUsers"}).contains(request.getParameter("actiontype"))) { %>
<jsp:include page="/jsp/masswizard.jsp"/>
<% request.removeAttribute("searchFieldSections"); } %>
<% if (path.equals("/ChangeOwner") && request.getAttribute("entityname") != null) {
       // the record's new owner, chosen with the users lookup; the record's parameters go on to /ChangeOwnership
       request.setAttribute("pageHandled", Boolean.TRUE); %>
<form method="post" action="<%= request.getContextPath() %>/ChangeOwnership.do">
<% String[] carried = lookup(PARAMS, "/ChangeOwnership").split(",");
   for (int i = 0; i < carried.length; i++) if (request.getParameter(carried[i]) != null) { %><input type="hidden" name="<%= carried[i] %>" value="<%= esc(request.getParameter(carried[i])) %>">
<% } %>
<p><%= esc(request.getAttribute("entityname")) %>: new owner <input type="text" name="SalesManName" readonly><input type="hidden" name="SalesManId">
<a href="<%= request.getContextPath() %>/Search.do?searchmodule=ownername&amp;fldName=SalesManName&amp;fldId=SalesManId" target="lookup">Choose user</a></p>
<p><label><input type="checkbox" name="notify" value="true"> Tell the new owner by mail</label></p>
<input type="submit" value="Change owner">
</form>
<% } %>
<%
    if (!Boolean.TRUE.equals(request.getAttribute("pageHandled"))) {
        ModuleConfig moduleConfig = (ModuleConfig) request.getAttribute(Globals.MODULE_KEY);
        String ctx = request.getContextPath();

        // What the action left in the request for a person to see.
        Set skip = new HashSet(Arrays.asList(new String[]{"title_key", "title_param_key", "selectedTab", "modulemap",
            "singular_modmap", "tabmodulemap", "pageHandled", "reqTime", "skintype"}));
        List names = new ArrayList();
        for (Enumeration en = request.getAttributeNames(); en.hasMoreElements(); ) {
            String name = (String) en.nextElement();
            if (name.startsWith("org.") || name.startsWith("javax.") || name.startsWith("com.sun.") || name.startsWith("jakarta.")
                    || name.indexOf('.') >= 0 || skip.contains(name)) continue;
            if (mapping != null && name.equals(mapping.getName())) continue;
            if (path.equals("/License") && name.equals("DetailsForm")) continue; // license.jsp shows it
            names.add(name);
        }
        Collections.sort(names);
        HttpSession sess = request.getSession(false);
        Object sessionBean = null;
        if (mapping != null && "session".equals(mapping.getScope()) && mapping.getName() != null && sess != null) {
            sessionBean = sess.getAttribute(mapping.getName());
        }
        if (!names.isEmpty()) {
%><table border="1">
<% for (int i = 0; i < names.size(); i++) { String name = (String) names.get(i); %>
<%  Object shown = request.getAttribute(name);
    // a "message" the action names by its resource key (e.g. the licence update's outcome) is shown as its text
    org.apache.struts.util.MessageResources res = (org.apache.struts.util.MessageResources) request.getAttribute(Globals.MESSAGES_KEY);
    if (res == null) res = (org.apache.struts.util.MessageResources) application.getAttribute(Globals.MESSAGES_KEY);
    Locale loc = sess == null ? null : (Locale) sess.getAttribute(Globals.LOCALE_KEY);
    if (name.equals("message") && shown instanceof String && res != null && res.isPresent(loc, (String) shown)) shown = res.getMessage(loc, (String) shown); %>
<tr><th><%= esc(name) %></th><td><%= render(shown, 0) %></td></tr>
<% } %>
</table>
<%
        }

        if (path.equals("/License")) {
%><jsp:include page="/jsp/license.jsp"/><%
        } else if (!(path.equals("/EntityFieldCustomize") && "Activities".equals(request.getParameter("module")))) {
        // (activities keep no custom fields, so their field page offers no new-field wizard)
        // The form to the next step.
        String next = null;
        if (path.equals("/ShowMassRecordsWizard")) next = lookup(NEXT, path + " " + request.getParameter("actiontype"));
        if (path.equals("/DBtoSession")) next = lookup(NEXT, path + " " + request.getParameter("actionType"));
        if (next == null) next = lookup(NEXT, path);
        if (next == null) next = path;
        ActionConfig nextConfig = moduleConfig == null ? null : moduleConfig.findActionConfig(next);

        // fields: the parameters the next action reads, then its form bean's properties
        LinkedHashMap fields = new LinkedHashMap();
        String ps = lookup(PARAMS, next);
        if (ps != null) {
            String[] p = ps.split(",");
            for (int i = 0; i < p.length; i++) fields.put(p[i], null);
        }
        Object bean = null;
        boolean multipart = false;
        if (nextConfig != null && nextConfig.getName() != null) {
            FormBeanConfig fbc = moduleConfig.findFormBeanConfig(nextConfig.getName());
            bean = request.getAttribute(nextConfig.getName());
            if (bean == null && sess != null) bean = sess.getAttribute(nextConfig.getName());
            if (fbc != null && fbc.getDynamic()) {
                FormPropertyConfig[] props = fbc.findFormPropertyConfigs();
                for (int i = 0; i < props.length; i++) fields.put(props[i].getName(), null);
            } else if (fbc != null) {
                try {
                    PropertyDescriptor[] pds = PropertyUtils.getPropertyDescriptors(Class.forName(fbc.getType()));
                    for (int i = 0; i < pds.length; i++) {
                        if (pds[i].getWriteMethod() == null) continue;
                        Class t = pds[i].getPropertyType();
                        if (t != null && t.getName().equals("org.apache.struts.upload.FormFile")) { fields.put(pds[i].getName(), "file"); multipart = true; continue; }
                        if (t != null && simpleType(t) && !pds[i].getName().equals("servletWrapper")) fields.put(pds[i].getName(), null);
                    }
                } catch (Exception e) { }
            }
            // a form of mapped properties, property(name): the names its bean holds now
            if (bean != null) {
                try {
                    Object m = PropertyUtils.getProperty(bean, "hashMap");
                    if (m instanceof Map) for (Iterator it = ((Map) m).keySet().iterator(); it.hasNext(); ) fields.put("property(" + it.next() + ")", null);
                } catch (Exception e) { }
            }
        }
        // the parameters of this request are carried on
        for (Enumeration en = request.getParameterNames(); en.hasMoreElements(); ) {
            String n = (String) en.nextElement();
            if (path.equals("/ShowMassRecordsWizard") && n.matches("(searchfield|searchfieldtype|searchtext|searchnum|searchdate|textcondition|numcondition|datecondition)[0-9]+")) continue; // the criteria rows stay with the search form
            if (!fields.containsKey(n)) fields.put(n, null);
        }
        fields.remove("method");
        String dispatch = nextConfig == null ? null : nextConfig.getParameter();
%>
<form method="post" action="<%= ctx + next %>.do"<%= multipart ? " enctype=\"multipart/form-data\"" : "" %>>
<table>
<%
        for (Iterator it = fields.keySet().iterator(); it.hasNext(); ) {
            String n = (String) it.next();
            if (path.equals("/ShowMassRecordsWizard") && n.equals("step")) continue; // the contacts chosen for the portal go to its first step, which has no step name
            if ("file".equals(fields.get(n))) {
%><tr><td><label for="f_<%= esc(n) %>"><%= esc(n) %></label></td><td><input type="file" name="<%= esc(n) %>" id="f_<%= esc(n) %>"></td></tr>
<%
                continue;
            }
            if (path.equals("/PortalNewUsers") && request.getAttribute("tableModel") instanceof TableModel && (n.equals("contactIds") || n.equals("emails"))) {
                // the listed contacts without an e-mail address: each one's id with a box for its address
                TableModel m = (TableModel) request.getAttribute("tableModel");
                for (int r = 0; n.equals("contactIds") && r < m.getRowCount(); r++) {
%><tr><td><label for="email<%= r %>"><%= esc(m.getValueAt(r, 1)) %> <%= esc(m.getValueAt(r, 2)) %></label><input type="hidden" name="contactIds" value="<%= esc(m.getValueAt(r, 0)) %>"></td><td><input type="text" name="emails" id="email<%= r %>"></td></tr>
<%
                }
                continue;
            }
            Object value = request.getParameter(n);
            if (value == null && sameAs(next, n) != null) value = request.getParameter(sameAs(next, n));
            if (value == null && lookup(FILLED_FROM, path) != null) {
                Object filled = request.getAttribute(lookup(FILLED_FROM, path));
                if (filled instanceof Map) value = ((Map) filled).get(n);
            }
            if (value == null && bean != null) {
                try {
                    if (n.startsWith("property(")) value = PropertyUtils.getProperty(bean, n);
                    else if (bean instanceof DynaActionForm) value = ((DynaActionForm) bean).get(n);
                    else value = PropertyUtils.getSimpleProperty(bean, n);
                } catch (Exception e) { value = null; }
            }
            if (value == null) {
                Object attr = request.getAttribute(n);
                if (attr instanceof String || attr instanceof Number) value = attr;
            }
            if (value != null && !(value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof StringBuffer || value instanceof java.util.Date)) value = null;
            String[] choices = stepValues(next, n);
            if (choices != null) {
                String chosen = suggestStep(value == null ? null : String.valueOf(value), choices);
%><tr><td><label for="f_<%= esc(n) %>"><%= esc(n) %></label></td><td><select name="<%= esc(n) %>" id="f_<%= esc(n) %>">
<%              for (int i = 0; i < choices.length; i++) { %><option<%= choices[i].equals(chosen) ? " selected" : "" %>><%= esc(choices[i]) %></option>
<%              } %></select></td></tr>
<%
                continue;
            }
            if (n.equals("leadstatus")) {
                // the Lead Status pick list
                List statuses = com.adventnet.crm.common.util.ComboDBService.getAllowedValues("CrmLeadDetails", "STATUS");
%><tr><td><label for="f_<%= esc(n) %>"><%= esc(n) %></label></td><td><select name="<%= esc(n) %>" id="f_<%= esc(n) %>">
<%              for (int i = 0; i < statuses.size(); i++) { %><option<%= statuses.get(i).equals(value) ? " selected" : "" %>><%= esc(statuses.get(i)) %></option>
<%              } %></select></td></tr>
<%
                continue;
            }
            if (TEXTAREAS.contains(n)) {
%><tr><td><label for="f_<%= esc(n) %>"><%= esc(n) %></label></td><td><textarea name="<%= esc(n) %>" id="f_<%= esc(n) %>" rows="8" cols="60"><%= esc(value) %></textarea></td></tr>
<%
                continue;
            }
            String[] values = request.getParameterValues(n);
            if (values != null && values.length > 1) {
                for (int i = 0; i < values.length; i++) {
%><tr><td><%= esc(n) %></td><td><input type="text" name="<%= esc(n) %>" value="<%= esc(values[i]) %>"></td></tr>
<%
                }
                continue;
            }
%><tr><td><label for="f_<%= esc(n) %>"><%= esc(n) %></label></td><td><input type="text" name="<%= esc(n) %>" id="f_<%= esc(n) %>" value="<%= esc(value) %>"><% if (n.equals("SalesManId")) { %> <a href="<%= ctx %>/Search.do?searchmodule=ownername&amp;fldName=SalesManName&amp;fldId=SalesManId" target="lookup">Choose user</a><% } %></td></tr>
<%
        }
%>
</table>
<% if (next.equals("/ChangeStatus") && esc(request.getAttribute("listofids")).length() == 0 && esc(request.getParameter("id")).length() == 0) { %>
<p>No lead is selected: search for the leads first.</p>
<% } else if (next.equals("/PortalNewUsers") && !path.equals("/PortalNewUsers") && esc(request.getAttribute("id")).length() == 0 && esc(request.getParameter("id")).length() == 0) { %>
<p>No contact is found: search for the contacts first.</p>
<% } else if (dispatch != null) { %>
<% if (!next.equals("/FieldType")) { %><input type="submit" name="<%= esc(dispatch) %>" value="<bean:message key="crm.button.previous"/>"><% } %>
<input type="submit" name="<%= esc(dispatch) %>" value="<bean:message key="crm.button.next"/>">
<input type="submit" name="<%= esc(dispatch) %>" value="<bean:message key="crm.button.cancel"/>">
<% } else { %>
<input type="submit" value="Submit">
<% } %>
</form>
<%
        }
    }
%>
