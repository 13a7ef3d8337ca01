// Stand-in for the host's kd.bos.dataentity.utils.StringUtils.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(Object s) { return s == null || s.toString().isEmpty(); }

    public static boolean isNotEmpty(Object s) { return !isEmpty(s); }

    public static boolean isBlank(Object s) { return s == null || s.toString().trim().isEmpty(); }

    public static boolean isNotBlank(Object s) { return !isBlank(s); }

    public static boolean equals(String a, String b) { return a == null ? b == null : a.equals(b); }

    public static boolean equalsIgnoreCase(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }

    public static String trimToEmpty(String s) { return s == null ? "" : s.trim(); }

    public static String trim(String s) { return s == null ? null : s.trim(); }

    public static boolean startsWith(String s, String prefix) { return s != null && prefix != null && s.startsWith(prefix); }

    public static String substringBeforeLast(String s, String separator) {
        if (s == null || separator == null || separator.isEmpty()) {
            return s;
        }
        int i = s.lastIndexOf(separator);
        return i < 0 ? s : s.substring(0, i);
    }

    public static String join(Object[] items, String separator) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            b.append(i > 0 ? separator : "").append(items[i]);
        }
        return b.toString();
    }
}
