/*
 * Exports template-permission rows to a file. readRow turns each query row into a file row, puts
 * labels in the type columns and leaves the template and user ids in place, and it records those
 * ids in the sets below. replaceData then loads template and user details for the collected ids
 * and swaps each id for its number and name. The sets are then cleared. readMember resolves the
 * entity, its range, the exclude flag and the view group for each row, and addQueryFilter limits
 * the query to the current model. readRow must run before replaceData for the same rows, or no ids
 * get replaced.
 */
package kd.epm.eb.business.memberperm.task;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.billimpexp.Column;
import kd.epm.eb.business.billimpexp.Table;
import kd.epm.eb.business.bizrule.UserTypeEnum;
import kd.epm.eb.business.db.SelSqlBuilder;
import kd.epm.eb.business.memberperm.util.PermImpExpUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.MemberType;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;

public class TempPermExportTask extends PermExportTask {

    /**
     * Cache of template id to number and name, kept across replaceData calls so that
     * loadTemplateInfo queries only ids it has not seen yet.
     */
    private Map<Long,SimpleObject> templateInfo = new HashMap<>();
    /**
     * Stays null until the first getViewGroupInfo call, which fills it once for the whole task.
     */
    private Map<Long, SimpleObject> viewGroupInfo;
    /**
     * Ids that readRow collects for replaceData; replaceData clears them after use so each batch
     * looks up only its own ids.
     */
    private Set<Long> ebTemplateIds = new HashSet<>(16);
    private Set<Long> applytTemplateIds = new HashSet<>(16);
    private Set<Long> userIds = new HashSet<>(16);


    @Override
    protected void initContext(RequestContext requestContext, Map<String, Object> map) {
        super.initContext(requestContext,map);
        // This column layout is what readRow, readMember and replaceData use to find every column
        // index by field name.
        exportContext.setTableInfo(PermImpExpUtil.getTempPermTable(true));
    }

    @Override
    protected void replaceData(List<Object[]> allData) {
        super.replaceData(allData);

        Table tableInfo = getExportContext().getTableInfo();
        Column tempCol = tableInfo.getColumns().get("ftemplateid");
        Column tempNameCol = tableInfo.getColumns().get("ftemplatename");
        Column userCol = tableInfo.getColumns().get("fuserid");
        Column userNameCol = tableInfo.getColumns().get("fusername");

        // Both template loads must finish before the loop, because the loop reads only the
        // templateInfo cache.
        loadTemplateInfo(ebTemplateIds, true);
        loadTemplateInfo(applytTemplateIds, false);
        Map<Long, UserInfo> userInfoMap = loadUserMap(userIds);

        //替换内容
        for (Object[] rowData : allData) {
            // The cell still holds the Long id that readRow stored. If no template is found, the
            // id stays as the exported value.
            Long templateId = (Long)rowData[tempCol.getDbColIndex()];
            SimpleObject simpleObject = templateInfo.get(templateId);
            if(simpleObject != null) {
                rowData[tempCol.getDbColIndex()] = simpleObject.getNumber();
                rowData[tempNameCol.getDbColIndex()] = simpleObject.getName();
            }

            Long userId = (Long)rowData[userCol.getDbColIndex()];
            UserInfo userInfo = userInfoMap.get(userId);

            if(userInfo != null) {
                rowData[userCol.getDbColIndex()] = userInfo.getNumber();
                rowData[userNameCol.getDbColIndex()] = userInfo.getName();
            }
        }

        // templateInfo is kept, so an id seen again in a later batch needs no new query.
        ebTemplateIds.clear();
        applytTemplateIds.clear();
        userIds.clear();

    }


