/*
 * A serializable type that holds nothing but its serialization version id.
 */
package kd.epm.eb.business.analysiscanvas.query.dto;

import java.io.Serializable;

/**
 * 画布组件的取数请求
 */
public class QueryDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
