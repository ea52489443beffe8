/*
 * Works on the platform attachment entity bos_attachment, limited to rows whose fbilltype is
 * eb_rpa_integration and whose finterid holds the integration id as a string. It deletes the
 * attachments of several integrations, checks whether any attachment exists, and copies attachment
 * records from one integration to another. It also finds the first Excel or XML attachment and
 * returns a usable file location. copyAttachment builds the new records and hands them to save,
 * which writes them in one transaction. The lookups raise a localized KDBizException when no
 * attachment with a matching extension exists.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.CellMappingService;
import kd.epm.eb.business.rpa.RpaConstants;

import org.apache.commons.lang3.tuple.Pair;

public class RpaIntegrationAttachmentDao {
    private static final String ENTITY_NAME = "bos_attachment";
    private static final Log log = LogFactory.getLog(RpaIntegrationAttachmentDao.class);

    private static class InnerClass {
        private static final RpaIntegrationAttachmentDao instance = new RpaIntegrationAttachmentDao();
    }

    public static RpaIntegrationAttachmentDao getInstance() {
        return RpaIntegrationAttachmentDao.InnerClass.instance;
    }

    private RpaIntegrationAttachmentDao() {
    }

    public void deleteAttachment(List<Long> rpaIntegrationIds) {
        // finterid is compared as text, so each id is converted to its string form before it goes
        // into the "in" condition.
        List<String> ids = rpaIntegrationIds.stream().map(String::valueOf).collect(Collectors.toList());
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("fbilltype", "=", "eb_rpa_integration"),
                                                              new QFilter("finterid", "in", ids)});
    }

    public boolean checkAttachmentExisted(Long rpaIntegrationId) {
        QFilter qf1 = new QFilter("fbilltype", "=", "eb_rpa_integration");
        QFilter qf2 = new QFilter("finterid", "=", String.valueOf(rpaIntegrationId));
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qf1, qf2});
    }

    /**
     * Copies attachment records only: each copy reuses the source ffileid, so both integrations
     * point to the same stored file rather than a duplicate. Status, creator, modifier and
     * timestamps are reset for the copies, while number, name, extension, size and panel are
     * carried over.
     */
    public void copyAttachment(Long oldRpaIntegrationId, Long newRpaIntegrationId) {
        String selectProperties = "fbilltype, fnumber, finterid, ffileid, fattachmentname, fextname, fattachmentsize, fbillstatus,fattachmentpanel";
        QFilter qf1 = new QFilter("fbilltype", "=", "eb_rpa_integration");
        QFilter qf2 = new QFilter("finterid", "=", String.valueOf(oldRpaIntegrationId));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties, new QFilter[]{qf1, qf2});
        Long currUserId = RequestContext.get().getCurrUserId();
        // One timestamp is taken and shared by every copied record, so all copies show the same
        // create and modify time.
        Date now = TimeServiceHelper.now();
        List<DynamicObject> attachList = Arrays.stream(dynamicObjects).map(dynamicObject -> {
            DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynObj.set("fbilltype", "eb_rpa_integration");
            dynObj.set("fnumber", dynamicObject.get("fnumber"));
            dynObj.set("finterid", newRpaIntegrationId);
            dynObj.set("ffileid", dynamicObject.get("ffileid"));
            dynObj.set("fattachmentname", dynamicObject.get("fattachmentname"));
            dynObj.set("fextname", dynamicObject.get("fextname"));
            dynObj.set("fattachmentsize", dynamicObject.get("fattachmentsize"));
            dynObj.set("fbillstatus", "A");
            dynObj.set("fcreatemen", currUserId);
            dynObj.set("fcreatetime", now);
            dynObj.set("fmodifymen", currUserId);
            dynObj.set("fmodifytime", now);
            dynObj.set("fattachmentpanel", dynamicObject.get("fattachmentpanel"));
            return dynObj;
        }).collect(Collectors.toList());

        // With no source attachments, the list is empty and save is called with an empty array.
        save(attachList);
    }


    /**
     * Saves the whole batch in one transaction. On failure, it marks the transaction for rollback
     * and rethrows only the message as KDBizException, without logging.
     */
    public void save(List<DynamicObject> dynObj) {
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(dynObj.toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    public Pair<RpaConstants.FileType, String> getExcelFileUrl(Long rpaIntegrationId) {
        DynamicObjectCollection dynObj = QueryServiceHelper.query(ENTITY_NAME, "fextname, fFileId", new QFilter[]{
                                                            new QFilter("fbilltype", "=", "eb_rpa_integration"),
                                                            new QFilter("finterid", "=", String.valueOf(rpaIntegrationId))});
        // Picks the first row whose lowercased extension ends with xls or xlsx. Both checks are
        // needed, because "xlsx" does not end with "xls". When several Excel attachments exist,
        // the one chosen depends on the order of the query results.
        Optional<DynamicObject> excelFile = dynObj.stream()
                .filter(e -> e.getString("fextname").toLowerCase(Locale.ENGLISH).endsWith("xls")
                            || e.getString("fextname").toLowerCase(Locale.ENGLISH).endsWith("xlsx"))
                .findFirst();
        if (excelFile.isPresent()) {
            DynamicObject dynamicObject = excelFile.get();
            String fFileId = dynamicObject.getString("fFileId");
            String fileType = dynamicObject.getString("fextname").toLowerCase(Locale.ENGLISH);
            // The workbook type is derived from the lowercased extension, for example "xlsx", by
            // CellMappingService.
            RpaConstants.FileType workbookType = CellMappingService.getWorkbookType(fileType);
            // A file id that already ends with .xls or .xlsx, such as "a/b.xlsx", is returned as
            // it is. Any other file id is resolved to a real path through the attachment file
            // service.
            if (!fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xls") && !fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                return Pair.of(workbookType, FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fFileId));
            }
            return Pair.of(workbookType, fFileId);
        }
        // Thrown when no attachment of the integration has an Excel extension.
        throw new KDBizException(ResManager.loadKDString("方案无xls或xlsx附件，请上传附件后再进行操作。", "RpaIntegrationAttachmentDao_0", "epm-eb-business", new Object[0]));
    }

    public String getXmlFileUrl(Long rpaIntegrationId) {
        DynamicObjectCollection dynObj = QueryServiceHelper.query(ENTITY_NAME, "fextname, fFileId", new QFilter[]{
                                                            new QFilter("fbilltype", "=", "eb_rpa_integration"),
                                                            new QFilter("finterid", "=", String.valueOf(rpaIntegrationId))});
        // Same selection as for Excel: the first row whose lowercased extension ends with xml
        // wins.
        Optional<DynamicObject> xmlFile = dynObj.stream()
                .filter(e -> e.getString("fextname").toLowerCase(Locale.ENGLISH).endsWith("xml"))
                .findFirst();
        if (xmlFile.isPresent()) {
            DynamicObject dynamicObject = xmlFile.get();
            String fFileId = dynamicObject.getString("fFileId");
            // A file id without a .xml ending is resolved through the attachment file service; one
            // with that ending is returned unchanged.
            if (!fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
                return FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fFileId);
            }
            return fFileId;
        }
        // Thrown when no attachment of the integration has an xml extension.
        throw new KDBizException(ResManager.loadKDString("方案无xml附件，请上传附件后再进行操作。", "RpaIntegrationAttachmentDao_1", "epm-eb-business", new Object[0]));
    }
}
