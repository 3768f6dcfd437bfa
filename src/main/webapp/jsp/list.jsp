<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="listUrl" value="${ctx}/ShowSelectedCustomView.do?module=${module}&cvid=${cvid}"/>
<c:if test="${not empty message}"><p>${message}</p></c:if>
<c:set var="modelName" value="${module}_${cvid}"/>
<form method="get" action="${ctx}/ShowSelectedCustomView.do">
  <input type="hidden" name="module" value="${module}">
  View <select name="cvid">
    <c:forEach var="group" items="${customviewlist}">
      <optgroup label="${group.key}">
      <c:forEach var="cv" items="${group.value}">
        <option value="${cv.value}" <c:if test="${cv.value == cvid}">selected</c:if>>${cv.key}</option>
      </c:forEach>
      </optgroup>
    </c:forEach>
  </select>
  Search <input type="text" name="searchString" value="${param.searchString}">
  <%-- records per page: the first page of that many, kept as the list's range (rangeValue 0) --%>
  Records per page <select name="TO_INDEX">
    <c:forEach var="size" items="10,20,50,100"><option <c:if test="${size == requestScope[modelName].pageLength}">selected</c:if>>${size}</option></c:forEach>
  </select>
  <input type="hidden" name="FROM_INDEX" value="1"><input type="hidden" name="rangeValue" value="0">
  <input type="submit" value="Go">
</form>
<p>
<c:forEach var="letter" items="${alphaHash}">
  <c:choose>
    <c:when test="${letter.value == 'true'}"><a href="${listUrl}&searchletter=${letter.key}">${letter.key}</a></c:when>
    <c:otherwise>${letter.key}</c:otherwise>
  </c:choose>
</c:forEach>
</p>
<%-- a forecast is shown by its own page, not the record page --%>
<c:choose>
  <c:when test="${module == 'Forecasts'}"><c:set var="rowLink" value="/potentials/ViewForecast.do?module=Forecasts&forecastId="/><c:set var="rowId" value="FORECASTID"/></c:when>
  <c:when test="${module == 'Activities'}"><c:set var="rowLink" value="/ShowActivityInfo.do?activityId="/><c:set var="rowId" value=""/></c:when>
  <c:otherwise><c:set var="rowLink" value="/ShowEntityInfo.do?module=${module}&id="/><c:set var="rowId" value=""/></c:otherwise>
</c:choose>
<%-- delete selected: the checked rows' ids go to DeleteFromCV as deleteEntityID "id;id;" --%>
<script type="text/javascript">
function selectedIds(form) {
  var ids = '';
  for (var i = 0; i < form.elements.length; i++) if (form.elements[i].name == 'chk' && form.elements[i].checked) ids += form.elements[i].value + ';';
  form.elements['deleteEntityID'].value = ids;
  return ids != '';
}
</script>
<form method="post" action="${ctx}/DeleteFromCV.do" onsubmit="return selectedIds(this)">
<input type="hidden" name="module" value="${module}"><input type="hidden" name="cvid" value="${cvid}">
<input type="hidden" name="start_index" value="1"><input type="hidden" name="end_index" value="10"><input type="hidden" name="deleteEntityID" value="">
<jsp:include page="model.jsp">
  <jsp:param name="model" value="${modelName}"/>
  <jsp:param name="select" value="chk"/>
  <jsp:param name="link" value="${rowLink}"/>
  <jsp:param name="idColumn" value="${rowId}"/>
  <jsp:param name="navigate" value="/ShowSelectedCustomView.do?module=${module}&cvid=${cvid}&searchString=${param.searchString}&searchletter=${param.searchletter}&rangeValue=0"/>
  <jsp:param name="action" value="/DeleteFromCV.do?module=${module}&cvid=${cvid}&start_index=1&end_index=10&deleteEntityID="/>
  <jsp:param name="actionLabel" value="Delete"/>
