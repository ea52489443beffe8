/*
 * Copies dimension relation schemes from a received notice into a target model and turns them into
 * batched delete and insert parameters. saveReceiveData first builds the scheme mapping list,
 * which is handed to saveMappingToContext. It then builds the SQL batches. The scheme DTOs are
 * fetched, renumbered and remapped in place by getNewRelationSchemeDtoList through the context's
 * id and number mappings. collectDbBatchCorePojoList then turns those same mutated objects into
 * parameter arrays, with every delete batch listed ahead of every insert batch.
 */
package kd.epm.eb.business.erp.receive.end;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.DimRelationRecordDto;
import kd.epm.eb.business.erp.dto.DimRelationSchemeDto;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.RelationMemRangeDto;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.ErpDimRelationHelper;
import kd.epm.eb.business.erp.helper.ErpToDoListHelper;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

public class ErpRelationReceiveServiceImpl extends AbstractErpReceiveService {
    @Override
    public String validateData(ReceiveSchemeContext context) {
        return null;
    }

    @Override
    public ErpReceiveInsertPojo saveReceiveData(ReceiveSchemeContext context) {
        ErpReceiveInsertPojo erpReceiveInsertPojo = new ErpReceiveInsertPojo();
        // The mapping list is built and handed to saveMappingToContext before
        // getDbBatchCorePojoList calls context.getMapping and context.getNumberMapping.
        erpReceiveInsertPojo.setErpMappingRelationInsertPojoListMap(getErpMappingRelationInsertPojoListMap(context));

        erpReceiveInsertPojo.setDbBatchCorePojoList(getDbBatchCorePojoList(context));

        return erpReceiveInsertPojo;
    }

    private List<DbBatchCorePojo> getDbBatchCorePojoList(ReceiveSchemeContext context) {
        McSchemeNoticeBean mcSchemeNoticeBean = context.getMcSchemeNoticeBean();
        List<DimRelationSchemeDto> relationSchemeDtoList = ErpToDoListHelper.getMcToDoListBeanDto(mcSchemeNoticeBean,
                EbStrategyEnum.RELATION, BizEntityLoadProperty.DIM_RELATION_SCHEME);
        // With no schemes for the RELATION strategy, no delete or insert batches are produced at
        // all.
        if (relationSchemeDtoList.isEmpty()) {
            return Collections.emptyList();
        }

        // id に変更する
        getNewRelationSchemeDtoList(context, mcSchemeNoticeBean, relationSchemeDtoList);
        // The DTOs were mutated in place by the previous call, so every parameter array built here
        // carries target-model ids, numbers and model id.
        return collectDbBatchCorePojoList(context, relationSchemeDtoList);
    }

