<%@ page import="com.adventnet.crm.common.util.CommonDBService" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="/WEB-INF/crm.tld" prefix="crm" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<%-- One record page: the record's fields laid out by the crm tags from CrmField (values in the
     form bean createEntityForm), then its related lists. --%>
<%
    String module = (String) request.getAttribute("module");
    if (module == null) module = request.getParameter("module");
    pageContext.setAttribute("recordModule", module);
    pageContext.setAttribute("tabId", CommonDBService.getpcId(module));
%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="values" value="${createEntityForm.hashMap}"/>
<c:set var="printing" value="${requestScope['org.apache.struts.action.mapping.instance'].path == '/ShowEntityInfo' && param.action == 'print'}"/>
<c:if test="${printing}"><p><a href="javascript:window.print()">Print</a></p></c:if>
<c:if test="${not printing}">
<%-- the record's name (its module's display column), which the change-owner mail names --%>
<% com.adventnet.persistence.DataObject moduleInfo = CommonDBService.getModuleInfo();
   String baseTable = CommonDBService.getBaseTable(moduleInfo, module);
   pageContext.setAttribute("nameLabel", CommonDBService.getFieldLabel(new com.adventnet.ds.query.Column(baseTable, CommonDBService.getDisplayName(moduleInfo, baseTable)))); %>
<p>
  <a href="${ctx}/Edit.do?module=${recordModule}&id=${values.id}">Edit</a> |
  <a href="${ctx}/Clone.do?module=${recordModule}&id=${values.id}">Clone</a> |
  <a href="${ctx}/ShowEntityInfo.do?module=${recordModule}&id=${values.id}&inlineEdit=true">Edit fields here</a> |
  <a href="${ctx}/MassDelete.do?module=${recordModule}&id=${values.id}">Delete</a> |
  <a href="${ctx}/CreateActivity.do?actType=Task&module=${recordModule}&id=${values.id}">New task</a> |
  <a href="${ctx}/CreateActivity.do?actType=Event&module=${recordModule}&id=${values.id}">New event</a> |
  <a href="<c:url value="/ChangeOwner.do"><c:param name="module" value="${recordModule}"/><c:param name="id" value="${values.id}"/><c:param name="target" value="viewentity"/><c:param name="name" value="${values[nameLabel]}"/><c:param name="firstname" value="${values['First Name']}"/><c:param name="lastname" value="${values['Last Name']}"/></c:url>">Change owner</a> |
  <c:if test="${recordModule == 'Leads'}">
  <a href="${ctx}/Convert.do?module=Leads&id=${values.id}">Convert</a> |
  <a href="${ctx}/DuplicateLeads.do?module=Leads&id=${values.id}">Find duplicates</a> |
  <a href="${ctx}/MassChangeStatusLead.do?module=Leads&id=${values.id}&target=viewentity">Change status</a> |
  </c:if>
  <c:if test="${recordModule == 'Products' || recordModule == 'PriceBooks'}">
  <c:set var="relatedModule" value="${recordModule == 'Products' ? 'PriceBooks' : 'Products'}"/>
  <a href="${ctx}/ShowMultiValuesForAdd.do?frommodule=${recordModule}&tomodule=${relatedModule}&moduleid=${values.id}">${recordModule == 'Products' ? 'Add to price books' : 'Add products'}</a> |
  <a href="${ctx}/ShowMultiValuesForAdd.do?frommodule=${recordModule}&tomodule=${relatedModule}&moduleid=${values.id}&EditAll=true">List prices</a> |
  </c:if>
  <c:if test="${recordModule == 'Leads' || recordModule == 'Contacts' || recordModule == 'Potentials' || recordModule == 'Accounts'}">
  <a href="${ctx}/ShowMultiValuesForAdd.do?frommodule=${recordModule}&tomodule=Products&moduleid=${values.id}">Add products</a> |
  </c:if>
  <c:if test="${recordModule == 'Quotes' || recordModule == 'SalesOrders' || recordModule == 'PurchaseOrders' || recordModule == 'Invoices'}">
  <a href="${ctx}/ShowEntityInfo.do?module=${recordModule}&id=${values.id}&action=print">Print</a> |
  </c:if>
  <a href="${ctx}/ShowDetails.do?module=${recordModule}">Back to the list</a>
