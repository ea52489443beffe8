package kd.epm.eb.control.impl.model;

import java.util.Map;

import kd.epm.eb.common.model.Member;

/**
 * The result of mapping a bill member with {@link BgItemMapping}: the members it maps to and the
 * mapping row that matched (null when none did).
 */
public class BgItemMappingMember {

	/**
	 * Two members: [0] the business unit item, [1] the budget item. Both are the bill member
	 * itself when no mapping matched.
	 */
	public Member[] member;

	/**
	 * The matched mapping row, by the keys of {@link BgItemMapping} (MAPPINGID, BIZNUMBER ...).
	 */
	public Map<String, String> mapping;
}
