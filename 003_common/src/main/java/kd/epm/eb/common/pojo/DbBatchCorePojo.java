/*
 * Carries one batch database operation: an entity number, the SQL statement and a list of
 * parameter rows. Each Object[] in the list is one set of arguments for the statement. The object
 * can be filled through the three-argument constructor, or through the no-argument constructor
 * followed by the chained setters.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

/**
 * 数据库batch操作，核心类
 */
public class DbBatchCorePojo {


    public DbBatchCorePojo(){}

    /**
     * 构造函数
     * @param entityNumberString 实体编码
     * @param paramArrayList new Object[sqlArgTypeArray.length]
     * @param sqlString 语句
     */
    public DbBatchCorePojo(String entityNumberString, List<Object[]> paramArrayList, String sqlString){
        // All three values are stored as given. The list keeps its reference, so rows the caller
        // adds to it later are seen here too.
        this.entityNumberString = entityNumberString;
        this.paramArrayList = paramArrayList;
        this.sqlString = sqlString;
    }

    /**
     * 实体编码
     */
    private String entityNumberString;

    public String getEntityNumberString() {
        return entityNumberString;
    }

    public DbBatchCorePojo setEntityNumberString(String entityNumberString) {
        this.entityNumberString = entityNumberString;
        return this;
    }

    /**
     * 语句
     */
    private String sqlString;

    public String getSqlString() {
        return sqlString;
    }

    public DbBatchCorePojo setSqlString(String sqlString) {
        this.sqlString = sqlString;
        return this;
    }

    /**
     * new Object[sqlArgTypeArray.length]
     */
    private List<Object[]> paramArrayList;

    public List<Object[]> getParamArrayList() {
        return paramArrayList;
    }

    public DbBatchCorePojo setParamArrayList(List<Object[]> paramArrayList) {
        this.paramArrayList = paramArrayList;
        return this;
    }
}
