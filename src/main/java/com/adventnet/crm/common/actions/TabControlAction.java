/*
 * Tiles controller that, before the tab bar renders, resolves the selected tab and puts the module
 * maps it needs into request scope. The module name comes from the request attribute first, then
 * the request parameter, and falls back to "Home" when both are null or empty. Any exception is
 * printed and swallowed, so the tile still renders, possibly without these attributes.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;

import java.util.LinkedHashMap;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class TabControlAction implements Controller {
    static Logger logger = Logger.getLogger(TabControlAction.class.getName());

    public TabControlAction() {
    }

    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
        try {
            LinkedHashMap[] modulemap = CommonDBService.getModuleHashMap();
            LinkedHashMap[] tabmodulemap = CommonDBService.getModuleHashMap("TabModules");
            // The attribute is read before the parameter, so a value set by an earlier action wins
            // over the URL.
            String selectedtab = (String) request.getAttribute("module");
			if(selectedtab == null)
			{
				selectedtab = request.getParameter("module");
			}
			if(selectedtab == null || selectedtab.length() ==0)
			{
				selectedtab = "Home";
			}
			request.setAttribute("selectedTab",selectedtab);
            request.setAttribute("modulemap",modulemap[0]);
            request.setAttribute("singular_modmap",modulemap[1]);
            request.setAttribute("tabmodulemap",tabmodulemap[0]);

        }
        catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }


    }
}
