/*
 * Settlement channels with their stored value and a display name that getName localizes.
 */
package kd.bd.assistant.plugin.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 结算渠道
 */
public enum PaymentChannelEnum {
    BEI("bei", "银企直联"),
    ONLINEBANK("onlinebank", "网上银行"),
    COUNTER("counter", "柜台");

    private final String value;
    private final String name;

    PaymentChannelEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按渠道值取显示名称，未知的值返回空
     */
    public static String getName(String value) {
        for (PaymentChannelEnum channel : values()) {
            if (channel.value.equals(value)) {
                // The resource key uses the ordinal, so COUNTER reads "PaymentChannelEnum_2" and
                // reordering constants changes every key.
                return ResManager.loadKDString(channel.name, "PaymentChannelEnum_" + channel.ordinal(), "bd-assistant-formplugin");
            }
        }
        return null;
    }
}
