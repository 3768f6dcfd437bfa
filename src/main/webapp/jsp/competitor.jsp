<%-- A competitor of a potential (/potentials/ViewCompetitorInfo: form bean competitorForm with competitorname,
     website, strenghts, weaknesses, potentialName, potentialid) with links to edit and delete it, or its edit
     form (/potentials/EditCompetitor, the potential's id in param id): posts to /potentials/CreateCompetitor.do
     with ActionType=Edit, competitorid, the potential's id and returnAnchor (back to the potential). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="f" value="${competitorForm.map}"/>
<c:set var="editing" value="${requestScope['org.apache.struts.action.mapping.instance'].path == '/potentials/EditCompetitor'}"/>
<c:set var="competitorId" value="${empty param.competitorid ? param.id : param.competitorid}"/>
<c:set var="potentialId" value="${editing ? param.id : f.potentialid}"/>
<c:choose>
  <c:when test="${editing}">
    <form method="post" action="${ctx}/potentials/CreateCompetitor.do">
      <input type="hidden" name="ActionType" value="Edit">
      <input type="hidden" name="competitorid" value="<c:out value="${competitorId}"/>">
      <input type="hidden" name="id" value="<c:out value="${potentialId}"/>">
      <input type="hidden" name="returnAnchor" value="competitors">
      <p><label>Competitor <input type="text" name="competitorname" value="<c:out value="${f.competitorname}"/>"></label></p>
      <p><label>Website <input type="text" name="website" value="<c:out value="${f.website}"/>"></label></p>
      <p><label>Strengths <textarea name="strenghts" rows="3" cols="50"><c:out value="${f.strenghts}"/></textarea></label></p>
      <p><label>Weaknesses <textarea name="weaknesses" rows="3" cols="50"><c:out value="${f.weaknesses}"/></textarea></label></p>
      <input type="submit" value="Save">
    </form>
  </c:when>
  <c:otherwise>
    <table>
      <tr><th>Competitor</th><td><c:out value="${f.competitorname}"/></td></tr>
      <tr><th>Website</th><td><c:out value="${f.website}"/></td></tr>
      <tr><th>Strengths</th><td><c:out value="${f.strenghts}"/></td></tr>
      <tr><th>Weaknesses</th><td><c:out value="${f.weaknesses}"/></td></tr>
      <tr><th>Potential</th><td><c:out value="${f.potentialName}"/></td></tr>
    </table>
    <p><a href="${ctx}/potentials/EditCompetitor.do?competitorid=${competitorId}&id=${potentialId}">Edit</a>
     | <a href="${ctx}/potentials/DeleteCompetitor.do?competitorid=${competitorId}&returnAnchor=competitors">Delete</a></p>
  </c:otherwise>
</c:choose>
<p><a href="${ctx}/ShowEntityInfo.do?module=Potentials&id=${potentialId}">Back to the potential</a></p>
