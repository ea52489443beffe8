/*
 * Drives a member-permission import from the list page, through an upload form and a background
 * job, and back. openImportPage serializes a context built by the subclass's buildAndCheckContext
 * and opens the subclass's import form modally. That form later calls execute with the uploaded
 * files. execute reads the context back, sorts the files into .xlsx and .zip, and validates every
 * zip before extracting any entry into the temp file cache. It then hands the context, with all
 * workbook URLs, to a consumer; by default that is a real-time job running getTaskClassName. When
 * the job form closes, closedCallBack unpacks the result, notifies the user and writes an
 * operation log.
 */
package kd.epm.eb.business.memberperm.handler;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.billimpexp.ExcelCell;
import kd.epm.eb.business.billimpexp.Table;
import kd.epm.eb.business.memberperm.args.PermOpResult;
import kd.epm.eb.business.memberperm.context.PermImportContext;
import kd.epm.eb.business.memberperm.context.PermOpContext;
import kd.epm.eb.business.memberperm.util.PermImpExpUtil;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.permission.enums.PermOpStatus;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * 导入成员权限
 */
public class PermImportHandler extends PermOpHandler {
    /**
     * 下载模板
     *
     * @param formView  视图
     */

    public void downImpTemplate(IFormView formView) {
        // The context is built from the parent view because this is called from the import page,
        // and the parent holds what the subclass context needs; a failed check throws before any
        // workbook is produced.
        PermOpContext opContext = buildAndCheckContext(formView.getParentView());

        List<List<ExcelCell>> headData = PermImpExpUtil.getHeadData(opContext);

        Table tableInfo = opContext.getTableInfo();
        // The workbook is named after the operation type and uses the header rows from getHeadData
        // and the columns of the context's table; the returned value is used as the download URL.
        String tempUrl = (String) ImportAndExportUtil.exportList2WorkBook(
                ResManager.loadKDString("%s模板", "PermImportHandler_9", "epm-eb-business", opContext.getOpType().getName()), null,
                headData, tableInfo.getColumns()
                        .values(), true);
        formView.download(tempUrl);
    }

    /**
     * Subclasses return the task class that the background job runs; for example,
     * TempPermImportHandler returns TempPermImportTask.
     */
    protected String getTaskClassName() {
        return null;
    }

