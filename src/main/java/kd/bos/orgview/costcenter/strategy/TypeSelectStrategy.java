/*
 * Decides which candidate fields may be offered for a target field given at construction, matching
 * them by property type. filterPro branches on the target's kind: an item class target accepts any
 * base data field, a flex target only flex fields, and a base data target goes through
 * checkBaseDataProp. Any other target accepts fields that share one of the listed parent types, or
 * else the exact same class. Call setUnLimitBaseData before filtering to widen base data matching
 * to any non-user base data field.
 */
package kd.bos.orgview.costcenter.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

/**
 * 按数据类型过滤显示字段.
 */
public class TypeSelectStrategy extends NoLowerAttrStrategy {
	/**
	 * Target field that every candidate in filterPro is compared against; set only in the
	 * constructor.
	 */
	private IDataEntityProperty property;
	private boolean showItemClassProp = true; // 显示物料分类字段
	private boolean unLimitBaseData = false; // 不限制基础资料类型，基础资料主键类型即可

	/**
	 * Parent types treated as compatible, e.g. two different AmountProp subclasses match because
	 * both are assignable to AmountProp.
	 */
	private static final Class<?>[] superClass = { AmountProp.class, IntegerProp.class,
			QtyProp.class, TextProp.class, DateTimeProp.class };

	public TypeSelectStrategy(IDataEntityProperty property) {
		this.property = property;
	}

	public void setUnLimitBaseData(boolean unLimitBaseData) {
		this.unLimitBaseData = unLimitBaseData;
	}

	@Override
	public boolean filterEntryPro(EntryType pro) {
		return !pro.getClass().equals(LinkEntryType.class);
	}

	/**
	 * 过滤显示的字段
	 * 
	 * @param pro 待判断的字段
	 * @return true -- 选择， false -- 不选择
	 */
	@Override
	public boolean filterPro(IDataEntityProperty pro) {
		boolean isFilter;
		// ItemClassProp and FlexProp targets are tested before the general BasedataProp branch.
		if (property instanceof ItemClassProp) {// 物料分类字段特殊处理
			isFilter = pro instanceof BasedataProp;
		} else if (property instanceof FlexProp) {// 辅助属性字段特殊处理
			isFilter = pro instanceof FlexProp;
		} else if (property instanceof BasedataProp) { // 基础资料字段特殊处理
			BasedataProp targetPro = (BasedataProp) this.property;
			isFilter = checkBaseDataProp(targetPro, pro);
		} else {
			if (isSameSuperClass(this.property, pro, superClass)) {// 同属一种父类型
				isFilter = true;
			} else {// 是相同的类型
				// With no shared listed parent, only an identical runtime class passes; a subclass
				// of the target's class does not.
				isFilter = pro.getClass().equals(this.property.getClass());
			}
		}
		return isFilter;
	}

	/**
	 * 基础资料属性过滤判断
	 */
	private boolean checkBaseDataProp(BasedataProp targetPro, IDataEntityProperty pro) {
		// 与物料分类字段类型比较
		if (pro instanceof ItemClassProp) {
			// Starts true and has no setter here, so item class candidates always pass for a base
			// data target.
			return showItemClassProp;
		}

		// 与物料类型比较
		if (pro instanceof MaterielProp) {
			// A material candidate matches only a material target, without comparing entity ids.
			return targetPro instanceof MaterielProp;
		}

		// 与自定义基础资料比较
		if (pro instanceof BasedataProp) {
			// In unlimited mode, any base data candidate except user fields passes, without
			// comparing entity ids.
			if (unLimitBaseData) {
				// 用户类型字段不显示
				if (pro instanceof UserProp) {
					return false;
				}
				return true;
			}

			String baseEntityId = targetPro.getBaseEntityId();
			BasedataProp sourceProp = (BasedataProp) pro;
			String sourceEntityId = sourceProp.getBaseEntityId();
			// Otherwise both must point to the same base entity id; a null candidate id gives
			// false.
			return baseEntityId.equals(sourceEntityId);
		}
		// Candidates that are not base data never match a base data target.
		return false;
	}

	/**
	 * 判断两个字段是否属于同一个类型(即使class不同)
	 * 
	 * @param targetProp 目标字段
	 * @param sourceProp 源字段
	 * @param classes 候选父类型
	 * @return 两个字段都可赋值给同一候选类型时返回true
	 */
	private boolean isSameSuperClass(Object targetProp, Object sourceProp, Class<?>... classes) {
		Class<?> targetClass = targetProp.getClass();
		Class<?> sourceClass = sourceProp.getClass();
		for (Class<?> clazz : classes) {
			// Both classes must be assignable to the same listed type; fitting two different
			// listed types is not enough.
			if (clazz.isAssignableFrom(targetClass) && clazz.isAssignableFrom(sourceClass)) {
				return true;
			}
		}
		return false;
	}

}
