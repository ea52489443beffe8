/*
 * Base class for permission export contexts; it adds only constructors.
 */
package kd.epm.eb.business.memberperm.context;

import kd.epm.eb.common.permission.enums.PermOpType;

import org.jetbrains.annotations.NotNull;

public class PermExportContext extends PermOpContext {
    public PermExportContext() {
    }

    /**
     * Passes the operation type and model id straight to PermOpContext.
     */
    public PermExportContext(@NotNull PermOpType opType, @NotNull Long modelId) {
        super(opType, modelId);
    }
}
