/*
 * Aggregates a complete template style: identity fields (id, name, number), the row, column and
 * cell styles, and a default flag. Equality and hashing use only the three style parts, so two
 * styles with different ids or names but identical formatting are equal and a HashSet keeps only
 * one of them. toString prints every field; the nested style classes do not override toString, so
 * they appear as class name and hash code.
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;
import java.util.Objects;

/**
 * 模板的样式
 */

public class TemplateStylePojo implements Serializable {

    private static final long serialVersionUID = 2308699058558174909L;

    /**
     * Not part of equals or hashCode; neither are the name, number or default flag.
     */
    private Long idLong;

    private String nameString;

    private String numberString;
    /**
     * 行样式
     */
    private RowPojo rowPojo;

    /**
     * 列样式
     */
    private ColumnPojo columnPojo;



    /**
     * 单元格样式
     */
    private CellPojo cellPojo;

    /**
     * Boxed, so it can be null as well as true or false; unboxing it without a null check throws
     * NullPointerException.
     */
    private Boolean defaultBoolean;


    public Long getIdLong() {
        return idLong;
    }

    public TemplateStylePojo setIdLong(Long idLong) {
        this.idLong = idLong;
        return this;
    }

    public String getNumberString() {
        return numberString;
    }

    public TemplateStylePojo setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }

    public String getNameString() {
        return nameString;
    }

    public TemplateStylePojo setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }

    public RowPojo getRowPojo() {
        return rowPojo;
    }

    public TemplateStylePojo setRowPojo(RowPojo rowPojo) {
        this.rowPojo = rowPojo;
        return this;
    }

    public ColumnPojo getColumnPojo() {
        return columnPojo;
    }

    public TemplateStylePojo setColumnPojo(ColumnPojo columnPojo) {
        this.columnPojo = columnPojo;
        return this;
    }

    public CellPojo getCellPojo() {
        return cellPojo;
    }

    public TemplateStylePojo setCellPojo(CellPojo cellPojo) {
        this.cellPojo = cellPojo;
        return this;
    }

    public Boolean getDefaultBoolean() {
        return defaultBoolean;
    }

    public TemplateStylePojo setDefaultBoolean(Boolean defaultBoolean) {
        this.defaultBoolean = defaultBoolean;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TemplateStylePojo that = (TemplateStylePojo) o;
        // Compares only the style parts; e.g. styles with ids 1 and 2 but equal row, column and
        // cell styles are equal.
        return Objects.equals(rowPojo, that.rowPojo) && Objects.equals(columnPojo, that.columnPojo) && Objects.equals(cellPojo, that.cellPojo);
    }

    @Override
    public int hashCode() {
        // Uses the same three parts as equals; changing a nested style after insertion into a
        // hash-based collection changes the hash.
        return Objects.hash(rowPojo, columnPojo, cellPojo);
    }

    @Override
    public String toString() {
        return "TemplateStylePojo{" +
                "idLong=" + idLong +
                ", nameString='" + nameString + '\'' +
                ", numberString='" + numberString + '\'' +
                ", rowPojo=" + rowPojo +
                ", columnPojo=" + columnPojo +
                ", cellPojo=" + cellPojo +
                ", defaultBoolean=" + defaultBoolean +
                '}';
    }
}
