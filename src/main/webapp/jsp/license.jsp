<%-- The forms of the licence pages of /License.do, included by page.jsp in place of its generic form.
     Each form posts only what LicenseAction and LicenseUtil read: the request page the requester's details
     (LicenseUtil.getOrgLicenseDetails) with the user and company ids, the users page a user_<id> box a user
     of the organization (ticked: active), the update page the licence file. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.adventnet.crm.security.util.SecurityUtil, com.adventnet.crm.common.util.PersistenceCacheUtil" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%
    String actionType = request.getParameter("actionType");
    if (actionType == null) actionType = (String) request.getAttribute("actionType");
    request.setAttribute("licencePage", actionType == null ? "" : actionType);
    if (actionType != null && actionType.startsWith("LicenseUsers")) {
        request.setAttribute("licenceUsers", SecurityUtil.getAllUsers(PersistenceCacheUtil.getCompanyId(request.getUserPrincipal().getName())));
    }
%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<p>
  <a href="${ctx}/License.do?actionType=LicOrderList">Orders</a> |
  <a href="${ctx}/License.do?actionType=LicenseReqPage">Request users</a> |
  <a href="${ctx}/License.do?actionType=LicenseUsers">Licensed users</a> |
  <a href="${ctx}/License.do?actionType=UpdateRequest">Update the licence</a>
</p>
<c:choose>
<c:when test="${licencePage == 'LicenseReqPage'}">
  <c:set var="d" value="${DetailsForm}"/>
  <form method="post" action="${ctx}/License.do">
    <input type="hidden" name="actionType" value="LicenseRequest">
    <input type="hidden" name="userId" value="<c:out value='${d.userId}'/>">
    <input type="hidden" name="companyId" value="<c:out value='${d.companyId}'/>">
    <input type="hidden" name="loginName" value="<c:out value='${d.loginName}'/>">
    <input type="hidden" name="organizationName" value="<c:out value='${d.organizationName}'/>">
    <table>
      <tr><td><label for="addUsersCount">Additional users</label></td><td><input type="text" name="addUsersCount" id="addUsersCount" value="<c:out value='${d.addUsersCount}'/>"></td></tr>
      <tr><td><label for="paymentMode">Payment mode</label></td><td><input type="text" name="paymentMode" id="paymentMode" value="<c:out value='${d.paymentMode}'/>"></td></tr>
      <tr><td><label for="firstName">First name</label></td><td><input type="text" name="firstName" id="firstName" value="<c:out value='${d.firstName}'/>"></td></tr>
      <tr><td><label for="lastName">Last name</label></td><td><input type="text" name="lastName" id="lastName" value="<c:out value='${d.lastName}'/>"></td></tr>
      <tr><td><label for="email">E-mail</label></td><td><input type="text" name="email" id="email" value="<c:out value='${d.email}'/>"></td></tr>
      <tr><td><label for="phone">Phone</label></td><td><input type="text" name="phone" id="phone" value="<c:out value='${d.phone}'/>"></td></tr>
      <tr><td><label for="mobile">Mobile</label></td><td><input type="text" name="mobile" id="mobile" value="<c:out value='${d.mobile}'/>"></td></tr>
      <tr><td><label for="fax">Fax</label></td><td><input type="text" name="fax" id="fax" value="<c:out value='${d.fax}'/>"></td></tr>
      <tr><td><label for="url">Website</label></td><td><input type="text" name="url" id="url" value="<c:out value='${d.url}'/>"></td></tr>
      <tr><td><label for="street">Billing street</label></td><td><input type="text" name="street" id="street" value="<c:out value='${d.street}'/>"></td></tr>
      <tr><td><label for="city">Billing city</label></td><td><input type="text" name="city" id="city" value="<c:out value='${d.city}'/>"></td></tr>
      <tr><td><label for="state">Billing state</label></td><td><input type="text" name="state" id="state" value="<c:out value='${d.state}'/>"></td></tr>
      <tr><td><label for="country">Billing country</label></td><td><input type="text" name="country" id="country" value="<c:out value='${d.country}'/>"></td></tr>
      <tr><td><label for="zip">Billing zip</label></td><td><input type="text" name="zip" id="zip" value="<c:out value='${d.zip}'/>"></td></tr>
      <tr><td><label for="shipping_street">Shipping street</label></td><td><input type="text" name="shipping_street" id="shipping_street" value="<c:out value='${d.shipping_street}'/>"></td></tr>
      <tr><td><label for="shipping_city">Shipping city</label></td><td><input type="text" name="shipping_city" id="shipping_city" value="<c:out value='${d.shipping_city}'/>"></td></tr>
      <tr><td><label for="shipping_state">Shipping state</label></td><td><input type="text" name="shipping_state" id="shipping_state" value="<c:out value='${d.shipping_state}'/>"></td></tr>
      <tr><td><label for="shipping_country">Shipping country</label></td><td><input type="text" name="shipping_country" id="shipping_country" value="<c:out value='${d.shipping_country}'/>"></td></tr>
      <tr><td><label for="shipping_zipcode">Shipping zip</label></td><td><input type="text" name="shipping_zipcode" id="shipping_zipcode" value="<c:out value='${d.shipping_zipcode}'/>"></td></tr>
    </table>
    <input type="submit" value="Send the request">
  </form>
