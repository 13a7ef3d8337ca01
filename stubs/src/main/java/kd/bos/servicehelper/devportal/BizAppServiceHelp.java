// Stand-in for the host's BizAppServiceHelp: business apps from the world's "apps" section.
package kd.bos.servicehelper.devportal;

import kd.bos.entity.AppMetadataCache;

public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String number) { return AppMetadataCache.getAppInfo(number).getId(); }
}
