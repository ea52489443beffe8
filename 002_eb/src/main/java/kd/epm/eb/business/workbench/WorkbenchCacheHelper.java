/*
 * Stores and reads workbench state in a form's page cache under two string keys. The first key
 * holds the left org tree root, gzip-compressed to Base64. The second holds the report entry list,
 * serialized to Base64. The readers return null or an empty list when a key is missing or empty,
 * so callers can read before anything has been put. The id-list reader builds on the list reader
 * and keeps only the report process ids.
 */
package kd.epm.eb.business.workbench;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;

public class WorkbenchCacheHelper {

    public static void putLeftRootCache(IPageCache pageCache, TreeNode treeNode) {
        pageCache.put("orgTreeNodeCache", NewGzipUtils.compressToBase64(treeNode));
    }

    public static TreeNode getLeftRootCache(IPageCache pageCache) {
        String memberNodeCache = pageCache.get("orgTreeNodeCache");
        if (StringUtils.isEmpty(memberNodeCache)) {
            return null;
        }
        return (TreeNode) NewGzipUtils.unCompressFormBase64(memberNodeCache);
    }

    public static void putReportListCache(IPageCache pageCache, List<ReportEntryDto> workbenchReportList) {
        if (CollectionUtils.isEmpty(workbenchReportList)) {
            // A null or empty list is stored as null, so getReportListCache later finds an empty
            // value and returns an empty list without deserializing.
            pageCache.put("reportListCache", null);
        } else {
            pageCache.put("reportListCache", SerializationUtils.serializeToBase64(workbenchReportList));
        }
    }

    public static List<ReportEntryDto> getReportListCache(IPageCache pageCache) {
        String reportListCache = pageCache.get("reportListCache");
        if (StringUtils.isEmpty(reportListCache)) {
            return Collections.emptyList();
        }
        // Unchecked cast: the value must have been written by putReportListCache, or the elements
        // will not be ReportEntryDto.
        return (List<ReportEntryDto>) SerializationUtils.deSerializeFromBase64(reportListCache);
    }

    public static List<Long> getReportIdListCache(IPageCache pageCache) {
        List<ReportEntryDto> reportListCache = getReportListCache(pageCache);
        if (CollectionUtils.isEmpty(reportListCache)) return Collections.emptyList();
        // Ids keep the cached list's order, and duplicates are kept.
        return reportListCache.stream().map(ReportEntryDto::getReportProcessId).collect(Collectors.toList());
    }
}
