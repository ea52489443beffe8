/*
 * Recovers snapshot data from the to-do list entries of a scheme notice batch.
 * getMcToDoListSnapConfigInfo queries the entries by tenant, batch id, strategy number and entity
 * number, and parses each entry's JSON data into a SnapshotConfigInfo. The two public methods then
 * take either the replacement data or the original data of each snapshot, skip nulls, and pass it
 * through NewGzipUtils.unCompressFormBase64 before casting it to the caller's type.
 */
package kd.epm.eb.business.erp.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.epm.epbs.business.erp.service.ErpMcToDoListHepler;

public class ErpToDoListHelper {

    @SuppressWarnings("all")
    public static <T> List<T> getMcToDoListBeanDto(McSchemeNoticeBean mcSchemeNoticeBean,
                                                   EbStrategyEnum strategyEnum, BizEntityLoadProperty bizEntity) {

        List<SnapshotConfigInfo> snapshotConfigInfoList = getMcToDoListSnapConfigInfo(mcSchemeNoticeBean, strategyEnum, bizEntity);

        // The cast to T is unchecked, so a wrong type argument only fails later, where the caller
        // uses an element; snapshots without replacement data are dropped, so the result can be
        // shorter than the entry list.
        return snapshotConfigInfoList.stream().filter(e -> e.getReplaceData() != null)
                .map(e -> (T) NewGzipUtils.unCompressFormBase64(e.getReplaceData()))
                .collect(Collectors.toList());
    }

    @SuppressWarnings("all")
    public static <T> List<T> getOriginMcToDoListBeanDto(McSchemeNoticeBean mcSchemeNoticeBean,
                                                         EbStrategyEnum strategyEnum, BizEntityLoadProperty bizEntity) {

        List<SnapshotConfigInfo> snapshotConfigInfoList = getMcToDoListSnapConfigInfo(mcSchemeNoticeBean, strategyEnum, bizEntity);

        return snapshotConfigInfoList.stream().filter(e -> e.getOriginData() != null)
                .map(e -> (T) NewGzipUtils.unCompressFormBase64(e.getOriginData()))
                .collect(Collectors.toList());
    }


    private static List<SnapshotConfigInfo> getMcToDoListSnapConfigInfo(McSchemeNoticeBean mcSchemeNoticeBean,
                                                                        EbStrategyEnum strategyEnum, BizEntityLoadProperty bizEntity) {

        List<McToDoListBean> mcToDoListBeans = ErpMcToDoListHepler.queryMcToDoList(mcSchemeNoticeBean.getTenantinfo()
                , Long.valueOf(mcSchemeNoticeBean.getBatchId()), strategyEnum.getNumber(), bizEntity.getEntityNumber());

        // Each entry's data must be JSON that maps onto SnapshotConfigInfo; the list keeps one
        // snapshot per entry, in query order.
        return mcToDoListBeans.stream().map(mcToDoListBean ->
                SerializationUtils.fromJsonString(mcToDoListBean.getData(), SnapshotConfigInfo.class)
        ).collect(Collectors.toList());
    }
}
