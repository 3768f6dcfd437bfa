/*
 * Servlet filter that prepares each request before passing it down the chain. It records the
 * arrival time, applies the configured character encoding, and for HTTP requests stores the CSS
 * skin name as a request attribute. For a logged-in user it puts the user's locale into the
 * session under the Struts locale key, and builds a JSTL localization context from a resource
 * bundle cached per locale. The encoding comes from init, so init must run before doFilter, and
 * destroy clears it. The bundle cache is static, so every filter instance and request thread
 * shares it.
 */
package crm;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.CrmResourceBundle;
import com.adventnet.crm.common.util.PersistenceCacheUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

public class CrmFilter implements Filter
{           
       
         private ServletContext servletContext ;
	 /**
	  * Null unless the filter's init parameter "encoding" is set; while it is null the request's
	  * encoding is left alone.
	  */
	 private String encoding = null;
	 private FilterConfig filterConfig = null;

	 /**
	  * Holds one CrmResourceBundle per Locale. Every access in this class is inside a synchronized
	  * block on this map, so each locale gets at most one bundle.
	  */
	 private static HashMap rbLocaleMap = new HashMap();


         public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
         {
                 // Recorded before the chain runs, so the value is the time this filter first saw
                 // the request.
                 request.setAttribute("reqTime", new Long(System.currentTimeMillis()));

		 if(encoding != null){
			// Must come before any request parameter is read, because the servlet API ignores an
			// encoding set after the body has been parsed.
			request.setCharacterEncoding(encoding);
		}
		 
		 if (request instanceof HttpServletRequest)
		 {
     			HttpServletRequest httprequest=(HttpServletRequest)request;
     			HttpServletResponse httpresponse=(HttpServletResponse)response;
     			// getSession() creates a session when none exists, so every HTTP request through
     			// this filter ends up with one.
     			HttpSession session = httprequest.getSession();

                        String skintype = PersistenceCacheUtil.getCssName(httprequest);
		        
			request.setAttribute("skintype",skintype);


    			Principal pr=httprequest.getUserPrincipal();
    			
    			
    			if(pr !=null)
    			{
        			
       			   String loginName=pr.getName();
        		   PersistenceCacheUtil.getUserId(loginName);

			  Locale locale = AuthUtil.getUserCredential().getUserLocale();

			  // Falls back to the JVM default locale when the user's credential carries none.
			  if(locale == null)
			  	locale = java.util.Locale.getDefault();

			  session.setAttribute("org.apache.struts.action.LOCALE", locale);

		    	   CrmResourceBundle crmRb;
		    	   synchronized (rbLocaleMap)
		    	   {
		    	   crmRb = (CrmResourceBundle) rbLocaleMap.get(locale);

			   if(crmRb==null) 
			   {
				    crmRb = new CrmResourceBundle(locale);
				   rbLocaleMap.put(locale, crmRb);
			   }
		    	   }

			   final String localizationContext_key = "javax.servlet.jsp.jstl.fmt.localizationContext.session";
			   LocalizationContext lContext=null;

			   lContext = new LocalizationContext(crmRb);
			   servletContext = session.getServletContext();
		           // This is session scope, so each logged-in user's locale becomes the JSTL
		           // default bundle for that user's pages.
		           session.setAttribute(localizationContext_key, lContext);
		   	}

		}

		 // Runs for every request, HTTP or not, once the attributes above are set.
		 chain.doFilter(request, response);
	}
	
	public void destroy(){
		encoding = null;
		filterConfig = null;
	}

	public void init(FilterConfig filterConfig) throws ServletException{
		this.filterConfig = filterConfig;
		encoding = filterConfig.getInitParameter("encoding");
		
	}

}
