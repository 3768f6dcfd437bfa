// Stand-in for the framework's table navigator request handling: the paging links of a list
// send FROM_INDEX and TO_INDEX as parameters, and the actions read them as request attributes
// (ShowSelectedCustomViewAction, ShowHomePage, ...). Written from those callers.
package com.adventnet.webclient.components.table;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class NavigationFilter implements Filter
{
	private static final String[] INDEXES = {"FROM_INDEX", "TO_INDEX"};

	public void init(FilterConfig config)
	{
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		for (int i = 0; i < INDEXES.length; i++)
		{
			String value = request.getParameter(INDEXES[i]);
			if (value != null && value.matches("\\d+"))
			{
				request.setAttribute(INDEXES[i], value);
			}
		}
		chain.doFilter(request, response);
	}

	public void destroy()
	{
	}
}
