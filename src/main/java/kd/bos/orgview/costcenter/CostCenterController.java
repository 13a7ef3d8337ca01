/*
 * Narrows cost-center lookups to records whose accountorg lies under the chosen use organization.
 * It applies only to fuzzy search, F7 selection and tree sources. The filter is added only when a
 * list parameter exists, the use-org id is nonzero and that org has function "10"; in every other
 * case the query is left unfiltered.
 */
package kd.bos.orgview.costcenter;

import java.util.Collections;
import java.util.List;

import kd.bos.base.AbstractBasedataController;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class CostCenterController extends AbstractBasedataController {

	private static final long serialVersionUID = 1L;

	@Override
	public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
		//1、校验枚举类型
		if (BasedataControllerSourceEnum.FUZZY != event.getSourceEnum() 
				&& BasedataControllerSourceEnum.F7 != event.getSourceEnum() 
				&& BasedataControllerSourceEnum.TREE != event.getSourceEnum()) {
			return;
		}
		//2、获取listShowParameter业务参数
		ListShowParameter listShowParameter = event.getListShowParameter();
		if (listShowParameter == null) {
			return;
		}
		//3、获取已选择组织
		long useOrgId = listShowParameter.getUseOrgId();
		if (useOrgId == 0l) {
			return;
		}
		//4、判断是否是核算组织
		boolean isAccountOrg = OrgUnitServiceHelper.checkOrgFunction(useOrgId, "10");
		if (isAccountOrg) {
			// Subordinates are collected under the same function code "10", parsed to a Long,
			// starting from the single use org; a null or empty result adds no filter.
			final List<Long> listSub = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.parseLong("10"),Collections.singletonList(useOrgId), true);
			if (listSub == null || listSub.size() <= 0) {
				return;
			}
			//5、构建过滤条件
			event.addQFilter(new QFilter("accountorg","in",listSub));
		}
	}

}
