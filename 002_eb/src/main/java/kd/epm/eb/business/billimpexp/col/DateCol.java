/*
 * An ExcelCol for date fields that returns the raw value unless format is on. With format on, a
 * Date value is returned as text built with pattern.
 */
package kd.epm.eb.business.billimpexp.col;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日期列：format 时取出按 pattern（默认 yyyy-MM-dd）格式化的文本
 */
public class DateCol extends ExcelCol {
    private String pattern = "yyyy-MM-dd";
    private boolean format;

    public DateCol(String key, String title) {
        super(key, title);
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isFormat() {
        return format;
    }

    public void setFormat(boolean format) {
        this.format = format;
    }

    @Override
    public Object getVal(DynamicObject row) {
        Object value = super.getVal(row);
        // Non-Date values, null included, pass through unchanged. A new SimpleDateFormat is built
        // on each call because that class is not thread-safe. The default pattern gives a
        // four-digit year, month and day joined by hyphens.
        if (format && value instanceof Date) {
            return new SimpleDateFormat(pattern).format((Date) value);
        }
        return value;
    }
}
