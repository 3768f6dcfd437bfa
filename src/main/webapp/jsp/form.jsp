<%@ page import="com.adventnet.crm.common.util.CommonDBService, com.adventnet.crm.common.util.ComboDBService" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="/WEB-INF/crm.tld" prefix="crm" %>
<%-- The record form of a module, laid out from its CrmSection and CrmField rows by the crm tags;
     the values of an edited or cloned record are in the form bean createEntityForm. --%>
<%
    String module = (String) request.getAttribute("module");
    if (module == null || module.equals("CommonModule")) module = request.getParameter("module");
    String[][] saves = {{"Leads", "/CreateLead.do"}, {"Accounts", "/CreateAccount.do"}, {"Contacts", "/CreateContact.do"},
                        {"Potentials", "/CreatePotential.do"}, {"Campaigns", "/CreateCampaign.do"}};
    String save = "/CreateCommonModule.do";
    for (int i = 0; i < saves.length; i++) if (saves[i][0].equals(module)) save = saves[i][1];
    pageContext.setAttribute("formModule", module);
    pageContext.setAttribute("save", save);
    pageContext.setAttribute("tabId", CommonDBService.getpcId(module));
%>
<c:set var="values" value="${createEntityForm.hashMap}"/>
<c:set var="editing" value="${not empty values.id && empty param.cloneId && requestScope['org.apache.struts.action.mapping.instance'].path == '/Edit'}"/>
<form method="post" action="${pageContext.request.contextPath}${save}">
<input type="hidden" name="module" value="${formModule}">
<c:if test="${editing}">
  <input type="hidden" name="ActionType" value="Edit">
  <input type="hidden" name="property(id)" value="${values.id}">
</c:if>
<c:if test="${not empty values.ownerId}"><input type="hidden" name="property(ownerId)" value="${values.ownerId}"></c:if>
<crm:sectionCustomization pcId="${tabId}">
  <h3>${COLUMNNAME}</h3>
  <crm:sectionFieldCustomization sectionId="${requestScope.SECTIONID}" pcId="${tabId}"/>
  <table>
  <crm:fieldCustomization dataSource="SECTION_DATA" columnCount="2" opType="create">
    <c:if test="${START_ROW}"><tr></c:if>
    <c:choose>
      <c:when test="${EXECUTE_CELL == 'true'}">
        <c:set var="name" value="property(${FIELDLABEL})"/>
        <c:set var="value" value="${values[FIELDLABEL]}"/>
        <td><label for="${name}">${FIELDLABEL}</label></td>
        <td>
        <c:choose>
          <c:when test="${UITYPE == 26}">
            <%-- potential stage: the save reads "probability:stage" (SalesPowerUtil) --%>
            <select id="${name}" name="${name}">
            <% java.util.Map stages = CommonDBService.getOppStagePropMap();
               for (java.util.Iterator it = stages.keySet().iterator(); it.hasNext(); ) { Object stage = it.next();
                 pageContext.setAttribute("option", stage); pageContext.setAttribute("prob", stages.get(stage)); %>
              <c:set var="stageValue" value="${prob}:${option}"/>
              <option value="${stageValue}" <c:if test="${stageValue == value}">selected</c:if>>${option}</option>
            <% } %>
            </select>
          </c:when>
          <c:when test="${UITYPE == 2}">
            <select id="${name}" name="${name}"><option value=""></option>
            <% java.util.Vector allowed = ComboDBService.getAllowedValues((Long) pageContext.getAttribute("FIELDID"));
               for (int i = 0; allowed != null && i < allowed.size(); i++) { pageContext.setAttribute("option", allowed.get(i)); %>
              <option <c:if test="${option == value}">selected</c:if>>${option}</option>
            <% } %>
            </select>
          </c:when>
          <c:when test="${UITYPE == 3}"><textarea id="${name}" name="${name}">${value}</textarea></c:when>
          <c:when test="${UITYPE == 300}"><input type="checkbox" id="${name}" name="${name}" value="true" <c:if test="${value == true}">checked</c:if>></c:when>
          <c:when test="${UITYPE == 4}">
            <%-- account lookup: the name, and the chosen account's id (blank: found by name or created) --%>
            <c:set var="idKey" value="actName:${FIELDLABEL}"/>
            <input type="text" id="${name}" name="${name}" value="${value}">
            <input type="hidden" name="property(${idKey})" value="${values[idKey]}">
          </c:when>
          <c:when test="${UITYPE == 55}">${values[FIELDLABEL]}</c:when>
          <c:otherwise><input type="text" id="${name}" name="${name}" value="${value}"></c:otherwise>
        </c:choose>
        </td>
      </c:when>
      <c:otherwise><td></td><td></td></c:otherwise>
    </c:choose>
    <c:if test="${END_ROW}"></tr></c:if>
  </crm:fieldCustomization>
  </table>
</crm:sectionCustomization>
<p><input type="submit" value="Save"></p>
</form>
