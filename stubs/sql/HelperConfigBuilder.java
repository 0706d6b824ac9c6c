// A small replacement of the database runtime: builds a HelperConfig.
package sql;

import java.io.File;

import persistence.OpenCallback;

public class HelperConfigBuilder {
    private final File context;
    public String name;
    public OpenCallback callback;

    HelperConfigBuilder(File context) {
        this.context = context;
    }

    public HelperConfig build() {
        return new HelperConfig(context, name, callback);
    }
}
