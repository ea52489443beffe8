/*
 * Adapts the platform TreeViewListener to IMyTreeViewListener by forwarding fold-status changes.
 * TreeViewListenerHelper creates it by class name and registers it on a TreeView.
 */
package kd.epm.eb.common.f7;

import java.util.List;

import kd.bos.form.control.events.TreeViewListener;

public class MyTreeViewListener implements TreeViewListener {

    private IMyTreeViewListener memberTreeF7;

    public MyTreeViewListener(IMyTreeViewListener memberTreeF7) {
        this.memberTreeF7 = memberTreeF7;
    }
    @Override
    public void changeFoldingStatus(List<String> openIds, List<String> closeIds) {
        // With a null delegate, fold events are dropped without error.
        if (memberTreeF7 != null) {
            memberTreeF7.changeFoldingStatus(openIds, closeIds);
        }
    }
}
