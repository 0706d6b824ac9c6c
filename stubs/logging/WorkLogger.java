// Stand-in for the work library's log-tag helper: the tag with the prefix of its logs.
package logging;

public final class WorkLogger {
    public static String tagWithPrefix(String tag) {
        return "WM-" + tag;
    }
}
