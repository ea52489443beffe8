/*
 * Checks whether a name is already in use, either by querying an entity's rows through the ORM
 * query service or by scanning dimension members held in the model cache. The four-argument
 * checkNameExist adds a name filter plus any extra filters; a nonzero id makes it an update check
 * that lets the record keep its own name, otherwise it only asks whether any match exists.
 * getViewExistNameBoolean scans one view's members, or a dataset's for the Account dimension,
 * skipping the member being checked. getCheckViewExistNameBooleanMessageString runs that scan only
 * when the model type and a model parameter allow it, first on the current view and then on other
 * views holding the same member, and returns a localized message or null.
 * checkViewExistNameBoolean throws when that message is not blank.
 */
package kd.epm.eb.common.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;

/**
 * 根据基础数据名称判断是否存在
 */
public class NameCheckUtils {

    /**
     * 判断名称是否存在
     *
     * @param entityNumber 实体标识
     * @param id           当前选择数据Id
     * @param name         需要判断的名称（根据entityNumber判断是否有多语言字段）
     * @return 存在=true | 不存在=false
     */
    public static boolean checkNameExist(final String entityNumber, final Long id, final String name) {
        // Null filters mean only the entity and the name restrict the search.
        return checkNameExist(entityNumber,id,name,null);
    }

    /**
     * 判断名称是否存在
     *
     * @param entityNumber 实体标识
     * @param id           当前选择数据Id
     * @param name         需要判断的名称（根据entityNumber判断是否有多语言字段）
     * @param filters      附加条件
     *                     示例： List<QFilter> filters = Collections.singletonList(new QFilter("customnumber", "=", "00001"));
     * @return 存在=true | 不存在=false
     */
    public static boolean checkNameExist(final String entityNumber, final Long id, final String name, List<QFilter> filters) {
        // Both the entity and the name are required; an empty value raises a business exception
        // before any query runs.
        if (StringUtils.isEmpty(entityNumber)) {
            throw new KDBizException("entityNumber is null.");
        }

        if (StringUtils.isEmpty(name)) {
            throw new KDBizException("name is null.");
        }

        QFBuilder builder = new QFBuilder();

        /**
         * 更新操作  Start
         */
        if (id != null && id != 0) {
            // A non-null, nonzero id means an existing record is being saved, so that record must
            // not count as its own duplicate.
            builder.add(new QFilter("name", "=", name));

            if (filters != null && !filters.isEmpty()) {
                builder.add(filters);
            }

            // Only ids are selected, because the number of matches and the id of a single match
            // decide the result.
            DynamicObjectCollection result = QueryServiceHelper.query(entityNumber, "id", builder.toArrays());
            if (result == null || result.size() == 0) {
                return false;
            } else if (result.size() == 1) {
                // With exactly one match, the name is taken only if the match is another record:
                // for id 5, a single match with id 5 gives false and a single match with id 7
                // gives true.
                return !id.equals(result.get(0).getLong("id"));
            } else {
                // Two or more rows carrying the name are treated as a clash without looking at
                // their ids.
                return true;
            }
        }
        /**
         * 更新操作  End
         */


        /**
         * 新增操作  Start
         */
        builder.add(new QFilter("name", "=", name));
        // A new record (null or 0 id) uses the same filters, but any match at all counts.
        if (filters != null && !filters.isEmpty()) {
            builder.add(filters);
        }
        return QueryServiceHelper.exists(entityNumber, builder.toArrays());
        /**
         * 新增操作  End
         */
    }


