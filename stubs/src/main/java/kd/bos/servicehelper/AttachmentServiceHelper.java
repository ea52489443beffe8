// Stand-in for the host platform's attachment service: files moved from the temporary file store into the
// attachment file store, and "bos_attachment" rows in the entity store naming them.
package kd.bos.servicehelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public class AttachmentServiceHelper {

	private static final String ENTITY = "bos_attachment";

	/** Moves a temporary file (by its URL) into the attachment store; returns its path there. */
	public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name) {
		InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl);
		if (in == null) {
			throw new KDBizException("temporary file not found: " + tempUrl);
		}
		String path = "/" + appId + "/" + formId + "/" + pkId + "/" + name;
		return FileServiceFactory.getAttachmentFileService().upload(path, in);
	}

	/** Removes the attachment rows of one data entity of a form. */
	public static void remove(String formId, Object pkId) {
		EntityStore.get().delete(ENTITY, new QFilter[] {new QFilter("fBillType", "=", formId), new QFilter("fInterID", "=", pkId)});
	}

	/** Adds attachment rows for one data entity of a form, one per attachment (uid, name, url, size ...). */
	public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
		List<DynamicObject> rows = new ArrayList<>();
		for (Map<String, Object> a : attachments) {
			DynamicObject row = EntityStore.get().newObject(ENTITY);
			String name = a.get("name") == null ? null : a.get("name").toString();
			row.set("fBillType", formId);
			row.set("fInterID", pkId);
			row.set("fattachmentpanel", attachKey);
			row.set("fnumber", a.get("uid"));
			row.set("fFileId", a.get("url"));
			row.set("fAttachmentName", name);
			row.set("fExtName", name == null ? null : name.substring(name.lastIndexOf('.') + 1));
			row.set("fAttachmentSize", a.get("size"));
			row.set("fdescription", a.get("description"));
			row.set("fCreateTime", new Date());
			rows.add(row);
		}
		EntityStore.get().save(rows.toArray(new DynamicObject[0]));
	}

	/** The attachments of one data entity of a form in one attachment panel, as upload takes them. */
	public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
		List<Map<String, Object>> attachments = new ArrayList<>();
		for (DynamicObject row : EntityStore.get().load(ENTITY, new QFilter[] {new QFilter("fBillType", "=", formId),
				new QFilter("fInterID", "=", pkId), new QFilter("fattachmentpanel", "=", attachKey)})) {
			Map<String, Object> a = new java.util.HashMap<>();
			a.put("uid", row.get("fnumber"));
			a.put("name", row.get("fAttachmentName"));
			a.put("url", row.get("fFileId"));
			a.put("size", row.get("fAttachmentSize"));
			a.put("description", row.get("fdescription"));
			Object created = row.get("fCreateTime");
			a.put("lastModified", created instanceof Date ? new java.sql.Timestamp(((Date) created).getTime()) : created);
			attachments.add(a);
		}
		return attachments;
	}
}
