package kd.epm.eb.common.utils;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 上传文件的读取：临时文件（下载地址）或附件
 */
public class UploadUtil {

    /**
     * The uploaded file behind the URL: a temporary file when the temporary store has it, else
     * an attachment of the file service.
     */
    public static InputStream getFileInputStream(String url) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The temporary store is asked first. A URL it lacks goes to the attachment service
        // unchanged, and the caller closes the returned stream.
        if (cache.exists(url)) {
            return cache.getInputStream(url);
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }
}
