// A small replacement of the database runtime: what a database is opened with.
package persistence;

import java.io.File;

import sql.OpenHelper;

public class DatabaseConfig {
    public final File context;
    public final String name;
    public final OpenHelper.Factory factory;

    public DatabaseConfig(File context, String name, OpenHelper.Factory factory) {
        this.context = context;
        this.name = name;
        this.factory = factory;
    }
}
