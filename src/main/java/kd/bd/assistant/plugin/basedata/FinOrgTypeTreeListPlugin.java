package kd.bd.assistant.plugin.basedata;

/**
 * <p>
 * 组织类别树
 * </P>
 *
 */

public abstract class FinOrgTypeTreeListPlugin extends AbstractFinTreeListPlugin {
}
