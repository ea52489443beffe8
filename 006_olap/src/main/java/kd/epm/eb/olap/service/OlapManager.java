/*
 * Acts as the single entry point for reading, calculating and saving budget cube data and for
 * managing sandboxes, addressing every cube through a number derived from the dataset id. Reads
 * either open one reader over the requested member sets or, when a request carries many row member
 * relations, split those rows into pages that ShrekQuery tasks read in parallel on a shared pool,
 * sharing one row counter and one object cache. Rule calculation in singleCalc first lets
 * analyzeConnectionMember gather the members the cube connection needs, then fixes some
 * dimensions, turns each rule formula into MDX through convertRule, registers a member scope per
 * rule on the connection, runs one MDX query and closes every opened resource in its finally
 * block. Saving drops aggregated non-leaf cells and writes the rest in batches, each through its
 * own writer. The remaining public helpers validate that every dimension has members and narrow a
 * calculation request to the members its rules can calculate.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.epm.eb.algo.olap.Connection;
import kd.epm.eb.algo.olap.MdxResult;
import kd.epm.eb.algo.olap.MemberScope;
import kd.epm.eb.algo.olap.MetadataAPI;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.impl.ScopeBuilderImpl;
import kd.epm.eb.algo.olap.mdx.FunDef;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.MathUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCalcContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.calc.AlgoConnection;
import kd.epm.eb.olap.impl.calc.AlgoMdxEngine;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.func.func.AncestorExcludeNullFunDef;
import kd.epm.eb.olap.impl.func.func.ChildrenMemParFunDef;
import kd.epm.eb.olap.impl.func.func.ChildrenSetParFunDef;
import kd.epm.eb.olap.impl.func.func.FirstMemberSetParFunDef;
import kd.epm.eb.olap.impl.func.func.GetNameFunDef;
import kd.epm.eb.olap.impl.func.func.GetNumberFunDef;
import kd.epm.eb.olap.impl.func.func.IsAttributeFunDef;
import kd.epm.eb.olap.impl.func.func.MemberOfShowNumberStrParFunDef;
import kd.epm.eb.olap.impl.func.func.MemberOfShowNumberValParFunDef;
import kd.epm.eb.olap.impl.func.func.MemberPropertiesFilterFunDef;
import kd.epm.eb.olap.impl.func.func.ToNumberFunDef;
import kd.epm.eb.olap.impl.func.func.XRangeFunDef;
import kd.epm.eb.olap.impl.utils.OlapUtils;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Stateless singleton: every method takes what it needs from its arguments, the model cache and
 * the store DAO singleton, so one instance is shared by all callers.
 */
public class OlapManager {

    private static final Log log = LogFactory.getLog(OlapManager.class);

    /**
     * Registered all together on an MDX metadata API by addUserDefineFun once any rule's
     * right-hand MDX mentions a name from the set below; the list holds twelve function
     * definitions.
     */
    private static final List<FunDefBase> USER_DEFINED_FUN_LIST = Lists.newArrayList(MemberPropertiesFilterFunDef.instance, ToNumberFunDef.instance, ChildrenMemParFunDef.instance
            , ChildrenSetParFunDef.instance, AncestorExcludeNullFunDef.instance, IsAttributeFunDef.instance, FirstMemberSetParFunDef.instance, GetNumberFunDef.instance,
            GetNameFunDef.instance, MemberOfShowNumberStrParFunDef.instance, MemberOfShowNumberValParFunDef.instance, XRangeFunDef.instance);

    /**
     * Matched as plain substrings of each rule's right-hand MDX, so any text containing one of
     * these names, such as a member called "GetNameX" or the word "Children" in another context,
     * is enough to register the whole function list.
     */
    private static final Set<String> NEED_ADD_ALGO_USER_DEFINE_FUN = Sets.newHashSet("MemberPropertiesFilter", "ToNumber", "Children", "AncestorExcludeNull", "IsAttribute", "FirstMember", "GetNumber", "GetName", "MemberOfShowNumber", "XRange");

    /**
     * Holder idiom: the instance is built when this nested class is first loaded, which happens on
     * the first getInstance call, and JVM class initialization makes that creation run once.
     */
    private static class InnerClass {
        private static OlapManager instance = new OlapManager();
    }

    /**
     * Returns the one shared instance created by the holder class.
     */
    public static OlapManager getInstance() {
        return OlapManager.InnerClass.instance;
    }

    /**
     * Private so the holder's instance stays the only one.
     */
    private OlapManager() {

    }

    /**
     * 创建沙盘模型
     *
     * @param modelId
     * @param datasetId
     * @param sandboxName
     */
    public void createSandbox(long modelId, long datasetId, String sandboxName) {
        // The model cache is resolved before the existence test, which resolves it again, so both
        // calls see the same model; when the sandbox already exists the method returns without
        // logging or creating, which makes repeated calls harmless.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The same dataset-to-cube-number derivation is used by every method here, so all of them
        // address the same cube for a dataset id.
        String cubeNumber = AlgoCalcUtils.getCubeNumber((Long) datasetId);
        if (existSandbox(modelId, datasetId, sandboxName)) {
            return;
        }
        log.info("createSandbox modelId:{} datasetId:{} sandboxName:{}", new Object[]{modelId, datasetId, sandboxName});
        BgmdShrekDao.getInstance().createSandbox(modelCache.getModelobj(), cubeNumber, sandboxName);
    }

    /**
     * 删除沙盘模型
     *
     * @param modelId
     * @param datasetId
     * @param sandboxName
     */
    public void dropSandbox(long modelId, long datasetId, String sandboxName) {
        // Unlike createSandbox, no existence check precedes the drop; the call goes straight to
        // the DAO with the model object, cube number and sandbox name.
        log.info("dropSandbox modelId:{} datasetId:{} sandboxName:{}", new Object[]{modelId, datasetId, sandboxName});
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String cubeNumber = AlgoCalcUtils.getCubeNumber((Long) datasetId);
        BgmdShrekDao.getInstance().dropSandbox(modelCache.getModelobj(), cubeNumber, sandboxName);
    }

