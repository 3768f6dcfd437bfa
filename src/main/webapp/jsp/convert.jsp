<%-- Lead conversion. /Convert and /CheckMappingContacts: the lead (LeadProperties) and a form; when
     accounts of the lead's company exist (MatchingAccounts, id -> name) one is chosen first
     (/CheckMappingContacts.do, selectiontype MatchingAccountsFound), then, for an existing account,
     one of its contacts of the lead's name (MatchingContacts, contactselectiontype MatchingContactsFound);
     the last step posts to /ConvertLead.do with the potential to create (oppName, closedate, oppStage,
     probability; NoPotential to create none). /ConvertLead: the result, id = the account. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="path" value="${requestScope['org.apache.struts.action.mapping.instance'].path}"/>
<c:set var="lead" value="${LeadProperties}"/>
<c:choose>
  <c:when test="${path == '/ConvertLead'}">
    <p>The lead <c:out value="${lead['First Name']} ${lead['Last Name']}"/> is converted.
    <a href="${ctx}/ShowEntityInfo.do?module=Accounts&id=${id}">Show the account</a></p>
  </c:when>
  <c:otherwise>
    <p>Lead: <c:out value="${lead['First Name']} ${lead['Last Name']}"/>, <c:out value="${lead['Company']}"/></p>
    <c:set var="chooseAccount" value="${path == '/Convert' && not empty MatchingAccounts}"/>
    <form method="post" action="${ctx}${chooseAccount ? '/CheckMappingContacts.do' : '/ConvertLead.do'}">
      <input type="hidden" name="leadid" value="${not empty param.leadid ? param.leadid : param.id}">
      <input type="hidden" name="SalesManId" value="${not empty param.SalesManId ? param.SalesManId : lead.leadownerid}">
      <c:choose>
        <c:when test="${chooseAccount}">
          <input type="hidden" name="selectiontype" value="MatchingAccountsFound">
          <p>Accounts of this company:</p>
          <c:forEach var="account" items="${MatchingAccounts}">
            <label><input type="radio" name="accountname" value="${account.key}"> <c:out value="${account.value}"/></label><br>
          </c:forEach>
          <label><input type="radio" name="accountname" value="Create New Account" checked> Create a new account</label>
        </c:when>
        <c:otherwise>
          <c:if test="${not empty param.selectiontype}">
            <input type="hidden" name="selectiontype" value="<c:out value="${param.selectiontype}"/>">
            <input type="hidden" name="accountname" value="<c:out value="${param.accountname}"/>">
          </c:if>
          <c:if test="${not empty MatchingContacts}">
            <input type="hidden" name="contactselectiontype" value="MatchingContactsFound">
            <p>Contacts of this account with the lead's name:</p>
            <c:forEach var="contact" items="${MatchingContacts}">
              <label><input type="radio" name="contactname" value="${contact.key}"> <c:out value="${contact.value}"/></label><br>
            </c:forEach>
            <label><input type="radio" name="contactname" value="Create New Contact" checked> Create a new contact</label>
          </c:if>
          <p>Potential: <label>Name <input type="text" name="oppName" value="<c:out value="${lead['Company']}"/>"></label>
            <label>Closing date <input type="text" name="closedate"></label>
            <label>Stage <input type="text" name="oppStage" value="Qualification"></label>
            <label>Probability <input type="text" name="probability" value="10"></label></p>
          <p><label><input type="checkbox" name="NoPotential" value="NoPotential"> Do not create a potential</label></p>
        </c:otherwise>
      </c:choose>
      <input type="submit" value="${chooseAccount ? 'Next' : 'Convert'}">
    </form>
  </c:otherwise>
</c:choose>
