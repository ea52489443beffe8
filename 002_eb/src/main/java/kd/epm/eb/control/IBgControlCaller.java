package kd.epm.eb.control;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlResult;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 预算控制调用接口
 */
public interface IBgControlCaller {
    /**
     * 预占预算
     * @param entityNumber 单据类型
     * @param bizId 单据id
     * @param operation 操作
     * */
    @SdkDeprecated
    public IControlResult requestBudget(String entityNumber, String bizId, String operation);

    /**
     * 预占预算
     * @param bizObj 单据
     * @param operation 操作
     * */
    @SdkDeprecated
    public IControlResult requestBudget(DynamicObject bizObj, String operation);

    /**
     * Budget request variant driven by the given bill and operation; its contract is set by
     * implementations.
     */
    public IControlResult requestBudgetUser(DynamicObject bizObj, String operation);

    /**
     * 批量预占预算
     * @param bizObjs 单据
     * @param operation 操作
     * */
    public IControlResult requestBudget(DynamicObject[] bizObjs, String operation);

    /**
     * 负向预占预算释放预算
     * @param entityNumber 单据类型
     * @param bizId 单据id
     * @param operation 操作
     * */
    public IControlResult negativeBudget(String entityNumber, String bizId, String operation);

    /**
     * 负向预占预算
     * @param bizObj 单据
     * @param operation 操作
     * */
    public IControlResult negativeBudget(DynamicObject bizObj, String operation);

    /**
     * 预占预算（参数中传入待释放的分录Id）
     * @param bizObj 单据
     * @param operation 操作
     * @param specifiedEntryIdStr 指定释放的分录Id，多个分录以“,”隔开
     * */
    public IControlResult requestBudget(DynamicObject bizObj, String operation, String specifiedEntryIdStr);

    /**
     * 占用预算
     * @param bizObjMaps 单据Maps
     *                   每个map需含 id、number（或 billno）、bostype，按分录释放时含 entryId
     * @param operation 操作
     * */
    public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String operation, Boolean releaseByEntry);

    /**
     * 占用预算
     * @param bizObjMaps 单据Maps（同上）
     * @param operation 操作
     * @param entryMaps 单据分录maps
     * */
    public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String operation, Boolean releaseByEntry,
                                           List<Map<String, Object>> entryMaps);

    /**
     * 占用预算
     * @param bizObjMaps 单据Maps（同上）
     * @param operation 操作
     * @param entryMaps 单据分录maps
     * @param entryOperation 操作明细字段
     * @param isSplit 是否是费用化(调的预算时是否拆分，true拆分，false不拆分)
     * */
    public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String operation, Boolean releaseByEntry,
                                           List<Map<String, Object>> entryMaps, String entryOperation,
                                           boolean isSplit);

    /**
     * 执行预算
     * @param bizObjMaps 单据Maps（同上）
     * @param operation 操作
     * */
    public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String operation, Boolean releaseByEntry);

    /**
     * 执行预算
     * @param bizObjMaps 单据Maps（同上）
     * @param operation 操作
     * @param entryMaps 单据分录maps
     * */
    public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String operation, Boolean releaseByEntry,
                                        List<Map<String, Object>> entryMaps);

    /**
     * 执行预算
     * @param bizObjMaps 单据Maps（同上）
     * @param operation 操作
     * @param entryMaps 单据分录maps
     * @param entryOperation 操作明细字段
     * */
    public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String operation, Boolean releaseByEntry,
                                        List<Map<String, Object>> entryMaps, String entryOperation);

    /**
     * 释放特殊预算
     * @param bizObj 单据
     * @param operation 操作
     * */
    public IControlResult specialBudget(DynamicObject bizObj, String operation);

    /**
     * 退回释放预算
     * @param entityNumber 单据类型
     * @param bizId 单据id
     * @param operation 操作
     * */
    public void returnBudget(String entityNumber, String bizId, String operation);

    /**
     * 退回释放预算
     * @param bizObjMaps 单据Maps（同上）
     * */
    public void returnBudget(List<Map<String, Object>> bizObjMaps);

    /**
     * 关闭释放预算（全部关闭, 其他操作）
     * @param entityNumber 单据类型
     * @param bizId 单据id
     * @param operation 操作
     * */
    public void closeBudget(String entityNumber, String bizId, String operation);

    /**
     * 关闭释放预算（全部关闭）
     * @param bizObjMaps 单据Maps（同上）
     * */
    public void closeBudget(List<Map<String, Object>> bizObjMaps);

    /**
     * 关闭释放预算（全部关闭, 其他操作）
     * @param bizObjMaps 单据Maps（同上）
     * */
    public void closeBudget(List<Map<String, Object>> bizObjMaps, String operation);

    /**
     * 重新开启扣减预算
     * @param entityNumber 单据类型
     * @param bizId 单据id
     * */
    public void reopenBudget(String entityNumber, String bizId, String operation);

    /**
     * 重新开启扣减预算
     * @param bizObjMaps 单据Maps（同上）
     * */
    public void reopenBudget(List<Map<String, Object>> bizObjMaps);

    /**
     * 查询指定业务单据的动态结余
     * @param entityNumber 单据类型
     * @param bizId 单据id
     * */
    public Collection<IBudgetBalance> queryBalance(String entityNumber, String bizId);

    /**
     * 查询指定业务单据的动态结余
     * @param bizObj 单据
     * */
    public Collection<IBudgetBalance> queryBalance(DynamicObject bizObj);

    /**
     * 查询指定业务单据的动态结余
     * @param bizObjMaps 单据Maps（同上）
     * */
    public Collection<IBudgetBalance> queryBalance(List<Map<String, Object>> bizObjMaps);

    /**
     * 查询指定业务单据的动态结余
     * @param schemeId 方案id
     * @param fieldMaps 单据Maps（同上）
     * @param fieldNames 字段名
     * */
    public Collection<IBudgetBalance> queryBalance(Long schemeId, List<Map<String, String>> fieldMaps,
                                                   Collection<String> fieldNames);

    /**
     * 单据预占预算控制
     * 判断是否超预算
     * @param bizObj 单据
     * @param operation 操作
     * */
    public IControlResult isBeyond(DynamicObject bizObj, String operation);

    /**
     * 直接释放分录预算
     * @param entityNumber 单据类型
     * @param bizId 单据id
     * */
    public void releaseEntryBudget(String entityNumber, String bizId, String entryId);

    /**
     * 预算回滚
     *
     * @param entityNumber
     * @param bizIds
     * @param operation
     */
    public void budgetRollBack(String entityNumber, Set<String> bizIds, String operation);

    /**
     * 请求成功后，标记预占已执行，预占预算在未执行之前会释放
     *
     * @param entityNumber
     * @param bizIds
     * @param operation
     */
    public void requestSuccess(String entityNumber, Set<String> bizIds, String operation);

    /**
     * 获取指定单据的查询字段
     * @param entityNumber
     * @return
     */
    Set<String> getQueryField(String entityNumber);

    /**
     * 请求预占预算数据预扣
     * @param bizObj
     * @param operation
     * @return
     */
    List<Map<String, Object>> preDeductBudget(DynamicObject bizObj, String operation);
}
