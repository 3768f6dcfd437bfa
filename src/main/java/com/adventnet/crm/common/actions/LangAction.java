/*
 * Sets the session locale from a "language" parameter such as "ja_JP". When the parameter is
 * missing or not five characters long, the locale that getLocale returns for the request is kept.
 * It also publishes a fixed list of three languages and the chosen code, then forwards to "pass".
 */
package com.adventnet.crm.common.actions;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LangAction extends Action{
	static Logger logger = Logger.getLogger(LangAction.class.getName());
	
	public ActionForward perform(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
			HttpSession session = request.getSession();
			Hashtable languagelist = new Hashtable();
			String language = request.getParameter("language");
		Locale locale = getLocale(request);
		if(language != null && language.length() == 5)
		{
			// Only the length is checked: "zh_CN" gives language "zh" and country "CN", and
			// character 2 is skipped whatever it is.
			locale = new Locale(language.substring(0,2), language.substring(3,5));
		}
		languagelist.put("ja_JP", "Japanese");
		languagelist.put("zh_CN", "Chinese");
			languagelist.put("en_US", "English");
	   request.setAttribute("languagelist",languagelist);
		request.setAttribute("languageselected",language);
                logger.log(Level.FINER,"Language Selected = {0}",language);
                
                // Stored under Globals.LOCALE_KEY so Struts uses this locale for later requests in
                // the same session.
                session.setAttribute(Globals.LOCALE_KEY,locale);
		return mapping.findForward("pass");
	}	


}
