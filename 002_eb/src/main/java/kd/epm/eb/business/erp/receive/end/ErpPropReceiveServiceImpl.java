/*
 * Turns a received batch of custom properties and their values into downstream writes.
 * saveReceiveData first builds the mapping relations, which also stores new ids and numbers in the
 * shared context. It then builds delete-then-insert statement batches for properties and values,
 * and those batches read the mappings back from the context. Because of this, the mapping step
 * must run before the batch step. Properties are handled before values, because each value row
 * maps its property id through the property mapping saved earlier.
 */
package kd.epm.eb.business.erp.receive.end;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.erp.dto.CusPropertyDto;
import kd.epm.eb.business.erp.dto.CusPropertyValue;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.ErpPropHelper;
import kd.epm.eb.business.erp.helper.ErpToDoListHelper;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

/**
 * 自定义属性，属性值接收契约实现
 */
public class ErpPropReceiveServiceImpl extends AbstractErpReceiveService {




    @Override
    public String validateData(ReceiveSchemeContext context) {
        // Always returns null, so this service never adds a validation message.
        return null;
    }

    @Override
    public ErpReceiveInsertPojo saveReceiveData(ReceiveSchemeContext context) {

        McSchemeNoticeBean mcSchemeNoticeBean = context.getMcSchemeNoticeBean();

        // Only originbizid is loaded, because the rows are used only to check whether the batch
        // holds any custom-property data.
        List<EbReceiveData> eblist = EbReceiveDataService.getInstance().queryEbReceiveDataList(Long.valueOf(mcSchemeNoticeBean.getBatchId()), mcSchemeNoticeBean.getTenantinfo(), BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(), "originbizid");

        // A null result is skipped by the caller, so a batch without custom properties writes
        // neither mappings nor statements.
        if(eblist.isEmpty()){
            return null;
        }
        // The mapping map is built before the statement list because the statement builders read
        // ids and numbers that getErpMappingRelationInsertPojoListMap stores in the context.
        ErpReceiveInsertPojo erpReceiveInsertPojo = new ErpReceiveInsertPojo();
        // 1. 生成下游数据映射关系
        erpReceiveInsertPojo.setErpMappingRelationInsertPojoListMap(getErpMappingRelationInsertPojoListMap(context));
        // 2. 写入下游表
        erpReceiveInsertPojo.setDbBatchCorePojoList(getDbBatchCorePojoList(context));
        return erpReceiveInsertPojo;
    }

    private List<DbBatchCorePojo> getDbBatchCorePojoList(ReceiveSchemeContext context) {

        List<DbBatchCorePojo> dbBatchCorePojoList = new ArrayList<>();
        // Locales, user and time are read once so that every row in this batch shares them; only
        // the property branch uses the locales.
        List<String> locales = getLocales();
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        // 自定义属性写入
        dbBatchCorePojoList.addAll(getPropDbBatchCorePojoList(context, locales, userId, now));
        // 自定义属性值写入
        dbBatchCorePojoList.addAll(getPropValueDbBatchCorePojoList(context, locales, userId, now));
        // Property statements come before value statements in the returned list.
        return dbBatchCorePojoList;
    }

