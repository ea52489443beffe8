package kd.epm.eb.common.ebcommon.common.enums.dimension;

/**
 * System dimensions as the shared (ebcommon) code names them; each one takes its number from the
 * model's system dimension of the same name (kd.epm.eb.common.enums.SysDimensionEnum).
 */
public enum SysDimensionEnum {
	Scenario(kd.epm.eb.common.enums.SysDimensionEnum.Scenario),
	Process(kd.epm.eb.common.enums.SysDimensionEnum.Process);

	private final kd.epm.eb.common.enums.SysDimensionEnum dimension;

	SysDimensionEnum(kd.epm.eb.common.enums.SysDimensionEnum dimension) {
		this.dimension = dimension;
	}

	public String getNumber() {
		// Read from the matching model enum on each call, so the two numbers always agree.
		return dimension.getNumber();
	}
}
