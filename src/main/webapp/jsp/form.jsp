<%@ page import="com.adventnet.crm.common.util.CommonDBService, com.adventnet.crm.common.util.ComboDBService" %>
<%@ page import="com.adventnet.crm.common.util.DateTimeUtils, com.adventnet.crm.common.util.PersistenceCacheUtil" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="/WEB-INF/crm.tld" prefix="crm" %>
<%-- The record form of a module, laid out from its CrmSection and CrmField rows by the crm tags;
     the values of an edited or cloned record are in the form bean createEntityForm. --%>
<%
    String module = (String) request.getAttribute("module");
    if (module == null || module.equals("CommonModule")) module = request.getParameter("module");
    String[][] saves = {{"Leads", "/CreateLead.do"}, {"Accounts", "/CreateAccount.do"}, {"Contacts", "/CreateContact.do"},
                        {"Potentials", "/CreatePotential.do"}, {"Campaigns", "/CreateCampaign.do"}};
    String save = "/CreateCommonModule.do";
    for (int i = 0; i < saves.length; i++) if (saves[i][0].equals(module)) save = saves[i][1];
    pageContext.setAttribute("formModule", module);
    pageContext.setAttribute("save", save);
    pageContext.setAttribute("tabId", CommonDBService.getpcId(module));
    // the save parses dates with the signed-in user's date pattern
    pageContext.setAttribute("datePattern", DateTimeUtils.getUserDatePattern(PersistenceCacheUtil.getUserId(request.getUserPrincipal().getName())));
%>
<c:set var="values" value="${createEntityForm.hashMap}"/>
<c:set var="formPath" value="${requestScope['org.apache.struts.action.mapping.instance'].path}"/>
<c:set var="editing" value="${not empty values.id && empty param.cloneId && (formPath == '/Edit' || (formPath == '/FillEntityObject' && param.operation == 'edit'))}"/>
<c:set var="inventory" value="${formModule == 'Quotes' || formModule == 'SalesOrders' || formModule == 'PurchaseOrders' || formModule == 'Invoices'}"/>
<%-- quick create (/QuickCreate): the quick-create fields only, saved through the /QuickCreate... mapping of the save --%>
<c:set var="quick" value="${formPath == '/QuickCreate'}"/>
<c:if test="${quick}"><c:set var="save" value="/Quick${fn:substringAfter(save, '/')}"/></c:if>
<c:url var="fillUrl" value="/FillEntityObject.do"><c:param name="operation" value="${editing ? 'edit' : 'create'}"/></c:url>
<script type="text/javascript">
// a "Fill in from" button needs the record chosen with its lookup: FillEntityObject reads its id
function chosen(form, idField) {
    if (form[idField].value) return true;
    alert('Choose the record with its lookup first.');
    return false;
}
// product lines: the save reads lines 1..totalProductCount (hdnProductId, txtQty, txtListPrice, hdnTotal);
// lines without a product are left out, a line's total is quantity times list price
function productLines(form) {
  var count = form.elements['property(totalProductCount)'];
  if (!count) return true;
  var n = 0;
  for (var i = 1; form.elements['property(hdnProductName' + i + ')']; i++) {
    var names = ['hdnProductName', 'hdnProductId', 'txtQty', 'txtListPrice', 'hdnTotal'];
    var used = form.elements['property(hdnProductName' + i + ')'].value != '' && n == i - 1;
    if (used) {
      n = i;
      var total = form.elements['property(hdnTotal' + i + ')'];
      if (total.value == '') total.value = form.elements['property(txtQty' + i + ')'].value * form.elements['property(txtListPrice' + i + ')'].value;
    }
    for (var j = 0; j < names.length; j++) form.elements['property(' + names[j] + i + ')'].disabled = !used;
  }
  count.value = n;
  return true;
}
// the accounts whose names start with the typed text; choosing one fills in its name and id
function accountNames(field, idName) {
  var list = document.getElementById('accounts:' + field.name);
  field.form.elements[idName].value = '';
  if (field.value == '') { list.innerHTML = ''; return; }
  var req = new XMLHttpRequest();
  req.open('GET', '${pageContext.request.contextPath}/AutoCompleteFetch.do?srchValue=' + encodeURIComponent(field.value));
  req.onload = function() {
    list.innerHTML = req.responseText;
    var items = list.getElementsByTagName('li');
    for (var i = 0; i < items.length; i++) items[i].onclick = function() {
      field.value = this.textContent; field.form.elements[idName].value = this.id; list.innerHTML = '';
    };
  };
  req.send();
}
</script>
<form method="post" action="${pageContext.request.contextPath}${save}" onsubmit="return productLines(this)">
<input type="hidden" name="module" value="${formModule}">
<c:if test="${quick}"><input type="hidden" name="isQuickCreate" value="true"><input type="hidden" name="cvid" value="<c:out value='${param.cvid}'/>"></c:if>
<c:if test="${editing}">
  <input type="hidden" name="ActionType" value="Edit">
  <input type="hidden" name="property(id)" value="${values.id}">
