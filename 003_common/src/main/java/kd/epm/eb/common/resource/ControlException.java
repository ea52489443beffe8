/*
 * Builds localized budget-control messages through ResManager under one resource project. Every
 * method returning void ends by throwing a KDBizException, most of them through fail, which picks
 * a plain or a formatted lookup. Methods returning String only build text for a caller to combine,
 * such as the numbered per-dimension lines. The class is a static holder and cannot be
 * instantiated.
 */
package kd.epm.eb.common.resource;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * Errors and messages of budget control: the methods without a result throw the error as a
 * KDBizException; the others give back the text.
 */
public final class ControlException {

    /**
     * Resource project that every lookup here passes along with the text and its key.
     */
    private static final String PROJECT = "epm-eb-common";

    private ControlException() {
    }

    /**
     * Always throws. Without arguments the text is loaded as is; with arguments they fill its %1,
     * %2 placeholders in order. Because the compiler sees a plain void call, callers may still
     * need a return or throw after calling a method of this class.
     */
    private static void fail(String text, String key, Object... args) {
        throw new KDBizException(args.length == 0 ? ResManager.loadKDString(text, key, PROJECT)
                : ResManager.loadResFormat(text, key, PROJECT, args));
    }

    public static String beyondBalanceValueMessage(String value) {
        // Example: value 100 fills %1. The text is returned, not thrown, so the caller decides
        // when to fail.
        return ResManager.loadResFormat("超出可用余额%1", "ControlException_0", PROJECT, value);
    }

    public static void connectOlapFail() {
        fail("连接多维数据库失败。", "ControlException_1");
    }

    public static void entryIdMustInput() {
        fail("分录标识必须录入。", "ControlException_2");
    }

    public static void errorOther(Throwable e) {
        // A null throwable gives an empty detail instead of a NullPointerException.
        throw new KDBizException(ResManager.loadResFormat("预算控制异常：%1", "ControlException_3", PROJECT,
                e == null ? "" : e.getMessage()));
    }

    public static void errNegativeExecute() {
        fail("执行数不允许为负数。", "ControlException_4");
    }

    public static void errorAmountCheck(Boolean isOcc) {
        // A null isOcc counts as false and gives the execution-amount message; when it is true,
        // fail throws first, so the second message is never reached.
        if (Boolean.TRUE.equals(isOcc)) {
            fail("占用金额校验不通过。", "ControlException_5");
        }
        fail("执行金额校验不通过。", "ControlException_6");
    }

    public static void errorBizEntityNumber() {
        fail("业务单据编码不能为空。", "ControlException_7");
    }

    public static void errorBizId() {
        fail("业务单据标识不能为空。", "ControlException_8");
    }

    public static void errorBizModel() {
        fail("获取业务模型失败。", "ControlException_9");
    }

    public static void errorBizNumber() {
        fail("业务单据编号不能为空。", "ControlException_10");
    }

    public static void errorBizTime(String prop, Object propValue) {
        fail("业务日期字段%1的值%2不正确。", "ControlException_11", prop, propValue);
    }

    public static void errorControlParameter() {
        fail("预算控制参数不正确。", "ControlException_12");
    }

    public static void errorDelEntryCheck() {
        fail("删除分录校验不通过。", "ControlException_13");
    }

    public static void errorDynamicObject() {
        fail("业务单据数据不能为空。", "ControlException_14");
    }

    public static void errorErLoanBill() {
        fail("借款单数据不正确。", "ControlException_15");
    }

    public static void errorGetRecordMemberDimensionNull() {
        fail("获取记录成员的维度为空。", "ControlException_16");
    }

    public static void errorGetRecordMemberNull(String dimNumber) {
        fail("获取维度%1的记录成员为空。", "ControlException_17", dimNumber);
    }

    public static void errorNoControlDimension() {
        fail("没有参与控制的维度。", "ControlException_18");
    }

    public static void errorNoExistRecordMember() {
        fail("记录成员不存在。", "ControlException_19");
    }

    public static void errorOperation() {
        fail("不支持的预算控制操作。", "ControlException_20");
    }

    public static void errorOrgNoDynamicObject() {
        fail("组织数据不存在。", "ControlException_21");
    }

    public static void errorOutOfBalance(String controlMessage) {
        // The message is thrown as given, with no resource lookup; notExistMember and
        // nullEntityErr do the same.
        throw new KDBizException(controlMessage);
    }

    public static void errorParamEntryId() {
        fail("分录标识参数不正确。", "ControlException_22");
    }

    public static void errorRemoveRecordMember() {
        fail("移除记录成员失败。", "ControlException_23");
    }

    public static void errorReviewOccClosed() {
        fail("关闭后的占用不允许复核。", "ControlException_24");
    }

    public static void errorSourceAmountParam() {
        fail("来源金额参数不正确。", "ControlException_25");
    }

    public static void errordeleteWriteoffs() {
        fail("删除核销记录失败。", "ControlException_26");
    }

