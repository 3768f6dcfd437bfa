/*
 * Drives the web app through the form posts and page requests of WebAppTestBase, then checks the
 * saved rows with queryValue. The create helpers post the same fields a browser form would send,
 * including the hidden id fields that the lookups fill. Each helper then reads the new row's id
 * back by its name or subject, and the tests pass that id on to the next post. So a later record
 * refers to rows created earlier, and a helper fails at once if a record it looks up was not
 * created first. The tests cover quotes, sales orders, purchase orders and invoices with their
 * product lines and stock, price book list prices, potential contact roles, the stage list, and
 * quotas and the fiscal year.
 */
package com.adventnet.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

/** Products, price books, vendors, quotes, orders and invoices; the potentials' contact roles, stages, quotas and fiscal year. */
public class InventoryTest extends WebAppTestBase {

    /**
     * Runs the query and fails the test with the SQL as its message when the result is null, so
     * every helper either returns a real id or stops at the save that went wrong.
     */
    private static Object id(String sql, Object... params) throws Exception {
        Object id = queryValue(sql, params);
        assertNotNull(sql, id);
        return id;
    }

    /**
     * MAX picks the highest id when several vendors share the name, so the newest vendor is
     * returned.
     */
    private static Object createVendor(String name) throws Exception {
        post("/CreateCommonModule.do", "module", "Vendors", "property(Vendor Name)", name, "property(City)", "Leeds");
        return id("SELECT MAX(VENDORID) FROM CrmVendors WHERE VENDORNAME = ?", name);
    }

    /** The vendor is chosen by lookup: its name and its id. */
    private static Object createProduct(String name, String vendor, String stock) throws Exception {
        // The vendor's id is needed for the hidden "vendorName:Vendor Name" field, so the vendor
        // must exist first or id() fails before anything is posted. The unit price is fixed at
        // 12.5, the list price that createQuote sends.
        Object vendorId = id("SELECT MAX(VENDORID) FROM CrmVendors WHERE VENDORNAME = ?", vendor);
        post("/CreateCommonModule.do", "module", "Products", "property(Product Name)", name, "property(Product Active)", "on",
                "property(Vendor Name)", vendor, "property(vendorName:Vendor Name)", vendorId.toString(),
                "property(Unit Price)", "12.5", "property(Qty in Stock)", stock, "property(Reorder Level)", "0");
        return id("SELECT MAX(PRODUCTID) FROM CrmProducts WHERE PRODUCTNAME = ?", name);
    }

    /**
     * The Active field is sent as "on", as a ticked checkbox.
     */
    private static Object createPriceBook(String name) throws Exception {
        post("/CreateCommonModule.do", "module", "PriceBooks", "property(Price Book Name)", name, "property(Active)", "on");
        return id("SELECT MAX(BOOKID) FROM CrmPriceBooks WHERE BOOKNAME = ?", name);
    }

    /**
     * Accounts are saved through CreateAccount.do rather than the common module used by the other
     * helpers.
     */
    private static Object createAccount(String name) throws Exception {
        post("/CreateAccount.do", "module", "Accounts", "property(Account Name)", name, "property(Billing City)", "York");
        return id("SELECT MAX(ACCOUNTID) FROM CrmAccount WHERE ACCOUNTNAME = ?", name);
    }

    /** A quote with one product line, as the form sends it (its script counts the filled lines and works out the line total). */
    private static Object createQuote(String subject, String account, Object productId, String qty) throws Exception {
        // The account must already exist, because its id fills the hidden "actName:Account Name"
        // field. The line total is qty times 12.5, so qty "4" gives "50.0" and "2" gives "25.0". A
        // qty that is not a whole number makes Integer.parseInt throw. The Grand Total is always
        // "50" whatever qty is. The line's product name is read from the database by the given
        // product id.
        Object accountId = id("SELECT MAX(ACCOUNTID) FROM CrmAccount WHERE ACCOUNTNAME = ?", account);
        post("/CreateCommonModule.do", "module", "Quotes", "property(Subject)", subject,
                "property(Account Name)", account, "property(actName:Account Name)", accountId.toString(),
                "property(Billing City)", "York", "property(totalProductCount)", "1",
                "property(hdnProductName1)", String.valueOf(queryValue("SELECT PRODUCTNAME FROM CrmProducts WHERE PRODUCTID = ?", productId)),
                "property(hdnProductId1)", productId.toString(),
                "property(txtQty1)", qty, "property(txtListPrice1)", "12.5",
                "property(hdnTotal1)", String.valueOf(Integer.parseInt(qty) * 12.5), "property(Grand Total)", "50");
        // Returns the highest quote id with this subject.
        return id("SELECT MAX(QUOTEID) FROM CrmQuote WHERE QUOTESUBJECT = ?", subject);
    }

