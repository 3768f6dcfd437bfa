package com.adventnet.crm.common.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Reads an uploaded sheet for the import wizard (an Excel 97-2003 .xls workbook, or a .csv file)
 * and stores it in a temporary import table, which the import steps then read through the
 * persistence layer and ImportWizardAction or ImportDataCleaner drop.
 *
 * The first row of a sheet is its header row. The table has one row per data row of the sheet:
 * ROWNUMBER is the zero-based row index in the sheet (the header row is 0), SHEETNUMBER (Excel
 * only) the zero-based sheet index, SEID and IMPORTACTION are filled in by the import, and each
 * column of the sheet is a text column named "Crm_" plus its zero-based position, the index the
 * wizard's mapping strings give (ImportDBHelper reads "Crm_" + Integer.parseInt(index)).
 * The header itself is kept in the column's comment, so getHeaders returns it as written. Every
 * table is recorded in CrmImportDataTable with its creation time.
 */
public class ExcelParser
{
    private static Logger logger = Logger.getLogger(ExcelParser.class.getName());

    /** Largest number of data rows an import may have; a data migration has no limit. */
    private static final int MAX_ROWS = 1000;

    /**
     * Changed only inside the synchronized newTableName.
     */
    private static int tableCount = 0;

    private ExcelParser()
    {
    }

    /**
     * Parses the file and stores its rows in a new temporary import table.
     * @param fileName the uploaded file's name; ".csv" is read as comma-separated text, any other
     * name as an Excel workbook
     * @param stream the file's contents
     * @param isDataMigration true for the data migration tool: no row limit, and date-time cells
     * are written as yyyy-MM-dd HH:mm:ss instead of MM/dd/yyyy HH:mm
     * @return the name of the table
     * @throws RowCountOutOfLimitException when an import has more than 1000 data rows
     * @throws FileNotFoundException when the workbook is in a format older than Excel 97
     */
    public static String parseAndDumpToDB(String fileName, InputStream stream, boolean isDataMigration) throws Exception
    {
        // A null name reads as Excel; the extension test ignores case, so "DATA.CSV" is CSV.
        boolean isCSV = fileName != null && fileName.toLowerCase().endsWith(".csv");
        // Each sheet is a list of rows; each row is an Object[] {Long rowNumber, List values}.
        List sheets = isCSV ? readCSV(stream) : readExcel(stream, isDataMigration);

        List headers = null;
        int dataRows = 0;
        // Headers come from the first sheet with any rows; the header rows of later sheets are not
        // compared with it. Each non-empty sheet's first row is left out of the count: sheets of
        // 11 and 6 rows give 15 data rows.
        for (int s = 0; s < sheets.size(); s++)
        {
            List rows = (List) sheets.get(s);
            if (rows.isEmpty())
            {
                continue;
            }
            if (headers == null)
            {
                headers = (List) ((Object[]) rows.get(0))[1];
            }
            dataRows += rows.size() - 1;
        }
        // An empty file, or one whose rows are all blank, fails here.
        if (headers == null || headers.isEmpty())
        {
            throw new Exception("The file has no header row.");
        }
        // Checked before the table exists, so a file over the limit leaves nothing to drop.
        if (!isDataMigration && dataRows > MAX_ROWS)
        {
            throw new RowCountOutOfLimitException("The file has " + dataRows + " rows; at most " + MAX_ROWS + " can be imported.");
        }

        // One column per header cell; later cells in longer rows are dropped in insertRows.
        String[] columns = getColumnNames(headers);
        String table = newTableName();
        Connection con = RelationalAPI.getInstance().getConnection();
        try
        {
            // CSV tables get no SHEETNUMBER column, and their key is ROWNUMBER alone.
            createTable(con, table, headers, columns, !isCSV);
            insertRows(con, table, sheets, columns, !isCSV);
        }
        catch (Exception e)
        {
            // Any failure while creating or filling drops the half-built table first, then the
            // same exception goes on; the finally block still closes the connection.
            dropQuietly(con, table);
            throw e;
        }
        finally
        {
            con.close();
        }

        // Recorded only after every row is in, so a failed load is never recorded.
        DataObject tableDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
        Row tableRow = new Row("CrmImportDataTable");
        tableRow.set("TEMPTABLE", table);
        tableRow.set("CREATEDTIME", new Timestamp(System.currentTimeMillis()));
        tableDo.addRow(tableRow);
        PersistenceCacheUtil.getNonCachePersistenceHandle().add(tableDo);
        logger.log(Level.FINE, "Import table {0} holds {1} rows.", new Object[] {table, new Integer(dataRows)});
        return table;
    }

