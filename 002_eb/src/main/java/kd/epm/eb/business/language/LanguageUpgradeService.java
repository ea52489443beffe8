/*
 * Fills blank name-style columns in model tables from their zh_CN row in the matching "_l"
 * language table. upgrade builds a fixed list of table descriptors, then runs them in two passes.
 * The first pass runs once per model id for descriptors that have a model column, and the second
 * runs once overall for descriptors without one. For each descriptor and scope, executeUpgrade
 * builds two UPDATE statements with getSqlBuilder and getSqlBuilder1 and runs them in that order
 * on the epm route. The column width comes from the descriptor or from entity metadata.
 */
package kd.epm.eb.business.language;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.MetaUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class LanguageUpgradeService {
    public static final Log log = LogFactory.getLog(LanguageUpgradeService.class);
    /**
     * Index constants into each descriptor array: 0 main table, 1 entity number, 2 language
     * column, 3 width (null means look it up in metadata), 4 model column (null means the table is
     * not filtered by model).
     */
    private static final int MAIN_TABLE = 0;
    private static final int ENTITY_NUMBER = 1;
    private static final int LANGUAGE_FIELD = 2;
    private static final int LANGUAGE_LENGTH = 3;
    private static final int MODEL_FIELD = 4;

    /**
     * Returns a new instance on each call; the only shared state is the static logger.
     */
    public static LanguageUpgradeService get() {
        return new LanguageUpgradeService();
    }

    /**
     * 升级
     */
    public void upgrade(Set<Long> modelIds) {
        // With no model ids nothing runs, not even the second pass over tables that have no model
        // column.
        if (modelIds == null || modelIds.isEmpty()) {
            return;
        }
        List<String[]> upgradeDatas = getUpgradeData();
        this.executeUpgrade(modelIds, upgradeDatas);
    }

    /**
     * 获取需要升级的字段
     */
    private List<String[]> getUpgradeData() {
        // List order is execution order; every entry here has a null width, so all widths come
        // from metadata.
        List<String[]> upgradeDatas = Lists.newLinkedList();
        // A null model column means this table is only updated in the second pass.
        upgradeDatas.add(new String[]{ "t_eb_model", "epm_model", "fname", null, null });
        upgradeDatas.add(new String[]{ "t_eb_dimension", "epm_dimension", "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_structofent", SysDimensionEnum.Entity.getMemberTreemodel(), "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_structofaccount", SysDimensionEnum.Account.getMemberTreemodel(), "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_structofaudittrial", SysDimensionEnum.AuditTrail.getMemberTreemodel(), "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_structofbperiod", SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_structofdatetype", SysDimensionEnum.DataType.getMemberTreemodel(), "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_structofcurrency", SysDimensionEnum.Currency.getMemberTreemodel(), "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_structoffy", SysDimensionEnum.Year.getMemberTreemodel(), "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_structofperiod", SysDimensionEnum.Period.getMemberTreemodel(), "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_structoficentity", SysDimensionEnum.InternalCompany.getMemberTreemodel(), "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_structofmetric", SysDimensionEnum.Metric.getMemberTreemodel(), "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_structofprocess", SysDimensionEnum.Process.getMemberTreemodel(), "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_structofscene", SysDimensionEnum.Scenario.getMemberTreemodel(), "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_structofversion", SysDimensionEnum.Version.getMemberTreemodel(), "fname", null, "fmodelid" });
        //其它维度
        upgradeDatas.add(new String[]{ "t_eb_structofdefined", "epm_userdefinedmembertree", "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_viewmember", "eb_viewmember", "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_customproperty", "eb_customproperty", "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_dimensionrelation", "epm_dimensionrelation", "fname", null, "fmodelid" });
        // This table is filtered by its fsrcmodel column instead of fmodelid.
        upgradeDatas.add(new String[]{ "t_eb_dim_membermap", "eb_dim_membermap", "fname", null, "fsrcmodel" });
        upgradeDatas.add(new String[]{ "t_eb_templatecatalog", "eb_templatecatalog", "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_template", "eb_templateentity", "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_ebtemplatecatalog", "eb_templatecatalog_bg", "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_ebtemplate", "eb_templateentity_bg", "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_offsetrulecatalog", "eb_offsetrulecatalog", "fname", null, "fmodelid" });
        upgradeDatas.add(new String[]{ "t_eb_offsetrule", "eb_offsetrule", "fname", null, "fmodelid" }); //抵消关系
        upgradeDatas.add(new String[]{ "t_eb_sharedimension", "eb_sharedimension", "fname", null, "fmodelid" }); // 共享维度名称

        upgradeDatas.add(new String[]{"t_eb_analysiscanvas_cate", "eb_analysiscanvas_cate", "fname", null, null});
        upgradeDatas.add(new String[]{"t_eb_analysiscanvas_cmp", "eb_analysiscanvas_cmp", "fname", null, "fmodelid"});
        // The same table appears twice so that fname and fdesc are each filled in their own
        // statements.
        upgradeDatas.add(new String[]{"t_eb_analysiscanvas_cmp", "eb_analysiscanvas_cmp", "fdesc", null, "fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_rptscheme", "eb_rptscheme", "fname", null, "fmodelid"});
        upgradeDatas.add(new String[]{"t_eb_periodvariable", "eb_periodvariable", "fname", null, "fmodelid"});

        return upgradeDatas;
    }

    private void executeUpgrade(Set<Long> modelIds, List<String[]> upgradeDatas) {
        if (CollectionUtils.isEmpty(modelIds) || CollectionUtils.isEmpty(upgradeDatas)) {
            return;
        }
        // Of the 32 descriptors, 30 have a model column, so with 3 model ids this pass runs 30 × 3
        // = 90 descriptor updates; the other 2 return early inside executeUpgrade.
        for (Long _modelId : modelIds) {
            for (String[] _upgradeData : upgradeDatas) {
                this.executeUpgrade(_modelId, _upgradeData, true);
            }
        }
        // Runs each descriptor once with no model id; only the 2 entries without a model column
        // pass the check below, however many models were given.
        for (String[] _upgradeData : upgradeDatas) {
            this.executeUpgrade(null, _upgradeData, false);
        }
    }

    /**
     * 执行升级
     */
    private void executeUpgrade(Long modelId, String[] upgradeData, boolean hasModelField) {
        // A malformed descriptor is logged and skipped, so the remaining descriptors still run.
        if (upgradeData == null || upgradeData.length < 5) {
            log.warn("upgradeData error." + JSONUtils.toString(upgradeData));
            return;
        }

        if (hasModelField) {
            if (IDUtils.isNull(modelId)) {
                log.warn("modelId is null");
                return;
            }
            // A descriptor without a model column cannot be scoped to a model, so the per-model
            // pass leaves it to the second pass.
            if (StringUtils.isEmpty(upgradeData[MODEL_FIELD])) {
                log.info("model-Field is null");
                return;
            }
        } else {
            // Skipping model-scoped descriptors here stops them from being updated across all
            // models with no filter.
            if (StringUtils.isNotEmpty(upgradeData[MODEL_FIELD])) { //以下字段无需模型SQL
                return;
            }
        }

        // zh_CN is the only locale copied into the main column.
        String upgrade_lang = "zh_CN";
        try {
            SqlBuilder sql = getSqlBuilder(modelId, upgradeData, upgrade_lang);
            DB.execute(BgBaseConstant.epm, sql);

            sql = getSqlBuilder1(modelId, upgradeData, upgrade_lang);
            DB.execute(BgBaseConstant.epm, sql);
        } catch (Throwable ex) {
            log.error("executeUpgrade-error", CommonServiceHelper.getStackTraceStr(ex));
            throw ex;
        }
    }

    @NotNull
    protected static SqlBuilder getSqlBuilder(Long modelId, String[] upgradeData, String upgrade_lang) {
        // For example t_eb_dimension reads from t_eb_dimension_l.
        String main_Table = upgradeData[MAIN_TABLE];
        String lang_Table = main_Table + "_l";
        String lang_Field = upgradeData[LANGUAGE_FIELD];
        String lang_length = upgradeData[LANGUAGE_LENGTH];
        // With no width given, the column name minus its first letter is looked up in the entity
        // metadata; for example fname on epm_dimension looks up field name, and left() cuts the
        // copied text to that width.
        if(StringUtils.isEmpty(lang_length)){
            lang_length = String.valueOf(MetaUtils.getMetaLength(upgradeData[ENTITY_NUMBER],lang_Field.substring(1)));
        }
        String model_Field = upgradeData[MODEL_FIELD];

        /*
         * 原则：以中文为主，无值就去取
         * update t_eb_dimensionrelation set fname = (select left(l.fname, len) from t_eb_dimensionrelation_l l where l.fid = t_eb_dimensionrelation.fid and flocaleid = 'zh_CN') where fmodelid = ??? and (fname = '' or fname = ' ') and exists (select 1 from t_eb_dimensionrelation_l where fid = t_eb_dimensionrelation.fid and flocaleid = 'zh_CN')
         *
         */
        SqlBuilder sql = new SqlBuilder();
        // Only rows whose column is '' or a single space are changed, and the exists clause limits
        // it to rows that have a zh_CN row. The model id is bound as a parameter, while table and
        // column names are joined in from the descriptor.
        if (StringUtils.isNotEmpty(model_Field)) {
            sql.append(
                    "update " + main_Table + " set " + lang_Field + " = (select left(l." + lang_Field + ", "+lang_length+") from " + lang_Table + " l where l.fid = " + main_Table + ".fid and flocaleid = '" + upgrade_lang + "') where " + model_Field + " = ?  and (" + lang_Field + " = '' or " + lang_Field + " = ' ') and exists (select 1 from " + lang_Table + " where fid = " + main_Table + ".fid and flocaleid = '" + upgrade_lang + "')",
                    modelId);
        } else {
            // Without a model column the update covers every blank row in the table.
            sql.append(
                    "update " + main_Table + " set " + lang_Field + " = (select left(l." + lang_Field + ", "+lang_length+") from " + lang_Table + " l where l.fid = " + main_Table + ".fid and flocaleid = '" + upgrade_lang + "') where (" + lang_Field + " = '' or " + lang_Field + " = ' ') and exists (select 1 from " + lang_Table + " where fid = " + main_Table + ".fid and flocaleid = '" + upgrade_lang + "')"
            );
        }
        return sql;
    }

    @NotNull
    protected static SqlBuilder getSqlBuilder1(Long modelId, String[] upgradeData, String upgrade_lang) {
        String main_Table = upgradeData[MAIN_TABLE];
        String lang_Table = main_Table + "_l";
        String lang_Field = upgradeData[LANGUAGE_FIELD];
        String lang_length = upgradeData[LANGUAGE_LENGTH];
        // The width is worked out the same way as in getSqlBuilder.
        if(StringUtils.isEmpty(lang_length)){
            lang_length = String.valueOf(MetaUtils.getMetaLength(upgradeData[ENTITY_NUMBER],lang_Field.substring(1)));
        }
        String model_Field = upgradeData[MODEL_FIELD];

        /*
         *  原则：以中文为主，无值就去取
         * update t_eb_dimensionrelation set fname = (select left(l.fname, len) from t_eb_dimensionrelation_l l where l.fid = t_eb_dimensionrelation.fid and flocaleid = 'zh_CN') where fmodelid = ??? and (fname = '' or fname = ' ') and exists (select 1 from t_eb_dimensionrelation_l where fid = t_eb_dimensionrelation.fid and flocaleid = 'zh_CN')
         *
         */
        SqlBuilder sql = new SqlBuilder();
        // Produces the same statement as getSqlBuilder apart from spacing, so running it second
        // only affects rows that are still blank.
        if (StringUtils.isNotEmpty(model_Field)) {
            sql.append(
                    "update " + main_Table + " set " + lang_Field + " = (select left(l." + lang_Field + ", "+lang_length+") from " + lang_Table + " l where l.fid = " + main_Table + ".fid and flocaleid = '" + upgrade_lang + "') where " + model_Field + " = ?  and (" + lang_Field + " = '' or " + lang_Field + " = ' ') " + " and exists (select 1 from " + lang_Table + " where fid = " + main_Table + ".fid and flocaleid = '" + upgrade_lang + "')",
                    modelId);
        } else {
            // Same unfiltered form as the branch in getSqlBuilder.
            sql.append(
                    "update " + main_Table + " set " + lang_Field + " = (select left(l." + lang_Field + ", "+lang_length+") from " + lang_Table + " l where l.fid = " + main_Table + ".fid and flocaleid = '" + upgrade_lang + "') where (" + lang_Field + " = '' or " + lang_Field + " = ' ') and exists (select 1 from " + lang_Table + " where fid = " + main_Table + ".fid and flocaleid = '" + upgrade_lang + "')"
            );
        }
        return sql;
    }
}
