/*
 * Holds one float-table setting as a plain serializable bean. The model, interface and template
 * references are Long ids, while range and the four jq strings hold the range text and the dbf
 * table name and file it points to. Every field starts null and changes only through its setter,
 * with no checks or defaults, so callers must handle nulls themselves.
 */
package kd.epm.eb.business.rpa.entity;

import java.io.Serializable;

/**
 * ClassName: RpaFloat 实体类
 * @Description （浮动表设置）
 */
public class RpaFloat  implements Serializable {
   /**
    * Fixed serialization version; changing it makes RpaFloat instances serialized under the
    * current value fail to deserialize.
    */
   private static final long serialVersionUID = 993903237682124345L;

    /**
     * 实体主键
     */
    private Long id;

    /**
     * 模型ID
     */
    private Long model;

    /**
     * 接口ID
     */
    private Long rpaInteId;

    /**
     * 模板ID
     */
    private Long template;

    /**
     * 范围
     */
    private String range;


    /**
     * 简群序时簿范围编号
     */
    private String jqNumber;


    /**
     * 简群引用序时簿核对表范围
     */

    private String  jqRange;

    /**
     * 简群序时簿核对表 dbf 表名
     */
    private String jqDbfName;

    /**
     * 简群序时簿核对表 dbf 文件
     */
    private String  jqDbfFile;

    /**
     * Like every accessor here, returns the boxed Long as stored, so it is null until setId is
     * called.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getRpaInteId() {
        return rpaInteId;
    }

    public void setRpaInteId(Long rpaInteId) {
        this.rpaInteId = rpaInteId;
    }

    public Long getTemplate() {
        return template;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getJqNumber() {
        return jqNumber;
    }

    public void setJqNumber(String jqNumber) {
        this.jqNumber = jqNumber;
    }

    public String getJqRange() {
        return jqRange;
    }

    public void setJqRange(String jqRange) {
        this.jqRange = jqRange;
    }

    public String getJqDbfName() {
        return jqDbfName;
    }

    public void setJqDbfName(String jqDbfName) {
        this.jqDbfName = jqDbfName;
    }

    public String getJqDbfFile() {
        return jqDbfFile;
    }

    public void setJqDbfFile(String jqDbfFile) {
        this.jqDbfFile = jqDbfFile;
    }
}