    /**
     * 名称是否存在, 维度视图是否存在相同名称的成员
     *
     * @param dimension        维度
     * @param viewIdLong       当前视图
     * @param memberIdLong     判重成员ID
     * @param memberNameString 判重名称
     * @param dataSetId        账套ID 维度为核算维时,当前的账套ID
     * @return
     */
    public static boolean getViewExistNameBoolean(Dimension dimension, Long viewIdLong, Long memberIdLong, String memberNameString, Long dataSetId) {
        List<Member> memberList;
        // Account members are grouped by dataset rather than by view, so without a dataset id
        // nothing is compared and no clash is reported.
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
            if (dataSetId == null) {
                return false;
            }

            memberList = dimension.getAllMembersByDataSetId(dataSetId);
        } else {
            memberList = dimension.getAllMembers(viewIdLong);
        }
        if (CollectionUtils.isEmpty(memberList)) {
            return false;
        }
        // The first member with exactly the same name (String.equals, case-sensitive) ends the
        // scan with true.
        for (Member member : memberList) {
            // Skipping the member's own id lets an unchanged name be saved again; a null member
            // id, as for a new member, skips nothing.
            if (memberIdLong != null && memberIdLong.equals(member.getId())) {
                continue;
            }

            String nameString = member.getName();
            if (nameString != null && nameString.equals(memberNameString)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 名称是否存在, 维度视图是否存在相同名称的成员
     *
     * @param modelCacheHelper 模型缓存
     * @param dimensionIdLong  维度ID
     * @param viewIdLong       当前视图
     * @param memberIdLong     判重成员ID
     * @param memberNameString 判重名称
     * @param dataSetId        账套ID 维度为核算维时,当前的账套ID
     * @return
     */
    public static boolean getViewExistNameBoolean(IModelCacheHelper modelCacheHelper, Long dimensionIdLong, Long viewIdLong, Long memberIdLong, String memberNameString, Long dataSetId) {
        // Resolves the dimension from the model cache and delegates to the scan above.
        Dimension dimension = modelCacheHelper.getDimension(dimensionIdLong);
        return getViewExistNameBoolean(dimension, viewIdLong, memberIdLong, memberNameString, dataSetId);
    }

    public static void checkViewExistNameBoolean(IModelCacheHelper modelCacheHelper, Long dimensionIdLong, Long viewIdLong, Long memberIdLong, String memberNameString, Long dataSetId) {
        String checkViewExistNameBooleanMessageString = getCheckViewExistNameBooleanMessageString(modelCacheHelper, dimensionIdLong, viewIdLong, memberIdLong, memberNameString, dataSetId);
        if (org.apache.commons.lang3.StringUtils.isBlank(checkViewExistNameBooleanMessageString)) {
            return;
        }

        throw new KDBizException(checkViewExistNameBooleanMessageString);
    }

    /**
     * 保存或新增维度时校验同视图或非自定义维度视图是否存在相同成员名称
     *
     * @param modelCacheHelper 模型缓存
     * @param dimensionIdLong  维度ID
     * @param viewIdLong       当前视图
     * @param memberIdLong     判重成员ID
     * @param memberNameString 判重名称
     * @param dataSetId        账套ID 维度为核算维时,当前的账套ID
     * @return
     */
    public static String getCheckViewExistNameBooleanMessageString(IModelCacheHelper modelCacheHelper, Long dimensionIdLong, Long viewIdLong, Long memberIdLong, String memberNameString, Long dataSetId) {
        // Models where isModelByEB is true and isModelByNewEB is false get no name check at all.
        if (modelCacheHelper.getModelobj().isModelByEB() && !modelCacheHelper.getModelobj().isModelByNewEB()) {
            return null;
        }

        boolean nameUniqueBoolean = false;
        // The parameter that switches on name uniqueness is BG064 for new-EB models and BG062 for
        // the others; if it is off, null is returned.
        if (modelCacheHelper.getModelobj().isModelByNewEB()) {
            nameUniqueBoolean = ParamQueryServiceHelper.getBoolean(modelCacheHelper.getModelobj().getId(), ParamEnum.BG064);
        } else {
            nameUniqueBoolean = ParamQueryServiceHelper.getBoolean(modelCacheHelper.getModelobj().getId(), ParamEnum.BG062);
        }

        if (!nameUniqueBoolean) {
            return null;
        }

        // The current view, or the dataset for Account, is checked first.
        boolean viewExistNameBoolean = NameCheckUtils.getViewExistNameBoolean(modelCacheHelper, dimensionIdLong, viewIdLong, memberIdLong, memberNameString, dataSetId);
        if (viewExistNameBoolean) {
            return ResManager.loadKDString("维度成员名称已存在，请修改成员名称。", "DimensionMemberSaveValidator_35", "epm-eb-cube", new Object[0]);
        }

        // A member without an id is new and therefore sits in no other view, so only the current
        // view is checked.
        if (IDUtils.isEmptyLong(memberIdLong)) {
            return null;
        }

        Dimension dimension = modelCacheHelper.getDimension(dimensionIdLong);
        // Dimensions listed in View.NoViewDimNums skip the check across other views.
        if (View.NoViewDimNums.contains(dimension.getNumber())) {
            return null;
        }

        List<Long> viewList = dimension.getViewList();
        if (CollectionUtils.isEmpty(viewList)) {
            return null;
        }

        // Each other view that also contains this member is scanned for a different member with
        // the same name; the first clash returns the message.
        for (Long tempViewIdLong : viewList) {
            if (tempViewIdLong.equals(viewIdLong)) {
                continue;
            }

            // Views that do not contain the member are skipped, because saving it does not place
            // its name there.
            Member member = dimension.getMember(tempViewIdLong, memberIdLong);
            if (member == null) {
                continue;
            }

            viewExistNameBoolean = getViewExistNameBoolean(modelCacheHelper, dimensionIdLong, tempViewIdLong, memberIdLong, memberNameString, dataSetId);
            if (viewExistNameBoolean) {
                return ResManager.loadKDString("维度成员名称已存在，请修改成员名称。", "DimensionMemberSaveValidator_35", "epm-eb-cube", new Object[0]);
            }
        }

        // Null means no clash, which checkViewExistNameBoolean treats as a pass.
        return null;
    }

}
