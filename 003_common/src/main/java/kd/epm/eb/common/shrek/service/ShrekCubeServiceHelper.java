/*
 * Runs the lifecycle of OLAP cubes for a budget model's datasets: checking that a cube exists,
 * creating it with its dimensions, measures, members, partition and database, refreshing its
 * dimensions, setting its dynamic-store flag, dropping it and clearing its data. Each public
 * operation first checks its arguments through the metadata service. It then takes a connection
 * from the ConnectionManager singleton, hands the work to the ShrekServiceFactory services and
 * closes the connection in a finally block. Create, update, drop and clear gather progress notes
 * in a LogStats that is logged once at the end, even when an exception escapes. Models built by EB
 * read their dimensions model-wide and skip partitioning and the database change.
 */
package kd.epm.eb.common.shrek.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

import org.apache.commons.collections4.CollectionUtils;

public class ShrekCubeServiceHelper {
	private static final Log log = LogFactory.getLog(ShrekCubeServiceHelper.class);

	/**
	 * 判断cube是否存在
	 */
	public static boolean existCube(Model model, Dataset dataset) {
		ShrekServiceFactory.SHREK_METADATA.verifyElement(model, dataset);
		OlapConnection conn = null;
		try {
			// The empty connection is bound to no dataset, so the check can run whether or not the
			// cube exists.
			conn = getEmptyConnection(model); 
			return ShrekServiceFactory.SHREK_CUBE.existCube(conn, ShrekOlapUtils.getCubeNumber(dataset));
		} finally {
			ShrekOlapUtils.close(conn);
		}
	}

