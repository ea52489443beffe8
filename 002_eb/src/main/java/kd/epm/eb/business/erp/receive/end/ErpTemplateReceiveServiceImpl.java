/*
 * Converts a received template-strategy snapshot into batched SQL parameter lists for the target
 * model, and returns them with the entity mapping relations in an ErpReceiveInsertPojo.
 * saveReceiveData first builds the catalog and template mapping relations and stores them in the
 * context. It then assembles three groups of batches in a fixed order: template catalogs, template
 * styles, and templates with their child rows. The context is the shared state throughout: its id
 * mappings and number mappings, keyed by entity number, turn source ids and numbers into target
 * ones. Catalog and template rows are deleted by their mapped new ids and then re-inserted. Styles
 * are only inserted when their number does not yet exist in the target model.
 */
package kd.epm.eb.business.erp.receive.end;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.id.ID;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.TemplateCatalogSnapshotDto;
import kd.epm.eb.business.erp.dto.TemplateDimPropertyEntry;
import kd.epm.eb.business.erp.dto.TemplateDimPropertySnapshot;
import kd.epm.eb.business.erp.dto.TemplateDimPropertySubEntry;
import kd.epm.eb.business.erp.dto.TemplateExclusiveSnapshot;
import kd.epm.eb.business.erp.dto.TemplateExportInfoSnapshot;
import kd.epm.eb.business.erp.dto.TemplateMobReportConfigSnapshot;
import kd.epm.eb.business.erp.dto.TemplatePartSnapshot;
import kd.epm.eb.business.erp.dto.TemplateSnapshot;
import kd.epm.eb.business.erp.dto.TemplateStyleSnapshot;
import kd.epm.eb.business.erp.dto.TemplateWeaveDescSnapshot;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.helper.ErpTemplateHelper;
import kd.epm.eb.business.erp.helper.ErpToDoListHelper;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Relies on the superclass for getLocales, generateId, generateStringId,
 * getBizEntityMappingRelationList and saveMappingToContext, none of which are declared here.
 */
public class ErpTemplateReceiveServiceImpl extends AbstractErpReceiveService {
    /**
     * A source catalog with this number is treated as the tree root. It is renamed to
     * TEMPLATE_CATALOG_GROUP and placed under the target model's own root catalog.
     */
    private static final String TEMPLATE_CATALOG_ROOT_NUMBER = "root";
    private static final String TEMPLATE_CATALOG_GROUP = "group";
    /**
     * Each delete statement takes one parameter, the mapped new id. Catalog and template tables
     * match it on fid.
     */
    private static final String DELETE_TEMPLATE_CATALOG_SQL = "delete from t_eb_templatecatalog where fid=?";
    private static final String DELETE_TEMPLATE_CATALOG_LANG_SQL = "delete from t_eb_templatecatalog_l where fid=?";
    private static final String DELETE_TEMPLATE_SQL = "delete from t_eb_template where fid=?";
    private static final String DELETE_TEMPLATE_LANG_SQL = "delete from t_eb_template_l where fid=?";
    private static final String DELETE_TEMPLATE_RELATION_SQL = "delete from t_eb_templaterelation where fid=?";
    /**
     * Template child tables match the new template id on their template column (ftemplate or
     * ftemplateid), so one deleteParam list clears every child table of a template.
     */
    private static final String DELETE_TEMPLATE_CONFIG_SQL = "delete from t_eb_mobreportconfig where ftemplate=?";
    private static final String DELETE_TEMPLATE_EXPORT_SQL = "delete from t_eb_exportinfo where ftemplate=?";
    private static final String DELETE_TEMPLATE_PART_SQL = "delete from t_eb_templatepart where ftemplate=?";
    private static final String DELETE_TEMPLATE_DIM_PROPERTY_SQL = "delete from t_eb_dimpropertysetting where ftemplateid=?";
    private static final String DELETE_TEMPLATE_WEAVE_DESC_SQL = "delete from t_eb_weavedescentity where ftemplateid=?";
    private static final String DELETE_TEMPLATE_EXCLUSIVE_SQL = "delete from t_eb_setexclusive where ftemplate=?";
    /**
     * Has twenty placeholders, filled by the Object[20] built in getTemplateCatalogDBBatch. Array
     * positions must follow this column order exactly, so a column change here needs the same
     * change there.
     */
    private static final String INSERT_TEMPLATE_CATALOG_SQL = "insert into t_eb_templatecatalog(fid,fnumber,fstatus,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fenable,flongnumber,flevel,fisleaf,fparentid,fmodelid,fmodelorg,fmasterid,fsequence,fname,ffullname,fsyncstatus,fsyncdate) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_TEMPLATE_CATALOG_LANG_SQL = "insert into t_eb_templatecatalog_l(fpkid,fid,flocaleid,fname,ffullname) values(?,?,?,?,?)";
    /**
     * Has thirty-nine placeholders, matching the Object[39] in getTemplateDBBatch index by index.
     * For example, index 15 is fdata and index 38 is ftemplatestylenumber.
     */
    private static final String INSERT_TEMPLATE_SQL = "insert into t_eb_template(fid,fnumber,fname,ftemplatecatalogid,fusage,fmodifierid,fcreateorgid,fmodifytime,fcreatorid,fcreatetime,fmodelid,fgroup,ftemplatetype,fsequence,feffectivedate,fdata,fdataunit,fvarbaseforeb,frptgroup,fspreadserial,frulegroup,ftemplatestatus,ftempversion,fdatasetid,fisrelation,fdimrelationid,fdimmemdefaultdisplaytype,ffloatcalculate,fisreadonly,fsyncstatus,fsyncdate,fsyncmainnumber,frunrulewhenopen,frunexaminewhenopen,frptreadonly,fsynccalcrule,fversion,fvirtualmodeswitch,ftemplatestylenumber) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_TEMPLATE_LANG_SQL = "insert into t_eb_template_l(fpkid,fid,flocaleid,fname) values(?,?,?,?)";
    private static final String INSERT_TEMPLATE_RELATION_SQL = "insert into t_eb_templaterelation(fid,fpkid,fbasedataid) values(?,?,?)";
    private static final String INSERT_TEMPLATE_CONFIG_SQL = "insert into t_eb_mobreportconfig(fid,ftemplate,fnumber,fmobconfig) values(?,?,?,?)";
    private static final String INSERT_TEMPLATE_EXPORT_SQL = "insert into t_eb_exportinfo(fid,ftemplate,fspreadserial,fcreatetime) values(?,?,?,?)";
    /**
     * Has thirteen placeholders, matching styleParam in getTemplateStyleDBBatch. Styles have no
     * delete statement, because existing numbers are skipped rather than replaced.
     */
    private static final String INSERT_TEMPLATE_STYLE_SQL = "insert into t_eb_templatestyle(fid,fmodel,fcreaterfield,fmodifierfield,fcreatedatefield,fmodifydatefield,frowjson,fcoljson,fceljson,fattrjson,ftitjson,fnumber,fname) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_TEMPLATE_STYLE_LANG_SQL = "insert into t_eb_templatestyle_l(fpkid,fid,flocaleid,fname) values(?,?,?,?)";
    private static final String INSERT_TEMPLATE_PART_SQL = "insert into t_eb_templatepart(fid,fnumber,fname,fstatus,fenable,fparttype,fmodelid,fdseq,ftemplate,fcreatorid,fmodifierid,fcreatetime,fmodifytime) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_TEMPLATE_PART_LANG_SQL = "insert into t_eb_templatepart_l(fpkid,fid,flocaleid,fname) values(?,?,?,?)";
    /**
     * Has twelve placeholders, matching dimPropParam. Its entry and sub-entry tables below link
     * back by fid and fentryid respectively.
     */
    private static final String INSERT_TEMPLATE_DIM_PROPERTY_SQL = "insert into t_eb_dimpropertysetting(fid,fnumber,fname,fstatus,fenable,fmodelid,ftemplateid,farearange,fcreatorid,fmodifierid,fcreatetime,fmodifytime) values(?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_TEMPLATE_DIM_PROPERTY_LANG_SQL = "insert into t_eb_dimpropertysetting_l(fpkid,fid,flocaleid,fname) values(?,?,?,?)";
    private static final String INSERT_TEMPLATE_DIM_PROPERTY_ENTRY_SQL = "insert into t_eb_dimpropertyentry(fentryid,fid,fdimensionid,fseq) values(?,?,?,?)";
    /**
     * The fentryid value is the id generated for the parent row of
     * INSERT_TEMPLATE_DIM_PROPERTY_ENTRY_SQL, which chains sub-entries to entries.
     */
    private static final String INSERT_TEMPLATE_DIM_PROPERTY_SUB_ENTRY_SQL = "insert into t_eb_dimpropertysubentry(fdetailid,fentryid,fdseq,fcustompropertyid,fseq,faddmustinput) values(?,?,?,?,?,?)";
    private static final String INSERT_TEMPLATE_WEAVE_DESC_SQL = "insert into t_eb_weavedescentity(fid,ftemplateid,fdesc,fcreater,fmodifier,fcreatedate,fmodifydate) values(?,?,?,?,?,?,?)";
    private static final String INSERT_TEMPLATE_WEAVE_DESC_LANG_SQL = "insert into t_eb_weavedescentity_l(fpkid,fid,flocaleid,fdesc) values(?,?,?,?)";
    /**
     * Receives one row per template that has an exclusive snapshot, with the dimension id
     * translated through the dimension mapping.
     */
    private static final String INSERT_TEMPLATE_EXCLUSIVE_SQL = "insert into t_eb_setexclusive(fid,fmodel,ftemplate,fdimension) values(?,?,?,?)";