    /**
     * Returns the sheet's headers in column order; a blank header is "".
     */
    public static List getHeaders(String table) throws Exception
    {
        List headers = new ArrayList();
        Connection con = RelationalAPI.getInstance().getConnection();
        try
        {
            // information_schema and DATABASE() tie this lookup to MySQL and to the current
            // schema; ORDINAL_POSITION keeps creation order, which is Crm_0, Crm_1 and so on.
            PreparedStatement ps = con.prepareStatement(
                "SELECT COLUMN_NAME, COLUMN_COMMENT FROM information_schema.COLUMNS"
                + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION");
            ps.setString(1, table);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                String column = rs.getString(1);
                // Leaves out ROWNUMBER, SHEETNUMBER, SEID and IMPORTACTION.
                if (column.startsWith("Crm_"))
                {
                    String comment = rs.getString(2);
                    // Decoding undoes the URL encoding of createTable; the header comes back cut
                    // to 200 characters.
                    headers.add(comment == null ? "" : URLDecoder.decode(comment, "UTF-8"));
                }
            }
            rs.close();
            ps.close();
        }
        finally
        {
            con.close();
        }
        // A table with no Crm_ column, or no table of that name, ends here.
        if (headers.isEmpty())
        {
            throw new Exception("No import table " + table);
        }
        return headers;
    }

    /**
     * Returns the header of the column at the zero-based index, as listed by getHeaders.
     */
    public static String getHeaderName(String table, int index) throws Exception
    {
        // Reads the database on each call; an index outside the header list throws
        // IndexOutOfBoundsException.
        return (String) getHeaders(table).get(index);
    }

    private static synchronized String newTableName()
    {
        // Counts 1 to 999, then 0: two names made in the same millisecond differ unless a thousand
        // are made in it.
        tableCount = (tableCount + 1) % 1000;
        // Lower case, so the name reads the same whatever the server's table name case setting.
        return "crmimportdata_" + System.currentTimeMillis() + "_" + tableCount;
    }

    /**
     * "Crm_" plus the column's zero-based position, as the import steps look the columns up.
     */
    private static String[] getColumnNames(List headers)
    {
        String[] columns = new String[headers.size()];
        for (int i = 0; i < columns.length; i++)
        {
            // Named by position, not by header text, so blank or repeated headers still give
            // distinct columns: headers "Name", "", "Name" give Crm_0, Crm_1, Crm_2.
            columns[i] = "Crm_" + i;
        }
        return columns;
    }

    private static String quote(String identifier)
    {
        // MySQL identifier quoting, with any backtick inside doubled.
        return "`" + identifier.replace("`", "``") + "`";
    }

    private static void createTable(Connection con, String table, List headers, String[] columns, boolean withSheet) throws Exception
    {
        StringBuffer sql = new StringBuffer("CREATE TABLE ").append(quote(table)).append(" (");
        sql.append("`ROWNUMBER` BIGINT NOT NULL, ");
        if (withSheet)
        {
            sql.append("`SHEETNUMBER` BIGINT NOT NULL, ");
        }
        sql.append("`SEID` BIGINT NULL, `IMPORTACTION` VARCHAR(50) NULL");
        for (int i = 0; i < columns.length; i++)
        {
            String header = (String) headers.get(i);
            // The header is cut before encoding, and encoding lengthens it: each character outside
            // ASCII becomes several %XX groups, "é" becomes %C3%A9.
            if (header.length() > 200)
            {
                header = header.substring(0, 200);
            }
            // URL encoding leaves only letters, digits and . * _ - % +, so the comment needs no
            // escaping inside its quotes.
            sql.append(", ").append(quote(columns[i])).append(" TEXT NULL COMMENT '")
               .append(URLEncoder.encode(header, "UTF-8")).append("'");
        }
        sql.append(", PRIMARY KEY (");
        // Row indexes repeat from sheet to sheet, so an Excel table needs the sheet in its key.
        sql.append(withSheet ? "`SHEETNUMBER`, `ROWNUMBER`" : "`ROWNUMBER`");
        // utf8mb4 also stores characters outside the Basic Multilingual Plane.
        sql.append(")) DEFAULT CHARSET=utf8mb4");
        Statement st = con.createStatement();
        try
        {
            st.executeUpdate(sql.toString());
        }
        finally
        {
            st.close();
        }
    }

