// A small replacement of the database runtime: one SQLite database over sqlite-jdbc, with nested transactions.
package sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SqlDatabase {
    private final Connection connection;
    private int depth;
    private boolean marked;
    private boolean failed;

    SqlDatabase(String path) {
        connection = call(() -> DriverManager.getConnection("jdbc:sqlite:" + path));
    }

    public void execSQL(String sql, Object... args) {
        call(() -> {
            try (PreparedStatement statement = prepare(sql, args)) {
                return statement.execute();
            }
        });
    }

    /** Prepares the statement; it runs when the cursor is read. */
    public Cursor query(String sql, Object... args) {
        return new Cursor(call(() -> prepare(sql, args)));
    }

    private PreparedStatement prepare(String sql, Object[] args) throws SQLException {
        final PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }

    int getVersion() {
        try (Cursor cursor = query("PRAGMA user_version")) {
            cursor.moveToFirst();
            return Integer.parseInt(cursor.getString(0));
        }
    }

    /** Transactions nest: the outermost end commits only if every level was marked successful. */
    public void beginTransaction() {
        if (depth++ == 0) {
            failed = false;
            call(() -> {
                connection.setAutoCommit(false);
                return null;
            });
        }
        marked = false;
    }

    /**
     * Only sets a flag; Android's SQLiteDatabase throws IllegalStateException when no transaction
     * is open or the current one is already marked successful.
     */
    public void setTransactionSuccessful() {
        marked = true;
    }

    public void endTransaction() {
        failed |= !marked;
        marked = false;
        if (--depth == 0) {
            call(() -> {
                if (failed) {
                    connection.rollback();
                }
                connection.setAutoCommit(true);
                return null;
            });
        }
    }

    /**
     * Counts the levels opened on this object from any thread; Android's inTransaction reports
     * only the calling thread's transaction.
     */
    public boolean inTransaction() {
        return depth > 0;
    }

    void close() {
        call(() -> {
            connection.close();
            return null;
        });
    }

    private interface Call<T> {
        T run() throws SQLException;
    }

    private static <T> T call(Call<T> body) {
        try {
            return body.run();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static final class Cursor implements AutoCloseable {
        private final PreparedStatement statement;
        private ResultSet rows;

        Cursor(PreparedStatement statement) {
            this.statement = statement;
        }

        public boolean moveToFirst() {
            return call(() -> (rows = statement.executeQuery()).next());
        }

        public String getString(int column) {
            return call(() -> rows.getString(column + 1));
        }

        @Override
        public void close() {
            call(() -> {
                statement.close();
                return null;
            });
        }
    }
}
