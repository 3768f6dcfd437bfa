<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<%-- The title and the errors the action saved are shown by the layout; the messages it saved (saveMessages) here. --%>
<html:messages id="savedMessage" message="true"><p><bean:write name="savedMessage"/></p></html:messages>
<c:if test="${not empty message}"><p>${message}</p></c:if>
<p><a href="${pageContext.request.contextPath}/Home.do">Home</a></p>
