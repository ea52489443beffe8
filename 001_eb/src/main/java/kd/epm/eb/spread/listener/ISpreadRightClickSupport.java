package kd.epm.eb.spread.listener;

import kd.bos.form.IFormView;

/**
 * @description
 * 电子表格交互功能：支持钻取明细，查看计算过程，单元格批注，环境变量等交互功能
 */
public interface ISpreadRightClickSupport {
    // 钻取明细
    default void drillthrough(Object param) {
    }

    // 查看计算过程
    default void viewComputeProcess(Object param) {
    }

    // 勾稽检查具体结果
    default void examineLinkCheck(Object param) {
    }

    // 期间分摊表
    default void periodDistribution(Object param) {
    }

    // 批量查看附件
    default void viewAttchement(Object param) {
    }

    // 查看附件
    default void showAttchement(Object param) {
    }

    // 删除附件
    default void deleteAttchement(Object param) {
    }
    // 在选中行处插入行
    default void insertFloatRows(Object param) {
    }
    // 清除选中行内容
    default void clearSelectArea(Object param) {
    }
    // 打开表单上次调整弹框
    default void openAdjustmementPage(Object param) {
    }
    // 打开表单上次日志调整弹框
    default void openAdjuestmementLogPage(Object param) {
    }

    // 数据明细
    default void dataDetailsItem(Object param) {
    }

    /********************************************* 套列排序 *************************************************/
    // 按升序排序
    default void orderByAsc(Object param) {
    }

    // 降序排序
    default void orderByDesc(Object param) {
    }

    // 自定义排序
    default void orderByCustom(Object param) {
    }

    /********************************************* 报表超链接 *************************************************/
    // 设置报表超链接
    default void templateHyperLink(Object param) {
    }

    // 清除报表超链接
    default void clearTemplateHyperLink(Object param) {
    }

    // 打开报表超链接
    default void openHyperLinkTemplate(Object params) {
    }

    // 跳转报表
    default void reportHyperLink(Object params) {
    }

    /********************************************* 动环&频度 *************************************************/
    // 生成当期数据操作
    default void currentPeriod(Object params) {
    }

    // 生成累计数据操作
    default void accumulatePeriod(Object params) {
    }

    /********************************************* 值预测 *************************************************/
    // 值预测
    default void predictData(Object param) {
    }

    /********************************************* 版本间对比 *************************************************/
    // 版本间对比
    default void versionconstrast(Object param, IFormView constrastView, boolean isRefresh) {
    }
}