    /**
     * Performs no validation and returns null for any context.
     */
    @Override
    public String validateData(ReceiveSchemeContext context) {
        return null;
    }


    /**
     * The order of calls matters. Mapping relations are built first, because the batch builders
     * read the new ids they place in the context. Styles are built before templates, because the
     * template rows look up the style number mapping that getTemplateStyleDBBatch fills.
     */
    @Override
    public ErpReceiveInsertPojo saveReceiveData(ReceiveSchemeContext context) {
        //生成编码映射的时候，获取当前目标模型下的所有报表目录 编码 list
        Set<String> catalogNumbers = new HashSet<>(16);
        // The empty set is passed in to be filled with the catalog numbers already in the target
        // model. The returned id is the target's root catalog, under which the received root is
        // attached.
        Long rootCatalogId = ErpTemplateHelper.getLocalTemplateCatalogs(context.getMcSchemeNoticeBean().getTarModelId(), catalogNumbers);
        ErpReceiveInsertPojo erpReceiveInsertPojo = new ErpReceiveInsertPojo();

        // saveMappingToContext is called here with the same entity numbers that the batch builders
        // later use as keys into context.getMappings(), so this step must run before any batch is
        // built.
        Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationMap = getErpMappingRelationMap(context, catalogNumbers);
        erpReceiveInsertPojo.setErpMappingRelationInsertPojoListMap(erpMappingRelationMap);
        List<DbBatchCorePojo> dbBatchDataList = new ArrayList<>(16);
        // Batches are appended in catalog, style, template order. Within each group, deletes
        // precede inserts.
        List<DbBatchCorePojo> templateCatalogDBBatch = getTemplateCatalogDBBatch(context, rootCatalogId);
        dbBatchDataList.addAll(templateCatalogDBBatch);
        dbBatchDataList.addAll(getTemplateStyleDBBatch(context));
        dbBatchDataList.addAll(getTemplateDBBatch(context));
        erpReceiveInsertPojo.setDbBatchCorePojoList(dbBatchDataList);
        return erpReceiveInsertPojo;
    }