	/**
	 * 创建cube
	 */
	public static void createCube(Model model, Dataset dataset, IModelCacheHelper modelCacheHelper, ShrekConfig config ) {
		ShrekServiceFactory.SHREK_METADATA.verifyElement(model, dataset, modelCacheHelper, config);
		LogStats stats = new LogStats("budget-shrek-log : ");
		stats.addInfo("begin create cube.");
		OlapConnection conn = null;
		try {
			stats.addInfo("cubeNumber:"+ShrekOlapUtils.getCubeNumber(dataset));
			
			// cube已存在则直接返回
			if (ShrekOlapServiceHelper.existCube(model, dataset)) {
				return;
			}

			// 不指定数据集，建立connection 
			conn = getConnection(model, null);
			// This first connection has no dataset and is used only to create the cube. It is
			// closed and reopened with the dataset so the dimension, measure and member commands
			// that follow run against the new cube.
			conn.Open();

			// 创建Shrek  cube
			String cubeNumber = ShrekServiceFactory.SHREK_CUBE.createCube(conn, model, dataset);
			ShrekOlapUtils.close(conn);
			
			// 连接元数据
			conn = getConnection(model, dataset);
			conn.Open();
			
			// EB models use the model-wide dimension list; other models use only the dimensions of
			// this dataset.
			List<Dimension> dimensions = model.isModelByEB() ? modelCacheHelper.getDimensionList() : modelCacheHelper.getDimensionList(dataset.getId());
			ShrekServiceFactory.SHREK_DIMENSION.createDimension(conn, cubeNumber, dimensions);
			stats.add("end create dimension.");

			ShrekServiceFactory.SHREK_CUBE.createMeasure(conn, cubeNumber);
			stats.add("end create measure.");

			// EB models get an empty map, so each non-Account dimension loads all its members and
			// creates them once under view id 0. For other models the map may be null, which the
			// branch below treats the same way.
			Map<String,List<Long>> viewsByDataSet = model.isModelByEB()?new HashMap<>(16):modelCacheHelper.getViewGroupViewsByDataSet(dataset.getId());
			for (Dimension dimension : dimensions) {
				List<Long> viewIds = new ArrayList<>(16);
				List<Member> allMembers = new ArrayList<>(16);
				// Account members are filtered by dataset, and viewIds stays empty, so they are
				// created in a single call with view id 0.
				if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
					allMembers.addAll(dimension.getAllMembersByDataSetId(dataset.getId()));
				} else {
					if (null != viewsByDataSet) {
						// A dimension with no entry makes get return null. isNotEmpty treats null
						// and empty alike, so both cases load all members and later take the view
						// id 0 path.
						viewIds = viewsByDataSet.get(dimension.getNumber());
						if (CollectionUtils.isNotEmpty(viewIds)) {
							for (Long viewId : viewIds) {
								View view = dimension.getView(viewId);
								// A view id with no matching view adds no members but stays in
								// viewIds; the filter below then yields nothing for it and the id
								// is skipped.
								if( view != null )
									allMembers.addAll(view.getAllMembers());
							}
						}else {
							allMembers.addAll(dimension.getAllMembers());
						}
					}else {
						allMembers.addAll(dimension.getAllMembers());
					}
				} 
				// 有视图时按视图分别创建成员
				if(CollectionUtils.isNotEmpty(allMembers)){
					// With viewIds [5, 7], the members are split by their view id and createMember
					// runs once for each non-empty group. With no view ids, a single call passes
					// every member under view id 0.
					if(CollectionUtils.isNotEmpty(viewIds)){
						for (Long viewId : viewIds) {
							List<Member> createMembers = getCreateMembersByViewId(allMembers,viewId);
							if(CollectionUtils.isEmpty(createMembers) ) continue;

							ShrekServiceFactory.SHREK_MEMBER.createMember(conn, model, cubeNumber,dimension.getNumber(),viewId, createMembers, config);

						}
					}
					else {
						ShrekServiceFactory.SHREK_MEMBER.createMember(conn, model, cubeNumber,dimension.getNumber(),0L,allMembers, config);
					}
				}
				
			}
			stats.add("end create members.");

			// 创建分区
			if (!model.isModelByEB()) {
				// 按预算期间分区
				ShrekServiceFactory.SHREK_CUBE.createPartition(conn, cubeNumber, SysDimensionEnum.BudgetPeriod.getNumber());
			}
			// 修改数据库
			if (!model.isModelByEB()) {
				ShrekServiceFactory.SHREK_CUBE.alterCubeDatabase(conn, cubeNumber, model.getNumber());
			}

			// 异步触发 刷新成员锁相关信息
			DataLockService.getInstance().updateLockRuleAsync(SysDimensionEnum.Entity.getNumber(), Collections.singletonList(dataset.getId()) ,model.getId());
			
		} finally {
			ShrekOlapUtils.close(conn);
			stats.addInfo("end create cube.");
			log.info(stats.toString());
		}
	}
	
	/**
	 * Returns a new empty list for empty input. For an empty view id it returns the input list
	 * itself. Otherwise it keeps only ViewMember instances whose view id equals viewId, so plain
	 * Member objects are dropped.
	 */
	public static List<Member> getCreateMembersByViewId(List<Member> allMembers,Long viewId) {
		List<Member> createMembers = new ArrayList<>(16);
		if(CollectionUtils.isEmpty(allMembers)) return createMembers ;
		if(IDUtils.isEmptyLong(viewId)) return allMembers ;
		for (Member member : allMembers) {
			if(member instanceof ViewMember) {
				Long tempViewId = ((ViewMember)member).getViewId();
				if(tempViewId.equals(viewId)) createMembers.add(member);
			}
		}
		return createMembers ;
	}
	
	/**
	 * 更新cube的维度和成员
	 */
	public static void updateCube(Model model, Dataset dataset, IModelCacheHelper modelCacheHelper,ShrekConfig config ) {
		// Each argument is verified separately here, rather than in one verifyElement call as in
		// createCube.
		ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
		ShrekServiceFactory.SHREK_METADATA.verifyDataset(dataset);
		ShrekServiceFactory.SHREK_METADATA.verifyModel(modelCacheHelper);
		ShrekServiceFactory.SHREK_METADATA.verify(config);
		LogStats stats = new LogStats("budget-shrek-log : ");
		stats.addInfo("begin-update-cube.");
		OlapConnection conn = null;
		try {

			stats.addInfo("cubeNumber:"+ShrekOlapUtils.getCubeNumber(dataset));

			// 建立connection
			conn = getConnection(model, dataset);
			conn.Open();

			String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);

			List<Dimension> dimensions = model.isModelByEB() ? modelCacheHelper.getDimensionList() : modelCacheHelper.getDimensionList(dataset.getId());
			// The full dimension list goes through createDimension, the same call creation makes,
			// before each dimension is updated in turn.
			ShrekServiceFactory.SHREK_DIMENSION.createDimension(conn, cubeNumber, dimensions);

			for (Dimension dimension : dimensions) {
				String dimNumber = dimension.getNumber();
				stats.addInfo("begin-update-dimension:dimNumber="+dimNumber);
				// The shared stats object is passed in so each dimension update can add its own
				// entries to the single log written at the end.
				ShrekServiceFactory.SHREK_DIMENSION.updateDimension(model, conn,
						cubeNumber, dimNumber, modelCacheHelper, null, dataset, config, stats,true);
			}

			// 修改数据库
			if (!model.isModelByEB()) {
				ShrekServiceFactory.SHREK_CUBE.alterCubeDatabase(conn, cubeNumber, model.getNumber());
			}

		} finally {
			ShrekOlapUtils.close(conn);
			stats.addInfo("end-update-cube.");
			log.info(stats.toString());
		}
	}

	/**
	 * 只更新cube的动态存储配置
	 */
	public static void updateCubeDs(Model model, Dataset dataset, ShrekConfig config ) {
		ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
		ShrekServiceFactory.SHREK_METADATA.verifyDataset(dataset);
		ShrekServiceFactory.SHREK_METADATA.verify(config);
		OlapConnection conn = null;
		try {
			// This connection comes from ShrekOlapServiceHelper and is not opened here. The cube's
			// existence is not checked before the alter command.
			conn = ShrekOlapServiceHelper.getConnection(model, dataset);

			// 更新配置
			MetadataCommandInfo meta = new MetadataCommandInfo();
			meta.setAction(CommandTypes.alter);
			meta.setMetadataType(MetadataTypes.Cube);
			meta.setName(ShrekOlapUtils.getCubeNumber(dataset).trim());
			ShrekParamUtils.CubeParams cubeParams = config.getCubeParams();
			if (cubeParams != null) {
				// enabledDS is "true" when either the dynamic store or the defined dynamic store
				// is on; with no cube params it is set to "false".
				meta.getProperties().set(
						"enabledDS",
						String.valueOf(
								cubeParams.hasDynamicStore()
										|| cubeParams.hasDefinedDynamicStore()
						));
			}else {
				meta.getProperties().set("enabledDS", "false" );
			}

			// Trace id codes are attached to the command before it is executed.
			ShrekIdCodeUtils.setTraceInfo(meta, ShrekIdCodeUtils.getDefaultIdCodes(null));
			OlapCommand command = new OlapCommand(conn, meta);
			command.executeNonQuery();
		} finally {
			ShrekOlapUtils.close(conn);
		}

	}

	/**
	 * 删除cube
	 */
	public static void dropCube(Model model, List<Dataset> datasets) {
		ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
		ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
		LogStats stats = new LogStats("budget-shrek-log : ");
		stats.addInfo("begin-drop-cube.");
		OlapConnection conn = null;
		try {
			// Each dataset gets its own connection, which the inner finally closes after that
			// iteration. The outer finally closes the last one again and writes the log.
			for (Dataset dataset : datasets) {
				try {
					conn = getConnection(model,dataset);
					conn.Open();
					String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
					// existCube opens and closes a separate empty connection. A dataset without a
					// cube is skipped, although its own connection was still opened.
					if(existCube(model, dataset)){
						ShrekServiceFactory.SHREK_CUBE.dropCube(conn, cubeNumber);
						stats.add("over-drop-dataset-cube.");

					}
				} finally {
					ShrekOlapUtils.close(conn);
				}
			}
		} finally {
			ShrekOlapUtils.close(conn);
			stats.addInfo("end-drop-cube.");
			log.info(stats.toString());
		}
	}

	/**
	 * 清空指定cube的数据
	 */
	public static void clearData(Model model, List<Dataset> datasets) {
		ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
		ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
		LogStats stats = new LogStats("budget-shrek-log : ");
		stats.addInfo("begin-clearData-cube.");
		OlapConnection conn = null;
		try {

			// Follows the same per-dataset pattern as dropCube: one connection per dataset, closed
			// in the inner finally, and datasets without a cube are skipped.
			for (Dataset dataset : datasets) {
				try {
					conn = getConnection(model,dataset);
					conn.Open();
					String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
					// Only the cube's data is cleared; the cube and its metadata remain.
					if(existCube(model, dataset)){
						ShrekServiceFactory.SHREK_CUBE.clearCubeData(conn, cubeNumber);
						stats.add("over-clearData-dataset-cube.");

					}
				} finally {
					ShrekOlapUtils.close(conn);
				}
			}
		} finally {
			ShrekOlapUtils.close(conn);
			stats.addInfo("end-clearData-cube.");
			log.info(stats.toString());
		}
	}



	/**
	 * Returns a connection bound to the model but to no dataset, as used for the existence check.
	 */
	public static OlapConnection getEmptyConnection(Model model) {
		return ConnectionManager.getInstance().getEmptyConnection(model);
	}

	/**
	 * Passing a null dataset, as createCube does, gives a connection that is not tied to any cube.
	 */
	public static OlapConnection getConnection(Model model,  Dataset dataset) {
		return ConnectionManager.getInstance().getConnection(model, dataset);
	}

	/**
	 * Checks whether a connection can be made with the given data source name and credentials.
	 */
	public static boolean tryOlapConnect(String datasource, String userName, String password) {
		return ConnectionManager.getInstance().tryOlapConnect(datasource, userName, password);
	}

	/**
	 * Same connectivity check, with the target given as an address and a port.
	 */
	public static boolean tryOlapConnect(String address, String port, String userName, String password) {
		return ConnectionManager.getInstance().tryOlapConnect(address, port, userName, password);
	}


}
