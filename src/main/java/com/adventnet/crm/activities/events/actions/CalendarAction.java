/*
 * Works out a date window for a day, week or month calendar view, loads the events that start
 * inside it, and forwards to the view named by the "type" parameter. The request carries day,
 * week, month and year offsets. The navigation mode nudges one of them, and all four are then
 * applied to the base date, which is "obtaineddate" or now. The window's start and end become
 * yyyy-MM-dd strings that bound CrmEvent.EVENTSTARTDATETIME in a single query, together with a
 * PRESENCE check. The shifted calendars, the updated offsets and the query result go back as
 * request attributes, so the page can build the next navigation link from them.
 */
package com.adventnet.crm.activities.events.actions;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This is the CalendarView action class.
 */
public class CalendarAction extends Action
{
    private static Logger logger = Logger.getLogger(CalendarAction.class.getName());

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws ServletException, IOException, Exception {

        String target = null;
        String type = request.getParameter("type");
        String startdate = request.getParameter("obtaineddate");
        String mode_of_navigation = request.getParameter("mode");
        String daycounter = request.getParameter("day");
        String weekcounter = request.getParameter("week");
        String monthcounter = request.getParameter("month");
        String yearcounter = request.getParameter("year");
        int day =0;
        int week = 0;
        int month = 0;
        int year = 0;
        Calendar cal1 = null;
        Calendar cal = Calendar.getInstance();
        Date date = null;
        String enddate = null;
        Criteria cr =null;
        // Offsets are parsed only when a mode is sent. Without a mode all four stay 0 and the view
        // shows the base date itself. A non-numeric counter makes Integer.parseInt throw, and
        // execute passes that exception on.
        if(mode_of_navigation!=null)
        {
            if(daycounter!=null)
                day = Integer.parseInt(daycounter);
            if(weekcounter!=null)
                week = Integer.parseInt(weekcounter);
            if(monthcounter!=null)
                month = Integer.parseInt(monthcounter);
            if(yearcounter!=null)
                year = Integer.parseInt(yearcounter);

            // Each counter is a running offset from the base date, not an absolute value, so the
            // page must send all four back on every step. Only one counter moves per request, and
            // an unknown mode moves none.
            if(mode_of_navigation.equals("nextday"))
                day=day+1;
            else if(mode_of_navigation.equals("previousday"))
                day=day-1;
            else if(mode_of_navigation.equals("nextweek"))
                week=week+1;
            else if(mode_of_navigation.equals("previousweek"))
                week=week-1;
            else if(mode_of_navigation.equals("nextmonth"))
                month=month+1;
            else if(mode_of_navigation.equals("previousmonth"))
                month=month-1;
            else if(mode_of_navigation.equals("nextyear"))
                year=year+1;
            else if(mode_of_navigation.equals("previousyear"))
                year=year-1;
        }
        // The base date must be in yyyy-MM-dd form, and a ParseException propagates out of
        // execute. With no date, cal keeps the current time.
        if(startdate!=null)
        {
            date = new SimpleDateFormat("yyyy-MM-dd").parse(startdate);
            cal.setTime(date);
        }

        // Offsets are applied in order: days, then weeks, then months, then years. For example,
        // day=3 and month=-1 moves three days forward and then one month back. A month step that
        // lands past the end of a shorter month is clamped by Calendar to that month's last day.
        cal.add(Calendar.DAY_OF_MONTH, day);
        cal.add(Calendar.WEEK_OF_YEAR,week);
        cal.add(Calendar.MONTH,month);
        cal.add(Calendar.YEAR,year);

        // Every branch below calls type.equals, so the "type" parameter must be present.
        if(type.equals("weekview"))
        {
            // Where a week starts on Sunday, a Sunday belongs to the following Monday's week, so
            // setting MONDAY directly would jump forward one day. Stepping back a week first keeps
            // the window Monday to Sunday. Where weeks start on Monday, Sunday is already the last
            // day of its Monday's week.
            if(cal.get(Calendar.DAY_OF_WEEK)== Calendar.SUNDAY && cal.getFirstDayOfWeek() != Calendar.MONDAY)
                cal.add(Calendar.WEEK_OF_YEAR,-1);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            startdate = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
            // The clone lets cal1 move to the end of the window while cal keeps the start, which
            // is also passed to the page. For a week view the end is the following Monday.
            cal1 = (Calendar)cal.clone();
            cal1.add(Calendar.WEEK_OF_YEAR,1);
            cal1.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            enddate = new SimpleDateFormat("yyyy-MM-dd").format(cal1.getTime());
            request.setAttribute("title_key","crm.title.calendar.weekview");
        }
        // For a day view the window runs from the shifted day to the day after it.
        if(type.equals("dayview"))
        {
            startdate = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
            cal1 = (Calendar)cal.clone();
            cal1.add(Calendar.DAY_OF_YEAR,1);
            enddate = new SimpleDateFormat("yyyy-MM-dd").format(cal1.getTime());
            request.setAttribute("title_key","crm.title.calendar.dayview");
        }
        // For a month view the window runs from the first day of the shifted month to the first
        // day of the next month. For example, with month=1 the start is the 1st of next month and
        // the end is the 1st of the month after.
        if(type.equals("monthview"))
        {
            cal.set(Calendar.DAY_OF_MONTH,1);
            startdate = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
            cal1 = (Calendar)cal.clone();
            cal1.set(Calendar.DAY_OF_MONTH,1);
            cal1.add(Calendar.MONTH,1);
            enddate = new SimpleDateFormat("yyyy-MM-dd").format(cal1.getTime());
            request.setAttribute("title_key","crm.title.calendar.monthview");
        }

        // Each sales entity is joined to its activity by SEID = ACTIVITYID, and each activity to
        // its event by ACTIVITYID = EVENTID. The query selects every column and sorts by start
        // time, earliest first.
        SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
        sq.addJoin(new Join(new Table("CrmSalesEntity"),new Table("CrmActivity"),new String[] {"SEID"},new String[] {"ACTIVITYID"},1));
        sq.addJoin(new Join(new Table("CrmActivity"),new Table("CrmEvent"),new String[] {"ACTIVITYID"},new String[] {"EVENTID"},1));
        sq.addSelectColumn(new Column(null,"*"));
        sq.addSortColumn(new SortColumn("CrmEvent","EVENTSTARTDATETIME", true));
        //send  date range
        cr = new Criteria(new Column("CrmEvent","EVENTSTARTDATETIME"),startdate,4);
        cr = cr.and(new Criteria(new Column("CrmEvent","EVENTSTARTDATETIME"),enddate,7));
        cr = cr.and(new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(true),0));
        sq.setCriteria(cr);
        // The query runs on the non-cache persistence handle.
        DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        // The "calendar" attribute holds the window start after the week or month adjustment, and
        // "calendar1" holds the end. The counters are returned so the next link can carry them
        // forward.
        request.setAttribute("calendar",cal);
        request.setAttribute("calendar1",cal1);
        request.setAttribute("day",new Integer(day));
        request.setAttribute("month",new Integer(month));
        request.setAttribute("year",new Integer(year));
        request.setAttribute("week",new Integer(week));
        request.setAttribute("dataobject",dobj);
        // Forward names must match the type values weekview, dayview and monthview.
        return mapping.findForward(type);
    }       
}
