/*
 * Builds an RPA export package for one scheme in memory and publishes it as a temporary download
 * URL. getExportUrl loads the scheme and derives one file name and one view id per organization.
 * It then takes the CSV path when the integration type is ZIP and the Excel path otherwise. Both
 * paths load the default formula scheme's formulas and float rows grouped by template id, pull
 * per-organization report data through EbReportDataService and collect remark models via
 * filterDBFModel. The Excel path zips one folder per organization holding a workbook, an ini text
 * and a JSON remark file, while the CSV path zips one CSV per mapping entry, one XML file and one
 * JSON remark file.
 */
package kd.epm.eb.formplugin.rpa.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.base.Stopwatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.RpaXmlOperatorHelper;
import kd.epm.eb.business.rpa.dao.RpaEntityRefDao;
import kd.epm.eb.business.rpa.dao.RpaFloatDao;
import kd.epm.eb.business.rpa.dao.RpaFormulaDao;
import kd.epm.eb.business.rpa.dao.RpaFormulaSchemeDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationCellDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;
import kd.epm.eb.business.rpa.entity.RpaScheme;
import kd.epm.eb.business.rpa.model.DBFModel;
import kd.epm.eb.business.rpa.model.JQReport;
import kd.epm.eb.common.enums.JoinerTypeEnum;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.report.excel.BgmReportExportFileRulePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * RPA集成-导出控制层
 *
 */
public class RpaExportService {

    private static final Log log = LogFactory.getLog(RpaExportService.class);

    /**
     * Tag placed at the start of each timing info line, so the steps of one export can be found
     * together in the log.
     */
    private static final String LOG_PREFIX = "RPA-EXPORT";

    /**
     * Holder idiom: the JVM creates the instance only when getInstance first touches this class,
     * and class initialization makes that creation thread-safe without locks.
     */
    private static class InnerClass {
        private static final RpaExportService instance = new RpaExportService();
    }

    public static RpaExportService getInstance() {
        return RpaExportService.InnerClass.instance;
    }

    /**
     * Private so getInstance is the only way to get the instance; the class has no fields besides
     * the static constants, so concurrent exports share nothing through it.
     */
    private RpaExportService() {
    }

    /**
     * Returns (download file name without .zip, temp cache URL), or null when nothing was
     * exported, in which case a tip has already been shown on formView.
     */
    public Pair<String, String> getExportUrl(long rpaSchemeId, IFormView formView) {
        DynamicObject rpaScheme = RpaSchemeDao.getInstance().loadToDyObj(rpaSchemeId);

        // Both maps are keyed by entity id and are built from the same entryentity rows of the
        // scheme.
        Map<Long, String> orgAndFileName = getOrgAndFileName(rpaScheme);
        Map<Long, Long> entityViewId = getEntityViewId(rpaScheme);
        //导出csv 方案
        if (RpaConstants.ExportType.ZIP.getValue().equals(rpaScheme.getString("rpaintegration.type"))) {
            return exportCsv(rpaScheme, orgAndFileName, entityViewId, formView);
        }
        // Any integration type other than ZIP, including a missing one, reaches the Excel export.
        return exportXls(rpaScheme, orgAndFileName, entityViewId, formView);
    }