</p>
</c:if>
<crm:sectionCustomization pcId="${tabId}" showRelatedListSections="true">
  <c:choose>
    <c:when test="${not empty COLUMNNAME && COLUMNNAME != 'Related List Section'}">
      <h3>${COLUMNNAME}</h3>
      <crm:sectionFieldCustomization sectionId="${requestScope.SECTIONID}" pcId="${tabId}"/>
      <table>
      <crm:fieldCustomization dataSource="SECTION_DATA" columnCount="2" opType="presence">
        <c:if test="${START_ROW}"><tr></c:if>
        <%-- inline editing (SaveField) stores the typed text itself: not for owners, read-only fields, lookups of other records, comments --%>
        <c:set var="inlineEditable" value="${pageScope.TABLENAME != 'CrmComments' && (UITYPE == 1 || UITYPE == 2 || UITYPE == 3 || UITYPE == 21 || UITYPE == 24 || UITYPE == 25 || UITYPE == 27
            || UITYPE == 32 || UITYPE == 33 || UITYPE == 34 || UITYPE == 36 || UITYPE == 300 || (UITYPE == 4 && recordModule != 'Accounts'))}"/>
        <c:choose>
          <c:when test="${EXECUTE_CELL == 'true' && UITYPE == 50}"><th>${FIELDLABEL}</th><td>
            <%-- product lines of a quote, order or invoice --%>
            <table border="1"><tr><th>Product</th><th>Quantity</th><th>List price</th><th>Total</th></tr>
            <c:if test="${not empty values.totalProductCount}"><c:forEach var="n" begin="1" end="${values.totalProductCount}">
              <c:set var="pName" value="hdnProductName${n}"/><c:set var="pQty" value="txtQty${n}"/><c:set var="pPrice" value="txtListPrice${n}"/><c:set var="pTotal" value="hdnTotal${n}"/>
              <tr><td><c:out value="${values[pName]}"/></td><td>${values[pQty]}</td><td>${values[pPrice]}</td><td>${values[pTotal]}</td></tr>
            </c:forEach></c:if>
            </table></td></c:when>
          <c:when test="${EXECUTE_CELL == 'true' && UITYPE == 26}"><th>${FIELDLABEL}</th><td><c:out value="${values.Opportunity_Stage}"/></td></c:when>
          <c:when test="${EXECUTE_CELL == 'true' && not empty param.inlineEdit && inlineEditable}"><th>${FIELDLABEL}</th><td>
            <form method="post" action="${ctx}/SaveField.do">
              <input type="hidden" name="module" value="${recordModule}"><input type="hidden" name="moduleid" value="${values.id}">
              <input type="hidden" name="fieldLabel" value="${FIELDLABEL}"><input type="hidden" name="uitype" value="${UITYPE}">
              <input type="hidden" name="tableName" value="${pageScope.TABLENAME}"><input type="hidden" name="columnName" value="${pageScope.COLUMNNAME}">
              <input type="text" name="fieldValue" value="<c:out value="${values[FIELDLABEL]}"/>"> <input type="submit" value="Save">
            </form></td></c:when>
          <c:when test="${EXECUTE_CELL == 'true' && pageScope.TABLENAME == 'CrmComments'}"><th>${FIELDLABEL}</th><td>${values[FIELDLABEL]}</td></c:when>
          <c:when test="${EXECUTE_CELL == 'true'}"><th>${FIELDLABEL}</th><td><c:out value="${values[FIELDLABEL]}"/></td></c:when>
          <c:otherwise><th></th><td></td></c:otherwise>
        </c:choose>
        <c:if test="${END_ROW}"></tr></c:if>
      </crm:fieldCustomization>
      </table>
    </c:when>
  </c:choose>
