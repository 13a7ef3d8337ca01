/*
 * Narrows the default selection strategy: link entry types are hidden, and base data fields add no
 * columns, whichever overload is called.
 */
package kd.bos.orgview.costcenter.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.property.BasedataProp;

public class SimpleStrategy extends DefaultSelectStrategy {

	/**
	 * 关联分录实体不显示
	 */
	@Override
	public boolean filterEntryPro(EntryType pro) {
		// Compares the exact runtime class, so a subclass of LinkEntryType would still pass.
		return !pro.getClass().equals(LinkEntryType.class);
	}

	/**
	 * 基础资料，不获取任何列
	 */
	@Override
	public Set<String> getNeedColsOfBaseData(String baseDataNo) {
		// Each call builds a new empty set rather than sharing one.
		return new HashSet<>();
	}

	/**
	 * 基础资料，不获取任何列
	 */
	@Override
	public Set<String> getNeedColsOfBaseData(String baseDataNo,
			BasedataProp basedataProp) {
		return new HashSet<>();
	}

}
