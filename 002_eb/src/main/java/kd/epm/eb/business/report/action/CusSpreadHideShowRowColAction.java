/*
 * Replaces the spread's built-in hide and unhide menu entries for rows and columns with custom
 * ones, and applies them to the current selection. Implementors supply the selector and the
 * container. addCusHideShowMenus registers four entries whose keys match the handler names below.
 * Each handler fixes one hideShowRowColumnMethod value and calls cusHideShowRowOrCol, which turns
 * the selection into a start index and a count for the container.
 */
package kd.epm.eb.business.report.action;

import com.google.common.collect.Lists;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;

public interface CusSpreadHideShowRowColAction {

    default void cusHideShowRowOrCol(SpreadProperties.hideShowRowColumnMethod type) {
        SpreadSelector spreadSelector = getSpreadSelector();
        // This is true only for the two row methods, so rows are read from the selector; both
        // column methods take the column branch.
        boolean isCol = type == SpreadProperties.hideShowRowColumnMethod.hideRow || type == SpreadProperties.hideShowRowColumnMethod.unhideRow;
        int start = isCol? spreadSelector.getStartRow(): spreadSelector.getStartCol();
        // Selection bounds are inclusive, so rows 3 to 5 give start 3 and count 5 - 3 + 1 = 3.
        int count = isCol ? spreadSelector.getEndRow() - start + 1 : spreadSelector.getEndCol() - start + 1;

        getSpreadContainer().hideShowRowColumn(type,start,count);
    }

    default void addCusHideShowMenus(){
        ISpreadContainer spreadContainer = getSpreadContainer();
        ContextMenuWorkArea workareaRow = new ContextMenuWorkArea().setRowHeader(true);
        ContextMenuWorkArea workareaColumn = new ContextMenuWorkArea().setColHeader(true);

        String cusHideLabel = ResManager.loadKDString("隐藏", "CusSpreadHideShowRowColAction_1", "epm-eb-business");
        String cusUnHideLabel = ResManager.loadKDString("显示", "CusSpreadHideShowRowColAction_2", "epm-eb-business");
        // The row entries are attached to the row header area and the column entries to the column
        // header area, and both pairs share the same two labels.
        spreadContainer.addContextMenuItems("cusHideRow",cusHideLabel,workareaRow );
        spreadContainer.addContextMenuItems("cusUnHideRow",cusUnHideLabel, workareaRow);
        spreadContainer.addContextMenuItems("cusHideColumn", cusHideLabel, workareaColumn);
        spreadContainer.addContextMenuItems("cusUnHideColumn", cusUnHideLabel, workareaColumn);

        // Hides the four built-in hide and unhide entries so that only the custom ones remain, and
        // passes an empty second list.
        spreadContainer.hideContextMenuItems(Lists.newArrayList(ContextMenuItemsEnum.HIDEROWS, ContextMenuItemsEnum.UNHIDEROWS,ContextMenuItemsEnum.HIDECOLUMNS, ContextMenuItemsEnum.UNHIDECOLUMNS), Lists.newArrayList());
    }

    /**
     * The args value is never read; each of the four handlers only picks the method to apply.
     */
    default void cusHideRow(Object args){
        cusHideShowRowOrCol(SpreadProperties.hideShowRowColumnMethod.hideRow);
    }

    default void cusUnHideRow(Object args){
        cusHideShowRowOrCol(SpreadProperties.hideShowRowColumnMethod.unhideRow);
    }

    default void cusHideColumn(Object args){
        cusHideShowRowOrCol(SpreadProperties.hideShowRowColumnMethod.hideColumn);
    }

    default void cusUnHideColumn(Object args){
        cusHideShowRowOrCol(SpreadProperties.hideShowRowColumnMethod.unhideColumn);
    }

    SpreadSelector getSpreadSelector();

    ISpreadContainer getSpreadContainer();
}
