/*
 * Builds an application log entry for an operation on a form and returns it to the caller. User,
 * client type and IP come from the current request context, the app and entity ids come from the
 * view, and the time comes from TimeService.
 */
package kd.bd.assistant.plugin.util;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.service.TimeService;

import org.apache.commons.lang3.StringUtils;

/**
 * 日志工具类
 */
public class LogUtils {
	public static AppLogInfo recordLogInfo(String msg, Long orgId, String opName, IFormView view) {
		AppLogInfo logInfo = new AppLogInfo();
		// 设置用户
		logInfo.setUserID(RequestContext.get().getCurrUserId());
		// 设置应用ID
		String appNumber = view.getFormShowParameter().getAppId();
		// A single space is kept as the app id when the form has no app number or the cache does
		// not know it.
		String appId = " ";
		if (StringUtils.isNotEmpty(appNumber)) {
			AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
			if (null != appInfo) {
				appId = appInfo.getId();
			}
		}
		logInfo.setBizAppID(appId);
		// 设置主实体标识
		String entityId = view.getModel().getDataEntityType().getName();
		logInfo.setBizObjID(entityId);
		// 设置组织，未传入组织（为空或为0）时取当前上下文组织
		if (orgId == null || Long.compare(0L, orgId) == 0) {
			logInfo.setOrgID(RequestContext.get().getOrgId());
		} else {
			logInfo.setOrgID(orgId);
		}
		// 设置操作时间
		TimeService timeService = new TimeService();
		logInfo.setOpTime(timeService.getCurrentSystemTime());
		// 设置客户端类型
		logInfo.setClientType(RequestContext.get().getClient());
		// 设置IP
		logInfo.setClientIP(RequestContext.get().getLoginIP());
		// 设置当前操作
		logInfo.setOpName(opName);
		// 设置操作描述
		logInfo.setOpDescription(msg);
		return logInfo;
	}
}
