/*
 * Serializable bean holding the cell mapping JSON of one sheet mapping, with the ids of its
 * integration and sheet.
 */
package kd.epm.eb.business.rpa.entity;

import java.io.Serializable;

/**
 * ClassName: RpaIntegrationCell 实体类
 * @Description （工作表单元格映射，refData 为映射 json：data 数据区域映射、floatIndexMap 动态区域定义）
 */
public class RpaIntegrationCell implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stays null when RpaIntegrationCellDao.load finds no saved row for the sheet. In that case
     * refData is set to "{}".
     */
    private Long id;

    /**
     * 集成ID
     */
    private Long rpaInteId;

    /**
     * 工作表映射ID
     */
    private Long sheetId;

    /**
     * 映射json
     */
    private String refData;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRpaInteId() {
        return rpaInteId;
    }

    public void setRpaInteId(Long rpaInteId) {
        this.rpaInteId = rpaInteId;
    }

    public Long getSheetId() {
        return sheetId;
    }

    public void setSheetId(Long sheetId) {
        this.sheetId = sheetId;
    }

    public String getRefData() {
        return refData;
    }

    public void setRefData(String refData) {
        this.refData = refData;
    }
}
