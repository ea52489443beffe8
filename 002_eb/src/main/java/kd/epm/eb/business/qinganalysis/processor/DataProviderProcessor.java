/*
 * Works out which members a dimension of one data source is actually read with. getMembers keeps
 * plain members as they are and replaces each variable member by the members assigned to that
 * variable. The assignments come from the variable service on the first call and are then cached
 * on the instance. Later changes to the assignments are therefore not seen by the same processor.
 */
package kd.epm.eb.business.qinganalysis.processor;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.qinganalysis.QingAnalysisDSVarService;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVar;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据源取数前的成员处理：以变量选取的成员替换为变量赋值的成员（variablejson 为 DimMemberDto 的
 * json 数组）
 */
public class DataProviderProcessor {
    private final QingAnalysisDS qingAnalysisDS;
    /**
     * Filled lazily by getVarMembers and keyed "dimension number|variable". Null means not loaded
     * yet; an empty map means loaded with no assignments.
     */
    private Map<String, List<DimMemberDto>> varMembers;

    public DataProviderProcessor(QingAnalysisDS qingAnalysisDS) {
        this.qingAnalysisDS = qingAnalysisDS;
    }

    public QingAnalysisDS getQingAnalysisDS() {
        return qingAnalysisDS;
    }

    /**
     * 维度实际取数的成员：普通成员原样返回，变量成员换成其赋值的成员（未赋值的变量不取成员）
     */
    public List<DimMemberDto> getMembers(DimensionDto dimensionDto) {
        List<DimMemberDto> result = new ArrayList<>(16);
        if (dimensionDto.getMembers() == null) {
            return result;
        }
        for (DimMemberDto member : dimensionDto.getMembers()) {
            if (member.isVariable()) {
                // The key is built the same way getVarMembers builds it, e.g. dimension "Entity"
                // and variable "V1" give "Entity|V1". addAll does no de-duplication, so a member
                // both listed plainly and assigned to a variable appears twice.
                List<DimMemberDto> assigned = getVarMembers().get(dimensionDto.getDimNumber() + "|" + member.getNumber());
                if (assigned != null) {
                    result.addAll(assigned);
                }
            } else {
                result.add(member);
            }
        }
        return result;
    }

    private Map<String, List<DimMemberDto>> getVarMembers() {
        if (varMembers == null) {
            varMembers = new HashMap<>(16);
            List<QingAnalysisDSVar> vars = QingAnalysisDSVarService.getInstance().queryVarConf(qingAnalysisDS.getModelId(), qingAnalysisDS.getId());
            for (QingAnalysisDSVar var : vars) {
                // Variables whose json is null or empty get no entry, so getMembers drops them. A
                // later row with the same key overwrites an earlier one.
                if (StringUtils.isNotEmpty(var.getVariableJson())) {
                    varMembers.put(var.getDimNumber() + "|" + var.getVariable(), JSON.parseArray(var.getVariableJson(), DimMemberDto.class));
                }
            }
        }
        return varMembers;
    }
}
