/*
 * Exercises the potentials pages through their web forms: creating a potential, adding, viewing
 * and editing competitors, saving and showing a big-deal alert, and building and listing
 * forecasts. Each test posts the fields the pages send, then checks the stored rows with
 * queryValue and the rendered page. createPotential and addCompetitor return new ids that later
 * requests put into their URLs. Every potential names the account Analytical Engines with an empty
 * lookup id, and potentialIsCreated expects the lowest-id account of that name to be linked.
 */
package com.adventnet.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.time.LocalDate;

import org.junit.Test;

/**
 * The tests share one database, so rows are found by names that each test keeps distinct.
 */
public class PotentialTest extends WebAppTestBase {

    /** Posts the potential form as the page does (stage option value "probability:stage", probability filled in); returns the new id. */
    private static Object createPotential(String name, String amount, String closingDate, String stage) throws Exception {
        // The probability is the part of the stage value before the colon; "60:Id. Decision
        // Makers" gives 60. The actName id is left empty, so no account is chosen through the
        // lookup.
        post("/CreatePotential.do", "module", "Potentials", "property(Potential Name)", name,
                "property(Amount)", amount, "property(Account Name)", "Analytical Engines",
                "property(actName:Account Name)", "", "property(Closing Date)", closingDate, "property(Stage)", stage,
                "property(Probability)", stage.substring(0, stage.indexOf(':')));
        // The potential is read back by name, so each name must be unique.
        return queryValue("SELECT POTENTIALID FROM CrmPotential WHERE POTENTIALNAME = ?", name);
    }

    @Test
    public void potentialIsCreated() throws Exception {
        String form = get("/CreateEntity.do?module=Potentials").body();
        // The form must offer stages in probability:stage form and include the hidden account id
        // field.
        assertTrue(form, form.contains("value=\"60:Id. Decision Makers\"") && form.contains("name=\"property(actName:Account Name)\""));
        Object id = createPotential("Engine Deal", "12000", "6/15/2030", "60:Id. Decision Makers");
        assertNotNull(id);
        // The potential is also stored as a sales entity with SETYPE Potentials.
        assertEquals("Potentials", queryValue("SELECT SETYPE FROM CrmSalesEntity WHERE SEID = ?", id));
        assertEquals(12000.0, ((Number) queryValue("SELECT AMOUNT FROM CrmPotential WHERE POTENTIALID = ?", id)).doubleValue(), 0.001);
        // Only the stage text after the colon is stored.
        assertEquals("Id. Decision Makers", queryValue("SELECT STAGE FROM CrmPotential WHERE POTENTIALID = ?", id));
        // The posted month/day/year date 6/15/2030 comes back from the date column as 2030-06-15.
        assertEquals("2030-06-15", String.valueOf(queryValue("SELECT CLOSINGDATE FROM CrmPotential WHERE POTENTIALID = ?", id)));
        // The potential is expected in the Best Case category, stored as that category's id rather
        // than its name.
        assertEquals(queryValue("SELECT FORECASTCATEGORYID FROM CrmForecastCategory WHERE FORECASTCATEGORY = 'Best Case'"),
                queryValue("SELECT FORECASTCATEGORY FROM CrmPotential WHERE POTENTIALID = ?", id));
        // With no lookup id, the lowest-id account of the posted name is expected to be linked.
        assertEquals(queryValue("SELECT MIN(ACCOUNTID) FROM CrmAccount WHERE ACCOUNTNAME = 'Analytical Engines'"),
                queryValue("SELECT ACCOUNTID FROM CrmPotential WHERE POTENTIALID = ?", id));
        String record = get("/ShowEntityInfo.do?module=Potentials&id=" + id).body();
        assertTrue(record, record.contains("Engine Deal") && record.contains("<td>Id. Decision Makers</td>"));
    }

