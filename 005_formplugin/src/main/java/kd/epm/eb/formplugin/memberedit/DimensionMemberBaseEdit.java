package kd.epm.eb.formplugin.memberedit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * The base of a dimension member's edit form: the member belongs to the model and dimension the
 * form was opened with (custom parameters "model" and "dimensionId"), and its parent is chosen
 * among the members of the same model and dimension.
 */
public abstract class DimensionMemberBaseEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached only when "parent" is a BasedataEdit. Otherwise beforeF7Select
        // never runs for it.
        Control parent = this.getView().getControl("parent");
        if (parent instanceof BasedataEdit) {
            ((BasedataEdit) parent).addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initbefore();
    }

    /**
     * Fills a new member's model and dimension from the form's parameters, then lets the form set
     * its own defaults (afterSetBgDefaultField).
     */
    protected void initbefore() {
        // A parameter rejected by IDUtils.isNotEmptyLong leaves its field unset. The model id is
        // also kept in the page cache as text.
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        if (IDUtils.isNotEmptyLong(modelId)) {
            this.getPageCache().put("model", modelId.toString());
            this.getModel().setValue("model", modelId);
        }
        Long dimensionId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("dimensionId"));
        if (IDUtils.isNotEmptyLong(dimensionId)) {
            this.getModel().setValue("dimension", dimensionId);
        }
        // This runs even when neither parameter was set.
        afterSetBgDefaultField();
    }

    /** Called after the member's model and dimension are set on a new member. */
    public void afterSetBgDefaultField() {
    }

    /**
     * Sets a reference field to the model's system-preset row of the given entity. With cover
     * false a value the field already holds is kept.
     */
    protected void setBgDefaultFieldVal(String entity, String field, boolean cover) {
        if (!cover && this.getModel().getValue(field) != null) {
            return;
        }
        QFilter filter = new QFilter("model", QCP.equals, getModelId());
        filter.and("issyspreset", QCP.equals, "1");
        // With no preset row the field keeps its value.
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", filter.toArray());
        if (row != null) {
            this.getModel().setValue(field, row.getLong("id"));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Only the parent control opening a list selector is filtered.
        if (!"parent".equals(key) || !(evt.getFormShowParameter() instanceof ListShowParameter)) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("model", QCP.equals, getModelId()));
        Object dimension = this.getModel().getValue("dimension");
        // The dimension id filter applies only when the form already holds a dimension object.
        if (dimension instanceof DynamicObject) {
            qFilters.add(new QFilter("dimension", QCP.equals, ((DynamicObject) dimension).getLong("id")));
        }
        // A subclass may also narrow the choice by dimension number. All the filters are combined.
        String dimNumber = getCurrentDimNumber(key);
        if (dimNumber != null) {
            qFilters.add(new QFilter("dimension.number", QCP.equals, dimNumber));
        }
        // This replaces the selector's list filter. setParentFilter runs afterwards, so its
        // conditions come on top of these.
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        setParentFilter(evt);
    }

    /** Adds the form's own conditions on the members that can be a parent. */
    protected void setParentFilter(BeforeF7SelectEvent evt) {
    }

    /** The dimension number whose members the control of this key selects; null when not one. */
    public String getCurrentDimNumber(String controlKey) {
        return null;
    }

    /** The tree entity that holds the members of this dimension. */
    protected String getTreeModelType() {
        return this.getView().getEntityId();
    }
}
