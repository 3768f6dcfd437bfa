// Stand-in for the framework's data layer (DataObject to XML file), written from the project's callers.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Do2XmlConverter {
    /** Writes the rows as <TableName COLUMN="value" .../> elements under <data-set> into the file. */
    public static void transform(DataObject d, String file) throws DataAccessException {
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data-set>\n");
            List tables = d.getTableNames();
            for (int i = 0; i < tables.size(); i++) {
                for (Iterator it = d.getRows((String) tables.get(i)); it.hasNext();) {
                    Row r = (Row) it.next();
                    w.write("  <" + r.getTableName());
                    for (Iterator c = r.getValues().entrySet().iterator(); c.hasNext();) {
                        Map.Entry e = (Map.Entry) c.next();
                        Object v = r.get((String) e.getKey());
                        if (v != null) w.write(" " + e.getKey() + "=\"" + escape(v.toString()) + "\"");
                    }
                    w.write("/>\n");
                }
            }
            w.write("</data-set>\n");
            w.close();
        } catch (IOException e) {
            throw new DataAccessException("cannot write " + file, e);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
