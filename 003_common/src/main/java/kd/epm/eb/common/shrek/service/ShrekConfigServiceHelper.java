package kd.epm.eb.common.shrek.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;

/**
 * OLAP（Shrek）设置
 */
public class ShrekConfigServiceHelper {

    /** 系统参数：是否启用多维数据库，缺省启用 */
    public static final String START_SHREK_KEY = "epm.eb.shrek.start";

    public static boolean isStartShrek() {
        // Any value but "false" (in any case) keeps the OLAP database on. A missing or misspelt
        // property leaves it enabled.
        return !"false".equalsIgnoreCase(System.getProperty(START_SHREK_KEY, "true"));
    }

    /**
     * Whether changes of the model must be carried to its OLAP cubes: the OLAP database is on and
     * the model is a budget-system model (BGMD or the new budget app).
     */
    public static boolean needDMLOlap(DynamicObject model) {
        // A null model, or OLAP switched off, needs no OLAP change.
        if (model == null || !isStartShrek()) {
            return false;
        }
        String reportType = model.getString("reporttype");
        return ApplicationTypeEnum.isBGMD(reportType) || ApplicationTypeEnum.BG.getIndex().equals(reportType);
    }

    /**
     * The settings for a model: its dynamic-storage parameters unless it is an EB model.
     */
    public static ShrekConfig getDefaultConfig(Model model) {
        ShrekConfig config = new ShrekConfig();
        // A null model or id gives settings without cube parameters, the same as an EB model.
        if (model != null && model.getId() != null && !model.isModelByEB()) {
            config.setCubeParams(ShrekParamUtils.getCubeParamsByCache(model.getId()));
        }
        return config;
    }

    public static ShrekConfig getDefaultConfig(DynamicObject model) {
        return getDefaultConfig(Model.of(model));
    }

    /**
     * Bare settings: no cube parameters, and delOlapMember off.
     */
    public static ShrekConfig getBgMDConfig() {
        return new ShrekConfig();
    }
}
