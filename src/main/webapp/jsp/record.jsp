<%@ page import="com.adventnet.crm.common.util.CommonDBService" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="/WEB-INF/crm.tld" prefix="crm" %>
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
<p>
  <a href="${ctx}/Edit.do?module=${recordModule}&id=${values.id}">Edit</a> |
  <a href="${ctx}/Clone.do?module=${recordModule}&id=${values.id}">Clone</a> |
  <a href="${ctx}/ShowDetails.do?module=${recordModule}">Back to the list</a>
</p>
<crm:sectionCustomization pcId="${tabId}" showRelatedListSections="true">
  <c:choose>
    <c:when test="${not empty COLUMNNAME && COLUMNNAME != 'Related List Section'}">
      <h3>${COLUMNNAME}</h3>
      <crm:sectionFieldCustomization sectionId="${requestScope.SECTIONID}" pcId="${tabId}"/>
      <table>
      <crm:fieldCustomization dataSource="SECTION_DATA" columnCount="2" opType="presence">
        <c:if test="${START_ROW}"><tr></c:if>
        <c:choose>
          <c:when test="${EXECUTE_CELL == 'true' && UITYPE == 26}"><th>${FIELDLABEL}</th><td><c:out value="${values.Opportunity_Stage}"/></td></c:when>
          <c:when test="${EXECUTE_CELL == 'true'}"><th>${FIELDLABEL}</th><td><c:out value="${values[FIELDLABEL]}"/></td></c:when>
          <c:otherwise><th></th><td></td></c:otherwise>
        </c:choose>
        <c:if test="${END_ROW}"></tr></c:if>
      </crm:fieldCustomization>
      </table>
    </c:when>
  </c:choose>
</crm:sectionCustomization>
<c:if test="${not empty PersonalityList}">
  <crm:relatedListCustomization key="PersonalityList" pcId="${tabId}">
    <h3>${NAME}</h3>
    <c:set var="relatedListModel" value="${pageScope[Model_Key]}" scope="request"/>
    <jsp:include page="model.jsp"><jsp:param name="model" value="relatedListModel"/></jsp:include>
    <c:if test="${NAME == 'COMPETITORSPERSONALITY'}">
      <form method="post" action="${ctx}/potentials/CreateCompetitor.do">
        <input type="hidden" name="id" value="${values.id}">
        <label>Competitor <input type="text" name="competitorname"></label> <label>Website <input type="text" name="website"></label>
        <label>Strengths <input type="text" name="strenghts"></label> <label>Weaknesses <input type="text" name="weaknesses"></label>
        <input type="submit" value="Add competitor">
      </form>
    </c:if>
  </crm:relatedListCustomization>
</c:if>
