package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * 预算表单常量
 */
public class BgFormConstant {

    /** 预算业务库路由 */
    public static final DBRoute DBROUTE = BgBaseConstant.epm;
}