    @Test
    public void competitorIsAdded() throws Exception {
        Object id = createPotential("Loom Deal", "800", "3/1/2030", "10:Qualification");
        assertTrue(get("/ShowEntityInfo.do?module=Potentials&id=" + id).body().contains("/potentials/CreateCompetitor.do"));
        // Fields are posted under the names the competitor form uses.
        HttpResponse<String> saved = post("/potentials/CreateCompetitor.do", "id", id.toString(), "competitorname", "Jacquard Works",
                "website", "jacquard.example", "strenghts", "punched cards", "weaknesses", "slow");
        Object compId = queryValue("SELECT COMPETITORID FROM CrmCompetitor WHERE COMPETITORNAME = ?", "Jacquard Works");
        assertNotNull(compId);
        assertEquals("jacquard.example", queryValue("SELECT WEBSITE FROM CrmCompetitor WHERE COMPETITORID = ?", compId));
        // The competitor is tied to the potential through CrmPotCompetitorRel.
        assertEquals(id, queryValue("SELECT POTENTIALID FROM CrmPotCompetitorRel WHERE COMPETITORID = ?", compId));
        assertTrue(saved.body(), saved.body().contains("Jacquard Works"));
    }

    @Test
    public void bigDealAlertIsSet() throws Exception {
        assertTrue(get("/potentials/ShowBigDealInfo.do").body().contains("/potentials/CreateBigDealAlert.do"));
        HttpResponse<String> saved = post("/potentials/CreateBigDealAlert.do", "alertname", "Whale", "triggeramount", "50000",
                "triggerprobability", "70", "alertactive", "true", "fromname", "Sales", "fromemail", "sales@example.com",
                "notifyemails", "boss@example.com", "notifyccemails", "", "notifybccemails", "");
        assertEquals("Whale", queryValue("SELECT ALERTNAME FROM CrmBigDealAlert"));
        // The stored trigger amount comes back as a number and is compared as a long.
        assertEquals(50000L, ((Number) queryValue("SELECT TRIGGERAMOUNT FROM CrmBigDealAlert")).longValue());
        assertEquals(Boolean.TRUE, queryValue("SELECT ALERTACTIVE FROM CrmBigDealAlert"));
        assertTrue(saved.body(), saved.body().contains("boss@example.com"));
    }

    @Test
    public void forecastIsCreatedAndViewed() throws Exception {
        assertTrue(get("/CreateEntity.do?module=Forecasts").body().contains("/potentials/ForecastDetails.do"));
        // Asking for a year and quarter returns a sheet headed Q2-2031 that carries the create
        // form.
        String sheet = post("/potentials/ForecastDetails.do", "forecastYear", "2031", "forecastQuarter", "2").body();
        assertTrue(sheet, sheet.contains("Q2-2031") && sheet.contains("/potentials/CreateForecast.do"));
        // Posts months 4, 5 and 6 with quotas 1000, 2000 and 3000, commits 100, 200 and 300, and
        // best-case amounts 150, 250 and 350.
        HttpResponse<String> view = post("/potentials/CreateForecast.do", "forecastName", "Q2-2031", "forecastYear", "2031",
                "forecastQuarter", "2", "forecastMonth1", "4", "forecastMonth2", "5", "forecastMonth3", "6",
                "forecastQuota1", "1000", "forecastQuota2", "2000", "forecastQuota3", "3000", "commitAmount1", "100",
                "commitAmount2", "200", "commitAmount3", "300", "bestcaseAmount1", "150", "bestcaseAmount2", "250",
                "bestcaseAmount3", "350", "fcPotIdList", "", "fcCatIdList", "");
        Object id = queryValue("SELECT FORECASTID FROM CrmForecast WHERE FORECASTNAME = ?", "Q2-2031");
        assertNotNull(id);
        // The forecast's commit is the sum of the monthly commits: 100 + 200 + 300 = 600.
        assertEquals(600.0, ((Number) queryValue("SELECT COMMITAMOUNT FROM CrmForecast WHERE FORECASTID = ?", id)).doubleValue(), 0.001);
        // Monthly quotas are kept as detail rows summing to 1000 + 2000 + 3000 = 6000, and the
        // history row holds the same quarter total.
        assertEquals(6000.0, ((Number) queryValue("SELECT SUM(QUOTA) FROM CrmForecastDetails WHERE FORECASTID = ?", id)).doubleValue(), 0.001);
        assertEquals(6000.0, ((Number) queryValue("SELECT TOTALQTRQUOTAVAL FROM CrmForecastHistory WHERE FORECASTID = ?", id)).doubleValue(), 0.001);
        // The save ends on ViewForecast, which shows the forecast.
        assertTrue(view.body(), view.uri().getPath().endsWith("/potentials/ViewForecast.do") && view.body().contains("Q2-2031"));
        String again = get("/potentials/ViewForecast.do?module=Forecasts&forecastId=" + id).body();
        // Viewing the forecast again shows the quarter quota 6000.0 and names June, the third
        // month posted.
        assertTrue(again, again.contains("<td>6000.0</td>") && again.contains("June"));
    }

