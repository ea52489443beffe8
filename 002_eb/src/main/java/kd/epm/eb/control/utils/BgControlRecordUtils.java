/*
 * Reads, writes and updates budget control records through each business model's record table.
 * query selects rows by bill id, optionally by model and by non-deleted state, and maps each row
 * to a BgControlRecord, turning stored member ids back into members through the model cache. save
 * groups records by table and inserts only the columns a table actually has. It also assigns
 * missing ids and create times and adds an index row the first time a bill uses a table.
 * checkIdempotent reads that index to know which tables to search, and update rewrites a few
 * columns of saved rows by id.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlRecord;

/**
 * 预算管控记录的读写：记录存在模型的管控记录表（主数据模型 t_eb_bgcontrolrecord，其余按业务模型 t_eb_cr+业务模型ID），
 * 维度成员存成员ID；单据写过哪些记录表记在索引表 t_eb_bgcontrolindex。
 */
public class BgControlRecordUtils {

	private static final Log log = LogFactory.getLog(BgControlRecordUtils.class);

	/**
	 * Holds one row per entity number, bill id and record table; saveTable adds rows and
	 * queryTables reads them.
	 */
	private static final String INDEX_TABLE = "t_eb_bgcontrolindex";

	/**
	 * Member numbers used for a change-type member when a row stores no change-type id; save
	 * resolves them back to ids by number.
	 */
	private static final String CHANGE_TYPE_EXECUTE = "Execute";
	private static final String CHANGE_TYPE_OCCUPATION = "Occupation";

	private static final Map<String, String> BGMD_RECORD_FIELDS;
	static {
		Map<String, String> fields = new LinkedHashMap<>(16);
		fields.put(SysDimensionEnum.Entity.getNumber(), "forgunitid");
		fields.put(SysDimensionEnum.Account.getNumber(), "faccountid");
		fields.put(SysDimensionEnum.BudgetPeriod.getNumber(), "fbgperiodid");
		fields.put(SysDimensionEnum.Year.getNumber(), "fyearid");
		fields.put(SysDimensionEnum.Period.getNumber(), "fperiodid");
		fields.put(SysDimensionEnum.Currency.getNumber(), "fcurrencyid");
		fields.put(SysDimensionEnum.Version.getNumber(), "fversionid");
		fields.put(SysDimensionEnum.AuditTrail.getNumber(), "fatid");
		fields.put(SysDimensionEnum.ChangeType.getNumber(), "fctid");
		fields.put(SysDimensionEnum.DataType.getNumber(), "fdtid");
		fields.put(SysDimensionEnum.Metric.getNumber(), "fmetricid");
		fields.put(SysDimensionEnum.InternalCompany.getNumber(), "ficid");
		fields.put(SysDimensionEnum.Scenario.getNumber(), "fscenarioid");
		fields.put(SysDimensionEnum.Process.getNumber(), "fprocessid");
		BGMD_RECORD_FIELDS = Collections.unmodifiableMap(fields);
	}

	/**
	 * 系统维度 -> 管控记录表上存成员ID的字段
	 */
	public static Map<String, String> getBgMdRecordFields() {
		return BGMD_RECORD_FIELDS;
	}

