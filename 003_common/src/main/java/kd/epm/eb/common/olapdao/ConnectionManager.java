/*
 * Builds connections to an OLAP HTTP service from a data-source record holding a server address,
 * port and encrypted credentials, found either through a model object or a model number. Every
 * path ends in getConnection(String, String, String, String), which builds the connection string.
 * When OlapContext supplies an analysis context, that method also sets a sandbox name through
 * reflection, and it decrypts the credentials onto the connection. Only openConnection and the
 * model-number overload open the connection before returning it, so callers of the other overloads
 * must call Open themselves. Two probes test reachability, one by creating a test cube over the
 * OLAP protocol and one by posting to an isReady HTTP endpoint.
 */
package kd.epm.eb.common.olapdao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapConnectionStringBuilder;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DataSourceUtils;
import kd.epm.eb.common.utils.EncryptUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ConnectionManager {

    private static final Log log = LogFactory.getLog(ConnectionManager.class);


    /**
     * Lazy holder: the nested class is initialised on the first getInstance call, and JVM class
     * initialisation makes the single instance creation thread-safe without locking.
     */
    private static class InnerClass {
        private final static ConnectionManager instance = new ConnectionManager();
    }

    public static ConnectionManager getInstance() {
        return InnerClass.instance;
    }


    private ConnectionManager() {
    }

    /**
     * Opens before returning, so the caller owns the open connection and must close it; if Open
     * throws, no connection is handed back.
     */
    public OlapConnection openConnection(ShrekDataSource ds, String cubeNumber){
        OlapConnection conn = getConnection(MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap",
                ds.getIp(), ds.getPort()), ds.getUsername(), ds.getPassword(), cubeNumber);
        conn.Open();
        return conn;
    }

    /**
     * Resolves the server through the model number's data-source reference (see
     * getDataSource(String)) and returns an already opened connection.
     */
    public OlapConnection getConnection(String modelNumber, String cubeNumber) {

        ShrekDataSource ds = getDataSource(modelNumber);

        return openConnection(ds, cubeNumber);
    }

    /**
     * The cube number comes from the model itself when isModelByEB is true, otherwise from the
     * dataset; the connection is returned unopened.
     */
    public OlapConnection getConnection(Model model, Dataset dataset) {

        ShrekDataSource ds = this.getDataSource(model);
        String cubeNumber = model.isModelByEB() ? ShrekOlapUtils.getCubeNumber(model) :
                ShrekOlapUtils.getCubeNumber(dataset);
        return getConnection(MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap",
                ds.getIp(), ds.getPort()), ds.getUsername(), ds.getPassword(), cubeNumber);
    }

    /**
     * Passes a null cube number, so no initial catalog is set and the connection is bound to no
     * cube; it is returned unopened.
     */
    public OlapConnection getEmptyConnection(Model model){
        ShrekDataSource ds = this.getDataSource(model);
        return getConnection(MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap",
                ds.getIp(), ds.getPort()), ds.getUsername(), ds.getPassword(), null);
    }

    /**
     * Assembles provider, endpoint, a 10000 timeout and the current locale's language; a blank or
     * null cube number leaves the initial catalog unset.
     */
    public OlapConnection getConnection(String dataSource, String userName, String password, String cubeNumber) {

        OlapConnectionStringBuilder builder = new OlapConnectionStringBuilder();
        builder.setProvider("kingdee.olap.Shrek");
        builder.setDataSource(dataSource);
        builder.setTimeout(10000);
        builder.setLanguage(Lang.get().getLocale().getLanguage());
        if (StringUtils.isNotBlank(cubeNumber)) {
            builder.setInitialCatalog(cubeNumber);
        }
        // Only when an analysis context exists is a persistent sandbox name attached; without one
        // the connection string carries no sandbox.
        AnalysisContext analysisContext = OlapContext.getAnalysisContext();
        if (analysisContext != null) {
            String sandboxName = "";
            // key为模型id，cubeNumber包含该id时取对应的沙盒名
            Map<Long, String> analysisCubeMap = analysisContext.getAnalysisCubeMap();
            // Matching is by substring, and the first hit in map iteration order wins: with key
            // 123, a cube number "C_1234" also matches. A null cube number never matches, so the
            // name always comes from the sequence fallback.
            for (Map.Entry<Long, String> entry : analysisCubeMap.entrySet()) {
                if (cubeNumber != null && cubeNumber.contains(String.valueOf(entry.getKey()))) {
                    sandboxName = entry.getValue();
                    break;
                }
            }
            // 未匹配到时按seq生成沙盒名
            if (StringUtils.isBlank(sandboxName)) {
                sandboxName = ShrekOlapUtils.getSandboxName(analysisContext.getSeq());
            }
            // The setter is called through reflection, so a client library without
            // setPersistentSandboxName fails at runtime. That failure becomes a business exception
            // asking to upgrade the database client and server; any other failure is logged and
            // rethrown with the cube and sandbox names.
            try {
                Class<?> cls = builder.getClass();
                Method method = cls.getDeclaredMethod("setPersistentSandboxName", String.class);
                ReflectionUtils.makeAccessible(method);
                method.invoke(builder, sandboxName);
            } catch (NoSuchMethodException ex) {
                log.error("setPersistentSandboxName-NoSuchMethodException cubeNumber:" + cubeNumber + " sandboxName:" + sandboxName, ex);
                throw new KDBizException(ResManager.loadKDString("请升级多维数据库客户端及服务端版本到9.6.0及以上。", "BgmdShrekDao_4", "epm-eb-common", new Object[0]));
            } catch (Exception ex) {
                log.error("setPersistentSandboxName-error cubeNumber:" + cubeNumber + " sandboxName:" + sandboxName, ex);
                throw new KDBizException("setPersistentSandboxName  cubeNumber:" + cubeNumber + " sandboxName:" + sandboxName + " error:" + ex.getMessage());
            }

        }
        // Built only after the sandbox name is set, so the string includes it; the credentials are
        // stored encrypted and are decrypted onto the connection here.
        OlapConnection conn = new OlapConnection(builder.toString());
        conn.setUserName(EncryptUtils.aesDecrypt(userName));
        conn.setPassword(EncryptUtils.aesDecrypt(password));
        return conn;
    }

    /**
     * Probes by creating a cube named olapTestCube; any exception while opening or executing
     * yields false, and close runs whether or not the steps succeeded.
     */
    public boolean tryOlapConnect(String dataSource, String userName, String password) {

        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setAction(CommandTypes.create);
        cmd.setName("olapTestCube");

        boolean isSuccess = true;
        OlapConnection conn = null;
        try {
            conn = getConnection(dataSource, userName, password, null);
            conn.Open();
            new OlapCommand(conn, cmd).executeNonQuery();
        } catch (Exception e) {
            isSuccess = false;
        } finally {
            ShrekOlapUtils.close(conn);
        }

        return isSuccess;
    }


    /**
     * Returns true only for an HTTP 200 whose body, trimmed, parses as "true" (case-insensitive).
     * Any other status, an empty entity or an exception yields false, and exceptions are logged.
     */
    public boolean tryOlapConnect(String address, String port, String userName, String password) {
        boolean isSuccess = false;
        String url = MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/dbmanage/isReady",
                address, port);
        HttpEntity entity = null;
        try {
            HttpPost post = new HttpPost(url);
            HttpClient httpclient = HttpClients.createDefault();

            // Socket, connect and pool-request timeouts are each 10000 ms, so an unreachable host
            // fails within bounded time.
            RequestConfig config = RequestConfig.custom()
                    .setSocketTimeout(10000)
                    .setConnectTimeout(10000)
                    .setConnectionRequestTimeout(10000).build();
            post.setConfig(config);
            post.setHeader("Authorization", getBasicAuthorizationHeaderValue(userName, password));

            HttpResponse response = httpclient.execute(post);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                entity = response.getEntity();
                if (entity != null) {
                    isSuccess = Boolean.parseBoolean(getData(entity));
                }
            }
        } catch (Exception ex) {
            log.error("tryOlapConnect-error", ex);
        }finally {
            // Consuming the entity in finally releases the underlying HTTP connection even when
            // parsing failed.
            EntityUtils.consumeQuietly(entity);
        }


        return isSuccess;
    }

    /**
     * 获取连接认证的认证头信息值
     *
     * @param username 名称
     * @param password 密码
     * @return 认证头信息值
     */
    private String getBasicAuthorizationHeaderValue(String username, String password) throws Exception {
        // Decrypts both values and Base64-encodes "user:pass" as UTF-8: user "a" and password "b"
        // give "a:b", which encodes to "YTpi", so the header is "Basic YTpi".
        Base64.Encoder encoder = Base64.getEncoder();
        byte[] byes = encoder.encode((EncryptUtils.aesDecrypt(username)+":"+EncryptUtils.aesDecrypt(password)).getBytes(StandardCharsets.UTF_8));
        try {
            return "Basic " + new String(byes,"UTF-8");
        } finally {
            // 用后清空数组中的base64内容
            Arrays.fill(byes, (byte) 0);
        }

    }

    /**
     * Buffers the whole entity, decodes it as UTF-8 and trims surrounding whitespace; a failure
     * closing the in-memory stream is ignored.
     */
    private String getData(HttpEntity httpEntity) throws Exception {
        ByteArrayOutputStream baos = null;
        String result;
        try {
            baos = new ByteArrayOutputStream();
            new BufferedHttpEntity(httpEntity).writeTo(baos);
            byte _byte[] = baos.toByteArray();
            result = new String(_byte, "UTF-8");
            result = StringUtils.trim(result);
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ex) {

                }
            }
        }
        return result;
    }

    /**
     * Unlike tryOlapConnect, exceptions from opening or counting propagate to the caller, but the
     * connection is closed either way.
     */
    public int getOlapConnectCount(String dataSource, String userName, String password) {
        OlapConnection conn = null;
        try {
            conn = getConnection(dataSource, userName, password, null);
            conn.Open();
            return FunctionCommandInfo.getCubeCount(conn);
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }

    /**
     * Reads the data source by the model's id through the cache and rejects a record whose
     * accountid fails DataSourceUtils.verifyAccount. A missing record is logged with the cube
     * number and id, then reported as a business exception.
     */
    public ShrekDataSource getDataSource(Model model) {

        String select = "id, number, name, serveraddress, port, username, password, accountid";

        QFilter filter = new QFilter("id", "=", model.getDataSourceId());
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingleFromCache("epbs_datasource", select, new QFilter[]{filter});
        if (dataSource != null) {
            if(!DataSourceUtils.verifyAccount(dataSource.getLong("id"),dataSource.getString("accountid"))){
                throw new KDBizException(ResManager.loadKDString("当前数据源不是该数据中心创建，请重新创建数据源。","ConnectionManager_1","epm-eb-common",new Object[0]));
            }
            return new ShrekDataSource(dataSource.getString("serveraddress"),
                    dataSource.getString("port"),
                    dataSource.getString("username"),
                    dataSource.getString("password")
            );
        } else {
            log.warn("error-datasource:" + model.getCubeNumber()+",datasourceId="+model.getDataSourceId());
            throw new KDBizException(ResManager.loadKDString("数据源不正确，请检查数据源连接是否正常或者切换过数据源是否有重启服务。","ConnectionManager_0","epm-eb-common",new Object[0]));
        }
    }

    /**
     * Looks up the model by number without the cache and reads the data-source fields through the
     * model's reference. No account verification is done here, unlike getDataSource(Model); a
     * missing model throws.
     */
    public ShrekDataSource getDataSource(String modelNumber) {
        QFilter filter = new QFilter("number", "=", modelNumber);

        String select = "datasource.serveraddress, datasource.port, datasource.username, datasource.password";

        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle("epm_model",
                select,
                new QFilter[]{filter});
        if (dataSource != null) {
            return new ShrekDataSource(dataSource.getString("datasource.serveraddress"),
                    dataSource.getString("datasource.port"),
                    dataSource.getString("datasource.username"),
                    dataSource.getString("datasource.password")
            );
        } else {
            log.warn("error-datasource:" + modelNumber);
            throw new KDBizException(ResManager.loadKDString("数据源不正确，请检查数据源连接是否正常或者切换过数据源是否有重启服务。","ConnectionManager_0","epm-eb-common",new Object[0]));
        }
    }


}
