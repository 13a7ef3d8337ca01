/*
 * Lists the fund organizations a user may use for one permission item, in the fund organization
 * view.
 */
package kd.bd.assistant.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织工具类
 */
public class OrgHelper {

    /** 资金组织视图（银行账户参数也按此视图读取） */
    private static final String FUND_ORG_VIEW = "08";

    private OrgHelper() {
    }

    /**
     * 获取用户在实体权限项上有权限的资金组织，无则返回空列表
     */
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityId, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, FUND_ORG_VIEW, appId, entityId, permItemId);
        List<Long> orgIds;
        if (result == null) {
            // No permission result means no organizations at all.
            orgIds = Collections.emptyList();
        } else if (result.hasAllOrgPerm()) {
            // Full organization permission is expanded into the subordinates of the root in the
            // fund view.
            List<Long> root = new ArrayList<>(1);
            root.add(OrgUnitServiceHelper.getRootOrgId());
            orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(FUND_ORG_VIEW, root, true);
        } else {
            orgIds = result.getHasPermOrgs() == null ? Collections.emptyList() : result.getHasPermOrgs();
        }
        // Only organizations with the fund function pass, so the result can be shorter than what
        // the permission grants.
        return orgIds.stream().filter(orgId -> OrgUnitServiceHelper.checkOrgFunction(orgId, FUND_ORG_VIEW))
                .collect(Collectors.toList());
    }
}
