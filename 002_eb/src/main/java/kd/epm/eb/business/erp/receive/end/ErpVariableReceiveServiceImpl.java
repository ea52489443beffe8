/*
 * Receives ERP variables and variable values into the target model and turns them into ID mappings
 * plus batched SQL. saveReceiveData loads the batch's received variable rows, then builds the
 * source-to-target mappings and stores them on the shared ReceiveSchemeContext. Only after that
 * does it build the SQL batches, which rewrite each DTO through context.getMapping. Variables are
 * processed before variable values. For each entity the rows are deleted by ID first, then the
 * main and localized rows are inserted.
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
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.VariableDto;
import kd.epm.eb.business.erp.dto.VariableValueDto;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.ErpToDoListHelper;
import kd.epm.eb.business.erp.helper.ErpVariableHelper;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

/**
 * erp变量 接收方数据处理（ 先删除变量、再新增变量、先删除变量值、再新增变量值
 */
public class ErpVariableReceiveServiceImpl extends AbstractErpReceiveService {

    /**
     * Performs no business check and always returns null, so variable data is never rejected here.
     */
    @Override
    public String validateData(ReceiveSchemeContext context){
        return null;
    }

    @Override
    public ErpReceiveInsertPojo saveReceiveData(ReceiveSchemeContext context) {
        McSchemeNoticeBean mcSchemeNoticeBean = context.getMcSchemeNoticeBean();
        // 根据批次号获取接收数据
        List<EbReceiveData> varDataList = EbReceiveDataService.getInstance()
                .queryEbReceiveDataList(mcSchemeNoticeBean.getBatchId(), mcSchemeNoticeBean.getTenantinfo(),
                        BizEntityLoadProperty.VARIABLE.getEntityNumber(), "originbizid,origindatanumber,origindimensionnid");
        // With no received variable rows for this batch, nothing is mapped and no SQL is produced,
        // and the caller receives null rather than an empty pojo.
        if (varDataList.isEmpty()) {
            return null;
        }

        ErpReceiveInsertPojo erpReceiveInsertPojo = new ErpReceiveInsertPojo();
        erpReceiveInsertPojo.setErpMappingRelationInsertPojoListMap(getErpMappingRelationInsertPojoListMap(context, varDataList));

        erpReceiveInsertPojo.setDbBatchCorePojoList(getDbBatchCorePojoList(context));
        return erpReceiveInsertPojo;
    }

    /**
     * The user ID, timestamp and locale list are taken once here. Every inserted row in both
     * entities therefore shares the same creator, modifier and times.
     */
    private List<DbBatchCorePojo> getDbBatchCorePojoList(ReceiveSchemeContext context) {
        List<DbBatchCorePojo> dbBatchCorePojoList = new ArrayList<>();
        List<String> locales = getLocales();
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();

        // Variable batches are placed ahead of variable-value batches, so values are written after
        // the variables they point to via baseVariableId.
        dbBatchCorePojoList.addAll(getVariableDbBatchCorePojoList(context, locales, userId, now));
        dbBatchCorePojoList.addAll(getVariableValueDbBatchCorePojoList(context, locales, userId, now));

        return dbBatchCorePojoList;
    }