    @Test
    public void inventoryRecordsAreCreatedWithProductLines() throws Exception {
        // The product form must offer the hidden vendor id field that createProduct fills.
        String productForm = get("/CreateEntity.do?module=Products").body();
        assertTrue(productForm, productForm.contains("name=\"property(vendorName:Vendor Name)\""));
        Object vendor = createVendor("Tyrell Supplies");
        Object product = createProduct("Flux Valve", "Tyrell Supplies", "100");
        // The product's vendor column must hold the id that came through the hidden field.
        assertEquals(vendor, queryValue("SELECT VENDORID FROM CrmProducts WHERE PRODUCTID = ?", product));
        createPriceBook("Wholesale Book");
        Object account = createAccount("Wayne Freight");

        String quoteForm = get("/CreateEntity.do?module=Quotes").body();
        // The quote form must carry the first line's hidden product id and the line count that
        // createQuote posts.
        assertTrue(quoteForm, quoteForm.contains("name=\"property(hdnProductId1)\"") && quoteForm.contains("name=\"property(totalProductCount)\""));
        Object quote = createQuote("Valves for Wayne", "Wayne Freight", product, "4");
        assertEquals(account, queryValue("SELECT ACCOUNTID FROM CrmQuote WHERE QUOTEID = ?", quote));
        // The quote's own id is the INVENTORYID of its line rows, and the quantity is the "4"
        // passed to createQuote.
        assertEquals(4, ((Number) queryValue("SELECT QUANTITY FROM CrmPrdInventoryRel WHERE INVENTORYID = ? AND PRODUCTID = ?", quote, product)).intValue());

        // a sales order filled in from the quote: its account, address and product lines come along
        String filled = post("/FillEntityObject.do?operation=create&fillUpModule=Quotes", "module", "SalesOrders",
                "property(quoteName:Quote Name)", quote.toString()).body();
        // The fill-up response must copy the quote's product id, account name and quantity 4 into
        // the new sales order's form.
        assertTrue(filled, filled.contains("name=\"property(hdnProductId1)\" value=\"" + product + "\"")
                && filled.contains("value=\"Wayne Freight\"") && filled.contains("name=\"property(txtQty1)\" value=\"4\""));
        // The order is linked to the quote through the hidden quote id, and it repeats the quote's
        // single line of 4 at 12.5.
        post("/CreateCommonModule.do", "module", "SalesOrders", "property(Subject)", "Order for Wayne",
                "property(Quote Name)", "Valves for Wayne", "property(quoteName:Quote Name)", quote.toString(),
                "property(Account Name)", "Wayne Freight", "property(actName:Account Name)", account.toString(),
                "property(totalProductCount)", "1", "property(hdnProductName1)", "Flux Valve", "property(hdnProductId1)", product.toString(),
                "property(txtQty1)", "4", "property(txtListPrice1)", "12.5", "property(hdnTotal1)", "50");
        // No MAX is used here, because this subject is only saved once in this test.
        Object order = id("SELECT SALESORDERID FROM CrmSalesOrder WHERE SALESORDERSUBJECT = 'Order for Wayne'");
        // The order row must keep the id of the quote it was made from.
        assertEquals(quote, queryValue("SELECT QUOTEID FROM CrmSalesOrder WHERE SALESORDERID = ?", order));

        // a purchase order from the vendor, one line naming a product that does not exist yet: it is created
        post("/CreateCommonModule.do", "module", "PurchaseOrders", "property(Subject)", "Restock valves",
                "property(Vendor Name)", "Tyrell Supplies", "property(vendorName:Vendor Name)", vendor.toString(),
                "property(totalProductCount)", "2", "property(hdnProductName1)", "Flux Valve", "property(hdnProductId1)", product.toString(),
                "property(txtQty1)", "10", "property(txtListPrice1)", "9", "property(hdnTotal1)", "90",
                "property(hdnProductName2)", "Flux Gasket", "property(hdnProductId2)", "",
                "property(txtQty2)", "3", "property(txtListPrice2)", "2", "property(hdnTotal2)", "6");
        // The second line has an empty product id and a new name, so saving the order must create
        // that product. It is then found by name, and its line quantity must be 3.
        Object po = id("SELECT PURCHASEORDERID FROM CrmPurchaseOrder WHERE PURCHASEORDERSUBJECT = 'Restock valves'");
        // The purchase order must store the vendor id from the hidden field.
        assertEquals(vendor, queryValue("SELECT VENDORID FROM CrmPurchaseOrder WHERE PURCHASEORDERID = ?", po));
        Object gasket = id("SELECT PRODUCTID FROM CrmProducts WHERE PRODUCTNAME = 'Flux Gasket'");
        assertEquals(3, ((Number) queryValue("SELECT QUANTITY FROM CrmPrdInventoryRel WHERE INVENTORYID = ? AND PRODUCTID = ?", po, gasket)).intValue());

        // an invoice filled in from the sales order; saving it takes the quantity out of stock
        String fromOrder = post("/FillEntityObject.do?operation=create&fillUpModule=SalesOrders", "module", "Invoices",
                "property(salesorder:Sales Order)", order.toString()).body();
        assertTrue(fromOrder, fromOrder.contains("name=\"property(hdnProductId1)\" value=\"" + product + "\""));
        post("/CreateCommonModule.do", "module", "Invoices", "property(Subject)", "Invoice for Wayne",
                "property(Sales Order)", "Order for Wayne", "property(salesorder:Sales Order)", order.toString(),
                "property(Account Name)", "Wayne Freight", "property(actName:Account Name)", account.toString(),
                "property(totalProductCount)", "1", "property(hdnProductName1)", "Flux Valve", "property(hdnProductId1)", product.toString(),
                "property(txtQty1)", "4", "property(txtListPrice1)", "12.5", "property(hdnTotal1)", "50");
        Object invoice = id("SELECT INVOICEID FROM CrmInvoice WHERE INVOICESUBJECT = 'Invoice for Wayne'");
        // The invoice row must keep the id of the sales order it was made from.
        assertEquals(order, queryValue("SELECT SALESORDERID FROM CrmInvoice WHERE INVOICEID = ?", invoice));
        // The product was created with 100 in stock, and the expected 96 is 100 minus the
        // invoice's 4. So the quote, the sales order and the purchase order of 10 must leave the
        // stock as it was.
        assertEquals(96, ((Number) queryValue("SELECT QUANTITY_IN_STOCK FROM CrmProducts WHERE PRODUCTID = ?", product)).intValue());
    }

