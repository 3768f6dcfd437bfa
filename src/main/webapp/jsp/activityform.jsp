<%-- Task / event form (tiles body of crm.activityform). Shown by /CreateActivity.do and /EditActivity.do
     (request parameter actType = Task | Event), by /MassCreateTask.do (save and new of a mass task) and, as their
     input, by the four actions it posts to when CreateActivityForm.validate refuses the form.
     The layout shows the title and the saved errors. Fields are properties of the form bean createActivityForm, named property(x).
     Creating posts to /CreateTask.do, /CreateEvent.do or, for tasks on several records (bulkIds), /MassCreateTask.do;
     editing posts to /ModifyActivity.do (activType, saveType, property(activityId), property(preEntityId)). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.adventnet.crm.common.util.DateTimeUtils, com.adventnet.crm.common.util.PersistenceCacheUtil" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-bean" prefix="bean" %>
<%
    // The action parses dates with the signed-in user's date pattern.
    String datePattern = "";
    try {
        datePattern = DateTimeUtils.getUserDatePattern(PersistenceCacheUtil.getUserId(request.getUserPrincipal().getName()));
    } catch (Exception e) {
        datePattern = "";
    }
    pageContext.setAttribute("datePattern", datePattern);
%>
<c:set var="path" value="${requestScope['org.apache.struts.action.mapping.instance'].path}"/>
<c:set var="actForm" value="${requestScope.createActivityForm}"/>
<c:set var="actType" value="${param.actType}"/>
<c:if test="${path == '/MassCreateTask'}"><c:set var="actType" value="Task"/></c:if>
<c:if test="${empty actType}"><c:set var="actType" value="Task"/></c:if>
<c:set var="bulkIds" value="${actForm.hashMap.bulkIds}"/>
<c:if test="${empty bulkIds}"><c:set var="bulkIds" value="${requestScope.bulkIds}"/></c:if>
<c:choose>
  <c:when test="${path == '/EditActivity' || path == '/ModifyActivity'}"><c:set var="formAction" value="/ModifyActivity"/></c:when>
  <c:when test="${actType == 'Task' && !empty bulkIds}"><c:set var="formAction" value="/MassCreateTask"/></c:when>
  <c:when test="${actType == 'Event'}"><c:set var="formAction" value="/CreateEvent"/></c:when>
  <c:otherwise><c:set var="formAction" value="/CreateTask"/></c:otherwise>
</c:choose>


