/*
 * Serializable bean for an RPA export scheme, filled by RpaSchemeDao.loadToModel from the scheme
 * row.
 */
package kd.epm.eb.business.rpa.entity;

import java.io.Serializable;

/**
 * ClassName: RpaScheme 实体类
 * @Description （RPA导出方案）
 */
public class RpaScheme implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * Holds the model id read from "model.id", not the model object.
     */
    private Long model;

    /**
     * 集成ID
     */
    private Long rpaInteId;

    /**
     * 导出路径
     */
    private String exportPath;

    /**
     * 导出文件类型，取值见 RpaConstants.FileType
     */
    private String fileType;

    /**
     * Null until set; loadToModel always sets it from the row.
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

    public String getExportPath() {
        return exportPath;
    }

    public void setExportPath(String exportPath) {
        this.exportPath = exportPath;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
