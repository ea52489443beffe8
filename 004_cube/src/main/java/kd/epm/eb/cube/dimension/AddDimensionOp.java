/*
 * Save plug-in for a model's dimensions. A validator checks number, short number and name:
 * non-empty, not reserved, ASCII letters and digits only, not starting with a digit. A new
 * dimension must not clash with the model's other dimensions and needs an online data source; an
 * edited one needs only a unique name. In the transaction, a new dimension gets a preset root
 * member and a leaf "None" member, with matching eb_viewmember rows for non-EB models. An edited
 * dimension's level-1 members and view members are renamed instead. After the transaction the
 * dimension is checked and, for EB models, pushed into the OLAP cube.
 */
package kd.epm.eb.cube.dimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

/**
 * 增加维度
 */
public class AddDimensionOp extends AbstractOperationServicePlugIn {

    /**
     * Set in beginOperationTransaction from whether the first entity's id already exists in
     * epm_dimension, so it reflects the state before this save writes the row; the validator uses
     * its own local of the same name.
     */
    private boolean isEdit = false;

    /**
     * Leading characters forbidden for number and short number; tested with startsWithAny
     * alongside the regex below.
     */
    private static String[] num = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registered here so the framework runs the validator before the transaction methods of
        // this plug-in.
        e.addValidator(new DimensionSubmitValidator());
    }

    /**
     * Every failed check adds one error and returns from validate(), so the entities after the
     * failing one in the batch are not validated.
     */
    static class DimensionSubmitValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                String newnumber = String.valueOf(dynamicObject.get("number"));
                String newname = String.valueOf(dynamicObject.get("name"));
                String shortnumber = String.valueOf(dynamicObject.get("shortnumber"));
                // Read through the "model.id" path, so the model reference must be loaded for this
                // entity.
                Long modelId = dynamicObject.getLong("model.id");
                Long dimId = dynamicObject.getLong("id");
                String membermodel = String.valueOf(dynamicObject.get("membermodel"));
                if (newname == null) {
                    newname = "";
                }
                // Emptiness is tested on the trimmed value, so a number of only spaces is rejected
                // here.
                if (StringUtils.isEmpty(newnumber.trim())) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("\u7f16\u7801\u4e0d\u80fd\u4e3a\u7a7a\u3002", "AddDimensionOp_0", "epm-eb-cube", new Object[0]));
                    return;
                }
                if (NumberCheckUtils.checkReservedWordNumber(newnumber.trim())) {
                    this.addErrorMessage(dataEntity, ResManager
                            .loadKDString("\u7ef4\u5ea6\u7f16\u7801\u4e0d\u80fd\u4e3a\u4fdd\u7559\u5b57\uff1a'all', 'none', 'null', 'other'\u3002", "ShrekMember_5", "epm-eb-common", new Object[0]));
                    return;
                }

                if (StringUtils.isEmpty(newname.trim())) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("\u540d\u79f0\u4e0d\u5141\u8bb8\u4e3a\u7a7a\u3002", "AddDimensionOp_1", "epm-eb-cube", new Object[0]));
                    return;
                }

                if (StringUtils.isEmpty(shortnumber.trim())) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("\u7b80\u7801\u4e0d\u80fd\u4e3a\u7a7a\u3002", "AddDimensionOp_2", "epm-eb-cube", new Object[0]));
                    return;
                }
                if (NumberCheckUtils.checkReservedWordNumber(shortnumber.trim())) {
                    this.addErrorMessage(dataEntity, ResManager
                            .loadKDString("\u7ef4\u5ea6\u7b80\u7801\u4e0d\u80fd\u4e3a\u4fdd\u7559\u5b57\uff1a'all', 'none', 'null', 'other'\u3002", "ShrekMember_6", "epm-eb-common", new Object[0]));
                    return;
                }
                // The lookahead forbids a leading underscore, and the class allows only ASCII
                // letters and digits. Both values are matched untrimmed, so surrounding spaces
                // fail here. Example: "Dim01" passes, "01Dim" fails the leading-digit test and
                // "Dim_1" fails the regex.
                String regEx = "^(?!_)[a-zA-Z0-9]+$";
                Pattern pattern = Pattern.compile(regEx);
                Matcher matcher = pattern.matcher(newnumber);
                Matcher matcher2 = pattern.matcher(shortnumber);
                if (StringUtils.startsWithAny(newnumber, num) || StringUtils.startsWithAny(shortnumber, num)
                        || !matcher.matches() || !matcher2.matches()) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("\u7ef4\u5ea6\u7f16\u7801\u3001\u7b80\u7801\u53ea\u80fd\u5305\u542b\u534a\u89d2\u6570\u5b57\u6216\u534a\u89d2\u5b57\u6bcd\uff0c\u4e14\u4e0d\u80fd\u4ee5\u6570\u5b57\u5f00\u5934\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u8bd5\u3002", "AddDimensionOp_3",
                                    "epm-eb-cube", new Object[0]));
                    return;
                }

                if (newnumber.contains(".") || shortnumber.contains(".")) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("\u7ef4\u5ea6\u7f16\u7801\u3001\u7b80\u7801\u53ea\u80fd\u5305\u542b\u534a\u89d2\u6570\u5b57\u6216\u534a\u89d2\u5b57\u6bcd\uff0c\u4e14\u4e0d\u80fd\u4ee5\u6570\u5b57\u5f00\u5934\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u8bd5\u3002", "AddDimensionOp_3",
                                    "epm-eb-cube", new Object[0]));
                    return;
                }

                // 判断是否为编辑
                boolean isEdit = QueryServiceHelper.exists("epm_dimension", dimId);
                // New dimension: duplicates are searched among all dimensions already stored for
                // the model.
                if (!isEdit) {
                    DynamicObjectCollection dim = getUserAllDims(modelId);
                    // The duplicate and preset-dimension checks run only when the model already
                    // has at least one dimension; the data-source check below runs either way.
                    if (dim != null && dim.size() > 0) {
                        // The new number is compared case-insensitively against both the number
                        // and short number of every existing dimension. Example: number "Region"
                        // clashes with an existing short number "REGION".
                        if (checkNumAndShortNum(newnumber, dim)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("\u8be5\u201c\u7f16\u7801\u201d\u5728\u5f53\u524d\u4f53\u7cfb\u5df2\u5b58\u5728\u76f8\u540c\u7b80\u7801\u6216\u7f16\u7801\u3002",
                                    "AddDimensionOp_4", "epm-eb-cube", new Object[0]));
                            return;
                        }
                        // Names are compared exactly, so "Cost" and "cost" count as different
                        // names.
                        if (checkName(newname, dim)) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("\u8be5\u201c\u540d\u79f0\u201d\u5728\u5f53\u524d\u4f53\u7cfb\u5df2\u5b58\u5728\u3002", "AddDimensionOp_5", "epm-eb-cube", new Object[0]));
                            return;
                        }
                        if (checkNumAndShortNum(shortnumber, dim)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("\u8be5\u201c\u7b80\u7801\u201d\u5728\u5f53\u524d\u4f53\u7cfb\u5df2\u5b58\u5728\u76f8\u540c\u7b80\u7801\u6216\u7f16\u7801\u3002",
                                    "AddDimensionOp_6", "epm-eb-cube", new Object[0]));
                            return;
                        }
                        // SysDimensionEnum.include rejects numbers belonging to the system
                        // dimension set.
                        if (SysDimensionEnum.include(newnumber)) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("\u4e0d\u80fd\u65b0\u589e\u9884\u7f6e\u7ef4\u5ea6\u3002", "AddDimensionOp_7", "epm-eb-cube", new Object[0]));
                            return;
                        }
                    }
                    // Rejects the save when OlapServiceHelper.checkIsOnlineByCube reports the
                    // model's cube as not online.
                    if(!OlapServiceHelper.checkIsOnlineByCube(modelId)){
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("\u6570\u636e\u6e90\u94fe\u63a5\u4e0d\u53ef\u7528\u3002", "AddDimensionOp_10", "epm-eb-cube", new Object[0]));
                        return;
                    }
                } else {
                    // Editing: only the name must stay unique within the model; the id filter
                    // excludes the dimension's own row, so keeping the same name passes.
                    String selectFields = "name";
                    QFilter fmodelid = new QFilter("name", "=", newname);
                    QFilter fmodelid2 = new QFilter("model", "=", modelId);
                    QFilter fmodelid3 = new QFilter("id", "!=", dynamicObject.get("id"));
                    QFilter[] filters = {fmodelid, fmodelid2, fmodelid3};
                    DynamicObjectCollection dcs = QueryServiceHelper.query("epm_dimension", selectFields, filters);
                    boolean result = false;
                    if (dcs != null && dcs.size() > 0) {
                        result = true;
                    }
                    if (result) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("\u8be5\u201c\u540d\u79f0\u201d\u5728\u5f53\u524d\u4f53\u7cfb\u5df2\u5b58\u5728\u3002", "AddDimensionOp_5", "epm-eb-cube", new Object[0]));
                        return;
                    }
                }
            }
        }

        /**
         * Returns id, name, short number and number of every dimension in the model for the
         * in-memory duplicate checks.
         */
        public DynamicObjectCollection getUserAllDims(Long modelid) {
            String selectFields = "id,name,shortnumber,number";
            QFilter filter = new QFilter("model", "=", modelid);
            QFilter[] filters = {filter};
            return QueryServiceHelper.query("epm_dimension", selectFields, filters);
        }

        /**
         * True when another member in the given member entity and dimension has this name but a
         * different number; the entity name comes from the caller.
         */
        public boolean checkNameInMember(String name, String membermodel, Long dimId, String number) {
            boolean is = false;
            String selectFields = "id";
            QFilter filter = new QFilter("name", "=", name);
            QFilter filter2 = new QFilter("dimension", "=", dimId);
            QFilter filter3 = new QFilter("number", "!=", number);
            QFilter[] filters = {filter, filter2, filter3};
            DynamicObjectCollection dcs = QueryServiceHelper.query(membermodel, selectFields, filters);
            if (dcs != null && dcs.size() > 0) {
                is = true;
            }
            return is;
        }

        /**
         * Linear, case-sensitive scan; returns on the first match.
         */
        public boolean checkName(String name, DynamicObjectCollection dims) {
            for (DynamicObject dim : dims) {
                if (name.equals(dim.getString("name"))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Generic existence test: true when the given entity has at least one row in the model
         * whose given field equals the value.
         */
        public boolean checkInfoInModel(String selectField, String filter, String filvalue, String form, long modelid) {
            String selectFields = selectField;
            QFilter fmodelid = new QFilter(filter, "=", filvalue);
            QFilter fmodelid2 = new QFilter("model", "=", modelid);
            QFilter[] filters = {fmodelid, fmodelid2};
            DynamicObjectCollection dcs = QueryServiceHelper.query(form, selectFields, filters);
            boolean result = false;
            if (dcs != null && dcs.size() > 0) {
                result = true;
            }
            return result;
        }

        /**
         * True if the value equals, ignoring case, either the number or the short number of any
         * dimension; a null number or short number on a row simply does not match.
         */
        public boolean checkNumAndShortNum(String newnumber, DynamicObjectCollection dims) {
            for (DynamicObject obj : dims) {
                String number = obj.getString("number");
                String shortnumber = obj.getString("shortnumber");
                if (newnumber.equalsIgnoreCase(number) || newnumber.equalsIgnoreCase(shortnumber)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the first data entity is processed, so a batch save sets up members for one
        // dimension only.
        DynamicObject dimension = e.getDataEntities()[0];
        long dimId = dimension.getLong("id");
        isEdit = QueryServiceHelper.exists("epm_dimension", dimId);
        long modelId = dimension.getDynamicObject("model").getLong("id");
        String newnumber = dimension.getString("number");
        String newname = dimension.getString("name");
        String shortnumber = dimension.getString("shortnumber");
        String membermodel = dimension.getString("membermodel");

        if (!isEdit) {
            // This id becomes the id of the "None" leaf created in preSetUserDefine and is also
            // handed to afterCreateDim, so both refer to the same member.
            long memberId = GlobalIdUtil.genGlobalLongId();
            preSetUserDefine(modelId, dimId, newname, newnumber, shortnumber, memberId);
            DimensionServiceHelper.afterCreateDim(modelId, dimId, memberId);
        } else {
            // Level 1 selects the dimension's root member; the member entity to update comes from
            // the dimension's membermodel field.
            QFilter modelIdQf = new QFilter("model", "=", modelId);
            QFilter dimensionIdQf = new QFilter("dimension", "=", dimId);
            QFilter levelQf = new QFilter("level", "=", 1);
            QFilter[] filters = {modelIdQf, dimensionIdQf, levelQf};
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(membermodel, "name,modifytime,modifier", filters);
            // One timestamp and user are shared by the member and view-member updates, so both
            // show the same modification time.
            Date date = new Date();
            Long userId = UserUtils.getUserId();
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    dynamicObject.set("name", newname);
                    dynamicObject.set("modifytime", date);
                    dynamicObject.set("modifier", userId);
                }
                SaveServiceHelper.save(dynamicObjects);
            }

            // The same model, dimension and level-1 filters select the root view members; this
            // entity stores its timestamp in modifydate rather than modifytime.
            DynamicObject[] viewMembers = BusinessDataServiceHelper.load("eb_viewmember", "name,modifydate,modifier", filters);
            if (viewMembers != null && viewMembers.length > 0) {
                for (DynamicObject viewMember : viewMembers) {
                    viewMember.set("name", newname);
                    viewMember.set("modifydate", date);
                    viewMember.set("modifier", userId);
                }
                SaveServiceHelper.save(viewMembers);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Nothing to do when the operation produced no entities.
        if (e.getDataEntities() == null || e.getDataEntities().length <= 0) {
            return;
        }

        DynamicObject dim = e.getDataEntities()[0];
        // The check runs for every model type, before the EB-only cube work below.
        CubeUtils.get().checkDimension(dim, null);


        long modelId = dim.getLong("model.id");
        // The second argument of getOrCreate is true here, unlike the call in preSetUserDefine.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId, true);


        // Only EB-model dimensions are pushed to the OLAP cube; other models stop after the
        // dimension check.
        if (modelCacheHelper.getModelobj().isModelByEB()) {
            ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelCacheHelper.getModelobj());

            // The target cube is identified by a Dataset built from the model id and the model's
            // show number.
            Dataset dataset = new Dataset(modelId, dim.getString("model.shownumber"));

            String dimNumber = dim.getString("number");

            // If the cube already has this dimension, all of the dimension's members from the
            // model cache are added. Otherwise the cube's dimensions are added through
            // addCubeDimensions.
            if ( ShrekOlapServiceHelper.existCubeDimension(modelCacheHelper.getModelobj(), dataset, dimNumber)){
                ShrekOlapServiceHelper.addCubeMembers(modelCacheHelper.getModelobj(), Collections.singletonList(dataset), dimNumber, modelCacheHelper.getModelobj().getDimension(dimNumber).getAllMembers(), config);
            }else{
                ShrekOlapServiceHelper.addCubeDimensions(modelCacheHelper.getModelobj(), dataset, modelCacheHelper, config);
            }

        }
    }

    /**
     * 预设了一个根节点，一个不区分节点
     */
    private void preSetUserDefine(long modelId, long dimId, String name, String number, String shortNumber, long memberId) {
        // Builds the root member in epm_userdefinedmembertree and saves it before the leaf, which
        // references it as parent.
        DynamicObject entityTree = BusinessDataServiceHelper.newDynamicObject("epm_userdefinedmembertree");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // EB models get no eb_viewmember rows; for other models each tree member gets a matching
        // view member.
        boolean modelByEB = modelCacheHelper.getModelobj().isModelByEB();
        // Collects the view members for one save at the end; it stays empty for EB models.
        List<DynamicObject> viewMemSave = new ArrayList<>(16);
        DimensionServiceHelper.initDimensionDyObject(entityTree);
        // The root gets a fresh id of its own, separate from the caller's memberId, which belongs
        // to the leaf.
        long memId = GlobalIdUtil.genGlobalLongId();
        entityTree.set("id", memId);
        entityTree.set("model", modelId);
        entityTree.set("dimension", dimId);
        entityTree.set("level", 1);
        entityTree.set("isleaf", false);
        // The root's long number is the dimension number itself; child long numbers extend it with
        // "!".
        entityTree.set("longnumber", number);
        entityTree.set("number", number);
        entityTree.set("shownumber", number);
        entityTree.set("name", name);
        entityTree.set("membersource", MemberSourceEnum.PRESET.getIndex());
        entityTree.set("dseq", 1);

        // Generated even for EB models, but only the view-member rows use it: as the root view
        // member's id and the leaf view member's parent.
        long viewMemId = GlobalIdUtil.genGlobalLongId();
        if (!modelByEB) {
            DynamicObject viewMemberRoot = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
            viewMemberRoot.set("id", viewMemId);
            viewMemberRoot.set("memberid", memId);
            viewMemberRoot.set("model", modelId);
            viewMemberRoot.set("dimension", dimId);
            viewMemberRoot.set("level", 1);
            viewMemberRoot.set("isleaf", false);
            viewMemberRoot.set("longnumber", number);
            viewMemberRoot.set("number", number);
            viewMemberRoot.set("shownumber", number);
            viewMemberRoot.set("name", name);
            viewMemberRoot.set("membersource", ViewMemberSourceEnum.PRESET.getIndex());
            viewMemberRoot.set("dseq", 1);
            viewMemberRoot.set("enable", "1");
            viewMemberRoot.set("disable", "0");
            viewMemberRoot.set("modifier", UserUtils.getUserId());
            viewMemberRoot.set("modifydate", TimeServiceHelper.now());
            viewMemberRoot.set("status", "C");
            viewMemSave.add(viewMemberRoot);
        }
        // The root is written before the leaf is built, so it already exists when the leaf
        // references it as parent.
        BusinessDataWriter.save(entityTree.getDynamicObjectType(), new Object[]{entityTree});
        // 声明末级
        DynamicObject noneTree = BusinessDataServiceHelper.newDynamicObject("epm_userdefinedmembertree");
        DimensionServiceHelper.initDimensionDyObject(noneTree);
        // Id for the leaf's view member; used only when view members are created.
        long viewMemId2 = GlobalIdUtil.genGlobalLongId();
        noneTree.set("model", modelId);
        noneTree.set("dimension", dimId);
        noneTree.set("level", 2);
        // The parent is set to the root object itself, unlike the view member below, which gets
        // the parent's id.
        noneTree.set("parent", entityTree);
        noneTree.set("datatype", "0");
        noneTree.set("aggoprt", "1");
        noneTree.set("isleaf", true);
        // Example: number "Region" and short number "Reg" give long number "Region!RegNone" and
        // number "RegNone".
        String longNumber = number + "!" + shortNumber + "None";
        noneTree.set("longnumber", longNumber);
        String noneNumber = shortNumber + "None";
        noneTree.set("number", noneNumber);
        noneTree.set("shownumber", noneNumber);
        // The name comes from a resource format with the dimension name inserted at %s.
        String noneName = ResManager.loadResFormat("\u4e0d\u533a\u5206%s", "AddDimensionOp_9", "epm-eb-cube", new Object[]{name});
        noneTree.set("name", noneName);
        noneTree.set("membersource", MemberSourceEnum.PRESET.getIndex());
        noneTree.set("dseq", 1);
        // Uses the caller's memberId, the same id passed to DimensionServiceHelper.afterCreateDim.
        noneTree.set("id", memberId);
        if (!modelByEB) {
            DynamicObject viewMemberNone = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
            viewMemberNone.set("model", modelId);
            viewMemberNone.set("dimension", dimId);
            viewMemberNone.set("level", 2);
            // Links to the root view member by the id generated above.
            viewMemberNone.set("parent", viewMemId);
            viewMemberNone.set("aggoprt", "1");
            viewMemberNone.set("isleaf", true);
            viewMemberNone.set("longnumber", longNumber);
            viewMemberNone.set("number", noneNumber);
            viewMemberNone.set("shownumber", noneNumber);
            viewMemberNone.set("name", noneName);
            viewMemberNone.set("membersource", ViewMemberSourceEnum.PRESET.getIndex());
            viewMemberNone.set("dseq", 1);
            viewMemberNone.set("id", viewMemId2);
            viewMemberNone.set("memberid", memberId);
            viewMemberNone.set("enable", "1");
            viewMemberNone.set("disable", "0");
            viewMemberNone.set("modifier", UserUtils.getUserId());
            viewMemberNone.set("modifydate", TimeServiceHelper.now());
            viewMemberNone.set("status", "C");
            viewMemSave.add(viewMemberNone);
        }
        BusinessDataWriter.save(noneTree.getDynamicObjectType(), new Object[]{noneTree});
        // Saves the collected view members; for EB models the array is empty.
        SaveServiceHelper.save(viewMemSave.toArray(new DynamicObject[0]));
    }


}
