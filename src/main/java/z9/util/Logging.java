package z9.util;

/** Helpers for log lines. */
public final class Logging {

    private Logging() {
    }

    /** A short reference to an object for a log line, such as {@code CredHolder[unid=12]}. */
    public static String toRefString(Object obj) {
        if (obj == null) {
            return "null";
        }
        Object unid;
        try {
            unid = obj.getClass().getMethod("getUnid").invoke(obj);
        } catch (ReflectiveOperationException e) {
            unid = "?";
        }
        return obj.getClass().getSimpleName() + "[unid=" + unid + "]";
    }
}
