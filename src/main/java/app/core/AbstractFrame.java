package app.core;

/**
 * Common base of the record-like value classes: the helpers their toString methods share.
 */
public abstract class AbstractFrame {

    public static StringBuilder appendClassName(Class<?> type, StringBuilder builder, String suffix) {
        return builder.append(type.getSimpleName()).append(suffix);
    }

    public static String appendAndBuild(StringBuilder builder, String text, String suffix) {
        return builder.append(text).append(suffix).toString();
    }

    // 1 = slow start, 2 = congestion avoidance
    public static String describeState(int state) {
        return state == 1 ? "slow start" : "congestion avoidance";
    }
}
