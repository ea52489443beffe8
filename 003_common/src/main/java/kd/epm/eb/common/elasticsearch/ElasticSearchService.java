/*
 * Talks to the Elasticsearch server set up for the "audit" region: it creates indexes with
 * optional mappings, checks whether an index exists, and writes JSON documents. Every public
 * operation first calls getESClient, which re-reads the "elasticsearch.server.audit" system
 * property through getServerConfig. It then reuses a client that is cached per ip and port.
 * getServerConfig parses the property as Java properties text, requires ip and port, and fills
 * defaults for the other keys. getDefaultIndexSettings turns three of those values into integer
 * index settings for createIndex. Failures are wrapped in KDException, or in KDBizException for
 * configuration errors.
 */
package kd.epm.eb.common.elasticsearch;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.HttpAsyncResponseConsumerFactory;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.xcontent.XContentType;

public class ElasticSearchService {

    private static final Log log = LogFactory.getLog(ElasticSearchService.class);
    /**
     * Holder idiom: the nested class is loaded, and the single instance built, only on the first
     * getInstance call, with JVM class-init locking.
     */
    private static class InnerClass {
        private static ElasticSearchService instance = new ElasticSearchService();
    }

    public static ElasticSearchService getInstance() {
        return InnerClass.instance;
    }

    /**
     * The message text is resolved once, when the class is initialised, because getEsConfigError
     * runs in this static initialiser.
     */
    public static final ErrorCode AUDIT_ERROR_CODE  = new ErrorCode("epm.audit",getEsConfigError());

    public static String getEsConfigError() {
        return ResManager.loadKDString("连接不上es服务，请检查mc参数(elasticsearch.server.audit)是否正确。", "ElasticSearchService_4", "epm-eb-common", new Object[0]);
    }

    /**
     * Clients keyed by ip concatenated with port. The key holds no credentials, so a cached client
     * keeps the credentials it was built with.
     */
    private static final Map<String, RestHighLevelClient> CLIENT_CACHE_MAP = new HashMap<>(8);
    protected static RequestOptions defaultRequestOptions = null;
    static {
        // Raises the response buffer limit to 1024*1024*1024 = 1073741824 bytes (1 GiB) for calls
        // made with defaultRequestOptions; the methods below pass RequestOptions.DEFAULT instead.
        RequestOptions.Builder builder = RequestOptions.DEFAULT.toBuilder();
        builder.setHttpAsyncResponseConsumerFactory(
                new HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory(1024*1024*1024));
        defaultRequestOptions = builder.build();
    }


    /**
     * Creates the index with the given settings first, and only then applies the mapping under
     * indexType, so the mapping always targets an existing index. An empty or null indexMapping
     * skips the mapping step.
     */
    public void createIndex(String index, String indexType, Map<String, Integer> indexSetting, String indexMapping) {
        CreateIndexRequest createIndexRequest = new CreateIndexRequest(index);
        try {
            getESClient().indices().create(createIndexRequest.settings(indexSetting), RequestOptions.DEFAULT);
            if (StringUtils.isNotEmpty(indexMapping)) {
                PutMappingRequest putMappingRequest = new PutMappingRequest(new String[] { index });
                putMappingRequest.type(indexType);
                putMappingRequest.source(indexMapping, XContentType.JSON);
                AcknowledgedResponse acknowledgedResponse = getESClient().indices().putMapping(putMappingRequest, RequestOptions.DEFAULT);
                if (!acknowledgedResponse.isAcknowledged()) {
                    // This exception is raised inside the try, so the catch below logs it and
                    // rethrows it wrapped with an empty argument array.
                    throw new KDException(BosErrorCode.fulltextException,
                            new Object[] { "Failed to create index:" + index +acknowledgedResponse});
                }
            }
        }
        catch (Exception ex) {
            log.error(ex);
            throw new KDException(ex,BosErrorCode.fulltextException, new Object[0]);
        }
    }

    /**
     * Only IOException is wrapped here; configuration errors from getServerConfig propagate
     * unchanged.
     */
    public boolean isIndexExist(String index) {
        GetIndexRequest req = new GetIndexRequest(new String[]{index});
        try {
            return getESClient().indices().exists(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e,BosErrorCode.fulltextException, new Object[0]);
        }
    }

    /**
     * Writes under the fixed type "_doc" with a generated id. Any failure, including a missing
     * configuration, becomes a KDException carrying AUDIT_ERROR_CODE and the cause's message.
     */
    public void insertDoc(String businessIndex, String docJson) {
        try {
            getESClient().index(new IndexRequest(businessIndex).type("_doc").source(docJson, XContentType.JSON), RequestOptions.DEFAULT);
        } catch (Exception e) {
            throw new KDException(AUDIT_ERROR_CODE, "failed to insert data to es: " + e.getMessage(), e);
        }
    }

