/*
 * A one-method extension point; the default implementation shown returns TRUE.
 */
package kd.bd.assistant.project.sdk.inter;

/**
 * 扩展点：新增项目是否只能在明细（叶子）项目分类下
 */
public interface IProLimitAddOnDetailPlugin {

    Boolean limitOnlyAddOnDetail();
}