    /**
     * xls 导出，文件 zip(xlsx,ini,json)
     */
    private Pair<String, String> exportXls(DynamicObject rpaScheme, Map<Long, String> orgAndFileName, Map<Long, Long> entityViewId, IFormView formView) {
        // Model and integration ids scope every DAO lookup below: formula scheme, formulas, float
        // rows and entity refs.
        long modelId = rpaScheme.getLong("model.id");
        long integrationId = rpaScheme.getLong("rpaintegration.id");

        // One millisecond timestamp is taken per export; it becomes the zip name and is also
        // handed to each createINIFile call, so all ini files of the package get the same value.
        String downloadFileName = getDownloadFileName();

        Map<String, Workbook> workbookMap = new HashMap<>(orgAndFileName.size());
        Map<String, String> iniFileMap = new HashMap<>(orgAndFileName.size());
        // fileNames keeps insertion order and later drives the zip entry order, while the three
        // maps are only looked up by file name.
        List<String> fileNames = new ArrayList<>(orgAndFileName.size());
        Map<String, String> dbfModelFileMap = new HashMap<>(orgAndFileName.size());
        //公式方案
        String formulaSchemeName = "";
        // Start as immutable empty maps, so with no default formula scheme the later readers still
        // get non-null maps; they are replaced only when the DAO returns data.
        Map<Long, List<DynamicObject>> rpaFormulaMap = Collections.emptyMap();
        Map<Long, List<DynamicObject>> rpaFloatMap = Collections.emptyMap();
        // Formulas and float rows are loaded only under a default formula scheme; without one,
        // formulaSchemeName stays an empty string.
        DynamicObject defaultFormulaScheme = RpaFormulaSchemeDao.getInstance().getDefaultScheme(modelId, integrationId);
        if (defaultFormulaScheme != null) {
            formulaSchemeName = defaultFormulaScheme.getString("name");
            //公式载入
            DynamicObject[] rpaFormulaList = RpaFormulaDao.getInstance().load(modelId, integrationId, 0L, defaultFormulaScheme.getLong("id"));
            if (rpaFormulaList != null) {
                rpaFormulaMap = new HashMap<>(rpaFormulaList.length);
                for (DynamicObject dyObj : rpaFormulaList) {
                    List<DynamicObject> list = rpaFormulaMap.computeIfAbsent(dyObj.getLong("template.id"), k -> new ArrayList<>(8));
                    list.add(dyObj);
                }
            }
            //浮动行载入
            DynamicObject[] rpaFloatList = RpaFloatDao.getInstance().load(modelId, integrationId);
            if (rpaFloatList != null) {
                rpaFloatMap = new HashMap<>(rpaFloatList.length);
                for (DynamicObject dyObj : rpaFloatList) {
                    List<DynamicObject> list = rpaFloatMap.computeIfAbsent(dyObj.getLong("template.id"), k -> new ArrayList<>(8));
                    list.add(dyObj);
                }
            }
        }

        // Iteration follows the HashMap built by getOrgAndFileName, not the order of the scheme's
        // entry rows.
        for (Map.Entry<Long, String> entry : orgAndFileName.entrySet()) {
            Long entityId = entry.getKey();
            String fileName = entry.getValue();
            Stopwatch stepStopwatch = Stopwatch.createStarted();
            // Entity reference of this organization under the integration; its number and report
            // type tag the remark models below.
            DynamicObject entityRef = RpaEntityRefDao.getInstance().load(entityId, integrationId);
            // Both maps start empty for each organization and are handed to createWorkbook;
            // afterwards both go to createINIFile, and the remark map is also tagged and filtered.
            Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap = new HashMap<>(16);
            Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap = new HashMap<>(16);
            //构建excel
            Workbook workbook = EbReportDataService.getInstance().createWorkbook(rpaScheme, entityId, IDUtils.toLong(entityViewId.get(entityId)), fileName, floatRowRangeMap, reportExamineRemarkMap);
            log.info("{} createWorkbook fileName:{} cost:{}ms", LOG_PREFIX, fileName, stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
            // reset().start() restarts the timer, so each log line shows the cost of its own step
            // only.
            stepStopwatch.reset().start();
            // A null workbook leaves this organization out of every output collection, including
            // its remarks.
            if (workbook != null) {
                XSSFWorkbook xssfWorkbook;
                // Streaming SXSSF workbooks are converted into an in-memory XSSF copy; any other
                // workbook is cast directly, so it must already be an XSSFWorkbook or the cast
                // throws ClassCastException.
                if (workbook instanceof SXSSFWorkbook) {
                    xssfWorkbook = ExcelUtils.sxssf2Xssf((SXSSFWorkbook) workbook);
                } else {
                    xssfWorkbook = (XSSFWorkbook) workbook;
                }
                log.info("{} sxssf2Xssf cost:{}ms", LOG_PREFIX, stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
                // If two entities share a file name, the later one overwrites these map entries
                // while fileNames records the name twice.
                workbookMap.put(fileName, xssfWorkbook);
                //ini 文件
                String iniContent = JqIniService.getInstance().createINIFile(rpaScheme, entityId, fileName, downloadFileName, floatRowRangeMap, reportExamineRemarkMap, rpaFormulaMap, rpaFloatMap, xssfWorkbook);
                log.info("{} createINIFile fileName:{} cost:{}ms", LOG_PREFIX, fileName, stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
                iniFileMap.put(fileName, iniContent);
                fileNames.add(fileName);
                //filter
                reportExamineRemarkMap.values().forEach(map -> map.values().forEach(models -> models.forEach(m -> {
                    String uuid = entityRef.getString("number") + entityRef.getString("reporttype");
                    m.setOrgNumber(uuid);
                })));
                // A new list per organization, so each file name's JSON holds only its own
                // remarks; null string fields are written as empty strings.
                List<DBFModel> dbfModelList = new ArrayList<>(100);
                filterDBFModel(formulaSchemeName, dbfModelList, reportExamineRemarkMap);
                dbfModelFileMap.put(fileName, JSON.toJSONString(dbfModelList, SerializerFeature.WriteNullStringAsEmpty));
            }
        }
        // Written to the page cache before the empty check, so the key is set, possibly to [],
        // even when no workbook was produced.
        formView.getPageCache().put("exportFileNames", JSONObject.toJSONString(fileNames));
        //若导出 excel 为空
        if (MapUtils.isEmpty(workbookMap)) {
            //提示，文件为空
            formView.showTipNotification(ResManager.loadKDString("导出数据空，请检查映射关系是否启用及报表是否有数据。", "RpaSchemeListPlugin_23", "epm-eb-formplugin"));
            // Null tells the caller nothing was exported; the tip above is already shown.
            return null;
        }
        //构建 Zip  包
        Pair<String, String> zipFile = createXlsZipFile(rpaScheme.getLong("id"), workbookMap, iniFileMap, dbfModelFileMap, fileNames, downloadFileName);
        //导出内容为空
        if (zipFile == null) {
            formView.showTipNotification(ResManager.loadKDString("导出的内容为空，请配置模板和组织。", "RpaSchemeListPlugin_21", "epm-eb-formplugin"));
        }
        return zipFile;
    }

    /**
     * csv 导出，压缩文件 zip(csv,xml,json)
     */
    private Pair<String, String> exportCsv(DynamicObject rpaScheme, Map<Long, String> orgAndFileName, Map<Long, Long> entityViewId, IFormView formView) {
        long modelId = rpaScheme.getLong("model.id");
        long integrationId = rpaScheme.getLong("rpaintegration.id");

        //报表模板 id
        DynamicObjectCollection templateList = (DynamicObjectCollection) rpaScheme.get("entrytemplate");
        // The set removes duplicates, so a template listed twice in entrytemplate is queried once.
        Set<Long> templateIds = templateList.stream().map(dy -> dy.getLong("template.id")).collect(Collectors.toSet());

        //sheet 映射(集成xml) 因为组织，模板一个映射
        DynamicObjectCollection sheetMappings = RpaIntegrationSheetDao.getInstance().query(integrationId, templateIds);

        List<Long> sheetMappingIds = sheetMappings.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        //cell 单元格映射(集成),因为组织，模板一个映射
        List<RpaIntegrationCell> cellMappingList = sheetMappingIds.stream().map(sheetId-> RpaIntegrationCellDao.getInstance().load(integrationId, sheetId)).collect(Collectors.toList());

        // Report definitions read from the integration, keyed by string and passed unchanged to
        // each createCsvFile call.
        Map<String, JQReport> jqReportMap = RpaXmlOperatorHelper.getReport(integrationId);

        //公式方案
        String formulaSchemeName = "";
        Map<Long, List<DynamicObject>> rpaFormulaMap = Collections.emptyMap();
        Map<Long, List<DynamicObject>> rpaFloatMap = Collections.emptyMap();
        // Same default formula scheme loading and template grouping as in exportXls; both maps
        // stay empty when there is no default scheme.
        DynamicObject defaultFormulaScheme = RpaFormulaSchemeDao.getInstance().getDefaultScheme(modelId, integrationId);
        if (defaultFormulaScheme != null) {
            formulaSchemeName = defaultFormulaScheme.getString("name");
            //公式载入
            DynamicObject[] rpaFormulaList = RpaFormulaDao.getInstance().load(modelId, integrationId, 0L, defaultFormulaScheme.getLong("id"));
            if (rpaFormulaList != null) {
                rpaFormulaMap = new HashMap<>(rpaFormulaList.length);
                for (DynamicObject dyObj : rpaFormulaList) {
                    List<DynamicObject> list = rpaFormulaMap.computeIfAbsent(dyObj.getLong("template.id"), k -> new ArrayList<>(8));
                    list.add(dyObj);
                }
            }
            //浮动行载入
            DynamicObject[] rpaFloatList = RpaFloatDao.getInstance().load(modelId, integrationId);
            if (rpaFloatList != null) {
                rpaFloatMap = new HashMap<>(rpaFloatList.length);
                for (DynamicObject dyObj : rpaFloatList) {
                    List<DynamicObject> list = rpaFloatMap.computeIfAbsent(dyObj.getLong("template.id"), k -> new ArrayList<>(8));
                    list.add(dyObj);
                }
            }
        }

        // key fileName,value pair(csvFileName,csvFileContent)
        Map<String, Pair<String, StringBuilder>> csvFileMap = new LinkedHashMap<>(sheetMappings.size()); //sheetMappings
        // Unlike the Excel path, one remark list gathers models across all organizations and ends
        // up in a single JSON file.
        List<DBFModel> dbfModelList = new ArrayList<>(100);
        // Second-precision timestamp shared by createCsvFile, the XML entry name, the remark file
        // name and the download name; csvFileMap is a LinkedHashMap, so zip entries follow the
        // order createCsvFile inserted them.
        String postfix = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        for (Map.Entry<Long, String> entry : orgAndFileName.entrySet()) {
            Long entityId = entry.getKey();
            String fileName = entry.getValue();
            Stopwatch stepStopwatch = Stopwatch.createStarted();
            // Unlike exportXls, remark models are not tagged from the entity ref here, so
            // filterDBFModel keeps only those whose org number was already set.
            DynamicObject entityRef = RpaEntityRefDao.getInstance().load(entityId, integrationId);
            Map<Long, Map<Integer, Pair<String, String>>> floatRowRangeMap = new HashMap<>(16);
            Map<Long, Map<String, Object>> reportDataMap = new HashMap<>(16);
            Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap = new HashMap<>(16);
            EbReportDataService.getInstance().getReportData(rpaScheme, entityId, IDUtils.toLong(entityViewId.get(entityId)), fileName, floatRowRangeMap, reportDataMap, reportExamineRemarkMap);
            // The three maps are passed empty to getReportData; if no report data came back, the
            // organization is skipped entirely, and its remarks are not collected either.
            if (MapUtils.isEmpty(reportDataMap)) {
                continue;
            }
            log.info("{} getReportData fileName:{} cost:{}ms", LOG_PREFIX, fileName, stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
            stepStopwatch.reset().start();
            //csv 文件
            JqCsvService.getInstance().createCsvFile(entityRef, sheetMappings, cellMappingList, jqReportMap, csvFileMap, reportDataMap, postfix, floatRowRangeMap, reportExamineRemarkMap, rpaFormulaMap, rpaFloatMap);

            // Runs after createCsvFile, which receives the same remark map, and appends to the
            // list shared by all organizations.
            filterDBFModel(formulaSchemeName, dbfModelList, reportExamineRemarkMap);
            log.info("{} createCsvFile fileName:{} cost:{}ms", LOG_PREFIX, fileName, stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
        }
        // Empty when every organization was skipped or createCsvFile added nothing; a tip is shown
        // and null returned.
        if (MapUtils.isEmpty(csvFileMap)) {
            //提示，文件为空
            formView.showTipNotification(ResManager.loadKDString("导出数据空，请检查映射关系是否启用及报表是否有数据。", "RpaSchemeListPlugin_23", "epm-eb-formplugin"));
            return null;
        }
        //构建 xml 文件
        String xmlContent = RpaXmlOperatorHelper.createXML(integrationId, csvFileMap);

        //构建 文件包
        return createCsvZipFile(postfix, xmlContent, csvFileMap, dbfModelList);
    }

    /**
     * 非默认公式方案时写入方案名称，并收集组织、表号均非空的批注
     */
    private void filterDBFModel(String formulaSchemeName, List<DBFModel> dbfModelList, Map<Long, Map<String, List<DBFModel>>> reportExamineRemarkMap) {
        // Only mutates the models and appends to dbfModelList; a null or empty map does nothing
        // because MapUtils.isNotEmpty covers both.
        if (MapUtils.isNotEmpty(reportExamineRemarkMap)) {
            // When the scheme name differs from the localized default name, every model gets
            // formulaSchemeName, e.g. "Plan A" is set on each model, and with no default scheme
            // the empty string is set; a scheme named exactly like the localized default leaves
            // the field as it was.
            String defaultFormulaSchemeName = ResManager.loadKDString("默认公式方案", "RpaSchemeListPlugin_29", "epm-eb-formplugin");
            reportExamineRemarkMap.values().forEach(map -> map.values().forEach(models -> {
                    if (!defaultFormulaSchemeName.equals(formulaSchemeName)) {
                        models.forEach(model -> model.setFormulaScheme(formulaSchemeName));
                    }
                    //组织，路径 均非空
                    List<DBFModel> collect = models.stream().filter(m -> StringUtils.isNotBlank(m.getOrgNumber()) && StringUtils.isNotBlank(m.getTableNumber())).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(collect)) {
                        dbfModelList.addAll(collect);
                    }
                }
            ));
        }
    }


    /**
     * Seventeen-digit timestamp down to milliseconds; two exports started in the same millisecond
     * get the same name.
     */
    private String getDownloadFileName() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /**
     * 获取组织，对应文件名称
     */
    public Map<Long, String> getOrgAndFileName(DynamicObject rpaScheme) {
        // A HashMap keyed by entity id: a repeated entity id keeps only the last name, and
        // iteration order is not the row order.
        Map<Long, String> entityToFileNames = new HashMap<>(16);
        DynamicObjectCollection entityList = (DynamicObjectCollection) rpaScheme.get("entryentity");
        // Naming rule decoded from the scheme's filename field; getNameFormat supplies a default
        // rule when decoding fails.
        Map<String, Object> nameFormat = getNameFormat(rpaScheme.getString("filename"));
        // Unchecked casts: the decoded map must hold a FiledMember list, a joiner index string and
        // a fixed value under these keys.
        List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>) nameFormat.get("selectedFiled");
        String joiner = (String) nameFormat.get("joiner");
        String fixValue = (String) nameFormat.get("fixvalue");

        //period,datatype,version
        String periodNumber = rpaScheme.getString("period.number");
        String periodName = rpaScheme.getString("period.name");
        String datatypeNumber = rpaScheme.getString("datatype.number");
        String datatypeName = rpaScheme.getString("datatype.name");
        String versionNumber = rpaScheme.getString("version.number");
        String versionName = rpaScheme.getString("version.name");

        entityList.forEach(entity -> {
            String entityNumber = entity.getString("entity.number");
            String entityName = entity.getString("entity.name");
            List<String> names = new ArrayList<>(10);
            // Each selected field adds one part in selection order, and an unrecognized field adds
            // an empty part that is still joined, e.g. [entity.number, other, fixvalue] with E01
            // and BUD gives E01, empty, BUD, so two separators end up side by side.
            for (BgmReportExportFileRulePlugin.FiledMember filedMember : selectedFiled) {
                String filedNumber = filedMember.getFiledNumber();
                String filedName;
                if ("fixvalue".equals(filedNumber)) {
                    filedName = fixValue;
                } else if ("entity.number".equals(filedNumber)) {
                    filedName = entityNumber;
                } else if ("entity.name".equals(filedNumber)) {
                    filedName = entityName;
                } else if ("period.number".equals(filedNumber)) {
                    filedName = periodNumber;
                } else if ("period.name".equals(filedNumber)) {
                    filedName = periodName;
                } else if ("datatype.number".equals(filedNumber)) {
                    filedName = datatypeNumber;
                } else if ("datatype.name".equals(filedNumber)) {
                    filedName = datatypeName;
                } else if ("version.number".equals(filedNumber)) {
                    filedName = versionNumber;
                } else if ("version.name".equals(filedNumber)) {
                    filedName = versionName;
                } else {
                    filedName = "";
                }
                names.add(filedName);
            }
            // JoinerTypeEnum turns the joiner index into the separator; StringUtils.join writes
            // null parts, such as a missing period name, as empty strings.
            entityToFileNames.put(entity.getLong("entity.id"), StringUtils.join(names, JoinerTypeEnum.getSignByIndex(joiner)));
        });
        return entityToFileNames;
    }

    private Map<Long, Long> getEntityViewId(DynamicObject rpaScheme) {
        // Collects the entity ids of all rows and resolves their view ids in one DAO call; the
        // result is keyed by entity id, like getOrgAndFileName.
        DynamicObjectCollection entityList = (DynamicObjectCollection) rpaScheme.get("entryentity");
        List<Long> entityIds = entityList.stream().map(e -> e.getLong("entity.id")).collect(Collectors.toList());
        Long integration = rpaScheme.getLong("rpaintegration.id");
        return RpaEntityRefDao.getInstance().loadEntityView(integration, entityIds);
    }

    private Map<String, Object> getNameFormat(String nameFormatInfo) {
        try {
            // The filename field is expected to hold a Base64-serialized map; any exception is
            // logged and replaced by the default rule below.
            return (Map<String, Object>) SerializationUtils.deSerializeFromBase64(nameFormatInfo);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Default rule: the file name is just the entity name, joiner index "2" and an empty
            // fixed value; getOrgAndFileName never reads the namesource key.
            Map<String, Object> rpaFile = new HashMap<>(4);
            List<BgmReportExportFileRulePlugin.FiledMember> fileFiled = Collections.singletonList(new BgmReportExportFileRulePlugin.FiledMember("entity.name", ResManager.loadKDString("组织名称", "BgmReportExportFileRulePlugin_04", "epm-eb-formplugin"), true));
            rpaFile.put("selectedFiled", fileFiled);
            rpaFile.put("joiner", "2");
            rpaFile.put("fixvalue", "");
            rpaFile.put("namesource", "filename");
            return rpaFile;
        }
    }


    /**
     * 构建Zip文件(pair文件名，缓存key地址) 内容为excel文件、ini文件和json文件
     * 构建xls zip包
     */
    private Pair<String, String> createXlsZipFile(long rpaSchemeId, Map<String, Workbook> workbookMap, Map<String, String> iniFileMap, final Map<String, String> dbfModelFileMap, List<String> orgNameList, String downloadFileName) {
        // Null when no workbook was produced; exportXls then shows its tip.
        if (CollectionUtils.isEmpty(orgNameList)) {
            return null;
        }
        Stopwatch totalStopwatch = Stopwatch.createStarted();
        // The scheme is reloaded as a model only to read its file type, which decides between .xls
        // and .xlsx for every organization.
        RpaScheme rpaScheme = RpaSchemeDao.getInstance().loadToModel(rpaSchemeId);
        // The whole archive is built in memory, so memory use grows with the combined size of all
        // workbooks.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(outStream, StandardCharsets.UTF_8);
        try {
            // Walks fileNames in insertion order; a name without a workbook or without ini content
            // is skipped, while a missing JSON only leaves out that one entry.
            for (String orgName : orgNameList) {
                Stopwatch stepStopwatch = Stopwatch.createStarted();
                Workbook xssfWb = workbookMap.get(orgName);
                if (xssfWb == null) {
                    continue;
                }
                String excelExtension = RpaConstants.FileType.XLS.getValue().equals(rpaScheme.getFileType()) ? ".xls" : ".xlsx";
                String iniContent = iniFileMap.get(orgName);
                if (iniContent == null) {
                    continue;
                }
                String dbfContent = dbfModelFileMap.get(orgName);
                // Each organization gets a folder named after its file name, holding name.xlsx or
                // name.xls, name.ini and name.json.
                String excelName = orgName + File.separator + orgName + excelExtension;
                String iniFileName = orgName + File.separator + orgName + ".ini";
                String dbfFileName = orgName + File.separator + orgName + ".json";

                // A failure for one organization is logged and the loop moves on, so the zip may
                // hold partial entries for it while the others are still written; a name repeated
                // in fileNames makes putNextEntry throw ZipException for the duplicate entry,
                // which also lands here.
                try {
                    //添加文件夹
                    zipOut.putNextEntry(new ZipEntry(orgName + "/"));
                    //添加excel文件
                    zipOut.putNextEntry(new ZipEntry(excelName));

                    // 取得工作簿内容的字节流
                    ByteArrayOutputStream excelOutput = new ByteArrayOutputStream();
                    // For the XLS file type a blank HSSF workbook is created by
                    // WorkbookFactory.create(false) and ExcelUtils copies the XSSF or SXSSF
                    // content into it; otherwise the workbook is written unchanged.
                    if (RpaConstants.FileType.XLS.getValue().equals(rpaScheme.getFileType())) {
                        Workbook hssfWb = WorkbookFactory.create(false);
                        if (xssfWb instanceof XSSFWorkbook) {
                            ExcelUtils.xlsx2xls(((XSSFWorkbook) xssfWb), ((HSSFWorkbook) hssfWb));
                        }
                        if (xssfWb instanceof SXSSFWorkbook) {
                            ExcelUtils.xlsx2xls(((SXSSFWorkbook) xssfWb), ((HSSFWorkbook) hssfWb));
                        }
                        log.info("{} xlsx2xls cost:{}ms", LOG_PREFIX, stepStopwatch.elapsed(TimeUnit.MILLISECONDS));

                        hssfWb.write(excelOutput);
                    } else {
                        xssfWb.write(excelOutput);
                    }
                    excelOutput.flush();
                    // The workbook bytes are copied into the open zip entry in 1024-byte chunks;
                    // the ini and JSON entries below use the same loop.
                    byte[] buf = new byte[1024];
                    // 把excel字节流输入到zip文件中
                    ByteArrayInputStream excelInput = new ByteArrayInputStream(excelOutput.toByteArray());
                    int readLen;
                    while ((readLen = excelInput.read(buf)) != -1) {
                        zipOut.write(buf, 0, readLen);
                    }
                    zipOut.closeEntry();
                    excelInput.close();


                    //添加ini文件
                    zipOut.putNextEntry(new ZipEntry(iniFileName));
                    // 把ini内容输入到zip文件中
                    byte[] buf2 = new byte[1024];
                    // The ini text is encoded as GBK, while the JSON remark file below uses UTF-8.
                    ByteArrayInputStream iniInput = new ByteArrayInputStream(iniContent.getBytes(Charset.forName("GBK")));
                    while ((readLen = iniInput.read(buf2)) != -1) {
                        zipOut.write(buf2, 0, readLen);
                    }
                    zipOut.closeEntry();
                    iniInput.close();

                    // A blank JSON string skips the entry; an empty remark list serializes as []
                    // and is still written.
                    if (StringUtils.isNotBlank(dbfContent)) {
                        //添加dbf(附加批注)文件
                        zipOut.putNextEntry(new ZipEntry(dbfFileName));
                        // 把dbf内容输入到zip文件中
                        byte[] buf3 = new byte[1024];
                        ByteArrayInputStream dbfInput = new ByteArrayInputStream(dbfContent.getBytes(StandardCharsets.UTF_8));
                        while ((readLen = dbfInput.read(buf3)) != -1) {
                            zipOut.write(buf3, 0, readLen);
                        }
                        zipOut.closeEntry();
                        dbfInput.close();
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            // Errors outside the per-organization block abort the export with a KDBizException
            // carrying the cause message.
            log.error(e.getMessage(), e);
            throw new KDBizException("system is error, please call manager." + e.getMessage());
        } finally {
            try {
                // Closing zipOut finishes the archive by writing its central directory, so
                // outStream is read only after this block; closing the ByteArrayOutputStream first
                // leaves its buffer intact.
                outStream.close();
                zipOut.close();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
        // The archive goes to the temp file cache under the timestamp name plus .zip, and the
        // returned URL becomes the pair's second element.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(downloadFileName + ".zip", inStream, 10000);
        log.info("{} XlsZipFile cost:{}ms", LOG_PREFIX, totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
        return Pair.of(downloadFileName, url);
    }


    /**
     * 构建Zip文件(pair文件名，缓存key地址)
     * 构建csv zip包
     */
    private Pair<String, String> createCsvZipFile(String postfix, String xmlContent, Map<String, Pair<String, StringBuilder>> csvFileMap, List<DBFModel> dbfModelList) {
        // Same in-memory approach as createXlsZipFile, but with a flat layout: the CSV files, one
        // XML and an optional JSON all sit at the archive root.
        Stopwatch totalStopwatch = Stopwatch.createStarted();
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(outStream, StandardCharsets.UTF_8);
        try {
            for (Map.Entry<String, Pair<String, StringBuilder>> entry : csvFileMap.entrySet()) {
                // The entry name comes from the pair's left value, not from the map key; two keys
                // with the same left value give a duplicate entry, which fails and is logged.
                String fileName = entry.getValue().getLeft();
                String csvFileName = fileName + ".csv";
                String csvContent = entry.getValue().getRight().toString();
                // Empty CSV content produces no entry at all.
                if (StringUtils.isEmpty(csvContent)) {
                    continue;
                }
                try {
                    //添加csv文件
                    zipOut.putNextEntry(new ZipEntry(csvFileName));
                    // 把csv内容输入到zip文件中
                    byte[] buf2 = new byte[1024];
                    int readLen;
                    // CSV and XML text are encoded as GBK; only the remark JSON uses UTF-8.
                    ByteArrayInputStream iniInput = new ByteArrayInputStream(csvContent.getBytes(Charset.forName("GBK")));
                    while ((readLen = iniInput.read(buf2)) != -1) {
                        zipOut.write(buf2, 0, readLen);
                    }
                    zipOut.closeEntry();
                    iniInput.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            //添加 xml文件
            try {
                // The XML entry name is "--" plus the timestamp, the same base that later becomes
                // the download name.
                String xmlFileName = "--" + postfix + ".xml";
                zipOut.putNextEntry(new ZipEntry(xmlFileName));
                // 把xml内容输入到zip文件中
                byte[] buf2 = new byte[1024];
                int readLen;
                ByteArrayInputStream iniInput = new ByteArrayInputStream(xmlContent.getBytes(Charset.forName("GBK")));
                while ((readLen = iniInput.read(buf2)) != -1) {
                    zipOut.write(buf2, 0, readLen);
                }
                zipOut.closeEntry();
                iniInput.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }

            //添加批注内容
            try {
                // The JSON entry is written only when at least one remark passed filterDBFModel
                // across all organizations.
                if (CollectionUtils.isNotEmpty(dbfModelList)) {
                    String examineRemarkFileName = "annotation-" + postfix + ".json";
                    zipOut.putNextEntry(new ZipEntry(examineRemarkFileName));
                    // 把批注内容输入到zip文件中
                    byte[] buf2 = new byte[1024];
                    int readLen;
                    ByteArrayInputStream iniInput = new ByteArrayInputStream(JSON.toJSONString(dbfModelList, SerializerFeature.WriteNullStringAsEmpty).getBytes(StandardCharsets.UTF_8));
                    while ((readLen = iniInput.read(buf2)) != -1) {
                        zipOut.write(buf2, 0, readLen);
                    }
                    zipOut.closeEntry();
                    iniInput.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException("system is error, please call manager." + e.getMessage());
        } finally {
            try {
                // As in createXlsZipFile, zipOut must be closed before outStream is read, or the
                // archive lacks its central directory.
                outStream.close();
                zipOut.close();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        // The download name is "--" plus the second-precision postfix, so it matches the XML
        // entry's base name.
        String downloadFileName = "--" + postfix;
        ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(downloadFileName + ".zip", inStream, 10000);
        log.info("{} CsvZipFile cost:{}ms", LOG_PREFIX, totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
        return Pair.of(downloadFileName, url);
    }
}