    /**
     * 获取智能接收包含的实体映射关系容器
     */
    private Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> getErpMappingRelationMap(ReceiveSchemeContext context, Set<String> catalogNumbers) {
        // Holds only two keys, TEMPLATE_CATALOG and TEMPLATE. Their lists are also saved into the
        // context so later lookups can translate ids.
        Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationInsertPojoListMap = new HashMap<>(16);

        //表单报表目录
        List<ErpMappingRelationInsertPojo> templateCatalogMappingRelationList = getBizEntityMappingRelationList(context, BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber(), catalogNumbers, 50);
        // Only the catalog lookup receives the target's existing catalog numbers. The template
        // lookup below passes null instead.
        erpMappingRelationInsertPojoListMap.put(BizEntityLoadProperty.TEMPLATE_CATALOG, templateCatalogMappingRelationList);
        saveMappingToContext(context, BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber(), templateCatalogMappingRelationList);

        //表单报表
        List<ErpMappingRelationInsertPojo> templateMappingRelationList = getBizEntityMappingRelationList(context, BizEntityLoadProperty.TEMPLATE.getEntityNumber(), null, 50);
        erpMappingRelationInsertPojoListMap.put(BizEntityLoadProperty.TEMPLATE, templateMappingRelationList);
        saveMappingToContext(context, BizEntityLoadProperty.TEMPLATE.getEntityNumber(), templateMappingRelationList);
        return erpMappingRelationInsertPojoListMap;
    }


    /**
     * 模板分组：删除原数据，重组生成数据
     */
    private List<DbBatchCorePojo> getTemplateCatalogDBBatch(ReceiveSchemeContext context, Long rootCatalogId) {
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        List<String> locales = getLocales();
        Long tarModelId = context.getMcSchemeNoticeBean().getTarModelId();
        //originId->newId
        Map<Long, Long> idMapping = context.getMappings().get(BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber());
        List<Object[]> deleteParamList = new ArrayList<>(16);
        List<Object[]> catalogParamList = new ArrayList<>(16);
        List<Object[]> catalogLangParamList = new ArrayList<>(16);
        List<TemplateCatalogSnapshotDto> catalogSnapshotList = ErpToDoListHelper.getOriginMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE_CATALOG);
        for (TemplateCatalogSnapshotDto snapshotDto : catalogSnapshotList) {
            String oldNumber = snapshotDto.getNumber();
            // An unmapped source id yields 0L, which then becomes both the inserted fid and the
            // delete key.
            Long newId = idMapping.getOrDefault(snapshotDto.getId(), 0L);
            String newNumber = context.getNumberMapping(BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber(), oldNumber);
            //如果是根节点，编码、长编码修改
            String longNumber = snapshotDto.getLongNumber();

            // Example: a source root with number "root" and long number "root" becomes number
            // "group" and long number "root.group". A child "root.a.b" becomes "root.group.a.b",
            // so every node keeps its path below the new group level.
            if (TEMPLATE_CATALOG_ROOT_NUMBER.equals(oldNumber)) {//根节点
                newNumber = TEMPLATE_CATALOG_GROUP;
                longNumber = "root.group";
            } else {
                longNumber = longNumber.replace("root", "root.group");
            }
            Object[] param = new Object[20];
            param[0] = newId;
            param[1] = newNumber;
            param[2] = snapshotDto.getStatus();
            param[3] = userId;
            param[4] = now;
            param[5] = userId;
            param[6] = now;
            param[7] = snapshotDto.getEnable();
            param[8] = longNumber;
            // The level is raised by one because the group level is inserted above the received
            // tree. The source root at level 1 becomes level 2, and its children move from 2 to 3.
            param[9] = (snapshotDto.getLevel() + 1);
            param[10] = snapshotDto.isLeaf() ? "1" : "0";
            // Non-root catalogs take their mapped parent. The root is attached to rootCatalogId,
            // the local root returned by getLocalTemplateCatalogs.
            Long newParentId = idMapping.get(snapshotDto.getParentId());
            if (TEMPLATE_CATALOG_ROOT_NUMBER.equals(oldNumber)) {//根节点
                newParentId = rootCatalogId;
            }

            param[11] = newParentId;
            param[12] = tarModelId;
            // Fills fmodelorg and fmasterid with 0L for every received catalog.
            param[13] = 0L;
            param[14] = 0L;

            param[15] = snapshotDto.getSequence();
            String name = snapshotDto.getNameString();
            ILocaleString nameLocale = snapshotDto.getName();
            // The root's name, and therefore its locale rows, come from the default template group
            // name instead of the source. Its full name at index 17 still comes from the snapshot.
            if (TEMPLATE_CATALOG_ROOT_NUMBER.equals(oldNumber)) {//根节点
                nameLocale = BusinessTipUtils.defaultTemplateGroupName();
                name = nameLocale.getLocaleValue();
            }

            param[16] = name;
            param[17] = snapshotDto.getFullNameString();

            // fsyncstatus is written as an empty string and fsyncdate as null.
            param[18] = "";
            param[19] = null;
            catalogParamList.add(param);

            ILocaleString fullNameLocale = snapshotDto.getFullName();
            for (String locale : locales) {
                // A locale row is written only when the name or the full name has text for that
                // locale. The missing one of the two is stored as "" rather than null.
                if (StringUtils.isNotEmpty(nameLocale.get(locale)) || StringUtils.isNotEmpty(fullNameLocale.get(locale))) {
                    Object[] langParam = new Object[5];
                    langParam[0] = generateStringId(context);
                    langParam[1] = newId;
                    langParam[2] = locale;
                    langParam[3] = nameLocale.get(locale) == null ? "" : nameLocale.get(locale);
                    langParam[4] = fullNameLocale.get(locale) == null ? "" : fullNameLocale.get(locale);
                    catalogLangParamList.add(langParam);
                }
            }

            // One single-element array per catalog is collected, and the same list drives both the
            // catalog and the catalog-language deletes.
            Object[] deleteParam = new Object[1];
            deleteParam[0] = newId;
            deleteParamList.add(deleteParam);
        }
        List<DbBatchCorePojo> dbBatchCorePojoList = new ArrayList<>(16);