    /**
     * 获取客户端连接
     */
    private RestHighLevelClient getESClient() {
        // es link
        Map<String, String> configMap = getServerConfig("audit");
        // httpport wins over port when configured: for "ip=a\nport=9300\nhttpport=9200" the client
        // connects to a:9200.
        String httpport = configMap.get("httpport");
        String port = httpport == null ? configMap.get("port") : httpport;
        final String userName = configMap.get("username");
        final String pwd = configMap.get("password");
        String ip = configMap.get("ip");
        // With the example above the cache key is "a9200". The lambda runs only when no client
        // exists for that key yet.
        return CLIENT_CACHE_MAP.computeIfAbsent(ip + port, i -> {
            // Authentication is configured only when both username and password are present;
            // otherwise a plain http client is built.
            if (userName == null || pwd == null) {
                // 没有账密
                return new RestHighLevelClient(RestClient.builder(new HttpHost(ip, Integer.parseInt(port), "http")));
            }
            final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // The configured password is stored encoded and is decoded here before it is used in
            // basic credentials.
            String password = Encrypters.decode(pwd);
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
            RestClientBuilder builder = RestClient.builder(new HttpHost(ip, Integer.parseInt(port)));
            builder.setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                @Override
                public HttpAsyncClientBuilder customizeHttpClient(final HttpAsyncClientBuilder httpClientBuilder) {
                    // Auth caching is turned off, so the credentials provider supplies credentials
                    // rather than a cached auth scheme being reused.
                    httpClientBuilder.disableAuthCaching();
                    return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                }
            });
            return new RestHighLevelClient(builder);
        });
    }

    /**
     * Values come from getServerConfig, so unconfigured keys yield total fields 8000, replicas 1
     * and shards 2. A non-numeric configured value makes Integer.valueOf throw
     * NumberFormatException.
     */
    public Map<String, Integer> getDefaultIndexSettings() {
        Map<String, Integer> result = new HashMap<>(16);
        Map<String, String> configMap = getServerConfig("audit");
        result.put("index.mapping.total_fields.limit", Integer.valueOf(configMap.get("totalfields")));
        result.put("number_of_replicas", Integer.valueOf(configMap.get("replicasnumber")));
        result.put("number_of_shards", Integer.valueOf(configMap.get("shardsnumber")));
        return result;
    }

    /**
     * 读取mc参数 elasticsearch.server.{region} 的配置
     * @param region 日志类型
     */
    public Map<String, String> getServerConfig(String region) {
        // For region "audit" the key is "elasticsearch.server.audit". A missing or empty value
        // stops with a KDBizException naming the key.
        String key = "elasticsearch.server." + region;
        String value = System.getProperty(key);
        if (StringUtils.isEmpty(value)) {
            throw new KDBizException(ResManager.loadResFormat("mc中未配置参数:%1。", "ElasticSearchService_0", "epm-eb-common", new Object[] { key }));
        }

        Map<String, String> result = new HashMap<>(16);

        // The value is read as properties text, so entries are key=value lines and keys are
        // case-sensitive ("batchSize" differs from "batchsize").
        Properties prop = new Properties();
        StringReader reader = new StringReader(value);
        try {
            prop.load(reader);
        } catch (IOException e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("参数(%1)解析错误", "ElasticSearchService_1", "epm-eb-common", new Object[] { key }));
        }

        // default ip
        String ipStr = prop.getProperty("ip");
        if (StringUtils.isEmpty(ipStr)){
            throw new KDBizException(ResManager.loadResFormat("参数(%1)没有配置ip。", "ElasticSearchService_2", "epm-eb-common", new Object[] { key }));
        }
        // ip and port are mandatory; either being absent or empty throws before any client is
        // built.
        result.put("ip", OlapDataLogEsUtils.toEn(ipStr));
        //default port
        String portStr = prop.getProperty("port");
        if (StringUtils.isEmpty(portStr)){
            throw new KDBizException(ResManager.loadResFormat("参数(%1)没有配置port", "ElasticSearchService_3", "epm-eb-common", new Object[] { key }));
        }
        result.put("port", OlapDataLogEsUtils.toEn(portStr));

        String httpPortStr = prop.getProperty("httpport");
        // httpport is stored only when non-empty, so getESClient's null check falls back to port.
        if (!StringUtils.isEmpty(httpPortStr)) {
            result.put("httpport", OlapDataLogEsUtils.toEn(httpPortStr));
        }

        // username and password are kept even when present but empty; only an absent key leaves
        // them out of the map.
        String username = prop.getProperty("username");
        if (username != null) {
            result.put("username", username);
        }

        String password = prop.getProperty("password");
        if (password != null) {
            result.put("password", password);
        }

        // enable default true
        String enableStr = prop.getProperty("enable", "true");
        // Optional keys get defaults: enable "true", index the region name, clustername
        // "elasticsearch", and batchSize 1000.
        result.put("enable", OlapDataLogEsUtils.toEn(enableStr));

        String indexStr = prop.getProperty("index", region);
        result.put("index", OlapDataLogEsUtils.toEn(indexStr));

        String clusterNameStr = prop.getProperty("clustername", "elasticsearch");
        result.put("clustername", clusterNameStr);

        String totalFieldsStr = prop.getProperty("totalfields", String.valueOf(8000));
        result.put("totalfields", totalFieldsStr);

        String shardsNumberStr = prop.getProperty("shardsnumber", String.valueOf(2));
        result.put("shardsnumber", shardsNumberStr);

        String replicasNumberStr = prop.getProperty("replicasnumber", String.valueOf(1));
        result.put("replicasnumber", replicasNumberStr);

        String batchSize = prop.getProperty("batchSize", String.valueOf(1000));
        result.put("batchSize", batchSize);
        return result;
    }

}