<html:form action="${formAction}" method="post">
  <input type="hidden" name="actType" value="<c:out value='${actType}'/>">
  <html:hidden property="property(salesManId)"/>
  <html:hidden property="property(module)"/>
  <html:hidden property="property(actModule)"/>
  <html:hidden property="property(leContModId)"/>
  <html:hidden property="property(modid)"/>
  <c:choose>
    <c:when test="${formAction == '/ModifyActivity'}">
      <input type="hidden" name="activType" value="<c:out value='${actType}'/>">
      <c:if test="${!empty requestScope.selectedcvid}"><input type="hidden" name="selectedcvid" value="<c:out value='${requestScope.selectedcvid}'/>"></c:if>
      <html:hidden property="property(activityId)"/>
      <html:hidden property="property(preEntityId)"/>
    </c:when>
    <c:when test="${formAction == '/MassCreateTask'}">
      <input type="hidden" name="bulkCreate" value="true">
      <input type="hidden" name="property(bulkIds)" value="<c:out value='${bulkIds}'/>">
      <input type="hidden" name="cvid" value="<c:out value='${empty param.cvid ? requestScope.cvid : param.cvid}'/>">
      <input type="hidden" name="display_cust_view_name" value="<c:out value='${empty param.display_cust_view_name ? requestScope.display_cust_view_name : param.display_cust_view_name}'/>">
      <input type="hidden" name="range_value" value="<c:out value='${param.range_value}'/>">
    </c:when>
    <c:otherwise>
      <input type="hidden" name="property(actId)" value="<c:out value='${empty param.id ? actForm.hashMap.actId : param.id}'/>">
      <c:if test="${!empty param.type}">
        <input type="hidden" name="type" value="<c:out value='${param.type}'/>">
        <input type="hidden" name="obtaineddate" value="<c:out value='${param.obtaineddate}'/>">
      </c:if>
    </c:otherwise>
  </c:choose>

  <table>
    <tr>
      <td>Owner</td>
      <td>
        <html:text property="property(assignedto)" readonly="true"/>
        <a href="<c:url value='/Search.do'><c:param name='searchmodule' value='ownername'/><c:param name='fldName' value='property(assignedto)'/><c:param name='fldId' value='property(salesManId)'/></c:url>" target="lookup">Choose owner</a>
      </td>
    </tr>
    <c:if test="${!empty actForm.hashMap.leContModName}">
      <tr><td>Lead / Contact</td><td><c:out value="${actForm.hashMap.leContModName}"/></td></tr>
    </c:if>
    <c:if test="${!empty actForm.hashMap.modname}">
      <tr><td><c:out value="${actForm.hashMap.actModule}"/></td><td><c:out value="${actForm.hashMap.modname}"/></td></tr>
    </c:if>
    <c:if test="${!empty bulkIds}">
      <tr><td>Records</td><td>A task for each selected record (<c:out value="${actForm.hashMap.module}"/>)</td></tr>
    </c:if>
    <tr>
      <td><label for="subject">Subject</label></td>
      <td><html:text property="property(subject)" styleId="subject" size="50"/></td>
    </tr>
    <c:choose>
      <c:when test="${actType == 'Event'}">
        <tr>
          <td><label for="date">Date</label></td>
          <td><html:text property="property(date)" styleId="date"/> (<c:out value="${datePattern}"/>)</td>
        </tr>
        <tr>
          <td><label for="time">Time</label></td>
          <td><html:text property="property(time)" styleId="time"/> (HH:mm)</td>
        </tr>
        <tr>
          <td>Duration</td>
          <td>
            <c:set var="hrs" value="${actForm.hashMap.durationhrs}"/>
            <c:set var="mins" value="${actForm.hashMap.durationmins}"/>
            <input type="text" name="property(durationhrs)" size="3" value="<c:out value='${empty hrs ? 1 : hrs}'/>"> hours
            <input type="text" name="property(durationmins)" size="3" value="<c:out value='${empty mins ? 0 : mins}'/>"> minutes
          </td>
        </tr>
        <tr>
          <td><label for="location">Location</label></td>
          <td><html:text property="property(location)" styleId="location" size="50"/></td>
        </tr>
      </c:when>
      <c:otherwise>
        <tr>
          <td><label for="duedate">Due date</label></td>
          <td><html:text property="property(duedate)" styleId="duedate"/> (<c:out value="${datePattern}"/>)</td>
        </tr>
        <tr>
          <td><label for="status">Status</label></td>
          <td>
            <html:select property="property(status)" styleId="status">
              <html:option value="Not Started">Not Started</html:option>
              <html:option value="Deferred">Deferred</html:option>
              <html:option value="In Progress">In Progress</html:option>
              <html:option value="Completed">Completed</html:option>
              <html:option value="Waiting on someone else">Waiting on someone else</html:option>
            </html:select>
          </td>
        </tr>
        <tr>
          <td><label for="priority">Priority</label></td>
          <td>
            <html:select property="property(priority)" styleId="priority">
              <html:option value="Highest">Highest</html:option>
              <html:option value="High">High</html:option>
              <html:option value="Normal">Normal</html:option>
              <html:option value="Low">Low</html:option>
              <html:option value="Lowest">Lowest</html:option>
            </html:select>
          </td>
        </tr>
      </c:otherwise>
    </c:choose>
    <tr>
      <td><label for="notify">Send notification e-mail</label></td>
      <td><input type="checkbox" name="property(notify)" id="notify" value="true"></td>
    </tr>
    <tr>
      <td><label for="comments">Description</label></td>
      <td><html:textarea property="property(comments)" styleId="comments" rows="5" cols="50"/></td>
    </tr>
  </table>

  <c:choose>
    <c:when test="${formAction == '/ModifyActivity'}">
      <c:if test="${param.statChange == 'Completed'}"><input type="hidden" name="statChange" value="Completed"></c:if>
      <c:if test="${not empty param.viewTransfer}"><input type="hidden" name="viewTransfer" value="<c:out value="${param.viewTransfer}"/>"></c:if>
      <button type="submit" name="saveType" value="save">Save</button>
    </c:when>
    <c:otherwise>
      <input type="submit" value="Save">
      <button type="submit" name="createType" value="saveNew<c:out value='${actType}'/>">Save and New</button>
    </c:otherwise>
  </c:choose>
</html:form>
