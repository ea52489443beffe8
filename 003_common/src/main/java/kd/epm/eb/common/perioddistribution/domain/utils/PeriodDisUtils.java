/*
 * Provides static helpers for the period distribution feature. They check whether a selected
 * cell's dimension members allow distribution, keep per-process state in page caches, locate the
 * distribution view from a host form plugin, and build the message shown when cells are rejected.
 * usefulCellBoolean walks the dimensions of one cell and hands each one to
 * getMemberBooleanByDimNumber, which writes a localized reason into the PeriodDisNotLeafPojo when
 * a check fails; getMessageString later joins those reasons. Page contexts are stored serialized
 * under a key built from the process id, and process id marks are kept as a JSON set under
 * PERIODDISTRIBUTION_PAGEID_STRING_SET. The view lookups read the page id stored under
 * perioddistribution_page_id in the host cache, and the open and finished checks read
 * CURRENT_PROCESS_ID and click_sign from the distribution view's cache.
 */
package kd.epm.eb.common.perioddistribution.domain.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisNotLeafPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisPageContext;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Has only static methods and no fields, so all state it works with lives in the page caches
 * passed in.
 */
public class PeriodDisUtils {


    /**
     * 拼接维度信息字符串
     *
     * @param periodDisNotLeafPojo
     */
    public static String getDimensioninformationString(IModelCacheHelper modelCacheHelper, PeriodDisNotLeafPojo periodDisNotLeafPojo) {
        // Resolves each member of the pojo in the model cache by dimension number, view id and
        // member number, then joins the member names with "|" in list order; for example, members
        // named A and B give "A|B".
        return periodDisNotLeafPojo.getMemberPojoList().stream()
                .map(memberPojo -> {
                    Member member = modelCacheHelper.getMember(memberPojo.getDimensionPojo().getDimensionNumberString(), memberPojo.getViewIdLong(), memberPojo.getMemberNumberString());
                    // A member missing from the cache maps to null, and Collectors.joining adds
                    // such an element as the text "null" rather than skipping it.
                    if (member == null) {
                        return null;
                    }
                    return member.getName();
                })
                .collect(Collectors.joining("|"));
    }

