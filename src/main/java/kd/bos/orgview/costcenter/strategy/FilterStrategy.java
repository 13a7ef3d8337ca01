/*
 * Strategy that hides the named fields and all entry properties. It lists base data fields without
 * any column children, because both column hooks return empty sets whose union in fillBaseDataTree
 * is empty.
 */
package kd.bos.orgview.costcenter.strategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class FilterStrategy extends DefaultSelectStrategy {
	private List<String> filterField = new ArrayList();

	public FilterStrategy(List<String> filterField) {
		this.filterField = filterField;
	}

	public boolean filterPro(IDataEntityProperty pro) {
		String name = pro.getName();
		return (!this.filterField.contains(name)) && (!(pro instanceof EntryProp));
	}

	/**
	 * Delegates to the interface default, which accepts every entry.
	 */
	public boolean filterEntryPro(EntryType entry) {
		return super.filterEntryPro(entry);
	}

	public Set<String> getNeedColsOfBaseData(String baseDataNo) {
		return new HashSet();
	}

	public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
		return new HashSet();
	}
}