    // 保存するデータ
    private List<DbBatchCorePojo> collectDbBatchCorePojoList(ReceiveSchemeContext context,
                                                             List<DimRelationSchemeDto> relationSchemeDtoList) {
        // The one userId and timestamp serve as both creator and modifier values for every scheme
        // and record row in this batch.
        String entityNumber = BizEntityLoadProperty.DIM_RELATION_SCHEME.getEntityNumber();
        Long userId = UserUtils.getUserId();
        List<String> locales = getLocales();
        Date now = new Date();

        // SQL Parameters
        List<Object[]> schemeParamArrayList = new ArrayList<>(10);
        List<Object[]> schemeLParamArrayList = new ArrayList<>(10);
        List<Object[]> relDimParamArrayList = new ArrayList<>(10);
        List<Object[]> relDimViewsParamArrayList = new ArrayList<>(10);
        List<Object[]> relationParamArrayList = new ArrayList<>(10);
        for (DimRelationSchemeDto dimRelationSchemeDto : relationSchemeDtoList) {
            schemeParamArrayList.add(dimRelationSchemeDto.getSchemeInsertParams(userId, now, userId, now));
            // language
            if (!locales.isEmpty() && dimRelationSchemeDto.getName() != null) {
                dimRelationSchemeDto.getName().forEach((local, value) -> schemeLParamArrayList.add(dimRelationSchemeDto.getSchemeLInsertParams( generateStringId(context), local, value)));
            }
            // 各次元の設定
            for (Map.Entry<String, DimRelationEntry> entry : dimRelationSchemeDto.getDimMap().entrySet()) {
                DimRelationEntry dimRelationEntry = entry.getValue();
                // The id is generated once so the dimension row and all its view rows share it as
                // their parent link.
                Long dimRelationEntryId = generateId(context);
                // Keys must be "dimension" followed by an integer, e.g. "dimension3" gives seq 3;
                // any other key throws NumberFormatException.
                int seq = Integer.parseInt(entry.getKey().replace("dimension", ""));
                relDimParamArrayList.add(dimRelationSchemeDto.getRelDimInsertParams(dimRelationEntryId,seq,
                        dimRelationEntry.getDimensionId(), dimRelationEntry.getViewId(), dimRelationEntry.getPropertyId()));
                // 次元ビューの設定
                if (dimRelationEntry.getViewIds() != null) {
                    for (Long viewId : dimRelationEntry.getViewIds()) {
                        relDimViewsParamArrayList.add(dimRelationSchemeDto.getRelDimViewInsertParams(generateId(context), dimRelationEntryId, viewId));
                    }
                }
            }
            // 関係明細の設定
            List<DimRelationRecordDto> dimRelationRecordDtoList = dimRelationSchemeDto.getDimRelationRecordDtoList();
            if (dimRelationRecordDtoList != null) {
                for (DimRelationRecordDto dimRelationRecordDto : dimRelationRecordDtoList) {
                    // The scheme's dimMap is passed so each record's parameters can be laid out
                    // per configured dimension.
                    relationParamArrayList.add(dimRelationRecordDto.getRelationInsertParams(userId, now, userId, now, dimRelationSchemeDto.getDimMap()));
                }
            }
        }

        // SQL
        List<DbBatchCorePojo> dbBatchCorePojoList = new ArrayList<>(2);
        // These are the remapped target ids; the Set drops duplicates, so each scheme id yields
        // one delete parameter.
        Set<Long> ids = relationSchemeDtoList.stream().map(DimRelationSchemeDto::getId).collect(Collectors.toSet());
        // The query below reads entry ids of rows already stored under these scheme ids, because
        // view rows are deleted by entry id rather than scheme id.
        List<Object[]> idsParamList = ids.stream().map(e -> new Object[]{e}).collect(Collectors.toList());
        // 分録の id を取得
        List<Object[]> entryIdParamList = QueryServiceHelper.query("epm_dimensionrelation",
                        "entryentity.id", new QFilter("id", "in", ids).toArray())
                .stream().map(e -> new Object[]{e.get("entryentity.id")}).collect(Collectors.toList());

        // The list holds five deletes for scheme, multilingual, dimension, view and record rows,
        // followed by five inserts for the same tables. The capacity of 2 is only an initial size.
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, idsParamList, DimRelationSchemeDto.getSchemeDeleteSql()));
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, idsParamList, DimRelationSchemeDto.getSchemeLDeleteSql()));
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, idsParamList, DimRelationSchemeDto.getSchemeRelDimDeleteSql()));
        // If no stored scheme matches the ids, this parameter list is empty and no view rows are
        // targeted.
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, entryIdParamList, DimRelationSchemeDto.getSchemeRelDimViewDeleteSql()));
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, idsParamList, DimRelationRecordDto.getDeleteRecordSql()));
        // Insert batches use the parameter lists filled in the loop above; a list may be empty,
        // for example when no scheme has names.
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, schemeParamArrayList, DimRelationSchemeDto.getSchemeInsertSql()));
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, schemeLParamArrayList, DimRelationSchemeDto.getSchemeLInsertSql()));
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, relDimParamArrayList, DimRelationSchemeDto.getRelDimInsertSql()));
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, relDimViewsParamArrayList, DimRelationSchemeDto.getRelDimViewInsertSql()));
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, relationParamArrayList, DimRelationRecordDto.getInsertRecordSql()));

        return dbBatchCorePojoList;
    }

    /**
     * Mutates the given DTOs and their nested entries and records; nothing is returned.
     */
    private void getNewRelationSchemeDtoList(ReceiveSchemeContext context, McSchemeNoticeBean mcSchemeNoticeBean,
                                             List<DimRelationSchemeDto> relationSchemeDtoList) {
        String entityNumber = BizEntityLoadProperty.DIM_RELATION_SCHEME.getEntityNumber();
        // Display sequence continues after the target model's current maximum, e.g. maximum 4 and
        // three schemes give 5, 6 and 7 in list order.
        int dSeq = ErpDimRelationHelper.getDimRelationSchemeMaxSeq(mcSchemeNoticeBean.getTarModelId());
        for (DimRelationSchemeDto schemeDto : relationSchemeDtoList) {
            dSeq++;
            schemeDto.setdSeq(dSeq);
            // The scheme id is replaced by its mapped target id, which later becomes the delete
            // key and the records' scheme id.
            schemeDto.setId(context.getMapping(entityNumber, schemeDto.getId()));
            schemeDto.setModelId(mcSchemeNoticeBean.getTarModelId());
            schemeDto.setNumber(context.getNumberMapping(entityNumber, schemeDto.getNumber()));
            // 次元設定のid とnumber の変更
            Map<String, DimRelationEntry> dimMap = schemeDto.getDimMap();
            // LinkedHashMap keeps the original dimension key order and the keys themselves; only
            // the entry contents are remapped.
            Map<String, DimRelationEntry> newDimMap = new LinkedHashMap<>(dimMap.size());
            // Keyed by the remapped dimension number, it lets property-based ranges find the
            // target property id of their dimension.
            Map<String, Long> newDimToPropertyIdMap = new HashMap<>(dimMap.size());
            for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
                String dimensionSeq = entry.getKey();
                DimRelationEntry dimRelationEntry = entry.getValue();
                dimRelationEntry.setDimNumber(context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimRelationEntry.getDimNumber()));
                dimRelationEntry.setDimensionId(context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimRelationEntry.getDimensionId()));
                dimRelationEntry.setPropertyId(context.getMapping(BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(), dimRelationEntry.getPropertyId()));
                dimRelationEntry.setViewId(context.getMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), dimRelationEntry.getViewId()));
                if (dimRelationEntry.getViewIds() != null) {
                    // The view id list is replaced with a new list of mapped ids rather than
                    // updated element by element.
                    List<Long> newViewIds = dimRelationEntry.getViewIds().stream().map(e -> context.getMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), e)).collect(Collectors.toList());
                    dimRelationEntry.setViewIds(newViewIds);
                }
                newDimMap.put(dimensionSeq, dimRelationEntry);
                // getDimNumber already returns the remapped number here, so lookups below must use
                // remapped numbers too.
                newDimToPropertyIdMap.put(dimRelationEntry.getDimNumber(), dimRelationEntry.getPropertyId());
            }
            schemeDto.setDimMap(newDimMap);
            // 関係明細
            List<DimRelationRecordDto> dimRelationRecordDtoList = schemeDto.getDimRelationRecordDtoList();
            // The set is shared by all records of one scheme and uses RelationMemRangeDto's equals
            // and hashCode. A range already in it is placed in the new map without being mapped a
            // second time.
            Set<RelationMemRangeDto> relationMemRangeDtoSet = new HashSet<>(16);
            if (dimRelationRecordDtoList != null) {
                for (DimRelationRecordDto recordDto : dimRelationRecordDtoList) {
                    // Each record gets a freshly generated id; the received record id is not kept.
                    recordDto.setId(generateId(context));
                    recordDto.setSchemeId(schemeDto.getId());
                    recordDto.setModelId(mcSchemeNoticeBean.getTarModelId());
                    Map<String, RelationMemRangeDto> memRangeDtoMap = recordDto.getMemRangeDtoMap();
                    // A record without ranges keeps its new ids but its range map stays null.
                    if (memRangeDtoMap == null) {
                        continue;
                    }
                    Map<String, RelationMemRangeDto> newMemRangeDtoMap = new HashMap<>(16);
                    for (Map.Entry<String, RelationMemRangeDto> dtoEntry : memRangeDtoMap.entrySet()) {
                        String dimNum = dtoEntry.getKey();
                        RelationMemRangeDto relationMemRangeDto = dtoEntry.getValue();
                        // Range map keys are dimension numbers, converted to target numbers and
                        // used as keys in the rebuilt map.
                        String newDimNum = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNum);
                        if (relationMemRangeDtoSet.add(relationMemRangeDto)) { // 同じ範囲を二重に変換しないようにする
                            if (relationMemRangeDto.isProp()) {
                                // Null when the range's dimension is not among the scheme's
                                // configured dimensions; it is then passed to the property value
                                // number mapping as is.
                                Long newPropId = newDimToPropertyIdMap.get(newDimNum);
                                relationMemRangeDto.setMemId(context.getMapping(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber(), relationMemRangeDto.getMemId()));
                                relationMemRangeDto.setMemNum(context.getNumberMapping(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber(), newPropId, relationMemRangeDto.getMemNum()));
                            } else {
                                // For member ranges the member entity is resolved from the
                                // remapped dimension number, and that number also scopes the
                                // member number mapping.
                                String dimEntityNumber = SysDimensionEnum.getMemberTreemodelByNumber(newDimNum);
                                relationMemRangeDto.setMemId(context.getMapping(dimEntityNumber, relationMemRangeDto.getMemId()));
                                relationMemRangeDto.setMemNum(context.getNumberMapping(dimEntityNumber, newDimNum, relationMemRangeDto.getMemNum()));
                            }
                            // The range's view id is remapped the same way as the dimension view
                            // ids above.
                            relationMemRangeDto.setViewId(context.getMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), relationMemRangeDto.getViewId()));
                        }
                        newMemRangeDtoMap.put(newDimNum, relationMemRangeDto);
                    }
                    recordDto.setMemRangeDtoMap(newMemRangeDtoMap);
                }
            }
        }
    }


    /**
     * Builds mapping relations only for the dimension relation scheme entity, so the returned map
     * has that single key.
     */
    private Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> getErpMappingRelationInsertPojoListMap(ReceiveSchemeContext context) {
        Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationInsertPojoListMap = new HashMap<>();

        McSchemeNoticeBean mcSchemeNoticeBean = context.getMcSchemeNoticeBean();
        // 対応関係を保存
        // 関係スキーマ
        Set<String> relationSchemeNumSet = ErpDimRelationHelper.getDimRelationSchemeNumberSet(mcSchemeNoticeBean.getTarModelId());
        List<ErpMappingRelationInsertPojo> relationMapping = getBizEntityMappingRelationList(context, BizEntityLoadProperty.DIM_RELATION_SCHEME.getEntityNumber(), relationSchemeNumSet, 50);
        // The list is handed to the context here, before any DTO is remapped.
        saveMappingToContext(context, BizEntityLoadProperty.DIM_RELATION_SCHEME.getEntityNumber(), relationMapping);
        erpMappingRelationInsertPojoListMap.put(BizEntityLoadProperty.DIM_RELATION_SCHEME, relationMapping);
        return erpMappingRelationInsertPojoListMap;
    }
}
