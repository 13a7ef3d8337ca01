/*
 * Shows a filter grid limited to the extent field of the entity whose number arrives in the
 * entityFLag custom parameter, offering only equal, not-equal, greater, less, greater-or-equal and
 * less-or-equal comparisons. beforeBindData builds those columns and reloads any earlier condition
 * passed in extentjson_tag. Clicking btnok serializes the grid condition to JSON, builds readable
 * filter text from the same condition, returns both to the parent view and closes. The JSON
 * written by getWhere has the shape initFilterCondition reads back, so a returned value can be
 * passed in again to reopen the same condition.
 */
package kd.bd.assistant.plugin.taxc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

/**
 * 区间过滤，仅显示 extent 字段
 * 关系：= <> > < >= <=
 */
public class ExtentFilterPlugin extends AbstractFormPlugin {

    /**
     * Field name a filter column must carry to be kept; the same string is also the return key for
     * the description text.
     */
    private static final String EXTENT = "extent";
    private static final String FILTERGRIDAP = "filtergridap";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers btnok and btncancel so their clicks reach the click handler below.
        this.addClickListeners("btnok","btncancel");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 获取参数
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The key is read with this exact spelling here and again in getText, so the caller must
        // pass it that way; its value is both the metadata lookup key and the grid's entity
        // number.
        String entityFLag = (String) customParams.get("entityFLag");
        FilterGrid filterGrid =  this.getControl(FILTERGRIDAP);

        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityFLag);

        // 获取列 - 所有过滤列
        List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);

        // 过滤列 只显示 extent
        filterColumns = filterColumns.stream().filter(
                v -> {
                    // Columns whose fieldName is anything but extent are dropped, so the grid
                    // offers at most that one column; an entity without an extent field leaves the
                    // list empty.
                    return EXTENT.equals(v.get("fieldName"));
                }
        ).collect(Collectors.toList());

        // 过滤条件 只显示 <  <= > >= =  <>
        filterColumns.forEach(
                v -> {
                    // The caption becomes the short text, the same text formatStr puts in place of
                    // the long captions, so the grid and the returned description name the field
                    // alike.
                    v.put("fieldCaption",getShortString());
                    List<CompareTypeDto> list = (List<CompareTypeDto>) v.get("compareTypes");
                    String[] comareTypeList = new String[]{CompareTypeEnum.EQUAL.getId(),CompareTypeEnum.NOTEQUAL.getId(),CompareTypeEnum.GREATER.getId(),
                            CompareTypeEnum.LESS.getId(),CompareTypeEnum.GREATEROREQUAL.getId(),CompareTypeEnum.LESSOREQUAL.getId()
                    };
                    // Keeps the column's own compare types in their order and drops the others; a
                    // type listed above that the column never offered is not added.
                    list = list.stream().filter(
                            i -> Arrays.asList(comareTypeList).contains(i.getId())
                    ).collect(Collectors.toList());
                    v.put("compareTypes", list);
                }
        );

        // Columns and entity number are both set on the grid before the view of that control is
        // updated.
        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber(entityFLag);
        this.getView().updateView(FILTERGRIDAP);

        // 初始化界面 赋值 extjson
        this.initFilterCondition(filterGrid,customParams.get("extentjson_tag"));

    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // The key is lower-cased with the default locale before matching; any key other than the
        // two buttons falls through with no action.
        switch(key.toLowerCase(Locale.getDefault())) {
            case "btnok":
                this.setwhereAndTxt();
                break;
            case "btncancel":
                this.getView().close();
                break;
        }

    }

    /**
     * 将过滤条件json和说明文本返回给父页面
     */
    private void setwhereAndTxt(){
        // The parent receives extentjson holding the serialized condition and extent holding the
        // description text.
        Map<String,Object> returnData = new HashMap<>();
        // 获取过滤条件json
        returnData.put("extentjson", this.getWhere());
        // 获取说明文本
        returnData.put(EXTENT,this.getText());
        this.getView().returnDataToParent(returnData);

        this.getView().close();
    }

    /**
     * 过滤条件序列化为json
     * @return 过滤条件json
     */
    private String getWhere(){
        FilterGrid filterGrid =  this.getControl(FILTERGRIDAP);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();

        String modelType = "DynamicFormModel";
        // Serialization goes through the DynamicFormModel domain model binder, which turns the
        // condition into a plain map before it is written as a JSON string.
        DomainModelBinder dmb = new DomainModelBinder(DomainModelType.getDomainModelType(modelType,false));
        DcJsonSerializer serf = new DcJsonSerializer(dmb);
        Map<String, Object> filterConditionMap = serf.serializeToMap(filterCondition,null);
        // 转换为java.lang.String
        return SerializationUtils.toJsonString(filterConditionMap);
    }

    /**
     * 说明文本 filterBuilder.getFilterObject().getFilter()
     * @return 说明文本
     */
    private String getText(){
        FilterGrid filterGrid =  this.getControl(FILTERGRIDAP);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entityFLag = (String) customParams.get("entityFLag");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityFLag);
        // The entity metadata is looked up again from entityFLag, since nothing from
        // beforeBindData is kept in a field; user and time services are attached before
        // buildFilter runs.
        FilterBuilder filterBuilder =  new FilterBuilder(type, filterCondition);
        filterBuilder.setUserService(new UserService());
        filterBuilder.setTimeService(new TimeService());
        filterBuilder.buildFilter(false);
        return formatStr(filterBuilder.getFilterObject().getFilter());
    }

    /**
     * 初始化界面 赋值 extjson
     * @param filterGrid
     * @param extentjsonTag 过滤条件json
     */
    private void initFilterCondition(FilterGrid filterGrid,Object extentjsonTag){
        // A blank tag means there is nothing to restore, and the grid stays empty.
        if(StringUtils.isBlank(extentjsonTag.toString())){
            return;
        }

        Map<String, Object> filterConditionMap = (Map<String, Object>) SerializationUtils.fromJsonString(extentjsonTag.toString(), Map.class);
        List<IDataEntityType> dts = new ArrayList<>();
        // Both FilterCondition and SimpleFilterRow types are registered so the serializer can
        // rebuild the condition and the rows inside it from the map written by getWhere.
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        // 获取FilterCondition
        FilterCondition cod = (FilterCondition)ser.deserializeFromMap(filterConditionMap, null);
        filterGrid.SetValue(cod);
    }

    /**
     * 替换长文本 为 短文本
     * @param str
     * @return
     */
    private String formatStr(String str){
        // replaceAll treats the long strings as regular expressions, so the dot in them matches
        // any single character; every occurrence of either long caption, such as '最低税额.区间', is
        // shortened to '区间'.
        str = str.replaceAll(this.getEntryLongString(),this.getShortString());
        str = str.replaceAll(this.getMinimumTaxLongString(),this.getShortString());
        return str;
    }

    private String getEntryLongString(){
        return ResManager.loadKDString("单据体.区间", "ExtentFilterPlugin_2", "bd-assistant-formplugin");
    }

    private String getMinimumTaxLongString(){
        return ResManager.loadKDString("最低税额.区间", "ExtentFilterPlugin_0", "bd-assistant-formplugin");
    }

    private String getShortString(){
        return ResManager.loadKDString("区间", "ExtentFilterPlugin_1", "bd-assistant-formplugin");
    }
}
