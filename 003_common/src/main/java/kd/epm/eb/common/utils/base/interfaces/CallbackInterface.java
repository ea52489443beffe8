package kd.epm.eb.common.utils.base.interfaces;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.eb.common.pojo.CallbackPojo;

/**
 * 回调
 */
public interface CallbackInterface {
    /**
     * These match the KdConstant values, so implementations can use them unqualified.
     */
    String btnok = "btnok";

    String btncancel = "btncancel";

    String billlistap = "billlistap";

    /**
     * 回调
     * @param plugin 插件
     * @param pojo 内容
     */
    void deal(AbstractListPlugin plugin, CallbackPojo pojo);
}
