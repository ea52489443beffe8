/*
 * Servers are registered by class name string and fetched by name.
 */
package kd.epm.eb.olap.api.dataSource;

/**
 * 多维数据服务的注册与获取
 */
public interface IKDServerManager {

    void initialize();

    void registerServer(String serverClass);

    IKDOlapServer getServer(String serverName);

    void close();
}
