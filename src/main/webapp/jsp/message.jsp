<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%-- The title and the errors the action saved are shown by the layout. --%>
<c:if test="${not empty message}"><p>${message}</p></c:if>
<p><a href="${pageContext.request.contextPath}/Home.do">Home</a></p>