    @Test
    public void closedPotentialOfThisMonthCountsInTheClosedSum() throws Exception {
        // The closing date is today in month/day/year form, so the deal falls in the current month
        // and quarter.
        LocalDate today = LocalDate.now();
        createPotential("Won Deal", "4321", today.getMonthValue() + "/" + today.getDayOfMonth() + "/" + today.getYear(), "100:Closed Won");
        // Sums the amounts of present potentials in the Closed category that are owned by user 1
        // and close this month. Earlier runs can add their own won deals, hence >= rather than an
        // exact total.
        Object closed = queryValue("SELECT SUM(p.AMOUNT) FROM CrmPotential p JOIN CrmSalesEntity s ON s.SEID = p.POTENTIALID"
                + " JOIN CrmForecastCategory c ON c.FORECASTCATEGORYID = p.FORECASTCATEGORY WHERE c.FORECASTCATEGORY = 'Closed'"
                + " AND s.SMOWNERID = 1 AND s.PRESENCE AND YEAR(p.CLOSINGDATE) = ? AND MONTH(p.CLOSINGDATE) = ?",
                today.getYear(), today.getMonthValue());
        assertTrue(((Number) closed).doubleValue() >= 4321);
        // Quarter from month is (month - 1) / 3 + 1 in integer division: May gives 4 / 3 + 1 = 2,
        // and December gives 11 / 3 + 1 = 4.
        int quarter = (today.getMonthValue() - 1) / 3 + 1;
        String sheet = post("/potentials/ForecastDetails.do", "forecastYear", String.valueOf(today.getYear()),
                "forecastQuarter", String.valueOf(quarter)).body();
        // The sheet must print the same closed sum as a double and list the won deal.
        assertTrue(sheet, sheet.contains("<td>" + ((Number) closed).doubleValue() + "</td>") && sheet.contains("Won Deal"));
    }

    /** Adds a competitor to the potential as the record page's form does; returns its id. */
    private static Object addCompetitor(Object potentialId, String name) throws Exception {
        // Website, strengths and weaknesses are fixed and only the name varies. The id is read
        // back by that name, so names must be unique.
        post("/potentials/CreateCompetitor.do", "id", potentialId.toString(), "competitorname", name,
                "website", "rival.example", "strenghts", "cheap", "weaknesses", "late");
        return queryValue("SELECT COMPETITORID FROM CrmCompetitor WHERE COMPETITORNAME = ?", name);
    }

    @Test
    public void competitorIsViewed() throws Exception {
        Object id = createPotential("Mill Deal", "900", "4/1/2030", "10:Qualification");
        Object compId = addCompetitor(id, "Babbage Mills");
        // The record page must link to the competitor by its id.
        assertTrue(get("/ShowEntityInfo.do?module=Potentials&id=" + id).body().contains("/potentials/ViewCompetitorInfo.do?competitorid=" + compId));
        String view = get("/potentials/ViewCompetitorInfo.do?competitorid=" + compId).body();
        // The view must name the potential and link to the edit form with both the competitor id
        // and the potential id.
        assertTrue(view, view.contains("<td>Babbage Mills</td>") && view.contains("<td>rival.example</td>") && view.contains("<td>Mill Deal</td>")
                && view.contains("/potentials/EditCompetitor.do?competitorid=" + compId + "&id=" + id));
    }