    @Override
    protected Object[] readRow(Row row) {

        Table tableInfo = exportContext.getTableInfo();
        Object[] rowData = new Object[tableInfo.getFileColumnCount()];

        //模板
        Long templateId = getLongValueOnRow(row,tableInfo,"ftemplateid");
        String tempType = (String)getValueOnRow(row,tableInfo,"ftemplatetype");
        // Any type other than the apply code, including null, is treated as a budget template and
        // later looked up in eb_templateentity.
        if(TemplateTypeEnum.APPLY.getCode().equals(tempType)){
            applytTemplateIds.add(templateId);
            setValue(rowData,tableInfo,TemplateTypeEnum.APPLY.getDesc(),"ftemplatetype");
        }else {
            ebTemplateIds.add(templateId);
            setValue(rowData,tableInfo,TemplateTypeEnum.BUDGET.getDesc(),"ftemplatetype");
        }
        // The raw id is written here on purpose; replaceData overwrites it with the template
        // number.
        setValue(rowData,tableInfo,templateId,"ftemplateid");

        //用户
        String userType = (String)getValueOnRow(row,tableInfo,"fusertype");
        // Any other user type is exported as a user group. Its id still goes into userIds and is
        // resolved through loadUserMap like a user.
        if( UserTypeEnum.USER.getCode().equals(userType) ){
            setValue(rowData,tableInfo,UserTypeEnum.USER.getDesc(),"fusertype");
        }else {
            setValue(rowData,tableInfo,UserTypeEnum.USERGROUP.getDesc(),"fusertype");
        }
        Long userId = getLongValueOnRow(row,tableInfo,"fuserid");
        userIds.add(userId);
        setValue(rowData,tableInfo,userId,"fuserid");

        //填充维度成员
        readMember(rowData,row);

        return rowData;
    }

    /**
     * 读取列值
     * @param row
     */
    private void readMember(Object[] rowData,Row row){
        IModelCacheHelper modelCacheHelper = getExportContext().getModelCacheHelper();
        MemberPropCache memberPropCache = getExportContext().getMemberPropCache();
        Table tableInfo = getExportContext().getTableInfo();

        Long entityId = getLongValueOnRow(row, tableInfo, "fentityid");
        Long viewId = getLongValueOnRow(row, tableInfo, "fviewid");

        // Only the member form id counts as a dimension member; every other type is resolved as a
        // custom property value of the Entity dimension.
        String entityType = (String) getValueOnRow(row, tableInfo, "fentitytype");// 接收对象类型
        boolean emptyEntity = true;
        if (MemberType.MEMBER.getFormId().equals(entityType)) {
            // 校验实体成员
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityId);
            if (member != null) {
                setValue(rowData, tableInfo, member.getNumber(), "fentityid");
                setValue(rowData, tableInfo, member.getName(), "fentityname");
                setValue(rowData, tableInfo, ResManager.loadKDString("成员","",""), "fentitytype");
                emptyEntity = false;
            } else {
                // The name column is left unset here, so only the id and type cells become empty.
                setValue(rowData, tableInfo, "", "fentityid");
                setValue(rowData, tableInfo, "", "fentitytype");
            }
        } else {

            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(SysDimensionEnum.Entity.getNumber(), entityId);
            if (propertyValue != null) {
                // A property entity is exported as property number, "!", then value number, for
                // example "P01!V1".
                setValue(rowData,tableInfo,propertyValue.getProp().getNumber() + "!" + propertyValue.getNumber(),"fentityid");
                setValue(rowData,tableInfo,propertyValue.getName(),"fentityname");
                setValue(rowData,tableInfo,ResManager.loadKDString("属性","",""),"fentitytype");
                emptyEntity = false;
            } else {
                setValue(rowData,tableInfo,"","fentityid");
                setValue(rowData,tableInfo,"","fentitytype");
            }
        }

        // The range is exported only when the entity resolved; an unknown range value also becomes
        // an empty cell.
        if(emptyEntity){
            setValue(rowData,tableInfo,"","fentity_range");
        }else {
            String entityRange = (String) getValueOnRow(row, tableInfo, "fentity_range");// 接收对象范围
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(entityRange);
            if (rangeEnum != null) {
                setValue(rowData, tableInfo, rangeEnum.getName(), "fentity_range");
            } else {
                setValue(rowData, tableInfo, "", "fentity_range");
            }
        }

