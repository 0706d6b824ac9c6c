package logging;

public final class WorkLogger {
    public static String tagWithPrefix(String tag) {
        return "WM-" + tag;
    }
}