    /**
     * 期间维度成员是否非明细成员
     * 非明细可分布
     * 维度列表中，维度成员是否非明细维度成员 ( 期间维度 )
     * 变动类型是否勾选期间自动分布
     * 度量维度是否聚合节点 （取聚合类型的度量成员，度量数据类型：货币、数值、百分比数据才能分布）
     * 数据类型是否为非实际数（Actual）的明细成员
     * 其他维度全部是明细节点
     *
     * @param cellMap                  选择单元格方式大单元格，键=维度编码,值=成员编码
     * @param dimensionNumberStringList 列表
     * @param periodDisNotLeafPojo     非叶子信息
     */
    public static boolean usefulCellBoolean(IModelCacheHelper modelCacheHelper, Map<String, Long> dimensionViewMap, List<String> dimensionNumberStringList, Map<String, String> cellMap, PeriodDisNotLeafPojo periodDisNotLeafPojo) {
        // Checks dimensions in the order of dimensionNumberStringList and stops at the first
        // failure, so the pojo holds the reason for that first failing dimension only; an empty
        // list returns true.
        for (String dimensionNumberString : dimensionNumberStringList) {
            // cellMap maps a dimension number to a member number; a missing or blank entry fails
            // the cell.
            String memberNumberString = cellMap.get(dimensionNumberString);
            if (StringUtils.isBlank(memberNumberString)) {
                periodDisNotLeafPojo.setReasonString(ResManager.loadResFormat("%1维度成员为空。", "PeriodDistributionCommandParent2_3", "epm-eb-formplugin",new Object[]{dimensionNumberString}));
                return false;
            }
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
            if (dimension == null) {
                periodDisNotLeafPojo.setReasonString(ResManager.loadResFormat("%1维度不存在。", "PeriodDistributionCommandParent2_4", "epm-eb-formplugin",new Object[]{dimensionNumberString}));
                return false;
            }
            // The view id comes from dimensionViewMap, keyed by the same dimension number as
            // cellMap.
            Member member = dimension.getMember(dimensionViewMap.get(dimensionNumberString), memberNumberString);
            if (member == null) {
                periodDisNotLeafPojo.setReasonString(ResManager.loadResFormat("%1维度成员（%2）不存在。", "PeriodDistributionCommandParent2_5", "epm-eb-formplugin",new Object[]{dimension.getName(), memberNumberString}));
                return false;
            }
            // The per-dimension rule sets its own reason on failure, so nothing more is written
            // here.
            if (!getMemberBooleanByDimNumber(dimension, member, periodDisNotLeafPojo)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the rule that matches the dimension number. Budget period, change type, metric and
     * data type each have their own check, and any other dimension must be a leaf that is not an
     * analyze member. Each failing branch writes a localized reason naming the dimension, the
     * member name and the member number into the pojo before returning false; passing branches
     * leave the reason unchanged.
     */
    public static boolean getMemberBooleanByDimNumber(Dimension dimension, Member member, PeriodDisNotLeafPojo periodDisNotLeafPojo) {
        // 期间维度
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
            // The period member must be a non-leaf whose number does not end with "._inv"; a leaf
            // period member fails whatever its number.
            boolean resultBoolean = !member.isLeaf() && !member.getNumber().endsWith("._inv");
            if (!resultBoolean) {
                periodDisNotLeafPojo.setReasonString(ResManager.loadResFormat("%1维度成员%2（%3）不是非明细期间成员。", "PeriodDistributionCommandParent2_6", "epm-eb-formplugin",new Object[]{dimension.getName(), member.getName(), member.getNumber()}));
            }
            return resultBoolean;
        }
        // 变动类型
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
            // Passes only when the change type member has period distribution turned on.
            boolean resultBoolean = member.hasPeriodDistribution();
            if (!resultBoolean) {
                periodDisNotLeafPojo.setReasonString(ResManager.loadResFormat("%1维度成员%2（%3）未开启“期间自动分布”。", "PeriodDistributionCommandParent2_7", "epm-eb-formplugin",new Object[]{dimension.getName(), member.getName(), member.getNumber()}));
            }
            return resultBoolean;
        }

        // 度量维度
        if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
            // The aggregate check runs first, so a non-aggregate metric fails with this reason
            // even if its data type would qualify.
            if (!member.hasAgg()) {
                periodDisNotLeafPojo.setReasonString(ResManager.loadResFormat("%1维度成员%2（%3）不是聚合类型。", "PeriodDistributionCommandParent2_20", "epm-eb-formplugin",new Object[]{dimension.getName(), member.getName(), member.getNumber()}));
                return false;
            }
            // Currency and nonmonetary data types pass at once without touching the reason; any
            // other type must be RATE, and if it is not, it gets the data-type reason.
            if (MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype())) {
                return true;
            }
            if (MetricDataTypeEnum.NONMONETARY.getIndex().equals(member.getDatatype())) {
                return true;
            }
            boolean resultBoolean = MetricDataTypeEnum.RATE.getIndex().equals(member.getDatatype());
            if (!resultBoolean) {
                periodDisNotLeafPojo.setReasonString(ResManager.loadResFormat("%1维度成员%2（%3）不是“货币、数值、百分比”类型。", "PeriodDistributionCommandParent2_8", "epm-eb-formplugin",new Object[]{dimension.getName(), member.getName(), member.getNumber()}));
            }
            return resultBoolean;
        }

