/*
 * Fills the "treeentryentity" rows of a version-copy tree, where non-root nodes carry a copy
 * scheme and possibly an execution record. Each scheme row gets its number, name, versions, data
 * types, periods, a readable execute-parameter text and a per-dimension member summary. Version
 * and executor names are resolved by writing an id into the shared IDataModel's "version" or
 * "executor" field and reading the referenced object back, so those fields keep the last id
 * written. Search matches on name or number, and ancestor lookup only walks nodes already in the
 * tree.
 */
package kd.epm.eb.common.lazytree.versionCopy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.ILazyTreeHandler;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.lazytree.LazyTreeUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

import org.apache.commons.collections4.CollectionUtils;

public class VersionCopyLazyTreeHandler implements ILazyTreeHandler {

    /**
     * Form model whose "version" and "executor" fields are used for name lookup; it must define
     * both fields.
     */
    private IDataModel  model;

    @Override
    public String getEntryKey() {
        return "treeentryentity";
    }


    public VersionCopyLazyTreeHandler(IDataModel model){
        this.model = model;
    }

    @Override
    public void doFillEntryRow(DynamicObject row, ITreeNode tree) {
        // The root node skips the whole parent block and gets only id, number and name.
        VersionCopyTreeNode versionCopyTreeNode = (VersionCopyTreeNode) tree;
        DynamicObject dynamicObject = versionCopyTreeNode.getVersionCopyScheme();
        if (versionCopyTreeNode.getParent() != null) {
            if(dynamicObject != null){
                DynamicObject modelObj = dynamicObject.getDynamicObject("model");
                // A scheme without a model returns here, so the record columns and the id, number
                // and name columns at the end are also left unset.
                if(modelObj == null){
                    return;
                }
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelObj.getLong("id"));
                row.set("schemenum", dynamicObject.getString("schemenum"));
                row.set("schemename", dynamicObject.getString("schemename"));
                row.set("tarversion", dynamicObject.getDynamicObject("tarversion").getLong("id"));
                // These names are kept because the fallback summary in the else branch below
                // reuses them.
                List<String> ent_datatype = dynamicObject.getDynamicObjectCollection("ent_datatype")
                        .stream().map(x -> x.getString("datatype.name"))
                        .collect(Collectors.toList());
                row.set("datatype",String.join(",", ent_datatype));
                List<String> ent_period = dynamicObject.getDynamicObjectCollection("ent_period")
                        .stream().map(x -> x.getString("period.name"))
                        .collect(Collectors.toList());
                row.set("period",String.join(",", ent_period));

                // Setting the id and reading it back turns a version id into its referenced
                // object, which supplies the display name. The target version is handled the same
                // way just after, overwriting this value.
                model.setValue("version",dynamicObject.getDynamicObject("srcversion").getLong("id"));
                DynamicObject value = (DynamicObject) model.getValue("version");
                row.set("srcversion", value.getString("name"));
                model.setValue("version",dynamicObject.getDynamicObject("tarversion").getLong("id"));
                value = (DynamicObject) model.getValue("version");
                row.set("tarversion", value.getString("name"));

                String param = createExecuteParams(dynamicObject);
                row.set("executeparam",param);

                String dimmemberjson = dynamicObject.getString("dimmemberjson");
                if(StringUtils.isNotEmpty(dimmemberjson)){
                    List<VersionCopyConditionDto> list = SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
                    if(CollectionUtils.isNotEmpty(list)){
                        List<String> infoList = new ArrayList<>(16);
                        // View infos for every condition are fetched in one call and then looked
                        // up per condition.
                        List<Long> viewIDs = list.stream().map(x -> x.getViewId()).collect(Collectors.toList());
                        Map<Long, DynamicObject> viewInfoById = DimensionViewServiceHelper.getInstance().getViewInfoById(viewIDs);
                        for(VersionCopyConditionDto versionCopyConditionDto : list){
                            StringBuilder stringBuilder = new StringBuilder();
                            Dimension dimension = modelCacheHelper.getDimension(versionCopyConditionDto.getDimNumber());
                            // Each entry reads: dimension name, then the view name if there is
                            // one, then a colon, then the members. Each member is its condition
                            // name followed by the range name when the range is known, with
                            // members joined by commas.
                            stringBuilder.append(dimension.getName());
                            Long viewId = versionCopyConditionDto.getViewId();
                            if(IDUtils.isNotNull(viewId)){
                                DynamicObject viewInfo = viewInfoById.get(viewId);
                                if(viewInfo != null){
                                    String name = viewInfo.getString("name");
                                    stringBuilder.append(name);
                                }
                            }
                            stringBuilder.append(":");
                            List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                            if(CollectionUtils.isNotEmpty(conditions)){
                                List<String> memberInfo = new ArrayList<>(16);
                                for(MemberCondition condition : conditions){
                                    String  name = VersionCopyUtils.getMemberConditionName(dimension,viewId,condition);
                                    RangeEnum rangeByVal = RangeEnum.getRangeByVal(condition.getRange());
                                    if(rangeByVal != null){
                                        memberInfo.add(name + rangeByVal.getName());
                                    } else {
                                        memberInfo.add(name);
                                    }
                                }
                                stringBuilder.append(String.join(",",memberInfo));
                                // Conditions on the data type or budget period dimension overwrite
                                // the datatype or period column filled earlier from the scheme
                                // entries.
                                if(SysDimensionEnum.DataType.getNumber().equals(versionCopyConditionDto.getDimNumber())){
                                    row.set("datatype",String.join(",",memberInfo));

                                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(versionCopyConditionDto.getDimNumber())){
                                    row.set("period" ,String.join(",",memberInfo));
                                }
                            }
                            infoList.add(stringBuilder.toString());
                        }
                        // Dimension entries are joined by semicolons. A JSON that parses to an
                        // empty list leaves this column unset.
                        row.set("dimmemberjson",String.join(";",infoList));
                    }
                } else {
                    // Without member JSON, the summary is built from the scheme's data type and
                    // period entries, with every member marked with the ONLY range name. For
                    // example, types X and Y give "DataTypeName:X<only>,Y<only>;PeriodName:…".
                    StringBuilder stringBuilder = new StringBuilder();
                    Dimension dataDimension = modelCacheHelper.getDimension(SysDimensionEnum.DataType.getNumber());
                    stringBuilder.append(dataDimension.getName()).append(":");
                    stringBuilder.append(ent_datatype.stream().map(x -> x + RangeEnum.ONLY.getName()).collect(Collectors.joining(","))).append(";");
                    Dimension periodDimension = modelCacheHelper.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
                    stringBuilder.append(periodDimension.getName()).append(":");
                    stringBuilder.append(ent_period.stream().map(x -> x + RangeEnum.ONLY.getName()).collect(Collectors.joining(",")));
                    row.set("dimmemberjson",stringBuilder.toString());
                }
            }

            DynamicObject record = versionCopyTreeNode.getRecord();
            if(record != null){
                // The executor id is resolved to a name through the model the same way as
                // versions.
                model.setValue("executor",record.getLong("executor"));
                DynamicObject value = (DynamicObject) model.getValue("executor");
                row.set("executorname", value.getString("name"));
                row.set("executetime",record.getDate("executetime"));
                // The status column takes the enum's mapped value, while newmsg keeps the raw
                // status string.
                row.set("status", ExecutorSatusEnum.getValue(record.getString("status")));
                row.set("newmsg", record.getString("status"));
            }
        }
        row.set("id", versionCopyTreeNode.getId());
        row.set("entitynum", versionCopyTreeNode.getNumber());
        row.set("entityName", versionCopyTreeNode.getName());
    }

    /**
     * Fills a localized template with the source and target version names and the comma-joined
     * source and target trial names, in that order, for placeholders %1 to %4.
     */
    private String createExecuteParams(DynamicObject dynamicObject) {
        StringBuilder s = new StringBuilder();
        String version_1 = dynamicObject.getDynamicObject("srcversion").getString("name");
        String version_2 = dynamicObject.getDynamicObject("tarversion").getString("name");
        List<String> trial_1 = dynamicObject.getDynamicObjectCollection("ent_srctrial")
                .stream().map(x -> x.getString("srctrial.name"))
                .collect(Collectors.toList());
        List<String> trial_2 = dynamicObject.getDynamicObjectCollection("ent_tartrial")
                .stream().map(x -> x.getString("tartrial.name"))
                .collect(Collectors.toList());

        s.append(ResManager.loadResFormat("源版本:[%1],目标版本:[%2],源线索:[%3],目标线索:[%4]",
                "VersionCopyLazyTreeHandler_0", "epm-eb-common", version_1, version_2, String.join(",",trial_1), String.join(",",trial_2)));
        return s.toString();
    }

    @Override
    public boolean match(ITreeNode treeNode, String text) {
        VersionCopyTreeNode versionCopyTreeNode = (VersionCopyTreeNode) treeNode;
        // Case-sensitive substring match on either the name or the number.
        return versionCopyTreeNode.getName().contains(text)  || versionCopyTreeNode.getNumber().contains(text);
    }

    @Override
    public List<ITreeNode> findNodeCascadeSuper(Long currNodeId, ITreeNode rootNode) {
        // There is no lazy loading here, so a node not yet in the tree yields an empty path;
        // otherwise the path runs root first.
        ITreeNode currNode = LazyTreeUtils.getChildNodeByNodeId(currNodeId, rootNode);
        VersionCopyTreeNode entityTree = (VersionCopyTreeNode)currNode;
        List<ITreeNode> treeNodes = new ArrayList<>(16);
        while (entityTree != null) {
            treeNodes.add(entityTree);
            entityTree = entityTree.getParent();
        }
        Collections.reverse(treeNodes);
        return treeNodes;
    }

    @Override
    public boolean isRootVisable() {
        // The root node is shown as a row.
        return true;
    }


    @Override
    public boolean collapseAll(){ return false;}
}
