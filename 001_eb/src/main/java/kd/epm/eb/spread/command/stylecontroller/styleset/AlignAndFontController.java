/*
 * Applies the V2 template style to the first sheet. It locks the row header block and the column
 * header block, then gives them the row and column background colours and align-and-font settings.
 * After that it colours and formats the value area. The sheet bounds are read first, and the
 * template style is loaded through the page cache by template and model id. A template whose
 * version string is empty or not V2 is left unchanged.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.orm.EbTemplateVersionEnum;
import kd.epm.eb.common.template.style.CellPojo;
import kd.epm.eb.common.template.style.ColumnPojo;
import kd.epm.eb.common.template.style.RowPojo;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.SpreadStyleHelper;

public class AlignAndFontController implements ISpreadStyleControl {

    @Override
    public void control(SpreadStyleControlContext styleControlContext) {
        // 前缀 行列样式设置
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        // Only sheet 0 is styled, and all bounds below come from it. Every loop's upper bound is
        // exclusive.
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        int maxrowInt = ebSpreadManager.getEbook().getSheet(0).getRealMaxRows();
        int maxcolInt = ebSpreadManager.getEbook().getSheet(0).getRealMaxCols();
        // 往上 行维度标题起始行
        int dimStartrowInt = ebSpreadManager.getEbook().getSheet(0).getDimRowStart();
        // 往上 列维度标题起始列
        int dimStartcolInt = ebSpreadManager.getEbook().getSheet(0).getDimColStart();
        // 往下 值区域起始行
        int startrowInt = ebSpreadManager.getEbook().getSheet(0).getValueAreaRowStart();
        // 往下 值区域起始列
        int startcolInt = ebSpreadManager.getEbook().getSheet(0).getValueAreaColStart();

        ITemplateModel templateModel = styleControlContext.getTemplateModel();
        String tempversionString = templateModel.getTemplateBaseInfo().getTempversionString();

        // A null or empty version, or any name other than V2, returns before the style pojo is
        // loaded, so no cell changes.
        if (StringUtils.isEmpty(tempversionString)
            || (!tempversionString.equals(EbTemplateVersionEnum.V2.name()))) {
            return;
        } else {
            Long templateIdLong = templateModel.getTemplateBaseInfo().getId();
            IPageCache pageCache = styleControlContext.getFormView().getPageCache();
            TemplateStylePojo templateStylePojo = TemplateProcessHelper.getTemplateStylePojo(pageCache,
                    templateIdLong, templateModel.getTemplateBaseInfo().getModelID());
            // 处理行区域
            RowPojo rowPojo = templateStylePojo.getRowPojo();

            // The row header region covers data rows from the value-area start row down, but only
            // the columns left of the value area. For example, a dim column start of 0 and a value
            // column start of 2 style columns 0 and 1 of each data row.
            for (int row = startrowInt; row < maxrowInt; row++) {
                for (int col = dimStartcolInt; col < startcolInt; col++) {
                    StyleCell styleCell = (StyleCell) sheet.getECell(row, col);

                    // Header cells are locked before they are coloured, so users cannot edit them.
                    styleCell.setLocked(true);
                    // 设置背景色
                    styleCell.setBackColor(rowPojo.getBackgroundColorString());
                    // 设置 行区域字体大小 对齐方式 是否自动换行
                    SpreadStyleHelper.updateByAlignAndFontPojo(styleCell, rowPojo.getAlignAndFontPojo());

                }
            }

            // 处理列区域
            ColumnPojo columnPojo = templateStylePojo.getColumnPojo();
            // The column header region covers the rows above the value area, across every column
            // from the dim column start. This includes the top-left corner, which the row loop
            // never reaches because it starts at the value-area row.
            for (int row = dimStartrowInt; row < startrowInt; row++) {
                for (int col = dimStartcolInt; col < maxcolInt; col++) {
                    StyleCell styleCell = (StyleCell) sheet.getECell(row, col);

                    styleCell.setLocked(true);
                    // 设置背景色
                    styleCell.setBackColor(columnPojo.getBackgroundColorString());
                    // 设置 列区域字体大小 对齐方式 是否自动换行
                    SpreadStyleHelper.updateByAlignAndFontPojo(styleCell, columnPojo.getAlignAndFontPojo());

                }
            }

            // 处理单元格
            CellPojo cellPojo = templateStylePojo.getCellPojo();
            // The lock state is not changed here. The lock flag each value cell already carries
            // picks the read-only or input background, since the header loops above never touch
            // these cells.
            for (int row = startrowInt; row < maxrowInt; row++) {
                for (int col = startcolInt; col < maxcolInt; col++) {
                    StyleCell styleCell = (StyleCell) sheet.getECell(row, col);
                    if (styleCell.isLocked()) {
                        styleCell.setBackColor(cellPojo.getReadOnlyBackgroundColorString());
                    } else {
                        styleCell.setBackColor(cellPojo.getInputBackgroundColorString());
                    }
                    // 设置 单元格区域字体大小 对齐方式 是否自动换行
                    SpreadStyleHelper.updateByAlignAndFontPojo(styleCell, cellPojo.getAlignAndFontPojo());
                }
            }
        }
    }
}
