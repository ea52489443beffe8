/*
 * Maps an attachment extension onto the matching RpaConstants.FileType, failing for anything else.
 */
package kd.epm.eb.business.rpa;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * RPA集成单元格映射服务
 */
public class CellMappingService {

    /**
     * 按附件扩展名（xls/xlsx，不区分大小写，可带点）取工作簿类型
     */
    public static RpaConstants.FileType getWorkbookType(String fileType) {
        // Null becomes "" and so falls through to the exception. For example, " .XLSX " trims and
        // lowercases to ".xlsx", loses the one leading dot, and matches XLSX. "..xls" keeps a dot
        // and fails.
        String ext = fileType == null ? "" : fileType.trim().toLowerCase(Locale.ENGLISH);
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        for (RpaConstants.FileType type : RpaConstants.FileType.values()) {
            if (type.getSuffix().equals(ext)) {
                return type;
            }
        }
        // The message shows the caller's original text, not the normalised extension.
        throw new KDBizException(String.format(ResManager.loadKDString("不支持的文件类型：%s", "CellMappingService_0", "epm-eb-business", new Object[0]), fileType));
    }
}
