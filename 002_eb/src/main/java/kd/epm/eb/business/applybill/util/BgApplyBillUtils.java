/*
 * Reads budget-apply data from the multidimensional store and indexes it in two ways.
 * queryOlapData_new streams the rows for the requested member ranges and turns each row into a
 * cell keyed by getMembersKey. For each prefix length of the row dimensions, it also records which
 * member paths have data. getMembersKey puts MEASURE first and then the members in dimension
 * order.
 */
package kd.epm.eb.business.applybill.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;

/**
 * 预算申请单工具：多维数据的成员组合键与取数。
 * 成员组合键与多维数据读取的行一致：第一位为度量，之后按维度顺序为各维成员编码。
 */
public class BgApplyBillUtils {

    private static final Log log = LogFactory.getLog(BgApplyBillUtils.class);

    /** 取数的度量 */
    public static final String MEASURE = "FMONEY";

    private BgApplyBillUtils() {
    }

    private static class InnerClass {
        private static final BgApplyBillUtils instance = new BgApplyBillUtils();
    }

    public static BgApplyBillUtils getInstance() {
        return InnerClass.instance;
    }

    /**
     * 按维度顺序取成员组合键；缺少某一维度的成员时为 null
     */
    public MembersKey getMembersKey(Map<String, String> memberMap, String[] dimensionList) {
        // The key length is the number of dimensions plus one for the leading measure. For
        // example, dims [Entity, Account] with {Entity: E1, Account: A1} give [FMONEY, E1, A1].
        String[] keys = new String[dimensionList.length + 1];
        keys[0] = MEASURE;
        for (int i = 0; i < dimensionList.length; i++) {
            String member = memberMap.get(dimensionList[i]);
            // If any dimension has no member, the whole key is null instead of partial. Map
            // entries for other dimensions are ignored.
            if (member == null) {
                return null;
            }
            keys[i + 1] = member;
        }
        return MembersKey.of(keys);
    }

    /**
     * 按各维度成员范围读取数据集的多维数据，返回成员组合键到单元的映射；
     * 同时按行维度顺序记录有数据的成员前缀（第 i 项为前 i+1 个行维度成员以“!”连接）。
     */
    public Map<MembersKey, IKDCell> queryOlapData_new(IModelCacheHelper modelCacheHelper, Long modelId, Long datasetId,
                                                      Map<String, Set<String>> queryParam, List<Set<String>> dataKeyList,
                                                      List<String> rowDimKeys) {
        Map<MembersKey, IKDCell> dataMap = new HashMap<>(16);
        String[] dimensionList = modelCacheHelper.getDimensionNums(datasetId);
        List<String> selectDims = new ArrayList<>(Arrays.asList(dimensionList));
        Dataset dataset = modelCacheHelper.getDataSet(datasetId);
        // A model built by EB reads the model's cube; any other model reads the dataset's cube.
        String cubeNumber = modelCacheHelper.getModelobj().isModelByEB() ? ShrekOlapUtils.getCubeNumber(modelCacheHelper.getModelobj())
                : ShrekOlapUtils.getCubeNumber(dataset);
        // dataKeyList is padded in place to one set per row dimension, so every index written
        // below exists. Sets that are already there are kept and added to.
        while (dataKeyList.size() < rowDimKeys.size()) {
            dataKeyList.add(new HashSet<>(16));
        }
        // The reader receives a shallow copy of queryParam, not the caller's map.
        Map<String, Set<String>> queryMemberMap = new HashMap<>(queryParam);
        try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCacheHelper.getModelobj(), cubeNumber, queryMemberMap,
                selectDims, new OlapReadOption())) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                // Each row holds the value at index 0, then one member per dimension in
                // dimensionList order. A row without a value is skipped completely, so it adds
                // neither a cell nor any prefixes.
                if (row == null || row[0] == null) {
                    continue;
                }
                String[] members = new String[dimensionList.length];
                Map<String, String> memberMap = new HashMap<>(dimensionList.length);
                for (int i = 0; i < dimensionList.length; i++) {
                    members[i] = row[i + 1] == null ? null : row[i + 1].toString();
                    memberMap.put(dimensionList[i], members[i]);
                }
                KDCell cell = KDCell.of(members, dimensionList);
                cell.setValue(KDValue.valueOf(row[0]));
                // A row with a null member gives a null key and no map entry, but it still adds
                // prefixes below. When a combination appears twice, the last row read is kept.
                MembersKey key = getMembersKey(memberMap, dimensionList);
                if (key != null) {
                    dataMap.put(key, cell);
                }
                StringBuilder prefix = new StringBuilder();
                // Prefixes grow one row dimension at a time. For example, rowDimKeys [Entity,
                // Account] with members E1 and A1 add "E1" to set 0 and "E1!A1" to set 1. A row
                // dimension that is not in the row appends "null".
                for (int i = 0; i < rowDimKeys.size(); i++) {
                    if (prefix.length() > 0) {
                        prefix.append("!");
                    }
                    prefix.append(memberMap.get(rowDimKeys.get(i)));
                    dataKeyList.get(i).add(prefix.toString());
                }
            }
        }
        // Logs the cube and the number of distinct cells kept.
        log.info("queryOlapData_new: " + cubeNumber + " " + dataMap.size());
        return dataMap;
    }
}
