// A small replacement of the database runtime: what an open helper is made with.
package sql;

import java.io.File;

import persistence.OpenCallback;

public class HelperConfig {
    public final File context;
    public final String name;
    public final OpenCallback callback;

    HelperConfig(File context, String name, OpenCallback callback) {
        this.context = context;
        this.name = name;
        this.callback = callback;
    }

    public static HelperConfigBuilder builder(File context) {
        return new HelperConfigBuilder(context);
    }
}
