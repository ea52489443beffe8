package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * 控制记录：一次占用、执行、冲销或回退在一个控制模型的维度组合上的金额。
 * The dimension fields hold the members on the bill (actual) side; the budget-side members, when
 * they differ after mapping, are kept as JSON in {@link #getBgMemberJson()}.
 */
public class BgControlRecord extends AbstractBgControlRecord implements IControlAmount {

	private static final long serialVersionUID = -2374025166356148016L;

	/**
	 * Kinds of control records (stored in the occtype field).
	 */
	public enum OccupationType {
		/** 初始占用 */
		INITOCC("INITOCC"),
		/** 冲销占用 */
		WOOCC("WOOCC"),
		/** 执行 */
		EXECUTE("EXECUTE"),
		/** 关闭分录释放的占用 */
		CLSOCC("CLSOCC"),
		/** 重新下账的占用 */
		REVOCC("REVOCC"),
		/** 重新下账的执行 */
		REVEXEC("REVEXEC");

		private final String number;

		OccupationType(String number) {
			this.number = number;
		}

		public String getNumber() {
			return number;
		}
	}

	/** a record of a line that is only checked, not occupied; not stored */
	private boolean onlyCheck = false;

	/**
	 * A record of the control line: its bill, entry, amount, requesting organisation and account,
	 * and its members on the bill side for the given dimensions.
	 */
	public static BgControlRecord createFromControlParam(IControlParam controlParam, String entityNumber,
			Collection<Dimension> dimensions, Date createTime, String operation) {
		BgControlRecord record = new BgControlRecord();
		record.setBizModel(controlParam.getBizModel());
		record.setModelId(controlParam.getBizModel().getId());
		record.setEntityNumber(entityNumber);
		record.setBizId(controlParam.getBizId());
		record.setBizNumber(controlParam.getBizNumber());
		record.setRefBizId(controlParam.getRefBizId());
		// An empty entry id leaves the record's entry id unset rather than storing an empty
		// string.
		if (StringUtils.isNotEmpty(controlParam.getEntryId())) {
			record.setEntryId(controlParam.getEntryId());
		}
		record.setOperation(operation);
		record.setCreateTime(createTime);
		record.setCreator(UserUtils.getUserId());
		record.setAmount(controlParam.getAmount());
		record.setBizDate(controlParam.getBizTime());
		// A line without a control rule leaves the record's setting unset.
		if (controlParam.getSetting() != null) {
			record.setSetting(controlParam.getSetting().getId());
		}
		record.setReqOrgUnit(controlParam.getReqOrgUnitOcc());
		record.setReqAccount(controlParam.getReqAccountOcc());
		record.setBgMemberJson(controlParam.getBgMemberJson());
		record.setOnlyCheck(controlParam.isOnlyCheck());
		// Dimensions the line has no bill-side member for are left out of the record.
		for (Dimension dimension : dimensions) {
			Member member = controlParam.getMember(false, dimension.getNumber());
			if (member != null) {
				member.setDimension(dimension);
				record.setMember(member);
			}
		}
		return record;
	}

	/**
	 * A new record with the fields and members of the given one, made now by the given operation;
	 * it has no id yet.
	 */
	public static BgControlRecord createFromControlParam(BgControlRecord source, Date createTime, String operation) {
		// Dropping the id lets the copy stand as a record of its own; every other field, the
		// member JSON included, carries over from the source.
		BgControlRecord record = source.getClone();
		record.remove(FIELD_ID);
		record.setCreateTime(createTime);
		record.setCreator(UserUtils.getUserId());
		record.setOperation(operation);
		return record;
	}

	/**
	 * The budget-side members of the line as JSON, dimension number to member number, over the
	 * given dimensions.
	 */
	public static String getBudgetMemberJson(IControlParam controlParam, Collection<Dimension> dimensions) {
		// The map keeps the order of the given dimensions. Dimensions without a budget-side member
		// are left out, and no dimensions give the JSON of an empty map.
		Map<String, String> members = new LinkedHashMap<>(dimensions.size());
		for (Dimension dimension : dimensions) {
			Member member = controlParam.getMember(true, dimension.getNumber());
			if (member != null) {
				members.put(dimension.getNumber(), member.getNumber());
			}
		}
		return JSONUtils.toString(members);
	}

	/**
	 * Control lines rebuilt from records: the bill, entry and amount of each record, its members on
	 * the bill side, and on the budget side those of its member JSON (the bill-side member where
	 * the JSON names none). Only the numbers of the members are set; the rest is filled by the
	 * caller.
	 */
	public static List<IControlParam> createControlParam(IControlParameter parameter, List<BgControlRecord> records) {
		List<IControlParam> params = new ArrayList<>(records.size());
		for (BgControlRecord record : records) {
			BizModel bizModel = record.getBizModel();
			// Records without a control model are skipped, so the list can be shorter than the
			// records.
			if (bizModel == null) {
				continue;
			}
			ControlParam param = new ControlParam();
			param.setBizModel(bizModel);
			// A record with no entity number takes the one of the parameter.
			param.setEntityNumber(StringUtils.isEmpty(record.getEntityNumber()) ? parameter.getEntityNumber() : record.getEntityNumber());
			param.setBizId(record.getBizId());
			param.setBizNumber(record.getBizNumber());
			param.setRefBizId(record.getRefBizId());
			param.setEntryId(record.getEntryId());
			param.setAmount(record.getAmount());
			param.setBizTime(record.getBizDate());
			param.setBgMemberJson(record.getBgMemberJson());
			// withDimension sets the dimension on the record's own member object, not on a copy.
			if (record.getReqOrgUnit() != null) {
				param.setReqMember(withDimension(record.getReqOrgUnit(), bizModel.getDimension(SysDimensionEnum.Entity.getNumber())));
			}
			if (record.getReqAccount() != null) {
				param.setReqMember(withDimension(record.getReqAccount(), bizModel.getDimension(SysDimensionEnum.Account.getNumber())));
			}
			Map<String, String> bgNumbers = parseBgMemberJson(record.getBgMemberJson());
			for (Dimension dimension : bizModel.getDimensions()) {
				Member acMember = record.getMember(dimension.getNumber());
				if (acMember == null) {
					continue;
				}
				// This sets the dimension on the record's own member, not on a copy.
				acMember.setDimension(dimension);
				param.setMember(false, acMember);
				String bgNumber = bgNumbers.get(dimension.getNumber());
				// The budget side shares the bill-side member object unless the JSON names another
				// number. In that case it gets a new member with only dimension and number, and no
				// id.
				Member bgMember = acMember;
				if (bgNumber != null && !bgNumber.equals(acMember.getNumber())) {
					bgMember = new Member(dimension);
					bgMember.setNumber(bgNumber);
				}
				param.setMember(true, bgMember);
			}
			params.add(param);
		}
		return params;
	}

	private static Member withDimension(Member member, Dimension dimension) {
		member.setDimension(dimension);
		return member;
	}

	/**
	 * Null or empty JSON gives an empty map. Keys become strings; a null value stays null, and the
	 * callers read it as "no budget-side member".
	 */
	private static Map<String, String> parseBgMemberJson(String json) {
		Map<String, String> numbers = new LinkedHashMap<>(16);
		if (StringUtils.isEmpty(json)) {
			return numbers;
		}
		Map<?, ?> parsed = JSONUtils.parse(json, LinkedHashMap.class);
		if (parsed != null) {
			for (Map.Entry<?, ?> entry : parsed.entrySet()) {
				numbers.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : entry.getValue().toString());
			}
		}
		return numbers;
	}

	/**
	 * A copy of the record (fields, members and control model); changing the copy leaves the
	 * record as it is.
	 */
	public BgControlRecord getClone() {
		BgControlRecord clone = new BgControlRecord();
		clone.putAll(this);
		// onlyCheck is a field of this class, not one of the copied entries, so putAll does not
		// carry it and it is set by hand.
		clone.setBizModel(this.getBizModel());
		clone.setOnlyCheck(this.isOnlyCheck());
		return clone;
	}

	public void setOnlyCheck(boolean onlyCheck) {
		this.onlyCheck = onlyCheck;
	}

	public boolean isOnlyCheck() {
		return onlyCheck;
	}

	/**
	 * The key of the record's member combination ("modelId!dimension_member!..."), with the
	 * period left out (the budget period reduced to its year) when ignPeriod.
	 */
	public String getMemberKey(boolean ignPeriod) {
		// Needs a control model on the record; its dimensions decide which members make the key.
		return BgControlUtils.getMemberKey(this, false, ignPeriod, this.getBizModel().getDimensions());
	}

	/**
	 * The key of the record's full member combination.
	 */
	public String getMemberKey() {
		return getMemberKey(false);
	}

	/**
	 * true for an occupation record (change type Occupation).
	 */
	public boolean isOcc() {
		return "Occupation".equals(getMemberNumber(SysDimensionEnum.ChangeType.getNumber()));
	}

	/**
	 * true for an execution record (change type Execute).
	 */
	public boolean isExe() {
		return "Execute".equals(getMemberNumber(SysDimensionEnum.ChangeType.getNumber()));
	}

	public boolean isOccExe(boolean isOcc) {
		return isOcc ? isOcc() : isExe();
	}

	/**
	 * Anything not an execution counts as an occupation, including a record with no change type
	 * member.
	 */
	@Override
	public boolean isOccupation() {
		return !isExe();
	}

	/**
	 * The record's member of the dimension; the budget-side member when bg and the member JSON names
	 * another one.
	 */
	@Override
	public Member getMember(boolean bg, String dimension) {
		// The JSON is parsed again on every call. The budget-side member is a new one with only
		// its number, no id and no dimension. The stored member is returned with bg false, or when
		// the JSON names the same number or none.
		Member member = getMember(dimension);
		if (bg) {
			String bgNumber = parseBgMemberJson(getBgMemberJson()).get(dimension);
			if (bgNumber != null && (member == null || !bgNumber.equals(member.getNumber()))) {
				Member bgMember = new Member((Long) null);
				bgMember.setNumber(bgNumber);
				return bgMember;
			}
		}
		return member;
	}

	@Override
	public Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> dimTree) {
		// The record's own combination is taken out of the set, so only parent keys are left.
		Set<String> keys = BgControlUtils.getParentMemberKey(this, true, false, false, this.getBizModel().getDimensions(), dimTree);
		keys.remove(getBudgetMemberKey());
		return keys;
	}

	/**
	 * The key of the record's own budget-side combination, in the form of the parent keys.
	 */
	private String getBudgetMemberKey() {
		// Must stay in the form of the keys from getParentMemberKey, or the remove in
		// getParentMemberkeyByBudget misses. For model 7 with dimensions Entity and Account and no
		// account member, this gives "7!Entity_E01!Account_!".
		StringBuilder key = new StringBuilder().append(this.getBizModel().getId()).append("!");
		for (Dimension dimension : this.getBizModel().getDimensions()) {
			Member member = getMember(true, dimension.getNumber());
			key.append(dimension.getNumber()).append("_").append(member == null ? "" : member.getNumber()).append("!");
		}
		return key.toString();
	}

	@Override
	public BigDecimal getOccValue() {
		// No amount reads as zero.
		return getAmount() == null ? BigDecimal.ZERO : getAmount();
	}

	@Override
	public String getReqKey() {
		Member org = getReqOrgUnit();
		Member account = getReqAccount();
		// A missing organisation or account counts as id 0: organisation 1001 with no account
		// gives "1001!0".
		return (org == null ? 0L : org.getId()) + "!" + (account == null ? 0L : account.getId());
	}

	@Override
	public Member getReqAccountOcc() {
		return getReqAccount();
	}

	@Override
	public Member getReqOrgUnitOcc() {
		return getReqOrgUnit();
	}
}
