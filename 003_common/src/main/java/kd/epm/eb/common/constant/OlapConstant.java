/*
 * Holds the string keys, table and column names and thread-pool settings used by the OLAP layer,
 * and builds connection strings for it. A static block runs once at class load and fills an
 * unmodifiable map from system dimension numbers to fact-table column names. getFieldMap hands out
 * that one shared map. The getConnectSerial overloads fill a fixed connection template with a
 * catalog and a data-source address. That address comes from DataConnectCacheUtil by catalog
 * unless the caller passes it in. The hasGroupBy flag is also fixed at class load, from a system
 * property.
 */
package kd.epm.eb.common.constant;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DataConnectCacheUtil;
import kd.epm.eb.common.utils.DatasourceModel;

/**
 * Every member is static, so the class keeps no per-instance state.
 */
public class OlapConstant {

    /**
     * 分隔符
     */
    public static final String SEP_EXCLAMATION_MARK = "!";
    public static final String SEP_DECIMAL_MARK = ".";
    public static final String SEP_UNDERLINE_MARK = "_";
    public static final String SEP_COMMA_MARK = ",";
    /**
     * Full-width comma, a different character from the ASCII comma in SEP_COMMA_MARK, so splitting
     * text on one does not split it on the other.
     */
    public static final String SEP_COMMA_MARK_CHS = "，";
    public static final String SEP_PERCENT_MARK = "%";
    public static final String SEP_AT_MARK = "@";
    public static final String SEP_POUND_MARK = "#";
    public static final String SEP_SINGLE_QUOTATION_MARK = "'";
    public static final String SEP_OLAP_MARK = "`";
    /**
     * Two-character separator, so any split or indexOf on it must match both characters together.
     */
    public static final String SEP_MDX = "->";
    /**
     * Full-width ideographic space rather than the ASCII space; String.trim leaves it in place
     * because trim only strips code points up to U+0020.
     */
    public static final String SEP_SPACE_MARK_SBC = "　";



    /**
     * MDX 关键字
     */
    public static final String MEASURES = "measures";
    public static final String MEASURES_VALUE = "va";


    public static final String OLAP_SERVER_NAME = "OLAP_SERVER_NAME";
    public static final String OLAP_STORAGE_NAME = "OLAP_STORAGE_NAME";
    public static final String OLAP_STORAGE_DB = "OLAP_STORAGE_DB";
    public static final String OLAP_STORAGE_SHREK = "OLAP_STORAGE_SHREK";
    /**
     * System property name, read once below to set hasGroupBy.
     */
    public static final String OLAP_SQL_GROUPBY = "BudgetOlap.hasGroupBy";
    /**
     * Evaluated when the class initialises: an absent property falls back to "true" and gives
     * true, any value other than a case-insensitive "true" gives false, and setting the property
     * later changes nothing.
     */
    public static final boolean hasGroupBy = Boolean.parseBoolean(System.getProperty(OLAP_SQL_GROUPBY, "true"));

    public static final String MAX_THREAD_SIZE = "MAX_THREAD_SIZE";
    /**
     * Held as text rather than an int, so whoever reads it must parse it.
     */
    public static final String MAX_THREAD_VALUE = "4";

    /**
     * 查询线程池编号
     */
    public static final String OLAP_QUERY_NAME = "BudgetOlapThreadPool";
    public static final int OLAP_QUERY_CORE_SIZE = 8;
    /**
     * Only a property key name, not a thread count; the core size above is the fixed value 8.
     */
    public static final String OLAP_QUERY_MAX_SIZE = "BudgetOlapThreadPool.maxThreads";
    /**
     * 保存线程池编号
     */
    public static final String OLAP_SAVE_NAME = "BudgetSaveThreadPool";
    public static final int OLAP_SAVE_CORE_SIZE = 8;
    /**
     * Same pattern as the query pool: a literal core size of 8 and a key string for the maximum.
     */
    public static final String OLAP_SAVE_MAX_SIZE = "BudgetSaveThreadPool.maxThreads";

