/*
 * Contract for reading, creating, saving, updating and deleting report progress rows. Callers see
 * only ReportProcess objects, DynamicObject collections and Object[] parameter rows, and the
 * implementation decides how each maps to storage.
 */
package kd.epm.eb.common.reportprocess.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessConfig;

import org.jetbrains.annotations.NotNull;

/**
 * Report progress: read, created, saved, updated and deleted.
 */
public interface IReportProcessService {

    ReportProcess getReportProcess(Long modelId, Long templateId, Long entityId, Long periodId, Long dataTypeId, Long versionId);

    List<ReportProcess> getReportProcess(Collection<Long> reportProcessIds);

    DynamicObjectCollection getApplyBill(Collection<Long> ids);

    List<ReportProcess> getReportProcessList(Long modelId);

    /**
     * A literal null as the second argument to this family does not compile, because the (Long,
     * Boolean), (Long, Long) and (Long, Set) overloads all accept it; cast the null to pick one.
     */
    List<ReportProcess> getReportProcessList(Long modelId, Boolean excludeNotEditedBoolean);

    /**
     * Takes period, data type and version before the id sets, while the entity-view overload below
     * takes them after. All are Long, so a swapped order compiles silently.
     */
    List<ReportProcess> getReportProcessList(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                             Set<Long> entityIdSet, Set<Long> templateIdSet);

    List<ReportProcess> getReportProcessList(Set<Long> reportProcessIdSet);

    List<ReportProcess> getReportProcessList(Long modelId, Long entityViewId, Set<Long> entityIdSet,
                                             Set<Long> templateIdSet, Long periodId, Long dataTypeId, Long versionId);

    List<ReportProcess> getReportProcessListWithStatus(Long modelId, Long entityViewId, Set<Long> entityIdSet,
                                                       Set<Long> templateIdSet, Long periodId, Long dataTypeId,
                                                       Long versionId, Set<String> status);

    List<ReportProcess> getReportProcessListWithOtherMsg(List<BaseRptProcessRequest> queryRptProcessRequests);

    List<ReportProcess> getReportProcessDynamicList(QFilter qFilter);

    List<ReportProcess> getReportProcessList(List<BaseRptProcessRequest> queryRptProcessRequests);

    Map<ReportProcess, Integer> queryReportProcess(Long modelId, Set<Long> periodIds, Set<Long> dataTypeIds,
                                                   Set<Long> versionIds, Set<Long> entityIdSet, Set<Long> templateIdSet,
                                                   Map<String, Map<Long, Set<Long>>> pdvStrTemplateEntityMap);

    List<ReportProcess> getReportProcessList(Long modelId, Long entityId);

    List<ReportProcess> getReportProcessList(Long modelId, Set<Long> entityIdSet);

    /**
     * config holds values read once while saving, so one instance can serve several calls; its
     * clear method drops the cached bills and read-only templates.
     */
    List<ReportProcess> createReportProcessList(BaseRptProcessRequest saveRptProcessRequest, ReportProcessConfig config);

    /**
     * Keys and values are both ReportProcess, so which rows count as the same depends on
     * ReportProcess's equals and hashCode.
     */
    Map<ReportProcess, ReportProcess> convertReportProcessListToCombinationMap(List<ReportProcess> reportProcesses);

    void deleteReportProcess(Set<Long> reportProcessIdSet);

    /**
     * Each Object[] is one row of bound parameters, in the order the implementation's statement
     * fixes.
     */
    void saveReportProcess(List<Object[]> insertParams);

    void updateReportProcess(List<Object[]> updateParams);

    /**
     * The annotation marks a null request as not allowed; it is not a runtime check by itself.
     */
    void updateReportProcessStatus(@NotNull UpdateRptProcessStatusRequest updateRptProcessStatusRequest);

    void updateReportProcessStatus(List<UpdateRptProcessStatusRequest> updateRptProcessStatusRequestList);

    void executeSql(SqlBuilder sql);

    Set<Long> queryRefRptProcessByBill(ApproveBillSubMitDim subMitDim);
}
