/*
 * Export context for the temporary-permission export; its typed constructor fixes the operation
 * type.
 */
package kd.epm.eb.business.memberperm.context;

import com.fasterxml.jackson.annotation.JsonTypeName;

import kd.epm.eb.common.permission.enums.PermOpType;

import org.jetbrains.annotations.NotNull;

@JsonTypeName("TempPermExportContext")
public class TempPermExportContext extends PermExportContext {

    public TempPermExportContext() {
    }

    /**
     * Sets opType to TEMPPERMEXPORT; only modelId is supplied.
     */
    public TempPermExportContext(@NotNull Long modelId) {
        super(PermOpType.TEMPPERMEXPORT, modelId);
    }
}