    /**
     * 打开单据导入成员权限页面
     * @param formView 视图
     * @param formPlugin 当前插件
     */
    public void openImportPage(IFormView formView, IFormPlugin formPlugin) {
        PermOpContext permImportContext = buildAndCheckContext(formView);

        // The id of the opening page travels inside the serialized context.
        permImportContext.setSourceViewId(formView.getPageId());

        Map<String, Object> openParameter = new HashMap<>(4);
        openParameter.put("formId", getImportForm());
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        // execute reads this "context" parameter back from the import form and throws a parse
        // error if it is empty; "handlerClass" passes the concrete subclass name along to the
        // form.
        showParameter.setCustomParam("context", PermImpExpUtil.serializeContext(permImportContext));
        showParameter.setCustomParam("handlerClass", getClass().getName());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(permImportContext.getOpType().getName());
        // Closing the import form reports to the calling plugin under action IMPORTPERM, which is
        // separate from the PERMIMPORT action this handler matches for the job form.
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "IMPORTPERM"));
        formView.showForm(showParameter);
    }

    /**
     * 单据导入页面的回调
     *
     * @param formView 视图
     * @param urlList  文件列表，number为上传文件的url，name为文件名
     */
    public void execute(IFormView formView, List<SimpleObject> urlList) {
        // The default consumer starts a real-time job that cannot be stopped or sent to the
        // background, passing it the serialized context and this page's id.
        execute(formView, urlList, context -> {
            RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();

            realTimeJobBuilder.setCanStop(false)
                    .setShowClose(true)
                    .setCanBackground(false)
                    .setJobTitle(context.getOpType().getName())
                    .setTaskClassName(getTaskClassName())
                    .addCustomParams("context", PermImpExpUtil.serializeContext(context))
                    .addCustomParams("viewId", formView.getPageId())
                    .showForm(formView,
                            new CloseCallBack(getClass().getName(), "PERMIMPORT"));
        });
    }

    /**
     * 执行导入操作
     *
     * @param formView        视图
     * @param urlList         文件列表
     * @param contextConsumer 上下文消费
     */
    public void execute(IFormView formView, List<SimpleObject> urlList, Consumer<PermImportContext> contextConsumer) {
        // The context comes from the show parameter set by openImportPage, not from
        // buildAndCheckContext, so no checks are rerun here.
        String contextStr = (String) formView.getFormShowParameter().getCustomParam("context");
        if (StringUtil.isEmptyString(contextStr)) {
            throw new KDBizException(ResManager.loadKDString("解析导入参数失败。", "PermImportHandler_1", "epm-eb-business"));
        }
        List<SimpleObject> excelFileList = new ArrayList<>(16);
        List<SimpleObject> zipFileList = new ArrayList<>(16);
        // Suffix matching is case-sensitive: a name such as "a.XLSX", or a null name, is silently
        // dropped, and only an empty result for both lists throws.
        urlList.forEach(urlObj -> {
            String name = urlObj.getName();
            if (name != null) {
                if (name.endsWith(".xlsx")) {
                    excelFileList.add(urlObj);
                } else if (name.endsWith(".zip")) {
                    zipFileList.add(urlObj);
                }
            }
        });
        if (excelFileList.isEmpty() && zipFileList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请上传文件。", "PermImportHandler_2", "epm-eb-business"));
        }
        // Every zip is scanned completely before any entry is extracted, so a bad entry or an
        // excess file count stops the import with nothing copied to the cache; as a result, each
        // zip is opened and read twice.
        checkZipFile(zipFileList, excelFileList.size());
        unzipFile(zipFileList, excelFileList);
        PermImportContext permImportContext = PermImpExpUtil.deserializeContext(contextStr);
        // The list now holds the loose workbooks followed by the extracted ones.
        permImportContext.setFileUrls(excelFileList);

        // With a null consumer the context is only prepared, and nothing is started.
        if (contextConsumer != null) {
            contextConsumer.accept(permImportContext);
        }
        log.info("start permImport");
    }

    /**
     * Appends one entry per zipped workbook to excelFileList, named after the zip entry and
     * pointing at its temp-cache URL.
     */
    private void unzipFile(List<SimpleObject> zipFileList, List<SimpleObject> excelFileList) {
        if (!zipFileList.isEmpty()) {
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory()
                    .getTempFileCache();
            for (SimpleObject zipFileObj : zipFileList) {
                readZipFileData(zipFileObj.getNumber(), (entry, zipInputStream) -> {
                    String excelFileUrl = readZipFile2Cache(zipInputStream, tempFileCache, entry.getName());
                    excelFileList.add(new SimpleObject(0L, entry.getName(), excelFileUrl));
                });
            }
        }

    }

    /**
     * Copies the current zip entry to a local file named after a timestamp, reads it back into
     * memory, deletes the file, then stores the bytes in the temp file cache under fileName. zis
     * is deliberately left open because readZipFileData keeps reading later entries from it.
     */
    private String readZipFile2Cache(ZipInputStream zis, TempFileCache tempFileCache, String fileName) {
        try {
            byte[] buffer = new byte[1024];
            String tempFile = String.valueOf(TimeServiceHelper.getTimeStamp());
            int len;
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile))) {
                // read stops at the end of the current entry, so only that entry's bytes are
                // copied.
                while ((len = zis.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            }
            byte[] content;
            try (InputStream stream = Files.newInputStream(new File(tempFile).toPath())) {
                try (ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream()) {
                    while ((len = stream.read(buffer)) > 0) {
                        byteOutStream.write(buffer, 0, len);
                    }
                    content = byteOutStream.toByteArray();
                }
            }
            Files.deleteIfExists(new File(tempFile).toPath());
            try (InputStream byteArrayInputStream = new ByteArrayInputStream(content)) {
                return tempFileCache.saveAsUrl(fileName, byteArrayInputStream, 2 * 60 * 60);
            }


        } catch (Exception e) {
            // The exception is wrapped as unchecked; readZipFileData then reports it with the
            // generic import error message.
            throw new RuntimeException(e);
        }
    }

    /**
     * Rejects any non-xlsx entry and caps the total workbook count at maxAllRowCount /
     * maxRowCount. With 100000 and 10000000 the cap is 100. With 3 loose workbooks the counter
     * starts at 3, so the 98th zipped entry brings it to 101 and throws.
     */
    private void checkZipFile(List<SimpleObject> zipFileList, int excelFileCount) {
        int maxRowCount = BgParamUtils.loadIntParam("PermImportMaxRow", 100000, 10, 500000);
        int maxAllRowCount = BgParamUtils.loadIntParam("PermImportMaxAllRow", 10000000, 10, 100000000);

        int maxExcelFileCount = maxAllRowCount / maxRowCount;

        if (!zipFileList.isEmpty()) {
            Counter counter = new Counter(excelFileCount);
            for (SimpleObject zipFileObj : zipFileList) {
                readZipFileData(zipFileObj.getNumber(), (entry, zipInputStream) -> {
                    if (entry.isDirectory() || !entry.getName()
                            .toLowerCase(Locale.ROOT)
                            .endsWith(".xlsx")) {
                        throw new KDBizException(ResManager.loadKDString("压缩文件中包含了非xlsx格式的文件。", "PermImportHandler_3", "epm-eb-business"));
                    }
                    counter.addOne();

                    if (counter.getSize() > maxExcelFileCount) {
                        throw new KDBizException(ResManager.loadKDString("解压缩后的导入文件总数超过了%s的限制。", "PermImportHandler_8", "epm-eb-business", maxExcelFileCount));
                    }
                });
            }
        }

    }

    /**
     * Streams the uploaded zip at url and calls the consumer once per non-directory entry. Each
     * entry is closed afterwards so that the next one starts cleanly.
     */
    private void readZipFileData(String url, BiConsumer<ZipEntry, ZipInputStream> zipEntryConsumer) {
        try (InputStream fileInputStream = UploadUtil.getFileInputStream(url)) {
            try (ZipInputStream zipIn = new ZipInputStream(fileInputStream)) {
                ZipEntry entry;
                while ((entry = zipIn.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        zipEntryConsumer.accept(entry, zipIn);
                    }
                    zipIn.closeEntry();
                }
            }
        } catch (Exception e) {
            // Business errors raised by the consumer, such as the checks in checkZipFile, keep
            // their own message; anything else is logged and reported as an import error that
            // includes its message.
            if (e instanceof KDBizException) {
                throw new KDBizException(e.getMessage());
            }
            log.error("permImpError", e);
            throw new KDBizException(ResManager.loadKDString("权限导入异常：%s", "PermImportHandler_4", "epm-eb-business", e.getMessage()));
        }
    }

    protected String getImportForm() {
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // getView is the view that showed the job form; its parent receives the success message
        // and the returned data.
        String actionId = closedCallBackEvent.getActionId();
        if (actionId != null && actionId.startsWith("PERMIMPORT")) {
            PermOpResult opResult = getOpResult(closedCallBackEvent);
            if (opResult != null) {
                String fileUrl = opResult.getFileUrl();
                // On success, the serialized result is returned to the parent, sendFormAction
                // pushes the queued client actions to the parent, and the import form closes.
                if (opResult.getStatus() == PermOpStatus.SUSS) {
                    closedCallBackEvent.getView()
                            .getParentView()
                            .showSuccessNotification(ResManager.loadKDString("导入成功。", "PermImportHandler_5", "epm-eb-business"));
                    closedCallBackEvent.getView()
                            .returnDataToParent(SerializationUtils.toJsonString(opResult));
                    closedCallBackEvent.getView()
                            .sendFormAction(closedCallBackEvent.getView()
                                    .getParentView());
                    closedCallBackEvent.getView()
                            .close();
                } else {
                    // On partial or total failure the form stays open, and the result file is
                    // downloaded when one exists.
                    if (fileUrl != null) {
                        closedCallBackEvent.getView()
                                .getService(IClientViewProxy.class)
                                .addAction("download", fileUrl);
                    }
                    if (opResult.getStatus() == PermOpStatus.FAILED_PART) {
                        closedCallBackEvent.getView()
                                .showTipNotification(ResManager.loadKDString("部分导入成功。", "PermImportHandler_6", "epm-eb-business"));
                    } else {
                        closedCallBackEvent.getView()
                                .showErrorNotification(ResManager.loadKDString("导入失败。", "PermImportHandler_7", "epm-eb-business"));
                    }

                }
                // An operation log is attempted for every result that could be read; addOpLog
                // itself skips FAILED.
                addOpLog(opResult, closedCallBackEvent);
            }
            // This is logged even when no result could be read.
            log.info("end permImport");
        }
    }

    /**
     * Writes an operation log for every status except FAILED. It runs buildAndCheckContext again
     * on the parent view, so the subclass checks apply once more and can throw here.
     */
    private void addOpLog(PermOpResult importResult, ClosedCallBackEvent closedCallBackEvent) {
        if (importResult.getStatus() == PermOpStatus.FAILED) {
            return;
        }
        IFormView formView = closedCallBackEvent.getView()
                .getParentView();
        PermOpContext permImportContext = buildAndCheckContext(formView);
        String entityNumber = formView.getFormShowParameter().getFormName();
        String appNumber = formView.getFormShowParameter().getAppId();
        PermOpDescription opDescription = getOpDescription(permImportContext, importResult);

        // toArray(new String[1]) on an empty list still returns a one-element array holding null.
        OperationLogUtil.log(appNumber, entityNumber, null, null,
                new MultiLangEnumBridge("导入", "DimMembPermImportPlugin_72", "epm-eb-formplugin"),
                opDescription.getDescription(),
                opDescription.getParamValList().toArray(new String[1]));
    }

    /**
     * The base version returns an empty description; subclasses set the message and add its
     * parameters in placeholder order.
     */
    protected PermOpDescription getOpDescription(PermOpContext permImportContext, PermOpResult importResult) {
        return new PermOpDescription();
    }

    /**
     * Holds the message of an operation log entry plus the values for its placeholders, in the
     * order they were added.
     */
    public static class PermOpDescription {
        private MultiLangEnumBridge description;

        private List<String> paramValList = new ArrayList<>();

        public MultiLangEnumBridge getDescription() {
            return description;
        }

        public void setDescription(MultiLangEnumBridge description) {
            this.description = description;
        }

        public List<String> getParamValList() {
            return paramValList;
        }

        public void addParamVal(String paramVal) {
            this.paramValList.add(paramVal);
        }
    }
}
