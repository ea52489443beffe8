/*
 * Turns the write-off rows passed with a control call into extra control objects. builderParams
 * walks each group of rows, keyed by the written-off bill id, and skips rows whose amount is
 * missing or zero. It pairs each remaining row with the first source control object that
 * qualifies. create then copies that source's scheme, settings, props and dimension members into a
 * new ControlParam. Its bizId is the group key, its refBizId is the calling bill and its amount is
 * the row amount negated. Row keys are matched without regard to case.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.ControlParam;

/**
 * 冲销（合并抵销）：调用方随单据传入被冲销的行（按被冲销单据ID分组，行上有 entryid 本单分录、amount 冲销金额、
 * entitynumber 被冲销单据的实体），每行按本单对应分录的控制对象生成一条冲销控制对象：同样的维度成员，
 * 业务ID是被冲销的单据，金额为负（释放被冲销单据的占用）。
 */
public class WriteOffsUtils {

	private WriteOffsUtils() {
	}

	/**
	 * Returns a new instance on every call; the class keeps no state of its own.
	 */
	public static WriteOffsUtils get() {
		return new WriteOffsUtils();
	}

	/**
	 * 本次调用带有冲销行
	 */
	public static boolean verifyWriteOffs(IControlParameter parameter) {
		return parameter != null && parameter.getWriteoffMaps() != null && !parameter.getWriteoffMaps().isEmpty();
	}

	/**
	 * 按冲销行生成冲销控制对象
	 */
	public List<IControlParam> builderParams(IControlParameter parameter, BgControlData controlData, Collection<IControlParam> controlParams) {
		List<IControlParam> writeOffParams = new ArrayList<>(8);
		// With no write-off rows or no source objects, nothing can be paired, so an empty list is
		// returned and no stats line is written.
		if (!verifyWriteOffs(parameter) || controlParams == null || controlParams.isEmpty()) {
			return writeOffParams;
		}
		for (Map.Entry<String, List<Map<String, Object>>> entry : parameter.getWriteoffMaps().entrySet()) {
			for (Map<String, Object> row : entry.getValue()) {
				BigDecimal amount = ConvertUtils.toDecimal(getIgnoreCase(row, "amount"));
				// A row whose amount converts to null or to zero produces no control object.
				if (amount == null || amount.signum() == 0) {
					continue;
				}
				Object entryId = getIgnoreCase(row, "entryid");
				for (IControlParam source : controlParams) {
					// Sources already marked as write-offs, or without a business model, are never
					// paired.
					if (source.isWriteOffs() || source.getBizModel() == null) {
						continue;
					}
					// Entry ids are compared as strings: a row entryid of 1001 as a Long matches a
					// source entry id "1001". A row without entryid takes the first eligible
					// source.
					if (entryId != null && !String.valueOf(entryId).equals(source.getEntryId())) {
						continue;
					}
					writeOffParams.add(create(parameter, entry.getKey(), row, source, amount));
					// 一行冲销只冲一个控制对象
					break;
				}
			}
		}
		if (controlData != null && controlData.getStats() != null) {
			controlData.getStats().addInfo("writeOffs params=" + writeOffParams.size());
		}
		return writeOffParams;
	}

	private static IControlParam create(IControlParameter parameter, String writeOffBizId, Map<String, Object> row, IControlParam source,
			BigDecimal amount) {
		ControlParam param = new ControlParam();
		param.setStats(source.getStats());
		param.setBizModel(source.getBizModel());
		param.setControlScheme(source.getControlScheme());
		param.setSetting(source.getSetting());
		param.setControlType(source.getControlType());
		param.setParamType(source.getParamType());
		param.setDefaultZero(source.isDefaultZero());
		Object entityNumber = getIgnoreCase(row, "entitynumber");
		// The row's entitynumber wins; without it the calling bill's entity is used.
		param.setEntityNumber(entityNumber == null ? parameter.getEntityNumber() : String.valueOf(entityNumber));
		param.setBizId(writeOffBizId);
		param.setRefBizId(parameter.getBizId());
		param.setBizNumber(source.getBizNumber());
		param.setEntryId(source.getEntryId());
		param.setBizTime(source.getBizTime());
		param.setProps(source.getProps());
		param.setPropValueMap(source.getPropValueMap());
		param.setBgMemberJson(source.getBgMemberJson());
		for (Member member : source.getAllDimMemberMap(true).values()) {
			param.setMember(true, member);
		}
		for (Member member : source.getAllDimMemberMap(false).values()) {
			param.setMember(false, member);
		}
		// A row amount of 300 becomes -300 on the new object.
		param.setAmount(amount.negate());
		param.setWriteOffs(true);
		return param;
	}

	private static Object getIgnoreCase(Map<String, Object> row, String key) {
		for (Map.Entry<String, Object> entry : row.entrySet()) {
			// The first key equal ignoring case wins, so if a row holds both "Amount" and
			// "amount", the one found depends on the map's iteration order.
			if (key.equalsIgnoreCase(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}
}
