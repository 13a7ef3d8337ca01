package kd.bos.orgview.costcenter.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MaterielProp;

/**
 * Base data fields are offered as whole fields, without their lower columns; materiel fields
 * keep only masterid.
 */
public class NoLowerAttrStrategy extends DefaultSelectStrategy {
	/**
	 * Returns null here so that only the second column set applies.
	 */
	public Set<String> getNeedColsOfBaseData(String baseDataNo) {
		return null;
	}

	public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
		Set<String> cols = new HashSet();
		if ((basedataProp instanceof MaterielProp)) {
			cols.add("masterid");
		}
		return cols;
	}
}
