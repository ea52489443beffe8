/*
 * A serializable type that carries no state beyond its serialization version id.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.io.Serializable;

/**
 * 画布组件的自定义项（行、列、筛选）
 */
public class CustomItem implements Serializable {

    private static final long serialVersionUID = 1L;
}
