package kd.epm.eb.common.enums;

import java.math.BigDecimal;

public enum RealDataType {
    BigDecimal();

}
