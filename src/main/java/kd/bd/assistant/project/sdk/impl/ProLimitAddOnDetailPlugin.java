/*
 * Default answer for the extension point: it always reports that new projects are limited to
 * detail kinds.
 */
package kd.bd.assistant.project.sdk.impl;

import kd.bd.assistant.project.sdk.inter.IProLimitAddOnDetailPlugin;

/**
 * 扩展点默认实现：新增项目只能在明细（叶子）项目分类下
 */
public class ProLimitAddOnDetailPlugin implements IProLimitAddOnDetailPlugin {

    @Override
    public Boolean limitOnlyAddOnDetail() {
        return Boolean.TRUE;
    }
}