        // Deleting by the mapped new ids before inserting means that receiving the same catalogs
        // again replaces their rows and locale rows instead of duplicating them.
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_CATALOG_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_CATALOG_LANG_SQL));

        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber(), catalogParamList, INSERT_TEMPLATE_CATALOG_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber(), catalogLangParamList, INSERT_TEMPLATE_CATALOG_LANG_SQL));
        return dbBatchCorePojoList;
    }


    /**
     * 获取模板样式JDBCBatch 组装数据
     * 目标模型下编码已存在的样式跳过
     */

    private List<DbBatchCorePojo> getTemplateStyleDBBatch(ReceiveSchemeContext context) {
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        List<String> locales = getLocales();
        Long tarModelId = context.getMcSchemeNoticeBean().getTarModelId();
        //获取目标模型下的所有模板样式
        Set<String> styleNumbers = ErpTemplateHelper.getTemplateStyleNumbers(tarModelId);

        List<Object[]> templateStyleParamList = new ArrayList<>(16);
        List<Object[]> templateStyleLangParamList = new ArrayList<>(16);

        // computeIfAbsent returns the map stored inside the context, so the puts below become
        // visible to later getNumberMapping calls for TEMPLATE_STYLE.
        Map<String, String> newNumberMap = context.getNumberMappings().computeIfAbsent(BizEntityLoadProperty.TEMPLATE_STYLE.getEntityNumber(), e -> new HashMap<>(16));

        List<TemplateStyleSnapshot> templateStyleSnapshotList = ErpToDoListHelper.getOriginMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE_STYLE);
        for (TemplateStyleSnapshot snapshot : templateStyleSnapshotList) {
            Object[] styleParam = new Object[13];
            Long id = generateId(context);
            String oldNumber = snapshot.getNumber();
            // A style whose number already exists is skipped entirely: no row, no locale rows and
            // no number-map entry.
            if (styleNumbers.contains(oldNumber)) {
                continue;
            }
            styleParam[0] = id;
            styleParam[1] = tarModelId;
            styleParam[2] = userId;
            styleParam[3] = userId;
            styleParam[4] = now;
            styleParam[5] = now;
            styleParam[6] = snapshot.getRowJson();
            styleParam[7] = snapshot.getColJson();
            styleParam[8] = snapshot.getCelJson();
            styleParam[9] = snapshot.getAttrJson();
            styleParam[10] = snapshot.getTitJson();

            // The new number is derived from the old number together with the target's existing
            // style numbers.
            String newNumber = ErpCommonHelper.buildNumber(oldNumber, styleNumbers, 50);
            styleParam[11] = newNumber;

            styleParam[12] = snapshot.getNameString();
            templateStyleParamList.add(styleParam);

            ILocaleString styleName = snapshot.getName();
            // A locale row is written only for locales where the style name has text, and it
            // references the style's generated id.
            for (String locale : locales) {
                if (StringUtils.isNotEmpty(styleName.get(locale))) {
                    Object[] langParam = new Object[4];
                    langParam[0] = generateStringId(context);
                    langParam[1] = id;
                    langParam[2] = locale;
                    langParam[3] = styleName.get(locale);
                    templateStyleLangParamList.add(langParam);
                }
            }
            //保存编码映射对应的新编码，表单报表引用的时候直接映射
            newNumberMap.put(oldNumber, newNumber);
        }

        List<DbBatchCorePojo> dbBatchCorePojoList = new ArrayList<>(16);
        // Both insert batches are added only when at least one style was inserted. The language
        // batch is added with them even if no locale had text.
        if (!templateStyleParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_STYLE.getEntityNumber(), templateStyleParamList, INSERT_TEMPLATE_STYLE_SQL));
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_STYLE.getEntityNumber(), templateStyleLangParamList, INSERT_TEMPLATE_STYLE_LANG_SQL));
        }
        return dbBatchCorePojoList;

    }

    /**
     * 获取表单报表JDBCBatch 组装数据
     */
    private List<DbBatchCorePojo> getTemplateDBBatch(ReceiveSchemeContext context) {
        Long tarModelId = context.getMcSchemeNoticeBean().getTarModelId();

        //数据集映射
        Map<Long, Long> datasetIdMapping = context.getMappings().get(BizEntityLoadProperty.EB_DATASET.getEntityNumber());
        //有维度公式关联的，需要用这个map转换
        Map<Long, Long> dimRelationIdMapping = context.getMappings().get(BizEntityLoadProperty.DIM_RELATION_SCHEME.getEntityNumber());
        //表单报表目录
        Map<Long, Long> catalogIdMapping = context.getMappings().get(BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber());
        //表单报表
        Map<Long, Long> idMapping = context.getMappings().get(BizEntityLoadProperty.TEMPLATE.getEntityNumber());

        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        List<String> locales = getLocales();

        List<Object[]> deleteParamList = new ArrayList<>(16);
        List<Object[]> templateParamList = new ArrayList<>(16);
        // Templates are read with getMcToDoListBeanDto, while every child kind below is read with
        // getOriginMcToDoListBeanDto.
        List<TemplateSnapshot> templateSnapshotList = ErpToDoListHelper.getMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE);

        //关联维度公式与表单报表名称部分
        List<Object[]> dimRelationParamList = new ArrayList<>(16);
        List<Object[]> templateLangParamList = new ArrayList<>(16);

        //移动端配置
        List<Object[]> templateMobParamList = new ArrayList<>(16);
        List<TemplateMobReportConfigSnapshot> templateMobSnapshotList = ErpToDoListHelper.getOriginMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE_MOB);
        // Stays null when there are no mobile configs, and the add* helpers test it with
        // CollectionUtils.isEmpty before use. Collectors.toMap throws IllegalStateException if two
        // snapshots share a template id, so at most one config per template is allowed.
        Map<Long, TemplateMobReportConfigSnapshot> templateMobMap = null;
        if (CollectionUtils.isNotEmpty(templateMobSnapshotList)) {
            templateMobMap = templateMobSnapshotList.stream().collect(Collectors.toMap(TemplateMobReportConfigSnapshot::getTemplateId, v -> v));
        }

        List<Object[]> templateExportParamList = new ArrayList<>(16);
        List<TemplateExportInfoSnapshot> templateExportSnapshotList = ErpToDoListHelper.getOriginMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE_EXPORT);
        // Follows the same single-entry-per-template rule as the mobile map: a duplicate template
        // id makes toMap throw.
        Map<Long, TemplateExportInfoSnapshot> templateExportMap = null;
        if (CollectionUtils.isNotEmpty(templateExportSnapshotList)) {
            templateExportMap = templateExportSnapshotList.stream().collect(Collectors.toMap(TemplateExportInfoSnapshot::getTemplateId, v -> v));
        }

        List<Object[]> templatePartParamList = new ArrayList<>(16);
        List<Object[]> templatePartLangParamList = new ArrayList<>(16);
        List<TemplatePartSnapshot> templatePartSnapshotList = ErpToDoListHelper.getOriginMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE_PART);
        // Parts are grouped into lists by template id, so a template may have any number of them.
        // Unlike the single-value maps, this one is never null.
        Map<Long, List<TemplatePartSnapshot>> templatePartMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(templatePartSnapshotList)) {
            for (TemplatePartSnapshot snapshotDto : templatePartSnapshotList) {
                Long templateId = snapshotDto.getTemplateId();
                List<TemplatePartSnapshot> templatePartList = templatePartMap.computeIfAbsent(templateId, v -> new ArrayList<>(10));
                templatePartList.add(snapshotDto);
            }
        }
        List<Object[]> templateDimPropParamList = new ArrayList<>(16);
        List<Object[]> templateDimPropLangParamList = new ArrayList<>(16);
        List<Object[]> templateDimPropEntryParamList = new ArrayList<>(16);
        List<Object[]> templateDimPropSubEntryParamList = new ArrayList<>(16);
        List<TemplateDimPropertySnapshot> templateDimPropSnapshotList = ErpToDoListHelper.getOriginMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE_DIM_PROPERTY);
        // Dimension property settings are grouped the same way, allowing several per template.
        Map<Long, List<TemplateDimPropertySnapshot>> templateDimPropMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(templateDimPropSnapshotList)) {
            for (TemplateDimPropertySnapshot snapshotDto : templateDimPropSnapshotList) {
                Long templateId = snapshotDto.getTemplateId();
                List<TemplateDimPropertySnapshot> templateDimPropList = templateDimPropMap.computeIfAbsent(templateId, v -> new ArrayList<>(10));
                templateDimPropList.add(snapshotDto);
            }
        }

        List<Object[]> templateWeaveDescParamList = new ArrayList<>(16);
        List<Object[]> templateWeaveDescLangParamList = new ArrayList<>(16);
        List<TemplateWeaveDescSnapshot> templateWeaveDescSnapshotList = ErpToDoListHelper.getOriginMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE_WEAVE_DESC);
        // Holds one weave description per template id. A duplicate id makes toMap throw.
        Map<Long, TemplateWeaveDescSnapshot> templateWeaveDescMap = null;
        if (CollectionUtils.isNotEmpty(templateWeaveDescSnapshotList)) {
            templateWeaveDescMap = templateWeaveDescSnapshotList.stream().collect(Collectors.toMap(TemplateWeaveDescSnapshot::getTemplateId, v -> v));
        }

        List<Object[]> templateExclusiveParamList = new ArrayList<>(16);
        List<TemplateExclusiveSnapshot> templateExclusiveSnapshotList = ErpToDoListHelper.getOriginMcToDoListBeanDto(context.getMcSchemeNoticeBean(), EbStrategyEnum.TEMPLATE, BizEntityLoadProperty.TEMPLATE_EXCLUSIVE);
        // Holds one exclusive setting per template id. A duplicate id makes toMap throw.
        Map<Long, TemplateExclusiveSnapshot> templateExclusiveMap = null;
        if (CollectionUtils.isNotEmpty(templateExclusiveSnapshotList)) {
            templateExclusiveMap = templateExclusiveSnapshotList.stream().collect(Collectors.toMap(TemplateExclusiveSnapshot::getTemplateId, v -> v));
        }

        for (TemplateSnapshot snapshotDto : templateSnapshotList) {
            Long oldTemplateId = snapshotDto.getId();
            // An unmapped template id becomes 0L. That id is then used for the insert, the locale
            // rows, the child rows and the delete key.
            Long newTemplateId = idMapping.getOrDefault(oldTemplateId, 0L);

            Object[] param = new Object[39];
            param[0] = newTemplateId;
            param[1] = snapshotDto.getNumber();
            param[2] = snapshotDto.getNameString();
            // The catalog id is translated through the catalog mapping filled during
            // getErpMappingRelationMap. An unknown catalog gives 0L.
            param[3] = catalogIdMapping.getOrDefault(snapshotDto.getTemplateCatalogId(), 0L);
            // fusage is written as an empty string. fcreateorgid at index 6 is copied from the
            // source.
            param[4] = "";
            param[5] = userId;
            param[6] = snapshotDto.getCreateOrgId();
            param[7] = now;
            param[8] = userId;
            param[9] = now;
            param[10] = tarModelId;
            param[11] = snapshotDto.getGroupId();

            param[12] = snapshotDto.getTemplateType();
            param[13] = snapshotDto.getSequence();
            // feffectivedate is set to the receive time, not taken from the source.
            param[14] = now;

            String data = snapshotDto.getData();
            if (StringUtils.isNotEmpty(data)) {
                // Non-empty template data is passed through ErpTemplateHelper.replaceData with the
                // context and the new template id before storage. Null or empty data is stored
                // unchanged.
                data = ErpTemplateHelper.replaceData(context, newTemplateId, data);
            }
            param[15] = data;
            param[16] = snapshotDto.getDataUnit();
            param[17] = snapshotDto.getVarBaseForEb();
            param[18] = snapshotDto.getRptGroup();
            param[19] = snapshotDto.getSpreadSerial();
            param[20] = snapshotDto.getRuleGroup();
            param[21] = snapshotDto.getTemplateStatus();
            param[22] = snapshotDto.getTempVersion();
            // The dataset id is translated through the dataset mapping. An unknown id gives 0L.
            param[23] = datasetIdMapping.getOrDefault(snapshotDto.getDatasetId(), 0L);

            param[24] = snapshotDto.isRelation() ? "1" : "0";
            // Without a dimension-relation mapping in the context, the source id is kept as is.
            // With one, unmapped ids become 0L.
            param[25] = dimRelationIdMapping == null ? snapshotDto.getDimRelationId() : dimRelationIdMapping.getOrDefault(snapshotDto.getDimRelationId(), 0L);
            //维度联动展示方式
            param[26] = snapshotDto.getDisplayType();
            param[27] = snapshotDto.isFloatCalculate() ? "1" : "0";
            param[28] = snapshotDto.isReadOnly() ? "1" : "0";
            param[29] = snapshotDto.getSyncStatus();
            param[30] = snapshotDto.getSyncDate();
            param[31] = snapshotDto.getSyncMainNumber();

            param[32] = snapshotDto.isRunRuleWhenOpen() ? "1" : "0";
            param[33] = snapshotDto.isRunExamineWhenOpen() ? "1" : "0";
            param[34] = snapshotDto.isRptReadOnly() ? "1" : "0";
            param[35] = snapshotDto.isSyncCalcRule() ? "1" : "0";
            param[36] = snapshotDto.getVersion();
            param[37] = snapshotDto.isVirtualModeSwitch() ? "1" : "0";
            // The style number is translated through the mapping filled by
            // getTemplateStyleDBBatch, which is why styles are built first.
            param[38] = context.getNumberMapping(BizEntityLoadProperty.TEMPLATE_STYLE.getEntityNumber(), snapshotDto.getTemplateStyleNumber());
            templateParamList.add(param);

            //locale数据
            ILocaleString name = snapshotDto.getName();
            // A locale row is added only when the template name has text for that locale. This
            // table's row id comes from generateId, while the other locale tables here use
            // generateStringId.
            for (String locale : locales) {
                if (StringUtils.isNotEmpty(name.get(locale))) {
                    Object[] langParam = new Object[4];
                    langParam[0] = generateId(context);
                    langParam[1] = newTemplateId;
                    langParam[2] = locale;
                    langParam[3] = name.get(locale);
                    templateLangParamList.add(langParam);
                }
            }
            //关联维度公式
            addDimRelationParam(dimRelationParamList, snapshotDto.getDimRelationIds(), dimRelationIdMapping, newTemplateId);
            //移动端配置
            addTemplateMobParam(templateMobParamList, templateMobMap, oldTemplateId, newTemplateId);
            //导出配置
            addTemplateExportParam(templateExportParamList, templateExportMap, oldTemplateId, newTemplateId, now);
            //对象结构
            addTemplatePartParam(templatePartParamList, templatePartLangParamList, templatePartMap, oldTemplateId, newTemplateId, context, userId, now);
            //动态口径设置
            addTemplateDimPropertyParam(templateDimPropParamList, templateDimPropLangParamList, templateDimPropEntryParamList, templateDimPropSubEntryParamList, templateDimPropMap, context, oldTemplateId, newTemplateId, userId, now);
            //数据编织
            addTemplateWeaveDesc(templateWeaveDescParamList, templateWeaveDescLangParamList, templateWeaveDescMap, context, oldTemplateId, newTemplateId, userId, now);
            //排他规则设置
            addTemplateExclusive(templateExclusiveParamList, templateExclusiveMap, context, oldTemplateId, newTemplateId, userId, now);
            // This single new-id array serves as the key for the main table, the language table,
            // the relation table and every child-table delete below.
            Object[] deleteParam = new Object[1];
            deleteParam[0] = newTemplateId;
            deleteParamList.add(deleteParam);
        }


        List<DbBatchCorePojo> dbBatchCorePojoList = new ArrayList<>(16);

        // All delete batches are appended unconditionally, ahead of the inserts. A re-received
        // template therefore has its old relations, mobile config, export info, parts, dimension
        // property settings, weave description and exclusive setting cleared before new rows go
        // in.
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_LANG_SQL));

        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_RELATION_SQL));

        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_CONFIG_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_EXPORT_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_PART_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_DIM_PROPERTY_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_WEAVE_DESC_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), deleteParamList, DELETE_TEMPLATE_EXCLUSIVE_SQL));

        // The main and language inserts are always appended. The child inserts that follow are
        // appended only when they collected rows.
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), templateParamList, INSERT_TEMPLATE_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), templateLangParamList, INSERT_TEMPLATE_LANG_SQL));
        if (!dimRelationParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE.getEntityNumber(), dimRelationParamList, INSERT_TEMPLATE_RELATION_SQL));
        }

        if (!templateMobParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_MOB.getEntityNumber(), templateMobParamList, INSERT_TEMPLATE_CONFIG_SQL));
        }
        if (!templateExportParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_EXPORT.getEntityNumber(), templateExportParamList, INSERT_TEMPLATE_EXPORT_SQL));
        }
        if (!templatePartParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_PART.getEntityNumber(), templatePartParamList, INSERT_TEMPLATE_PART_SQL));
        }
        if (!templatePartLangParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_PART.getEntityNumber(), templatePartLangParamList, INSERT_TEMPLATE_PART_LANG_SQL));
        }
        if (!templateDimPropParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_DIM_PROPERTY.getEntityNumber(), templateDimPropParamList, INSERT_TEMPLATE_DIM_PROPERTY_SQL));
        }
        if (!templateDimPropLangParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_DIM_PROPERTY.getEntityNumber(), templateDimPropLangParamList, INSERT_TEMPLATE_DIM_PROPERTY_LANG_SQL));
        }
        if (!templateDimPropEntryParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_DIM_PROPERTY.getEntityNumber(), templateDimPropEntryParamList, INSERT_TEMPLATE_DIM_PROPERTY_ENTRY_SQL));
        }
        if (!templateDimPropSubEntryParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_DIM_PROPERTY.getEntityNumber(), templateDimPropSubEntryParamList, INSERT_TEMPLATE_DIM_PROPERTY_SUB_ENTRY_SQL));
        }
        if (!templateWeaveDescParamList.isEmpty()) {
            // The weave-description language batch is tied to the main weave batch, because locale
            // rows exist only for inserted descriptions.
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_WEAVE_DESC.getEntityNumber(), templateWeaveDescParamList, INSERT_TEMPLATE_WEAVE_DESC_SQL));
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_WEAVE_DESC.getEntityNumber(), templateWeaveDescLangParamList, INSERT_TEMPLATE_WEAVE_DESC_LANG_SQL));
        }
        if (!templateExclusiveParamList.isEmpty()) {
            dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.TEMPLATE_EXCLUSIVE.getEntityNumber(), templateExclusiveParamList, INSERT_TEMPLATE_EXCLUSIVE_SQL));
        }
        return dbBatchCorePojoList;
    }


    /**
     * Adds at most one export row per template, copying its spread serial under a fresh id from
     * ID.genLongId rather than the context's generator.
     */
    private void addTemplateExportParam(List<Object[]> templateExportParamList, Map<Long, TemplateExportInfoSnapshot> templateExportMap, Long oldTemplateId, Long newTemplateId, Date now) {
        if (CollectionUtils.isEmpty(templateExportMap)) {
            return;
        }
        TemplateExportInfoSnapshot exportInfo = templateExportMap.get(oldTemplateId);
        if (exportInfo != null) {
            Object[] exportParam = new Object[4];
            exportParam[0] = ID.genLongId();
            exportParam[1] = newTemplateId;
            exportParam[2] = exportInfo.getSpreadSerial();
            exportParam[3] = now;
            templateExportParamList.add(exportParam);
        }
    }

    /**
     * Adds at most one mobile report config row per template. The number and configuration are
     * copied from the source, under a fresh id from ID.genLongId.
     */
    private void addTemplateMobParam(List<Object[]> templateMobParamList, Map<Long, TemplateMobReportConfigSnapshot> templateMobMap, Long oldTemplateId, Long newTemplateId) {
        if (CollectionUtils.isEmpty(templateMobMap)) {
            return;
        }
        TemplateMobReportConfigSnapshot reportConfig = templateMobMap.get(oldTemplateId);
        if (reportConfig != null) {
            Object[] mobParam = new Object[4];
            mobParam[0] = ID.genLongId();
            mobParam[1] = newTemplateId;
            mobParam[2] = reportConfig.getNumber();
            mobParam[3] = reportConfig.getMobConfig();
            templateMobParamList.add(mobParam);
        }
    }

    /**
     * Writes one relation row per referenced dimension relation, in the set's iteration order. Ids
     * missing from the mapping are stored as 0L.
     */
    private void addDimRelationParam(List<Object[]> dimRelationParamList, Set<Long> dimRelationIds, Map<Long, Long> dimRelationIdMapping, Long newTemplateId) {
        if (CollectionUtils.isEmpty(dimRelationIds)) {
            return;
        }
        for (Long dimRelationId : dimRelationIds) {
            Object[] relationParam = new Object[3];
            relationParam[0] = newTemplateId;
            relationParam[1] = ID.genLongId();
            relationParam[2] = dimRelationIdMapping.getOrDefault(dimRelationId, 0L);
            dimRelationParamList.add(relationParam);
        }

    }


    /**
     * Copies every part of the source template, with a new id, the target model and the new
     * template id. The number and the dseq order are kept from the source.
     */
    private void addTemplatePartParam(List<Object[]> templatePartParamList, List<Object[]> templatePartLangParamList, Map<Long, List<TemplatePartSnapshot>> templatePartMap, Long oldTemplateId, Long newTemplateId, ReceiveSchemeContext context, Long userId, Date now) {
        if (CollectionUtils.isEmpty(templatePartMap)) {
            return;
        }
        Long tarModelId = context.getMcSchemeNoticeBean().getTarModelId();
        List<String> locales = getLocales();
        List<TemplatePartSnapshot> templatePartList = templatePartMap.get(oldTemplateId);
        if (CollectionUtils.isNotEmpty(templatePartList)) {
            for (TemplatePartSnapshot templatePart : templatePartList) {
                // Despite its name, this array holds template-part columns in the order of
                // INSERT_TEMPLATE_PART_SQL.
                Object[] mobParam = new Object[13];
                Long newId = generateId(context);
                mobParam[0] = newId;
                mobParam[1] = templatePart.getNumber();
                mobParam[2] = templatePart.getNameString();
                mobParam[3] = templatePart.getStatus();
                mobParam[4] = templatePart.getEnable();
                mobParam[5] = templatePart.getPartType();
                mobParam[6] = tarModelId;
                mobParam[7] = templatePart.getDseq();
                mobParam[8] = newTemplateId;
                mobParam[9] = userId;
                mobParam[10] = userId;
                mobParam[11] = now;
                mobParam[12] = now;
                templatePartParamList.add(mobParam);


                ILocaleString name = templatePart.getName();
                for (String locale : locales) {
                    // A locale row is written only for locales where the part name has text, and
                    // it points at the part's new id.
                    if (StringUtils.isNotEmpty(name.get(locale))) {
                        Object[] langParam = new Object[4];
                        langParam[0] = generateStringId(context);
                        langParam[1] = newId;
                        langParam[2] = locale;
                        langParam[3] = name.get(locale);
                        templatePartLangParamList.add(langParam);
                    }
                }
            }
        }

    }

    /**
     * Builds three linked levels for each dimension property setting: the setting row; one entry
     * row per fixed dimension, whose fid is the setting's new id; and one sub-entry row per custom
     * property, whose fentryid is the entry's new id. For example, one setting with two entries of
     * three sub-entries each produces 1 + 2 + 6 rows plus the locale rows.
     */
    private void addTemplateDimPropertyParam(List<Object[]> templateDimPropParamList, List<Object[]> templateDimPropLangParamList, List<Object[]> templateDimPropEntryParamList, List<Object[]> templateDimPropSubEntryParamList, Map<Long, List<TemplateDimPropertySnapshot>> templateDimPropMap, ReceiveSchemeContext context, Long oldTemplateId, Long newTemplateId, Long userId, Date now) {
        if (CollectionUtils.isEmpty(templateDimPropMap)) {
            return;
        }
        Long tarModelId = context.getMcSchemeNoticeBean().getTarModelId();
        List<String> locales = getLocales();
        List<TemplateDimPropertySnapshot> templateDimPropList = templateDimPropMap.get(oldTemplateId);
        if (CollectionUtils.isNotEmpty(templateDimPropList)) {
            for (TemplateDimPropertySnapshot templateDimProp : templateDimPropList) {
                Object[] dimPropParam = new Object[12];
                Long newId = generateId(context);
                dimPropParam[0] = newId;
                dimPropParam[1] = templateDimProp.getNumber();
                dimPropParam[2] = templateDimProp.getNameString();
                dimPropParam[3] = templateDimProp.getStatus();
                dimPropParam[4] = templateDimProp.getEnable();
                dimPropParam[5] = tarModelId;

                dimPropParam[6] = newTemplateId;
                dimPropParam[7] = templateDimProp.getAreaRange();
                dimPropParam[8] = userId;
                dimPropParam[9] = userId;

                dimPropParam[10] = now;
                dimPropParam[11] = now;
                templateDimPropParamList.add(dimPropParam);

                ILocaleString name = templateDimProp.getName();
                // Unlike the other locale loops, this one writes a row for every locale, storing
                // "" when the setting name has no text for it.
                for (String locale : locales) {
                    Object[] langParam = new Object[4];
                    langParam[0] = generateStringId(context);
                    langParam[1] = newId;
                    langParam[2] = locale;
                    langParam[3] = name.get(locale) == null ? "" : name.get(locale);
                    templateDimPropLangParamList.add(langParam);
                }
                //固定维分录
                List<TemplateDimPropertyEntry> dimPropertyEntryList = templateDimProp.getTemplateDimPropertyEntryList();
                for (TemplateDimPropertyEntry dimPropertyEntry : dimPropertyEntryList) {
                    Object[] entryParam = new Object[4];
                    Long newId2 = generateId(context);
                    entryParam[0] = newId2;
                    entryParam[1] = newId;
                    // The dimension id is translated with context.getMapping under the
                    // EB_DIMENSION entity number. fseq is fixed at 0L, as is the sub-entry fseq
                    // below.
                    entryParam[2] = context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimPropertyEntry.getDimensionId());
                    entryParam[3] = 0L;
                    templateDimPropEntryParamList.add(entryParam);
                    //子分录
                    List<TemplateDimPropertySubEntry> dimPropertySubEntryList = dimPropertyEntry.getTemplateDimPropertySubEntryList();
                    for (TemplateDimPropertySubEntry subEntry : dimPropertySubEntryList) {
                        Object[] subEntryParam = new Object[6];
                        Long newId3 = generateId(context);
                        subEntryParam[0] = newId3;
                        subEntryParam[1] = newId2;
                        subEntryParam[2] = subEntry.getDseq();
                        // The custom property id is translated through the CUSTOM_PROPERTY
                        // mapping. faddmustinput is stored as "1" or "0", and dseq is copied from
                        // the source.
                        subEntryParam[3] = context.getMapping(BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(), subEntry.getCustomPropertyId());
                        subEntryParam[4] = 0L;
                        subEntryParam[5] = subEntry.isAddMustInput() ? "1" : "0";
                        templateDimPropSubEntryParamList.add(subEntryParam);
                    }
                }
            }
        }
    }

    /**
     * Adds at most one weave description per template, with its default-text column from
     * getDescString plus locale rows for each locale that has text.
     */
    private void addTemplateWeaveDesc(List<Object[]> templateWeaveDescParamList, List<Object[]> templateWeaveDescLangParamList, Map<Long, TemplateWeaveDescSnapshot> templateWeaveDescMap, ReceiveSchemeContext context, Long oldTemplateId, Long newTemplateId, Long userId, Date now) {
        if (CollectionUtils.isEmpty(templateWeaveDescMap)) {
            return;
        }
        List<String> locales = getLocales();
        TemplateWeaveDescSnapshot templateWeaveDesc = templateWeaveDescMap.get(oldTemplateId);
        if (templateWeaveDesc != null) {
            Object[] weaveDescParam = new Object[7];
            Long newId = generateId(context);
            weaveDescParam[0] = newId;
            weaveDescParam[1] = newTemplateId;
            weaveDescParam[2] = templateWeaveDesc.getDescString();
            weaveDescParam[3] = userId;
            weaveDescParam[4] = userId;
            weaveDescParam[5] = now;
            weaveDescParam[6] = now;
            templateWeaveDescParamList.add(weaveDescParam);

            ILocaleString desc = templateWeaveDesc.getDesc();
            for (String locale : locales) {
                if (StringUtils.isNotEmpty(desc.get(locale))) {
                    Object[] langParam = new Object[4];
                    langParam[0] = generateStringId(context);
                    langParam[1] = newId;
                    langParam[2] = locale;
                    langParam[3] = desc.get(locale);
                    templateWeaveDescLangParamList.add(langParam);
                }
            }
        }
    }

    /**
     * Adds at most one exclusive setting per template, holding the target model, the new template
     * id and the dimension id translated through the EB_DIMENSION mapping.
     */
    private void addTemplateExclusive(List<Object[]> templateExclusiveParamList, Map<Long, TemplateExclusiveSnapshot> templateExclusiveMap, ReceiveSchemeContext context, Long oldTemplateId, Long newTemplateId, Long userId, Date now) {
        if (CollectionUtils.isEmpty(templateExclusiveMap)) {
            return;
        }
        Long tarModelId = context.getMcSchemeNoticeBean().getTarModelId();
        TemplateExclusiveSnapshot templateExclusive = templateExclusiveMap.get(oldTemplateId);
        if (templateExclusive != null) {
            Object[] exclusiveParam = new Object[4];
            Long newId = generateId(context);
            exclusiveParam[0] = newId;
            exclusiveParam[1] = tarModelId;
            exclusiveParam[2] = newTemplateId;
            exclusiveParam[3] = context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), templateExclusive.getDimensionId());
            templateExclusiveParamList.add(exclusiveParam);
        }
    }
}
