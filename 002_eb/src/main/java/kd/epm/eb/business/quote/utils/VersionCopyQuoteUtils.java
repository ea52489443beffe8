/*
 * Records which members and business models each version-copy object refers to, then saves all of
 * them with one saveQuote call from BaseQuoteUtils. For each object it adds a quote for the
 * business model, the source and target versions in the Version dimension, every dimension member
 * condition held in the JSON field, and the source and target trial entries in the AuditTrail
 * dimension. The model cache and its dimension map are kept across the loop and reloaded only when
 * the model changes, so objects from the same model share one lookup.
 */
package kd.epm.eb.business.quote.utils;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

public class VersionCopyQuoteUtils extends BaseQuoteUtils {
    /**
     * Returns a new instance on every call.
     */
    public static VersionCopyQuoteUtils get() {
        return new VersionCopyQuoteUtils();
    }

    /**
     * Every quote is tagged VersionCopy with the object's ID as the resource, so one object may
     * yield several quotes.
     */
    public void saveMemberQuote(DynamicObject[] objects) {
        if (objects == null || objects.length == 0) {
            return;
        }
        List<MemberQuoteDao> quotes = new LinkedList<>();
        Set<Long> memberIds = new LinkedHashSet<>();

        // Reloaded only when the model differs from the previous object's: models A, A, B load
        // twice, while A, B, A load three times.
        IModelCacheHelper modelCache = null;
        Map<String, Dimension> dimensionMap = null;
        for (DynamicObject versionCopy : objects) {
            Long resourceId = versionCopy.getLong("id");
            Long modelId = versionCopy.getLong("model_id");
            // Objects without a model are skipped and add no quotes.
            if (IDUtils.isNull(modelId)) {
                continue;
            }
            if (modelCache == null || modelId.compareTo(modelCache.getModelobj().getId()) != 0) {
                modelCache = ModelCacheContext.getOrCreate(modelId);
                dimensionMap = modelCache.getDimensionMap();
            }

            DynamicObject itemObj = versionCopy.getDynamicObject("businessmodel");
            Long busModelId = itemObj != null ? itemObj.getLong("id") : null;
            if (IDUtils.isNotNull(busModelId)) {
                // A business model is recorded by type with dimension ID 0, unlike the dimension
                // members below.
                quotes.add(new MemberQuoteDao(modelId, 0L, 0L, busModelId,
                        MemberTypeEnum.BUSINESS_MODEL, MemberQuoteResourceEnum.VersionCopy, resourceId));
            }

            itemObj = versionCopy.getDynamicObject("srcversion");
            if (itemObj != null) {
                // If the model has no Version dimension, no version quote is written for this
                // object.
                Dimension dimension = dimensionMap.get(SysDimensionEnum.Version.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), itemObj.getLong("id"),
                            MemberQuoteResourceEnum.VersionCopy, resourceId));
                }
            }
            // The target version is recorded the same way, so both versions count as referenced.
            itemObj = versionCopy.getDynamicObject("tarversion");
            if (itemObj != null) {
                Dimension dimension = dimensionMap.get(SysDimensionEnum.Version.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), itemObj.getLong("id"),
                            MemberQuoteResourceEnum.VersionCopy, resourceId));
                }
            }

            String dimmemberjson = versionCopy.getString("dimmemberjson");
            if (StringUtils.isNotEmpty(dimmemberjson)) {
                // The JSON holds a list of conditions per dimension number; each condition ID is
                // turned into a Long member ID.
                List<VersionCopyConditionDto> versionCopyConditionDtos = SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
                if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                    for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                        Dimension dimension = dimensionMap.get(versionCopyConditionDto.getDimNumber());
                        // Dimension numbers that the model does not know are skipped.
                        if (dimension != null) {
                            List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                            List<Long> collect = conditions.stream().map(x -> IDUtils.toLong(x.getId())).collect(Collectors.toList());
                            quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), collect,
                                    MemberQuoteResourceEnum.VersionCopy, resourceId));
                        }
                    }
                }
            }

            DynamicObjectCollection entries = versionCopy.getDynamicObjectCollection("ent_srctrial");
            if (entries != null && !entries.isEmpty()) {
                // Cleared so that it holds only this object's source trial IDs.
                memberIds.clear();
                for (DynamicObject srcTrial : entries) {
                    memberIds.add(srcTrial.getLong("id"));
                }
                Dimension dimension = dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), memberIds,
                            MemberQuoteResourceEnum.VersionCopy, resourceId));
                }
            }

            entries = versionCopy.getDynamicObjectCollection("ent_tartrial");
            if (entries != null && !entries.isEmpty()) {
                // Cleared again so that it holds only the target trial IDs.
                memberIds.clear();
                for (DynamicObject tarTrial : entries) {
                    memberIds.add(tarTrial.getLong("id"));
                }
                Dimension dimension = dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), memberIds,
                            MemberQuoteResourceEnum.VersionCopy, resourceId));
                }
            }
        }

        // One save for all objects; if every object was skipped, the list is empty.
        this.saveQuote(quotes);
    }
}
