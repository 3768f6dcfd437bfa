// Stand-in for the framework's sign-in service (a plain servlet filter, written from the callers
// of getUserPrincipal(), isUserInRole() and AuthUtil.getUserCredential()). It checks j_username /
// j_password against AaaLogin -> AaaAccount -> AaaAccPassword -> AaaPassword (plain text) when
// they are posted to LOGIN_URL (where WebAuthenticationServlet posts) or to the login page,
// keeps the principal (login name, user id, roles from AaaAuthorizedRole -> AaaRole and those
// AaaImpliedRole adds) in the session, wraps
// each signed-in request so that getUserPrincipal(), getRemoteUser() and isUserInRole() answer
// from it, and binds the user's Credential to the request's thread. Unsigned requests to
// protected pages go to the login page; /logout signs out. Sign-ins are recorded in AaaAccSession.
//
// Init parameters (all optional): encoding (default UTF-8) is set on the request before the
// filter reads a parameter; signUpPaths is a comma list of servlet paths on which the sign-up
// actionName values (signUp, CustomerLogin, SimpleSignUp, createAccount) are public (default
// /Security.do).
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;

import java.io.IOException;
import java.io.Serializable;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class SignInFilter implements Filter
{
	private static Logger logger = Logger.getLogger(SignInFilter.class.getName());

	/** Session attribute holding the UserPrincipal of the signed-in user. */
	public static final String PRINCIPAL_KEY = "com.adventnet.authentication.PRINCIPAL";
	/** Session attribute holding the URL first asked for before signing in. */
	public static final String SAVED_URL_KEY = "com.adventnet.authentication.SAVED_URL";
	private static final String SESSION_RECORD_KEY = "com.adventnet.authentication.ACC_SESSION";
	private static final String STRUTS_LOCALE_KEY = "org.apache.struts.action.LOCALE";

	static final String LOGIN_PAGE = "/jsp/login.jsp";
	/** The login URL WebAuthenticationServlet posts to (fixed by that first-commit class). */
	static final String LOGIN_URL = "/zohologin";
	static final String LOGOUT_URL = "/logout";
	static final String HOME_URL = "/Home.do";

	private static final String[] PUBLIC_PATHS = {
		LOGIN_PAGE, LOGIN_URL, LOGOUT_URL, "/WebtoLeadServlet", "/WebtoCaseServlet", "/WebAuthenticationServlet",
		"/ForgotPasswordServlet", "/SecureServlet", "/jsp/forgotpass.jsp"
	};
	private static final String[] PUBLIC_FOLDERS = {"/images/", "/html/", "/css/", "/js/"};
	private static final String[] PUBLIC_SUFFIXES = {".css", ".js", ".gif", ".png", ".jpg", ".jpeg", ".ico"};
	/** actionName values of the sign-up actions (SecurityAction), open without a user. */
	private static final String[] SIGN_UP_ACTIONS = {"signUp", "CustomerLogin", "SimpleSignUp", "createAccount"};

	private String encoding = "UTF-8";
	private List signUpPaths = new ArrayList();

	public void init(FilterConfig config) throws ServletException
	{
		if (config.getInitParameter("encoding") != null) {
			encoding = config.getInitParameter("encoding");
		}
		String paths = config.getInitParameter("signUpPaths");
		if (paths == null) {
			signUpPaths.add("/Security.do");
		}
		else {
			StringTokenizer st = new StringTokenizer(paths, ", ");
			while (st.hasMoreTokens()) {
				signUpPaths.add(st.nextToken());
			}
		}
	}

	public void destroy()
	{
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
	{
		if (!(req instanceof HttpServletRequest)) {
			chain.doFilter(req, res);
			return;
		}
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String path = getPath(request);

		if ((path.equals(LOGIN_URL) || path.equals(LOGIN_PAGE)) && "POST".equalsIgnoreCase(request.getMethod())) {
			setEncoding(request);
			if (request.getParameter("j_username") != null) {
				signIn(request, response);
				return;
			}
		}
		if (path.equals(LOGOUT_URL)) {
			signOut(request);
			response.sendRedirect(request.getContextPath() + LOGIN_PAGE);
			return;
		}

		HttpSession session = request.getSession(false);
		UserPrincipal principal = session == null ? null : (UserPrincipal) session.getAttribute(PRINCIPAL_KEY);
		if (principal == null) {
			if (!isPublic(request, path)) {
				if ("GET".equalsIgnoreCase(request.getMethod())) {
					String url = request.getRequestURI();
					if (request.getQueryString() != null) {
						url += "?" + request.getQueryString();
					}
					request.getSession().setAttribute(SAVED_URL_KEY, url);
				}
				response.sendRedirect(request.getContextPath() + LOGIN_PAGE);
				return;
			}
			if (path.equals(LOGIN_PAGE) && "1".equals(request.getParameter("error"))) {
				request.setAttribute("error", "1");
			}
			chain.doFilter(request, response);
			return;
		}

		Credential credential = new Credential(principal.getUserId(), principal.getName(), getLocale(request, session, principal), principal.getRoles());
		AuthUtil.setUserCredential(credential);
		try {
			chain.doFilter(new SignedInRequest(request, principal), response);
		}
		finally {
			AuthUtil.setUserCredential(null);
		}
	}

	/** The request's path inside the web application, e.g. "/Home.do" or "/jsp/login.jsp". */
	static String getPath(HttpServletRequest request)
	{
		String path = request.getServletPath();
		if (request.getPathInfo() != null) {
			path = (path == null ? "" : path) + request.getPathInfo();
		}
		if (path == null || path.length() == 0) {
			path = request.getRequestURI().substring(request.getContextPath().length());
		}
		return path;
	}

	private void setEncoding(HttpServletRequest request) throws IOException
	{
		if (request.getCharacterEncoding() == null && encoding != null) {
			request.setCharacterEncoding(encoding);
		}
	}

	private boolean isPublic(HttpServletRequest request, String path) throws IOException
	{
		if (path.equals("/") || path.length() == 0) {
			return false;
		}
		for (int i = 0; i < PUBLIC_PATHS.length; i++) {
			if (path.equals(PUBLIC_PATHS[i])) {
				return true;
			}
		}
		for (int i = 0; i < PUBLIC_FOLDERS.length; i++) {
			if (path.startsWith(PUBLIC_FOLDERS[i])) {
				return true;
			}
		}
		String lower = path.toLowerCase();
		for (int i = 0; i < PUBLIC_SUFFIXES.length; i++) {
			if (lower.endsWith(PUBLIC_SUFFIXES[i])) {
				return true;
			}
		}
		if (signUpPaths.contains(path)) {
			setEncoding(request);
			String action = request.getParameter("actionName");
			for (int i = 0; i < SIGN_UP_ACTIONS.length; i++) {
				if (SIGN_UP_ACTIONS[i].equals(action)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The Struts locale of this session (the language the user chose), else the locale of the
	 * user's profile, else the browser's.
	 */
	private static Locale getLocale(HttpServletRequest request, HttpSession session, UserPrincipal principal)
	{
		Object locale = session.getAttribute(STRUTS_LOCALE_KEY);
		if (locale instanceof Locale) {
			return (Locale) locale;
		}
		if (principal.getLocale() != null) {
			return principal.getLocale();
		}
		return request.getLocale();
	}

	private void signIn(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String loginName = request.getParameter("j_username");
		String password = request.getParameter("j_password");
		UserPrincipal principal = null;
		Long accountId = null;
		try {
			Object[] account = checkPassword(loginName == null ? null : loginName.trim(), password);
			if (account != null) {
				accountId = (Long) account[2];
				Long userId = (Long) account[1];
				Locale locale = null;
				try {
					locale = getProfileLocale(userId);
				}
				catch (Exception e) {
					logger.log(Level.FINE, "No profile locale", e);
				}
				principal = new UserPrincipal((String) account[0], userId, getRoles(accountId), locale);
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Sign-in check failed", e);
		}
		if (principal == null) {
			request.setAttribute("error", "1");
			response.sendRedirect(request.getContextPath() + LOGIN_PAGE + "?error=1");
			return;
		}
		HttpSession session = request.getSession();
		String savedUrl = (String) session.getAttribute(SAVED_URL_KEY);
		session.removeAttribute(SAVED_URL_KEY);
		session.setAttribute(PRINCIPAL_KEY, principal);
		Long sessionId = openSessionRecord(accountId, request);
		if (sessionId != null) {
			session.setAttribute(SESSION_RECORD_KEY, new SessionRecord(sessionId));
		}
		response.sendRedirect(savedUrl != null ? savedUrl : request.getContextPath() + HOME_URL);
	}

	private void signOut(HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		if (session != null) {
			// the SessionRecord in the session closes its AaaAccSession row when it is unbound
			session.invalidate();
		}
	}

	/**
	 * {login name as stored, USER_ID, ACCOUNT_ID} when the password matches an account of the
	 * login and the user is not inactive (AaaUserStatus), else null.
	 */
	static Object[] checkPassword(String loginName, String password) throws Exception
	{
		if (loginName == null || loginName.length() == 0 || password == null) {
			return null;
		}
		Connection con = RelationalAPI.getInstance().getConnection();
		try {
			Object[] found = null;
			PreparedStatement ps = con.prepareStatement("SELECT AaaLogin.NAME, AaaLogin.USER_ID, AaaAccount.ACCOUNT_ID, AaaPassword.PASSWORD"
				+ " FROM AaaLogin INNER JOIN AaaAccount ON AaaAccount.LOGIN_ID = AaaLogin.LOGIN_ID"
				+ " INNER JOIN AaaAccPassword ON AaaAccPassword.ACCOUNT_ID = AaaAccount.ACCOUNT_ID"
				+ " INNER JOIN AaaPassword ON AaaPassword.PASSWORD_ID = AaaAccPassword.PASSWORD_ID"
				+ " WHERE AaaLogin.NAME = ?");
			try {
				ps.setString(1, loginName);
				ResultSet rs = ps.executeQuery();
				while (found == null && rs.next()) {
					if (password.equals(rs.getString(4))) {
						found = new Object[] {rs.getString(1), new Long(rs.getLong(2)), new Long(rs.getLong(3))};
					}
				}
				rs.close();
			}
			finally {
				ps.close();
			}
			if (found != null) {
				ps = con.prepareStatement("SELECT STATUS FROM AaaUserStatus WHERE USER_ID = ?");
				try {
					ps.setLong(1, ((Long) found[1]).longValue());
					ResultSet rs = ps.executeQuery();
					if (rs.next() && rs.getString(1) != null && !rs.getString(1).equalsIgnoreCase("ACTIVE")) {
						found = null;
					}
					rs.close();
				}
				finally {
					ps.close();
				}
			}
			return found;
		}
		finally {
			con.close();
		}
	}

	/**
	 * Names of the roles authorized for the account (AaaAuthorizedRole -> AaaRole.NAME), with the
	 * roles they imply through AaaImpliedRole, transitively.
	 */
	static Set getRoles(Long accountId) throws Exception
	{
		Set roles = new HashSet();
		Connection con = RelationalAPI.getInstance().getConnection();
		try {
			Set roleIds = new HashSet();
			PreparedStatement ps = con.prepareStatement("SELECT ROLE_ID FROM AaaAuthorizedRole WHERE ACCOUNT_ID = ?");
			try {
				ps.setLong(1, accountId.longValue());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					roleIds.add(new Long(rs.getLong(1)));
				}
				rs.close();
			}
			finally {
				ps.close();
			}
			List toVisit = new ArrayList(roleIds);
			ps = con.prepareStatement("SELECT IMPLIEDROLE_ID FROM AaaImpliedRole WHERE ROLE_ID = ?");
			try {
				while (!toVisit.isEmpty()) {
					Long roleId = (Long) toVisit.remove(toVisit.size() - 1);
					ps.setLong(1, roleId.longValue());
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						Long implied = new Long(rs.getLong(1));
						if (roleIds.add(implied)) {
							toVisit.add(implied);
						}
					}
					rs.close();
				}
			}
			finally {
				ps.close();
			}
			ps = con.prepareStatement("SELECT NAME FROM AaaRole WHERE ROLE_ID = ?");
			try {
				for (java.util.Iterator it = roleIds.iterator(); it.hasNext();) {
					ps.setLong(1, ((Long) it.next()).longValue());
					ResultSet rs = ps.executeQuery();
					if (rs.next()) {
						roles.add(rs.getString(1));
					}
					rs.close();
				}
			}
			finally {
				ps.close();
			}
		}
		finally {
			con.close();
		}
		return roles;
	}

	/** The locale of the user's AaaUserProfile (LANGUAGE_CODE, COUNTRY_CODE), or null. */
	static Locale getProfileLocale(Long userId) throws Exception
	{
		Connection con = RelationalAPI.getInstance().getConnection();
		try {
			PreparedStatement ps = con.prepareStatement("SELECT LANGUAGE_CODE, COUNTRY_CODE FROM AaaUserProfile WHERE USER_ID = ?");
			try {
				ps.setLong(1, userId.longValue());
				ResultSet rs = ps.executeQuery();
				Locale locale = null;
				if (rs.next() && rs.getString(1) != null && rs.getString(1).length() > 0) {
					locale = new Locale(rs.getString(1), rs.getString(2) == null ? "" : rs.getString(2));
				}
				rs.close();
				return locale;
			}
			finally {
				ps.close();
			}
		}
		finally {
			con.close();
		}
	}

	/** Records the sign-in in AaaAccSession (read by the login history); null if that fails. */
	private static Long openSessionRecord(Long accountId, HttpServletRequest request)
	{
		try {
			Connection con = RelationalAPI.getInstance().getConnection();
			try {
				PreparedStatement ps = con.prepareStatement("INSERT INTO AaaAccSession (ACCOUNT_ID, USER_HOST, APPLICATION_HOST, OPENTIME)"
					+ " VALUES (?, ?, ?, ?)", PreparedStatement.RETURN_GENERATED_KEYS);
				try {
					ps.setLong(1, accountId.longValue());
					ps.setString(2, request.getRemoteHost());
					ps.setString(3, request.getServerName());
					ps.setLong(4, System.currentTimeMillis());
					ps.executeUpdate();
					ResultSet rs = ps.getGeneratedKeys();
					Long id = rs.next() ? new Long(rs.getLong(1)) : null;
					rs.close();
					return id;
				}
				finally {
					ps.close();
				}
			}
			finally {
				con.close();
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Could not record the sign-in in AaaAccSession", e);
			return null;
		}
	}

	/** Sets CLOSETIME of the session's AaaAccSession row when the session ends or signs out. */
	static class SessionRecord implements HttpSessionBindingListener, Serializable
	{
		private Long sessionId;

		SessionRecord(Long sessionId)
		{
			this.sessionId = sessionId;
		}

		public void valueBound(HttpSessionBindingEvent event)
		{
		}

		public void valueUnbound(HttpSessionBindingEvent event)
		{
			try {
				Connection con = RelationalAPI.getInstance().getConnection();
				try {
					PreparedStatement ps = con.prepareStatement("UPDATE AaaAccSession SET CLOSETIME = ? WHERE SESSION_ID = ?");
					try {
						ps.setLong(1, System.currentTimeMillis());
						ps.setLong(2, sessionId.longValue());
						ps.executeUpdate();
					}
					finally {
						ps.close();
					}
				}
				finally {
					con.close();
				}
			}
			catch (Exception e) {
				logger.log(Level.WARNING, "Could not close the AaaAccSession row " + sessionId, e);
			}
		}
	}

	/** A signed-in request: the principal and its roles answer from the session. */
	static class SignedInRequest extends HttpServletRequestWrapper
	{
		private UserPrincipal principal;

		SignedInRequest(HttpServletRequest request, UserPrincipal principal)
		{
			super(request);
			this.principal = principal;
		}

		public Principal getUserPrincipal()
		{
			return principal;
		}

		public String getRemoteUser()
		{
			return principal.getName();
		}

		public boolean isUserInRole(String role)
		{
			return principal.hasRole(role);
		}

		public String getAuthType()
		{
			return HttpServletRequest.FORM_AUTH;
		}
	}
}
