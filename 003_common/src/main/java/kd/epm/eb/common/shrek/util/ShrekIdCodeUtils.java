/*
 * Builds the trace map that goes with OLAP commands and copies it onto a command's properties.
 * getDefaultIdCodes makes a fresh numeric trace id on every call and adds the user and account
 * from the current request context when they are present. setTraceInfo uses it when no map is
 * passed, so a command sent without codes still carries a new trace id.
 */
package kd.epm.eb.common.shrek.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.olap.dataSources.CommandInfo;
import kd.epm.eb.common.utils.LogStats;

/**
 * OLAP 命令的追踪信息：追踪号（数值）、操作人、账套，随命令发往服务端，写入的历史记录据此追溯
 */
public class ShrekIdCodeUtils {

    public static final String TRACE_ID = "traceId";
    public static final String USER_ID = "userId";
    public static final String ACCOUNT_ID = "accountId";

    /**
     * A new trace id with the current user and account.
     */
    public static Map<String, String> getDefaultIdCodes(LogStats stats) {
        // LinkedHashMap keeps traceId first, then userId and accountId, both in the logged text
        // and in the order the properties are set.
        Map<String, String> codes = new LinkedHashMap<>(4);
        codes.put(TRACE_ID, String.valueOf(ID.genLongId()));
        RequestContext ctx = RequestContext.get();
        // Outside a request context only the trace id is put, so the map can hold a single entry.
        if (ctx != null) {
            if (ctx.getUserId() != null) {
                codes.put(USER_ID, ctx.getUserId());
            }
            if (ctx.getAccountId() != null) {
                codes.put(ACCOUNT_ID, ctx.getAccountId());
            }
        }
        if (stats != null) {
            // Logged through the map's toString, e.g. "trace:{traceId=123, userId=9}".
            stats.addInfo("trace:" + codes);
        }
        return codes;
    }

    /**
     * Puts the trace codes on the command; null takes new default codes.
     */
    public static void setTraceInfo(CommandInfo command, Map<String, String> codes) {
        if (command == null) {
            return;
        }
        // An empty map is not null and is used as given, so no properties are set on the command.
        Map<String, String> _codes = codes == null ? getDefaultIdCodes(null) : codes;
        for (Map.Entry<String, String> entry : _codes.entrySet()) {
            command.getProperties().set(entry.getKey(), entry.getValue());
        }
    }
}