    @Test
    public void invoiceLineNamingANewProductWithNoStockGivenIsSaved() throws Exception {
        // The invoice has no account, and its only line names a product with no id and no stock
        // field.
        HttpResponse<String> saved = post("/CreateCommonModule.do", "module", "Invoices", "property(Subject)", "Sprocket invoice",
                "property(totalProductCount)", "1", "property(hdnProductName1)", "Fresh Sprocket", "property(hdnProductId1)", "",
                "property(txtQty1)", "2", "property(txtListPrice1)", "5", "property(hdnTotal1)", "10");
        // The save must answer 200 with a page showing the new invoice's subject.
        assertEquals(200, saved.statusCode());
        assertTrue(saved.body(), saved.body().contains("Sprocket invoice"));
        // The new product starts with no stock, so the invoice's quantity of 2 leaves it at -2.
        assertEquals(-2, ((Number) queryValue("SELECT QUANTITY_IN_STOCK FROM CrmProducts WHERE PRODUCTNAME = 'Fresh Sprocket'")).intValue());
    }

    @Test
    public void quoteIsPrintedWithItsLinesAndAddress() throws Exception {
        createVendor("Drum Vendor");
        createAccount("Drum Buyers");
        Object product = createProduct("Print Drum", "Drum Vendor", "10");
        Object quote = createQuote("Drums quote", "Drum Buyers", product, "2");
        // Quantity 2 at 12.5 gives 25.0, printed as a double. The billing city York comes from
        // createQuote.
        String print = get("/ShowEntityInfo.do?module=Quotes&id=" + quote + "&action=print").body();
        assertTrue(print, print.contains("<td>Print Drum</td><td>2</td><td>12.5</td><td>25.0</td>") && print.contains("<td>York</td>"));
        // The print view must not offer the edit link.
        assertFalse(print, print.contains("/Edit.do?module=Quotes"));
        // The normal detail page must link to the print view.
        assertTrue(get("/ShowEntityInfo.do?module=Quotes&id=" + quote).body().contains("action=print"));
    }