    private static void insertRows(Connection con, String table, List sheets, String[] columns, boolean withSheet) throws Exception
    {
        // The column order here must match the order of the set calls below: ROWNUMBER,
        // SHEETNUMBER for Excel, then Crm_0 onward.
        StringBuffer sql = new StringBuffer("INSERT INTO ").append(quote(table)).append(" (`ROWNUMBER`");
        StringBuffer marks = new StringBuffer("?");
        if (withSheet)
        {
            sql.append(", `SHEETNUMBER`");
            marks.append(", ?");
        }
        for (int i = 0; i < columns.length; i++)
        {
            sql.append(", ").append(quote(columns[i]));
            marks.append(", ?");
        }
        sql.append(") VALUES (").append(marks).append(")");

        PreparedStatement ps = con.prepareStatement(sql.toString());
        try
        {
            for (int s = 0; s < sheets.size(); s++)
            {
                List rows = (List) sheets.get(s);
                // Row 0 of each sheet is its header row.
                for (int r = 1; r < rows.size(); r++)
                {
                    Object[] row = (Object[]) rows.get(r);
                    List values = (List) row[1];
                    int p = 1;
                    ps.setLong(p++, ((Long) row[0]).longValue());
                    if (withSheet)
                    {
                        // The position in the sheet list, which matches the workbook's sheet index
                        // because readExcel adds empty sheets too.
                        ps.setLong(p++, s);
                    }
                    // Cells beyond the header row's last column are dropped.
                    for (int c = 0; c < columns.length; c++)
                    {
                        // A row shorter than the header is padded with NULL.
                        ps.setString(p++, c < values.size() ? (String) values.get(c) : null);
                    }
                    ps.addBatch();
                }
            }
            // All rows of all sheets go in one batch.
            ps.executeBatch();
        }
        finally
        {
            ps.close();
        }
    }

    private static void dropQuietly(Connection con, String table)
    {
        try
        {
            Statement st = con.createStatement();
            st.executeUpdate("DROP TABLE IF EXISTS " + quote(table));
            st.close();
        }
        catch (Exception e)
        {
            // Logged only, so the caller sees the exception that made the load fail, not this one.
            logger.log(Level.FINER, "Import table {0} was not dropped.", table);
        }
    }