        // 数据类型
        if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
            // The data type member must be a leaf and its number must not equal "Actual". The
            // comparison is case-sensitive, so a leaf numbered "actual" passes.
            boolean resultBoolean = member.isLeaf() && !"Actual".equals(member.getNumber());
            if (!resultBoolean) {
                periodDisNotLeafPojo.setReasonString(ResManager.loadResFormat("%1维度成员%2（%3）不是非“实际数（Actual）”的明细成员。", "PeriodDistributionCommandParent2_9", "epm-eb-formplugin",new Object[]{dimension.getName(), member.getName(), member.getNumber()}));
            }
            return resultBoolean;
        }

        // 其他维度都是明细节点
        if (member.isAnalyzeMember()) {
            periodDisNotLeafPojo.setReasonString(ResManager.loadResFormat("%1维度成员%2（%3）是非明细虚拟节点。", "PeriodDistributionCommandParent2_10", "epm-eb-formplugin",new Object[]{dimension.getName(), member.getName(), member.getNumber()}));
            return false;
        }
        // Any remaining dimension passes only on a leaf member.
        boolean resultBoolean = member.isLeaf();
        if (!resultBoolean) {
            periodDisNotLeafPojo.setReasonString(ResManager.loadResFormat("%1维度成员%2（%3）不是明细成员。", "PeriodDistributionCommandParent2_11", "epm-eb-formplugin",new Object[]{dimension.getName(), member.getName(), member.getNumber()}));
        }
        return resultBoolean;
    }


    /**
     * Builds the page cache key for a process context by prefixing the string form of the process
     * id from ObjUtils.getString. If that string is "123", the key is
     * "eb_perioddistribution2_123". The three context methods below share this key, so they
     * address the same entry.
     */
    public static String getCacheIdString(Object processIdObject) {
        return "eb_perioddistribution2_" + ObjUtils.getString(processIdObject);
    }

    public static void cachePeriodDisPageContext(IPageCache pageCache, PeriodDisPageContext periodDisPageContext) {
        // The key comes from the context's own process id, so a later read must pass the same id
        // to find it.
        CacheUtils.putBySerialize(pageCache, getCacheIdString(periodDisPageContext.getProcessIdLong()), periodDisPageContext);
    }

    public static PeriodDisPageContext getPeriodDisPageContext(IPageCache pageCache, Object processIdLong) {
        // The cast expects the entry under this key to have been stored by
        // cachePeriodDisPageContext.
        return (PeriodDisPageContext) CacheUtils.getBySerialize(pageCache, getCacheIdString(processIdLong));
    }

    public static void removePeriodDisPageContext(IPageCache pageCache, Object processIdLong) {
        CacheUtils.remove(pageCache, getCacheIdString(processIdLong));
    }

    /**
     *
     * 在缓存中，添加processId标记
     *
     * @param processIdObject
     */
    public static void addProcessIdSign(IPageCache pageCache, Object processIdObject) {
        // Blank ids are ignored, so no blank string enters the set.
        String processIdString = ObjUtils.getString(processIdObject);
        if (StringUtils.isBlank(processIdString)) {
            return;
        }
        // All marks are kept as one JSON array of strings under a single cache key; each call
        // reads the whole set, changes it and writes it back.
        String signSetJsonString = pageCache.get("PERIODDISTRIBUTION_PAGEID_STRING_SET");
        Set<String> processIdSignSet;
        if (StringUtils.isNotBlank(signSetJsonString)) {
            processIdSignSet = JsonUtils.readValue(signSetJsonString, new TypeReference<Set<String>>() {
            });
            // An id that is already present leaves the cache untouched.
            if (processIdSignSet.contains(processIdString)) {
                return;
            }
            processIdSignSet.add(processIdString);
        } else {
            // The first mark creates the set with this id as its only element.
            processIdSignSet = Sets.newHashSet(processIdString);
        }
        pageCache.put("PERIODDISTRIBUTION_PAGEID_STRING_SET", JsonUtils.getJsonString(processIdSignSet));
    }


    /**
     *
     * 在缓存中，移除processId标记
     *
     * @param needRemoveProcessIdObject
     */
    public static void removeProcessIdSign(IPageCache pageCache, Object needRemoveProcessIdObject) {
        // Blank ids are ignored, as in addProcessIdSign.
        String processIdString = ObjUtils.getString(needRemoveProcessIdObject);
        if (StringUtils.isBlank(processIdString)) {
            return;
        }
        String signSetJsonString = pageCache.get("PERIODDISTRIBUTION_PAGEID_STRING_SET");
        if (StringUtils.isBlank(signSetJsonString)) {
            return;
        }
        Set<String> processIdSignSet = JsonUtils.readValue(signSetJsonString, new TypeReference<Set<String>>() {
        });

        // Nothing is written when the set is empty or lacks the id.
        if (CollectionUtils.isEmpty(processIdSignSet) || !processIdSignSet.contains(processIdString)) {
            return;
        }
        processIdSignSet.remove(processIdString);
        // When the last id is removed, the key itself is deleted instead of storing an empty
        // array, so the other sign methods see a blank value and take their early return.
        if (CollectionUtils.isEmpty(processIdSignSet)) {
            pageCache.remove("PERIODDISTRIBUTION_PAGEID_STRING_SET");
            return;
        }
        pageCache.put("PERIODDISTRIBUTION_PAGEID_STRING_SET", JsonUtils.getJsonString(processIdSignSet));
    }

    /**
     *
     * 在缓存中，是否存在该processId标记
     *
     * @param processIdObject
     */
    public static boolean containProcessIdSign(IPageCache pageCache, Object processIdObject) {
        // Blank ids and a missing set both give false; otherwise the result is plain set
        // membership of the id's string form.
        String processIdString = ObjUtils.getString(processIdObject);
        if (StringUtils.isBlank(processIdString)) {
            return false;
        }
        String signSetJsonString = pageCache.get("PERIODDISTRIBUTION_PAGEID_STRING_SET");
        if (StringUtils.isBlank(signSetJsonString)) {
            return false;
        }
        Set<String> processIdSignSet = JsonUtils.readValue(signSetJsonString, new TypeReference<Set<String>>() {
        });

        return CollectionUtils.isNotEmpty(processIdSignSet) && processIdSignSet.contains(processIdString);
    }


    /**
     * 输出操作日志
     *
     * @param opKey  操作标识
     * @param opName 操作多语言
     */
    public static void writeLog(String opKey, MultiLangEnumBridge opName,IFormView formView) {
        // The log is recorded under the app id of the form's show parameter and the name of the
        // form model's data entity type; the third argument is passed as null.
        OperationLogUtil.log(formView.getFormShowParameter().getAppId(),
                formView.getModel().getDataEntityType().getName(), null, opKey, opName);
    }

    /**
     * Returns null for a null or empty list; otherwise it returns a fixed header listing the
     * numbered requirements, followed by one block for each rejected cell.
     */
    public static String getMessageString(List<PeriodDisNotLeafPojo> periodDisNotLeafPojoList) {
        if (CollectionUtils.isEmpty(periodDisNotLeafPojoList)) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ResManager.loadKDString("选中的数据不符合要求，请重新选择，期间分布单元格要求：","PeriodDisUtils_3","epm-eb-common",new Object[0]));
        stringBuilder.append("\n");
        // i is pre-incremented into each %1 placeholder, so the five requirement lines are
        // numbered 1 to 5 in order.
        int i=0;
        stringBuilder.append(ResManager.loadResFormat("%1、期间维度成员必须是非明细","PeriodDisUtils_4","epm-eb-common",++i));
        stringBuilder.append("\n");
        stringBuilder.append(ResManager.loadResFormat("%1、变动类型勾选了“期间自动分布”","PeriodDisUtils_5","epm-eb-common",++i));
        stringBuilder.append("\n");
        stringBuilder.append(ResManager.loadResFormat("%1、度量维度成员须为聚合的货币、数值或百分比类型","PeriodDisUtils_6","epm-eb-common",++i));
        stringBuilder.append("\n");
        stringBuilder.append(ResManager.loadResFormat("%1、其他维度都为明细维度成员的组合","PeriodDisUtils_7","epm-eb-common",++i));
        stringBuilder.append("\n");
        stringBuilder.append(ResManager.loadResFormat("%1、同时数据不能被锁定","PeriodDisUtils_8","epm-eb-common",++i));
        stringBuilder.append("\n\n");
        stringBuilder.append(ResManager.loadKDString("选中的单元格不符合要求的原因如下：","PeriodDisUtils_9","epm-eb-common",new Object[0]));
        stringBuilder.append("\n");
        // Each block is the first entry of the cell's point string list, a newline and its stored
        // reason, with a blank line between blocks. Every pojo therefore needs at least one point
        // string, because get(0) on an empty list throws.
        String periodDisNotLeafPojoListContentString = periodDisNotLeafPojoList.stream().map(item -> item.getPointStringList().get(0) + "\n" +item.getReasonString()).collect(Collectors.joining("\n\n"));
        stringBuilder.append(periodDisNotLeafPojoListContentString);
        return stringBuilder.toString();
    }

    /**
     * 是否开启期间分布
     *
     * @param abstractFormPlugin
     * @return true-已开启了期间分布；false-未开启期间分布
     */
    public static boolean isOpenPeriodDistribution(AbstractFormPlugin abstractFormPlugin) {
        // Resolves the distribution view from the plugin's page cache, then passes it to the
        // view-based overload.
        IFormView periodDistributionFormView = getPeriodDistributionFormView(abstractFormPlugin);
        return isOpenPeriodDistribution(periodDistributionFormView);
    }

    public static boolean isOpenPeriodDistribution(IFormView periodDistributionFormView) {
        if (periodDistributionFormView == null) {
            return false;
        }
        // Distribution counts as open exactly when the view's cache holds a non-blank
        // CURRENT_PROCESS_ID; a missing view counts as closed.
        String currentProcessIdString = CacheUtils.get(periodDistributionFormView.getPageCache(), "CURRENT_PROCESS_ID");
        return StringUtils.isNotBlank(currentProcessIdString);
    }

    /**
     * 获取期间分布的视图（浮动或右侧）
     *
     * @param abstractFormPlugin
     * @return 期间分布视图
     */
    public static IFormView getPeriodDistributionFormView(AbstractFormPlugin abstractFormPlugin) {
        // Uses the page id stored under perioddistribution_page_id in the host page cache, which
        // may be the floating or the right-side page; a blank id gives null.
        String currentShowPageIdString = abstractFormPlugin.getPageCache().get("perioddistribution_page_id");
        return getByPageIdFormView(abstractFormPlugin.getView(), currentShowPageIdString);
    }

    public static PeriodDisPageContext getCurrentPeriodDisPageContext(AbstractFormPlugin abstractFormPlugin) {
        IFormView panelFormView = getPeriodDistributionFormView(abstractFormPlugin);
        if (panelFormView == null) {
            return null;
        }
        // Reads the current process id from the distribution view and uses it as the context key,
        // so a context is found only if it was cached in that same view's page cache under that
        // id.
        String currentProcessIdString = CacheUtils.get(panelFormView.getPageCache(), "CURRENT_PROCESS_ID");
        if (StringUtils.isBlank(currentProcessIdString)) {
            return null;
        }
        return getPeriodDisPageContext(panelFormView.getPageCache(), currentProcessIdString);
    }

    public static IFormView getByPageIdFormView(IFormView formView, String pageIdString) {
        if (StringUtils.isBlank(pageIdString)) {
            return null;
        }
        return formView.getView(pageIdString);
    }

    /**
     * 获取期间分布右侧视图
     *
     * @param formView
     * @return 期间分布的右侧视图
     */
    public static IFormView getRightPanelFormView(IFormView formView) {
        // Reads the stored page id from the host form's cache and maps it to the right-side page
        // id before looking up the view.
        String pageIdString = formView.getPageCache().get("perioddistribution_page_id");
        if (StringUtils.isBlank(pageIdString)) {
            return null;
        }
        return formView.getView(getRightPageIdString(pageIdString));
    }

    public static String getRightPageIdString(String pageIdString) {
        if (StringUtils.isBlank(pageIdString)) {
            return null;
        }
        // Strips a trailing "_float", so "abc_float" becomes "abc"; ids without that suffix are
        // returned unchanged.
        if (pageIdString.endsWith("_float")) {
            return pageIdString.substring(0, pageIdString.length() - "_float".length());
        }
        return pageIdString;
    }

    public static int getRowIndexInt(PeriodDisPageContext periodDisPageContext) {
        int rowIndexInt = 0;
        // Returns the list position of the pojo whose id equals the selected id. It falls back to
        // 0 when nothing is selected or no pojo matches, so the first row is chosen by default.
        if (periodDisPageContext.getSelectedIdLong() != null) {
            Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(periodDisPageContext.getPeriodDisNotLeafPojoList(), item -> item.getIdLong().equals(periodDisPageContext.getSelectedIdLong()));
            if (targetIndexInteger != null) {
                rowIndexInt = targetIndexInteger;
            }
        }
        return rowIndexInt;
    }

    /**
     * 期间分布开启后进行校验：除保存、上传附件、附件删除、编写说明、刷新、关闭等操作外，
     * 提交或未完成期间分布时报出错误
     *
     * @param abstractFormPlugin
     * @param itemKeyString
     */
    public static void checkPeriodDistributionItemKey(AbstractFormPlugin abstractFormPlugin, String itemKeyString) {
        // These item keys are always allowed, whether distribution is open or not.
        if (Sets.newHashSet("save", "btn_attachement", "delattachement", "btn_weavedesc", "refresh", "btn_close", "btnclose", "exit").contains(itemKeyString)) {
            return;
        }
        IFormView periodDistributionFormView = getPeriodDistributionFormView(abstractFormPlugin);
        // When no distribution is open, every operation passes.
        if (!isOpenPeriodDistribution(periodDistributionFormView)) {
            return;
        }
        // commit is blocked whenever distribution is open, even after it has finished. Other items
        // pass once the click_sign mark is set and get a KDBizException until then.
        if (!"commit".equals(itemKeyString) && isFinishPeriodDistribution(periodDistributionFormView)) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("请完成期间分布后，再进行其他操作。","PeriodDistributionCommand2_2","epm-eb-formplugin",new Object[0]));
    }

    public static boolean isFinishPeriodDistribution(IFormView periodDistributionFormView) {
        if(periodDistributionFormView==null){
            // A missing view counts as finished.
            return true;
        }
        // A non-blank click_sign in the view's cache marks the distribution as finished.
        String signString = CacheUtils.get(periodDistributionFormView.getPageCache(), "click_sign");
        return StringUtils.isNotBlank(signString);
    }

    /**
     *
     * 是否是浮动界面
     *
     * @param formView
     */
    public static boolean isFloatBoolean(IFormView formView) {
        // A floating view is recognized only by a page id ending in "_float", the same suffix that
        // getRightPageIdString strips.
        return formView.getPageId().endsWith("_float");
    }

    /**
     * 关闭
     *
     * @param formView
     */
    public static void close(IFormView formView) {
        // Only the right-side view found through the host's perioddistribution_page_id is closed;
        // nothing happens when no page id is stored or no view matches.
        IFormView periodDistributionFormView = PeriodDisUtils.getRightPanelFormView(formView);
        if (periodDistributionFormView == null) {
            return;
        }
        // Calls close on the distribution view first, then hands that view to the host's
        // sendFormAction.
        periodDistributionFormView.close();
        formView.sendFormAction(periodDistributionFormView);
    }


}
