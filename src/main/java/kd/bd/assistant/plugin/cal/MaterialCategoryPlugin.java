/*
 * Form plugin for material categories that appends +copy to the number and name of copied data,
 * and locks name and remark unless the current user is a super user or passes a permission check
 * for this app and entity.
 */
package kd.bd.assistant.plugin.cal;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class MaterialCategoryPlugin extends AbstractBasePlugIn {

	@Override
	public void afterCopyData(EventObject e) {
		
		// For a number 01 the copy gets 01+copy; a null value becomes null+copy through string
		// concatenation.
		getModel().setValue("number", getModel().getValue("number") + "+copy");
		getModel().setValue("name", getModel().getValue("name") + "+copy");
	}
	
	@Override
    public void afterLoadData(EventObject e)
    {
        super.afterLoadData(e);
        String appid = getView().getFormShowParameter().getAppId();
        String entityNumber = getView().getEntityId(); 
        boolean checkPermission = true;
        // The super-user check runs first, and the permission call runs only when it returns
        // false.
        if(! (PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appid, entityNumber, "4715a0df000000ac"))){
        	checkPermission = false;
        }
        getView().setEnable(checkPermission, "name", "remark");
    
    }

}