	/**
	 * 维度在管控记录表上的字段：系统维度按固定字段，自定义维度按其映射字段（dim3 -> fuserdefinedid3）
	 */
	private static String getDimensionField(Dimension dimension) {
		// Account maps to faccountid; other dimensions fall back to their user-defined column.
		// Lowercasing with Locale.ENGLISH avoids locale-specific case rules, so names match the
		// lowercased column set in saveTable.
		String field = BGMD_RECORD_FIELDS.get(dimension.getNumber());
		if (field == null) {
			field = BgControlUtils.getUserDefinedIdField(dimension);
		}
		return field == null ? null : field.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * 单据（业务ID）在各模型的管控记录
	 */
	public static List<BgControlRecord> query(String bizId, Map<Long, BizModel> models) {
		if (StringUtils.isEmpty(bizId)) {
			return new ArrayList<>(1);
		}
		return query(Collections.singleton(bizId), models, true);
	}

	/**
	 * 多张单据（业务ID）在各模型的管控记录，按记录创建时间、ID排序
	 * @param onlyValid true 时不取已删除（fisdel=1）的记录
	 */
	public static List<BgControlRecord> query(Collection<String> bizIds, Map<Long, BizModel> models, boolean onlyValid) {
		List<BgControlRecord> records = new ArrayList<>(16);
		if (bizIds == null || bizIds.isEmpty() || models == null || models.isEmpty()) {
			return records;
		}
		Set<String> ids = new LinkedHashSet<>(bizIds.size());
		for (String bizId : bizIds) {
			if (StringUtils.isNotEmpty(bizId)) {
				ids.add(bizId);
			}
		}
		if (ids.isEmpty()) {
			return records;
		}
		Set<String> queried = new HashSet<>(models.size());
		for (BizModel bizModel : models.values()) {
			if (bizModel == null) {
				continue;
			}
			String table = bizModel.getBgControlRecordTable();
			// 同一张表的同一体系只查一次
			if (!queried.add(table + "!" + bizModel.getId()) || !DB.exitsTable(BgBaseConstant.epm, table)) {
				continue;
			}
			SqlBuilder sql = new SqlBuilder();
			sql.append("select * from " + table + " where ");
			sql.appendIn("fbizid", ids.toArray());
			// Models that are not isEBByModel get no model filter, so every row for these bills in
			// the table is returned.
			if (bizModel.isEBByModel()) {
				sql.append(" and fmodelid = ?", bizModel.getId());
			}
			if (onlyValid) {
				sql.append(" and fisdel <> ?", "1");
			}
			// Sorting is per table: records are appended model by model, so the full list is
			// ordered only within each model's block.
			sql.append(" order by fcreatetime, fid");
			IModelCacheHelper cache = bizModel.getModelCache();
			try (DataSet ds = DB.queryDataSet("BgControlRecordUtils.query", BgBaseConstant.epm, sql)) {
				if (ds == null) {
					continue;
				}
				for (Row row : ds) {
					records.add(toRecord(row, bizModel, cache));
				}
			}
		}
		return records;
	}

	/**
	 * Strings are trimmed, a null amount becomes zero, and a blank entry id is left unset.
	 */
	private static BgControlRecord toRecord(Row row, BizModel bizModel, IModelCacheHelper cache) {
		BgControlRecord record = new BgControlRecord();
		record.setBizModel(bizModel);
		record.setId(row.getLong("fid"));
		record.setModelId(bizModel.getId());
		record.setEntityNumber(trim(row.getString("fentitynumber")));
		record.setBizId(trim(row.getString("fbizid")));
		record.setBizNumber(trim(row.getString("fbiznumber")));
		record.setOperation(trim(row.getString("foperation")));
		record.setCreateTime(row.getDate("fcreatetime"));
		record.setCreator(row.getLong("fcreatorid"));
		record.setAmount(row.getBigDecimal("famount") == null ? BigDecimal.ZERO : row.getBigDecimal("famount"));
		record.setSetting(row.getLong("fruleid"));
		record.setRefBizId(trim(row.getString("frefbizid")));
		String entryId = trim(row.getString("fentryid"));
		if (StringUtils.isNotEmpty(entryId)) {
			record.setEntryId(entryId);
		}
		record.setOccType(trim(row.getString("focctype")));
		record.setBgMemberJson(row.getString("fbgmemberjson"));
		record.setIsDel("1".equals(trim(row.getString("fisdel"))));
		record.setRequestId(trim(row.getString("frequestid")));
		record.setStatus(trim(row.getString("fstatus")));
		record.setWriteOffType(trim(row.getString("fwriteofftype")));
		record.setRefEntryId(trim(row.getString("frefentryid")));
		record.setSerialJson(row.getString("fserialtextjson"));
		// Requester org and account are stored as member ids and looked up in any view; ids that
		// IDUtils treats as null leave them unset.
		Member reqOrg = toMember(cache, SysDimensionEnum.Entity.getNumber(), row.getLong("freqorgunitid"));
		if (reqOrg != null) {
			record.setReqOrgUnit(reqOrg);
		}
		Member reqAccount = toMember(cache, SysDimensionEnum.Account.getNumber(), row.getLong("freqaccountid"));
		if (reqAccount != null) {
			record.setReqAccount(reqAccount);
		}
		for (Dimension dimension : bizModel.getDimensions()) {
			String field = getDimensionField(dimension);
			// Dimensions with no column in this table are skipped, so tables with fewer
			// user-defined columns still load.
			if (field == null || !hasField(row, field)) {
				continue;
			}
			Member member = toMember(cache, dimension.getNumber(), row.getLong(field));
			if (member == null && SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
				// 变动类型没有成员ID时按记录类型还原
				member = new Member(null, null, isExecuteType(record.getOccType()) ? CHANGE_TYPE_EXECUTE : CHANGE_TYPE_OCCUPATION);
			}
			// The placeholder carries only the number Execute or Occupation, which toMemberId
			// turns back into an id when the record is saved.
			if (member != null) {
				member.setDimension(dimension);
				record.setMember(member);
			}
		}
		return record;
	}

	/**
	 * Probes a column by reading it and treats any RuntimeException as absent; this runs once per
	 * dimension per row.
	 */
	private static boolean hasField(Row row, String field) {
		try {
			row.get(field);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * EXECUTE and REVEXEC both count as execute records, both for the change-type placeholder and
	 * for checkIdempotent.
	 */
	private static boolean isExecuteType(String occType) {
		return BgControlRecord.OccupationType.EXECUTE.getNumber().equals(occType)
				|| BgControlRecord.OccupationType.REVEXEC.getNumber().equals(occType);
	}

	private static Member toMember(IModelCacheHelper cache, String dimensionNumber, Long memberId) {
		if (cache == null || IDUtils.isNull(memberId)) {
			return null;
		}
		return Member.loadFromCacheMember(cache.getMemberByAnyView(dimensionNumber, memberId));
	}

	private static String trim(String value) {
		return value == null ? null : value.trim();
	}

	/**
	 * 检查幂等：单据已有执行记录，或本次请求的同一操作已经写过记录时，不再重复扣减
	 */
	public static boolean checkIdempotent(IControlParameter parameter, LogStats stats) {
		// Returns false when the parameter is null, idempotency checking is off, or the bill id is
		// empty.
		if (parameter == null || !parameter.isCheckIdempotent() || StringUtils.isEmpty(parameter.getBizId())) {
			return false;
		}
		// Trace id of the current request; without a request context only the execute-record rule
		// can match.
		String requestId = RequestContext.get() == null ? null : RequestContext.get().getTraceId();
		// Tables come from the index, so a bill with no index rows is never reported as already
		// processed.
		for (String table : queryTables(parameter.getEntityNumber(), parameter.getBizId())) {
			if (!DB.exitsTable(BgBaseConstant.epm, table)) {
				continue;
			}
			// Rows are matched by bill id only, across every model sharing the table, and deleted
			// rows are ignored.
			String sql = "select focctype, foperation, frequestid from " + table + " where fbizid = ? and fisdel <> ?";
			try (DataSet ds = DB.queryDataSet("BgControlRecordUtils.checkIdempotent", BgBaseConstant.epm, sql,
					new Object[] { parameter.getBizId(), "1" })) {
				if (ds == null) {
					continue;
				}
				for (Row row : ds) {
					String occType = trim(row.getString("focctype"));
					// Any live execute record ends the check at once, whatever the current
					// operation.
					if (isExecuteType(occType)) {
						if (stats != null) {
							stats.addInfo("idempotent: execute record in " + table);
						}
						return true;
					}
					// With trace id abc and operation submit, a live row with frequestid abc and
					// foperation submit returns true, while one with foperation audit does not.
					if (StringUtils.isNotEmpty(requestId) && requestId.equals(trim(row.getString("frequestid")))
							&& StringUtils.equals(parameter.getOperation(), trim(row.getString("foperation")))) {
						if (stats != null) {
							stats.addInfo("idempotent: same request " + requestId + " operation " + parameter.getOperation());
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 单据写过记录的管控记录表
	 */
	private static Set<String> queryTables(String entityNumber, String bizId) {
		Set<String> tables = new LinkedHashSet<>(2);
		if (entityNumber == null || bizId == null) {
			return tables;
		}
		try (DataSet ds = DB.queryDataSet("BgControlRecordUtils.queryTables", BgBaseConstant.epm,
				"select ftable from " + INDEX_TABLE + " where fentitynumber = ? and fbizid = ?", new Object[] { entityNumber, bizId })) {
			if (ds != null) {
				for (Row row : ds) {
					tables.add(trim(row.getString("ftable")));
				}
			}
		}
		return tables;
	}

	/**
	 * 写入管控记录（新记录分配ID），并登记单据用到的记录表
	 */
	public static void save(List<BgControlRecord> records) {
		if (records == null || records.isEmpty()) {
			return;
		}
		Map<String, List<BgControlRecord>> tableRecords = new LinkedHashMap<>(4);
		for (BgControlRecord record : records) {
			if (record == null || record.getBizModel() == null) {
				continue;
			}
			tableRecords.computeIfAbsent(record.getBizModel().getBgControlRecordTable(), k -> new ArrayList<>(16)).add(record);
		}
		for (Map.Entry<String, List<BgControlRecord>> entry : tableRecords.entrySet()) {
			saveTable(entry.getKey(), entry.getValue());
		}
	}

	private static void saveTable(String table, List<BgControlRecord> records) {
		Set<String> columns = new HashSet<>(64);
		for (String column : DB.getColumnNames(BgBaseConstant.epm, table)) {
			columns.add(column.toLowerCase(Locale.ENGLISH));
		}
		// An empty column list is taken as a missing table and throws before this table's rows are
		// written; tables handled earlier in save keep their inserts.
		if (columns.isEmpty()) {
			log.error("budget-control-log : no control record table " + table);
			throw new IllegalStateException("control record table not found: " + table);
		}
		// Per-call cache of indexed tables keyed by entity number!bill id, loaded from the index
		// once per bill and then kept in step with the inserts below.
		Map<String, Set<String>> indexed = new HashMap<>(4);
		for (BgControlRecord record : records) {
			// The new id and create time are written back to the record, so callers see the saved
			// values; an id of 0 counts as new.
			if (record.getId() == null || record.getId() == 0L) {
				record.setId(DB.genGlobalLongId());
			}
			if (record.getCreateTime() == null) {
				record.setCreateTime(new Date());
			}
			Map<String, Object> values = new LinkedHashMap<>(48);
			values.put("fid", record.getId());
			values.put("fmodelid", record.getModelId() == null ? record.getBizModel().getId() : record.getModelId());
			// blank stores null strings as a single space, while the JSON columns keep null.
			values.put("fentitynumber", blank(record.getEntityNumber()));
			values.put("fbizid", blank(record.getBizId()));
			values.put("fbiznumber", blank(record.getBizNumber()));
			values.put("foperation", blank(record.getOperation()));
			values.put("famount", record.getAmount() == null ? BigDecimal.ZERO : record.getAmount());
			values.put("fcreatetime", new java.sql.Timestamp(record.getCreateTime().getTime()));
			values.put("fcreatorid", record.getCreator() == null ? 0L : record.getCreator());
			values.put("fruleid", record.getSetting() == null ? 0L : record.getSetting());
			values.put("frefbizid", blank(record.getRefBizId()));
			values.put("fentryid", blank(record.getEntryId()));
			values.put("focctype", blank(record.getOccType()));
			values.put("fbgmemberjson", record.getBgMemberJson());
			values.put("fisdel", Boolean.TRUE.equals(record.isDel()) ? "1" : "0");
			values.put("frequestid", blank(record.getRequestId()));
			values.put("fstatus", blank(record.getStatus()));
			values.put("fwriteofftype", blank(record.getWriteOffType()));
			values.put("frefentryid", blank(record.getRefEntryId()));
			values.put("fserialtextjson", record.getSerialJson());
			IModelCacheHelper cache = record.getBizModel().getModelCache();
			Member reqOrg = record.getReqOrgUnit();
			Member reqAccount = record.getReqAccount();
			// Requester members are stored as ids, 0 when absent or when no id can be found by
			// number.
			values.put("freqorgunitid", reqOrg == null ? 0L
					: toMemberId(cache, SysDimensionEnum.Entity.getNumber(), reqOrg.getId(), reqOrg.getNumber()));
			values.put("freqaccountid", reqAccount == null ? 0L
					: toMemberId(cache, SysDimensionEnum.Account.getNumber(), reqAccount.getId(), reqAccount.getNumber()));
			for (Dimension dimension : record.getBizModel().getDimensions()) {
				String field = getDimensionField(dimension);
				if (field != null) {
					values.put(field, toMemberId(cache, dimension.getNumber(), record.getMemberId(dimension.getNumber()),
							record.getMemberNumber(dimension.getNumber())));
				}
			}
			// Keeps only values whose key is a column of this table, e.g. fserialtextjson is
			// dropped on a table without that column.
			List<String> names = new ArrayList<>(values.size());
			List<Object> params = new ArrayList<>(values.size());
			for (Map.Entry<String, Object> value : values.entrySet()) {
				if (columns.contains(value.getKey())) {
					names.add(value.getKey());
					params.add(value.getValue());
				}
			}
			StringBuilder sql = new StringBuilder("insert into ").append(table).append(" (")
					.append(String.join(",", names)).append(") values (");
			for (int i = 0; i < names.size(); i++) {
				sql.append(i == 0 ? "?" : ",?");
			}
			sql.append(')');
			DB.execute(BgBaseConstant.epm, sql.toString(), params.toArray());

			String bizId = record.getBizId();
			String entityNumber = record.getEntityNumber();
			// A null bill id or entity number still writes the record but no index row, so
			// checkIdempotent will not look in this table for it.
			if (bizId != null && entityNumber != null) {
				// The set starts from the index rows already stored, so add returns false for a
				// table the bill is already indexed in and no duplicate index row is written.
				Set<String> tables = indexed.computeIfAbsent(entityNumber + "!" + bizId, k -> queryTables(entityNumber, bizId));
				if (tables.add(table)) {
					DB.execute(BgBaseConstant.epm, "insert into " + INDEX_TABLE + " (fid, fentitynumber, fbizid, ftable) values (?,?,?,?)",
							new Object[] { DB.genGlobalLongId(), entityNumber, bizId, table });
				}
			}
		}
	}

	/**
	 * 更新已写入的管控记录（按ID）：删除标记、金额、请求ID和处理状态
	 */
	public static void update(List<BgControlRecord> records) {
		if (records == null || records.isEmpty()) {
			return;
		}
		for (BgControlRecord record : records) {
			// Records without a business model or id are skipped; all other columns stay as saved.
			if (record == null || record.getBizModel() == null || IDUtils.isNull(record.getId())) {
				continue;
			}
			// Writes into the table of the record's own model with the id as the only key; an id
			// with no row in that table updates nothing.
			DB.execute(BgBaseConstant.epm, "update " + record.getBizModel().getBgControlRecordTable()
					+ " set fisdel = ?, famount = ?, frequestid = ?, fstatus = ? where fid = ?",
					new Object[] { Boolean.TRUE.equals(record.isDel()) ? "1" : "0",
							record.getAmount() == null ? BigDecimal.ZERO : record.getAmount(),
							blank(record.getRequestId()), blank(record.getStatus()), record.getId() });
		}
	}

	/**
	 * 成员ID：没有ID的成员（如按编码给的变动类型）按编码从模型取
	 */
	private static Long toMemberId(IModelCacheHelper cache, String dimensionNumber, Long memberId, String memberNumber) {
		// An id wins; otherwise the number is resolved through the cache in any view, e.g. the
		// change-type placeholder Execute becomes that member's id; with neither, 0 is stored.
		if (IDUtils.isNotNull(memberId)) {
			return memberId;
		}
		if (cache != null && StringUtils.isNotEmpty(memberNumber)) {
			kd.epm.eb.common.cache.impl.Member cached = cache.getMemberByAnyView(dimensionNumber, memberNumber);
			if (cached != null && cached.getId() != null) {
				return cached.getId();
			}
		}
		return 0L;
	}

	/**
	 * Null becomes a single space; trim on read turns it into an empty string, not back into null.
	 */
	private static String blank(String value) {
		return value == null ? " " : value;
	}
}
