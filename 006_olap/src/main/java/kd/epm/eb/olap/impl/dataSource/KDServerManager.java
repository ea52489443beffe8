/*
 * Keeps one lazily created, process-wide manager of OLAP servers and closes them on demand.
 * getInstance builds the manager on first call and runs initialize, which runs the parent setup
 * and then registers KDOlapServer by class name. Servers live in the parent's service map:
 * getServer reads it, closeServer(name) removes then closes one entry, and closeServer() or
 * close() closes every entry.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.math.BigDecimal;

import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.dataSource.IKDServerManager;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.dataSource.kd.KDOlapServer;

public class KDServerManager  extends AbstractKDServerManager{
	
	private static IKDServerManager serverManager=null;
	
	/**
	 * Synchronized so concurrent first calls cannot create two managers or run initialize twice;
	 * later calls return the same instance.
	 */
	public static synchronized IKDServerManager getInstance(){
		if(serverManager==null){
			serverManager=new KDServerManager();
			serverManager.initialize();
		}
		return serverManager;
	}
	
	/**
	 * Private so getInstance is the only way to obtain a manager.
	 */
	private KDServerManager(){
		
	}
	
	
	/**
	 * 初始化服务管理器
	 */
	@Override
	public void initialize(){
		super.initialize();
		registerServer(KDOlapServer.class.getName());
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see kd.epm.eb.olap.impl.dataSource.AbstractKDServerManager#initManagerParma()
	 */
	@Override
    protected void initManagerParma(){
		// Stores the value 4 under MAX_THREAD_SIZE in the manager's properties as a KDValue
		// wrapping a BigDecimal.
		this.getProperties().setPropertyValue("MAX_THREAD_SIZE", KDValue.valueOf(new BigDecimal("4")));
	}


	@Override
	public void registerServer(String serverClass) {
		
		super.registerServer(serverClass);
	}

	/**
	 * 关闭特定的服务
	 * @param serverName
	 */
	public void closeServer(String serverName){
		// A null name is ignored rather than passed to removeServer.
		if(serverName==null){
			return ;
		}
		// The server is taken out of the registry before it is closed, so getServer no longer
		// returns it afterwards.
		IKDOlapServer server=removeServer(serverName);
			
		if(server!=null){
			server.close();
		}
		
	}
	
	/**
	 * 关闭所有的Server
	 */
	public void closeServer(){
		// Closes each server in getServices() but does not call removeServer, so closed instances
		// can still be returned by getServer.
		for(IKDOlapServer server : getServices().values()){
			server.close();
		}
	}
	
	/**
	 * 系统关闭释放资源
	 */
	public void close(){
		closeServer();
	}
	
	
    /**
	 * 返回已注册的server实例
	 * 
	 * @param serverName
	 */
	public IKDOlapServer getServer(String serverName){
		return getServices().get(serverName);
	}

	@Override
	protected void putManagerProps(IKDOlapServer server) {
		
		
	}
	
}
