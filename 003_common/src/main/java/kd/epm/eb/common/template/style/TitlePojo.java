package kd.epm.eb.common.template.style;

import java.io.Serializable;

/**
 * 标题
 */

public class TitlePojo implements Serializable {
}
