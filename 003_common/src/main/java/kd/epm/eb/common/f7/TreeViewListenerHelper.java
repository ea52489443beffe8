/*
 * Connects fold-status notification to a TreeView only when the platform's TreeView has the needed
 * methods. It calls them through reflection, so this class still loads when they are absent.
 * isSupportLimit probes once and caches the answer; addListener checks it, turns notification on,
 * then registers a MyTreeViewListener built by name. Every reflective failure is swallowed, so
 * callers get no sign that a call had no effect.
 */
package kd.epm.eb.common.f7;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TreeViewListenerHelper {
    private static final Log log = LogFactory.getLog(TreeViewListenerHelper.class);
    /**
     * Null until the first probe. After that it holds true or false for the rest of the JVM's
     * life.
     */
    private static Boolean supportLimit = null;

    public static boolean isSupportLimit() {
        if (supportLimit == null) {
            try {
                supportLimit = false;
                // getMethod and forName throw rather than return null when something is missing,
                // so in that case the catch below decides the value.
                supportLimit = (TreeView.class.getMethod("setNotifyFoldingStatus", boolean.class) !=null
                        && TreeView.class.getMethod("notifyFoldingStatus", List.class, List.class) !=null
                        && Class.forName("kd.bos.form.control.events.TreeViewListener") !=null);
            } catch (Throwable e) {
                supportLimit = false;
            }
        }
        return supportLimit;
    }

    /**
     * Enables notification before adding the listener. Any failure in either step leaves the tree
     * without the listener and raises nothing.
     */
    public static void addListener(TreeView treeview, IMyTreeViewListener listener) {
        if (!isSupportLimit()) {
            return;
        }
        try {
            // 设置构件开启状态变更消息开关为true
            setNotifyFoldingStatus(treeview, true);
            Class listenerCls = Class.forName("kd.bos.form.control.events.TreeViewListener");
            Method method = TreeView.class.getMethod("addTreeViewListener", listenerCls);
            // The adapter is loaded by name and must expose a constructor taking
            // IMyTreeViewListener.
            Class myClass = Class.forName("kd.epm.eb.common.f7.MyTreeViewListener");
            Constructor constructor = myClass.getConstructor(IMyTreeViewListener.class);
            Object instance = constructor.newInstance(listener);
            method.invoke(treeview, instance);
        } catch (Throwable e) {
        }
    }

    /**
     * Unlike addListener, this does not check isSupportLimit first. If the method is missing, the
     * swallowed exception makes the call a no-op.
     */
    public static void notifyFoldingStatus(TreeView treeview, List<String> expandNodes, List<String> collapseNodes) {
        try {
            Method method = TreeView.class.getMethod("notifyFoldingStatus", List.class, List.class);
            method.invoke(treeview, expandNodes, collapseNodes);
        } catch (Throwable e) {
        }
    }

    public static void setNotifyFoldingStatus(TreeView treeview, boolean notifyFoldingStatus){
        try {
            Method method = TreeView.class.getMethod("setNotifyFoldingStatus", boolean.class);
            method.invoke(treeview, notifyFoldingStatus);
        } catch (Throwable e) {
        }
    }
}
