/*
 * Contract for a receiver: an optional business check on the scheme context, then building the
 * data to insert from it.
 */
package kd.epm.eb.business.erp.receive.end;

import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;

/**
 * 接收方数据处理
 */
public interface IErpReceiveService {
    /**
     * 业务检查
     */
    String validateData(ReceiveSchemeContext context);

    /**
     * Builds the mappings and SQL batches to apply for the received data of the context's scheme
     * notice.
     */
    ErpReceiveInsertPojo saveReceiveData(ReceiveSchemeContext context);
}
