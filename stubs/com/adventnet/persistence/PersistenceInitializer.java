// Stand-in for the framework's data layer (configuration values), written from the project's callers.
package com.adventnet.persistence;

public class PersistenceInitializer {
    /** "DBName" is "mysql" (MariaDB); other names come from system properties crm.<name>. */
    public static String getConfigurationValue(String name) {
        if ("DBName".equals(name)) return System.getProperty("crm.DBName", "mysql");
        return System.getProperty("crm." + name);
    }
}
