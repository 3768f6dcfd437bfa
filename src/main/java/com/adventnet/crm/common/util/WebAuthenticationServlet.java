/*
 * Relays a submitted web form into the CRM on behalf of a fixed account, then sends the browser
 * back to the page it names. doPost decodes the account and target from request parameters, and
 * getAuthenticatedCookies logs in through the server's own login URL to collect session cookies.
 * createRequestContent rebuilds the form body, and invokeURL posts it with those cookies to the
 * lead or case servlet. The two helpers share no state, but the login must finish first because
 * its cookies feed the forward call.
 */
package com.adventnet.crm.common.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebAuthenticationServlet extends HttpServlet {
    static Logger logger = Logger.getLogger(WebAuthenticationServlet.class.getName());

    public static final String LOGO_FILE = "images/loginlogo.gif";




    /**
     * GET and POST take the same path, so a form may be submitted either way.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        RequestDispatcher rd = null;
        String returnURL = null;

        try {
            Long orgId = null;
            Long orgUserId = null;
            String userName = null;
            String password = null;
            String actionType = null;
            returnURL = request.getParameter("returnURL");
            // All four parameters must be present; if any is missing nothing is forwarded and the
            // browser is only redirected.
            if (request.getParameter("orgId") != null && request.getParameter("xnQsjsdp") != null && request.getParameter("xmPqMMnsd") != null && request.getParameter("actionType") != null) {
                orgId = new Long(request.getParameter("orgId"));
                // The three values arrive Base64-encoded; the decoded bytes become strings in the
                // platform default charset and serve as login name, password and target type.
                userName = new String(com.adventnet.crm.services.soap.Base64.decode(request.getParameter("xnQsjsdp")));
                password = new String(com.adventnet.crm.services.soap.Base64.decode(request.getParameter("xmPqMMnsd")));
                actionType = new String(com.adventnet.crm.services.soap.Base64.decode(request.getParameter("actionType")));

                InetAddress inet = InetAddress.getLocalHost();
                String hostName = inet.getHostName();
                String serverPort = String.valueOf(request.getServerPort());
                String server = ("http://") + hostName + ":" + serverPort;
                List cookies = getAuthenticatedCookies(server, userName, password);
                String requestContent = createRequestContent(request);
                String nextUrl = null;
                // Only the exact values Leads and Cases choose a target servlet.
                if (actionType != null && actionType.equals("Leads")) {
                    nextUrl = server + "/crm/WebtoLeadServlet";
                } else if (actionType != null && actionType.equals("Cases")) {
                    nextUrl = server + "/crm/WebtoCaseServlet";
                }
                // Every parameter of the incoming request is forwarded, including the encoded
                // credentials and returnURL.
                invokeURL(nextUrl, cookies, requestContent);

            }
            // The redirect runs whether or not forwarding happened, and the catch below repeats it
            // so a failure still returns the browser to returnURL.
            response.sendRedirect(returnURL);


        } catch (Exception e) {
            e.printStackTrace();
            response.sendRedirect(returnURL);
        }

    }

    /**
     * Posts j_username and j_password to the login URL and returns the raw Set-Cookie header
     * values; a status other than 200, 202 or 302 raises an exception.
     */
    static List getAuthenticatedCookies(String server, String userName, String password) throws Exception {
        String loginUrl = server + "/crm/zohologin";
        URL urlLogin = new URL(loginUrl);

        // This static setting applies to every HttpURLConnection in the JVM. Without it a 302 from
        // the login page would be followed, and its Set-Cookie headers would be lost.
        HttpURLConnection.setFollowRedirects(false);

        HttpURLConnection forLoginConnection = (HttpURLConnection) urlLogin.openConnection();
        forLoginConnection.setDoInput(true);
        forLoginConnection.setDoOutput(true);
        try {
            DataOutputStream pw = new DataOutputStream(forLoginConnection.getOutputStream());
            // writeBytes sends one byte per char, so the form values are encoded as ISO-8859-1
            String content = "j_username=" + URLEncoder.encode(userName, "ISO-8859-1") + "&j_password=" + URLEncoder.encode(password, "ISO-8859-1");
            pw.writeBytes(content);
            pw.flush();
            pw.close();

        } catch (UnknownHostException uhe) {
            uhe.printStackTrace();
            closeConnection(forLoginConnection);
        }

        String headerName = null;
        ArrayList cookies = new ArrayList();
        // Index 0 holds the status line and has no key, so scanning starts at 1 and ends at the
        // first missing key.
        for (int i = 1; (headerName = forLoginConnection.getHeaderFieldKey(i)) != null; i++) {
            if (headerName.equalsIgnoreCase("Set-cookie")) {
                String cookie = forLoginConnection.getHeaderField(i);
                cookies.add(cookie);
            }
        }

        int resp = forLoginConnection.getResponseCode();
        if (resp != 202 && resp != 200 && resp != 302) {
            throw new Exception("In valid response");
        }
        closeConnection(forLoginConnection);
        logger.log(Level.FINE, "cookies--> {0} ", cookies.size());
        return cookies;


    }


    /**
     * Posts params to url, sending each stored cookie as a Cookie header, then opens and closes
     * the response without reading it.
     */
    static void invokeURL(String url, List cookies, String params) throws Exception {
        URL urlObj = new URL(url);

        HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
        // Send only the name=value part of each Set-Cookie header
        for (int j = 0; j < cookies.size(); j++) {
            String orig = (String) cookies.get(j);
            int end = orig.indexOf(";");
            String cok = end >= 0 ? orig.substring(0, end) : orig;
            connection.addRequestProperty("Cookie", cok);
        }
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");

        try {
            DataOutputStream pw = new DataOutputStream(connection.getOutputStream());
            pw.writeBytes(params);
            pw.flush();
            pw.close();

        } catch (Exception e) {
            e.printStackTrace();
            closeConnection(connection);
        }


        // Opening the input stream completes the exchange, and it throws IOException when the
        // target answers with an error status, which reaches the catch in doPost.
        InputStream content = connection.getInputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(content));
        String line = null;
        int count = 0;

        in.close();
        content.close();


    }

    private static void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Joins every parameter as name=value pairs encoded in ISO-8859-1; only the first value of a
     * repeated parameter is kept, because getParameter returns just that one.
     */
    private static String createRequestContent(HttpServletRequest request) throws UnsupportedEncodingException {
        String requestContent = "";
        Enumeration enumeration = request.getParameterNames();
        while (enumeration.hasMoreElements()) {
            String name = (String) enumeration.nextElement();
            String value = request.getParameter(name);
            requestContent += URLEncoder.encode(name, "ISO-8859-1") + "=" + URLEncoder.encode(String.valueOf(value), "ISO-8859-1") + "&";
        }
        // Drops the trailing separator: with parameters a=1 and b=x y the loop yields a=1&b=x+y&,
        // which becomes a=1&b=x+y.
        if (requestContent.length() == (requestContent.lastIndexOf("&") + 1)) {
            requestContent = requestContent.substring(0, requestContent.lastIndexOf("&"));
        }
        return requestContent;
    }


}
