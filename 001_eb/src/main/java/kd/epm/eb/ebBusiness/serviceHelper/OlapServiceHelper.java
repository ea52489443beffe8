package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.ebBusiness.sql.MDResultSet;
import kd.epm.eb.ebBusiness.sql.SQLBuilder;

/**
 * The OLAP server as the business code reaches it: connections by cube, queries, and whether a
 * data source answers.
 */
public class OlapServiceHelper {

	public static OlapConnection getOlapConnection(String cube) {
		return ConnectionManager.getInstance().getConnection(cube, cube);
	}

	/**
	 * Runs the query on its cube; rows without a value are left out. The caller closes the result.
	 */
	public static MDResultSet queryData(SQLBuilder builder) {
		// The cube number is used for both arguments of getConnection.
		OlapConnection conn = getOlapConnection(builder.getCubeNumber());
		// On success the connection stays open and belongs to the result set, which closes it. A
		// runtime failure closes it here before rethrowing.
		try {
			conn.Open();
			SelectCommandInfo info = builder.getCommandInfo();
			// getCommandInfo builds a new info each call, so this setting stays with this query.
			info.setExcludeNull(true);
			OlapCommand cmd = new OlapCommand(conn, info);
			return new MDResultSet(conn, cmd.ExecuteReader(), info.getMeasures(), info.getDimensions());
		} catch (RuntimeException e) {
			conn.close();
			throw e;
		}
	}

	/**
	 * Whether the OLAP server of the data source answers.
	 */
	public static boolean checkIsOnline(long dataSourceId) {
		DynamicObject ds = QueryServiceHelper.queryOne("epbs_datasource", "serveraddress, port, username, password",
				new QFilter[] { new QFilter("id", "=", dataSourceId) });
		// A data source that is not found answers false without trying to connect.
		return ds != null && ConnectionManager.getInstance().tryOlapConnect(ds.getString("serveraddress"), ds.getString("port"),
				ds.getString("username"), ds.getString("password"));
	}

	/**
	 * Whether the OLAP server of the model's data source answers.
	 */
	public static boolean checkIsOnlineByCube(Long modelId) {
		DynamicObject model = QueryServiceHelper.queryOne("epm_model", "datasource",
				new QFilter[] { new QFilter("id", "=", modelId) });
		// A model that is not found answers false.
		return model != null && checkIsOnline(model.getLong("datasource"));
	}
}
