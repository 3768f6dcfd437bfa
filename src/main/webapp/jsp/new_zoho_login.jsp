<%-- "Tell a friend" page (no layout): the form posts toAddress (addresses separated by commas or spaces),
     fromAddress and message to /SendEmailServlet, which forwards back here with request attribute
     SENT_MESSAGE_CONFIRMATION. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<html>
<head><title>Tell a friend</title></head>
<body>
<h1>Tell a friend</h1>
<c:if test="${!empty requestScope.SENT_MESSAGE_CONFIRMATION}"><p><strong><c:out value="${requestScope.SENT_MESSAGE_CONFIRMATION}"/></strong></p></c:if>
<form method="post" action="${ctx}/SendEmailServlet">
  <table>
    <tr><td><label for="toAddress">To (e-mail addresses)</label></td><td><input type="text" name="toAddress" id="toAddress" size="50"></td></tr>
    <tr><td><label for="fromAddress">From (your e-mail address)</label></td><td><input type="text" name="fromAddress" id="fromAddress" size="50" value="<c:out value='${param.fromAddress}'/>"></td></tr>
    <tr><td><label for="message">Message</label></td><td><textarea name="message" id="message" rows="6" cols="50"></textarea></td></tr>
  </table>
  <input type="submit" value="Send">
</form>
<p><a href="${ctx}/Home.do">Home</a></p>
</body>
</html>
