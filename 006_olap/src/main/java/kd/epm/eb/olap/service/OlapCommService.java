/*
 * Offers one shared entry point for OLAP reads, saves and rule calculations. The query methods
 * pass their request straight to OlapManager's singleton, while queryByRule, save and calcAndSave
 * build a fresh biz template per call, configure it and run doService, so no template state is
 * shared between calls. calcAndSave also writes an operation log entry when the calculation
 * returned cells.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapCalcOption;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.biztemplate.QueryBizTemplate;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * olap通用单例访问服务
 */
public class OlapCommService {

    private static final Log log = LogFactory.getLog(OlapCommService.class);

    /**
     * The instance is created only when getInstance first loads InnerClass, and JVM class
     * initialization makes that creation happen once even with concurrent callers.
     */
    private static class InnerClass {
        private static OlapCommService instance = new OlapCommService();
    }

    public static OlapCommService getInstance() {
        return InnerClass.instance;
    }

    /**
     * 通用查询
     */
    public List<BGCell> queryList(QueryRequest request) {
        return OlapManager.getInstance().queryList(request);
    }

    /**
     * 通用查询
     */
    public List<BGCell> queryList(QueryRequest request, OlapReadOption olapReadOption) {
        return OlapManager.getInstance().queryList(request, olapReadOption);
    }

    /**
     * 通用查询
     */
    public ArrayList<Object[]> queryObject(QueryRequest request, OlapReadOption olapReadOption) {
        return OlapManager.getInstance().queryObject(request, olapReadOption);
    }

    /**
     * 通用查询
     */
    public List<BGCell> queryLeafList(QueryRequest request) {
        return OlapManager.getInstance().queryLeafList(request);
    }


    /**
     * 查询服务，不做读权限过滤
     */
    public List<BGCell> queryByRule(AlgoCalcRequest request) {
        QueryBizTemplate queryBizTemplate = QueryBizTemplate.newInstance();
        // Read-permission filtering is switched off before doService runs, so results are not
        // narrowed by the caller's read rights.
        queryBizTemplate.setFilterPermRead(false);
        return queryBizTemplate.doService(request);
    }

    /**
     * 保存服务，不经过计算
     */
    public List<BGCell> save(SaveRequest request) {
        SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
        return saveBizTemplate.doService(request);
    }

    /**
     * 按指定写入选项保存，不经过计算
     */
    public List<BGCell> save(SaveRequest request, OlapWriteOption writeOption) {
        SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
        // The given write option is set on the new template before doService; the other save
        // overload leaves it unset.
        saveBizTemplate.setOlapWriteOption(writeOption);
        return saveBizTemplate.doService(request);
    }

    /**
     * 带业务规则的保存
     */
    public List<BGCell> calcAndSave(AlgoCalcRequest request) {
        // Delegates with a default-constructed OlapCalcOption, so both overloads share one path.
        return calcAndSave(request, new OlapCalcOption());
    }

    /**
     * 查询，计算，保存
     */
    public List<BGCell> calcAndSave(AlgoCalcRequest request, OlapCalcOption calcOption) {
        CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
        calcBizTemplate.setOlapCalcOption(calcOption);
        // Asks the template to return the changed cells; the emptiness check below depends on that
        // list.
        calcBizTemplate.setReturnChangeData(true);
        List<BGCell> cells = calcBizTemplate.doService(request);
        // The operation log is written only when at least one cell came back; an empty result
        // leaves no log entry.
        if (!cells.isEmpty()) {
            //增加日志记录
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("规则计算", "AbstractOlapServiceCaller_11", "epm-eb-olap");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("计算并保存", "AbstractOlapServiceCaller_12", "epm-eb-olap");
            OperationLogUtil.log("bgmd", "eb_bizruleset", "rulecalc", "rulecalc", opNameBridge, opDescBridge, null);
        }
        return cells;
    }


}