    @Test
    public void competitorIsEdited() throws Exception {
        Object id = createPotential("Gear Deal", "700", "5/1/2030", "10:Qualification");
        Object compId = addCompetitor(id, "Difference Works");
        String form = get("/potentials/EditCompetitor.do?competitorid=" + compId + "&id=" + id).body();
        // The edit form must set ActionType to Edit, carry the potential id and be prefilled with
        // the current name.
        assertTrue(form, form.contains("name=\"ActionType\" value=\"Edit\"") && form.contains("name=\"id\" value=\"" + id + "\"")
                && form.contains("value=\"Difference Works\""));
        // Posting ActionType Edit with the competitor id updates that row. The response lands on
        // the potential's record page.
        HttpResponse<String> saved = post("/potentials/CreateCompetitor.do", "ActionType", "Edit", "competitorid", compId.toString(),
                "id", id.toString(), "returnAnchor", "competitors", "competitorname", "Analytical Works", "website", "works.example",
                "strenghts", "fast", "weaknesses", "costly");
        assertEquals("Analytical Works", queryValue("SELECT COMPETITORNAME FROM CrmCompetitor WHERE COMPETITORID = ?", compId));
        // The weaknesses field is stored in the WEAKNESS column.
        assertEquals("costly", queryValue("SELECT WEAKNESS FROM CrmCompetitor WHERE COMPETITORID = ?", compId));
        assertTrue(saved.body(), saved.uri().getPath().endsWith("/ShowEntityInfo.do") && saved.body().contains("Gear Deal")
                && saved.body().contains("Analytical Works"));
    }

    @Test
    public void bigDealPageShowsTheStoredAlert() throws Exception {
        // alertactive is not posted, and the page below is expected to show it as false.
        post("/potentials/CreateBigDealAlert.do", "alertname", "Orca", "triggeramount", "75000", "triggerprobability", "80",
                "fromname", "Desk", "fromemail", "desk@example.com", "notifyemails", "chief@example.com",
                "notifyccemails", "", "notifybccemails", "");
        String page = get("/potentials/ShowBigDealInfo.do").body();
        // The page must refill its inputs from the stored alert, in the name/id f_ markup.
        assertTrue(page, page.contains("name=\"alertname\" id=\"f_alertname\" value=\"Orca\"")
                && page.contains("name=\"triggeramount\" id=\"f_triggeramount\" value=\"75000\"")
                && page.contains("name=\"alertactive\" id=\"f_alertactive\" value=\"false\"")
                && page.contains("name=\"notifyemails\" id=\"f_notifyemails\" value=\"chief@example.com\""));
    }

    @Test
    public void forecastsAreListed() throws Exception {
        // A fourth-quarter forecast with quotas 10, 20 and 30, commits 1, 2 and 3, and best-case
        // amounts 4, 5 and 6.
        post("/potentials/CreateForecast.do", "forecastName", "Q4-2032", "forecastYear", "2032", "forecastQuarter", "4",
                "forecastMonth1", "10", "forecastMonth2", "11", "forecastMonth3", "12", "forecastQuota1", "10", "forecastQuota2", "20",
                "forecastQuota3", "30", "commitAmount1", "1", "commitAmount2", "2", "commitAmount3", "3", "bestcaseAmount1", "4",
                "bestcaseAmount2", "5", "bestcaseAmount3", "6", "fcPotIdList", "", "fcCatIdList", "");
        Object id = queryValue("SELECT FORECASTID FROM CrmForecast WHERE FORECASTNAME = ?", "Q4-2032");
        HttpResponse<String> list = get("/ShowDetails.do?module=Forecasts");
        // The list must link the forecast by its id. The 15.0 it must show equals the posted
        // best-case amounts 4 + 5 + 6.
        assertTrue(list.body(), list.body().contains("<a href=\"/crm/potentials/ViewForecast.do?module=Forecasts&forecastId=" + id + "\">Q4-2032</a>")
                && list.body().contains("<td>15.0</td>"));
        // The forecast list must not show the account name the potentials use.
        assertTrue(list.body(), !list.body().contains("Analytical Engines"));
    }
}
