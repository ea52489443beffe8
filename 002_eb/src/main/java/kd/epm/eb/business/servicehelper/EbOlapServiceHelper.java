/*
 * Runs OLAP queries against a cube given by its code. queryData opens a connection, executes the
 * SelectCommandInfo with nulls excluded, and flattens each row into a map keyed by its dimension
 * values joined with "!!", closing the reader and connection itself. queryDataReByConn runs the
 * same query but returns the open reader and connection for the caller to consume and close. Both
 * wrap any failure in a KDBizException with a localized message.
 */
package kd.epm.eb.business.servicehelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * OLAP查询服务类
 */
public class EbOlapServiceHelper implements Serializable {

	private static final LogUtils log = LogUtils.getInstance(EbOlapServiceHelper.class);
	
	/**
	 * 作为key索引之间拼接符号
	 */
	public static final String OLAPDATASEPARATION = "!!";
	
	/**
	 * 批量保存业务类
	 * @return
	 */
	public static EbBatchSave getBatchSave() {
		return new EbBatchSave();
	}
	
	/**
	 * 查询olap数据
	 * @param queryInfo
	 * @param cubecatalog
	 * @return
	 */
	public static Map<String, Object> queryData(SelectCommandInfo queryInfo, String cubecatalog) {

		Map<String, Object> cellSets = new HashMap<String, Object>(16);

		// A null query or empty cube code returns an empty map rather than null, unlike
		// queryDataReByConn.
		if (queryInfo == null || StringUtils.isEmpty(cubecatalog)) {
			return cellSets;
		}
		
		OlapConnection conn = null;
		OlapDataReader cs = null;
		try {
			
			conn = getOlapConnection(cubecatalog);
			conn.Open();
			
			queryInfo.setExcludeNull(true);
			
			OlapCommand cmd = new OlapCommand(conn, queryInfo);
			
			cs = cmd.ExecuteReader();
			
			List<String> list = queryInfo.getMeasures();
			// Each row holds the measure values first and then one value per dimension, so the
			// array length is measures plus dimensions.
			Object[] values = new Object[queryInfo.getDimensions()
					.size() + list.size()];

			StringBuilder sb = new StringBuilder();
			
			while (cs.next()) {
				cs.getValues(values);

				if (values[0] == null) {
					continue;
				}

				// Starting at list.size() skips the measure columns and joins only the dimension
				// values. For example, one measure and the row ["v", "O1", "P1"] give the key
				// "O1!!P1" mapped to "v". Only values[0] is stored, so with several measures just
				// the first one reaches the map.
				for (int i = list.size(), size = values.length; i < size; i++) {
					if (i == size - 1) {
						sb.append(values[i].toString());
					} else {
						sb.append(values[i].toString())
								.append(OLAPDATASEPARATION);
					}
				}

				cellSets.put(sb.toString(), values[0]);
				// Clears the builder so the next row's key does not start with this one.
				sb.setLength(0);
			}
			
			return cellSets;
		} catch (Exception ex) {
			log.error("budget-olap-log : ", "budget olap query error:", ex);
			// 报olap异常
			throw new KDBizException(ResManager.loadResFormat("olap查询失败：%1", "EbOlapServiceHelper_0",
					"epm-eb-business", ex.getMessage()));
		} finally {
			ShrekOlapUtils.close(cs);
			ShrekOlapUtils.close(conn);
		}
	}
	
	
	/**
	 * @param queryInfo
	 * @param cubecatalog
	 * @return
	 */
	@SdkDeprecated
	public static Map<String, Object> queryDataReByConn(SelectCommandInfo queryInfo, String cubecatalog) {
		
		if (queryInfo == null || StringUtils.isEmpty(cubecatalog)) {
			return null;
		}
		
		OlapDataReader cs = null;
		OlapConnection conn = null;
		Map<String, Object> map = new HashMap<>(8);
		try {
			conn = getOlapConnection(cubecatalog);
			conn.Open();
			queryInfo.setExcludeNull(true);
			OlapCommand cmd = new OlapCommand(conn, queryInfo);
			cs = cmd.ExecuteReader();
			// On success the open reader and connection are returned under the keys "cs" and
			// "conn". They are not closed here, so the caller must close both.
			map.put("cs", cs);
			map.put("conn", conn);
			return map;
		} catch (Exception ex) {
			log.error("budget-olap-log : ", "budget olap query error:", ex);
			ShrekOlapUtils.close(cs);
			ShrekOlapUtils.close(conn);
			// 报olap异常
			throw new KDBizException(ResManager.loadResFormat("olap查询失败：%1", "EbOlapServiceHelper_0",
					"epm-eb-business", ex.getMessage()));
		}
	}

	/**
	 * 根据cube编码获取OlapConnection
	 * 
	 * @param cube
	 * @return
	 */
	public static OlapConnection getOlapConnection(String cube) {
		return ConnectionManager.getInstance().getConnection(cube, cube);
	}
}
