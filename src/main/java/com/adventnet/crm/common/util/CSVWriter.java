package com.adventnet.crm.common.util;

import java.io.PrintWriter;

/**
 * Writes comma-separated values a cell at a time. A cell holding a comma, a quote or a line
 * break is quoted, with its quotes doubled.
 */
public class CSVWriter {
    private PrintWriter out;
    private boolean lineStarted = false;

    public CSVWriter(PrintWriter out) {
        this.out = out;
    }

    /**
     * Appends one cell to the current line.
     */
    public void put(String value) {
        if (lineStarted) {
            out.print(',');
        }
        // Set before the null check, so a null cell still takes its place: put(null) then put("a")
        // writes ",a".
        lineStarted = true;
        if (value == null) {
            return;
        }
        // A cell with a leading or trailing space but no comma, quote or line break is written
        // unquoted.
        if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
                || value.indexOf('\r') >= 0) {
            out.print('"');
            out.print(value.replace("\"", "\"\""));
            out.print('"');
        }
        else {
            out.print(value);
        }
    }

    /**
     * Ends the current line.
     */
    public void nl() {
        // Lines always end in CR LF, whatever the platform's line separator.
        out.print("\r\n");
        lineStarted = false;
    }

    /**
     * Flushes and closes the underlying writer.
     */
    public void close() {
        out.flush();
        out.close();
    }
}