        String entityExclude = (String) getValueOnRow(row, tableInfo, "fisexclude");// 排除下级
        // Only the stored value "1" becomes "Y"; any other value, null included, is exported
        // empty.
        if ("1".equals(entityExclude)) {
            setValue(rowData, tableInfo, "Y", "fisexclude");
        } else {
            setValue(rowData, tableInfo, "", "fisexclude");
        }


        // 填充视图组
        Long viewGroupId = getLongValueOnRow(row, tableInfo, "fviewgroupid");
        // The first call queries every view group of the model; later rows reuse that map.
        SimpleObject viewGroupObj = getViewGroupInfo().get(viewGroupId);
        if (viewGroupObj != null) {

            setValue(rowData, tableInfo, viewGroupObj.getNumber(), "fviewgroupid");
            setValue(rowData, tableInfo, viewGroupObj.getName(), "fviewgroupname");
        } else {
            // As with the entity, the name cell is left unset when the view group is not found.
            setValue(rowData, tableInfo, "", "fviewgroupid");
        }
    }

    private void replaceUserAndTemp(Set<Long> ebTemplateIds,Set<Long> applyTemplateIds, Set<Long> userIds,
                                    List<Object[]> allData, Column tempCol, Column tempNameCol, Column userCol, Column userNameCol) {
    }

    @Override
    protected void addQueryFilter(SelSqlBuilder sqlBuilder) {
        super.addQueryFilter(sqlBuilder);
        Long modelId = getExportContext().getModelId();
        // Adds the current model as a filter on top of the parent's filters, so rows from other
        // models are not exported.
        sqlBuilder.addEqualsFilter("fmodelid",modelId);
    }


    private Map<Long, SimpleObject> getViewGroupInfo(){
        if(viewGroupInfo == null){
            viewGroupInfo = new HashMap<>(16);
            // Every view group of the model is loaded, not only the groups used by the exported
            // rows.
            DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview_group", "id,number,name",
                    new QFilter[]{
                            new QFilter("model", "=",getExportContext().getModelId())
                    });
            for(DynamicObject viewGroupObj: query){
                Long viewGroupId = viewGroupObj.getLong("id");
                String viewGroupNumber = viewGroupObj.getString("number");
                String viewGroupName = viewGroupObj.getString("name");
                // SimpleObject takes id, name, number in that order, the same order
                // loadTemplateInfo uses.
                viewGroupInfo.put(viewGroupId,new SimpleObject(viewGroupId,viewGroupName,viewGroupNumber));
            }
        }
        return viewGroupInfo;
    }

    /**
     * Fills templateInfo for the given ids from one form. Budget and apply templates are read from
     * different forms but stored in the same cache.
     */
    private void loadTemplateInfo(Collection<Long> templateIds,boolean isEbTemplate){
        Set<Long> toReadTemplateIds = new HashSet<>(16);

        templateIds.forEach(templateId ->{
            // Ids already in the cache are skipped, so a repeated id causes no second query.
            if(!templateInfo.containsKey(templateId)){
                toReadTemplateIds.add(templateId);
            }
        });

        String formNumber = isEbTemplate ? "eb_templateentity":"eb_applytemplate";
        // When every id is cached, or none were collected, no query is made.
        if(toReadTemplateIds.size()>0) {
            DynamicObjectCollection templateObjs = QueryServiceHelper.query(formNumber, "id,number,name",
                    new QFilter[]{
                            new QFilter("id", "in", toReadTemplateIds.toArray())
                    });
            // Ids that are missing from the form get no entry, so replaceData leaves their cells
            // as raw ids.
            templateObjs.forEach(templateObj ->
                    templateInfo.put(templateObj.getLong("id"), new SimpleObject(
                            templateObj.getLong("id"),
                            templateObj.getString("name"),
                            templateObj.getString("number")))
            );
        }
    }

}