</jsp:include>
<p><input type="submit" value="Delete selected"></p>
</form>
<c:choose>
  <%-- tasks and events have their own form and pages --%>
  <c:when test="${module == 'Activities'}"><p><a href="${ctx}/CreateActivity.do?actType=Task">New task</a> | <a href="${ctx}/CreateActivity.do?actType=Event">New event</a>
    | <a href="${ctx}/ViewAllTasks.do">All tasks</a> | <a href="${ctx}/ViewAllEvents.do">All events</a> | <a href="${ctx}/Calendar.do?type=dayview">Calendar</a></p></c:when>
  <c:otherwise><p><a href="${ctx}/CreateEntity.do?module=${module}">New record</a>
    <c:if test="${quickcreate && module != 'Forecasts'}">| <a href="${ctx}/QuickCreate.do?module=${module}&cvid=${cvid}">Quick create</a></c:if></p></c:otherwise>
</c:choose>
<p><a href="${ctx}/CustomView.do?module=${module}">New view</a>
<c:if test="${category != 0}">
  <c:forEach var="group" items="${customviewlist}"><c:forEach var="cv" items="${group.value}"><c:if test="${cv.value == cvid}"><c:set var="cvName" value="${cv.key}"/></c:if></c:forEach></c:forEach>
  | <a href="<c:url value="/EditCustomView.do"><c:param name="module" value="${module}"/><c:param name="cvid" value="${cvid}"/><c:param name="category" value="${category}"/><c:param name="display_cust_view_name" value="${cvName}"/></c:url>">Edit this view</a>
  | <a href="${ctx}/DeleteCustomView.do?module=${module}&cvid=${cvid}">Delete this view</a>
</c:if>
  | <a href="${ctx}/ListAllCustomView.do?module=${module}&category=1">All my views</a>
  | <a href="${ctx}/ViewAllCustomView.do?module=${module}">Choose my default view</a></p>
<c:if test="${not empty cvid}">
<%-- mass actions on this module's records; the new task goes to every record listed on this page --%>
<%
    Object listed = request.getAttribute(String.valueOf(pageContext.getAttribute("modelName")));
    StringBuffer listedIds = new StringBuffer();
    if (listed instanceof javax.swing.table.TableModel) {
        javax.swing.table.TableModel m = (javax.swing.table.TableModel) listed;
        int idCol = -1;
        for (int c = 0; c < m.getColumnCount() && idCol < 0; c++) {
            String name = String.valueOf(m.getColumnName(c)).toUpperCase();
            if (name.endsWith("ID") && !name.endsWith("OWNERID")) idCol = c;
        }
        for (int r = 0; idCol >= 0 && r < m.getRowCount(); r++) listedIds.append(m.getValueAt(r, idCol)).append(';');
    }
    pageContext.setAttribute("listedIds", listedIds.toString());
%>
<p>
  <a href="${ctx}/ShowMassRecordsWizard.do?actiontype=mass_transfer&module=${module}&cvid=${cvid}">Mass transfer</a>
  | <a href="${ctx}/ShowMassRecordsWizard.do?actiontype=mass_delete&module=${module}&cvid=${cvid}">Mass delete</a>
<c:if test="${module == 'Leads' || module == 'Contacts'}">
  | <a href="${ctx}/ShowMassRecordsWizard.do?actiontype=mass_email&module=${module}&cvid=${cvid}">Mass e-mail</a>
</c:if>
<c:if test="${module == 'Leads'}">
  | <a href="${ctx}/ShowMassRecordsWizard.do?actiontype=mass_changestatus&module=${module}&cvid=${cvid}">Mass change status</a>
</c:if>
<c:if test="${not empty listedIds}">
  | <a href="<c:url value="/CreateActivity.do"><c:param name="actType" value="Task"/><c:param name="module" value="${module}"/><c:param name="bulkCreate" value="true"/><c:param name="idlist" value="${listedIds}"/><c:param name="cvid" value="${cvid}"/></c:url>">New task for the records listed</a>
</c:if>
</p>
</c:if>
