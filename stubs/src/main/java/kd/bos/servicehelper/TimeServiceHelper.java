// Stand-in for the host's TimeServiceHelper.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() { return new Date(); }
}
