/*
 * Builds a BillColGroup from the properties of an entity type. System fields, ignored fields and
 * db-ignored properties are skipped. Collection properties become child groups when requested. The
 * rest become columns in property order, with Date-typed properties as DateCol. When a form view
 * is given and only visible fields are wanted, fields whose control is hidden are left out.
 */
package kd.epm.eb.business.billimpexp;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.epm.eb.business.billimpexp.col.DateCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;

/**
 * 单据导入导出的列配置
 */
public class BillImpExpUtils {

    /**
     * 系统字段，不导入导出
     */
    private static final Set<String> SYSTEM_FIELDS = new java.util.HashSet<>(java.util.Arrays.asList("id", "pid", "seq", "multilanguagetext"));

    /**
     * 按实体类型的字段生成列配置。
     *
     * @param groupKey       单据或分录标识
     * @param entityType     单据或分录的类型
     * @param isEntry        是否为分录
     * @param formView       界面，onlyVisible 时据它跳过界面上隐藏的字段
     * @param loadChildEntry 是否同时生成子分录的列配置
     * @param onlyVisible    是否只取界面上可见的字段
     * @param ignoreCols     不导入导出的字段
     */
    public static BillColGroup getColConfig(String groupKey, IDataEntityType entityType, boolean isEntry, IFormView formView,
                                            boolean loadChildEntry, boolean onlyVisible, Set<String> ignoreCols) {
        BillColGroup group = new BillColGroup(groupKey, isEntry);
        // A null type gives an empty group instead of failing, so callers always get a group back.
        if (entityType == null) {
            return group;
        }
        // A null ignore set is treated as empty. The same set is passed down to child entries, so
        // an ignored key is skipped at every level.
        Set<String> ignores = ignoreCols == null ? Collections.emptySet() : ignoreCols;
        for (IDataEntityProperty property : entityType.getProperties()) {
            String key = property.getName();
            if (key == null || SYSTEM_FIELDS.contains(key) || ignores.contains(key) || property.isDbIgnore()) {
                continue;
            }
            if (property instanceof ICollectionProperty) {
                // Children are built with loadChildEntry false, so only one level of entries is
                // read. A collection property that is not a DynamicCollectionProperty is skipped
                // entirely.
                if (loadChildEntry && property instanceof DynamicCollectionProperty) {
                    group.getChildEntrys().put(key, getColConfig(key, ((DynamicCollectionProperty) property).getItemType(), true, formView, false, onlyVisible, ignores));
                }
                continue;
            }
            if (onlyVisible && formView != null) {
                Control control = formView.getControl(key);
                // A field with no control on the view is kept; only a control that exists and is
                // hidden drops the field.
                if (control != null && !control.isVisible()) {
                    continue;
                }
            }
            LocaleString displayName = property.getDisplayName();
            // Falls back to the field key when the property has no display name, so every column
            // has a title.
            String title = displayName == null || displayName.toString() == null ? key : displayName.toString();
            // Only properties typed as Date or a subclass of it become DateCol; all others,
            // including reference fields, become plain ExcelCol.
            ExcelCol col = property.getPropertyType() != null && Date.class.isAssignableFrom(property.getPropertyType()) ? new DateCol(key, title) : new ExcelCol(key, title);
            group.getBaseCols().put(key, col);
        }
        return group;
    }
}
