// Stand-in for the framework's data layer (personality map), written from the project's callers.
package com.adventnet.persistence.personality;

import com.adventnet.persistence.DataAccessException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Personalities (named groups of tables) from personalities.properties on the classpath:
 * NAMEPERSONALITY=Dominant,Table2,... ; the first table is the dominant one.
 */
public class PersonalityConfigurationUtil {
    private static Map map;

    static synchronized Map map() throws DataAccessException {
        if (map != null) return map;
        LinkedHashMap m = new LinkedHashMap();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream in = cl == null ? null : cl.getResourceAsStream("personalities.properties");
            if (in == null) in = PersonalityConfigurationUtil.class.getClassLoader().getResourceAsStream("personalities.properties");
            if (in == null) throw new DataAccessException("personalities.properties not found on the classpath");
            java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("#") || line.startsWith("!") || eq < 0) continue;
                List tables = new ArrayList();
                String[] p = line.substring(eq + 1).split(",");
                for (int i = 0; i < p.length; i++) if (p[i].trim().length() > 0) tables.add(p[i].trim());
                m.put(line.substring(0, eq).trim(), tables);
            }
            r.close();
        } catch (java.io.IOException e) {
            throw new DataAccessException("cannot read personalities.properties", e);
        }
        return map = m;
    }

    /** null when the name is not a personality. */
    public static List getTables(String personality) throws DataAccessException {
        return (List) map().get(personality);
    }

    public static List getConstituentTables(String personality) throws DataAccessException {
        List l = getTables(personality);
        if (l == null) throw new DataAccessException("Unknown personality " + personality);
        return new ArrayList(l);
    }

    /** The tables of several personalities, each once. */
    public static List getConstituentTables(List personalities) throws DataAccessException {
        List out = new ArrayList();
        for (int i = 0; i < personalities.size(); i++) {
            List l = getConstituentTables((String) personalities.get(i));
            for (int k = 0; k < l.size(); k++) if (!out.contains(l.get(k))) out.add(l.get(k));
        }
        return out;
    }

    /** The personalities a table belongs to. */
    public static List getContainedPersonalities(String table) throws DataAccessException {
        List out = new ArrayList();
        for (Iterator it = map().entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            for (Iterator t = ((List) e.getValue()).iterator(); t.hasNext();) {
                if (((String) t.next()).equalsIgnoreCase(table)) { out.add(e.getKey()); break; }
            }
        }
        return out;
    }

    /** The personalities whose dominant table is one of the tables. */
    public static List getDominantPersonalities(List tables) throws DataAccessException {
        List out = new ArrayList();
        for (Iterator it = map().entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            List l = (List) e.getValue();
            if (l.isEmpty()) continue;
            for (int i = 0; i < tables.size(); i++) {
                if (((String) l.get(0)).equalsIgnoreCase((String) tables.get(i))) { out.add(e.getKey()); break; }
            }
        }
        return out;
    }
}
