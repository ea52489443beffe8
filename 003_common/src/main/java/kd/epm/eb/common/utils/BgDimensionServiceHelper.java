/*
 * Reads a model's dimensions from epm_dimension into Dimension objects, and can narrow them to the
 * dimensions a business model controls by. It finds a dimension's root member and "none" member by
 * querying the dimension's own member entity by number. It also tells whether a member model is
 * the user-defined member tree, lists a dataset's dimension numbers, and resets the isleaf flag of
 * given parent members after their children change. Each method queries the database afresh, and
 * the class keeps no state between calls.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * 预算维度服务：体系的维度、维度的根成员与“无”成员、自定义维度判断、叶子标记维护
 */
public class BgDimensionServiceHelper {

    public static final String USER_DEFINED_MEMBER_MODEL = "epm_userdefinedmembertree";

    /**
     * The model's dimensions in order (epm_dimension).
     */
    public static List<Dimension> getDimensionByModel(Long modelId) {
        List<Dimension> dimensions = new ArrayList<>();
        // Rows come sorted by dseq, so the list keeps the model's dimension order; a model with no
        // rows gives an empty list.
        for (DynamicObject row : QueryServiceHelper.query("epm_dimension",
                "id,number,name,shortnumber,membermodel,fieldmapped,issysdimension",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            Dimension dimension = new Dimension(row.getLong("id"), row.getString("name"), row.getString("number"));
            dimension.setShortNumber(row.getString("shortnumber"));
            dimension.setMemberModel(row.getString("membermodel"));
            dimension.setFieldMapped(row.getString("fieldmapped"));
            dimension.setPreset(row.getBoolean("issysdimension"));
            dimensions.add(dimension);
        }
        return dimensions;
    }

    /**
     * The business model's dimensions; with onlyControl, only the dimensions it controls by.
     */
    public static List<Dimension> getDimensionByModel(BizModel bizModel, boolean onlyControl) {
        List<Dimension> dimensions = getDimensionByModel(bizModel.getId());
        // A null control set leaves every dimension in. The match is on dimension id, and removeIf
        // works on the fresh list from the query above, so no shared list is changed.
        if (onlyControl && bizModel.getControlDims() != null) {
            dimensions.removeIf(d -> !bizModel.getControlDims().contains(d.getId()));
        }
        return dimensions;
    }

    /**
     * Whether the member model (entity) is the user-defined dimensions' one.
     */
    public static boolean hasUserDefinedDimension(String memberModel) {
        // equalsIgnoreCase returns false for a null argument, so a dimension with no member model
        // counts as not user-defined.
        return USER_DEFINED_MEMBER_MODEL.equalsIgnoreCase(memberModel);
    }

    public static boolean hasUserDefinedDimension(Dimension dimension) {
        return dimension != null && hasUserDefinedDimension(dimension.getMemberModel());
    }

    public static boolean hasUserDefinedDimension(kd.epm.eb.common.cache.impl.Dimension dimension) {
        return dimension != null && hasUserDefinedDimension(dimension.getMemberModel());
    }

    private static Member loadMember(Dimension dimension, String number) {
        // The member must belong to this dimension and match the number exactly; the query runs
        // against the dimension's own member entity, not a fixed table.
        DynamicObject row = QueryServiceHelper.queryOne(dimension.getMemberModel(), "id,name,number,longnumber,isleaf,level",
                new QFilter[]{new QFilter("dimension", "=", dimension.getId()), new QFilter("number", "=", number)});
        Member member = Member.loadFromDynamicObject(row);
        // The dimension is set only when a member was built, so a missing member comes back as
        // null.
        if (member != null) {
            member.setDimension(dimension);
        }
        return member;
    }

    /**
     * The dimension's "none" member (short number + "None"); null when missing.
     */
    public static Member getNoneMember(Dimension dimension) {
        return loadMember(dimension, dimension.getNoneNumber());
    }

    /**
     * The dimension's root member (numbered like the dimension); null when missing.
     */
    public static Member getRootMember(Dimension dimension) {
        return loadMember(dimension, dimension.getNumber());
    }

    /**
     * The numbers of the dataset's dimensions.
     */
    public static Set<String> getDataSetDims(Long datasetId) {
        Set<String> numbers = new LinkedHashSet<>();
        // The query flattens the dataset's entry rows into one row per dimension. The set drops
        // repeated numbers and keeps first-seen order, and rows with no dimension number are
        // skipped.
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "entryentity.datasetdim.number",
                new QFilter[]{new QFilter("id", "=", datasetId)})) {
            String number = row.getString("entryentity.datasetdim.number");
            if (number != null) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    /**
     * Sets each parent's leaf flag by whether members still hang under it.
     */
    public static void updateIsLeafByParentId(Long[] parentIds, Long modelId, Long dimensionId, String memberEntity) {
        // With null or empty ids the method returns at once, without any load or save.
        if (parentIds == null || parentIds.length == 0) {
            return;
        }
        DynamicObject[] parents = BusinessDataServiceHelper.load(memberEntity, "id,isleaf",
                new QFilter[]{new QFilter("id", "in", parentIds)});
        for (DynamicObject parent : parents) {
            // The child check is limited to the same model and dimension. For example, once a
            // parent's last child in that dimension is deleted, no row points to it and its isleaf
            // becomes true.
            boolean hasChild = QueryServiceHelper.exists(memberEntity, new QFilter[]{new QFilter("model", "=", modelId),
                    new QFilter("dimension", "=", dimensionId), new QFilter("parent", "=", parent.getPkValue())});
            parent.set("isleaf", !hasChild);
        }
        // Every flag is set first and all parents are then saved in one call; ids that match no
        // member are simply not in the loaded array.
        SaveServiceHelper.update(parents);
    }
}
