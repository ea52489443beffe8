package kd.epm.eb.common.template.style;

import java.io.Serializable;

/**
 * 标题和位置
 */

public class TitleAndLocationPojo implements Serializable {
}
