<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html>
<head><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<c:if test="${error == '1' || param.error == '1'}"><p><strong>Wrong login name or password.</strong></p></c:if>
<form method="post" action="${pageContext.request.contextPath}/zohologin">
  <p><label>Login name <input type="text" name="j_username"></label></p>
  <p><label>Password <input type="password" name="j_password"></label></p>
  <p><input type="submit" value="Sign in"></p>
</form>
<p><a href="${pageContext.request.contextPath}/jsp/forgotpass.jsp">Forgot password</a></p>
<p>No account yet? <a href="${pageContext.request.contextPath}/Security.do?actionName=signUp">Sign up</a></p>
</body>
</html>