    public static String existMoreMemberByDim(int index, String dimName, List<String> members) {
        // index is the caller's running number, and the members are joined with a comma and a
        // space. Example: index 2 with members A and B fills %3 with "A, B".
        return ResManager.loadResFormat("%1. 维度“%2”存在多个成员：%3", "ControlException_27", PROJECT, index, dimName,
                String.join(", ", members));
    }

    public static void existMoreModel(Collection<BizModel> models) {
        // Model names are joined with a comma and a space; an empty collection still throws, with
        // an empty list.
        fail("匹配到多个业务模型：%1", "ControlException_28",
                models.stream().map(BizModel::getName).collect(Collectors.joining(", ")));
    }

    public static String getNoCtrlRule() {
        return ResManager.loadKDString("无控制规则", "ControlException_29", PROJECT);
    }

    public static String memberNameAndNumberFormat(Member member) {
        // Example: name Cash and number 1001 give Cash(1001); a null member throws
        // NullPointerException.
        return member.getName() + "(" + member.getNumber() + ")";
    }

    public static void noDeductOperation() {
        fail("没有可扣减的操作。", "ControlException_30");
    }

    public static void notControlProcess() {
        fail("不是受控的业务流程。", "ControlException_31");
    }

    public static void notDefaultBizProp(String entityNumber) {
        fail("单据%1没有设置默认的业务属性。", "ControlException_32", entityNumber);
    }

    public static void notDimensionMapping(BizModel bizModel, String entityNumber) {
        fail("业务模型%1没有单据%2的维度映射。", "ControlException_33", bizModel.getName(), entityNumber);
    }

    public static void notDimensionMappings(String entityNumber) {
        fail("单据%1没有维度映射。", "ControlException_34", entityNumber);
    }

    public static void notDimensionMappings(Map<String, Collection<BizModel>> bizModelMap, String entityNumber,
                                            Set<String> checkOnly) {
        // Names from every collection in the map are flattened and repeated names dropped, then
        // the same key as the single-model message is used.
        String models = bizModelMap.values().stream().flatMap(Collection::stream).map(BizModel::getName)
                .distinct().collect(Collectors.joining(", "));
        fail("业务模型%1没有单据%2的维度映射。", "ControlException_33", models, entityNumber);
    }

    public static String notExistByMember(Dimension dimension, BizModel bizModel, Member member) {
        // Only a null model is replaced by an empty name; dimension and member must be non-null.
        return ResManager.loadResFormat("业务模型%1的维度“%2”不存在成员%3。", "ControlException_35", PROJECT,
                bizModel == null ? "" : bizModel.getName(), dimension.getName(), memberNameAndNumberFormat(member));
    }

    public static String notExistByMemberFirst(String prop, BizModel bizModel, String mateGroupName, String billTitle) {
        // A null model is shown as an empty name; the other values are inserted as given.
        return ResManager.loadResFormat("业务模型%1、映射组%2、单据%3中字段%4的成员不存在：", "ControlException_36", PROJECT,
                bizModel == null ? "" : bizModel.getName(), mateGroupName, billTitle, prop);
    }

    public static void notExistMember(String message) {
        throw new KDBizException(message);
    }

    public static String notExistMemberByDim(int index, String dimName, List<String> members) {
        return ResManager.loadResFormat("%1. 维度“%2”不存在成员：%3", "ControlException_37", PROJECT, index, dimName,
                String.join(", ", members));
    }

    public static String notLeafByMemberFirst(List<String> dimNames, BizModel bizModel) {
        // Dimension names are joined with a comma and a space into %2.
        return ResManager.loadResFormat("业务模型%1中维度%2的成员不是明细成员：", "ControlException_38", PROJECT,
                bizModel == null ? "" : bizModel.getName(), String.join(", ", dimNames));
    }

    public static String notLeafMemberByDim(int index, String dimName, List<String> members) {
        return ResManager.loadResFormat("%1. 维度“%2”的非明细成员：%3", "ControlException_39", PROJECT, index, dimName,
                String.join(", ", members));
    }

    public static void notModelOrVersion() {
        fail("没有体系或版本。", "ControlException_40");
    }

    public static void nullEntityErr(String message) {
        throw new KDBizException(message);
    }

    public static void nullEntryId() {
        fail("分录标识不能为空。", "ControlException_41");
    }

    public static void propValueIsNull() {
        fail("属性值不能为空。", "ControlException_42");
    }

    public static void propValueIsNull(String props) {
        // The property names are inserted as one string, as the caller built it.
        fail("属性%1的值不能为空。", "ControlException_43", props);
    }

    public static void repeatEntryId() {
        fail("分录标识重复。", "ControlException_44");
    }

    public static String requestBudget(String bizNumber) {
        // Returns the text without throwing; bizNumber fills %1.
        return ResManager.loadResFormat("单据%1申请预算。", "ControlException_45", PROJECT, bizNumber);
    }
}
