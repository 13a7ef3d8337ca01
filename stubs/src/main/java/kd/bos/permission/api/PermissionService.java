// Stand-in for the host's PermissionService (ServiceFactory gives it): the data rules of a user.
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface PermissionService {
    /** The user's data rule on the entity for the orgs, without the rule's dimension: null when there is none. */
    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> orgIds);
}
