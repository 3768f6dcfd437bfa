<%-- A note of a record (/ViewNote) with links to edit and delete it, or its edit form (/EditNote, posts
     to /NoteAttach.do with actionType Edit): subject, description, notesid, entityid, module. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="recordUrl" value="${ctx}/ShowEntityInfo.do?module=${module}&id=${entityid}"/>
<c:choose>
  <c:when test="${requestScope['org.apache.struts.action.mapping.instance'].path == '/EditNote'}">
    <form method="post" action="${ctx}/NoteAttach.do">
      <input type="hidden" name="actionType" value="Edit">
      <input type="hidden" name="notesid" value="${notesid}">
      <input type="hidden" name="entityid" value="${entityid}">
      <input type="hidden" name="id" value="${entityid}">
      <input type="hidden" name="module" value="<c:out value="${module}"/>">
      <p><label>Title <input type="text" name="subject" value="<c:out value="${subject}"/>"></label></p>
      <p><label>Note <textarea name="description" rows="5" cols="50"><c:out value="${description}"/></textarea></label></p>
      <input type="submit" value="Save">
    </form>
  </c:when>
  <c:otherwise>
    <h3><c:out value="${subject}"/></h3>
    <p><c:out value="${description}"/></p>
    <p><a href="${ctx}/EditNote.do?notesid=${notesid}&id=${entityid}&module=${module}">Edit</a>
     | <a href="${ctx}/DeleteNote.do?notesid=${notesid}&id=${entityid}&module=${module}&returnAnchor=notes">Delete</a></p>
  </c:otherwise>
</c:choose>
<p><a href="${recordUrl}">Back to the record</a></p>
