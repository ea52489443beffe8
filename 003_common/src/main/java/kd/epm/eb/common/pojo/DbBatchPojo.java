/*
 * Adds a database route to the batch operation. Unlike the inherited setters, setDbRoute returns
 * void and cannot be chained.
 */
package kd.epm.eb.common.pojo;

import kd.bos.db.DBRoute;

/**
 * 数据库batch操作
 */
public class DbBatchPojo extends DbBatchCorePojo{

    /**
     * 数据库路由
     */
    private DBRoute dbRoute;

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }
}
