/*
 * Describes one text input field on a dynamically built page and carries its display settings:
 * edit style, field style, title visibility, empty text, icon and background colour. addToFront
 * writes the field's design metadata into either the owning entry or the area container.
 * bindCtrlMapping adds a text property and runtime control to the view's entity when no property
 * with this sign exists yet. getControl returns a TextEdit keyed by the sign, tied to the entry
 * when there is one.
 */
package kd.epm.eb.common.pageinteraction.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

import org.apache.commons.lang3.StringUtils;

public class TextEditElement extends Element {
    private static final long serialVersionUID = 1L;
    private String number;
    private String entity;
    private int editStyle;
    private int fieldStyle;
    private boolean showTitle;
    private String emptyText;
    private String icon;
    private String fieldBackColor;
    
    /**
     * Defaults are edit style 1, field style 0 and title shown. The number field stays null until
     * set.
     */
    public TextEditElement(String name, String sign, String entity) {
        this.setName(name);
        this.setSign(sign);
        this.entity = entity;
        this.setEditStyle(1);
        this.setFieldStyle(0);
        this.setShowTitle(true);
    }
    
    /**
     * Registers a text property named fieldKey on the entity type and adds a matching TextField to
     * the entity metadata. It then builds the runtime control, binds it to the model and view, and
     * appends it to the container.
     */
    public static void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta, String fieldKey,
                                                IDataModel model, IFormView view, boolean isDbIgnore) {
        // 添加字段属性
        TextProp fieldprop = new TextProp();
        fieldprop.setName(fieldKey);
        fieldprop.setDbIgnore(isDbIgnore);
        targetEntity.addProperty(fieldprop);
        // A grid's fields belong to its rows, so the property is also added to the row type. That
        // row type comes from the entity property keyed by the grid's key, which must exist and be
        // an EntryProp.
        if ((Object) targContainer instanceof EntryGrid) {
            ((EntryProp)targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(fieldprop);
        }
        // 构建字段控件
        FieldAp field = new FieldAp();
        field.setName(new LocaleString(fieldKey));
        field.setKey(fieldKey);
        TextField textField = new TextField();
        textField.setKey(fieldKey);
        textField.setEntityMetadata(entityMeta);
        entityMeta.getItems().add(textField);
        field.setField(textField);
        // The control is built only after the field has been set on the FieldAp, so it picks up
        // the text field's key.
        Control control = field.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
    }
    
    public boolean isShowTitle() {
        return showTitle;
    }
    
    /**
     * This setter and the other final ones are called from the constructor. Being final,
     * subclasses cannot override them, so the constructor always runs this class's code.
     */
    public final void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }
    
    public String getNumber() {
        return number;
    }
    
    public void setNumber(String number) {
        this.number = number;
    }
    
    public String getEntity() {
        return entity;
    }
    
    public void setEntity(String entity) {
        this.entity = entity;
    }
    
    public int getEditStyle() {
        return editStyle;
    }
    
    public final void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }
    
    public int getFieldStyle() {
        return fieldStyle;
    }
    
    public final void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }
    
    public String getEmptyText() {
        return emptyText;
    }
    
    public final void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }
    
    public String getIcon() {
        return icon;
    }
    
    public void setIcon(String icon) {
        this.icon = icon;
    }
    
    public String getFieldBackColor() {
        return fieldBackColor;
    }
    
    public void setFieldBackColor(String fieldBackColor) {
        this.fieldBackColor = fieldBackColor;
    }
    
    @Override
    public void addToFront() {
        // Uses an EntryFieldAp inside an entry and a plain FieldAp otherwise. Both are then
        // treated as FieldAp through the casts below.
        ControlAp ap = this.getEntry() != null ? new EntryFieldAp() : new FieldAp();
        ((FieldAp)ap).setFireUpdEvt(true);
        ((FieldAp)ap).setName(new LocaleString(this.getName()));
        ((FieldAp)ap).setKey(this.getSign());
        TextField basedata = new TextField();
        basedata.setEditStyle(this.getEditStyle());
        ((FieldAp)ap).setId(this.getSign());
        basedata.setId(this.getSign());
        basedata.setKey(this.getSign());
        basedata.setEmptyText(new LocaleString(this.getEmptyText()));
        ((FieldAp)ap).setShowTitle(this.isShowTitle());
        ((FieldAp)ap).setField(basedata);
        setDefaultStyle(ap);
        ((FieldAp)ap).setFieldStyle(this.getFieldStyle());
        // A null or empty icon or background colour leaves that setting unapplied.
        if (StringUtils.isNotEmpty(this.getIcon()))
        basedata.setTextBtnIcon(this.getIcon());
        if (StringUtils.isNotEmpty(this.getFieldBackColor()))
        ((FieldAp)ap).setFieldBackColor(this.getFieldBackColor());
        if (this.getEntry() != null) {
            this.getEntry().getEntryAp().getItems().add(ap);
        } else {
            getArea().getContainerap().getItems().add(ap);
        }
    }
    
    @Override
    public void bindCtrlMapping(IFormView view) {
        MainEntityType mainEntityType = view.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // Nothing is added when the property collection is null or already holds this sign.
        // Repeated calls therefore do not register the field twice.
        if (props != null && !props.containsKey(this.getSign())) {
            addTextFieldToMainEntity(getContainer(view), mainEntityType, entityMeta, this.getSign(), view.getModel(), view, this.isDbIgnore());
        }
    }
    
    @Override
    public Control getControl(IFormView view) {
        // A new TextEdit is created on each call. Inside an entry, its entry key is the entry's
        // sign, so the control addresses that entry's rows.
        TextEdit edit = new TextEdit();
        edit.setKey(getSign());
        edit.setModel(view.getModel());
        edit.setView(view);
        if (this.getEntry() != null) {
            edit.setEntryKey(this.getEntry().getSign());
        }
        return edit;
    }
    
}
