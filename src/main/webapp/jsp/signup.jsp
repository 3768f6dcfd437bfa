<%-- Public sign-up pages of /Security.do (no layout): the forwards SignUp, SimpleSignUp, CustomerLogin and
     ProductHomeLogin show the sign-up form (posting actionName=createAccount with the Details fields the action reads,
     and the typed word of the picture: secureWord, checked against the session's imageWord, which
     /SecureServlet draws); AccountConfirmation (request attribute loginName) says the account is made. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.security.SecureRandom" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<%
    // a new word for the picture on every showing of the form
    String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    SecureRandom random = new SecureRandom();
    StringBuffer word = new StringBuffer();
    for (int i = 0; i < 6; i++) word.append(letters.charAt(random.nextInt(letters.length())));
    session.setAttribute("imageWord", word.toString());
%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="u" value="${requestScope.securityDetails}"/>
<html>
<head><title>Sign up</title></head>
<body>
<c:choose>
  <c:when test="${!empty title_key}"><h1><bean:message key="${title_key}"/></h1></c:when>
  <c:otherwise><h1>Sign up</h1></c:otherwise>
</c:choose>
<html:errors/>

<c:choose>
  <c:when test="${!empty loginName}">
    <p>The account <strong><c:out value="${loginName}"/></strong> has been created.</p>
    <p><a href="${ctx}/jsp/login.jsp">Sign in</a></p>
  </c:when>
  <c:otherwise>
    <c:if test="${param.actionName != 'signUp' && param.actionName != 'SimpleSignUp'}">
      <p>Have an account? <a href="${ctx}/jsp/login.jsp">Sign in</a></p>
    </c:if>
    <form method="post" action="${ctx}/Security.do">
      <input type="hidden" name="actionName" value="createAccount">
      <table>
        <tr><td><label for="j_username">Login name</label></td><td><input type="text" name="j_username" id="j_username" value="<c:out value='${u.j_username}'/>"></td></tr>
        <tr><td><label for="j_password">Password</label></td><td><input type="password" name="j_password" id="j_password"></td></tr>
        <tr><td><label for="firstName">First name</label></td><td><input type="text" name="firstName" id="firstName" value="<c:out value='${u.firstName}'/>"></td></tr>
        <tr><td><label for="lastName">Last name</label></td><td><input type="text" name="lastName" id="lastName" value="<c:out value='${u.lastName}'/>"></td></tr>
        <tr><td><label for="email">E-mail</label></td><td><input type="text" name="email" id="email" value="<c:out value='${u.email}'/>"></td></tr>
        <tr><td><label for="organizationName">Organization</label></td><td><input type="text" name="organizationName" id="organizationName" value="<c:out value='${u.organizationName}'/>"> (empty for a personal account)</td></tr>
        <c:if test="${param.actionName != 'SimpleSignUp'}">
          <tr><td><label for="phone">Phone</label></td><td><input type="text" name="phone" id="phone" value="<c:out value='${u.phone}'/>"></td></tr>
          <tr><td><label for="url">Web site</label></td><td><input type="text" name="url" id="url" value="<c:out value='${u.url}'/>"></td></tr>
          <tr><td><label for="street">Street</label></td><td><input type="text" name="street" id="street" value="<c:out value='${u.street}'/>"></td></tr>
          <tr><td><label for="city">City</label></td><td><input type="text" name="city" id="city" value="<c:out value='${u.city}'/>"></td></tr>
          <tr><td><label for="state">State</label></td><td><input type="text" name="state" id="state" value="<c:out value='${u.state}'/>"></td></tr>
          <tr><td><label for="country">Country</label></td><td><input type="text" name="country" id="country" value="<c:out value='${u.country}'/>"></td></tr>
          <tr><td><label for="zip">Zip</label></td><td><input type="text" name="zip" id="zip" value="<c:out value='${u.zip}'/>"></td></tr>
        </c:if>
        <tr>
          <td><label for="secureWord">Type the word in the picture</label></td>
          <td><img src="<c:url value='/SecureServlet'/>" alt="word to type"><br>
              <input type="text" name="secureWord" id="secureWord"></td>
        </tr>
      </table>
      <input type="submit" value="Sign up">
    </form>
  </c:otherwise>
</c:choose>
</body>
</html>