    /**
     * 附加自定义属性值
     */
    private List<DbBatchCorePojo> getPropValueDbBatchCorePojoList(ReceiveSchemeContext context, List<String> locales, Long userId, Date now
                                                                  ) {
        McSchemeNoticeBean mcSchemeNoticeBean = context.getMcSchemeNoticeBean();

        String entityNumber = BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber();

        List<CusPropertyValue> propValDtoList = ErpToDoListHelper.getMcToDoListBeanDto(mcSchemeNoticeBean,
                EbStrategyEnum.PROPERTY, BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE);

        // 无数据
        if (propValDtoList.isEmpty()) {
            return Collections.emptyList();
        }

        // Each value DTO is changed in place. The property id is remapped before the number
        // because the number lookup on the next step is keyed by the already remapped property id.
        for (CusPropertyValue cusPropertyValue : propValDtoList) {
            // 从上下文取新id
            cusPropertyValue.setId(context.getMapping(entityNumber, cusPropertyValue.getId()));

            cusPropertyValue.setPropertyId(context.getMapping(BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(),
                    cusPropertyValue.getPropertyId()));
            cusPropertyValue.setNumber(context.getNumberMapping(entityNumber, cusPropertyValue.getPropertyId(), cusPropertyValue.getNumber()));
        }

        // The capacity of 2 holds one delete batch and one insert batch.
        List<DbBatchCorePojo> dbBatchCorePojoList = new ArrayList<>(2);

        //删除
        List<Object[]> idsParamList = propValDtoList.stream().map(e -> new Object[]{e.getId()}).collect(Collectors.toList());
        // The delete batch takes one parameter array per value, holding only its new id, and is
        // added ahead of the insert batch.
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, idsParamList, CusPropertyValue.getDeleteSql()));
        //新增
        List<Object[]> propValParamArrayList = propValDtoList.stream().map(e -> e.getInsertParams(userId, now, userId, now)).collect(Collectors.toList());
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, propValParamArrayList, CusPropertyValue.getInsertSql()));
        return dbBatchCorePojoList;
    }

    /**
     * 附加自定义属性
     */
    private List<DbBatchCorePojo> getPropDbBatchCorePojoList(ReceiveSchemeContext context, List<String> locales, Long userId, Date now
                                                             ) {

        McSchemeNoticeBean mcSchemeNoticeBean = context.getMcSchemeNoticeBean();

        String entityNumber = BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber();

        List<CusPropertyDto> propDtoList = ErpToDoListHelper.getMcToDoListBeanDto(mcSchemeNoticeBean,
                EbStrategyEnum.PROPERTY, BizEntityLoadProperty.CUSTOM_PROPERTY);

        // 无数据
        if (propDtoList.isEmpty()) {
            return Collections.emptyList();
        }

        // Each property DTO gets its new id and its mapped dimension id from the context. Its
        // model id is overwritten with the target model, and its number is then mapped by its old
        // number.
        for (CusPropertyDto propertyDto : propDtoList) {
            // 从上下文取新id
            propertyDto.setId(context.getMapping(entityNumber, propertyDto.getId()));
            // 维度id改变
            propertyDto.setDimensionId(context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), propertyDto.getDimensionId()));

            // modelid改变
            propertyDto.setModelId(mcSchemeNoticeBean.getTarModelId());

            // Unlike values, a property's number is mapped by entity and old number only, with no
            // parent id.
            propertyDto.setNumber(context.getNumberMapping(entityNumber, propertyDto.getNumber()));
        }


        // 1. 批量插入
        List<Object[]> propParamArrayList = new ArrayList<>(propDtoList.size());
        // Multilingual rows are sized dynamically because each property adds one row per entry of
        // its name map.
        List<Object[]> propLParamArrayList = new ArrayList<>();
        for (CusPropertyDto prop : propDtoList) {
            propParamArrayList.add(prop.getInsertParams(userId, now, userId, now));
            if (!locales.isEmpty() && prop.getName() != null) {
                // Every multilingual row gets a fresh generated id. No such rows are built when no
                // locales are configured or when the name map is null.
                prop.getName().forEach((locale, value) -> propLParamArrayList.add(prop.getInsertLParams(generateStringId(context), locale, value)));
            }
        }

        // The capacity of 4 holds two deletes, the main insert and the optional multilingual
        // insert.
        List<DbBatchCorePojo> dbBatchCorePojoList = new ArrayList<>(4);
        //删除
        List<Object[]> idsParamList = propDtoList.stream().map(e -> new Object[]{e.getId()}).collect(Collectors.toList());
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, idsParamList, CusPropertyDto.getDeleteSql()));
        // The same id list drives the deletes on both the main table and the multilingual table.
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, idsParamList, CusPropertyDto.getDeleteLSql()));
        //新增
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, propParamArrayList, CusPropertyDto.getInsertSql()));
        // The multilingual insert is added only when at least one name entry produced a row.
        if (!propLParamArrayList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, propLParamArrayList, CusPropertyDto.getInsertLSql()));
        }
        return dbBatchCorePojoList;
    }

    /**
     * Builds the property mappings and the value mappings, returning them keyed by entity kind. It
     * also saves both into the context for the statement builders.
     */
    private Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> getErpMappingRelationInsertPojoListMap(ReceiveSchemeContext context) {

        Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationInsertPojoListMap = new HashMap<>();

        McSchemeNoticeBean mcSchemeNoticeBean = context.getMcSchemeNoticeBean();

        // 自定义属性映射关系生成
        Set<String> propNumSet = ErpPropHelper.getModelPropNumberSet(mcSchemeNoticeBean.getTarModelId());
        // Property mappings are resolved against the property numbers already present in the
        // target model.
        List<ErpMappingRelationInsertPojo> propMapping = getBizEntityMappingRelationList(context, BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(),
                propNumSet, 50);

        // Collectors.toMap throws IllegalStateException if two mappings share a target id.
        Map<Long, String> propTargetIdAndNumberMap = propMapping.stream()
                .collect(Collectors.toMap(ErpMappingRelationInsertPojo::getTargetbizidLong, ErpMappingRelationInsertPojo::getTargetbiznumberString));
        // 自定义属性保存到上下文
        saveMappingToContext(context, BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(), propMapping);
        // Property mappings are saved to the context before any value work starts, because the
        // value steps below translate source property ids through them.
        erpMappingRelationInsertPojoListMap.put(BizEntityLoadProperty.CUSTOM_PROPERTY, propMapping);

        // 自定义属性值映射生成
        String propertyValueEntityNumber = BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber();
        // 自定义属性下的自定义属性值
        List<EbReceiveData> propValueReceiveData = EbReceiveDataService.getInstance().queryEbReceiveDataList(
                Long.valueOf(mcSchemeNoticeBean.getBatchId()), mcSchemeNoticeBean.getTenantinfo(), propertyValueEntityNumber
                , "originbizid,origindatanumber,originpropid");
        // Value rows are grouped by their source property id, so each property's values are mapped
        // in one call.
        Map<Long, Set<EbReceiveData>> propToReceivedDataMap = propValueReceiveData.stream().collect(Collectors.groupingBy(EbReceiveData::getOriginpropidLong, Collectors.mapping(
                e -> e, Collectors.toSet())));
        // Source property ids become target ids here, which depends on the property mapping saved
        // above.
        Set<Long> propIds = propValueReceiveData.stream().map(e -> context.getMapping(BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(), e.getOriginpropidLong()))
                .collect(Collectors.toSet());
        // Loads the value numbers that already exist under each target property, to be checked
        // against the incoming values.
        Map<Long, Set<String>> propIdToPropValueMap = ErpPropHelper.getPropIdToPropValueNumberMap(propIds);
        List<ErpMappingRelationInsertPojo> allPropValueMapping = new ArrayList<>();
        for (Map.Entry<Long, Set<EbReceiveData>> entry : propToReceivedDataMap.entrySet()) {
            Long propId = context.getMapping(BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(), entry.getKey());
            // The number is null when the property id is not among the property mappings built
            // above.
            String propNumber = propTargetIdAndNumberMap.get(propId);
            Set<EbReceiveData> receiveData = entry.getValue();
            // This may be null when the target property has no stored values; it is passed on
            // unchanged.
            Set<String> propValueNumSet = propIdToPropValueMap.get(propId);
            List<ErpMappingRelationInsertPojo> propValueMapping = getBizEntityMappingRelationList(context, propertyValueEntityNumber, propId, propValueNumSet, receiveData,
                    50);

            // Value mappings are stored under the target property id; the value statement builder
            // looks numbers up by property id.
            saveMappingToContext(context, propId, propertyValueEntityNumber, propValueMapping);

            // The same value mappings are also stored under the property number, so lookups by
            // either key find them.
            saveMappingToContext(context, propNumber, propertyValueEntityNumber, propValueMapping);

            allPropValueMapping.addAll(propValueMapping);
        }
        erpMappingRelationInsertPojoListMap.put(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE, allPropValueMapping);

        return erpMappingRelationInsertPojoListMap;
    }
}
