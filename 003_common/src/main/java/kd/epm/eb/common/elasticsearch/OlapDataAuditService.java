/*
 * Tags each OLAP save or compute command with an audit id and a business-event number, and writes
 * a matching JSON document to the Elasticsearch audit index. enhanceCommandWithAudit drives the
 * flow: it checks isEnable, takes the event from the thread's save context, sets both command
 * properties, builds the document with buildDoc, makes sure the index exists and inserts the
 * document. The shared instance holds the id counter and the index-checked flag that every thread
 * uses.
 */
package kd.epm.eb.common.elasticsearch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;

/**
 * 写数审计：每条写入/计算命令带上审计标识，并在 Elasticsearch 的审计索引中记一条日志
 * （谁、何时、哪个体系和立方体、什么业务事件、写了哪些维度或计算了什么）。
 * <p>
 * 只在配置了 elasticsearch.server.audit 且 enable 不为 false 时记录。
 */
public class OlapDataAuditService {
    private static final Log log = LogFactory.getLog(OlapDataAuditService.class);

    public static final String AUDIT_REGION = "audit";
    public static final String AUDIT_CONFIG_KEY = "elasticsearch.server." + AUDIT_REGION;
    /** 命令上的审计标识属性 */
    public static final String PROP_AUDIT_ID = "auditId";
    public static final String PROP_AUDIT_EVENT = "auditEvent";

    private static final OlapDataAuditService INSTANCE = new OlapDataAuditService();

    public static OlapDataAuditService getInstance() {
        return INSTANCE;
    }

    private volatile boolean indexChecked = false;
    private long seq = 0L;

    public boolean isEnable() {
        // The system property only has to be present and non-blank; its value is not read here.
        // The audit region's server config then decides, and only an enable entry equal to
        // "false", in any letter case, turns auditing off, so a missing entry leaves it on.
        String value = System.getProperty(AUDIT_CONFIG_KEY);
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        return !"false".equalsIgnoreCase(ElasticSearchService.getInstance().getServerConfig(AUDIT_REGION).get("enable"));
    }

    /**
     * Marks the command with an audit id and the business event of the current save context, and
     * writes the audit record. Does nothing while auditing is not configured.
     */
    public void enhanceCommandWithAudit(String modelNumber, String cubeNumber, CommandInfo command) {
        // Checked first, so that without the config no properties are added to the command and
        // Elasticsearch is not called.
        if (command == null || !isEnable()) {
            return;
        }
        SaveDataContext context = OlapContext.getSaveDataContext();
        // With no save context on the thread, or one without an event, the write is recorded as
        // Other.
        OlapDataAuditEventEnum event = context == null || context.getEvent() == null ? OlapDataAuditEventEnum.Other
                : context.getEvent();
        String auditId = nextAuditId();
        // Both properties are set before buildDoc, so the properties map in the document already
        // holds auditId and auditEvent, and the command carries the same id as its document.
        command.getProperties().set(PROP_AUDIT_ID, auditId);
        command.getProperties().set(PROP_AUDIT_EVENT, event.getNumber());

        Map<String, Object> doc = buildDoc(auditId, event, modelNumber, cubeNumber, command);
        ElasticSearchService es = ElasticSearchService.getInstance();
        String index = es.getServerConfig(AUDIT_REGION).get("index");
        // The index name comes from the audit region's config; checkIndex creates the index with
        // default settings the first time it finds it missing.
        checkIndex(es, index);
        es.insertDoc(index, JSON.toJSONString(doc));
        log.info("olap-data-audit:" + auditId + "," + event.getNumber() + "," + modelNumber + "," + cubeNumber);
    }

    /**
     * Milliseconds, a hyphen and a counter, e.g. 1000-41 then 1000-42; synchronized so two threads
     * in the same millisecond still get distinct ids.
     */
    private synchronized String nextAuditId() {
        return System.currentTimeMillis() + "-" + (++seq);
    }

    private void checkIndex(ElasticSearchService es, String index) {
        // Double-checked: the volatile flag lets later calls skip the lock, and the second check
        // inside it stops two first callers from both creating the index. If createIndex throws,
        // the flag stays false and the next call tries again.
        if (indexChecked) {
            return;
        }
        synchronized (this) {
            if (!indexChecked) {
                if (!es.isIndexExist(index)) {
                    es.createIndex(index, "_doc", es.getDefaultIndexSettings(), null);
                }
                indexChecked = true;
            }
        }
    }

    protected Map<String, Object> buildDoc(String auditId, OlapDataAuditEventEnum event, String modelNumber,
                                           String cubeNumber, CommandInfo command) {
        // An ordered map keeps the JSON keys in insertion order: common fields first, then fields
        // for the command type, then the properties.
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("auditId", auditId);
        doc.put("event", event.getNumber());
        doc.put("eventName", event.getName());
        doc.put("model", modelNumber);
        doc.put("cube", cubeNumber);
        // User, account and trace fields are left out when no request context is bound to the
        // thread.
        RequestContext ctx = RequestContext.get();
        if (ctx != null) {
            doc.put("userId", ctx.getUserId());
            doc.put("userName", ctx.getUserName());
            doc.put("accountId", ctx.getAccountId());
            doc.put("traceId", ctx.getTraceId());
        }
        // Formatted to the millisecond in the JVM's default time zone.
        doc.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        doc.put("command", command.getClass().getSimpleName());
        if (command instanceof SaveCommandInfo) {
            SaveCommandInfo save = (SaveCommandInfo) command;
            doc.put("dimensions", save.getDimensions());
            doc.put("measures", save.getMeasures());
            doc.put("increment", save.isIncrement());
            // Fixed dimensions become a name-to-member map; a repeated name keeps its last member.
            Map<String, String> fixed = new LinkedHashMap<>();
            for (FixedDimension fd : save.getFixedDimensions()) {
                fixed.put(fd.getName(), fd.getMember());
            }
            doc.put("fixedDimensions", fixed);
        } else if (command instanceof ComputingCommandInfo) {
            ComputingCommandInfo compute = (ComputingCommandInfo) command;
            doc.put("mainDimension", compute.getMainDimName());
            doc.put("measure", compute.getMainMeaName());
            List<String> expressions = new ArrayList<>();
            for (FelLambdaExpressionItem item : compute.getExpressionItems()) {
                expressions.add(item.getExpressLeft() + "=" + item.getExpression());
            }
            doc.put("expressions", expressions);
            Map<String, List<String>> filters = new LinkedHashMap<>();
            // A missing filter list gives an empty map, and a filter without values maps to an
            // empty list. Each value list is copied into a new list.
            if (compute.getFilter() != null) {
                for (DimensionFilterItem filter : compute.getFilter()) {
                    filters.put(filter.getName(), filter.getValues() == null ? Collections.emptyList()
                            : new ArrayList<>(filter.getValues()));
                }
            }
            doc.put("filters", filters);
        }
        doc.put("properties", command.getProperties().asMap());
        return doc;
    }
}
