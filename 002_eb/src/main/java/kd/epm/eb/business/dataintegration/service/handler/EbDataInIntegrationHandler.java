/*
 * Reads the source data of a scheme whose source is another budget model. It finds the dataset
 * named in the scheme's source settings and collects the leaf members of each of that dataset's
 * dimensions under the dataset's views. It then reads every cell of those members from the OLAP
 * store and stores one row map per valued cell in the custom context as the source rows.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 来源为另一预算体系的数据输入集成：源数据是方案来源设置（sourcesysinfo）中数据集所在体系的多维数据，
 * 每个单元为一行：维度编码 -> 成员编码，金额度量（FMONEY）-> 值
 */
public class EbDataInIntegrationHandler extends SysDataInIntegrationHandler {

    public EbDataInIntegrationHandler() {
        // The parent constructor sets its source entity only for GL or BCM, so the entity stays
        // null here; this class's readData never uses it.
        super(IntegrationSchemeType.EB);
    }

    /**
     * 一次读出来源数据集各维度明细成员的全部单元
     */
    @Override
    public boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        EbSysSetting setting = (EbSysSetting) EASDataIntegrationUtil.desSysSetting(
                getDataIntegration().getObject().getString("sourcesysinfo"), IntegrationSchemeType.EB);
        Long datasetId = setting.getDataset();
        // Only the dataset's model id is read; the model cache supplies the views, dimensions and
        // members.
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "model.id", new QFilter("id", "=", datasetId).toArray());
        Long modelId = dataset.getLong("model.id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Maps each dimension number to the view whose members are listed for it in the loop
        // below.
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);
        List<String> dimNumbers = new ArrayList<>(16);
        Map<String, Set<String>> memberInfo = new HashMap<>(16);
        for (Dimension dimension : modelCache.getDimensionList(datasetId)) {
            Set<String> leaves = new LinkedHashSet<>(16);
            // Only leaf members are queried; the LinkedHashSet drops repeats and keeps member
            // order.
            for (Member member : dimension.getAllMembers(viewMap.get(dimension.getNumber()))) {
                if (member.isLeaf()) {
                    leaves.add(member.getNumber());
                }
            }
            dimNumbers.add(dimension.getNumber());
            memberInfo.put(dimension.getNumber(), leaves);
        }
        // The row building below takes cell[0] as the value and cell[i + 1] as the member of
        // dimNumbers.get(i), following the order passed here.
        QueryRequest request = new QueryRequest(modelId, datasetId, viewMap, memberInfo, dimNumbers);
        String valueField = FacTabFieldDefEnum.FIELD_MONEY.getField();
        List<Map<String, Object>> rows = new ArrayList<>(16);
        // The try-with-resources block closes the reader even when reading fails.
        try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(request, new OlapReadOption())) {
            while (reader.hasNext()) {
                Object[] cell = reader.next();
                // A cell without a value produces no row.
                if (cell[0] == null) {
                    continue;
                }
                // For dimensions [Entity, Account] and cell [100, E01, A01], the row is
                // {Entity=E01, Account=A01, money field=100}.
                Map<String, Object> row = new LinkedHashMap<>(dimNumbers.size() + 1);
                for (int i = 0; i < dimNumbers.size(); i++) {
                    row.put(dimNumbers.get(i), cell[i + 1]);
                }
                row.put(valueField, cell[0]);
                rows.add(row);
            }
        }
        cusContext.setSourceRowData(rows);
        return true;
    }
}