    /**
     * 是否存在沙盘模型
     *
     * @param modelId
     * @param datasetId
     * @param sandboxName
     * @return
     */
    public boolean existSandbox(long modelId, long datasetId, String sandboxName) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String cubeNumber = AlgoCalcUtils.getCubeNumber((Long) datasetId);
        // Existence is decided by the DAO for the triple of model object, cube number and sandbox
        // name.
        return BgmdShrekDao.getInstance().existSandbox(modelCache.getModelobj(), cubeNumber, sandboxName);
    }

    /**
     * Convenience overload that reads with a default read option, which carries the default fetch
     * limit and no excludes.
     */
    public List<BGCell> queryList(QueryRequest request) {
        return this.queryList(request, new OlapReadOption());
    }

    /**
     * 查询多维数据
     *
     * @param request
     * @return
     */
    public List<BGCell> queryList(QueryRequest request, OlapReadOption olapReadOption) {
        // Selected dimensions come from the request or, when it names none, from all of the
        // dataset's dimensions, and the same list is used to turn each row into a cell.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<String> selectDims = this.getSelectDims(request, modelCache);
        long begin = System.nanoTime();
        List<BGCell> cells;
        // Large row-relation requests go to the parallel path; everything else is read through one
        // reader.
        if (isMultiQuery(request)) {
            cells = this.multiQueryList(modelCache, selectDims, request, olapReadOption);
        } else {
            cells = this.defaultQueryList(selectDims, request, olapReadOption);
        }
        // Elapsed time is measured from the nanoTime taken before either path ran.
        log.info("queryList-use:" + LogUtils.use(begin));
        return cells;
    }


    /**
     * True only when the request carries both row relation dimensions and row relation tuples and
     * the tuple count reaches the DATA_QUERY_MIN_ROWS parameter, which defaults to 500 with 100
     * and 10000 passed as bounds; with the default, 499 tuples use the single reader and 500 use
     * the parallel path.
     */
    private boolean isMultiQuery(QueryRequest request) {
        boolean re = CollectionUtils.isNotEmpty(request.getRowMemberRelDims()) && CollectionUtils.isNotEmpty(request.getRowMemberRelList());
        if (re) {
            int minRows = BgParamUtils.loadIntParam("DATA_QUERY_MIN_ROWS", 500, 100, 10000);
            re = request.getRowMemberRelList() != null && request.getRowMemberRelList().size() >= minRows;
        }

        return re;
    }

    /**
     * Reads the whole request through one reader; try-with-resources closes the reader even when
     * building a cell throws, and the shared object cache is handed to every BGCells.of call.
     */
    private List<BGCell> defaultQueryList(@NotNull List<String> selectDims, @NotNull QueryRequest request, @NotNull OlapReadOption olapReadOption) {
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(1024);
        ObjectCache objectCache = ObjectCache.get();
        try (BgmdOlapReader reader = this.queryReader(request, olapReadOption)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                // Rows whose first element is null produce no cell.
                if (row[0] != null) {
                    cells.add(BGCells.of(row, selectDims, objectCache));
                }
            }
        }

        return cells;
    }

    /**
     * Validates that every dataset dimension has members, then splits the accepted row relation
     * tuples into at most threadSize pages, each read by its own ShrekQuery whose row dimensions
     * are restricted to that page's values.
     */
    private List<BGCell> multiQueryList(@NotNull IModelCacheHelper modelCache, @NotNull List<String> selectDims, @NotNull QueryRequest request, @NotNull OlapReadOption olapReadOption) {
        List<Dimension> dimensions = modelCache.getDimensionList(request.getDatasetId());
        this.checkDimension(request.getMemberInfo(), dimensions);
        String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
        // Counts only accepted tuples, so pages are filled by accepted rows and not by positions
        // in the raw list.
        int index = 0;
        // Number of parallel pages, read from DATA_QUERY_THREAD_SIZE with a default of 2 and
        // bounds 1 and 8.
        int threadSize = BgParamUtils.loadIntParam("DATA_QUERY_THREAD_SIZE", 2, 1, 8);
        // Shared by every task of this query so the fetch limit in checkIncrement applies to the
        // combined row count of all pages.
        LongAdder total = new LongAdder();
        ObjectCache objectCache = ObjectCache.get();
        Map<Integer, OlapManager.ShrekQuery> callables = new HashMap<>(threadSize);
        List<Future<List<BGCell>>> futures = Lists.newArrayListWithExpectedSize(request.getRowMemberRelList().size());
        if (request.getRowMemberRelList() != null && !request.getRowMemberRelList().isEmpty()) {
            String[] rowHeader = null;
            // The first tuple is treated as a header when the read option says so or when one of
            // its values is not a member of its dimension; the header is then skipped below by
            // reference identity, not by content.
            if (olapReadOption.isHasDimHead() || this.checkHasDimHeader(request.getRowMemberRelDims(), request.getRowMemberRelList().get(0), request.getViewMap(), modelCache)) {
                rowHeader = request.getRowMemberRelList().get(0);
            }
            // Ceiling division of the raw tuple count by the thread count: 1001 tuples and 2
            // threads give (1001 + 1) / 2 = 501, so accepted rows 0 to 500 go to page 0 and 501 to
            // 1000 to page 1; because skipped rows still count in the total, fewer accepted rows
            // can leave later pages unused.
            int pageSize = Math.floorDiv(request.getRowMemberRelList().size() + threadSize - 1, threadSize);
            for (String[] rowMember : request.getRowMemberRelList()) {
                // Empty tuples and the exact header array object are not queried.
                if (CollectionUtils.isEmpty(rowMember) || rowHeader != null && rowMember == rowHeader) {
                    continue;
                }
                boolean skip = false;

                // A tuple is kept only if each of its values is in the request's member set for
                // the dimension at the same position; a missing or empty set for any row dimension
                // drops the tuple, so positions must line up with the order of
                // getRowMemberRelDims.
                for (int i = 0; i < request.getRowMemberRelDims().size(); ++i) {
                    Set<String> filter = (Set) request.getMemberInfo().get(request.getRowMemberRelDims().get(i));
                    if (org.apache.commons.collections4.CollectionUtils.isEmpty(filter) || !filter.contains(rowMember[i])) {
                        skip = true;
                        break;
                    }
                }

                if (!skip) {
                    // The page index is the accepted-row index divided by the page size, rounded
                    // down, which keeps consecutive accepted tuples on the same task.
                    int sign = Math.floorDiv(index++, pageSize);
                    // A task is built only for a page that receives a row; setMemberInfo copies
                    // the request's member map before setRowMember replaces each row dimension's
                    // set with an empty one, so the order of these two calls matters and the
                    // request's own sets are not filled by addRowMember.
                    ShrekQuery _shrekQuery = callables.computeIfAbsent(sign, (f) -> {
                        ShrekQuery shrekQuery1 = new ShrekQuery(olapReadOption, modelCache, selectDims, cubeNumber, total, OlapContext.getAnalysisContext(), objectCache);
                        shrekQuery1.setMemberInfo(request.getMemberInfo());
                        shrekQuery1.setRowMember(request.getRowMemberRelDims());
                        return shrekQuery1;
                    });
                    // Each value of the tuple is added to its dimension's set, so one page's
                    // member info holds the union of its tuples per dimension and no longer
                    // records which values came together.
                    _shrekQuery.addRowMember(request.getRowMemberRelDims(), rowMember);
                }
            }
        }

        // Tasks are submitted only after every tuple has been assigned; the futures follow the
        // map's iteration order, so the combined cell list is not guaranteed to follow the tuple
        // order.
        for (ShrekQuery shrekQuery : callables.values()) {
            futures.add(this.getThreadPool().submit(shrekQuery));
        }

        List<Exception> exceptions = Lists.newArrayList();
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(1024);

        // Every future is awaited even after one fails, and each failure is logged with its stack
        // trace; if any failed, cells from the successful pages are discarded and only the first
        // failure's message is rethrown as a business exception.
        for (Future<List<BGCell>> future : futures) {
            try {
                cells.addAll(future.get());
            } catch (Exception ex) {
                log.error("[Thread: {}] multiQueryList error: {}", Thread.currentThread().getId(), CommonServiceHelper.getStackTraceStr(ex));
                exceptions.add(ex);
            }
        }

        if (!exceptions.isEmpty()) {
            throw new KDBizException(exceptions.get(0).getMessage());
        } else {
            return cells;
        }
    }

    /**
     * Protected so a subclass can supply a different pool for the parallel reads.
     */
    protected ThreadPool getThreadPool() {
        return EpmThreadPools.QUERY_DATA_POOL;
    }

    /**
     * Returns true as soon as a value in the candidate row does not resolve to a member of the
     * dimension at the same position, looked up under that dimension's view from the map, or with
     * a null view when the map or the entry is absent; the loop runs over the row's length, so the
     * dimension list must be at least that long.
     */
    private boolean checkHasDimHeader(@NotNull List<String> dimNumbers, @NotNull String[] rowHeader, Map<String, Long> viewIdMap, @NotNull IModelCacheHelper modelCacheHelper) {
        int i = 0;

        for (int in = rowHeader.length; i < in; ++i) {
            String dimNumber = dimNumbers.get(i);
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            Long viewId = null;
            if (viewIdMap != null) {
                viewId = viewIdMap.get(dimNumber);
            }

            if (dimension.getMember(viewId, rowHeader[i]) == null) {
                return true;
            }
        }

        return false;
    }

    /**
     * One page of a split query, run on a pool thread; it carries the analysis context captured on
     * the submitting thread because OlapContext is read through static calls on whichever thread
     * runs the read.
     */
    public static class ShrekQuery implements Callable<List<BGCell>> {
        private final OlapReadOption olapReadOption;
        private final IModelCacheHelper modelCache;
        private final String cubeNumber;
        private final List<String> selectDims;
        private final AnalysisContext analysisContext;
        /**
         * Starts as an immutable empty map, whose put throws UnsupportedOperationException, so
         * setMemberInfo must run before setRowMember or addRowMember.
         */
        private Map<String, Set<String>> memberInfo = Collections.emptyMap();
        private final LongAdder total;
        private final ObjectCache objectCache;

        /**
         * The counter and object cache passed in are the same objects for every task of one query;
         * the other fields are set once here and only read afterwards.
         */
        public ShrekQuery(OlapReadOption olapReadOption, IModelCacheHelper modelCache, List<String> selectDims, String cubeNumber, @NotNull LongAdder total, AnalysisContext analysisContext, @NotNull ObjectCache objectCache) {
            this.olapReadOption = olapReadOption;
            this.modelCache = modelCache;
            this.cubeNumber = cubeNumber;
            this.selectDims = selectDims;
            this.total = total;
            this.analysisContext = analysisContext;
            this.objectCache = objectCache;
        }

        /**
         * Replaces each row dimension's member set with a fresh empty set sized for 32 entries,
         * dropping the full set copied from the request so that only this page's values will be
         * read.
         */
        public void setRowMember(List<String> rowDims) {
            if (rowDims != null) {
                int in = rowDims.size();

                for (int i = 0; i < in; ++i) {
                    this.getMemberInfo().put(rowDims.get(i), Sets.newHashSetWithExpectedSize(32));
                }
            }

        }

        /**
         * Tuples that are null or whose length differs from the dimension count are ignored;
         * computeIfAbsent only creates a set for a dimension that setRowMember did not prepare.
         */
        public void addRowMember(List<String> rowDims, String[] rowMember) {
            if (rowMember != null && rowDims != null && rowDims.size() == rowMember.length) {
                int in = rowDims.size();

                for (int i = 0; i < in; ++i) {
                    Set<String> set = (Set) this.getMemberInfo().computeIfAbsent(rowDims.get(i), (f) -> Sets.newHashSet());
                    set.add(rowMember[i]);
                }

            }
        }

        public void setMemberInfo(Map<String, Set<String>> memberInfo) {
            // Copies only the outer map: sets of non-row dimensions are still shared with the
            // caller's request, while row dimensions get their own sets from setRowMember.
            this.memberInfo = new HashMap<>(memberInfo);
        }

        private Map<String, Set<String>> getMemberInfo() {
            return this.memberInfo;
        }

        @Override
        public List<BGCell> call() throws Exception {
            List<BGCell> cells = Lists.newArrayListWithExpectedSize(1024);

            try {
                if (this.analysisContext != null) {
                    OlapContext.setAnalysisContext(this.analysisContext);
                }

                try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(this.modelCache.getModelobj(), this.cubeNumber, this.getMemberInfo(), this.selectDims, this.olapReadOption)) {
                    while (reader.hasNext()) {
                        Object[] row = reader.next();
                        if (row[0] != null) {
                            cells.add(BGCells.of(row, this.selectDims, this.objectCache));
                            this.checkIncrement();
                        }
                    }
                }
            } finally {
                OlapContext.clearAnalysisContext();
            }

            return cells;
        }

        /**
         * Each kept cell increments the shared counter, and the combined sum is compared with the
         * fetch limit: with a limit of 100000, the sum first exceeds it at the 100001st cell
         * across all pages; the message is logged each time the sum is over, but reading stops
         * only when the option asks for an error, otherwise the task keeps adding cells.
         * LongAdder.sum is not an atomic snapshot, so under concurrent pages the exact cell that
         * trips the limit can vary.
         */
        private void checkIncrement() {
            this.total.increment();
            if (this.total.sum() > this.olapReadOption.getFetchOlapDataLimit()) {
                OlapManager.log.info("数据量超过预算多维数据查询限制:" + this.olapReadOption.getFetchOlapDataLimit());
                if (this.olapReadOption.isDataOverLimitThrowErr()) {
                    throw new KDBizException(ResManager.loadResFormat("数据量超过预算多维数据查询限制“%1”。", "BgmdOlapReader_0", "epm-eb-common", new Object[]{this.olapReadOption.getFetchOlapDataLimit()}));
                }
            }

        }
    }

    /**
     * 多维数据对象直查方式，直接返回对象数组
     *
     * @return
     */
    public ArrayList<Object[]> queryObject(QueryRequest request, OlapReadOption olapReadOption) {
        // A null option is replaced with a default one, so callers may pass null.
        if (olapReadOption == null) {
            olapReadOption = new OlapReadOption();
        }
        long begin = System.nanoTime();
        // The list is presized for 10000 rows; it grows past that as needed.
        ArrayList<Object[]> datas = Lists.newArrayListWithExpectedSize(10000);
        // Computed once so rows are not scanned for excludes when none were requested.
        boolean hasExcludes = olapReadOption.getExcludes() != null && olapReadOption.getExcludes().length > 0;
        // The reader is opened before the try and bound to an alias inside it so
        // try-with-resources still closes it after the loop or on an exception; a failure inside
        // queryReader leaves nothing to close.
        BgmdOlapReader reader = queryReader(request, olapReadOption);
        try (
                BgmdOlapReader ignored = reader
        ) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                // Stricter than queryList: rows are dropped when they are empty or their first
                // element is null, a blank string or a zero number, so a row whose first element
                // is 0 is kept by queryList but not here.
                if (row.length <= 0 || excludeValue(row[0])) {
                    continue;
                }
                // Excluded positions are set to null in the reader's array itself before it is
                // stored.
                if (hasExcludes) {
                    excludeData(row, olapReadOption.getExcludes());
                }
                datas.add(row);
            }
        }
        log.info("queryObject-use:" + LogUtils.use(begin));
        return datas;
    }

    /**
     * 是否排除该值
     *
     * @param value
     * @return
     */
    private boolean excludeValue(Object value) {
        // True for null, for a value StringUtils treats as a blank string and for a value
        // MathUtils treats as a zero number.
        return value == null || StringUtils.isBlankString(value) || MathUtils.isZeroNumber(value);
    }

    /**
     * 排除数据，设置为null
     *
     * @param row
     * @param excludes
     */
    private void excludeData(Object[] row, int[] excludes) {
        // Positions at or past the row length are ignored: excludes {1, 5} on a row of length 4
        // only set row[1] to null.
        for (int index : excludes) {
            if (index < row.length) {
                row[index] = null;
            }
        }
    }

    /**
     * 查询数据，排除动态公式计算的结果
     */
    public List<BGCell> queryLeafList(QueryRequest request) {
        // Follows the same read path as defaultQueryList but with dynamic calculation results
        // excluded by the option, without the shared object cache and without timing.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<String> selectDims = this.getSelectDims(request, modelCache);
        List<BGCell> datas = Lists.newArrayList();
        OlapReadOption olapReadOption = new OlapReadOption();
        olapReadOption.setExcludeDynamicCalcResult(true); //排除动态公式计算的结果
        try (BgmdOlapReader reader = this.queryReader(request, olapReadOption)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                if (row[0] != null) {
                    datas.add(BGCells.of(row, selectDims));
                }
            }
        }

        return datas;
    }

    /**
     * Overload that opens a reader with a default read option.
     */
    public BgmdOlapReader queryReader(QueryRequest request) {
        return this.queryReader(request, new OlapReadOption());
    }

    /**
     * Every dataset dimension must have a non-empty member set in the request, and empty strings
     * are removed from those sets in place before the reader opens; the caller owns the returned
     * reader and must close it.
     */
    public BgmdOlapReader queryReader(QueryRequest request, OlapReadOption readOption) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        this.checkDimension(request.getMemberInfo(), modelCache.getDimensionList(request.getDatasetId()));
        String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
        List<String> selectDims = this.getSelectDims(request, modelCache);
        return BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber, request.getMemberInfo(), selectDims, readOption);
    }

    /**
     * 简单规则计算，目前只支持单规则计算，一次连接一次mdx计算
     *
     * @param request
     * @return
     */
    public List<BGCell> singleCalc(final AlgoCalcRequest request) {
        // Collects the resources singleOpenConnection opens besides the main connection; all of
        // them are closed in the finally block after the main connection.
        List<Closeable> closeableList = Lists.newArrayListWithExpectedSize(16);
        Connection mainConn = null;
        // Only the first rule supplies the number used in logs and error messages and the default
        // view map, while convertRule still converts every rule of the request; an empty rule list
        // fails here with an index exception before the try.
        RuleDto ruleDto = request.getRules().get(0);

        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
            log.info(StrUtils.format("singleCalc-rule: {}", new Object[]{ruleDto.getNumber()}));
            Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(request.getDatasetId());
            // The request's view map defaults to the first rule's, and convertRule later passes it
            // to the environment.
            if (request.getViewMap() == null) {
                request.setViewMap(ruleDto.getViewMap());
            }

            List<Dimension> datasetDimList = modelCache.getDimensionList(request.getDatasetId());
            List<Dimension> bizModelDimList = modelCache.getDimensionListByBusModel(modelCache.getBusModelByDataSet(request.getDatasetId()));
            // Starts with an empty set for each dimension of the dataset's business model;
            // analyzeConnectionMember adds to these sets with get(k).addAll, so every dimension it
            // meets must already be a key here.
            Map<String, Set<String>> cubeIncludeMemberMap = bizModelDimList.stream().collect(Collectors.toMap(BaseCache::getNumber, (v) -> new HashSet<>()));
            List<QueryRequest> rightQueryRequests = new ArrayList<>();
            // Mutable list of dimensions referenced by rule functions; row relation dimensions,
            // and column relation dimensions only when row ones exist, are appended below.
            List<String> needAllQueryDimension = this.getFunRefDim(request.getRules());
            this.analyzeConnectionMember(request, ruleDto, cubeIncludeMemberMap, rightQueryRequests, modelCache, request.getOptions());
            // Dimensions that received no members are removed so they take no part in fix members,
            // select dimensions or scopes.
            cubeIncludeMemberMap = cubeIncludeMemberMap.entrySet().stream().filter((entry) -> {
                return entry.getValue() != null && !entry.getValue().isEmpty();
            }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            String calcDimNumber = AlgoCalcUtils.genCalcDimNumber(modelCache, request.getRules());
            Map<String, Set<String>> refPropMap = this.getRefProp(request.getRules());
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(request.getRowMemberRelDims())) {
                needAllQueryDimension.addAll(request.getRowMemberRelDims());
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(request.getColMemberRelDims())) {
                    needAllQueryDimension.addAll(request.getColMemberRelDims());
                }
            }

            // Fix members are built from the calculation dimension, the collected members, the
            // referenced properties and the dimensions that must be fully queried; their
            // dimensions are then removed from the cube member map so they appear in neither the
            // select list nor the member scopes.
            List<FixMember> fixMemberList = AlgoCalcUtils.genFixMembers(calcDimNumber, cubeIncludeMemberMap, refPropMap, needAllQueryDimension);
            Set<String> fixDimSet = fixMemberList.stream().map(FixMember::getDimNumber).collect(Collectors.toSet());
            cubeIncludeMemberMap = cubeIncludeMemberMap.entrySet().stream().filter((entry) -> {
                return !fixDimSet.contains(entry.getKey());
            }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // Keeps the business model's dimension order but only the dimensions still present in
            // the cube member map.
            List<String> bizModelSelectDim = bizModelDimList.stream().map(BaseCache::getNumber).filter(cubeIncludeMemberMap::containsKey).collect(Collectors.toList());
            Map<Long, Map<String, Member>> fillInDefaultMap = new HashMap<>();
            // computeIfAbsent fills each dataset's default map once, mapping every selected
            // dimension that the dataset lacks to that dimension's none member; the main dataset
            // is done first, then each right-side dataset, with repeats skipped.
            fillInDefaultMap.computeIfAbsent(dataSet.getId(), this.getDefaultFillIn(modelCache, dataSet.getId(), bizModelSelectDim));
            rightQueryRequests.forEach((right) -> {
                fillInDefaultMap.computeIfAbsent(right.getDatasetId(), this.getDefaultFillIn(modelCache, right.getDatasetId(), bizModelSelectDim));
            });
            // The environment is filled by convertRule and then handed to the connection through
            // its function virtual map, so it must be built before the connection opens.
            Environment env = new Environment();
            // Conversion runs without linking and with an empty map for other cubes' fixed
            // dimensions.
            List<RuleCalcContext> convertRules = this.convertRule(request, calcDimNumber, fixDimSet, new HashMap<>(16), modelCache, fillInDefaultMap, false, env);
            // The connection receives the cube members, the right-side requests, fix members and
            // converted rules; anything it opens for them is appended to closeableList.
            AlgoConnection mainAlgoConn = AlgoMdxEngine.getInstance().singleOpenConnection(modelCache, dataSet, request.getViewMap(), cubeIncludeMemberMap, rightQueryRequests, fixMemberList, refPropMap, bizModelSelectDim, needAllQueryDimension, request.getOptions(), env.getFunctionVirtualMap(), closeableList, convertRules, ruleDto.getViewMap());
            mainConn = mainAlgoConn.getConnection();
            // The timeout comes from the model's rule timeout setting.
            mainConn.setOutTime(CommonUtils.getRuleOutTime(request.getModelId()));
            Set<String> datasetContainsDim = datasetDimList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            // True when some fix member of a dataset dimension is not a leaf; it widens NOTLEAF
            // rules to all members below.
            boolean fixMemberHasNotLeaf = AlgoCalcUtils.fixMemberHasNotLeaf(fixMemberList, datasetContainsDim, ruleDto.getViewMap(), modelCache);
            MetadataAPI api = mainConn.getMetadataAPI();
            // Custom functions must be registered before any scoped expression that may call them
            // is added.
            this.addUserDefineFun(convertRules, api);

            for (RuleCalcContext rule : convertRules) {
                // A null scope means some dimension's member set became empty for this rule, so
                // the rule contributes no expression.
                MemberScope memberScope = this.getMemberScope(modelCache, fixDimSet, request.getMemberInfo(), calcDimNumber, rule, request.getOptions(), cubeIncludeMemberMap);
                if (memberScope != null) {
                    kd.epm.eb.algo.olap.LeafFeature leafFeature = rule.getRuleDto().getLeafFeature();
                    // Example: a NOTLEAF rule calculated with a non-leaf fixed member is evaluated
                    // with LeafFeature.ALL so the non-leaf cells are still covered.
                    if (rule.getRuleDto().getNewLeafFeature() == LeafFeature.NOTLEAF && fixMemberHasNotLeaf) {
                        leafFeature = kd.epm.eb.algo.olap.LeafFeature.ALL;
                    }

                    // A scope with no expressions is replaced by a default scope over the queried
                    // dimension with the fewest members, always named "defaultMemberScope", and
                    // the rule's expression is bound to that name.
                    if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberScope.getMemberExpressions())) {
                        MemberScope defaultMemberScope = this.genDefaultMemberScope(modelCache, request.getMemberInfo(), fixDimSet, calcDimNumber);
                        api.addMemberSope(defaultMemberScope);
                        api.addScopedMemberExpression(rule.getMdxLeft(), defaultMemberScope.getName(), rule.getMdxRight(), leafFeature);
                    } else {
                        api.addMemberSope(memberScope);
                        api.addScopedMemberExpression(rule.getMdxLeft(), memberScope.getName(), rule.getMdxRight(), leafFeature);
                    }
                }
            }

            // Index 0 holds the row relation tuples and index 1 the column tuples; column tuples
            // are used only when row tuples exist, and without row tuples the array stays null.
            List<String[]>[] dimMemberRelation = null;
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(request.getRowMemberRelList())) {
                dimMemberRelation = new ArrayList[1];
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(request.getColMemberRelList())) {
                    dimMemberRelation = new ArrayList[2];
                    dimMemberRelation[1] = request.getColMemberRelList();
                }

                dimMemberRelation[0] = request.getRowMemberRelList();
            }

            String mdxQuerySql;
            // With row relation dimensions the query is built from the relations; otherwise it is
            // built from the member info and the fix members.
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(request.getRowMemberRelDims())) {
                mdxQuerySql = AlgoCalcUtils.genMemberRelMdxQuerySql(modelCache, dataSet.getNumber(), request, bizModelSelectDim);
            } else {
                mdxQuerySql = AlgoCalcUtils.genMdxQuerySql(modelCache, dataSet.getNumber(), request.getMemberInfo(), fixMemberList, bizModelSelectDim);
            }

            MdxResult mdxResult = AlgoMdxEngine.getInstance().executeMdxQuery(mainConn, mdxQuerySql, dimMemberRelation);
            // Result cells are rebuilt with the fixed members and the dataset's dimensions.
            return BGCells.of(mdxResult, fixMemberList, datasetDimList);
        } catch (StackOverflowError error) {
            log.error(error);
            throw new KDBizException(new ErrorCode("EB040100", ResManager.loadResFormat("业务规则执行存在循环依赖导致执行错误，请检查报表关联的业务规则,%s", "KDDataQueryThread_2", "epm-eb-olap", new Object[]{ruleDto.getNumber()})), new Object[0]);
        } catch (KDBizException exception) {
            throw exception;
        } catch (Throwable error) {
            log.error(error);
            throw new KDBizException(ResManager.loadResFormat("业务规则%1执行失败，失败原因：%2。", "KDDataQueryThread_4", "epm-eb-olap", new Object[]{ruleDto.getNumber(), error.getMessage()}));
        } finally {
            // Cleanup order: the main connection is closed first, with an OlapException only
            // logged, then each collected resource is closed on its own so an IOException from one
            // does not stop the rest.
            try {
                if (mainConn != null) {
                    mainConn.close();
                }
            } catch (OlapException ex) {
                log.error("budget-olap-log : ", ex);
            }

            for (Closeable closeable1 : closeableList) {
                try {
                    if (closeable1 != null) {
                        closeable1.close();
                    }
                } catch (IOException e) {
                    log.error("budget-olap-log : ", e);
                }
            }

        }
    }

    /**
     * Nothing happens for an empty rule list or a null API; otherwise the scan stops at the first
     * name found in any rule's right MDX, and only then are all twelve functions registered.
     */
    private void addUserDefineFun(List<RuleCalcContext> convertRules, MetadataAPI api) {
        if (!org.apache.commons.collections4.CollectionUtils.isEmpty(convertRules) && api != null) {
            boolean isUserDefineFun = false;

            for (String userDefineFun : NEED_ADD_ALGO_USER_DEFINE_FUN) {
                isUserDefineFun = convertRules.stream().anyMatch((e) -> e.getMdxRight().contains(userDefineFun));
                if (isUserDefineFun) {
                    break;
                }
            }

            if (isUserDefineFun) {
                try {
                    Class aClass = api.getClass();
                    // getDeclaredMethod looks only at the API's runtime class itself, so an API
                    // class without its own addFunDef, or any failure while invoking it, leads to
                    // the version message below.
                    Method addFunDef = aClass.getDeclaredMethod("addFunDef", FunDef.class);

                    for (FunDefBase funDefBase : USER_DEFINED_FUN_LIST) {
                        addFunDef.invoke(api, funDefBase);
                    }
                } catch (Exception e) {
                    log.error("addFunDef_error:", e);
                    throw new KDBizException(ResManager.loadKDString("平台计算包版本过低，请联系管理员升级。", "AbstractOlapServiceCaller_17", "epm-eb-olap", new Object[0]));
                }
            }
        }
    }

    /**
     * Returns a function for computeIfAbsent that ignores its key argument and uses the captured
     * dataset id: for each selected dimension absent from that dataset, it maps the dimension to
     * its none member looked up in any view of the dataset's business model.
     */
    private Function<Long, Map<String, Member>> getDefaultFillIn(IModelCacheHelper modelCache, Long datasetId, List<String> bizModelSelectDim) {
        return (v) -> {
            Map<String, Member> res = new HashMap<>();
            Set<String> datasetAllDims = modelCache.getDimensionMap(datasetId).keySet();
            Long busModelByDataSet = modelCache.getBusModelByDataSet(datasetId);

            for (String dimNumber : bizModelSelectDim) {
                if (!datasetAllDims.contains(dimNumber)) {
                    Dimension dimension = modelCache.getDimension(dimNumber);
                    res.put(dimNumber, modelCache.getMemberByAnyView(busModelByDataSet, dimNumber, dimension.getNoneNumber()));
                }
            }

            return res;
        };
    }

    /**
     * Fills cubeIncludeMemberMap with every member the connection may need and appends one
     * QueryRequest per right-side page entry of the rule, deriving each request's dataset and
     * per-dimension members.
     */
    public void analyzeConnectionMember(AlgoCalcRequest request, RuleDto rule, Map<String, Set<String>> cubeIncludeMemberMap, List<QueryRequest> rightQueryRequest, IModelCacheHelper modelCache, Options options) {
        Map<String, Set<String>> queryInfo = request.getMemberInfo();
        // The request's own members always go in first.
        queryInfo.forEach((k, v) -> {
            cubeIncludeMemberMap.get(k).addAll(v);
        });
        Map<String, Map<String, Set<String>>> rightPageMembers = rule.getRightPageMembers();
        List<RuleRightItemDto> ruleRightItemDtoList = rule.getRuleRightItemDto();
        Map<String, String> bpMemberYearMap = modelCache.getBpMemberYearMap();
        // When any right-side item shifts periods, budget-period sets below are widened through
        // calcBp with the bounds -120 and 120.
        boolean periodShift = rule.getRuleRightItemDto().stream().anyMatch((x) -> {
            return x.isPeriodshift();
        });
        if (MapUtils.isNotEmpty(rightPageMembers)) {
            // The request's budget-period members are the base for every offset below; with a
            // period shift or an offset this set must be present.
            Set<String> originBpSet = queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber());

            for (Map.Entry<String, Map<String, Set<String>>> entry : rightPageMembers.entrySet()) {
                Map<String, Set<String>> rightItem = entry.getValue();
                rightItem.forEach((k, v) -> {
                    cubeIncludeMemberMap.get(k).addAll(v);
                });
                // Each page entry must have a right item with the same member key, otherwise get
                // throws NoSuchElementException.
                RuleRightItemDto ruleRightItemDto = ruleRightItemDtoList.stream().filter((item) -> {
                    return entry.getKey().equals(item.getMemberKey());
                }).findFirst().get();
                QueryRequest queryRequest = new QueryRequest();
                rightQueryRequest.add(queryRequest);
                String memberKey = entry.getKey();
                Set<String> acc = rightItem.get(SysDimensionEnum.Account.getNumber());
                // The right dataset is the dataset of the first account member in the entry's
                // account set, taken in set iteration order; when the entry has no accounts or
                // that member has no dataset id, the request's dataset is used.
                Long rDataset;
                if (org.apache.commons.collections4.CollectionUtils.isEmpty(acc)) {
                    rDataset = request.getDatasetId();
                } else {
                    rDataset = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, acc.iterator().next()).getDatasetId();
                    if (IDUtils.isEmptyLong(rDataset)) {
                        rDataset = request.getDatasetId();
                    }
                }

                queryRequest.setDatasetId(rDataset);
                HashMap<String, Set<String>> memberInfo = new HashMap<>();
                queryRequest.setMemberInfo(memberInfo);
                String[] dimensionNums = modelCache.getDimensionNums(rDataset);

                // Each dimension of the right dataset takes, in this order, the entry's own
                // members, the request's members with any period adjustment, or only the
                // dimension's none member.
                for (String dimensionNum : dimensionNums) {
                    if (rightItem.containsKey(dimensionNum)) {
                        // An explicit budget-period set under a period shift is still widened with
                        // the -120 and 120 bounds.
                        if (periodShift && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum)) {
                            Integer min = -120;
                            Integer max = 120;
                            Set<String> bpSet = AlgoCalcUtils.calcBp(modelCache, rightItem.get(dimensionNum), min, max);
                            memberInfo.put(dimensionNum, bpSet);
                        } else {
                            memberInfo.put(dimensionNum, rightItem.get(dimensionNum));
                        }
                    } else if (queryInfo.containsKey(dimensionNum)) {
                        if (periodShift && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum)) {
                            Set<String> bpSet;
                            // With an offset the range runs between min(offset, 0) and max(offset,
                            // 0) first and is then widened with the fixed bounds: offset -3 gives
                            // calcBp(original, -3, 0) and then calcBp of that result with -120 and
                            // 120.
                            if (rule.getOffsetMap().containsKey(memberKey)) {
                                Integer offset = rule.getOffsetMap().get(memberKey);
                                Integer min = Math.min(offset, 0);
                                Integer max = Math.max(offset, 0);
                                bpSet = AlgoCalcUtils.calcBp(modelCache, originBpSet, min, max);
                                min = -120;
                                max = 120;
                                bpSet = AlgoCalcUtils.calcBp(modelCache, bpSet, min, max);
                            } else {
                                Integer min = -120;
                                Integer max = 120;
                                bpSet = AlgoCalcUtils.calcBp(modelCache, originBpSet, min, max);
                            }

                            memberInfo.put(dimensionNum, bpSet);
                        } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNum) && rule.getOffsetMap().containsKey(memberKey)) {
                            Boolean isYearOffset = rule.getYearOffsetMap().getOrDefault(memberKey, false);
                            Integer offset = rule.getOffsetMap().get(memberKey);
                            Set<String> bpSet;
                            if (isYearOffset) {
                                String definePeriod = rule.getDefinePeriodMap().get(memberKey);
                                bpSet = AlgoCalcUtils.calcBpByYearOffsetVar(modelCache, originBpSet, offset, definePeriod, true, bpMemberYearMap);
                            } else {
                                Integer min = Math.min(offset, 0);
                                Integer max = Math.max(offset, 0);
                                bpSet = AlgoCalcUtils.calcBp(modelCache, originBpSet, min, max);
                            }

                            memberInfo.put(dimensionNum, bpSet);
                        } else {
                            memberInfo.put(dimensionNum, queryInfo.get(dimensionNum));
                        }
                    } else {
                        // Dimensions known to neither the entry nor the request are read at their
                        // none member only.
                        memberInfo.put(dimensionNum, Sets.newHashSet(modelCache.getDimension(dimensionNum).getNoneNumber()));
                    }
                }
            }

            // The three recognition functions also need earlier periods: calcBp with -24 and 0 on
            // the original set is added to the cube members, and each right request's budget
            // periods become Guava's union view of its own set and that range; like the step
            // below, this runs only when the rule has right-side page members.
            if (this.haveFinanceFun(rule)) {
                Set<String> bpSet = AlgoCalcUtils.calcBp(modelCache, originBpSet, -24, 0);
                cubeIncludeMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).addAll(bpSet);
                rightQueryRequest.forEach((queryRequest) -> {
                    Set<String> reqBpSet = (Set) queryRequest.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
                    queryRequest.getMemberInfo().put(SysDimensionEnum.BudgetPeriod.getNumber(), Sets.union(reqBpSet, bpSet));
                });
            }

            // Members referenced by calculation functions are added to the cube member map, so
            // their dimensions must be keys of it as well.
            Map<String, Set<String>> calcRefMember = rule.getCalcRefMember();
            if (!MapUtils.isEmpty(calcRefMember)) {
                calcRefMember.forEach((k, v) -> {
                    cubeIncludeMemberMap.get(k).addAll(v);
                });
            }

        }
    }

    /**
     * 汇总各规则的维度参照属性
     *
     * @param convertRules
     * @return
     */
    private Map<String, Set<String>> getRefProp(List<RuleDto> convertRules) {
        // Merges each rule's dimension-to-property sets: rule A with {Entity: {p1}} and rule B
        // with {Entity: {p2}} give {Entity: {p1, p2}}.
        Map<String, Set<String>> allDimRefProp = Maps.newHashMapWithExpectedSize(1);

        for (RuleDto rule : convertRules) {
            Map<String, Set<String>> dimRefProp = rule.getDimRefProp();
            if (MapUtils.isNotEmpty(dimRefProp)) {
                for (Map.Entry<String, Set<String>> entry : dimRefProp.entrySet()) {
                    allDimRefProp.computeIfAbsent(entry.getKey(), (v) -> {
                        return new HashSet<>(1);
                    }).addAll(entry.getValue());
                }
            }
        }

        return allDimRefProp;
    }

    /**
     * Function-referenced dimensions of every right item are appended as they are, so repeats can
     * occur, while calc-reference dimensions are added only when not already listed; the list is
     * mutable because singleCalc appends to it.
     */
    private List<String> getFunRefDim(List<RuleDto> rules) {
        List<String> funRefDimList = Lists.newArrayListWithExpectedSize(1);

        for (RuleDto convertRule : rules) {
            for (RuleRightItemDto ruleRightItemDto : convertRule.getRuleRightItemDto()) {
                List<String> skipDimList = ruleRightItemDto.getFunctionRefDimList();
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(skipDimList)) {
                    funRefDimList.addAll(skipDimList);
                }
            }

            Map<String, Set<String>> calcRefMember = convertRule.getCalcRefMember();
            if (!MapUtils.isEmpty(calcRefMember)) {
                Set<String> refDimSet = calcRefMember.keySet();

                for (String refDim : refDimSet) {
                    if (!funRefDimList.contains(refDim)) {
                        funRefDimList.add(refDim);
                    }
                }
            }
        }

        return funRefDimList;
    }

    /**
     * 如果没有满足条件的切片范围，默认找一个不是fixDimension和calcDimNumber的维度，
     * 找其中成员数据量最少的维度，以其成员作为选择范围
     *
     * @param modelCache
     * @param memberInfo
     * @param fixDimension
     * @param calcDimNumber
     * @return
     */
    private MemberScope genDefaultMemberScope(IModelCacheHelper modelCache, Map<String, Set<String>> memberInfo, Set<String> fixDimension, String calcDimNumber) {
        // The sort is stable, so dimensions with equal member counts keep the map's iteration
        // order; when every queried dimension is the calculation or a fixed one, the scope is
        // built with no expression.
        ScopeBuilderImpl scopeBuilder = new ScopeBuilderImpl();
        List<Map.Entry<String, Set<String>>> collect = memberInfo.entrySet().stream().sorted(Comparator.comparingInt((Map.Entry<String, Set<String>> c) -> {
            return c.getValue().size();
        })).collect(Collectors.toList());

        for (Map.Entry<String, Set<String>> entry : collect) {
            String dimNumber = entry.getKey();
            if (!calcDimNumber.equals(dimNumber) && !fixDimension.contains(dimNumber)) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                String memberScope = this.genMemberScope(entry.getValue(), dimension);
                scopeBuilder.addExpression(dimension.getShortNumber(), memberScope);
                break;
            }
        }

        // Every default scope gets the same name, so rules falling back to it bind to a scope of
        // that name.
        scopeBuilder.setName("defaultMemberScope");
        return scopeBuilder.build();
    }

    /**
     * True only when the rule has a function named RecognitionP, RecognitionPC or RecognitionSP; a
     * null or empty function list gives false.
     */
    public boolean haveFinanceFun(RuleDto rule) {
        if (rule.getFunctions() != null && !rule.getFunctions().isEmpty()) {
            for (RuleFunction ruleTemplate : rule.getFunctions()) {
                String ruleKey = ruleTemplate.getFunctionName();
                if ("RecognitionP".equals(ruleKey) || "RecognitionPC".equals(ruleKey) || "RecognitionSP".equals(ruleKey)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Sets the shared environment once, then per rule sets rule-level fields, parses the formula
     * into a binary expression whose left side must be a member expression, and translates both
     * sides to MDX; fields set for one rule stay in the environment while the next rule is
     * translated.
     */
    private List<RuleCalcContext> convertRule(AlgoCalcRequest request, String calcDimNumber, Set<String> fixDimension, Map<Long, Set<String>> otherCubeFixDimension, IModelCacheHelper modelCache, Map<Long, Map<String, Member>> fillInDefaultMap, boolean needLink, Environment env) {
        // Only used when account rules are split below, where it must not be null.
        Set<String> calcMemberSet = (Set) request.getMemberInfo().get(calcDimNumber);
        env.setBizModelId(request.getDatasetId());
        env.setCalcDimNumber(calcDimNumber);
        env.setModelCache(modelCache);
        env.setFixDimension(fixDimension);
        env.setAnalyzeViewMap(request.getViewMap());
        env.setOtherCubeFixDimension(otherCubeFixDimension);
        env.setFillInDefaultMap(fillInDefaultMap);
        env.setNeedLink(needLink);
        List<RuleCalcContext> ruleList = Lists.newArrayListWithExpectedSize(request.getRules().size());

        for (RuleDto ruleDto : request.getRules()) {
            env.setRuleDto(ruleDto);
            Long mainDimensionId = ruleDto.getMainDimensionId();
            String mainDimNumber = modelCache.getDimension(mainDimensionId).getNumber();
            env.setMainDimNumber(mainDimNumber);
            env.setLeftMembers(ruleDto.getLeftMembers());
            List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
            // Collectors.toMap without a merge function throws IllegalStateException on a repeated
            // member key, and the function map below does the same on a repeated function key.
            Map<String, RuleRightItemDto> ruleRightItemDtoMap = ruleRightItemDto.stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey, (v) -> {
                return v;
            }));
            env.setRuleRightItemDtoMap(ruleRightItemDtoMap);
            List<RuleFunction> functions = ruleDto.getFunctions();
            Map<String, RuleFunction> functionMap = functions.stream().collect(Collectors.toMap(RuleFunction::getFunctionKey, (v) -> {
                return v;
            }));
            // A separate copy so child functions can be added while the original map is being
            // iterated.
            Map<String, RuleFunction> newFunctionMap = Maps.newHashMap(functionMap);

            for (Map.Entry<String, RuleFunction> entry : functionMap.entrySet()) {
                RuleFunction value = entry.getValue();
                RuleFunctionUtils.putInChildFun(newFunctionMap, value);
            }

            env.setFunctionMap(newFunctionMap);
            Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
            parse2RPN.parse();
            BinaryExpr binaryExpr = (BinaryExpr) parse2RPN.getExpr();
            String leftMdx = ((MdxMemberExpr) binaryExpr.getLeft()).toLeftMdx(env);
            // Reset after the left side is translated so the flag read below reflects only the
            // right-hand translation.
            env.setHasVirMember(false);
            String rightMdx = binaryExpr.getRight().toMdx(env);
            boolean rightHasNumber = binaryExpr.getRight().checkRightHasNumber();
            boolean rightHasCalcFuncValue = binaryExpr.getRight().checkRightHasCalcFuncValue();
            // When accounts are the calculation dimension but not the rule's main dimension, the
            // rule is split into one context per account in both the request and the rule's left
            // members, with ${account} replaced by that account's MDX path; rule R1 over accounts
            // A and B yields R1cvt0 and R1cvt1, in set iteration order.
            if (SysDimensionEnum.Account.getNumber().equals(calcDimNumber) && !mainDimNumber.equals(calcDimNumber)) {
                // The rule must list left members for the calculation dimension here.
                Set<String> ruleCalcMembers = (Set) ruleDto.getLeftMembers().get(calcDimNumber);
                Set<String> tempSet = calcMemberSet.stream().filter(ruleCalcMembers::contains).collect(Collectors.toSet());
                int index = 0;
                String conPre = "cvt";

                for (String tempMember : tempSet) {
                    String mdxString = this.getMdxString(modelCache, calcDimNumber, (Long) null, tempMember);
                    RuleDto obj = new RuleDto();

                    try {
                        BeanUtils.copyProperties(obj, ruleDto);
                    } catch (Exception e) {
                        log.error("对象复制异常", e);
                    }

                    // Numbers get the "cvt" suffix and a running index so each split context has
                    // its own scope name.
                    String number = obj.getNumber() + conPre + index++;
                    String mdxLeft = org.apache.commons.lang3.StringUtils.replace(leftMdx, "${account}", mdxString);
                    String mdxRight = org.apache.commons.lang3.StringUtils.replace(rightMdx, "${account}", mdxString);
                    RuleCalcContext ruleCalcContext = new RuleCalcContext(ruleDto, number, mdxLeft, mdxRight, rightHasNumber, rightHasCalcFuncValue);
                    ruleCalcContext.setHasVirMember(env.isHasVirMember());
                    ruleList.add(ruleCalcContext);
                }
            } else {
                RuleCalcContext ruleCalcContext = new RuleCalcContext(ruleDto, ruleDto.getNumber(), leftMdx, rightMdx, rightHasNumber, rightHasCalcFuncValue);
                ruleCalcContext.setHasVirMember(env.isHasVirMember());
                ruleList.add(ruleCalcContext);
            }
        }

        return ruleList;
    }

    /**
     * Builds the member reference as the handled dimension short number, a dot, and the MDX form
     * of the member's long number, looked up under the given view id.
     */
    private String getMdxString(IModelCacheHelper modelCache, String calcDimNumber, Long viewId, String calcMember) {
        Dimension dimension = modelCache.getDimension(calcDimNumber);
        String dimHeadStr = OlapUtils.handlerDimShortNum(dimension.getShortNumber());
        Member member = modelCache.getMember(calcDimNumber, viewId, calcMember);
        String mdxLongNumber = MemberServiceHelper.getMdx(member.getLongNumber());
        return dimHeadStr + '.' + mdxLongNumber;
    }

    /**
     * Overload that saves with a default write option.
     */
    public List<BGCell> saveList(SaveRequest request) {
        return this.saveList(request, new OlapWriteOption());
    }

    /**
     * 保存多维数据
     */
    public List<BGCell> saveList(SaveRequest request, OlapWriteOption writeOption) {
        // The outer finally clears the save data context on every exit, including the early
        // returns for empty data and the rethrown errors.
        try {
            try {
                List<BGCell> datas = request.getDatas();
                if (org.apache.commons.collections4.CollectionUtils.isEmpty(datas)) {
                    log.warn("保存的数据为空");
                    return datas;
                }

                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
                Long datasetId = request.getDatasetId();
                Long busModelByDataSet = modelCache.getBusModelByDataSet(datasetId);
                // Only the first cell's dimensions are checked: every dataset dimension must
                // appear in its member map.
                BGCell luckyCell = datas.get(0);
                List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
                this.checkDimension(luckyCell.getMemberMap().keySet(), dimensionList);
                // Filtering reads request.getDatas() again, so the local list is replaced by the
                // filtered one.
                datas = this.excludeAggUnLeaf(request, modelCache);
                if (org.apache.commons.collections4.CollectionUtils.isEmpty(datas)) {
                    log.warn("保存的数据为空");
                    return datas;
                }

                List<String> writeDims = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                List<BGCell> saveList = Lists.newArrayListWithExpectedSize(datas.size());
                // Each full batch is written through a new writer closed by try-with-resources
                // before the next batch starts: 45000 cells are written at the 20000th and 40000th
                // cell and the last 5000 after the loop.
                int batchSize = 20000;
                List<BGCell> batchList = Lists.newArrayListWithExpectedSize(batchSize);

                for (int i = 0; i < datas.size(); ++i) {
                    batchList.add(datas.get(i));
                    if ((i + 1) % batchSize == 0) {
                        try (BgmdOlapWriter writer = BgmdShrekDao.getInstance().save(modelCache, AlgoCalcUtils.getCubeNumber(datasetId), writeDims, request.getFixMemberList(), writeOption)) {
                            for (BGCell cell : batchList) {
                                // Only cells that addValue reports as written are returned.
                                boolean saveSuccess = writer.addValue(cell, busModelByDataSet);
                                if (saveSuccess) {
                                    saveList.add(cell);
                                }
                            }
                        }

                        batchList.clear();
                    }
                }

                if (!batchList.isEmpty()) {
                    try (BgmdOlapWriter writer = BgmdShrekDao.getInstance().save(modelCache, AlgoCalcUtils.getCubeNumber(datasetId), writeDims, request.getFixMemberList(), writeOption)) {
                        for (BGCell cell : batchList) {
                            boolean saveSuccess = writer.addValue(cell, busModelByDataSet);
                            if (saveSuccess) {
                                saveList.add(cell);
                            }
                        }
                    }

                    batchList.clear();
                }

                return saveList;
            } catch (Exception ex) {
                log.error(ex);
                throw new KDBizException(ex.getMessage());
            }
        } finally {
            OlapContext.clearSaveDataContext();
        }
    }

    /**
     * Opens a writer for all dataset dimensions with no dimension check or leaf filtering and
     * without a write option; the caller owns and must close it.
     */
    public BgmdOlapWriter saveWriter(SaveRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
        List<String> writeDims = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        return BgmdShrekDao.getInstance().save(modelCache, AlgoCalcUtils.getCubeNumber(request.getDatasetId()), writeDims, request.getFixMemberList());
    }

    /**
     * Collects the name of every dataset dimension whose member set is missing or holds nothing
     * but null or empty strings, removing such strings from the caller's set in place; an
     * immutable set skips the removal but is still checked, and all names go into one message
     * joined with "、".
     */
    public void checkDimension(Map<String, Set<String>> dimMemberMap, List<Dimension> dimensions) {
        List<String> errorDimNames = new ArrayList<>(16);

        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            Set<String> members = dimMemberMap.get(dimNumber);
            if (members == null) {
                errorDimNames.add(dim.getName());
            } else {
                try {
                    members.removeIf(org.apache.commons.lang3.StringUtils::isEmpty);
                } catch (UnsupportedOperationException e) {
                }

                if (org.apache.commons.collections4.CollectionUtils.isEmpty(members)) {
                    errorDimNames.add(dim.getName());
                }
            }
        }

        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(errorDimNames)) {
            throw new KDBizException(ResManager.loadResFormat("用户无“%1”维度成员的权限或者被维度成员关系限制，请联系管理员。", "AbstractOlapServiceCaller_14", "epm-eb-olap", new Object[]{String.join("、", errorDimNames)}));
        }
    }

    /**
     * Applies the same test without throwing: it returns true at the first dimension with a
     * missing or empty set, and false when every dimension has members.
     */
    public boolean checkDimensionNoError(List<Dimension> dimensions, Map<String, Set<String>> dimMemberMap) {
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            Set<String> members = dimMemberMap.get(dimNumber);
            if (members == null) {
                return true;
            }

            try {
                members.removeIf(org.apache.commons.lang3.StringUtils::isEmpty);
            } catch (UnsupportedOperationException e) {
            }

            if (org.apache.commons.collections4.CollectionUtils.isEmpty(members)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only checks that each dataset dimension number is present in the given collection and throws
     * for the first missing one; members are not examined.
     */
    private void checkDimension(Collection<String> dimList, List<Dimension> dimensions) {
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            boolean contains = dimList.contains(dimNumber);
            if (!contains) {
                throw new KDBizException(ResManager.loadResFormat("数据查询错误，参数缺少“%1”维度。", "AbstractOlapServiceCaller_10", "epm-eb-olap", new Object[]{dim.getName(), dim.getNumber()}));
            }
        }

    }

    /**
     * Builds one rule's scope: each queried dimension other than the calculation and fixed ones
     * gets a filtered member set, and an empty result returns null; dimensions present only in the
     * cube member map are added afterwards when the rule's right side needs them.
     */
    private MemberScope getMemberScope(IModelCacheHelper modelCache, Set<String> fixDimension, Map<String, Set<String>> queryInfo, String calcDimNumber, RuleCalcContext ruleCalcContext, Options options, Map<String, Set<String>> cubeIncludeMemberMap) {
        ScopeBuilderImpl scopeBuilder = new ScopeBuilderImpl();
        Map<String, Set<String>> leftMembers = ruleCalcContext.getRuleDto().getLeftMembers();
        Map<String, Set<String>> unionRightMembers = ruleCalcContext.getRuleDto().getUnionPageRightMembers();
        // An offset map or a "PeriodShift" text in the formula makes the budget period behave as
        // referenced by the right side.
        boolean hasOffset = MapUtils.isNotEmpty(ruleCalcContext.getRuleDto().getOffsetMap()) || ruleCalcContext.getRuleDto().getFormulaString().contains("PeriodShift");

        for (Map.Entry<String, Set<String>> entry : queryInfo.entrySet()) {
            String dimNumber = entry.getKey();
            if (calcDimNumber.equals(dimNumber) || fixDimension.contains(dimNumber)) {
                continue;
            }

            Set<String> leftMember = leftMembers.get(dimNumber);
            Set<String> rightMember = unionRightMembers.get(dimNumber);
            Set<String> queryMember = entry.getValue();
            Set<String> filteredMember;
            // When the right side uses no number, no calculation function value and no members of
            // this dimension, and this is not an offset budget period, the dimension is left
            // unconstrained in onlyCalc mode or when the rule has no left members; otherwise left
            // members are intersected with the query: left {A, B} and query {B, C} give {B}, left
            // {A} and query {C} give an empty set and a null scope.
            if (!ruleCalcContext.isRightHasNumber() && !ruleCalcContext.isRightHasCalcFuncValue() && !org.apache.commons.collections4.CollectionUtils.isNotEmpty(rightMember) && (!SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) || !hasOffset)) {
                if (options.getOnlyCalc()) {
                    continue;
                }

                if (org.apache.commons.collections4.CollectionUtils.isEmpty(leftMember)) {
                    continue;
                }

                filteredMember = leftMember.stream().filter(queryMember::contains).collect(Collectors.toSet());
            } else if (org.apache.commons.collections4.CollectionUtils.isEmpty(leftMember)) {
                filteredMember = queryMember;
            } else {
                filteredMember = leftMember.stream().filter(queryMember::contains).collect(Collectors.toSet());
            }

            if (org.apache.commons.collections4.CollectionUtils.isEmpty(filteredMember)) {
                return null;
            }

            Dimension dimension = modelCache.getDimension(dimNumber);
            String memberScope = this.genMemberScope(filteredMember, dimension);
            scopeBuilder.addExpression(dimension.getShortNumber(), memberScope);
        }

        // Dimensions the connection holds but the request did not query.
        Set<String> cubeIncludeDimSet = new HashSet<>(cubeIncludeMemberMap.keySet());
        Set<String> queryInfoDimSet = new HashSet<>(queryInfo.keySet());
        cubeIncludeDimSet.removeAll(queryInfoDimSet);
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(cubeIncludeDimSet)) {
            for (String dimNumber : cubeIncludeDimSet) {
                Set<String> cubeMember = cubeIncludeMemberMap.get(dimNumber);
                if (!calcDimNumber.equals(dimNumber) && !fixDimension.contains(dimNumber)) {
                    Set<String> _filteredMember = null;
                    Set<String> rightMember = unionRightMembers.get(dimNumber);
                    Dimension dimension = modelCache.getDimension(dimNumber);
                    // Such a dimension is scoped only when the right side can read it, using all
                    // of its cube members plus its none member, so the set is never empty.
                    if (ruleCalcContext.isRightHasNumber() || ruleCalcContext.isRightHasCalcFuncValue() || org.apache.commons.collections4.CollectionUtils.isNotEmpty(rightMember) || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && hasOffset) {
                        _filteredMember = new HashSet<>(cubeMember);
                        _filteredMember.add(dimension.getNoneNumber());
                    }

                    if (_filteredMember == null) {
                        continue;
                    }

                    String memberScope = this.genMemberScope(_filteredMember, dimension);
                    scopeBuilder.addExpression(dimension.getShortNumber(), memberScope);
                }
            }
        }

        scopeBuilder.setName(ruleCalcContext.getNumber());
        return scopeBuilder.build();
    }

    /**
     * Builds a set such as {`S`->`m1`,`S`->`m2`}; the trailing comma is overwritten with the
     * closing brace, so the set must be non-empty, which getMemberScope ensures by returning or
     * adding the none member first.
     */
    private String genMemberScope(Set<String> filteredMember, Dimension dimension) {
        StringBuilder mdxStr = new StringBuilder();
        mdxStr.append('{');

        for (String number : filteredMember) {
            mdxStr.append("`").append(dimension.getShortNumber()).append("`").append("->").append("`").append(number).append("`").append(',');
        }

        mdxStr.setCharAt(mdxStr.length() - 1, '}');
        return mdxStr.toString();
    }

    /**
     * 过滤聚合非底层
     *
     * @param request
     * @param modelCache
     * @return
     */
    public List<BGCell> excludeAggUnLeaf(SaveRequest request, IModelCacheHelper modelCache) {
        // Keeps cells whose metric member has no aggregation, and cells with an aggregating metric
        // only when every member of the cell is a leaf; the metric member is looked up with no
        // view.
        Long datasetId = request.getDatasetId();
        List<BGCell> datas = request.getDatas();
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(datas.size());
        Long busModelByDataSet = modelCache.getBusModelByDataSet(datasetId);

        for (BGCell cell : datas) {
            String metMemberNumber = cell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
            Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), (Long) null, metMemberNumber);
            if (metMember.hasAgg()) {
                boolean isLeaf = this.isLeaf(modelCache, busModelByDataSet, cell);
                if (isLeaf) {
                    cells.add(cell);
                }
            } else {
                cells.add(cell);
            }
        }

        return cells;
    }

    /**
     * Returns only the cells with at least one non-leaf member; the view map resolved here is not
     * used by the leaf test.
     */
    public List<BGCell> filterUnLeaf(SaveRequest request, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        Long datasetId = request.getDatasetId();
        if (viewMap == null || viewMap.isEmpty()) {
            viewMap = modelCache.getViewsByDataSet(datasetId);
        }

        List<BGCell> datas = request.getDatas();
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(datas.size());
        Long busModelByDataSet = modelCache.getBusModelByDataSet(datasetId);

        for (BGCell cell : datas) {
            boolean isLeaf = this.isLeaf(modelCache, busModelByDataSet, cell);
            if (!isLeaf) {
                cells.add(cell);
            }
        }

        return cells;
    }

    /**
     * Stops at the first non-leaf member; members are resolved in any view of the business model,
     * and a value that resolves to nothing throws with that value in the message.
     */
    private boolean isLeaf(IModelCacheHelper modelCache, Long busModelByDataSet, BGCell cell) {
        boolean isLeaf = true;

        for (Map.Entry<String, String> entry : cell.getMemberMap().entrySet()) {
            String dimNumber = entry.getKey();
            Member member = modelCache.getMemberByAnyView(busModelByDataSet, dimNumber, entry.getValue());
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("成员不存在[%1]:", "CalcBizTemplate_5", "epm-eb-olap", new Object[]{entry.getValue()}));
            }

            if (!member.isLeaf()) {
                isLeaf = false;
                break;
            }
        }

        return isLeaf;
    }


    /**
     * Falls back to all of the dataset's dimension numbers as a fixed-size list backed by the
     * array.
     */
    private List<String> getSelectDims(QueryRequest request, IModelCacheHelper modelCache) {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(request.getSelectDims())) {
            return Arrays.asList(modelCache.getDimensionNums(request.getDatasetId()));
        }
        return request.getSelectDims();
    }

    /**
     * Null requests and empty rule lists return at once; a rule whose left main member may not be
     * calculated always fails, but once an upgrade need is found the loop checks that flag on one
     * more rule and then stops.
     */
    public void checkRuleViewNeedUpgrade(AlgoCalcRequest request) {
        if (request == null) {
            return;
        }
        Long modelId = request.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<RuleDto> rules = request.getRules();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(rules)) {
            return;
        }
        boolean needUpdateRule = false;
        for (RuleDto rule : rules) {
            if (rule.isLeftMainMemNotCalc()) {
                throw new KDBizException(ResManager.loadResFormat("规则“%1”的主维度成员是不允许通过规则计算的成员，请修改对应规则。", "CalcBizTemplate_3", "epm-eb-olap", new Object[]{rule.getNumber()}));
            }
            if (!needUpdateRule) {
                String ruleView = rule.getRuleView();
                // A rule needs upgrading when it has a view map but no rule view, or when some
                // dataset dimension that can carry views is not among its left-member dimensions.
                if (!rule.getViewMap().isEmpty() && ruleView == null) {
                    needUpdateRule = true;
                }
                Set<String> leftMemDimSet = rule.getLeftMembers().keySet();
                Set<String> hasViewDimSet = modelCacheHelper.getDimensionList(rule.getDataSetId()).stream().map(BaseCache::getNumber).filter((number) -> {
                    return !View.NoViewDimNums.contains(number);
                }).collect(Collectors.toSet());
                hasViewDimSet.removeAll(leftMemDimSet);
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(hasViewDimSet)) {
                    needUpdateRule = true;
                }
            } else {
                break;
            }
        }

        if (needUpdateRule) {
            // The remote upgrade runs for the whole model, then the rules are reloaded from the
            // local cache of the first rule's control range; rules no longer in the cache are
            // dropped, and repeated ids keep the first entry.
            DispatchServiceHelper.invokeBizService("epm", "eb", "UpdateOldRuleService", "autoUpdateOldRule", new Object[]{modelId, true});
            Long bizCtrlRangeId = rules.get(0).getBizCtrlRangeId();
            Map<Long, RuleDto> allRuleMap = RuleCacheService.getInstance().listRuleFromLocalCache(bizCtrlRangeId).getRuleDtoList().stream().collect(Collectors.toMap(RuleDto::getId, (v) -> v, (v1, v2) -> v1));
            List<RuleDto> newRules = new ArrayList<>(16);
            for (RuleDto rule : rules) {
                if (allRuleMap.containsKey(rule.getId())) {
                    newRules.add(allRuleMap.get(rule.getId()));
                }
            }

            request.setRules(newRules);
        }
    }

    /**
     * Narrows the request's members on view-bearing dimensions and the budget period to what at
     * least one rule can calculate, replaces the request's member map with the result, and returns
     * true when some dimension lost members.
     */
    public boolean filterRulesRangeMember(AlgoCalcRequest request, IModelCacheHelper modelCache) {
        List<RuleDto> rules = request.getRules();
        Map<String, Set<String>> memberInfo = request.getMemberInfo();
        boolean change = false;
        Map<String, Set<String>> resultMemberInfo = new HashMap<>(16);
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(rules) && memberInfo != null) {
            Map<String, Set<String>> ruleLeftMembers = new HashMap<>(16);
            Set<String> execDims = memberInfo.keySet();

            for (String execDim : execDims) {
                // Dimensions without views are skipped here, except the budget period, which is
                // always narrowed.
                if (!View.NoViewDimNums.contains(execDim) || SysDimensionEnum.BudgetPeriod.getNumber().equals(execDim)) {
                    for (RuleDto rule : rules) {
                        Map<String, Set<String>> leftMembers = rule.getLeftMembers();
                        Set<String> rangeMemberSet = leftMembers.get(execDim);
                        // A rule with no left members for the dimension covers every member of its
                        // view for that dimension, looked up with view id 0 when the rule names
                        // none, or of the whole dimension when no view is found.
                        if (org.apache.commons.collections4.CollectionUtils.isEmpty(rangeMemberSet)) {
                            Dimension dimension = modelCache.getDimension(execDim);
                            View view = dimension.getView(rule.getViewMap().getOrDefault(execDim, 0L));
                            if (view != null) {
                                rangeMemberSet = (Set) view.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            } else {
                                rangeMemberSet = (Set) dimension.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            }
                        }

                        // The ranges of all rules are merged, so every member any rule calculates
                        // is kept.
                        ruleLeftMembers.computeIfAbsent(execDim, (k) -> new HashSet<>()).addAll(rangeMemberSet);
                    }
                }
            }

            for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
                String dim = entry.getKey();
                Set<String> members = entry.getValue();
                if (View.NoViewDimNums.contains(dim) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
                    resultMemberInfo.put(dim, members);
                } else {
                    Set<String> ruleRanges = ruleLeftMembers.get(dim);
                    // Members {A, B, C} with ranges {B, D} become {B} and set the change flag; an
                    // empty intersection keeps the original members unchanged rather than emptying
                    // the dimension.
                    if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(members) && org.apache.commons.collections4.CollectionUtils.isNotEmpty(ruleRanges)) {
                        Sets.SetView<String> intersection = Sets.intersection(members, ruleRanges);
                        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(intersection)) {
                            if (intersection.size() != members.size()) {
                                change = true;
                            }

                            resultMemberInfo.put(dim, new HashSet<>(intersection));
                        } else {
                            resultMemberInfo.put(dim, members);
                        }
                    } else {
                        resultMemberInfo.put(dim, members);
                    }
                }
            }

            // Members that cannot be calculated are removed after the change flag is set, so that
            // removal does not affect the returned value.
            RuleFunctionUtils.removeNotCalcMembers(resultMemberInfo);
            request.setMemberInfo(resultMemberInfo);
        }

        return change;
    }

}