    /**
     * Reads every sheet of the workbook. A sheet's rows start at its first row, which is taken
     * as its header row; rows whose cells are all blank are left out.
     */
    private static List readExcel(InputStream stream, boolean isDataMigration) throws Exception
    {
        HSSFWorkbook workbook;
        try
        {
            // Only runtime exceptions from the reader become FileNotFoundException; an IOException
            // goes to the caller as it is.
            workbook = new HSSFWorkbook(stream);
        }
        catch (RuntimeException oldFormat)
        {
            throw new FileNotFoundException("Not a workbook this program reads (Excel 97 or later): " + oldFormat.getMessage());
        }
        List sheets = new ArrayList();
        for (int s = 0; s < workbook.getNumberOfSheets(); s++)
        {
                HSSFSheet sheet = workbook.getSheetAt(s);
                List rows = new ArrayList();
                int width = -1;
                // getRow gives null for a row never written, and such rows are skipped; ROWNUMBER
                // keeps the sheet's own index, so numbers can have gaps.
                for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++)
                {
                    HSSFRow sheetRow = sheet.getRow(r);
                    // getLastCellNum is the index of the row's last cell, -1 when it has none.
                    if (sheetRow == null || sheetRow.getLastCellNum() < 0)
                    {
                        continue;
                    }
                    // One past the last cell index, so the cell count: cells A to E give 5.
                    int last = sheetRow.getLastCellNum() + 1;
                    // The header row sets the sheet's width.
                    int cells = width < 0 ? last : Math.min(width, last);
                    List values = new ArrayList();
                    boolean blank = true;
                    for (int c = 0; c < cells; c++)
                    {
                        String value = getCellText(sheetRow.getCell((short) c), isDataMigration);
                        // Whitespace-only cells count as blank, and a row of them is skipped.
                        if (value != null && value.trim().length() > 0)
                        {
                            blank = false;
                        }
                        // Data cells are kept untrimmed, null when empty.
                        values.add(value);
                    }
                    if (blank)
                    {
                        continue;
                    }
                    // The first non-blank row is the header row, wherever it stands in the sheet.
                    if (rows.isEmpty())
                    {
                        width = last;
                        // Header cells are trimmed and never null.
                        for (int c = 0; c < values.size(); c++)
                        {
                            values.set(c, values.get(c) == null ? "" : ((String) values.get(c)).trim());
                        }
                    }
                    rows.add(new Object[] {new Long(r), values});
                }
                // Empty sheets are kept so a sheet's position in the list stays its workbook
                // index.
                sheets.add(rows);
        }
        return sheets;
    }

    /**
     * A cell's value as text: numbers without exponent or a trailing ".0", dates as MM/dd/yyyy,
     * or with the time of day when it has one, formulas as their last computed number.
     */
    private static String getCellText(HSSFCell cell, boolean isDataMigration)
    {
        if (cell == null)
        {
            return null;
        }
        // Blank and error cells, and any other type, fall through to null.
        int type = cell.getCellType();
        if (type == HSSFCell.CELL_TYPE_STRING)
        {
            return cell.getStringCellValue();
        }
        if (type == HSSFCell.CELL_TYPE_BOOLEAN)
        {
            return String.valueOf(cell.getBooleanCellValue());
        }
        if (type == HSSFCell.CELL_TYPE_NUMERIC || type == HSSFCell.CELL_TYPE_FORMULA)
        {
            if (type == HSSFCell.CELL_TYPE_FORMULA)
            {
                // A formula whose result is not a number gives no value.
                try
                {
                    if (Double.isNaN(cell.getNumericCellValue()))
                    {
                        return null;
                    }
                }
                catch (RuntimeException notNumeric)
                {
                    return null;
                }
            }
            // Applies to formula results too, so a formula giving a date-formatted number yields a
            // date.
            if (HSSFDateUtil.isCellDateFormatted(cell))
            {
                Date date = cell.getDateCellValue();
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Only the time of day is looked at, so a date-time at exactly midnight is written
                // as a date alone.
                boolean hasTime = cal.get(Calendar.HOUR_OF_DAY) != 0 || cal.get(Calendar.MINUTE) != 0
                    || cal.get(Calendar.SECOND) != 0;
                String pattern = !hasTime ? ImportDBService.IMPORT_DATE_FORMAT
                    : isDataMigration ? ImportDBService.IMPORT_DATETIME_FORMAT_DATAMIGRATION
                    : ImportDBService.IMPORT_DATETIME_FORMAT;
                return new SimpleDateFormat(pattern).format(date);
            }
            double d = cell.getNumericCellValue();
            // Whole numbers below 10^15 print as integers: 42.0 gives "42", 1.5E7 gives
            // "15000000". BigDecimal.valueOf goes through Double.toString, so 0.1 gives "0.1" and
            // 1E16 gives "10000000000000000".
            if (d == Math.rint(d) && Math.abs(d) < 1e15)
            {
                return Long.toString((long) d);
            }
            return BigDecimal.valueOf(d).toPlainString();
        }
        return null;
    }

    /**
     * Reads comma-separated text as one sheet: fields may be quoted with double quotes, a quote
     * inside a quoted field is doubled, and a quoted field may span lines. The text is UTF-8, or
     * Windows-1252 when it is not valid UTF-8.
     */
    private static List readCSV(InputStream stream) throws IOException
    {
        String text = decode(readAll(stream));
        List rows = new ArrayList();
        List values = new ArrayList();
        StringBuffer field = new StringBuffer();
        boolean quoted = false;
        boolean fieldQuoted = false;
        long rowNumber = 0;
        int i = 0;
        int n = text.length();
        // Runs one step past the end, reading a line break there, so the last line is stored even
        // without a final line break.
        while (i <= n)
        {
            char ch = i < n ? text.charAt(i) : '\n';
            boolean atEnd = i == n;
            i++;
            // Inside quotes, commas and line breaks are field text; an unclosed quote at the end
            // of the text is closed by the line break read past the end.
            if (quoted && !atEnd)
            {
                if (ch == '"')
                {
                    // A doubled quote inside quotes is one literal quote: "a""b" gives a"b.
                    if (i < n && text.charAt(i) == '"')
                    {
                        field.append('"');
                        i++;
                    }
                    else
                    {
                        // Text after the closing quote is joined to the field unquoted: "ab"c
                        // gives abc.
                        quoted = false;
                    }
                }
                else
                {
                    field.append(ch);
                }
            }
            else if (ch == '"' && field.length() == 0 && !fieldQuoted)
            {
                quoted = true;
                fieldQuoted = true;
            }
            else if (ch == ',')
            {
                // Fields are not trimmed here, quoted or not.
                values.add(field.toString());
                field.setLength(0);
                fieldQuoted = false;
            }
            else if (ch == '\r' || ch == '\n')
            {
                // CR LF counts as one break, and a lone CR ends a line too.
                if (ch == '\r' && i < n && text.charAt(i) == '\n')
                {
                    i++;
                }
                values.add(field.toString());
                field.setLength(0);
                fieldQuoted = false;
                quoted = false;
                // A line whose fields are all blank, such as ",,", is dropped but still takes a
                // row number.
                boolean blank = true;
                for (int v = 0; v < values.size(); v++)
                {
                    if (((String) values.get(v)).trim().length() > 0)
                    {
                        blank = false;
                    }
                }
                if (!blank)
                {
                    // Header fields are trimmed; in data rows empty fields become null while
                    // whitespace-only ones are kept: the line a, , gives "a", " " and null.
                    if (rows.isEmpty())
                    {
                        for (int v = 0; v < values.size(); v++)
                        {
                            values.set(v, ((String) values.get(v)).trim());
                        }
                    }
                    else
                    {
                        for (int v = 0; v < values.size(); v++)
                        {
                            if (((String) values.get(v)).length() == 0)
                            {
                                values.set(v, null);
                            }
                        }
                    }
                    // rowNumber counts records, not physical lines: a quoted field spanning two
                    // lines is one record.
                    rows.add(new Object[] {new Long(rowNumber), values});
                }
                values = new ArrayList();
                rowNumber++;
                // Text ending in a line break reads one more empty line at the end, which is blank
                // and dropped.
                if (atEnd)
                {
                    break;
                }
            }
            else
            {
                field.append(ch);
            }
        }
        List sheets = new ArrayList();
        sheets.add(rows);
        return sheets;
    }

    private static byte[] readAll(InputStream stream) throws IOException
    {
        // The stream is read to its end but not closed here.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = stream.read(buf)) > 0)
        {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    private static String decode(byte[] bytes) throws UnsupportedEncodingException
    {
        int start = 0;
        // A UTF-8 byte order mark is skipped so the first header does not start with U+FEFF.
        if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf)
        {
            start = 3;
        }
        try
        {
            // REPORT makes any malformed byte fail the whole decode, so a file in a single-byte
            // encoding is read entirely as windows-1252 instead of getting replacement characters:
            // a lone byte E9 is not valid UTF-8.
            return Charset.forName("UTF-8").newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, start, bytes.length - start)).toString();
        }
        catch (CharacterCodingException cce)
        {
            return new String(bytes, start, bytes.length - start, "windows-1252");
        }
    }
}