    /**
     * Rewrites each variable-value DTO in place from source identifiers to target identifiers. It
     * then emits, in this order, a delete of the main rows, a delete of the localized rows, a main
     * insert and, if any, a localized insert.
     */
    private List<DbBatchCorePojo> getVariableValueDbBatchCorePojoList(ReceiveSchemeContext context, List<String> locales, Long userId, Date now) {
        McSchemeNoticeBean mcSchemeNoticeBean = context.getMcSchemeNoticeBean();
        String entityNumber = BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber();
        List<VariableValueDto> valueDtoList = ErpToDoListHelper.getMcToDoListBeanDto(mcSchemeNoticeBean, EbStrategyEnum.VARIABLE, BizEntityLoadProperty.VARIABLE_VALUE);
        if (valueDtoList.isEmpty()) {
            return Collections.emptyList();
        }
        // IDs, numbers, dimension and base variable are all translated through the context
        // mappings. The model is forced to the notice's target model.
        for (VariableValueDto value : valueDtoList) {
            value.setId(context.getMapping(entityNumber, value.getId()));
            value.setNumber(context.getNumberMapping(entityNumber, value.getNumber()));
            value.setDimensionId(context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), value.getDimensionId()));
            value.setModelId(mcSchemeNoticeBean.getTarModelId());
            // The base variable id is resolved through the variable mapping.
            value.setBaseVariableId(context.getMapping(BizEntityLoadProperty.VARIABLE.getEntityNumber(), value.getBaseVariableId()));
            // A null parent ID is left untouched, so root values keep no parent. Only real parents
            // are translated through the value mapping.
            Long parentId = IDUtils.toLong(value.getParentId());
            if(IDUtils.isNotNull(parentId)) {
                value.setParentId(context.getMapping(entityNumber, parentId));
            }
        }
        List<Object[]> valParamArrayList = new ArrayList<>(valueDtoList.size());
        List<Object[]> valLParamArrayList = new ArrayList<>();
        for (VariableValueDto var : valueDtoList) {
            valParamArrayList.add(var.getInsertParams(userId, now, userId, now));
            // Localized rows are generated only for the configured locales, and only when the
            // value has a name or a description map.
            if (!locales.isEmpty() && (var.getName() != null || var.getDescription() != null)) {
                for (String locale : locales) {
                    String nameLocalString = var.getName() != null ? var.getName().get(locale) : null;
                    String descriptionLocalString = var.getDescription() != null ? var.getDescription().get(locale) : null;
                    // With two locales where only one has a name, this skips the other, yielding
                    // one localized row rather than two.
                    if (nameLocalString == null && descriptionLocalString == null) {
                        continue;
                    }
                    // Every localized row gets a fresh string ID from generateStringId.
                    valLParamArrayList.add(var.getInsertLParams(generateStringId(context), locale, nameLocalString, descriptionLocalString));
                }
            }
        }
        List<DbBatchCorePojo> dbBatchCorePojoList = new ArrayList<>(4);
        // The same ID list feeds both deletes. Re-receiving a value first removes its main and
        // localized rows, and the inserts that follow then recreate them.
        List<Object[]> idParamList = valueDtoList.stream()
                .map(e -> new Object[]{e.getId()})
                .collect(Collectors.toList());
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, idParamList, VariableValueDto.getDeleteSql()));
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, idParamList, VariableValueDto.getDeleteLSql()));

        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, valParamArrayList, VariableValueDto.getInsertSql()));
        // The localized insert is added only when rows exist, so the list holds three or four
        // batches.
        if (!valLParamArrayList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, valLParamArrayList, VariableValueDto.getInsertLSql()));
        }
        return dbBatchCorePojoList;
    }

    /**
     * This follows the same pattern as the value builder, but a localized row is added for each
     * entry in the name map. The locale list only gates whether any are added, and does not filter
     * which locales.
     */
    private List<DbBatchCorePojo> getVariableDbBatchCorePojoList(ReceiveSchemeContext context, List<String> locales, Long userId, Date now) {
        McSchemeNoticeBean mcSchemeNoticeBean = context.getMcSchemeNoticeBean();
        String entityNumber = BizEntityLoadProperty.VARIABLE.getEntityNumber();
        List<VariableDto> variableDtoList = ErpToDoListHelper.getMcToDoListBeanDto(mcSchemeNoticeBean, EbStrategyEnum.VARIABLE, BizEntityLoadProperty.VARIABLE);
        if (variableDtoList.isEmpty()) {
            return Collections.emptyList();
        }
        // The target variable keeps no parent or base references. Only ID, number, dimension and
        // model are translated.
        for (VariableDto variableDto : variableDtoList) {
            variableDto.setId(context.getMapping(entityNumber, variableDto.getId()));
            variableDto.setNumber(context.getNumberMapping(entityNumber, variableDto.getNumber()));
            variableDto.setDimensionId(context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), variableDto.getDimensionId()));
            variableDto.setModelId(mcSchemeNoticeBean.getTarModelId());
        }
        List<Object[]> varParamArrayList = new ArrayList<>(variableDtoList.size());
        List<Object[]> varLParamArrayList = new ArrayList<>();
        for (VariableDto var : variableDtoList) {
            varParamArrayList.add(var.getInsertVarParams(userId, now, userId, now));

            if (!locales.isEmpty() && var.getName() != null) {
                var.getName().forEach((locale, value) ->
                        varLParamArrayList.add(var.getInsertVarLParams(generateStringId(context), locale, value))
                );
            }
        }
        List<DbBatchCorePojo> dbBatchCorePojoList = new ArrayList<>(4);
        List<Object[]> idsParamList = variableDtoList.stream()
                .map(e -> new Object[]{e.getId()})
                .collect(Collectors.toList());
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, idsParamList, VariableDto.getDeleteSql()));
        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, idsParamList, VariableDto.getDeleteLSql()));

        dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, varParamArrayList, VariableDto.getInsertVarSql()));
        if (!varLParamArrayList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(entityNumber, varLParamArrayList, VariableDto.getInsertVarLSql()));
        }
        return dbBatchCorePojoList;
    }

    /**
     * First records the existing target variables and year values as old mappings, then asks
     * getBizEntityMappingRelationList for the variable mappings and the value mappings. Each
     * result is saved to the context and returned keyed by entity.
     */
    private Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> getErpMappingRelationInsertPojoListMap(ReceiveSchemeContext context, List<EbReceiveData> varDataList) {
        Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationInsertPojoListMap = new HashMap<>();

        /** 变量映射关系处理 */
        putExistVarInfoToOldMapping(context, varDataList);
        // 变量映射关系
        Set<String> variableNumSet = ErpVariableHelper.getModelVariableNumSet(context.getMcSchemeNoticeBean().getTarModelId());
        // The number set holds the variable numbers already in the target model and is passed
        // along with the source entity number.
        List<ErpMappingRelationInsertPojo> varMapping = getBizEntityMappingRelationList(context,
                BizEntityLoadProperty.VARIABLE.getEntityNumber(), variableNumSet, 50);
        saveMappingToContext(context, BizEntityLoadProperty.VARIABLE.getEntityNumber(), varMapping);
        erpMappingRelationInsertPojoListMap.put(BizEntityLoadProperty.VARIABLE, varMapping);
        // 处理变量值映射关系：目标变量值编码统一以@开头
        Set<String> variableValueNumSet = ErpVariableHelper.getModelVariableValueNumSet(context.getMcSchemeNoticeBean().getTarModelId());
        List<ErpMappingRelationInsertPojo> varValueMapping = getBizEntityMappingRelationList(context,
                BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), variableValueNumSet, 50);
        // Target value numbers are forced to start with "@"; for example "V1" becomes "@V1", while
        // "@V1" is left unchanged. A rewritten number is also added to variableValueNumSet after
        // its mapping has been built.
        varValueMapping.forEach(mapping -> {
            if (!mapping.getTargetbiznumberString().startsWith("@")) {
                mapping.setTargetbiznumberString("@" + mapping.getTargetbiznumberString());
                variableValueNumSet.add(mapping.getTargetbiznumberString());
            }
        });
        // The value mappings are saved only after the prefixing, so the context sees the "@"
        // numbers.
        saveMappingToContext(context, BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), varValueMapping);

        erpMappingRelationInsertPojoListMap.put(BizEntityLoadProperty.VARIABLE_VALUE, varValueMapping);

        return erpMappingRelationInsertPojoListMap;
    }

    /**
     * 将原始映射关系存到context
     */
    private void putExistVarInfoToOldMapping(ReceiveSchemeContext context, List<EbReceiveData> varDataList) {
        // Registers target objects that already exist as old mappings, keyed by source
        // identifiers, so later lookups reuse them.
        McSchemeNoticeBean mcSchemeNoticeBean = context.getMcSchemeNoticeBean();
        // 形成 变量映射关系 <id,number>
        Map<Long, SimpleObject> dimensionVariableMap = ErpVariableHelper.getDimensionVariableMap(context.getMcSchemeNoticeBean().getTarModelId());
        // The received row's source dimension is first translated to the target dimension. It is
        // then looked up in the target model's per-dimension variables, and rows with no match add
        // nothing.
        for (EbReceiveData ebReceiveData: varDataList) {
            SimpleObject dimVar = dimensionVariableMap.get(context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), ebReceiveData.getOrigindimensionnidLong()));
            if (dimVar != null) {
                // The ID and number old mappings are added together for the same received row.
                context.addOldMapping(BizEntityLoadProperty.VARIABLE.getEntityNumber(), ebReceiveData.getOriginbizidLong(), dimVar.getId());
                context.addOldNumberMapping(BizEntityLoadProperty.VARIABLE.getEntityNumber(), ebReceiveData.getOrigindatanumberString(), dimVar.getNumber());
            }
        }


        Map<String, SimpleObject> yearVariableValueMap = ErpVariableHelper.getYearVariableValueMap(context.getMcSchemeNoticeBean().getTarModelId());
        // Value DTOs are re-read from the to-do list here, separately from the read in
        // getVariableValueDbBatchCorePojoList.
        List<VariableValueDto> varValueDataList = ErpToDoListHelper.getMcToDoListBeanDto(mcSchemeNoticeBean, EbStrategyEnum.VARIABLE, BizEntityLoadProperty.VARIABLE_VALUE);
        for (VariableValueDto variableValueDto : varValueDataList) {
            // Only values whose group type is "2" are matched, by source number, against the
            // target model's year variable values. All other values receive no old mapping here.
            if ("2".equals(variableValueDto.getGroupType())) {
                if (yearVariableValueMap.containsKey(variableValueDto.getNumber())) {
                    SimpleObject yearVarValue = yearVariableValueMap.get(variableValueDto.getNumber());
                    context.addOldMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), variableValueDto.getId(), yearVarValue.getId());
                    context.addOldNumberMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), variableValueDto.getNumber(), yearVarValue.getNumber());
                }
            }
        }
    }

}
