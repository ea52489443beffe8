/*
 * Picks the export plugin for a dimension member export request. The dimension number is checked
 * first against the Account, Entity and InternalCompany system dimensions, then memberKey selects
 * the user-defined tree or the metric enumeration exporter, and anything else falls back to the
 * base plugin. Each branch passes only the ids its constructor accepts: the account exporter
 * receives datasetId instead of viewId, and only the metric enum exporter receives memberId.
 */
package kd.epm.eb.cube.dimension;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.cube.dimension.ImportAndExport.Export.AccountMemberExport;
import kd.epm.eb.cube.dimension.ImportAndExport.Export.DimMemberExportBasePlugin;
import kd.epm.eb.cube.dimension.ImportAndExport.Export.EntityMemberExport;
import kd.epm.eb.cube.dimension.ImportAndExport.Export.InternalCompanyMemberExport;
import kd.epm.eb.cube.dimension.ImportAndExport.Export.MetricEnumExport;
import kd.epm.eb.cube.dimension.ImportAndExport.Export.UserDefinedMemberExport;

public class DimensionFactory {
    public static DimMemberExportBasePlugin getDimMemExportPlugin(String memberKey, long modelId, long dimensionId,
                                                                  long viewId, String dimensionNumber, long datasetId, long memberId){
        // Order matters here: a dimension number match wins even when memberKey is
        // "epm_userdefinedmembertree" or "metric_enum". For example, an Account request with
        // memberKey "metric_enum" still yields AccountMemberExport. Each comparison puts the
        // constant first, so a null dimensionNumber or memberKey falls through to the next branch
        // instead of throwing.
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)){
            // The view id is not passed on; that constructor hands 0 to the base class as the
            // view.
            return new AccountMemberExport(memberKey, modelId, dimensionId, datasetId);
        }else if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)){
            return new EntityMemberExport(memberKey, modelId, dimensionId, viewId);
        }else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)) {
            return new InternalCompanyMemberExport(memberKey, modelId, dimensionId, viewId);
        }else if ("epm_userdefinedmembertree".equals(memberKey)){
            return new UserDefinedMemberExport(memberKey, modelId, dimensionId, viewId);
        }else if ("metric_enum".equals(memberKey)) {
            return new MetricEnumExport(memberKey, modelId, dimensionId, viewId, memberId);
        } else {
            return new DimMemberExportBasePlugin(memberKey, modelId, dimensionId, viewId);
        }
    }
}
