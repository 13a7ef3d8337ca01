package kd.bd.assistant.plugin.helper;

import kd.bos.context.RequestContext;

/**
 * Logos of financial institutions and bank categories are stored as paths under the web application
 * ("/icons/pc/other/financial_institutions.png"); the form shows them by their full URL.
 */
public class FinPicHelper {
    public static String getRealPath(String path) {
        // Empty values and absolute http(s) URLs are returned unchanged.
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = RequestContext.get().getClientFullContextPath();
        // Exactly one slash is kept at the join, e.g. "B/" and "/x.png" give "B/x.png".
        if (base.endsWith("/") && path.startsWith("/")) {
            return base + path.substring(1);
        }
        return base.endsWith("/") || path.startsWith("/") ? base + path : base + "/" + path;
    }
}
