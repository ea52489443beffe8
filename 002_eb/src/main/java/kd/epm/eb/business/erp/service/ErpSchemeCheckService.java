/*
 * Reads, writes and removes eb_erp_discheckdetail rows that record member-replacement problems
 * found while parsing a scheme; every operation selects rows by the scheme field. Saving stamps
 * each DTO's object with the scheme id and then saves them as a batch, and querying wraps each
 * returned row back into a DTO. The shared instance holds no state.
 */
package kd.epm.eb.business.erp.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.erp.dto.ErpDisMemberReplaceDto;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DynamicObjectUtils;

/**
 * 方案解析检查结果的查询、保存与删除
 */
public class ErpSchemeCheckService {
    private static final ErpSchemeCheckService instance = new ErpSchemeCheckService();
    public static ErpSchemeCheckService getInstance(){
        return instance;
    }

    /**
     * 获取方案的解析异常信息
     * @param schemeId
     * @return
     */
    public List<ErpDisMemberReplaceDto> getErpDisMemberReplaceDtoList(Long schemeId){
        QFilter qFilter = new QFilter("scheme","=",schemeId);

        // Fetches eight fields of every row for the scheme and wraps each row in a DTO; a scheme
        // with no rows gives an empty list.
        return QueryServiceHelper.query("eb_erp_discheckdetail",
                        new StringBuilder().append("entitynumber").append(",")
                                .append("bizid").append(",")
                                .append("dimension").append(",")
                                .append("view").append(",")
                                .append("biznum").append(",")
                                .append("bizname").append(",")
                                .append("memreplaceinfo").append(",")
                                .append("tips").toString(),
                        qFilter.toArray()).stream()
                .map(ErpDisMemberReplaceDto::new)
                .collect(Collectors.toList());
    }

    /**
     * 保存方案解析异常信息
     * @param schemeId
     * @param erpDisMemberReplaceDtoList
     */
    public void saveErpDisMemberReplaceDtoList(Long schemeId,Collection<ErpDisMemberReplaceDto> erpDisMemberReplaceDtoList){
        // Empty input returns before any save call.
        if(CollectionUtils.isEmpty(erpDisMemberReplaceDtoList)){
            return;
        }
        List<DynamicObject> objects = new ArrayList<>(erpDisMemberReplaceDtoList.size());
        for (ErpDisMemberReplaceDto erpDisMemberReplaceDto : erpDisMemberReplaceDtoList) {
            DynamicObject dyObject = erpDisMemberReplaceDto.getDyObject();
            // Setting the scheme id ties the row to the same filter that the query, delete and
            // exists methods use.
            dyObject.set("scheme",schemeId);
            objects.add(dyObject);
        }

        // Saves all objects in one call. Nothing here removes rows saved earlier for the scheme;
        // only the delete method below does that.
        DynamicObjectUtils.save(objects.toArray(new DynamicObject[0]));
    }

    /**
     * 删除方案解析异常信息
     * @param schemeId
     */
    public void deleteErpDisMemberReplaceDtoList(Long schemeId){
        // Removes every check row of the scheme, whatever its content.
        DeleteServiceHelper.delete("eb_erp_discheckdetail",new QFilter("scheme","=",schemeId).toArray());
    }

    /**
     * 判断方案下是否存在解析异常信息
     * @param schemeId
     * @return
     */
    public boolean existErpDisMemberReplaceErrorInfo(Long schemeId){
        // True when at least one row for the scheme exists, without loading any row.
        return QueryServiceHelper.exists("eb_erp_discheckdetail",new QFilter("scheme","=",schemeId).toArray());
    }
}
