<%-- Users, roles, organization and password pages of /Security.do, included by page.jsp.
     Which page is shown follows the request parameter actionName and whether the action saved errors,
     the same way SecurityAction chooses its forward. The action leaves several pages to read their own data
     (the users list, a user, a role, the organization), which is done here through SecurityUtil.
     Every form posts to /Security.do with the actionName and the fields the action reads (form bean securityDetails). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*, com.adventnet.crm.security.util.SecurityUtil, com.adventnet.crm.security.util.Details, com.adventnet.crm.common.util.PersistenceCacheUtil,
                 com.adventnet.crm.common.util.CommonDBService, com.adventnet.ds.query.*, com.adventnet.persistence.DataObject, com.adventnet.persistence.Row" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%
    String a = request.getParameter("actionName");
    if (a == null) a = "";
    boolean errs = request.getAttribute(org.apache.struts.Globals.ERROR_KEY) != null;
    String login = request.getUserPrincipal().getName();
    Long orgId = PersistenceCacheUtil.getCompanyId(login);
    Details form = (Details) request.getAttribute("securityDetails");
    String show = "other";
    Long userId = null;
    Long roleId = null;

    if (a.equals("viewAllUsers") || a.equals("deleteUser")) {
        show = "users";
    } else if (a.equals("newUser")) {
        show = request.getAttribute("licenseMessage") != null ? "licence" : "userForm";
    } else if (a.equals("editUser")) {
        show = "userForm";
    } else if (a.equals("upgradeUser")) {
        show = "upgradeForm";
    } else if (a.equals("createUser") || a.equals("upgrade2Org")) {
        if (errs && request.getAttribute("roles") == null) {
            show = "users";
        } else if (errs) {
            show = a.equals("createUser") ? "userForm" : "upgradeForm";
        } else {
            // the action keeps the new user's id to itself: find the user by login name
            String name = form == null ? null : form.getJ_username();
            List all = SecurityUtil.getAllUsers(a.equals("createUser") ? orgId : null);
            for (Iterator it = all.iterator(); it.hasNext(); ) {
                Object[] u = (Object[]) it.next();
                if (name != null && name.trim().equalsIgnoreCase(String.valueOf(u[2]))) userId = (Long) u[1];
            }
            show = userId != null ? "user" : (a.equals("createUser") ? "userForm" : "upgradeForm");
        }
    } else if (a.equals("updateUser")) {
        if (request.getAttribute("licenseMessage") != null) show = "licence";
        else if (errs && request.getAttribute("user") != null) show = "userForm";
        else { show = "user"; userId = form.getUserId(); }
    } else if (a.equals("viewUser")) {
        show = "user";
        userId = Long.valueOf(request.getParameter("userId"));
    } else if (a.equals("viewAllRoles") || a.equals("deleteRole")) {
        show = "roles";
    } else if (a.equals("newRole")) {
        show = "roleForm";
    } else if (a.equals("createNewRole")) {
        if (errs) {
            show = "roleForm";
        } else {
            // find the new role by its display name
            String name = request.getParameter("roleName").trim();
            for (Iterator it = SecurityUtil.getAllRoles().iterator(); it.hasNext(); ) {
                Object[] r = (Object[]) it.next();
                if (name.equalsIgnoreCase(String.valueOf(r[0]))) roleId = (Long) r[1];
            }
            show = "role";
        }
    } else if (a.equals("viewRole") || a.equals("updateRole")) {
        show = "role";
        roleId = Long.valueOf(request.getParameter("roleId"));
    } else if (a.equals("editRole")) {
        if (errs) {
            show = "roles";
        } else {
            show = "roleEdit";
            roleId = Long.valueOf(request.getParameter("roleId"));
        }
    } else if (a.equals("changePassword")) {
        show = "password";
    } else if (a.equals("updatePassword")) {
        show = errs ? "password" : "passwordChanged";
    } else if (a.equals("resetPassword")) {
        show = "resetDone";
    } else if (a.equals("viewOrg")) {
        show = "org";
    } else if (a.equals("editOrg")) {
        show = "orgForm";
    } else if (a.equals("updateOrg")) {
        show = errs ? "orgForm" : "org";
    } else if (a.equals("viewFieldRoles")) {
        show = "fieldRoles";
    } else if (a.equals("viewModules")) {
        show = "fieldModules";
    } else if (a.equals("viewFields")) {
        show = "fields";
    }

    if (show.equals("fieldRoles")) {
        request.setAttribute("roles", SecurityUtil.getAllRoles());
    }
    if (show.equals("fieldModules")) {
        request.setAttribute("fieldModules", CommonDBService.getModuleHashMap()[0]);
    }
    if (show.equals("fields")) {
        // the role's access to the module's fields, as the "view" action reads and saves them
        SelectQuery sq = new SelectQueryImpl(new Table("CrmRoleFieldRel"));
        sq.addSelectColumn(new Column(null, "*"));
        sq.addJoin(new Join("CrmRoleFieldRel", "CrmTab", new String[]{"TABID"}, new String[]{"TABID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("CrmRoleFieldRel", "CrmField", new String[]{"FIELDID"}, new String[]{"FIELDID"}, Join.INNER_JOIN));
        Criteria cr = new Criteria(new Column("CrmRoleFieldRel", "ROLEID"), request.getParameter("roleId"), Criteria.EQUAL);
        cr = cr.and(new Criteria(new Column("CrmTab", "NAME"), request.getParameter("module"), Criteria.EQUAL));
        sq.setCriteria(cr);
        DataObject rel = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        List fields = new ArrayList();
        for (Iterator it = rel.getRows("CrmRoleFieldRel"); it.hasNext(); ) {
            Row r = (Row) it.next();
            Row f = rel.getRow("CrmField", new Criteria(new Column("CrmField", "FIELDID"), r.get("FIELDID"), Criteria.EQUAL));
            // {label, access, always (a mandatory field, PRESENCE 2)}
            fields.add(new Object[]{f.get("FIELDLABEL"), r.get("ACCESS"), Boolean.valueOf(Long.valueOf(2).equals(f.get("PRESENCE")) || Integer.valueOf(2).equals(f.get("PRESENCE")))});
        }
        request.setAttribute("roleFields", fields);
    }

    if (show.equals("users")) {
        request.setAttribute("usersList", SecurityUtil.getAllUsers(orgId));
    }
    if (show.equals("user") && userId != null) {
        request.setAttribute("shownUser", SecurityUtil.getUser(userId));
    }
    if (show.equals("userForm")) {
        Object u = request.getAttribute("user");
        request.setAttribute("formUser", u != null ? u : form);
    }
    if (show.equals("upgradeForm")) {
        request.setAttribute("formUser", form);
        request.setAttribute("currentUserId", PersistenceCacheUtil.getUserId(login));
    }
    if ((show.equals("users") || show.equals("userForm") || show.equals("upgradeForm") || show.equals("roles") || show.equals("roleForm"))
            && request.getAttribute("roles") == null) {
        request.setAttribute("roles", SecurityUtil.getAllRoles());
    }
    if ((show.equals("role") || show.equals("roleEdit")) && roleId != null) {
        Object[] info = SecurityUtil.getRoleInfo(roleId);
        request.setAttribute("shownRole", info);
        request.setAttribute("shownRoleId", roleId);
        request.setAttribute("shownRoleCustom", Boolean.valueOf(info != null && String.valueOf(info[2]).startsWith("Crm_Custom")));
        List perms = new ArrayList();
        Long dataLevelId = null, commonId = null;
        boolean ownOnly = false;
        for (Iterator it = SecurityUtil.getRole(roleId).entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            Object[] p = (Object[]) e.getValue();
            if ("Crm_Implied_Data_Level_Permissions".equals(p[0])) { dataLevelId = (Long) e.getKey(); ownOnly = Boolean.TRUE.equals(p[2]); continue; }
            if ("Crm_Implied_Common_Permissions".equals(p[0])) commonId = (Long) e.getKey();
            // {role id, name without the prefix, granted}
            perms.add(new Object[]{e.getKey(), String.valueOf(p[0]).substring("Crm_Implied_".length()).replace('_', ' '), p[2]});
        }
        request.setAttribute("rolePerms", perms);
        request.setAttribute("dataLevelId", dataLevelId);
        request.setAttribute("commonId", commonId);
        request.setAttribute("ownOnly", Boolean.valueOf(ownOnly));
    }
    if ((show.equals("org") || show.equals("orgForm")) && request.getAttribute("orgDetails") == null) {
        Long oid = orgId;
        if (oid == null) {
            Details me = SecurityUtil.getUser(PersistenceCacheUtil.getUserId(login));
            oid = me.getCompanyId();
        }
        if (oid != null) request.setAttribute("orgDetails", SecurityUtil.getOrganization(oid));
    }
    pageContext.setAttribute("show", show);
    // page.jsp shows its generic step page for the other actions (field permissions)
    request.setAttribute("pageHandled", Boolean.valueOf(!show.equals("other")));
%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:if test="${show != 'other'}"><p>
  <a href="${ctx}/Security.do?actionName=viewAllUsers">Users</a> |
  <a href="${ctx}/Security.do?actionName=viewAllRoles">Roles</a> |
  <a href="${ctx}/Security.do?actionName=viewOrg">Organization</a> |
  <a href="${ctx}/Security.do?actionName=viewFieldRoles">Field permissions</a> |
  <a href="${ctx}/Security.do?actionName=changePassword">Change password</a>
</p></c:if>

<c:choose>

<%-- list of users; reset passwords of the ticked users --%>
<c:when test="${show == 'users'}">
  <p><a href="${ctx}/Security.do?actionName=newUser">New user</a></p>
  <form method="post" action="${ctx}/Security.do">
    <input type="hidden" name="actionName" value="resetPassword">
    <table border="1">
      <tr><th>Reset password</th><th>Name</th><th>Login name</th><th>E-mail</th><th>Status</th></tr>
      <c:forEach var="u" items="${usersList}">
        <tr>
          <td><input type="checkbox" name="user_${u[1]}" value="on"></td>
          <td><a href="${ctx}/Security.do?actionName=viewUser&amp;userId=${u[1]}"><c:out value="${u[0]}"/></a></td>
          <td><c:out value="${u[2]}"/></td>
          <td><c:out value="${u[3]}"/></td>
          <td><c:out value="${u[4]}"/></td>
        </tr>
      </c:forEach>
    </table>
    <input type="submit" value="Reset passwords of the ticked users">
  </form>
</c:when>

<%-- one user --%>
<c:when test="${show == 'user'}">
  <c:set var="u" value="${shownUser}"/>
  <c:choose>
    <c:when test="${empty u}"><p>No such user.</p></c:when>
    <c:otherwise>
      <table>
        <tr><td>Name</td><td><c:out value="${u.fullName}"/></td></tr>
        <tr><td>Login name</td><td><c:out value="${u.loginName}"/></td></tr>
        <tr><td>E-mail</td><td><c:out value="${u.email}"/></td></tr>
        <tr><td>Role</td><td><c:out value="${u.roleName}"/></td></tr>
        <tr><td>Status</td><td><c:out value="${u.status}"/></td></tr>
        <tr><td>Organization</td><td><c:out value="${u.organizationName}"/></td></tr>
        <tr><td>Phone</td><td><c:out value="${u.phone}"/></td></tr>
        <tr><td>Mobile</td><td><c:out value="${u.mobile}"/></td></tr>
        <tr><td>Fax</td><td><c:out value="${u.fax}"/></td></tr>
        <tr><td>Street</td><td><c:out value="${u.street}"/></td></tr>
        <tr><td>City</td><td><c:out value="${u.city}"/></td></tr>
        <tr><td>State</td><td><c:out value="${u.state}"/></td></tr>
        <tr><td>Country</td><td><c:out value="${u.country}"/></td></tr>
        <tr><td>Zip</td><td><c:out value="${u.zip}"/></td></tr>
      </table>
      <p><a href="${ctx}/Security.do?actionName=editUser&amp;userId=${u.userId}">Edit</a></p>
      <form method="post" action="${ctx}/Security.do">
        <input type="hidden" name="actionName" value="deleteUser">
        <input type="hidden" name="userId" value="${u.userId}">
        <input type="submit" value="Delete this user">
      </form>
    </c:otherwise>
  </c:choose>
</c:when>

<%-- new / edit user; upgrade of a personal account to an organization --%>
<c:when test="${show == 'userForm' || show == 'upgradeForm'}">
  <c:set var="u" value="${formUser}"/>
  <form method="post" action="${ctx}/Security.do">
    <c:choose>
      <c:when test="${show == 'upgradeForm'}">
        <input type="hidden" name="actionName" value="upgrade2Org">
        <input type="hidden" name="userId" value="${currentUserId}">
      </c:when>
      <c:when test="${!empty u.userId}">
        <input type="hidden" name="actionName" value="updateUser">
        <input type="hidden" name="userId" value="${u.userId}">
      </c:when>
      <c:otherwise>
        <input type="hidden" name="actionName" value="createUser">
      </c:otherwise>
    </c:choose>
    <table>
      <c:if test="${show == 'upgradeForm'}">
        <tr><td><label for="j_organization">New organization</label></td><td><input type="text" name="j_organization" id="j_organization" value="<c:out value='${param.j_organization}'/>"></td></tr>
      </c:if>
      <tr><td><label for="j_username">Login name</label></td><td><input type="text" name="j_username" id="j_username" value="<c:out value='${u.j_username}'/>"></td></tr>
      <c:if test="${empty u.userId}">
        <tr><td><label for="j_password">Password</label></td><td><input type="password" name="j_password" id="j_password"> (empty: a password is generated and mailed)</td></tr>
      </c:if>
      <tr><td><label for="firstName">First name</label></td><td><input type="text" name="firstName" id="firstName" value="<c:out value='${u.firstName}'/>"></td></tr>
      <tr><td><label for="lastName">Last name</label></td><td><input type="text" name="lastName" id="lastName" value="<c:out value='${u.lastName}'/>"></td></tr>
      <tr><td><label for="email">E-mail</label></td><td><input type="text" name="email" id="email" value="<c:out value='${u.email}'/>"></td></tr>
      <tr>
        <td><label for="role">Role</label></td>
        <td>
          <select name="role" id="role">
            <c:forEach var="r" items="${roles}">
              <option value="${r[1]}" <c:if test="${u.role == r[1]}">selected</c:if>><c:out value="${r[0]}"/></option>
            </c:forEach>
          </select>
        </td>
      </tr>
      <tr>
        <td><label for="status">Status</label></td>
        <td>
          <select name="status" id="status">
            <option value="ACTIVE">ACTIVE</option>
            <option value="DISABLED" <c:if test="${u.status == 'DISABLED'}">selected</c:if>>DISABLED</option>
          </select>
        </td>
      </tr>
      <tr><td><label for="phone">Phone</label></td><td><input type="text" name="phone" id="phone" value="<c:out value='${u.phone}'/>"></td></tr>
      <tr><td><label for="mobile">Mobile</label></td><td><input type="text" name="mobile" id="mobile" value="<c:out value='${u.mobile}'/>"></td></tr>
      <tr><td><label for="fax">Fax</label></td><td><input type="text" name="fax" id="fax" value="<c:out value='${u.fax}'/>"></td></tr>
      <tr><td><label for="street">Street</label></td><td><input type="text" name="street" id="street" value="<c:out value='${u.street}'/>"></td></tr>
      <tr><td><label for="city">City</label></td><td><input type="text" name="city" id="city" value="<c:out value='${u.city}'/>"></td></tr>
      <tr><td><label for="state">State</label></td><td><input type="text" name="state" id="state" value="<c:out value='${u.state}'/>"></td></tr>
      <tr><td><label for="country">Country</label></td><td><input type="text" name="country" id="country" value="<c:out value='${u.country}'/>"></td></tr>
      <tr><td><label for="zip">Zip</label></td><td><input type="text" name="zip" id="zip" value="<c:out value='${u.zip}'/>"></td></tr>
    </table>
    <input type="submit" value="Save">
  </form>
</c:when>

<c:when test="${show == 'licence'}">
  <p>The licence does not allow this. (<c:out value="${licenseMessage}"/>)</p>
  <p><a href="${ctx}/License.do?actionType=${actionType}">Licence</a></p>
</c:when>

<%-- roles --%>
<c:when test="${show == 'roles'}">
  <p><a href="${ctx}/Security.do?actionName=newRole">New role</a></p>
  <table border="1">
    <tr><th>Role</th><th></th></tr>
    <c:forEach var="r" items="${roles}">
      <tr>
        <td><a href="${ctx}/Security.do?actionName=viewRole&amp;roleId=${r[1]}"><c:out value="${r[0]}"/></a></td>
        <td>
          <c:if test="${fn:startsWith(r[2], 'Crm_Custom')}">
            <a href="${ctx}/Security.do?actionName=editRole&amp;roleId=${r[1]}">Edit</a>
            <form method="post" action="${ctx}/Security.do">
              <input type="hidden" name="actionName" value="deleteRole">
              <input type="hidden" name="roleId" value="${r[1]}">
              <input type="submit" value="Delete">
            </form>
          </c:if>
        </td>
      </tr>
    </c:forEach>
  </table>
</c:when>

<c:when test="${show == 'roleForm'}">
  <form method="post" action="${ctx}/Security.do">
    <input type="hidden" name="actionName" value="createNewRole">
    <table>
      <tr><td><label for="roleName">Role name</label></td><td><input type="text" name="roleName" id="roleName" value="<c:out value='${param.roleName}'/>"></td></tr>
      <tr>
        <td><label for="existingRoleId">Copy the permissions of</label></td>
        <td>
          <select name="existingRoleId" id="existingRoleId">
            <c:forEach var="r" items="${roles}">
              <option value="${r[1]}"><c:out value="${r[0]}"/></option>
            </c:forEach>
          </select>
        </td>
      </tr>
    </table>
    <input type="submit" value="Create">
  </form>
</c:when>

<c:when test="${show == 'role' || show == 'roleEdit'}">
  <c:choose>
    <c:when test="${empty shownRole}"><p>No such role.</p></c:when>
    <c:when test="${show == 'roleEdit'}">
      <h2><c:out value="${shownRole[0]}"/></h2>
      <form method="post" action="${ctx}/Security.do">
        <input type="hidden" name="actionName" value="updateRole">
        <input type="hidden" name="roleId" value="${shownRoleId}">
        <p>
          Records:
          <label><input type="radio" name="data_level_permission" value="${commonId}" <c:if test="${!ownOnly}">checked</c:if>> all records</label>
          <label><input type="radio" name="data_level_permission" value="${dataLevelId}" <c:if test="${ownOnly}">checked</c:if>> only own records</label>
        </p>
        <table border="1">
          <tr><th>Permission</th><th>Granted</th></tr>
          <c:forEach var="p" items="${rolePerms}">
            <tr>
              <td><label for="perm${p[0]}"><c:out value="${p[1]}"/></label></td>
              <td><input type="checkbox" name="${p[0]}" id="perm${p[0]}" value="on" <c:if test="${p[2]}">checked</c:if>></td>
            </tr>
          </c:forEach>
        </table>
        <input type="submit" value="Save">
      </form>
    </c:when>
    <c:otherwise>
      <h2><c:out value="${shownRole[0]}"/></h2>
      <c:if test="${shownRoleCustom}"><p><a href="${ctx}/Security.do?actionName=editRole&amp;roleId=${shownRoleId}">Edit</a></p></c:if>
      <p>Records: <c:out value="${ownOnly ? 'only own records' : 'all records'}"/></p>
      <table border="1">
        <tr><th>Permission</th><th>Granted</th></tr>
        <c:forEach var="p" items="${rolePerms}">
          <tr><td><c:out value="${p[1]}"/></td><td><c:out value="${p[2] ? 'yes' : 'no'}"/></td></tr>
        </c:forEach>
      </table>
    </c:otherwise>
  </c:choose>
</c:when>

<%-- field permissions: a role, then a module, then the fields the role may see --%>
<c:when test="${show == 'fieldRoles'}">
  <ul>
    <c:forEach var="r" items="${roles}">
      <li><a href="${ctx}/Security.do?actionName=viewModules&amp;roleId=${r[1]}"><c:out value="${r[0]}"/></a></li>
    </c:forEach>
  </ul>
</c:when>

<c:when test="${show == 'fieldModules'}">
  <ul>
    <c:forEach var="m" items="${fieldModules}">
      <li><a href="${ctx}/Security.do?actionName=viewFields&amp;roleId=<c:out value='${param.roleId}'/>&amp;module=<c:out value='${m.key}'/>"><c:out value="${m.value}"/></a></li>
    </c:forEach>
  </ul>
</c:when>

<c:when test="${show == 'fields'}">
  <form method="post" action="${ctx}/Security.do">
    <input type="hidden" name="actionName" value="view">
    <input type="hidden" name="bool" value="sw">
    <input type="hidden" name="roleId" value="<c:out value='${param.roleId}'/>">
    <input type="hidden" name="module" value="<c:out value='${param.module}'/>">
    <table border="1">
      <tr><th>Field</th><th>Visible</th></tr>
      <c:forEach var="f" items="${roleFields}">
        <tr>
          <td><c:out value="${f[0]}"/></td>
          <td><c:choose>
            <c:when test="${f[2]}">always</c:when>
            <c:otherwise><input type="checkbox" name="<c:out value='${f[0]}'/>" value="on" <c:if test="${f[1]}">checked</c:if>></c:otherwise>
          </c:choose></td>
        </tr>
      </c:forEach>
    </table>
    <input type="submit" value="Save">
  </form>
</c:when>

<%-- passwords --%>
<c:when test="${show == 'password'}">
  <form method="post" action="${ctx}/Security.do">
    <input type="hidden" name="actionName" value="updatePassword">
    <table>
      <tr><td><label for="j_oldpassword">Old password</label></td><td><input type="password" name="j_oldpassword" id="j_oldpassword"></td></tr>
      <tr><td><label for="j_password">New password</label></td><td><input type="password" name="j_password" id="j_password"></td></tr>
      <tr><td><label for="retypedPassword">New password again</label></td><td><input type="password" name="retypedPassword" id="retypedPassword"></td></tr>
    </table>
    <input type="submit" value="Change password">
  </form>
</c:when>

<c:when test="${show == 'passwordChanged'}">
  <p>Your password has been changed.</p>
</c:when>

<c:when test="${show == 'resetDone'}">
  <p>New passwords were mailed:</p>
  <table border="1">
    <tr><th>Login name</th><th>Mailed to</th></tr>
    <c:forEach var="e" items="${usersInfo}">
      <tr><td><c:out value="${e.key}"/></td><td><c:out value="${e.value}"/></td></tr>
    </c:forEach>
  </table>
</c:when>

<%-- organization --%>
<c:when test="${show == 'org'}">
  <c:set var="info" value="${orgDetails['Company Information']}"/>
  <c:if test="${!empty orgDetails.LOGO}">
    <p><img src="${ctx}/ImageRenderer?orgId=${orgDetails.ORG_ID}&amp;fileName=<c:out value='${orgDetails.LOGO}'/>" alt="Company logo"></p>
  </c:if>
  <table>
    <c:forEach var="e" items="${info}">
      <tr><td><c:out value="${e.key}"/></td><td><c:out value="${e.value}"/></td></tr>
    </c:forEach>
    <tr><td>Primary contact</td><td><c:out value="${orgDetails['Primary Contact'].Name}"/> <c:out value="${orgDetails['Primary Contact'].Email}"/></td></tr>
  </table>
  <p><a href="${ctx}/Security.do?actionName=editOrg">Edit</a></p>
</c:when>

<c:when test="${show == 'orgForm'}">
  <c:set var="info" value="${orgDetails['Company Information']}"/>
  <form method="post" action="${ctx}/Security.do?actionName=updateOrg" enctype="multipart/form-data">
    <input type="hidden" name="actionName" value="updateOrg">
    <input type="hidden" name="orgId" value="<c:out value='${orgDetails.ORG_ID}'/>">
    <table>
      <tr><td><label for="organizationName">Name</label></td><td><input type="text" name="organizationName" id="organizationName" value="<c:out value='${info.Name}'/>"></td></tr>
      <tr><td><label for="description">Description</label></td><td><input type="text" name="description" id="description" value="<c:out value='${info.Description}'/>"></td></tr>
      <tr><td><label for="url">URL</label></td><td><input type="text" name="url" id="url" value="<c:out value='${info.URL}'/>"></td></tr>
      <tr><td><label for="phone">Phone</label></td><td><input type="text" name="phone" id="phone" value="<c:out value='${info.Phone}'/>"></td></tr>
      <tr><td><label for="mobile">Mobile</label></td><td><input type="text" name="mobile" id="mobile" value="<c:out value='${info.Mobile}'/>"></td></tr>
      <tr><td><label for="fax">Fax</label></td><td><input type="text" name="fax" id="fax" value="<c:out value='${info.Fax}'/>"></td></tr>
      <tr><td><label for="street">Street</label></td><td><input type="text" name="street" id="street" value="<c:out value='${info.Street}'/>"></td></tr>
      <tr><td><label for="city">City</label></td><td><input type="text" name="city" id="city" value="<c:out value='${info.City}'/>"></td></tr>
      <tr><td><label for="state">State</label></td><td><input type="text" name="state" id="state" value="<c:out value='${info.State}'/>"></td></tr>
      <tr><td><label for="country">Country</label></td><td><input type="text" name="country" id="country" value="<c:out value='${info.Country}'/>"></td></tr>
      <tr><td><label for="zip">Zip</label></td><td><input type="text" name="zip" id="zip" value="<c:out value='${info.Zip}'/>"></td></tr>
      <tr><td><label for="companyLogo">Logo (at most 20 KB)</label></td><td><input type="file" name="companyLogo" id="companyLogo"></td></tr>
    </table>
    <input type="submit" value="Save">
  </form>
  <c:if test="${!empty orgDetails.LOGO}">
    <form method="post" action="${ctx}/Security.do">
      <input type="hidden" name="actionName" value="viewOrg">
      <input type="hidden" name="delImage" value="true">
      <input type="submit" value="Remove the logo">
    </form>
  </c:if>
  <h2>Primary contact</h2>
  <form method="post" action="${ctx}/Security.do">
    <input type="hidden" name="actionName" value="editOrg">
    <select name="contactInfo_Id">
      <c:forEach var="e" items="${orgDetails.Contacts}">
        <option value="${e.key}" <c:if test="${e.key == orgDetails['Primary Contact'].CONTACTINFO_ID}">selected</c:if>><c:out value="${e.value}"/></option>
      </c:forEach>
    </select>
    <input type="submit" value="Make primary contact">
  </form>
</c:when>

</c:choose>