    @Test
    public void quoteEditReplacesItsProductLines() throws Exception {
        createVendor("Cog Vendor");
        createAccount("Cog Buyers");
        Object product = createProduct("Edit Cog", "Cog Vendor", "10");
        Object quote = createQuote("Cogs quote", "Cog Buyers", product, "2");
        // The edit form must be filled with the saved quantity 2 and must mark the post as an
        // edit.
        String form = get("/Edit.do?module=Quotes&id=" + quote).body();
        assertTrue(form, form.contains("name=\"property(txtQty1)\" value=\"2\"") && form.contains("name=\"ActionType\" value=\"Edit\""));
        // Edits go to the same CreateCommonModule.do as creates, marked by ActionType Edit and
        // property(id). The owner id is read from CrmSalesEntity using the quote id as SEID, so
        // the quote id is also its sales entity id.
        post("/CreateCommonModule.do", "module", "Quotes", "ActionType", "Edit", "property(id)", quote.toString(),
                "property(ownerId)", String.valueOf(queryValue("SELECT SMOWNERID FROM CrmSalesEntity WHERE SEID = ?", quote)),
                "property(Subject)", "Cogs quote", "property(Billing City)", "Hull",
                "property(totalProductCount)", "1", "property(hdnProductName1)", "Edit Cog", "property(hdnProductId1)", product.toString(),
                "property(txtQty1)", "7", "property(txtListPrice1)", "1", "property(hdnTotal1)", "7");
        // Exactly one line must remain after the edit, so the old line of 2 is replaced, not kept
        // beside the new line of 7.
        assertEquals(1L, ((Number) queryValue("SELECT COUNT(*) FROM CrmPrdInventoryRel WHERE INVENTORYID = ?", quote)).longValue());
        assertEquals(7, ((Number) queryValue("SELECT QUANTITY FROM CrmPrdInventoryRel WHERE INVENTORYID = ?", quote)).intValue());
        // Fields outside the product lines are updated too: the billing city changes from York to
        // Hull.
        assertEquals("Hull", queryValue("SELECT BILLINGCITY FROM CrmQuote WHERE QUOTEID = ?", quote));
    }

    @Test
    public void invoiceEditKeepsEachProductsStock() throws Exception {
        createVendor("Pin Vendor");
        // Both products start with 100 in stock.
        Object pin = createProduct("Stock Pin", "Pin Vendor", "100");
        Object nut = createProduct("Stock Nut", "Pin Vendor", "100");
        post("/CreateCommonModule.do", "module", "Invoices", "property(Subject)", "Pins and nuts", "property(totalProductCount)", "2",
                "property(hdnProductName1)", "Stock Nut", "property(hdnProductId1)", nut.toString(),
                "property(txtQty1)", "1", "property(txtListPrice1)", "12.5", "property(hdnTotal1)", "12.5",
                "property(hdnProductName2)", "Stock Pin", "property(hdnProductId2)", pin.toString(),
                "property(txtQty2)", "5", "property(txtListPrice2)", "12.5", "property(hdnTotal2)", "62.5");
        Object invoice = id("SELECT INVOICEID FROM CrmInvoice WHERE INVOICESUBJECT = 'Pins and nuts'");
        // Saving the invoice takes the pin's 5 off its stock: 100 - 5 = 95.
        assertEquals(95, ((Number) queryValue("SELECT QUANTITY_IN_STOCK FROM CrmProducts WHERE PRODUCTID = ?", pin)).intValue());
        // saved again with the same lines: each product's stock stays as it was
        post("/CreateCommonModule.do", "module", "Invoices", "ActionType", "Edit", "property(id)", invoice.toString(),
                "property(ownerId)", String.valueOf(queryValue("SELECT SMOWNERID FROM CrmSalesEntity WHERE SEID = ?", invoice)),
                "property(Subject)", "Pins and nuts", "property(totalProductCount)", "2",
                "property(hdnProductName1)", "Stock Nut", "property(hdnProductId1)", nut.toString(),
                "property(txtQty1)", "1", "property(txtListPrice1)", "12.5", "property(hdnTotal1)", "12.5",
                "property(hdnProductName2)", "Stock Pin", "property(hdnProductId2)", pin.toString(),
                "property(txtQty2)", "5", "property(txtListPrice2)", "12.5", "property(hdnTotal2)", "62.5");
        // The edit repeats the same lines, so the stock is not reduced a second time. The pin
        // stays at 95 and the nut at 99, which is 100 - 1.
        assertEquals(95, ((Number) queryValue("SELECT QUANTITY_IN_STOCK FROM CrmProducts WHERE PRODUCTID = ?", pin)).intValue());
        assertEquals(99, ((Number) queryValue("SELECT QUANTITY_IN_STOCK FROM CrmProducts WHERE PRODUCTID = ?", nut)).intValue());
    }

