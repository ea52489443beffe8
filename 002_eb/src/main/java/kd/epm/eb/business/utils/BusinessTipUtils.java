/*
 * Supplies localized texts for the budgeting business layer. Each method pairs a Chinese source
 * text with a resource key and project name and resolves it through ResManager. The plain getters
 * return group names or edit-lock messages. The parameterized ones fill dimension and member names
 * into templates, and the check methods throw their text as a KDBizException.
 */
package kd.epm.eb.business.utils;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class BusinessTipUtils {
    /**
     * Returns ILocaleString rather than String, as defaultTemplateGroupName also does; the other
     * methods return plain strings.
     */
    public static ILocaleString defaultExamineGroupName() {
        return ResManager.getLocaleString("集团勾稽关系分组", "BusinessErpExamine_0", "epm-eb-business");
    }
    public static String examineGroupName(){
        return ResManager.loadKDString("勾稽关系分组", "BusinessErpExamine_1", "epm-eb-business");
    }

    public static String examineName(){
        return ResManager.loadKDString("勾稽关系", "BusinessErpExamine_2", "epm-eb-business");
    }

    public static ILocaleString defaultTemplateGroupName(){
        return ResManager.getLocaleString("集团管控", "BusinessErpTemplate_0", "epm-eb-business");
    }

    /**
     * The four erpControlMember* messages use keys FormPluginErpMember_1 to _4 and block edit,
     * delete, add-child and adjust actions on group-distributed members.
     */
    public static String erpControlMemberEdit(){
        return ResManager.loadKDString("集团下发维度成员，禁止修改。", "FormPluginErpMember_1", "epm-eb-formplugin");
    }

    public static String erpControlMemberDelete(){
        return ResManager.loadKDString("集团下发维度成员，禁止删除。", "FormPluginErpMember_2", "epm-eb-formplugin");
    }

    public static String erpControlMemberAddSub(){
        return ResManager.loadKDString("集团下发维度成员，禁止新增下级。", "FormPluginErpMember_3", "epm-eb-formplugin");
    }

    public static String erpControlMemberAdjust(){
        return ResManager.loadKDString("集团下发维度成员，禁止调整。", "FormPluginErpMember_4", "epm-eb-formplugin");
    }

    /**
     * The format uses positional %1$s and %2$s, so a translation may reorder them; memName "A" and
     * rangeName "R" give "A.R（移除）" with the source text.
     */
    public static String rangeRemoveMemberShowFormat(String memName, String rangeName) {
        return String.format(ResManager.loadKDString("%1$s.%2$s（移除）", "BusinessTipUtils_4", "epm-eb-business"), memName, rangeName);
    }

    /**
     * loadResFormat fills ResManager's %1 and %2 placeholders rather than String.format ones;
     * dimName goes into %1 and memberName into %2, as in every erpReceive* message.
     */
    public static String erpReceiveHasData(String dimName, String memberName) {
        return ResManager.loadResFormat("维度“%1”，维度成员“%2”，源体系非明细成员不允许映射已存在数据的目标维度成员。",
                "ErpMemberReceiveServiceImpl_1", "epm-eb-business", dimName, memberName);
    }

    public static String erpReceiveCannotAddSub(String dimName, String memberName) {
        return ResManager.loadResFormat("维度“%1”，维度成员“%2”，集团下发维度成员，禁止新增下级。",
                "ErpMemberReceiveServiceImpl_2", "epm-eb-business", dimName, memberName);
    }

    public static String erpReceiveRepeat(String dimName, String memberName) {
        return ResManager.loadResFormat("维度“%1”，维度成员“%2”，已经存在相同的映射关系。",
                "ErpMemberReceiveServiceImpl_3", "epm-eb-business", dimName, memberName);
    }

    public static String erpReceiveViewCross(String dimName, String memberName) {
        return ResManager.loadResFormat("维度“%1”，维度成员“%2”，接收成员所属视图与上级不一致。",
                "ErpMemberReceiveServiceImpl_4", "epm-eb-business", dimName, memberName);
    }

    /**
     * The single argument fills %1, which the message text presents as a dimension member's name.
     */
    public static String erpExamineCheckErrInfo(String dimName) {
        return ResManager.loadResFormat("公式项的维度成员“%1“不在已选范围中，请检查。", "BusinessErpExamine_3",
                "epm-eb-business", dimName);
    }

    /**
     * Each check*Tip method never returns normally, since it always throws KDBizException with its
     * message, so no code after such a call in the same branch runs.
     */
    public static void checkBatchIdLongNullOrZeroTip() {
        throw new KDBizException(ResManager.loadKDString("批次ID不可为空，请检查。", "EbReceiveDataService_1", "epm-eb-business"));
    }

    public static void checkSelectFieldStringBlankTip() {
        throw new KDBizException(ResManager.loadKDString("查询字段不可为空，请检查。", "EbReceiveDataService_2", "epm-eb-business"));
    }

    public static void checkEntitynumberStringBlankTip() {
        throw new KDBizException(ResManager.loadKDString("实体类型不可为空，请检查。", "EbReceiveDataService_3", "epm-eb-business"));
    }

    public static void checkOriginBizIdLongNullOrZeroTip() {
        throw new KDBizException(ResManager.loadKDString("源数据ID不可为空，请检查。", "EbReceiveDataService_4", "epm-eb-business"));
    }

    public static void checkTenantStringBlankTip() {
        throw new KDBizException(ResManager.loadKDString("租户信息不可为空，请检查。", "EbReceiveDataService_5", "epm-eb-business"));
    }

    /**
     * Keys EbReceiveDataService_1 to _6 are each used once across these six throwing methods.
     */
    public static void checkReceiveDataIdLongNullOrZeroTip() {
        throw new KDBizException(ResManager.loadKDString("接收数据ID不可为空，请检查。", "EbReceiveDataService_6", "epm-eb-business"));
    }
}
