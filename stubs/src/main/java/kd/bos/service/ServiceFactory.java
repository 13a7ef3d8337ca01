// Stand-in for the host's ServiceFactory: the platform services the project asks for by interface.
package kd.bos.service;

import kd.bos.log.api.ILogService;
import standin.Host;
import standin.Values;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) (ILogService) info -> Host.get().log("applog: " + info.getOpName() + ": " + info.getOpDescription()
                    + " (user " + info.getUserID() + ", org " + info.getOrgID() + ", app " + info.getBizAppID()
                    + ", entity " + info.getBizObjID() + ", time " + Values.format(info.getOpTime()) + ")");
        }
        throw new IllegalArgumentException("the stand-in has no service " + type.getName());
    }
}