</c:when>
<c:when test="${not empty licenceUsers && editUsers == 'true'}">
  <form method="post" action="${ctx}/License.do">
    <input type="hidden" name="actionType" value="LicenseUsersUpdate">
    <table border="1">
      <tr><th>Active</th><th>Name</th><th>Login name</th></tr>
      <c:forEach var="u" items="${licenceUsers}">
        <tr><td><input type="checkbox" name="user_${u[1]}" id="user_${u[1]}"<c:if test="${u[4] == 'ACTIVE'}"> checked</c:if>></td>
          <td><label for="user_${u[1]}"><c:out value="${u[0]}"/></label></td><td><c:out value="${u[2]}"/></td></tr>
      </c:forEach>
    </table>
    <input type="submit" value="Save">
  </form>
</c:when>
<c:when test="${not empty licenceUsers}">
  <table border="1">
    <tr><th>Name</th><th>Login name</th><th>Status</th></tr>
    <c:forEach var="u" items="${licenceUsers}">
      <tr><td><c:out value="${u[0]}"/></td><td><c:out value="${u[2]}"/></td><td><c:out value="${u[4]}"/></td></tr>
    </c:forEach>
  </table>
  <p><a href="${ctx}/License.do?actionType=LicenseUsersEdit">Activate or deactivate users</a></p>
</c:when>
<c:when test="${licencePage == 'UpdateRequest'}">
  <form method="post" action="${ctx}/License.do" enctype="multipart/form-data">
    <input type="hidden" name="actionType" value="LicenseUpdating">
    <label for="licenseFile">Licence file</label> <input type="file" name="licenseFile" id="licenseFile">
    <input type="submit" value="Update">
  </form>
</c:when>
<c:when test="${licencePage == 'LicOrderList'}">
  <form method="get" action="${ctx}/License.do">
    <input type="hidden" name="actionType" value="LicenseOrderView">
    <label for="orderId">Order no</label> <input type="text" name="orderId" id="orderId">
    <input type="submit" value="View">
  </form>
</c:when>
<c:when test="${licencePage == 'LicenseOrderView' && not empty DetailsForm}">
  <c:set var="d" value="${DetailsForm}"/>
  <table border="1">
    <tr><td>Organization</td><td><c:out value="${d.organizationName}"/></td></tr>
    <tr><td>Ordered by</td><td><c:out value="${d.fullName}"/> (<c:out value="${d.loginName}"/>)</td></tr>
    <tr><td>Users</td><td><c:out value="${d.addUsersCount}"/></td></tr>
    <tr><td>Payment mode</td><td><c:out value="${d.paymentMode}"/></td></tr>
    <tr><td>Order date</td><td><c:out value="${d.orderDate}"/></td></tr>
    <tr><td>Subscription</td><td><c:out value="${d.subStartDate}"/> to <c:out value="${d.subExpiryDate}"/></td></tr>
  </table>
</c:when>
</c:choose>
