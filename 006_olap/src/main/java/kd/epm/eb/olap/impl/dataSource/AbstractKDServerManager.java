/*
 * Keeps a registry of OLAP server instances built by reflection from class names, and gives each
 * new instance the manager's parameters. initialize runs the subclass's initManagerParma.
 * registerServer then builds the server, hands it to putManagerProps and stores it under its class
 * name. Subclasses reach the registry through getServices and removeServer.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.dataSource.IKDServerManager;
import kd.epm.eb.olap.impl.base.KDProperties;

/**
 * 服务管理器基类：按类名注册服务实例，并把管理器参数交给服务
 */
public abstract class AbstractKDServerManager implements IKDServerManager {

    /**
     * Keyed by the class name passed to registerServer; registering the same name again replaces
     * the earlier instance.
     */
    private final Map<String, IKDOlapServer> services = new ConcurrentHashMap<>(4);

    private final KDProperties properties = new KDProperties();

    @Override
    public void initialize() {
        initManagerParma();
    }

    /**
     * 初始化管理器参数
     */
    protected abstract void initManagerParma();

    /**
     * 把管理器参数交给新注册的服务
     */
    protected abstract void putManagerProps(IKDOlapServer server);

    @Override
    public void registerServer(String serverClass) {
        try {
            IKDOlapServer server = (IKDOlapServer) Class.forName(serverClass).getDeclaredConstructor().newInstance();
            // Parameters are handed over before the server is stored, so if putManagerProps
            // throws, nothing is registered.
            putManagerProps(server);
            services.put(serverClass, server);
        } catch (ReflectiveOperationException | ClassCastException e) {
            // A class lookup failure, a missing no-arg constructor, a failing constructor or a
            // class that is not an IKDOlapServer all become one KDBizException carrying the
            // cause's message.
            throw new KDBizException("register olap server " + serverClass + " failed: " + e.getMessage());
        }
    }

    protected IKDOlapServer removeServer(String serverName) {
        return services.remove(serverName);
    }

    protected Map<String, IKDOlapServer> getServices() {
        return services;
    }

    public KDProperties getProperties() {
        return properties;
    }
}
