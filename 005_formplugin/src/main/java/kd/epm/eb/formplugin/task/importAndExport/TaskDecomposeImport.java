/*
 * Imports an uploaded Excel sheet of organizations, their executors and their supervisors as child
 * task-decomposition records under one parent record, and also serves a blank template for
 * download. Upload and remove events keep a JSON list of temp-file URLs in the page cache under
 * "file_url". Clicking btnok runs importData, which first loads the instance fields shared by the
 * later steps: the parent record, the org view and its members, orgs already taken elsewhere, and
 * existing child records. It then checks the header row, groups rows by org number, resolves user
 * numbers to ids, validates each group, and saves new and changed records. Row errors gather in
 * errorMap and are written into a copy of the workbook that is offered back as a download.
 */
package kd.epm.eb.formplugin.task.importAndExport;

import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.TaskDecomposeStatus;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TaskDecomposeImport extends AbstractFormPlugin implements UploadListener {

    private final static Log log = LogFactory.getLog(TaskDecomposeImport.class);
    /**
     * The first data row is at 0-based sheet row 3, so the header row is row 2 (rowIndex - 1).
     * checkFileFormat and resolveSheet rely on this, and doFillErrorMsgInBook writes its heading
     * to row 2.
     */
    private static final int rowIndex = 3;
    private DynamicObject taskDecompose;
    /**
     * Maps a 0-based POI row number to that row's error messages. The LinkedHashMap keeps rows in
     * the order they were first flagged. Any entry here sends importData down the error-file path.
     */
    Map<Integer, Set<String>> errorMap = new LinkedHashMap<>(16);
    /**
     * Org numbers already used by decompositions of the same task that are not children of this
     * parent. validRow rejects rows for these orgs.
     */
    private Set<String> decomposeEntitySet;
    private Long entityView;
    /**
     * Maps each member number of the parent's org view to its long number. checkEntity uses it for
     * both the existence check and the subordinate check.
     */
    private Map<String, String> entityMap;
    /**
     * Child records already under this parent, keyed by org number. They are reused as updates in
     * saveDynamic instead of creating new records.
     */
    private Map<String, DynamicObject> existDecomposeRecordMap;
    /**
     * Org numbers whose record is already decomposed and whose supervisor list in the file differs
     * from the stored one. Filled by checkSupervisor during validation and read by saveDynamic to
     * build the process-supervisor update.
     */
    Set<String> updateSupervisorDecomposeOrgNums = new HashSet<>(16);

    /**
     * Set to true once saveDynamic handles at least one row. It chooses between "imported" and
     * "nothing to import" when there are no errors, and between partial success and failure when
     * there are errors.
     */
    private boolean insertFlag = false;
    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();
    private final TaskDecomposeService decomposeService = TaskDecomposeService.getInstance();

    /**
     * The array order fixes the column layout: 0 org number, 1 org name, 2 executor numbers, 3
     * executor names, 4 supervisor numbers, 5 supervisor names. Readers use columns 0, 2 and 4,
     * and checkFileFormat compares the header cells to these strings by position.
     */
    public static String[] getHeadInfo() {
        return new String[]{getHeadEntryNumber(), getHeadEntryName(), getHeadExecuteNumber(), getHeadExecuteName(), getHeadSuperNumber(), getHeadSuperName()};
    }

    /**
     * Each tip shares its index with the heading from getHeadInfo that it explains.
     * prepareTemplateData pairs them by that index.
     */
    public String[] getTipsInfo() {
        String[] tips = new String[6];
        tips[0] = ResManager.loadKDString("必填项，单选，填写组织编码", "BgTaskDecomposePlugin_Tips_1", "epm-eb-formplugin");
        tips[1] = ResManager.loadKDString("选填项，单选，主要用于对照编码，此项不进行校验", "BgTaskDecomposePlugin_Tips_2", "epm-eb-formplugin");
        tips[2] = ResManager.loadKDString("必填项，多选，填写执行人工号，多选请用英文（,）隔开", "BgTaskDecomposePlugin_Tips_5", "epm-eb-formplugin");
        tips[3] = ResManager.loadKDString("选填项，多选，主要用于对照编码，此项不进行校验，多选请用英文（,）隔开。", "BgTaskDecomposePlugin_Tips_7", "epm-eb-formplugin");
        tips[4] = ResManager.loadKDString("选填项，多选，填写监督人工号，多选请用英文（,）隔开", "BgTaskDecomposePlugin_Tips_6", "epm-eb-formplugin");
        tips[5] = ResManager.loadKDString("选填项，多选，主要用于对照编码，此项不进行校验，多选请用英文（,）隔开。", "BgTaskDecomposePlugin_Tips_7", "epm-eb-formplugin");
        return tips;
    }

    private static String getHeadEntryNumber() {
        return ResManager.loadKDString("*组织编码", "TaskDecomposeImport_0", "epm-eb-formplugin");
    }

    private static String getHeadEntryName() {
        return ResManager.loadKDString("组织名称", "TaskDecomposeImport_1", "epm-eb-formplugin");
    }

    private static String getHeadExecuteNumber() {
        return ResManager.loadKDString("*执行人工号", "TaskDecomposeImport_5", "epm-eb-formplugin");
    }

    private static String getHeadExecuteName() {
        return ResManager.loadKDString("执行人名称", "TaskDecomposeImport_6", "epm-eb-formplugin");
    }

    private static String getHeadSuperNumber() {
        return ResManager.loadKDString("监督人工号", "TaskDecomposeImport_7", "epm-eb-formplugin");
    }

    private static String getHeadSuperName() {
        return ResManager.loadKDString("监督人名称", "TaskDecomposeImport_8", "epm-eb-formplugin");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the two buttons registered in registerListener lead to an action; any other key
        // does nothing.
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            importData();
        } else if ("btndownload".equals(key)) {
            getTemplateData();
        }
    }

    private Map<String, String> getEntitys() {
        // The model id is read with Convert.toLong here, while getSelModel returns null unless the
        // parameter is already a Long.
        Long modelId = Convert.toLong(getView().getFormShowParameter().getCustomParam("model"));
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        Map<String, String> map = new HashMap<>(16);
        // entityView must already be set by importData, otherwise the filter uses null.
        qfBuilder.add("view", "=", entityView);
        String memberKey = "eb_viewmember";
        String selectFields = "memberid as id,number,longnumber ";
        DynamicObjectCollection query = QueryServiceHelper.query(memberKey, selectFields, qfBuilder.toArray(), "level,dseq");
        if (query != null) {
            for (DynamicObject object : query) {
                // Results come back ordered by level then dseq. If a number repeats, the later
                // row's long number overwrites the earlier one.
                map.put(object.getString("number"), object.getString("longnumber"));
            }
        }
        return map;
    }

    private boolean isBaseView(Long viewId) {
        // Treats id 0 as the base view. It also returns true when the view row is not found, and
        // otherwise returns true only when the view's source is non-zero.
        if (viewId == 0L)
            return true;
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "source", new QFilter[]{new QFilter("id", "=", viewId)});
        if (view == null)
            return true;
        return view.getLong("source") != 0;
    }


    private void importData() {
        try {
            // The custom parameter is cast to Long, and the following comparison unboxes it.
            Long taskDecomposeId = (Long) getView().getFormShowParameter().getCustomParam("taskDecomposeId");
            if (taskDecomposeId == 0) {
                throw new KDBizException(ResManager.loadKDString("待分解任务不能为空，请联系管理员。", "TaskDecomposeImport_9", "epm-eb-formplugin"));
            }
            taskDecompose = BusinessDataServiceHelper.loadSingle(taskDecomposeId, "eb_taskdecompose_entity");
            // The org view and entity map must be loaded in this order, because getEntitys filters
            // on entityView.
            entityView = taskDecompose.getLong("orgview.id");
            entityMap = getEntitys();
            decomposeEntitySet = getDecomposeEntitySet(taskDecompose);
            existDecomposeRecordMap = getExistDecomposeRecordMap();

            // getImportStreams already throws when no file is uploaded. checkTemplate then checks
            // the same list, and an empty return means the check passed.
            List<InputStream> importStreams = getImportStreams();
            String message = checkTemplate(importStreams);
            returnExceptionMessage(message);

            List<XSSFWorkbook> uploadBooks = getXSSFWorkbooks(importStreams);
            message = checkFileFormat(uploadBooks);
            returnExceptionMessage(message);

            // Each workbook goes through grouping, user lookup, validation and saving against
            // sheet 0. The outcome depends on errorMap and insertFlag as they stand after that
            // pass.
            for (XSSFWorkbook uploadBook : uploadBooks) {
                Map<String, List<Row>> stringListMap = resolveSheet(uploadBook);
                Map<String, Long> userMap = getUserInfoMap(stringListMap);
                List<Row> rows = validRow(stringListMap, userMap);
                saveDynamic(rows, userMap);
                boolean errorFlag = errorMap.size() > 0;
                if (!errorFlag) {
                    noErrorInfo(insertFlag);
                } else {
                    errInfoDeal(uploadBook, insertFlag);
                }
                this.getView().close();
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    public void errInfoDeal(XSSFWorkbook uploadBook, boolean insertFlag) throws IOException {
        // insertFlag true here means some rows were saved while others failed. The page cache
        // records "true" or "false" under insertFlag for this outcome.
        if (insertFlag) {
            this.getView().returnDataToParent(ResManager.loadKDString("部分导入成功。已下载错误文件。", "TaskDecomposeImport_12", "epm-eb-formplugin"));
            this.getPageCache().put("insertFlag", "true");
        } else {
            this.getView().returnDataToParent(ResManager.loadKDString("导入失败。已下载错误文件。", "TaskDecomposeImport_13", "epm-eb-formplugin"));
            this.getPageCache().put("insertFlag", "false");
        }
        XSSFWorkbook errorSheets = fillErrorMsg(uploadBook, errorMap);
        downloadErrorFile(xssToInputSteam(errorSheets));
    }

    public void noErrorInfo(boolean insertFlag) {
        if (insertFlag) {
            this.getView().returnDataToParent(ResManager.loadKDString("导入成功。", "TaskDecomposeImport_10", "epm-eb-formplugin"));
        } else {
            this.getView().returnDataToParent(ResManager.loadKDString("没有需要导入的数据。", "TaskDecomposeImport_11", "epm-eb-formplugin"));
        }
    }

    private Map<String, DynamicObject> getExistDecomposeRecordMap() {
        // Loads only children of this parent within the same task, together with the fields that
        // saveDynamic and validation read or overwrite.
        DynamicObject[] decomposeRecordObjects = BusinessDataServiceHelper.load("eb_taskdecompose_entity", "executors,supervisors,modifier,modifydate,status,org", new QFilter("task", "=", taskDecompose.get("task.id"))
                .and("parentdecompose", "=", taskDecompose.get("id")).toArray());
        // Collectors.toMap throws IllegalStateException if two children share an org number, and
        // importData reports that as a business exception.
        return Arrays.stream(decomposeRecordObjects).collect(Collectors.toMap(e -> e.getString("org.number"), e -> e));
    }

    private void downloadErrorFile(InputStream inputStream) {
        String fileName = ResManager.loadKDString("任务分解导入报错信息.xlsx", "TaskDecomposeImport_14", "epm-eb-formplugin");
        // The error workbook is stored in the temp-file cache and gets a URL. The client is told
        // to download it only if a URL comes back.
        final String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);
        if (StringUtils.isNotEmpty(url)) {
            final IClientViewProxy clientView = getView().getService(IClientViewProxy.class);
            clientView.addAction("download", url);
        }
        // The stream is closed after the cache has read it, and a close failure is raised as a
        // system error.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        }
    }

    private XSSFWorkbook fillErrorMsg(XSSFWorkbook sheets, Map<Integer, Set<String>> errorMap) {
        return doFillErrorMsgInBook(sheets, errorMap);
    }

    private XSSFWorkbook doFillErrorMsgInBook(XSSFWorkbook sheets, Map<Integer, Set<String>> errorMap) {
        XSSFSheet sheetAt = sheets.getSheetAt(0);
        // Column 6 is the first column after the six template columns, so error text never
        // overwrites user data. The heading goes into header row 2.
        int index = 6;
        XSSFRow errorRow = sheetAt.getRow(2);
        XSSFCell errorCell = errorRow.createCell(index);
        errorCell.setCellValue(ResManager.loadKDString("错误详情", "TaskDecomposeImport_18", "epm-eb-formplugin"));
        POIUtils.setCellStyleOfRed(errorCell);
        for (Map.Entry<Integer, Set<String>> entry : errorMap.entrySet()) {
            // Keys are the same 0-based row numbers that putErrorMsg took from row.getRowNum(), so
            // each message lands on the row it describes. Multiple messages are joined with ";",
            // in HashSet order.
            XSSFRow row = sheetAt.getRow(entry.getKey());
            XSSFCell cell = row.createCell(index);
            cell.setCellValue(StringUtils.join(entry.getValue(), ";"));
            POIUtils.setCellStyleOfRed(cell);
        }
        return sheets;
    }

    private InputStream xssToInputSteam(XSSFWorkbook sheets) throws IOException {
        // Writes the whole workbook into memory so that it can be handed to the temp-file cache as
        // a stream.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        sheets.write(bos);
        byte[] bytes = bos.toByteArray();
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {

    }

    /**
     * Every row given here has passed doValidRowData, so its org number is in the view and every
     * executor and supervisor token is a key of userMap. New records are collected apart from
     * updates so that the two can be saved in separate batches.
     */
    private void saveDynamic(List<Row> rows, Map<String, Long> userMap) {
        Long userId = getUserId();
        Date date = new Date();
        Long modelId = getSelModel();
        long orgView = taskDecompose.getLong("orgview.id");
        Long taskId = taskDecompose.getLong("task.id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());

        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        DynamicObjectCollection updateDynamicObjects = new DynamicObjectCollection();
        Map<Long, Set<Long>> orgSupervisorMap = new HashMap<>(16);
        for (Row row : rows) {
            String entityNumber = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row, 0));
            // Resolves the org id from the Entity dimension of the model for the parent's org
            // view. checkEntity has already confirmed the number is a member of that view.
            Long orgId = dimension.getMember(orgView, entityNumber).getId();
            DynamicObject dynamicObject = existDecomposeRecordMap.get(entityNumber);
            boolean isDecomposed = false;
            // An existing child record is updated in place. Its status decides whether executors
            // may be rewritten.
            if (dynamicObject != null) {
                updateDynamicObjects.add(dynamicObject);
                if (TaskDecomposeStatus.DECOMPOSED.getValue().equals(dynamicObject.getString("status"))) {
                    isDecomposed = true;
                }
            } else {
                // A new child record starts with status "0", is linked to the parent through
                // parentdecompose, and has the current user as manager.
                dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_taskdecompose_entity");
                dynamicObjects.add(dynamicObject);
                dynamicObject.set("org", orgId);
                dynamicObject.set("orgview", orgView);
                dynamicObject.set("status", "0");
                dynamicObject.set("task", taskDecompose.get("task"));
                dynamicObject.set("manager", userId);
                dynamicObject.set("parentdecompose", taskDecompose.getLong("id"));
                dynamicObject.set("model", modelId);
            }

            // An already decomposed record keeps its executors. Validation has already made sure
            // the file lists the same set for it.
            if (!isDecomposed) {
                DynamicObjectCollection dcs = dynamicObject.getDynamicObjectCollection("executors");
                dcs.clear();
                String executorStr = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row, 2));
                // Splits on commas without trimming, which matches how doValidRowData and
                // getUserInfoMap split the same cell, so every token is found in userMap.
                String[] split = executorStr.split(",");
                for (String s : split) {
                    dcs.addNew().set("fbasedataid_id", userMap.get(s));
                }
            }
            DynamicObjectCollection supervisorObjs = dynamicObject.getDynamicObjectCollection("supervisors");
            supervisorObjs.clear();
            String supervisorStr = fileImportUtils.getCellStringValue(fileImportUtils.getCell(row, 4));
            // Creating the entry before reading supervisors means an org whose supervisor cell is
            // now empty still sends an empty set. For example, an existing {s1} changed to blank
            // yields orgId -> {}, so the process update removes s1.
            if (updateSupervisorDecomposeOrgNums.contains(entityNumber)) {
                orgSupervisorMap.computeIfAbsent(orgId, e -> new HashSet<>(16));
            }
            if (StringUtils.isNotEmpty(supervisorStr)) {
                String[] strings = supervisorStr.split(",");
                for (String s : strings) {
                    supervisorObjs.addNew().set("fbasedataid_id", userMap.get(s));
                    if (updateSupervisorDecomposeOrgNums.contains(entityNumber)) {
                        orgSupervisorMap.computeIfAbsent(orgId, e -> new HashSet<>(16)).add(userMap.get(s));
                    }
                }
            }
            dynamicObject.set("modifier", userId);
            dynamicObject.set("modifydate", date);
            // Set for every row processed, whether it was inserted or updated.
            insertFlag = true;
        }
        // New records are saved first. Updates are saved and the process supervisors refreshed
        // only when at least one existing record was touched, because orgSupervisorMap only ever
        // holds orgs that came from existing decomposed records.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        if (!updateDynamicObjects.isEmpty()) {
            SaveServiceHelper.save(updateDynamicObjects.toArray(new DynamicObject[0]));
            //部分是新增的，updateDynamicObjects只是修改的数据。
            updateTaskProcessSupervisors(taskId, orgSupervisorMap);
        }
    }

    private void updateTaskProcessSupervisors(Long taskId, Map<Long, Set<Long>> orgSupervisorMap) {
        // The parent's own org may appear in the file, since checkEntity accepts a long number
        // that is a prefix match of itself. That org is handled by its own service call with flags
        // false and true, then removed so the batch call does not process it again.
        Long toDecomposeOrgId = taskDecompose.getLong("org.id");
        if (orgSupervisorMap.containsKey(toDecomposeOrgId)) {
            decomposeService.updateProcessRelUserOfLeafDeSelf(taskId, toDecomposeOrgId, false, true);
            orgSupervisorMap.remove(toDecomposeOrgId);
        }
        if (orgSupervisorMap.size() > 0) {
            decomposeService.updateTaskProcessSupervisors(Sets.newHashSet(taskId), orgSupervisorMap);
        }
    }


    private List<Row> validRow(Map<String, List<Row>> stringListMap, Map<String, Long> userMap) {
        // Groups are visited in the order their org numbers first appeared in the sheet. At most
        // one row per org can be returned.
        List<Row> needSaveRows = new ArrayList<>(10);
        //每次校验
        for (Map.Entry<String, List<Row>> stringListEntry : stringListMap.entrySet()) {
            //每组数据
            List<Row> value = stringListEntry.getValue();
            String key = stringListEntry.getKey();
            // For example, if org A01 is on sheet rows 4 and 7, both rows get the duplicate
            // message and nothing is saved for A01, not even one of the two rows.
            if (value.size() >= 2) {
                for (Row xssfRow : value) {
                    putErrorMsg(errorMap, xssfRow, ResManager.loadResFormat("组织%1存在多行重复，如需多个执行人或监督人，请在同一行添加。", "TaskDecomposeImport_28", "epm-eb-formplugin", key));
                }
                continue;
            }
            // An org already decomposed under another parent of the same task is rejected for
            // every row in its group.
            if (decomposeEntitySet.contains(key)) {
                for (Row xssfRow : value) {
                    putErrorMsg(errorMap, xssfRow, ResManager.loadResFormat("组织%1已被选择，不可重复分解", "TaskDecomposeImport_29", "epm-eb-formplugin", key));
                }
                continue;
            }
            boolean validPass = doValidRowData(value.get(0), userMap);
            if (validPass) {
                needSaveRows.add(value.get(0));
            }
        }
        return needSaveRows;
    }

    /**
     * Checks run in this order: executors, supervisors, org, then executor equality for decomposed
     * records. Each failing check writes one message and returns false at once, so a row shows
     * only its first problem from this stage. Supervisor differences never fail a row; they only
     * mark the org for a process update.
     */
    private boolean doValidRowData(Row row, Map<String, Long> userMap) {
        Cell entityCell = fileImportUtils.getCell(row, 0);
        Cell executorCell = fileImportUtils.getCell(row, 2);
        Cell supervisorCell = fileImportUtils.getCell(row, 4);
        String entity = fileImportUtils.getCellStringValue(entityCell);
        String executorStr = fileImportUtils.getCellStringValue(executorCell);
        String supervisorStr = fileImportUtils.getCellStringValue(supervisorCell);
        Set<String> updateExecutors = new HashSet<>(16);
        // Collecting the tokens into a set makes "u1,u1" count as one executor when compared with
        // the stored executors.
        String[] split = executorStr.split(",");
        for (String s : split) {
            if (checkUser(row, userMap, s)) {
                return false;
            }
            updateExecutors.add(s);
        }
        Set<String> updateSupervisorNums = new HashSet<>(16);
        if (StringUtils.isNotEmpty(supervisorStr)) {
            String[] strings = supervisorStr.split(",");
            for (String string : strings) {
                if (checkUser(row, userMap, string)) {
                    return false;
                }
                updateSupervisorNums.add(string);
            }
        }

        String orgNumber = taskDecompose.getString("org.number");
        // The parent's long number comes from entityMap by the parent's own org number. If that is
        // missing, startsWith in checkEntity gets null and throws, and importData reports the
        // exception.
        if (checkEntity(row, entity, entityMap.get(entity), entityMap.get(orgNumber))) {
            return false;
        }
        //已分解的禁止修改
        DynamicObject object = existDecomposeRecordMap.get(entity);
        if (object != null && TaskDecomposeStatus.DECOMPOSED.getValue().equals(object.getString("status"))) {
            // Compares executor user numbers rather than ids, because the file holds numbers.
            Set<Object> executorNums = object.getDynamicObjectCollection("executors").stream().map(e -> e.get("fbasedataid.number")).collect(Collectors.toSet());
            if (checkExecutor(row, updateExecutors, executorNums)) {
                return false;
            }
            Set<Object> supervisorNums = object.getDynamicObjectCollection("supervisors").stream().map(e -> e.get("fbasedataid.number")).collect(Collectors.toSet());
            checkSupervisor(entity, supervisorNums, updateSupervisorNums);
        }
        return true;
    }

    public void checkSupervisor(String entity, Set<Object> supervisorNums, Set<String> updateSupervisorNums) {
        // Set equality is tested by size plus containsAll. For example, stored {s1,s2} against
        // file {s2,s1} is equal and adds nothing, while stored {s1} against an empty cell differs
        // in size and marks the org.
        if (supervisorNums.size() != updateSupervisorNums.size() || !supervisorNums.containsAll(updateSupervisorNums)) {
            updateSupervisorDecomposeOrgNums.add(entity);
        }
    }

    public boolean checkExecutor(Row row, Set<String> updateExecutors, Set<Object> executorNums) {
        // Returns false when the sets are equal. For example, stored {u1,u2} with file "u2,u1"
        // passes, while file "u1" fails on size and the row gets an error.
        if (executorNums.size() == updateExecutors.size() && executorNums.containsAll(updateExecutors)) {
            return false;
        }
        putErrorMsg(errorMap, row, ResManager.loadKDString("已分解的任务不允许修改执行人。", "TaskDecomposeImport_30", "epm-eb-formplugin"));
        return true;
    }

    /**
     * Returns true when the row is invalid. An empty long number means the org is not a member of
     * the parent's view. Otherwise the org passes only if its long number begins with the parent's
     * long number, which includes the parent itself.
     */
    public boolean checkEntity(Row row, String entity, String longNumber, String desLongOrgNumber) {
        if (StringUtils.isEmpty(longNumber)) {
            putErrorMsg(errorMap, row, ResManager.loadResFormat("组织%1不存在或不在视图范围内", "TaskDecomposeImport_25", "epm-eb-formplugin", entity));
            return true;
        }
        if (!longNumber.startsWith(desLongOrgNumber)) {
            putErrorMsg(errorMap, row, ResManager.loadResFormat("组织%1不是所选待分解任务组织的下级", "TaskDecomposeImport_26", "epm-eb-formplugin", entity));
            return true;
        }
        return false;
    }

    /**
     * Returns true when the user number is absent from userMap, meaning the row has an error, and
     * records the message for that row.
     */
    public boolean checkUser(Row row, Map<String, Long> userMap, String s) {
        if (!userMap.containsKey(s)) {
            putErrorMsg(errorMap, row, ResManager.loadResFormat("用户%1不存在", "TaskDecomposeImport_27", "epm-eb-formplugin", s));
            return true;
        }
        return false;
    }

    private Map<String, List<Row>> resolveSheet(XSSFWorkbook uploadBook) {
        Sheet uploadBookSheet = uploadBook.getSheetAt(0);
        Map<String, List<Row>> stringListMap = new LinkedHashMap<>(16);
        //对应到实际需要的数据行和列
        int realCount = fileImportUtils.getRealCount(uploadBookSheet, TaskDecomposeImport.rowIndex - 1, 5);
        //循环读取excel行数据
        for (int i = TaskDecomposeImport.rowIndex; i <= realCount; i++) {
            Row uploadRow = fileImportUtils.getRow(uploadBookSheet, i);
            Cell entityCell = fileImportUtils.getCell(uploadRow, 0);
            Cell executorCell = fileImportUtils.getCell(uploadRow, 2);
            String entityCellString = fileImportUtils.getCellStringValue(entityCell);
            String executorCellStr = fileImportUtils.getCellStringValue(executorCell);
            // A row with no org number or no executor is flagged here and left out of the
            // grouping, so no later stage sees it. Only the first missing field is reported.
            if (StringUtils.isEmpty(entityCellString)) {
                String errorMsg = ResManager.loadKDString("组织编码为空", "TaskDecomposeImport_17", "epm-eb-formplugin");
                putErrorMsg(errorMap, uploadRow, errorMsg);
            } else if (StringUtils.isEmpty(executorCellStr)) {
                String errorMsg = ResManager.loadKDString("执行人编码为空。", "TaskDecomposeImport_16", "epm-eb-formplugin");
                putErrorMsg(errorMap, uploadRow, errorMsg);
            } else {
                // Rows with the same org number, compared exactly without trimming, collect in one
                // list so that validRow can detect duplicates.
                List<Row> rows = stringListMap.get(entityCellString);
                if (CollectionUtils.isEmpty(rows)) {
                    rows = new ArrayList<>(10);
                }
                rows.add(uploadRow);
                stringListMap.put(entityCellString, rows);
            }
        }
        return stringListMap;
    }

    public Long getSelModel() {
        Object obj = getView().getFormShowParameter().getCustomParam("model");
        // Returns null when the parameter is stored as any type other than Long, and the query
        // filters built from it then carry null.
        if (obj instanceof Long) {
            return (Long) obj;
        }
        return null;
    }

    protected void getTemplateData() {
        // Builds the template from the cached ImportEntity using the same headings that
        // checkFileFormat expects on upload.
        FileImportUtils fileImportUtils = FileImportUtils.getInstance(getTemplateInfo());
        String url = fileImportUtils.saveFileAsUrl(fileImportUtils.createImportTemplate(),
                ResManager.loadKDString("任务分解导出模板", "TaskDecomposeImport_19", "epm-eb-formplugin"));
        if (StringUtils.isNotEmpty(url)) {
            final IClientViewProxy clientView = getView().getService(IClientViewProxy.class);
            clientView.addAction("download", url);
        }
    }

    private static final String CACHE_TEMPLATEDATA = "cache_templatedata";

    private ImportEntity getTemplateInfo() {
        // The template description is cached in the page cache as Base64-serialized data. Repeated
        // downloads on the same page then reuse it instead of rebuilding it.
        String cache = getPageCache().get(CACHE_TEMPLATEDATA);
        if (cache != null) {
            return SerializationUtils.deSerializeFromBase64(cache);
        }
        ImportEntity importEntity = prepareTemplateData();
        getPageCache().put(CACHE_TEMPLATEDATA, SerializationUtils.serializeToBase64(importEntity));
        return importEntity;
    }

    /**
     * 准备模板信息
     *
     * @return ImportEntity
     */
    private ImportEntity prepareTemplateData() {
        // Header keys "0" to "5" match the column indexes read back during import.
        ImportEntity importData = new ImportEntity();
        Map<String, Header> headerMap = new LinkedHashMap<>(16);
        String[] headers = TaskDecomposeImport.getHeadInfo();
        String[] tips = getTipsInfo();
        headerMap.put("0", new Header(headers[0], tips[0]));
        headerMap.put("1", new Header(headers[1], tips[1]));
        headerMap.put("2", new Header(headers[2], tips[2]));
        headerMap.put("3", new Header(headers[3], tips[3]));
        headerMap.put("4", new Header(headers[4], tips[4]));
        headerMap.put("5", new Header(headers[5], tips[5]));
        importData.setSheetHeaderMap(headerMap);
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。", "TaskDispatchImportPlugin_24", "epm-eb-formplugin"));
        importData.setSheetTitle(ResManager.loadKDString("任务分解", "BgTaskDecomposePlugin_17", "epm-eb-formplugin"));
        return importData;
    }


    private String checkFileFormat(List<XSSFWorkbook> uploadBooks) {
        try {
            for (XSSFWorkbook uploadBook : uploadBooks) {
                XSSFSheet uploadSheet = uploadBook.getSheetAt(0);
                //校验标题
                XSSFRow row3 = uploadSheet.getRow(TaskDecomposeImport.rowIndex - 1);
                if (row3 == null) {
                    return ResManager.loadKDString("上传的文件中缺少表头信息，请下载正确的格式模板。", "TaskDecomposeImport_20", "epm-eb-formplugin");
                }
                String[] headerInfo = TaskDecomposeImport.getHeadInfo();
                for (int i = 0; i < headerInfo.length; i++) {
                    if (!row3.getCell(i).getStringCellValue().trim().equals(headerInfo[i])) {
                        return ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemberUploadPlugin_21", "epm-eb-formplugin");
                    }
                }
            }
        } catch (Exception e) {
            return ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemberUploadPlugin_21", "epm-eb-formplugin");
        }
        // An empty string means every workbook passed, and returnExceptionMessage treats it as no
        // error.
        return "";
    }

    /**
     * 判断是否选取了模版
     */
    private String checkTemplate(List<InputStream> inportStreams) {
        if (inportStreams.size() == 0) {
            return ResManager.loadKDString("请上传要导入的数据文件。", "TaskDecomposeImport_21", "epm-eb-formplugin");
        }
        return "";
    }

    /**
     * Turns a non-empty check message into a business exception, which stops importData before any
     * rows are read.
     */
    private void returnExceptionMessage(String message) {
        if (StringUtils.isNotEmpty(message)) {
            throw new KDBizException(message);
        }
    }


    private List<XSSFWorkbook> getXSSFWorkbooks(List<InputStream> inputStreams) {
        List<XSSFWorkbook> xssFWorkbooks = new ArrayList<>();
        try {
            for (InputStream inportStream : inputStreams) {
                // A stream that is not a valid xlsx file aborts the whole import with the format
                // message, so no workbook is processed.
                XSSFWorkbook xssFWorkbook = new XSSFWorkbook(inportStream);
                xssFWorkbooks.add(xssFWorkbook);
            }
            return xssFWorkbooks;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemberUploadPlugin_21", "epm-eb-formplugin"));
        }
    }


    private List<InputStream> getImportStreams() {
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                .getTempFileCache();
        String file_url = this.getPageCache().get("file_url");
        List<InputStream> inputStreams = new ArrayList<>(16);
        if (file_url != null) {
            // The cached URLs are parsed one by one. Each temp file is located by the configKey
            // and id query parameters found in its URL.
            final List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            try {
                for (String url : urls) {
                    String[] reqParams = new URL(url).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(4);
                    for (String param : reqParams) {
                        // Each query parameter is split on "=", and the text before and after the
                        // first "=" become its key and value.
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    inputStreams.add(inputStream);
                }

            } catch (MalformedURLException e) {
                throw new KDBizException(ResManager.loadKDString("上传文件解析失败。", "TaskDecomposeImport_22", "epm-eb-formplugin"));
            }
        }
        // Finding no stream is an error here whether the cache entry was absent or held no usable
        // URLs.
        if (inputStreams.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "TaskDecomposeImport_23", "epm-eb-formplugin"));
        }
        return inputStreams;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok",
                "btndownload");
        // This plugin listens to its own attachment panel, so uploads and removals keep the cached
        // URL list in sync.
        AttachmentPanel attach = getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"new"});
        getModel().setValue("radiogroupfield", "3");
        Map<String, Object> dataMap = new HashMap<>(16);
        // maxatmcount is set to 1 in the attachment panel's metadata.
        dataMap.put("maxatmcount", 1);
        getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Removes the URLs of deleted attachments from the cached list so that getImportStreams no
        // longer reads those files.
        String file_url = this.getPageCache().get("file_url");
        if (file_url != null) {
            final List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            Object[] objects = evt.getUrls();
            for (Object object : objects) {
                String url = (String) ((Map) object).get("url");
                urls.remove(url);
            }
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // Adds each uploaded file's URL to the cached JSON list, creating the list on the first
        // upload.
        String file_url = this.getPageCache().get("file_url");
        List<String> urls;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));

        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    public Set<String> getDecomposeEntitySet(DynamicObject taskDecompose) {
        Long modelId = getSelModel();
        Long taskId = taskDecompose.getLong("task.id");
        String orgNumber = taskDecompose.getString("org.number");
        Long toDecomposeId = taskDecompose.getLong("id");
        QFilter modelFilter = new QFilter("model", "=",
                modelId);
        QFilter taskFilter = new QFilter("task", "=",
                taskId);
        // Loads every decomposition record of this model and task, and keeps their org numbers.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdecompose_entity",
                "org.number,parentdecompose",
                new QFilter[]{modelFilter, taskFilter});
        Set<String> numberSet = new HashSet<>(16);
        query.forEach(dynamicObject -> {
            // Children of this parent are skipped because the import may update them. The parent's
            // own org is removed afterwards, since the parent record is not its own child and
            // would otherwise block that org.
            if (!IDUtils.equals(dynamicObject.getLong("parentdecompose"), toDecomposeId)) {
                numberSet.add(dynamicObject.getString("org.number"));
            }
        });
        numberSet.remove(orgNumber);
        return numberSet;
    }

    private Map<String, Long> getUserInfoMap(Map<String, List<Row>> rowInfo) {
        Set<String> userNumSet = new HashSet<>();
        // Only the first row of each group is read. Groups with duplicate rows are rejected in
        // validRow anyway.
        for (List<Row> rows : rowInfo.values()) {
            if (rows == null || rows.size() <= 0) {
                continue;
            }
            Row row = rows.get(0);
            Cell executorCell = fileImportUtils.getCell(row, 2);
            String executorStr = fileImportUtils.getCellStringValue(executorCell);
            if (StringUtils.isNotEmpty(executorStr)) {
                String[] executors = executorStr.split(",");
                userNumSet.addAll(Arrays.asList(executors));
            }

            Cell supervisorCell = fileImportUtils.getCell(row, 4);
            String supervisorStr = fileImportUtils.getCellStringValue(supervisorCell);
            if (StringUtils.isNotEmpty(supervisorStr)) {
                String[] supervisors = supervisorStr.split(",");
                userNumSet.addAll(Arrays.asList(supervisors));
            }
        }
        // One query resolves all collected user numbers to ids. Numbers with no matching bos_user
        // row are missing from the map, which checkUser reports as "user does not exist".
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryUser", "bos_user", "number,id", new QFilter("number", "in", userNumSet).toArray(), null);
        Map<String, Long> userMap = new HashMap<>(16);
        while (dataSet.hasNext()) {
            kd.bos.algo.Row next = dataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            if (StringUtils.isNotEmpty(number)) {
                userMap.put(number, id);
            }
        }
        return userMap;
    }

    private void putErrorMsg(Map<Integer, Set<String>> errorMap, Row row, String errorMsg) {
        // Keys by the row's 0-based number, the same index doFillErrorMsgInBook later uses with
        // getRow. Repeating the same message for one row is stored only once.
        Set<String> strings = errorMap.get(row.getRowNum());
        if (CollectionUtils.isEmpty(strings)) {
            strings = new HashSet<>(10);
        }
        strings.add(errorMsg);
        errorMap.put(row.getRowNum(), strings);
    }


}