    /**
     * 各表的前缀以及表的主键、索引、唯一索引
     */
    public static final String MODEL_CUBE_SHOWNUMBER = "MODEL_CUBE_SHOWNUMBER";
    public static final String CUBE_TABLE_MANAGER = "t_eb_cubemanager";
    public static final String CUBE_TABLE_DIMKEY = "t_eb_dim";
    public static final String CUBE_TABLE_DIMPK = "pk_eb_dim";
    public static final String CUBE_TABLE_DIMUIX = "ux_eb_dim";
    public static final String CUBE_TABLE_DIMIX = "ix_eb_dim";

    public static final String CUBE_TABLE_FACT = "t_eb_d";
    public static final String CUBE_TABLE_PK = "pk_eb_d";
    public static final String CUBE_TABLE_UIX = "ux_eb_d";
    public static final String CUBE_TABLE_IX = "ix_eb_d";

    /**
     * 维度表
     */
    public static final String CUBE_DIMENSION_FACT = "t_eb_d";
    /**
     * These dimension-table names repeat the strings of the fact-table constants above: t_eb_d,
     * pk_eb_d and ix_eb_d.
     */
    public static final String CUBE_DIMENSION_PK = "pk_eb_d";
    public static final String CUBE_DIMENSION_IX = "ix_eb_d";
    public static final String CUBE_DIMENSION_CLOSURE = "t_eb_c";
    public static final String CUBE_DIMENSION_CLOSURE_UX = "ux_eb_c";
    public static final String CUBE_TABLE_OTHER_FACT = "t_eb_od";
    public static final String CUBE_TABLE_OTHER_PK = "pk_eb_od";
    public static final String CUBE_TABLE_OTHER_UIX = "ux_eb_od";
    public static final String CUBE_TABLE_OTHER_IX = "ix_eb_od";


    /**
     * fact表列名
     */
    public static final String FIELD_ORG = "forgunitid";
    public static final String FIELD_ACCOUNT = "faccountid";
    public static final String FIELD_YEAR = "fyearid";
    public static final String FIELD_PERIOD = "fperiodid";
    public static final String FIELD_CURRENCY = "fcurrencyid";
    public static final String FIELD_VERSION = "fversionid";
    public static final String FIELD_SCENARIO = "fscenarioid";
    public static final String FIELD_PROCESS = "fprocessid";
    public static final String FIELD_AT = "fatid";
    public static final String FIELD_CT = "fctid";
    public static final String FIELD_IC = "ficid";
    public static final String FIELD_DT = "fdtid";
    public static final String FIELD_METRIC = "fmetricid";
    public static final String FIELD_BUDGETPERIOD = "fbgperiodid";
    /**
     * Value column of the fact table; VALUE further down holds the same string.
     */
    public static final String FIELD_VALUE = "fvalue";
    /**
     * 自定义维度前抽
     */
    public static final char FIELD_USERDEFAULT = 'f';

    /**
     * Filled once in the static block and never reassigned, so every caller gets the same
     * unmodifiable instance.
     */
    private static final Map<String, String> fieldMap;

