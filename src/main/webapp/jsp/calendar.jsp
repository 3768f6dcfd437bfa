<%-- Calendar (tiles body of crm.calendar), /Calendar.do?type=dayview|weekview|monthview&obtaineddate=yyyy-MM-dd.
     The action puts the period's start (calendar) and end (calendar1, not included), the counters day, week, month
     and year that its links move by (mode=next.../previous...), and the period's events (dataobject: CrmSalesEntity,
     CrmActivity, CrmEvent rows). Events are listed by day, each linking to its page. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*, java.text.SimpleDateFormat, com.adventnet.persistence.DataObject, com.adventnet.persistence.Row" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%!
    static String esc(Object o) {
        if (o == null) return "";
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%>
<%
    String ctx = request.getContextPath();
    String type = request.getParameter("type");
    Calendar start = (Calendar) request.getAttribute("calendar");
    Calendar end = (Calendar) request.getAttribute("calendar1");
    DataObject events = (DataObject) request.getAttribute("dataobject");
    SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat dayTitle = new SimpleDateFormat("EEEE d MMMM yyyy");
    SimpleDateFormat time = new SimpleDateFormat("HH:mm");
    String obtained = request.getParameter("obtaineddate");
    String startIso = iso.format(start.getTime());

    // links that move the period: the action adds the counters to the date it was given
    String counters = "&day=" + request.getAttribute("day") + "&week=" + request.getAttribute("week")
        + "&month=" + request.getAttribute("month") + "&year=" + request.getAttribute("year")
        + (obtained == null ? "" : "&obtaineddate=" + obtained);
    String unit = "dayview".equals(type) ? "day" : "weekview".equals(type) ? "week" : "month";
    String base = ctx + "/Calendar.do?type=" + type;
%>
<p>
  <a href="<%= esc(base + "&mode=previous" + unit + counters) %>">Previous <%= unit %></a> |
  <a href="<%= esc(base + "&mode=next" + unit + counters) %>">Next <%= unit %></a> |
  <a href="<%= esc(ctx + "/Calendar.do?type=" + type) %>">Today</a>
</p>
<p>
  <a href="<%= esc(ctx + "/Calendar.do?type=dayview&obtaineddate=" + startIso) %>">Day</a> |
  <a href="<%= esc(ctx + "/Calendar.do?type=weekview&obtaineddate=" + startIso) %>">Week</a> |
  <a href="<%= esc(ctx + "/Calendar.do?type=monthview&obtaineddate=" + startIso) %>">Month</a>
</p>
<%
    // the events by day
    Map byDay = new TreeMap();
    if (events != null && events.containsTable("CrmEvent")) {
        for (Iterator it = events.getRows("CrmEvent"); it.hasNext(); ) {
            Row ev = (Row) it.next();
            Date when = (Date) ev.get("EVENTSTARTDATETIME");
            if (when == null) continue;
            String key = iso.format(when);
            List l = (List) byDay.get(key);
            if (l == null) { l = new ArrayList(); byDay.put(key, l); }
            l.add(ev);
        }
    }
    Calendar d = (Calendar) start.clone();
    while (d.before(end)) {
        String key = iso.format(d.getTime());
        List l = (List) byDay.get(key);
        if (l != null || "dayview".equals(type)) {
%><h2><%= esc(dayTitle.format(d.getTime())) %></h2>
<%
            if (l == null) {
%><p>No events.</p>
<%
            } else {
%><table border="1">
<tr><th>Time</th><th>Subject</th><th>Duration</th><th>Location</th></tr>
<%
                for (int i = 0; i < l.size(); i++) {
                    Row ev = (Row) l.get(i);
                    Object id = ev.get("EVENTID");
                    Row act = null;
                    for (Iterator a = events.getRows("CrmActivity"); a.hasNext(); ) {
                        Row r = (Row) a.next();
                        if (id != null && id.equals(r.get("ACTIVITYID"))) act = r;
                    }
%><tr><td><%= time.format((Date) ev.get("EVENTSTARTDATETIME")) %></td>
<td><a href="<%= ctx %>/events/ShowEventInfo.do?activityId=<%= esc(id) %>"><%= esc(act == null ? id : act.get("SUBJECT")) %></a></td>
<td><%= esc(ev.get("DURATIONHRS")) %> h <%= esc(ev.get("DURATIONMINS")) %> min</td>
<td><%= esc(ev.get("LOCATION")) %></td></tr>
<%
                }
%></table>
<%
            }
%><p><a href="<%= esc(ctx + "/CreateActivity.do?actType=Event&destination=calendar&type=" + type + "&obtaineddate=" + key) %>">New event on this day</a></p>
<%
        }
        d.add(Calendar.DAY_OF_MONTH, 1);
    }
    if (!"dayview".equals(type) && byDay.isEmpty()) {
%><p>No events.</p>
<%
    }
    if (!"dayview".equals(type)) {
%><p><a href="<%= esc(ctx + "/CreateActivity.do?actType=Event&destination=calendar&type=" + type + "&obtaineddate=" + startIso) %>">New event</a></p>
<%
    }
%>
