package kd.epm.eb.common.template.style;

import java.io.Serializable;

/**
 * 属性
 */

public class AttrPojo implements Serializable {
}
