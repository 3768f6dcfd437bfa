<%-- Forgotten password (public, no layout). The form posts j_username, j_question and j_answer to
     /ForgotPasswordServlet, which forwards back here with request attributes user_id, NAME and PASSWORD
     (the new password) when the answer is right, or ERROR. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<html>
<head><title>Forgot password</title></head>
<body>
<h1>Forgot password</h1>
<c:choose>
  <c:when test="${!empty requestScope.user_id}">
    <p>Dear <c:out value="${requestScope.NAME}"/>, your new password is <strong><c:out value="${requestScope.PASSWORD}"/></strong></p>
    <p><a href="${ctx}/jsp/login.jsp">Sign in</a></p>
  </c:when>
  <c:otherwise>
    <c:if test="${!empty requestScope.ERROR}"><p><strong><c:out value="${requestScope.ERROR}"/></strong></p></c:if>
    <form method="post" action="${ctx}/ForgotPasswordServlet">
      <table>
        <tr><td><label for="j_username">Login name</label></td><td><input type="text" name="j_username" id="j_username" value="<c:out value='${param.j_username}'/>"></td></tr>
        <tr>
          <td><label for="j_question">Question</label></td>
          <td><select name="j_question" id="j_question"><option>What is your pet name?</option></select></td>
        </tr>
        <tr><td><label for="j_answer">Answer</label></td><td><input type="text" name="j_answer" id="j_answer"></td></tr>
      </table>
      <input type="submit" value="Get a new password">
    </form>
    <p><a href="${ctx}/jsp/login.jsp">Sign in</a></p>
  </c:otherwise>
</c:choose>
</body>
</html>
