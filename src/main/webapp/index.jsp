<%-- Welcome page: leads to the home page. --%><% response.sendRedirect(request.getContextPath() + "/Home.do"); %>
