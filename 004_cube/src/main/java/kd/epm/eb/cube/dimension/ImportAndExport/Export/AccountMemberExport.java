/*
 * Exports account dimension members, adding account type, debit/credit direction and linked
 * metrics to what the base plugin queries and writes. The base class drives the export and calls
 * back into getQueryFields, getQueryBuilder and setSelfDataToBook. This subclass extends the field
 * list and the filter, then writes four extra cells before the custom properties. Metric lookups
 * are loaded once per instance and reused for every row.
 */
package kd.epm.eb.cube.dimension.ImportAndExport.Export;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.Row;

public class AccountMemberExport extends DimMemberExportBasePlugin {
    private final long datasetId;

    protected long getDatasetId() {
        return datasetId;
    }

    public AccountMemberExport(String memberKey, long modelId, long dimensionId, long datasetId) {
        // Passes 0 as the view id; datasetId is kept in its own field for the query filter.
        super(memberKey, modelId, dimensionId, 0);
        this.datasetId = datasetId;
    }

    @Override
    protected String getQueryFields() {
        StringBuilder fields = new StringBuilder(super.getQueryFields());
        // setSelfDataToBook reads these two columns through transAccountType and transDebitCreDit,
        // so dropping them would leave those cells built from null values.
        fields.append(",accounttype,drcrdirect");
        return fields.toString();
    }

    @Override
    protected QFBuilder getQueryBuilder() {
        QFBuilder builder = super.getQueryBuilder();
        if(!getModel().isModelByEB()){//非EB模型时按数据集过滤
            // Keeps members of the given dataset plus those stored with dataset 0. For datasetId 5
            // the filter is dataset in (5, 0). Exports for EB models skip this filter entirely.
            builder.add("dataset", "in", new Object[]{getDatasetId(), 0L});
        }
        return builder;
    }

    @Override
    protected void setSelfDataToBook(Row row, int cellNum, Map<String, Object> object, Map<String, Integer> numberRowHeadMap) {
        // Cell order must follow the template columns after the common ones: aggregation, account
        // type, direction, metrics, then the custom properties starting at the advanced cellNum.
        setCellValue(row.createCell(cellNum++), getVoUtils().getAggOprt(object.get("aggoprt")));
        setCellValue(row.createCell(cellNum++), getVoUtils().transAccountType(object.get("accounttype")));
        setCellValue(row.createCell(cellNum++), getVoUtils().transDebitCreDit(object.get("drcrdirect")));
        setCellValue(row.createCell(cellNum++), tranceMetric((Long) object.get("id")));
        exportCustomProperty(row, cellNum, object);
    }

    /**
     * 缓存科目对应的指标，避免重复查询
     */
    private Map<Long, Set<String>> metricMap=null;
    /**
     * Joined strings keyed by the metric set, so accounts whose sets are equal reuse one
     * comma-joined string.
     */
    private final Map<Set<String>,String> metricStrMap =Maps.newHashMap();
    /**
     * Returns null for model types other than BGMD or new EB, and also when the account has no
     * metrics. Otherwise it returns the set joined with commas, e.g. {M1, M2} gives "M1,M2" in the
     * set's iteration order. The first call loads the whole model's account-to-metric map.
     */
    protected String tranceMetric(Long accountId){
        String metrics=null;
        if(getModel().isModelByBGMD() || getModel().isModelByNewEB()){
            if(metricMap==null) {
                metricMap = MetricUtils.queryMetricByAccount(getModelId());
            }
            Set<String> _metricSet=metricMap.get(accountId);
            if(CollectionUtils.isNotEmpty(_metricSet)){
                metrics= metricStrMap.computeIfAbsent(_metricSet,f-> StringUtils.join(_metricSet,','));
            }
        }
        return metrics;
    }

    @Override
    protected List<String> getExportMulLangFiled() {
        return getBaseExportMulLangFiled();
    }

    @Override
    protected boolean isEnableExportMulLangDim(){
        return true;
    }
}
