// Stand-in for the host's UserServiceHelper.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static long getCurrentUserId() { return RequestContext.get().getCurrUserId(); }
}