</c:if>
<c:if test="${not empty values.ownerId}"><input type="hidden" name="property(ownerId)" value="${values.ownerId}"></c:if>
<crm:sectionCustomization pcId="${tabId}">
  <c:if test="${!quick}"><h3>${COLUMNNAME}</h3></c:if>
  <crm:sectionFieldCustomization sectionId="${requestScope.SECTIONID}" pcId="${tabId}"/>
  <table>
  <crm:fieldCustomization dataSource="SECTION_DATA" columnCount="2" opType="create">
    <c:if test="${START_ROW}"><tr></c:if>
    <c:choose>
      <c:when test="${EXECUTE_CELL == 'true' && (!quick || ISQUICKCREATE)}">
        <c:set var="name" value="property(${FIELDLABEL})"/>
        <c:set var="value" value="${values[FIELDLABEL]}"/>
        <td><label for="${name}">${FIELDLABEL}</label></td>
        <td>
        <c:choose>
          <%-- the comments already made (CrmComments) are shown, not entered: a new one goes in "Add Comment" --%>
          <c:when test="${TABLENAME == 'CrmComments'}">${values[FIELDLABEL]}</c:when>
          <c:when test="${UITYPE == 26}">
            <%-- potential stage: the save reads "probability:stage" (SalesPowerUtil) --%>
            <select id="${name}" name="${name}">
            <% java.util.Map stages = CommonDBService.getOppStagePropMap();
               for (java.util.Iterator it = stages.keySet().iterator(); it.hasNext(); ) { Object stage = it.next();
                 pageContext.setAttribute("option", stage); pageContext.setAttribute("prob", stages.get(stage)); %>
              <c:set var="stageValue" value="${prob}:${option}"/>
              <option value="${stageValue}" <c:if test="${stageValue == value}">selected</c:if>>${option}</option>
            <% } %>
            </select>
          </c:when>
          <c:when test="${UITYPE == 2}">
            <select id="${name}" name="${name}"><option value=""></option>
            <% java.util.Vector allowed = ComboDBService.getAllowedValues((Long) pageContext.getAttribute("FIELDID"));
               for (int i = 0; allowed != null && i < allowed.size(); i++) { pageContext.setAttribute("option", allowed.get(i)); %>
              <option <c:if test="${option == value}">selected</c:if>>${option}</option>
            <% } %>
            </select>
          </c:when>
          <c:when test="${UITYPE == 3}"><textarea id="${name}" name="${name}">${value}</textarea></c:when>
          <c:when test="${UITYPE == 300}"><input type="checkbox" id="${name}" name="${name}" value="true" <c:if test="${value == true}">checked</c:if>></c:when>
          <c:when test="${UITYPE == 4}">
            <%-- account lookup: the name, and the chosen account's id (blank: found by name or created);
                 typing offers the accounts whose names start so (AutoCompleteFetch) --%>
            <c:set var="idKey" value="actName:${FIELDLABEL}"/>
            <input type="text" id="${name}" name="${name}" value="${value}" autocomplete="off" oninput="accountNames(this, 'property(${idKey})')">
            <input type="hidden" name="property(${idKey})" value="${values[idKey]}">
            <a href="<c:url value='/Search.do'><c:param name='searchmodule' value='Accounts'/><c:param name='fldName' value='${name}'/><c:param name='fldId' value='property(${idKey})'/></c:url>" target="lookup">Choose</a>
            <div id="accounts:${name}"></div>
            <c:if test="${inventory}"><input type="submit" formaction="${fillUrl}&fillUpModule=Accounts" value="Fill in from the account" onclick="return chosen(this.form, 'property(${idKey})')"></c:if>
          </c:when>
          <c:when test="${UITYPE == 55}">${values[FIELDLABEL]}</c:when>
          <c:when test="${fn:endsWith(save, '/CreateCommonModule.do') && (UITYPE == 6 || UITYPE == 7 || UITYPE == 9 || UITYPE == 10 || UITYPE == 12 || UITYPE == 13 || UITYPE == 15)}">
            <%-- lookup of another record: the name, and the chosen record's id under the key the save reads --%>
            <c:set var="lookups" value="${fn:split('6:Products:prodName:,7:Contacts:whoName:,9:Vendors:vendorName:,10:Potentials:potentialName:,12:SalesOrders:salesorder:,13:Contacts:contactName:,15:Quotes:quoteName:', ',')}"/>
            <c:set var="uiPrefix" value="${UITYPE}:"/>
            <c:forEach var="lookup" items="${lookups}"><c:if test="${fn:startsWith(lookup, uiPrefix)}"><c:set var="lookupParts" value="${fn:split(lookup, ':')}"/></c:if></c:forEach>
            <c:set var="idKey" value="${lookupParts[2]}:${FIELDLABEL}"/>
            <input type="text" id="${name}" name="${name}" value="${value}">
            <input type="hidden" name="property(${idKey})" value="${values[idKey]}">
            <a href="<c:url value='/Search.do'><c:param name='searchmodule' value='${lookupParts[1]}'/><c:param name='fldName' value='${name}'/><c:param name='fldId' value='property(${idKey})'/></c:url>" target="lookup">Choose</a>
            <c:if test="${inventory && (UITYPE == 12 || UITYPE == 15)}"><input type="submit" formaction="${fillUrl}&fillUpModule=${lookupParts[1]}" value="Fill in from ${lookupParts[1]}" onclick="return chosen(this.form, 'property(${idKey})')"></c:if>
          </c:when>
          <c:when test="${UITYPE == 50}">
            <%-- product lines: existing lines and three blank ones; a product is chosen by lookup or typed (created on save) --%>
            <c:set var="lineCount" value="${empty values.totalProductCount ? 0 : values.totalProductCount}"/>
            <input type="hidden" name="property(totalProductCount)" value="${lineCount}">
            <table>
            <tr><th>Product</th><th>Quantity</th><th>List price</th><th>Total</th></tr>
            <c:forEach var="n" begin="1" end="${lineCount + 3}">
              <c:set var="pName" value="hdnProductName${n}"/><c:set var="pId" value="hdnProductId${n}"/><c:set var="pQty" value="txtQty${n}"/>
              <c:set var="pPrice" value="txtListPrice${n}"/><c:set var="pTotal" value="hdnTotal${n}"/>
              <tr><td><input type="text" name="property(${pName})" value="${values[pName]}"><input type="hidden" name="property(${pId})" value="${values[pId]}">
                  <a href="<c:url value='/Search.do'><c:param name='searchmodule' value='Products'/><c:param name='fldName' value='property(${pName})'/><c:param name='fldId' value='property(${pId})'/></c:url>" target="lookup">Choose</a></td>
                <td><input type="text" name="property(${pQty})" value="${values[pQty]}" size="5"></td>
                <td><input type="text" name="property(${pPrice})" value="${values[pPrice]}" size="8"></td>
                <td><input type="text" name="property(${pTotal})" value="${values[pTotal]}" size="8"></td></tr>
            </c:forEach>
            </table>
          </c:when>
          <c:when test="${UITYPE == 24}"><input type="text" id="${name}" name="${name}" value="${value}"> (${datePattern})</c:when>
          <c:otherwise><input type="text" id="${name}" name="${name}" value="${value}"></c:otherwise>
        </c:choose>
        </td>
      </c:when>
      <c:when test="${!quick}"><td></td><td></td></c:when>
    </c:choose>
    <c:if test="${END_ROW}"></tr></c:if>
  </crm:fieldCustomization>
  </table>
</crm:sectionCustomization>
<p><input type="submit" value="Save"></p>
</form>
