// Stand-in for the host's DispatchServiceHelper: a call to another cloud's service, which no run can reach; the call
// is recorded to the log and answers nothing.
package kd.bos.servicehelper;

import standin.Host;
import standin.Values;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Host.get().log("invokeBizService: " + cloud + "/" + app + "/" + service + "." + method + " " + Values.format(args));
        return null;
    }
}
