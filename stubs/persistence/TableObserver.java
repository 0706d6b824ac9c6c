// A small replacement of the database runtime: the tables of a database.
package persistence;

import java.util.Map;

public class TableObserver {
    final String[] tableNames;

    public TableObserver(BaseDatabase database, Map shadowTables, Map viewTables, String... tableNames) {
        this.tableNames = tableNames;
    }
}
