/*
 * Scheduled job that deletes budget-control operation log rows older than a configured number of
 * months, then deletes detail rows whose operation log row no longer exists. Both deletes run on
 * the epm database, and the order matters because the second delete looks for detail rows left
 * without a parent by the first.
 */
package kd.epm.eb.control.task;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.JSONUtils;

public class ControlOperLogClearTask extends AbstractTask {

	private static Log log = LogFactory.getLog(ControlOperLogClearTask.class);
	
    @Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
    	log.info("控制操作日志清理调度参数：" + JSONUtils.toString(paramMap));
		int monthsago = -1;
		try {
			// String.valueOf turns a missing key into "null", which fails to parse and reaches the
			// catch below.
			monthsago = Integer.parseInt(String.valueOf(paramMap.get("monthsago")));
		}catch (Throwable e) {
			log.info("", e);
			throw new KDBizException(ResManager.loadKDString("调度作业中参数monthsago（清理几个月前的控制操作日志）未设置或格式错误，请检查。", 
						"ControlOperLogClearTask_0", "epm-eb-business", new Object[0]));
		}
		
		// The value parsed but is zero or negative, for example "0" or "-2".
		if (monthsago <= 0) {
			throw new KDBizException(ResManager.loadKDString("调度作业中参数monthsago（清理几个月前的控制操作日志）未设置或格式错误，请检查。", 
					"ControlOperLogClearTask_0", "epm-eb-business", new Object[0]));
		}
		
		Calendar c = Calendar.getInstance();
	    // For example, monthsago = 3 run on 15 May gives a cutoff of 15 Feb at the same time of
	    // day.
	    c.add(Calendar.MONTH, 0 - monthsago);
	    Timestamp time = new Timestamp(c.getTime().getTime());
	    SqlBuilder sql = new SqlBuilder();
	    sql.append("delete from t_eb_bgcontroloperlog where fcreatedate < ?", time);
	    DB.execute(BgBaseConstant.epm, sql);
	    
	    sql = new SqlBuilder();
	    // This removes orphaned detail rows, so it must run after the delete above.
	    sql.append("delete from t_eb_bgcontrollogdetail t0 where not exists (select fid from t_eb_bgcontroloperlog where fid = t0.fid)");
	    DB.execute(BgBaseConstant.epm, sql);
	    log.info("控制操作日志清理调度完成。");
	}

}