    static {
        // The expected size of 32 only sizes the backing table; twelve entries follow.
        Map<String, String> _fieldMap = Maps.newHashMapWithExpectedSize(32);
        // Keys are system dimension numbers and values are fact-table column names; get returns
        // null for any dimension number not put here, and FIELD_SCENARIO, FIELD_PROCESS and
        // FIELD_VALUE are not among the values.
        _fieldMap.put(SysDimensionEnum.Entity.getNumber(), FIELD_ORG);
        _fieldMap.put(SysDimensionEnum.Account.getNumber(), FIELD_ACCOUNT);
        _fieldMap.put(SysDimensionEnum.Year.getNumber(), FIELD_YEAR);
        _fieldMap.put(SysDimensionEnum.Period.getNumber(), FIELD_PERIOD);
        _fieldMap.put(SysDimensionEnum.Currency.getNumber(), FIELD_CURRENCY);
        _fieldMap.put(SysDimensionEnum.Version.getNumber(), FIELD_VERSION);
        _fieldMap.put(SysDimensionEnum.AuditTrail.getNumber(), FIELD_AT);
        _fieldMap.put(SysDimensionEnum.ChangeType.getNumber(), FIELD_CT);
        _fieldMap.put(SysDimensionEnum.InternalCompany.getNumber(), FIELD_IC);
        _fieldMap.put(SysDimensionEnum.DataType.getNumber(), FIELD_DT);
        _fieldMap.put(SysDimensionEnum.Metric.getNumber(), FIELD_METRIC);
        _fieldMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), FIELD_BUDGETPERIOD);

        // After wrapping, put or remove through the returned map throws
        // UnsupportedOperationException, and _fieldMap is not kept anywhere else, so the content
        // is fixed from here on.
        fieldMap = Collections.unmodifiableMap(_fieldMap);
    }

    /**
     * Returns the shared read-only map itself, not a copy; for example
     * get(SysDimensionEnum.Account.getNumber()) yields "faccountid".
     */
    public static Map<String, String> getFieldMap() {
        return fieldMap;
    }

    /**
     * Ten dimension numbers in this order; unlike fieldMap it leaves out Year and Period while
     * keeping BudgetPeriod.
     */
    public static final String[] DEFAULT_EPM_FIX_DIMENSION =
    new String[]{SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Account.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.ChangeType.getNumber(),
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.Metric.getNumber(),
            SysDimensionEnum.InternalCompany.getNumber()};


    /**
     * 报表cacheKey
     */
    public static final String REPORT_ID = "REPORT_ID";
    /**
     * These three prefixes end in an underscore, so an appended suffix stays separated:
     * DEF_MEMBER_ID_ plus 42 gives DEF_MEMBER_ID_42.
     */
    public static final String DEF_MEMBER_NUMBER  =  "DEF_MEMBER_NUM_";
    public static final String DEF_MEMBER_ID  =  "DEF_MEMBER_ID_";
    public static final String DEF_MEMBER_MDX_NUMBER  =  "DEF_MEMBER_MDX_NUM_";

    /**
     * schema 的hash模型 <name , schema>
     */
    public static final String SCHEMA = "Schema";
    public static final String SCHEMA_VALUE = "KDOLAP";
    /**
     * Capitalised element names such as Cube and Dimension sit beside lower-case attribute names
     * further down; TABLE and TABLE_L differ only in case.
     */
    public static final String DATA_FACT_TABLES = "DATA_FACT_TABLES";
    public static final String  DATA_FACT_TABLES_DIM = "DATA_FACT_TABLES_DIM";
    public static final String  DATA_FACT_ACCOUNT = "DATA_FACT_ACCOUNT";
    public static final String CUBE = "Cube";
    public static final String VIEW = "View";
    public static final String SQL = "SQL";
    public static final String PARAMETER = "Parameter";
    public static final String DIMENSION = "Dimension";
    public static final String  HIERARCHY = "Hierarchy";
    public static final String  TABLE = "Table";
    public static final String  TABLE_L = "table";
    public static final String  LEVEL = "Level";
    public static final String  MEASURE = "Measure";
    public static final String  PROPERTY = "Property";
    public static final String CALCMEMBER = "CalculatedMember";
    public static final String  RELATION = "Relation";
    public static final String PARTITION = "Partition";
    /**
     * Same string as FIELD_VALUE.
     */
    public static final String VALUE = "fvalue";
    /** fact模型是否有组织维 */
    public static final String HAS_ORG_DIMENSION = "HAS_ORG_DIMENSION";


    /**
     * Lower-camel-case attribute names, while DIMUSAGE below is capitalised like the element names
     * above.
     */
    public static final String NAME = "name";
    public static final String ALIAS = "alias";
    public static final String DIALECT = "dialect";
    public static final String FOREIGNKEY = "foreignKey";
    public static final String TYPE = "type";
    public static final String HASALL = "hasAll";
    public static final String ALLMEMBERNAME = "allMemberName";
    public static final String PRIMARYKEY = "primaryKey";
    public static final String PRIMARYKEYTABLE = "primaryKeyTable";
    public static final String UNIQUEMEMBERS = "uniqueMembers";
    public static final String COLUMN = "column";
    public static final String NAMECOLUMN = "nameColumn";
    public static final String ORDERCOLUMN = "ordinalColumn";
    public static final String PARENTCOLUMN = "parentColumn";
    public static final String NULLPARENTVALUE = "nullParentValue";
    public static final String CHILDCOLUMN = "childColumn";
    public static final String FORMULA = "formula";
    public static final String DIMUSAGE = "DimensionUsage";
    public static final String ORDER_BY = "orderBy";
    public static final String DIMENSIONS = "dimensions";
    public static final String WEIGHT = "weight";
    /**
     * The key text is disableAgg, not the constant's own name.
     */
    public static final String AGGREGATE = "disableAgg";
    public static final String BPTYPE = "bpType";
    public static final String CurrentMember = "CurrentMember";

    /**
     * 表字段
     */
    public static final String COLUMN_ID = "fid";
    public static final String COLUMN_NUMBER = "fnumber";
    public static final String COLUMN_PARENTID = "fparent";
    public static final String COLUMN_WEIGHT = "fweight";
    public static final String COLUMN_AGGREGATE = "faggregate";
    public static final String COLUMN_BPTYPE = "fbptype";

    public static final String AGGREGATOR="aggregator";

    /**
     * 默认是 有条件活期优化
     */

    public static final String OPTIMIZE_VALUE_TRUE =  BgConstant.TRUE_STR;
    /**
     * Both optimise values take their text from BgConstant, so they always match it.
     */
    public static final String OPTIMIZE_VALUE_FALSE =  BgConstant.FALSE_STR;
    /**
     * Ends in an underscore, ready to have a suffix appended.
     */
    public static final String OPTIMIZE_TAG = "OPTIMIZE_TAG_";

    public static final String PREFIX = "CUBE";

    /**
     * 获取olap 的连接字符串
     */
     public static String getConnectSerial(String catalog){
         // Looks up the cached data-source model for this catalog and takes its address, which is
         // concatenated into the template before formatting.
         String olapconnect = DataConnectCacheUtil.getCacheConnectAddress(catalog).getAddress();

         // The catalog fills the single {0} placeholder; for catalog C1 and address A the result
         // reads ...;initialcatalog=C1;isForTest=false;language=zh;datasource=A.
         String CUBE_CATALOG ="provider=kingdee.olap.Shrek;initialcatalog={0};isForTest=false;language=zh;" +
                "datasource="+olapconnect;
        // MessageFormat puts the String catalog in place of {0} unchanged.
        return MessageFormat.format(CUBE_CATALOG, catalog);
    }

    /**
     * 指定版本获取olap的连接字符串
     */
    public static String getConnectSerial(String catalog,int version){
        // Same cached lookup as the one-argument form.
        String olapconnect = DataConnectCacheUtil.getCacheConnectAddress(catalog).getAddress();
        // This template has no language entry, and the version is appended by string concatenation
        // after datasource; version 3 gives ...;datasource=A;ClientVersion=3 and never passes
        // through MessageFormat's number formatting.
        String CUBE_CATALOG ="provider=kingdee.olap.Shrek;initialcatalog={0};isForTest=false;" +
                "datasource="+olapconnect+
                ";ClientVersion="+String.valueOf(version);
        return MessageFormat.format(CUBE_CATALOG, catalog);
    }

    /**
     * 根据链接渠道连接字符串
     */
    public static String getConnectSerial(String olapconnect ,String catalog){
        // Uses the caller's address as given, with no cache lookup and no language entry.
        String CUBE_CATALOG ="provider=kingdee.olap.Shrek;initialcatalog={0};isForTest=false;" +
                "datasource="+olapconnect;
        return MessageFormat.format(CUBE_CATALOG, catalog);
    }

    public static DatasourceModel getConnectMsg(String catalog){
        // Returns the cached model that the one- and two-argument forms take the address from.
        return DataConnectCacheUtil.getCacheConnectAddress(catalog);
    }

}
