package kd.epm.eb.spread.template.headerarea;

import java.io.Serializable;

/**
 * The header transposition setting of a template, kept with the template as it was set.
 */
public interface IHeaderAreaSetting extends Serializable {
}
