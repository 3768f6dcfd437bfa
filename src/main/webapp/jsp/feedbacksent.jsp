<%-- Body of the page after /SendFeedback has sent the feedback mail (its failure goes to the message page). --%>
<p>Thank you. Your feedback has been sent.</p>
<p><a href="${pageContext.request.contextPath}/Home.do">Home</a></p>
