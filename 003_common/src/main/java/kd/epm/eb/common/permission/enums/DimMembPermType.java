/*
 * Enumerates dimension-member permission kinds, each tied to a distinct single-bit value, a
 * checkbox key, a localized name and a permission group. Reading or changing a flag in a packed
 * permission byte is handed to DimMembPermUtil along with the constant itself. Static lookups scan
 * values() by box key or by group, and hasNotDataPerm reads the non-data flags from one byte.
 */
package kd.epm.eb.common.permission.enums;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum DimMembPermType {

	GIVE(1, (byte) 0x01, "give_box", getGIVE(), PermGroupEnum.DATA, false),

	MANAGER(2, (byte) 0x02, "manager_box", getMANAGER(), PermGroupEnum.MANAGER, false),

	READ(3, (byte) 0x04, "read_box", getREAD(), PermGroupEnum.DATA, true),

	WRITE(4, (byte) 0x08, "write_box", getWRITE(), PermGroupEnum.DATA, true),

	DATAPERMEXTENDS(5, (byte) 0x10, "extends_box", getEXTENDS(), PermGroupEnum.DATA, false);

	private final int index;
	/**
	 * Single-bit value per constant (0x01, 0x02, 0x04, 0x08, 0x10), so the five flags never
	 * overlap within one byte.
	 */
	private final byte divNum;
	private final String boxKey;
	private final MultiLangEnumBridge name;
	private final PermGroupEnum permGroup;
	/**
	 * True only for READ and WRITE; GIVE and DATAPERMEXTENDS sit in the DATA group but are still
	 * false here.
	 */
	private final boolean isDataPerm;

	DimMembPermType(int index, byte divNum, String boxKey, MultiLangEnumBridge name, PermGroupEnum permGroup, boolean isDataPerm) {
		this.index = index;
		this.name = name;
		this.divNum = divNum;
		this.boxKey = boxKey;
		this.permGroup = permGroup;
		this.isDataPerm = isDataPerm;
	}

	public boolean isDataPerm() {
		return this.isDataPerm;
	}

	public PermGroupEnum getPermGroup() {
		return permGroup;
	}

	public String getBoxKey() {
		return boxKey;
	}

	public byte getDivNum() {
		return divNum;
	}

	private static MultiLangEnumBridge getGIVE() {
		return new MultiLangEnumBridge("授权权", "DimMembPermType_1", "epm-eb-common");
	}

	private static MultiLangEnumBridge getMANAGER() {
		return new MultiLangEnumBridge("管理权", "DimMembPermType_2", "epm-eb-common");
	}

	private static MultiLangEnumBridge getREAD() {
		return new MultiLangEnumBridge("数据读取", "DimMembPermType_3", "epm-eb-common");
	}

	private static MultiLangEnumBridge getWRITE() {
		return new MultiLangEnumBridge("数据写入", "DimMembPermType_4", "epm-eb-common");
	}

	private static MultiLangEnumBridge getEXTENDS() {
		return new MultiLangEnumBridge("继承权", "DimMembPermType_5", "epm-eb-common");
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name.loadKDString();
	}

	public boolean hasPerm(byte allPermNum) {
		return DimMembPermUtil.hasPerm(allPermNum, this);
	}

	public byte setPermValue(byte allPermNum, boolean hasPerm) {
		return DimMembPermUtil.setPermValue(allPermNum, this, hasPerm);
	}

	/**
	 * The byte cast keeps only the low eight bits before delegating, so 0x10F becomes 0x0F.
	 */
	public byte setPermValue(int allPermNum, boolean hasPerm) {
		return DimMembPermUtil.setPermValue((byte) allPermNum, this, hasPerm);
	}

	/**
	 * Returns null when no box key matches, which includes a null argument, since equals is called
	 * on each non-null key.
	 */
	public static DimMembPermType getPermTypeByBoxKey(String boxKey) {
		for (DimMembPermType permType : values()) {
			if (permType.getBoxKey().equals(boxKey)) {
				return permType;
			}
		}

		return null;
	}

	/**
	 * Keeps declaration order: DATA yields GIVE, READ, WRITE and DATAPERMEXTENDS, MANAGER yields
	 * only MANAGER, and a null group gives an empty list.
	 */
	public static List<DimMembPermType> getPermTypeListByGroup(PermGroupEnum permGroup) {
		List<DimMembPermType> result = new ArrayList<>(16);

		for (DimMembPermType permType : values()) {
			if (permGroup == permType.getPermGroup()) {
				result.add(permType);
			}
		}

		return result;
	}

	/**
	 * True when either the MANAGER or the GIVE flag is set, whatever the READ, WRITE or
	 * DATAPERMEXTENDS flags hold.
	 */
	public static boolean hasNotDataPerm(byte permVal) {
		return MANAGER.hasPerm(permVal) || GIVE.hasPerm(permVal);
	}
}