    @Test
    public void productsAreRelatedToPriceBooksWithListPrices() throws Exception {
        createVendor("Book Vendor");
        Object bolt = createProduct("Book Bolt", "Book Vendor", "5");
        Object nut = createProduct("Book Nut", "Book Vendor", "5");
        Object book = createPriceBook("Spring Book");
        // The add page must list the unrelated products with a checkbox named "value" plus the
        // product id, and it must post to AddMultiValues.do.
        String add = get("/ShowMultiValuesForAdd.do?frommodule=PriceBooks&tomodule=Products&moduleid=" + book).body();
        assertTrue(add, add.contains("Book Bolt") && add.contains("name=\"value" + nut + "\"") && add.contains("/AddMultiValues.do"));
        // The ids and prices are lists ended by ";" and are paired by position, so the bolt gets
        // 11 and the nut gets 6.
        post("/AddMultiValues.do", "frommodule", "PriceBooks", "tomodule", "Products", "moduleid", book.toString(),
                "idlist", bolt + ";" + nut + ";", "pricelist", "11;6;");
        assertEquals(11.0, ((Number) queryValue("SELECT LISTPRICE FROM CrmPrdPriceBkRel WHERE BOOKID = ? AND PRODUCTID = ?", book, bolt)).doubleValue(), 0.001);
        String bookPage = get("/ShowEntityInfo.do?module=PriceBooks&id=" + book).body();
        assertTrue(bookPage, bookPage.contains("Book Bolt") && bookPage.contains("Book Nut"));
        // related products are no longer offered for adding; the list prices page shows them with their prices
        assertFalse(get("/ShowMultiValuesForAdd.do?frommodule=PriceBooks&tomodule=Products&moduleid=" + book).body().contains("Book Bolt"));
        // Seen from the product, the EditAll page lists the price book with the price shown as
        // "11.0" and offers a MassDelete form.
        String prices = get("/ShowMultiValuesForAdd.do?frommodule=Products&tomodule=PriceBooks&moduleid=" + bolt + "&EditAll=true").body();
        assertTrue(prices, prices.contains("Spring Book") && prices.contains("value=\"11.0\"") && prices.contains("/MassDelete.do"));

        // a new list price of one product in the book leaves the other product's price alone
        post("/AddMultiValues.do", "frommodule", "Products", "tomodule", "PriceBooks", "moduleid", bolt.toString(), "Edit", "true",
                "idlist", book + ";", "pricelist", "10.5;");
        // Posted from the product side with Edit "true", the single pair changes only the bolt's
        // row to 10.5.
        assertEquals(10.5, ((Number) queryValue("SELECT LISTPRICE FROM CrmPrdPriceBkRel WHERE BOOKID = ? AND PRODUCTID = ?", book, bolt)).doubleValue(), 0.001);
        // The nut's price of 6 in the same book must stay as it was.
        assertEquals(6.0, ((Number) queryValue("SELECT LISTPRICE FROM CrmPrdPriceBkRel WHERE BOOKID = ? AND PRODUCTID = ?", book, nut)).doubleValue(), 0.001);

        // MassDelete removes the nut's relation to the book. The bolt's relation must remain.
        post("/MassDelete.do", "module", "MultiValued", "actModule", "PriceBooks", "actId", book.toString(), "tomodule", "Products",
                "idlist", nut + ";");
        assertNull(queryValue("SELECT LISTPRICE FROM CrmPrdPriceBkRel WHERE BOOKID = ? AND PRODUCTID = ?", book, nut));
        assertNotNull(queryValue("SELECT LISTPRICE FROM CrmPrdPriceBkRel WHERE BOOKID = ? AND PRODUCTID = ?", book, bolt));
    }

