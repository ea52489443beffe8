package kd.epm.eb.business.rpa.model;

import java.util.ArrayList;
import java.util.List;

/**
 * ClassName: CellAreaMapping 数据区域映射
 * area 为区域标识 "前缀_序号"，"g_" 为固定区域，其余为动态区域；mappings 为区域内的单元格映射
 * （json 反序列化后元素可能是 JSONObject 或 CellMapping）
 */
public class CellAreaMapping {
    private String area;
    private List<Object> mappings = new ArrayList<>(16);

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public List<Object> getMappings() {
        return mappings;
    }

    /**
     * The list is stored as given, not copied, so the caller and this object share it.
     */
    public void setMappings(List<Object> mappings) {
        this.mappings = mappings;
    }
}
