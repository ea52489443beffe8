/*
 * Reads the INIT_MODEL_NUMBER parameter from t_eb_param and splits its comma-separated entries
 * into model numbers that apply to the current account. It then looks up the ids of models whose
 * fshownumber is one of those numbers. The result is an empty list when the parameter is missing
 * or empty, or when no entry applies.
 */
package kd.epm.eb.common.cache.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.StringUtils;

public class ModelCacheNoCleanupUtils {
    //Key
    private static final String INIT_MODEL_NUMBER="INIT_MODEL_NUMBER";
    //查询不清理缓存的模型id
    public static List<Long> queryNoCleanup(){
        List<Long> modelIds=new ArrayList<>(10);
        Set<String>  modelNumbers=new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet("queryInitParam",
                BgBaseConstant.epm,
                "select fvalue from t_eb_param where fnumber = ?",
                new Object[]{INIT_MODEL_NUMBER})){
                // Only the first column of the first row is read.
                if (ds != null && ds.hasNext()){
                    String numbers=ds.next().getString(0);
                    if(StringUtils.isNotEmpty(numbers)){
                      String[] splits=numbers.split(",");
                      //模型编码:账套ID,模型编码 这类形式，逗号分隔
                      for(String number:splits){
                          // Example with current account 100 and value "M1:100,M2:200,M3": M1 is
                          // kept, M2 is dropped, and M3 has no account part, so it is kept for
                          // every account. An entry that starts with a colon goes to the else
                          // branch and is kept whole.
                          if(number.indexOf(":")>0){
                              String[] sn=number.split(":");
                              //只取当前账套的模型编码
                              if(sn[1].equals(RequestContext.getOrCreate().getAccountId())){
                                  modelNumbers.add(sn[0]);
                              }
                          }else{
                              modelNumbers.add(number);
                          }
                      }
                    }
                }

            }
        // The model query runs only when at least one number was collected.
        if(!modelNumbers.isEmpty()){
            SqlBuilder  sql = new SqlBuilder();
            sql.append("select fid from t_eb_model",new Object[0]);
            sql.appendIn(" where fshownumber", modelNumbers.toArray());
            try (DataSet ds = DB.queryDataSet("queryParamModel", BgBaseConstant.epm, sql)) {
                while (ds != null && ds.hasNext()) {
                    modelIds.add(ds.next().getLong(0));
                }
            }
        }
        return modelIds;
    }
}
