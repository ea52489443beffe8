package kd.epm.eb.spread.template.pagedim.pageprop;

import java.io.Serializable;

/**
 * A property of a page dimension shown on the page panel, kept with the template as it was set.
 */
public interface IPageDimPropEntry extends Serializable {
}
