package kd.epm.eb.common.sonmodel;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Main and sub models (eb_mainsubmodel_base: one row per sub model, id of the sub model, with the
 * templates synchronized from the main model in templateentry).
 */
public class BgmdMainSubControlHelper {

    public static final String MAIN_SUB_MODEL = "eb_mainsubmodel_base";

    private static final BgmdMainSubControlHelper INSTANCE = new BgmdMainSubControlHelper();

    public static BgmdMainSubControlHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the template of the sub model was synchronized from its main model, so the
     * dimensions the sub model adds are collected under the member named like the dimension.
     */
    public boolean checkTemplateNewDimIsCollect(Long modelId, Long templateId) {
        // True only when the sub model's row lists this template among the synchronized ones; a
        // model without a row gives false.
        return QueryServiceHelper.exists(MAIN_SUB_MODEL, new QFilter("id", "=", modelId)
                .and("templateentry.template", "=", templateId).toArray());
    }
}
