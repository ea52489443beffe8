package kd.epm.eb.formplugin.dimension.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.shrek.service.ShrekMemberServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * Checks on dimension members before children are added under them (reached by name from the
 * view-member import validators).
 */
public class MemberCheckUtils {

	private static final String CONTROL_RECORD_TABLE = "t_eb_bgcontrolrecord";

	private static final MemberCheckUtils INSTANCE = new MemberCheckUtils();

	public static MemberCheckUtils get() {
		return INSTANCE;
	}

	/**
	 * The members (ids of the dimension's members) that must stay as they are and may get no
	 * children: disabled members, and leaves that hold data in a cube of the model or that budget
	 * control records of the model point at.
	 */
	public Set<Long> getIsLeaf(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds) {
		Set<Long> result = new HashSet<>(16);
		// Null or empty input returns an empty set that callers may still add to.
		if (memberIds == null || memberIds.isEmpty()) {
			return result;
		}
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Dimension dimension = modelCache.getDimension(dimensionId);
		// A dimension unknown to the model cache blocks none of the members.
		if (dimension == null) {
			return result;
		}
		String dimNumber = dimension.getNumber();
		Map<String, Long> leafs = new HashMap<>(16);
		for (Long memberId : memberIds) {
			Member member = modelCache.getMember(dimNumber, viewId, memberId);
			if (member == null) {
				continue;
			}
			// A disabled member is blocked whether or not it is a leaf. An enabled parent is never
			// blocked. Ids not found in the view are dropped from the result.
			if (member.isDisable()) {
				result.add(memberId);
			} else if (member.isLeaf()) {
				leafs.put(member.getNumber(), memberId);
			}
		}
		if (leafs.isEmpty()) {
			return result;
		}
		List<Dataset> datasets = new ArrayList<>(4);
		for (Dataset dataset : DatasetServiceHelper.getAllDatasets(modelId)) {
			if (dataset.getDimensions().contains(dimNumber)) {
				datasets.add(dataset);
			}
		}
		if (!datasets.isEmpty()) {
			// The key set is copied before the call because the loop removes entries from leafs
			// while it runs.
			for (String number : ShrekMemberServiceHelper.getExistDataMember(modelCache.getModelobj(), datasets, dimNumber, new HashSet<>(leafs.keySet()))) {
				// Removing a leaf with data limits the control-record query below to leaves that
				// hold no data.
				result.add(leafs.remove(number));
			}
		}
		if (!leafs.isEmpty()) {
			result.addAll(getControlRecordMembers(modelId, dimension, leafs.values()));
		}
		return result;
	}

	private Set<Long> getControlRecordMembers(Long modelId, Dimension dimension, Collection<Long> memberIds) {
		Set<Long> used = new HashSet<>(16);
		// Preset record fields come first. Other dimensions use their user-defined id field.
		String field = BgControlRecordUtils.getBgMdRecordFields().get(dimension.getNumber());
		if (field == null) {
			field = BgControlUtils.getUserDefinedIdField(dimension);
		}
		// Records are stored only in the columns the table has, so a dimension without its column
		// has no records to point at its members.
		if (field == null || !SqlBatchUtils.hasColumn(CONTROL_RECORD_TABLE, field.toLowerCase(Locale.ENGLISH))) {
			return used;
		}
		SqlBuilder sql = new SqlBuilder();
		// Deleted records (fisdel = '1') do not count. The column name joined into the text has
		// been checked against the table above.
		sql.append("select distinct " + field + " as fmemberid from " + CONTROL_RECORD_TABLE + " where fmodelid = ? and fisdel <> ? and ", modelId, "1");
		sql.appendIn(field, memberIds);
		try (DataSet ds = DB.queryDataSet("MemberCheckUtils.getControlRecordMembers", BgBaseConstant.epm, sql)) {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				used.add(row.getLong("fmemberid"));
			}
		}
		return used;
	}
}