    private static Object createPotential(String name, String stage, String accountName) throws Exception {
        // The probability sent is the stage text before ":", so "10:Qualification" gives "10" and
        // "50:Pilot" gives "50". A stage without ":" makes indexOf return -1, and substring then
        // throws. The hidden account id is sent empty, so only the account name is posted.
        post("/CreatePotential.do", "module", "Potentials", "property(Potential Name)", name, "property(Amount)", "500",
                "property(Account Name)", accountName, "property(actName:Account Name)", "", "property(Closing Date)", "6/1/2030",
                "property(Stage)", stage, "property(Probability)", stage.substring(0, stage.indexOf(':')));
        // The potential id is read back by name without MAX.
        return id("SELECT POTENTIALID FROM CrmPotential WHERE POTENTIALNAME = ?", name);
    }

    @Test
    public void contactRolesAreSetOnAPotential() throws Exception {
        // The contact is tied to the account, so the roles page of a potential on that account
        // lists it.
        Object account = createAccount("Roles Account");
        post("/CreateContact.do", "module", "Contacts", "property(First Name)", "Rita", "property(Last Name)", "Roleplayer",
                "property(Account Name)", "Roles Account", "property(actName:Account Name)", account.toString());
        Object contact = id("SELECT CONTACTID FROM CrmContactDetails WHERE LASTNAME = 'Roleplayer'");
        Object potential = createPotential("Roles Deal", "10:Qualification", "Roles Account");
        Object evaluator = id("SELECT CNTROLEID FROM CrmContactRole WHERE ROLENAME = 'Evaluator'");

        String page = get("/potentials/ContactsRolesMapping.do?id=" + potential).body();
        // The page must name the contact, offer the first row's checkbox and list the Evaluator
        // role.
        assertTrue(page, page.contains("Rita Roleplayer") && page.contains("name=\"property(CHECKBOX1)\"") && page.contains("Evaluator"));
        // The count field says one row follows. That row holds the contact id, the role id and a
        // ticked checkbox, each with the suffix 1.
        post("/potentials/UpdateContactsRolesMapping.do", "potentialId", potential.toString(), "count", "1",
                "property(CID1)", contact.toString(), "property(CNTROLEID1)", evaluator.toString(), "property(CHECKBOX1)", "on");
        // The relation row must hold the Evaluator role for this potential and contact.
        assertEquals(evaluator, queryValue("SELECT CNTROLEID FROM CrmContPotentialRel WHERE POTENTIALID = ? AND CONTACTID = ?", potential, contact));
        // Once a role is set, the page offers a link to delete it.
        assertTrue(get("/potentials/ContactsRolesMapping.do?id=" + potential).body().contains("/potentials/DeleteContPotRel.do"));
        // another potential of the account shows the contact without that role
        Object other = createPotential("Roles Deal Two", "10:Qualification", "Roles Account");
        // The role belongs to the first potential only, so a second potential of the same account
        // shows no delete link.
        assertFalse(get("/potentials/ContactsRolesMapping.do?id=" + other).body().contains("/potentials/DeleteContPotRel.do"));

        // The delete takes the potential as whatId, the contact as whoId and the role as roleId,
        // and it must remove the relation row.
        post("/potentials/DeleteContPotRel.do", "whatId", potential.toString(), "whoId", contact.toString(), "roleId", evaluator.toString());
        assertNull(queryValue("SELECT CNTROLEID FROM CrmContPotentialRel WHERE POTENTIALID = ? AND CONTACTID = ?", potential, contact));
    }

    /** The role list as the page sends it: the seeded roles, then the extra names. */
    private static String[] roleList(String... extra) throws Exception {
        // The eight roles must already be in CrmContactRole, because each one's id is looked up by
        // name. A missing role would be sent as the text "null".
        String[] names = {"Decision Maker", "Evaluator", "Influencer", "Purchasing", "Technical Buyer", "Business User", "Economic Buyer", "Other"};
        // The list holds key and value in turn, ready to pass as the form fields of post.
        java.util.List<String> p = new java.util.ArrayList<>();
        p.add("cricnt");
        // cricnt counts every row, so roleList("Champion") sends 9 rows: the eight seeded roles
        // with ids, then row 9.
        p.add(String.valueOf(names.length + extra.length));
        for (int i = 0; i < names.length; i++) {
            p.add("property(cntRoleId" + (i + 1) + ")");
            p.add(String.valueOf(queryValue("SELECT CNTROLEID FROM CrmContactRole WHERE ROLENAME = ?", names[i])));
            p.add("property(cntRoleName" + (i + 1) + ")");
            p.add(names[i]);
        }
        // Extra roles are sent with a name and no id, which is how the page marks a role to add.
        for (int i = 0; i < extra.length; i++) {
            p.add("property(cntRoleName" + (names.length + i + 1) + ")");
            p.add(extra[i]);
        }
        return p.toArray(new String[0]);
    }

