/*
 * Converts a difference-analysis spread manager to and from JSON using the object mapper cached
 * for the concrete DiffAnalyzeSpreadManager class. Any failure in either direction is rethrown as
 * a business exception whose localized message embeds the cause's text.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.spread.template.spreadmanager.DiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.utils.ObjectMapperCache;

public class DiffAnalyzeSpreadManagerSerializerUtil {
	
	
	public static IDiffAnalyzeSpreadManager read(String serial) {
		try {						
			// Reads into the concrete DiffAnalyzeSpreadManager class, so the JSON must match that
			// class's mapping before the result is cast to the interface.
			return (IDiffAnalyzeSpreadManager) ObjectMapperCache.getObjectMapper(DiffAnalyzeSpreadManager.class)
			.readValue(serial, DiffAnalyzeSpreadManager.class);		
		} catch (Exception ex) {
			// Any exception, including a parse error, becomes a KDBizException; the original
			// survives only as text inside the message, not as a chained cause.
			throw new KDBizException(
					ResManager.loadResFormat(
							"DiffAnalyzeSpreadManager反序列化失败：%1。", 
							"DiffAnalyzeSpreadManagerSerializerUtil_0", "epm-eb-spread", 
							new Object[] {ThrowableHelper.toString(ex)}));
		}
	}
	
	public static String toJson(IDiffAnalyzeSpreadManager spreadManager) {
		try {						
			return ObjectMapperCache.getObjectMapper(DiffAnalyzeSpreadManager.class)
							.writeValueAsString(spreadManager);		
		} catch (Exception ex) {
			throw new KDBizException(
					ResManager.loadResFormat(
							"DiffAnalyzeSpreadManager序列化失败：%1。", 
							"DiffAnalyzeSpreadManagerSerializerUtil_1", "epm-eb-spread", 
							new Object[] {ThrowableHelper.toString(ex)}));
			
		}
	}
}
