// Stand-in for the host's ServiceFactory: the platform services the project asks for by interface.
package kd.bos.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.log.api.ILogService;
import kd.bos.org.api.IOrgService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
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
        if (type == IOrgService.class) {
            // The view type is ignored here: each org's company comes from OrgUnitServiceHelper
            // whatever view is asked for, unlike the host's service, which answers within the
            // given org view.
            return (T) (IOrgService) (viewType, orgIds) -> {
                Map<Long, Map<String, Object>> companies = new LinkedHashMap<>();
                for (Long org : orgIds) {
                    Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(org);
                    if (!company.isEmpty()) {
                        companies.put(org, company);
                    }
                }
                return companies;
            };
        }
        if (type == PermissionService.class) {
            // The org ids are dropped in this stub, so the rule is not narrowed to the given orgs
            // as the host's service narrows it.
            return (T) (PermissionService) (user, app, entity, item, orgs) -> PermissionServiceHelper.getDataRule(user, app, entity, item);
        }
        throw new IllegalArgumentException("the stand-in has no service " + type.getName());
    }
}