    @Test
    public void contactRoleListIsKept() throws Exception {
        String page = get("/potentials/ShowContactRole.do").body();
        assertTrue(page, page.contains("value=\"Technical Buyer\"") && page.contains("name=\"cricnt\""));
        // Saving with the extra name must create that role and show it on the returned page.
        String saved = post("/potentials/UpdateContactRole.do", roleList("Champion")).body();
        assertNotNull(queryValue("SELECT CNTROLEID FROM CrmContactRole WHERE ROLENAME = 'Champion'"));
        assertTrue(saved, saved.contains("value=\"Champion\""));
        // a role left out of the list is deleted
        post("/potentials/UpdateContactRole.do", roleList());
        // The second save sends only the seeded roles, so the extra role must be deleted.
        assertNull(queryValue("SELECT CNTROLEID FROM CrmContactRole WHERE ROLENAME = 'Champion'"));
        // The expected count of 8 means only the seeded roles are left.
        assertEquals(8L, ((Number) queryValue("SELECT COUNT(*) FROM CrmContactRole")).longValue());
    }

    /** The stage list as the page sends it: the seeded stages, then the extra rows {name, probability, category}. */
    private static String[] stageList(String[]... extra) throws Exception {
        // Each row is name, probability, category and type, in that order. r[2] is sent as
        // fcCategory and r[3] as fcType, so every extra row needs all four entries, or the r[3]
        // read throws.
        String[][] stages = {{"Qualification", "10", "1", "Open"}, {"Needs Analysis", "20", "1", "Open"}, {"Value Proposition", "40", "1", "Open"},
            {"Id. Decision Makers", "60", "2", "Open"}, {"Perception Analysis", "70", "2", "Open"}, {"Proposal/Price Quote", "75", "3", "Open"},
            {"Negotiation/Review", "90", "3", "Open"}, {"Closed Won", "100", "4", "Closed Won"}, {"Closed Lost", "0", "5", "Closed Lost"}};
        // The seeded rows are copied into an ArrayList because the list from Arrays.asList has a
        // fixed size and addAll on it would throw.
        java.util.List<String[]> rows = new java.util.ArrayList<>(java.util.Arrays.asList(stages));
        rows.addAll(java.util.Arrays.asList(extra));
        java.util.List<String> p = new java.util.ArrayList<>();
        p.add("cricnt");
        p.add(String.valueOf(rows.size()));
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i);
            String n = String.valueOf(i + 1);
            // The sort order is the row's place in the list, counted from 1, so extra rows sort
            // after the nine seeded stages.
            p.addAll(java.util.Arrays.asList("property(name" + n + ")", r[0], "property(value" + n + ")", r[1],
                    "property(sortOrder" + n + ")", n, "property(fcType" + n + ")", r[3], "property(fcCategory" + n + ")", r[2]));
        }
        return p.toArray(new String[0]);
    }

    @Test
    public void stageIsAddedAndItsPotentialsMovedToAnother() throws Exception {
        String page = get("/potentials/PotentialStage.do").body();
        // The stage page must show the seeded stages and link to the stage-replace and quota
        // forms.
        assertTrue(page, page.contains("value=\"Negotiation/Review\"") && page.contains("/potentials/ReplacePotStage.do") && page.contains("/StoreQuota.do"));
        // Adds the stage "Pilot" with probability 50 and category "2".
        post("/potentials/UpdatePotentialStage.do", stageList(new String[] {"Pilot", "50", "2", "Open"}));
        // The new stage row must store probability 50.
        assertEquals(50, ((Number) queryValue("SELECT PROBABILITY FROM CrmOpportunityStage WHERE STAGE = 'Pilot'")).intValue());
        // The potential uses the new stage. Its account name "Pilot Account" is only sent as text.
        Object potential = createPotential("Pilot Deal", "50:Pilot", "Pilot Account");

        // The replace target is sent as "probability:stage", the same form as createPotential's
        // stage argument.
        String replaced = post("/potentials/ReplacePotStage.do", "action", "confirm", "originalStr", "Pilot", "replaceStr", "90:Negotiation/Review").body();
        // The reply must count the one potential moved from Pilot.
        assertTrue(replaced, replaced.contains("1 potentials moved from Pilot"));
        // The moved potential must take the new stage name.
        assertEquals("Negotiation/Review", queryValue("SELECT STAGE FROM CrmPotential WHERE POTENTIALID = ?", potential));
        // The moved potential must take the probability 90 from the target text.
        assertEquals(90, ((Number) queryValue("SELECT PROBABILITY FROM CrmPotential WHERE POTENTIALID = ?", potential)).intValue());

        // Saving only the nine seeded stages must delete Pilot, leaving 9 rows.
        post("/potentials/UpdatePotentialStage.do", stageList());
        assertNull(queryValue("SELECT STAGE FROM CrmOpportunityStage WHERE STAGE = 'Pilot'"));
        assertEquals(9L, ((Number) queryValue("SELECT COUNT(*) FROM CrmOpportunityStage")).longValue());
        // a row with a blank probability keeps the stages there were
        post("/potentials/UpdatePotentialStage.do", stageList(new String[] {"Pilot", "", "2", "Open"}));
        // The count stays at 9, so no stage is added or deleted.
        assertEquals(9L, ((Number) queryValue("SELECT COUNT(*) FROM CrmOpportunityStage")).longValue());
    }

    @Test
    public void quotasAndFiscalYearAreStored() throws Exception {
        // The three months go as repeated query parameters. The quota, commit and upside fields
        // are numbered 0 to 2 in month order.
        HttpResponse<String> saved = post("/StoreQuota.do?months=1&months=2&months=3", "yr", "2031", "qtr", "1",
                "quota0", "100", "commit0", "80", "upside0", "90", "quota1", "100", "commit1", "70", "upside1", "95",
                "quota2", "120", "commit2", "60", "upside2", "100");
        assertTrue(saved.body(), saved.body().contains("The quotas are saved."));
        // The quarter is saved as three monthly rows sharing one forecast id.
        assertEquals(3L, ((Number) queryValue("SELECT COUNT(DISTINCT FORECASTROWID) FROM CrmForecast WHERE YEAR = '2031'")).longValue());
        assertEquals(1L, ((Number) queryValue("SELECT COUNT(DISTINCT FORECASTID) FROM CrmForecast WHERE YEAR = '2031'")).longValue());
        // The history is named from the year and quarter, "2031-1". Its quarter quota is 100 + 100
        // + 120 = 320.
        assertEquals(320.0, ((Number) queryValue("SELECT TOTALQTRQUOTAVAL FROM CrmForecastHistory WHERE FORECASTNAME = '2031-1'")).doubleValue(), 0.001);
        // the upside is the best case, in the monthly rows as in the history
        assertEquals(90.0, ((Number) queryValue("SELECT BESTCASEAMOUNT FROM CrmForecast WHERE YEAR = '2031' AND MONTH = '1'")).doubleValue(), 0.001);
        // Month 1's best case is upside0, 90. The quarter's best case is 90 + 95 + 100 = 285.
        assertEquals(285.0, ((Number) queryValue("SELECT TOTALQTRBESTCASEAMOUNT FROM CrmForecastHistory WHERE FORECASTNAME = '2031-1'")).doubleValue(), 0.001);

        // The fiscal start month is saved once as 4, then again as 7.
        assertTrue(post("/FiscalStorage.do", "fy_start_month", "4", "yr", "2031", "qtr", "1").body().contains("The fiscal year is saved."));
        post("/FiscalStorage.do", "fy_start_month", "7", "yr", "2031", "qtr", "1");
        // Only one FISCAL row exists after the two saves, and it holds the later month "7".
        assertEquals(1L, ((Number) queryValue("SELECT COUNT(*) FROM FISCAL")).longValue());
        assertEquals("7", queryValue("SELECT MONTH FROM FISCAL"));
        // The second save also leaves a single YEARQUARTER row.
        assertEquals(1L, ((Number) queryValue("SELECT COUNT(*) FROM YEARQUARTER")).longValue());
    }

    @Test
    public void quotaWithoutItsMonthsIsRefused() throws Exception {
        // The same fields are posted without the months parameters, so the save is refused.
        HttpResponse<String> refused = post("/StoreQuota.do", "yr", "2032", "qtr", "2", "quota0", "1", "commit0", "1", "upside0", "1",
                "quota1", "1", "commit1", "1", "upside1", "1", "quota2", "1", "commit2", "1", "upside2", "1");
        assertFalse(refused.body(), refused.body().contains("The quotas are saved."));
        // No forecast row may exist for the refused year.
        assertNull(queryValue("SELECT FORECASTID FROM CrmForecast WHERE YEAR = '2032'"));
    }
}
