<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-tiles" prefix="tiles" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%-- the page's language: the session's Struts locale (the language the user chose, /Lang.do) --%>
<html:html locale="true">
<head><title>CRM</title>
<%-- the user's skin (CrmFilter's skintype): a stylesheet of that name --%>
<c:if test="${not empty skintype}"><link rel="stylesheet" type="text/css" href="${pageContext.request.contextPath}/css/${skintype}.css"></c:if>
</head>
<body>
<tiles:insert attribute="tabbar"/>
<hr>
<c:if test="${not empty title_key}"><h1><bean:message key="${title_key}" arg0="${title_param_key}"/></h1></c:if>
<html:errors/>
<tiles:insert attribute="body"/>
</body>
</html:html>
