/*
 * Default list callback. It reads the selected rows of the list control keyed "billlistap" on the
 * plugin's form and returns them to the parent view. When the selection is empty and the pojo
 * requires one, it throws a business exception instead.
 */
package kd.epm.eb.common.utils.base.interfaces.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.eb.common.pojo.CallbackPojo;
import kd.epm.eb.common.utils.base.interfaces.CallbackInterface;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 默认回调
 */
public class DefaultCallbackImpl implements CallbackInterface {


    @Override
    public void deal(AbstractListPlugin plugin, CallbackPojo pojo) {
        BillList billListAp = plugin.getControl(billlistap);
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        // The check passes silently when the pojo is null or its must-select flag is null or
        // false. In that case an empty selection is still returned to the parent.
        if(CollectionUtils.isEmpty(selectedRows)
                && pojo != null
                && Boolean.TRUE.equals(pojo.getMustSelectBoolean())){
            throw new KDBizException(ResManager.loadKDString("请选择。","DefaultCallbackImpl_1",
                    "epm-eb-common",
                    new Object[0]));
        }
        plugin.getView().returnDataToParent(selectedRows);
    }
}
