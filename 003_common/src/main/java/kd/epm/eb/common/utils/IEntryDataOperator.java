/*
 * Gives a form helper default routines that rebuild, batch-create, batch-edit or add rows of a
 * named entry on the model behind getView(). Each routine takes the model from the view and makes
 * its row writes between model.beginInit() and model.endInit(). It hands the rows to a caller
 * callback and then refreshes just that entry with updateView. Implementers supply only getView();
 * the callback decides what goes into each row.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public interface IEntryDataOperator {

    /**
     * 清空分录后批量创建新行，每行连同其序号交给回调处理
     */
    default void reloadEntryData(String entryKey, int total, Consumer<ForObject> forObjectConsumer) {

        // Existing rows are removed even when total is zero or negative; only a positive total
        // creates rows and refreshes the entry.
        IDataModel model = getView().getModel();
        // 删除原有分录
        model.deleteEntryData(entryKey);
        if (total > 0) {
            model.getDataEntity(true);
            model.beginInit();
            // 批量创建新行
            int[] insertRows = model.batchCreateNewEntryRow(entryKey, total);
            for (int i = 0; i < insertRows.length; i++) {
                DynamicObject rowObject = model.getEntryRowEntity(entryKey, insertRows[i]);
                // A row the model cannot return is skipped without a callback, so its batch
                // position never reaches the callback.
                if (rowObject == null) {
                    continue;
                }
                forObjectConsumer.accept(new ForObject(i, rowObject));
            }
            model.endInit();
            getView().updateView(entryKey);
        }
    }

    /**
     * 批量创建新行，每行连同其序号交给回调处理
     */
    default void batchCreateEntryData(String entryKey, int total, Consumer<ForObject> forObjectConsumer) {

        // Same steps as reloadEntryData, except the rows already in the entry are left in place.
        IDataModel model = getView().getModel();
        if (total > 0) {

            model.getDataEntity(true);
            model.beginInit();
            // 批量创建新行
            int[] insertRows = model.batchCreateNewEntryRow(entryKey, total);
            for (int i = 0; i < insertRows.length; i++) {
                DynamicObject rowObject = model.getEntryRowEntity(entryKey, insertRows[i]);
                if (rowObject == null) {
                    continue;
                }
                forObjectConsumer.accept(new ForObject(i, rowObject));
            }
            model.endInit();
            getView().updateView(entryKey);
        }
    }

    static class ForObject {
        /**
         * 循环下标
         */
        private int forIndex;
        /**
         * 循环对象 *
         */
        private DynamicObject forRowObjet;

        public ForObject(int forIndex, DynamicObject forRowObjet) {

            this.forIndex = forIndex;
            this.forRowObjet = forRowObjet;
        }

        public int getForIndex() {

            return this.forIndex;
        }

        public void setForIndex(int forIndex) {

            this.forIndex = forIndex;
        }

        public DynamicObject getForRowObjet() {

            return this.forRowObjet;
        }

        public void setForRowObjet(DynamicObject forRowObjet) {

            this.forRowObjet = forRowObjet;
        }
    }

    /**
     * 批量修改分录
     */
    default void batchEditEntryData(String entryKey, Consumer<DynamicObject> consumer) {
        // beginInit, endInit and updateView run even when the entry has no rows; the callback is
        // then simply not called.
        IDataModel model = getView().getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryKey);
        model.beginInit();
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject entry : entryEntity) {
                consumer.accept(entry);
            }
        }
        model.endInit();
        getView().updateView(entryKey);
    }

    /**
     * 创建行
     */
    default void createNewRow(String entryKey, Consumer<DynamicObject> newRowConsumer) {
        IDataModel model = getView().getModel();
        // The row is created before beginInit, so only the callback's writes fall inside the init
        // bracket. If the new row cannot be read back, nothing is refreshed.
        int newEntryRow = model.createNewEntryRow(entryKey);
        DynamicObject rowObject = model.getEntryRowEntity(entryKey, newEntryRow);
        if (rowObject == null) {
            return;
        }
        model.beginInit();
        newRowConsumer.accept(rowObject);
        model.endInit();
        getView().updateView(entryKey);
    }

    /**
     * The single abstract method; every default routine reaches the data model through it.
     */
    IFormView getView();
}