</crm:sectionCustomization>
<c:if test="${not empty PersonalityList && not printing}">
  <crm:relatedListCustomization key="PersonalityList" pcId="${tabId}">
    <%-- a list the tag builds no model for (a lead's accounts ...) is left out --%>
    <c:if test="${not empty Model_Key}">
    <h3><bean:message key="crm.relatedlist.${NAME}"/></h3>
    <c:set var="relatedListModel" value="${pageScope[Model_Key]}" scope="request"/>
    <%-- the columns the tag chose, each row linked to its record --%>
    <c:set var="columnsKey" value="${Model_Key}_userList"/>
    <c:set var="relatedListColumns" value="${pageScope[columnsKey]}" scope="request"/>
    <% pageContext.setAttribute("listModule", CommonDBService.getModuleName((String) pageContext.getAttribute("NAME"))); %>
    <c:choose>
      <c:when test="${NAME == 'NOTESPERSONALITY'}"><c:set var="rowLink" value="/ViewNote.do?module=${recordModule}&id=${values.id}&notesid="/><c:set var="rowId" value="NOTESID"/></c:when>
      <c:when test="${NAME == 'ACTIVITYPERSONALITY' || NAME == 'ACTIVITYHISTORYPERSONALITY'}"><c:set var="rowLink" value="/ShowActivityInfo.do?activityId="/><c:set var="rowId" value="ACTIVITYID"/></c:when>
      <c:when test="${NAME == 'COMPETITORSPERSONALITY'}"><c:set var="rowLink" value="/potentials/ViewCompetitorInfo.do?competitorid="/><c:set var="rowId" value="COMPETITORID"/></c:when>
      <c:when test="${NAME == 'CONTACTSROLESPERSONALITY'}"><c:set var="rowLink" value="/ShowEntityInfo.do?module=Contacts&id="/><c:set var="rowId" value="CONTACTID"/></c:when>
      <c:when test="${not empty listModule}"><c:set var="rowLink" value="/ShowEntityInfo.do?module=${listModule}&id="/><c:set var="rowId" value="SEID"/></c:when>
      <c:otherwise><c:set var="rowLink" value=""/><c:set var="rowId" value=""/></c:otherwise>
    </c:choose>
    <c:if test="${NAME != 'ATTACHMENTSPERSONALITY'}">
    <jsp:include page="model.jsp"><jsp:param name="model" value="relatedListModel"/><jsp:param name="link" value="${rowLink}"/><jsp:param name="idColumn" value="${rowId}"/><jsp:param name="columns" value="relatedListColumns"/></jsp:include>
    </c:if>
    <c:if test="${NAME == 'NOTESPERSONALITY'}">
      <form method="post" action="${ctx}/NoteAttach.do">
        <input type="hidden" name="module" value="${recordModule}"><input type="hidden" name="id" value="${values.id}"><input type="hidden" name="returnAnchor" value="notes">
        <label>Title <input type="text" name="subject"></label> <label>Note <input type="text" name="description" size="50"></label>
        <input type="submit" value="Add note">
      </form>
    </c:if>
    <c:if test="${NAME == 'ATTACHMENTSPERSONALITY'}">
      <jsp:include page="attachments.jsp"><jsp:param name="module" value="${recordModule}"/><jsp:param name="id" value="${values.id}"/></jsp:include>
      <form method="post" action="${ctx}/FileAttach.do" enctype="multipart/form-data">
        <input type="hidden" name="module" value="${recordModule}"><input type="hidden" name="id" value="${values.id}"><input type="hidden" name="returnAnchor" value="attachments">
        <input type="file" name="theFile"> <input type="submit" value="Attach file">
      </form>
    </c:if>
    <c:if test="${NAME == 'CONTACTSROLESPERSONALITY'}"><p><a href="${ctx}/potentials/ContactsRolesMapping.do?id=${values.id}">Edit contact roles</a></p></c:if>
    <c:if test="${NAME == 'COMPETITORSPERSONALITY'}">
      <form method="post" action="${ctx}/potentials/CreateCompetitor.do">
        <input type="hidden" name="id" value="${values.id}">
        <label>Competitor <input type="text" name="competitorname"></label> <label>Website <input type="text" name="website"></label>
        <label>Strengths <input type="text" name="strenghts"></label> <label>Weaknesses <input type="text" name="weaknesses"></label>
        <input type="submit" value="Add competitor">
      </form>
    </c:if>
    </c:if>
  </crm:relatedListCustomization>
</c:if>
