package kd.epm.eb.common.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 模型缓存帮助类接口
 */
public interface IModelCacheHelper {

    /**
     * 获取模型的缓存数据
     *
     * @return 模型的缓存数据
     */
    @SdkDeprecated
    Model getModelobj();

    /**
     * 设置模型model
     * @param cacheModel 模型model
     */
    void setModelobj(Model cacheModel);

    /**
     * 根据维度编码返回dimension对象
     *
     * @param dimensionNumber 维度编码
     * @return dimension对象
     */
    Dimension getDimension(String dimensionNumber);

    /**
     * 根据维度ID返回dimension对象
     *
     * @param dimensionId 维度ID
     * @return dimension对象
     */
    Dimension getDimension(Long dimensionId);

    /**
     * 获取成员列表
     *
     * @param memberNumbers 成员编码
     * @param dimViewMap    维度视图
     * @return 成员列表
     */
    Map<Dimension, Collection<Member>> getMembers(Map<String, Collection<String>> memberNumbers, Map<String, Long> dimViewMap);

    /**
     * 获取维度下的成员列表
     * @param dimensionNumber 维度编码
     * @param memberNumbers   成员编码列表
     * @return 成员列表
     */
    @Deprecated
    List<Member> getMembers(String dimensionNumber, Collection<String> memberNumbers);

    /**
     * 获取维度下的成员列表
     * @param dimensionNumber 维度编码
     * @param viewId          视图ID
     * @param memberNumbers   成员编码列表
     * @return 成员列表
     */
    List<Member> getMembers(String dimensionNumber, Long viewId, Collection<String> memberNumbers);

    /**
     * 根据视图ID列表获取成员列表
     * @param dimensionNumber 维度编码
     * @param viewId          视图ID
     * @param allMemberIds    所有成员的ID列表
     * @return 成员列表
     */
    List<Member> getMembers(String dimensionNumber, Long viewId, List<Long> allMemberIds);

    /**
     * 获取维度下的成员列表
     *
     * @param dimension       维度对象
     * @param memberNumbers   成员编码列表
     * @return 成员列表
     */
    @Deprecated
    List<Member> getMembers(Dimension dimension, Collection<String> memberNumbers);

    /**
     * 获取维度下的成员列表
     * @param dimension       维度对象
     * @param viewId          视图ID
     * @param memberNumbers   成员编码列表
     * @return 成员列表
     */
    List<Member> getMembers(Dimension dimension, Long viewId, Collection<String> memberNumbers);

    /**
     * 获取多视图成员数据
     * @param dimension     维度对象
     * @param viewIds       视图ID列表
     * @param memberNumbers 成员编码列表
     * @return 多视图下的成员列表
     */
    List<Member> getMembersByViews(Dimension dimension, Collection<Long> viewIds, Collection<String> memberNumbers);

    /**
     * 获取维度下的所有成员列表
     * @param dimensionNumber 维度编码
     * @return 成员列表
     */
    @Deprecated
    List<Member> getMembers(String dimensionNumber);

    /**
     * 获取维度下的所有成员列表
     * @param dimensionNumber 维度编码
     * @return 成员列表
     */
    List<Member> getMembers(Long viewId, String dimensionNumber);

    /**
     * 获取对应视图的成员数据
     *
     * @param viewId          视图ID
     * @param dimensionNumber 维度编码
     * @param isFlat          是否使用扁平化缓存
     * @return 成员列表
     */
    List<Member> getMembers(Long viewId, String dimensionNumber, boolean isFlat);

    /**
     * 获取维度下指定层级的成员列表
     * @param dimensionNumber 维度编码
     * @param level           层级值
     * @return 成员数据列表
     */
    List<Member> getMembers(String dimensionNumber, int level);

    /**
     * 获取成员的编号和对象的映射
     * @param viewId          视图ID
     * @param dimensionNumber 维度编码
     * @return Map<String, Member> key值为成员编号，value值为成员对象
     */
    Map<String, Member> getMemberMap(Long viewId, String dimensionNumber);

    /**
     * 获取维度下的单个成员
     * @param dimensionNumber 维度编码
     * @param memberNumber    成员编码
     * @return 成员数据
     */
    @Deprecated
    Member getMember(String dimensionNumber, String memberNumber);

    /**
     * 获取维度下的单个成员
     * @param dimensionNumber 维度编码
     * @param viewId          视图ID
     * @param memberNumber    成员编码
     * @return 成员数据
     */
    Member getMember(String dimensionNumber, Long viewId, String memberNumber);


    //只应该用于初始获取视图ID
    Member getMemberByAnyView(String dimensionNumber, String memberNumber);

    /**
     * Overload of the lookup above that takes the model ID explicitly instead of relying on the
     * helper's own model.
     */
    Member getMemberByAnyView(Long modleId, String dimensionNumber, String memberNumber);
    Member getMemberByAnyView(Long busModelId, String dimensionNumber, Long memberId);

    /**
     * 根据维度与成员的编码方式与其所属的视图ID获取成员数据
     *
     * @param dimension  维度编码
     * @param memberCode 成员编码
     * @return 成员数据
     */
    Member getMemberByAnyView(String dimension, Long memberCode);
    /**
     * 根据维度与成员的编码方式与视图ID获取成员数据
     * @param dimensionNumber 维度编码
     * @param viewId          视图ID
     * @param showNumber      成员的显示编码
     * @return 单个成员
     */
    Member getMemberByShowNumber(String dimensionNumber, Long viewId, String showNumber);

    /**
     * 获取指定视图的成员的根节点数据
     * @param dimensionNumber 维度编码
     * @param viewId          视图ID
     * @return 成员数据
     */
    Member getRootMember(String dimensionNumber, Long viewId);

    /**
     * 获取指定视图的成员的根节点数据
     * @param dimensionNumber 维度编码
     * @return 成员数据
     */
    @Deprecated
    Member getMember(String dimensionNumber, Long viewId);

    /**
     * Looks up a single member by its ID within the given view of the named dimension.
     */
    Member getMember(String dimensionNumber, Long viewId, Long memberId);
    /**
     * 获取唯一成员（一般用于查vid为0的成员）
     * @param viewId          视图ID
     * @param vid             vid
     * @param dimensionNumber 维度编码
     * @return Member成员数据
     */
    Member getMemberByVid(String dimensionNumber, Long viewId, Long vid);

    /**
     * 获取维度数据里的辅助属性 【比率】
     * @param dimensionNumber 维度编码
     * @param viewId          视图ID
     * @return 成员比率映射
     */
    Map<Long, String> getMemberRate(String dimensionNumber, Long viewId);

    /**
     * 获取指定父子的成员
     *
     * @param dimensionNumber 维度编码
     * @param parentNumber    父成员编码
     * @param number          父的后代数
     * @return 成员数据列表
     */
    @Deprecated
    List<Member> getMember(String dimensionNumber, String parentNumber, int number);

    /**
     * 获取指定父子的成员
     * @param dimensionNumber 维度编码
     * @param viewId          视图ID
     * @param parentNumber    父成员编码
     * @param number          父的后代数
     * @return 成员数据列表
     */
    List<Member> getMember(String dimensionNumber, Long viewId, String parentNumber, int number);

    /**
     * 获取指定父子的成员
     * @param dimensionNumber 维度编码
     * @param viewId          视图ID
     * @param parentId        父成员ID
     * @param number          父的后代数
     * @return 成员数据列表
     */
    List<Member> getMember(String dimensionNumber, Long viewId, Long parentId, int number);

    /**
     * 根据视图与成员编码获取相应的成员数据列表
     *
     * @param dimension    维度编码
     * @param viewId       视图ID
     * @param parentNumber 父成员编码
     * @param number       父的后代数
     * @return 成员数据列表
     */
    List<Member> getMemberByAnyView(String dimension, Long viewId, String parentNumber, int number);

    /**
     * 获取指定数量的孙子辈节点
     *
     * @param dimensionNumber 维度编码
     * @param viewId          视图ID
     * @param parentNumber    父成员
     * @param number          数量
     * @param grandson        孙子辈
     * @return 成员列表
     */
    List<Member> getMember(String dimensionNumber, Long viewId, String parentNumber, int number, int grandson);

    /**
     * 获取指定成员下的所有所属成员
     * @param dimensionNumber 维度编码
     * @param viewId          视图ID
     * @return 成员列表
     */
    Set<String> getMemberNumber(String dimensionNumber, Long viewId);

    /**
     * 获取指定父子的成员
     * @param dimensionNumber 维度编码
     * @param parentnumber    父成员
     * @param number          该父成员下的后代数
     * @return 成员列表
     */
    @Deprecated
    List<Member> getMemberSort(String dimensionNumber, final String parentNumber, int number);

    /**
     * 获取指定父子的成员
     * @param dimensionNumber  维度编码
     * @param viewId           视图ID
     * @param parentNumber     父成员
     * @param number           该父成员下的后代数
     * @return 成员列表
     */
    List<Member> getMemberSort(String dimensionNumber, Long viewId, final String parentNumber, int number);

    /**
     * 获取指定父子的成员
     * @param dimensionNumber     维度编码
     * @param viewId              视图ID
     * @param parentNumber        父成员
     * @param number              该父成员下的后代数
     * @param grandson            孙子
     * @return 成员列表
     */
    List<Member> getMemberSort(String dimensionNumber, Long viewId, final String parentNumber, int number, int grandson);

    /**
     * 获取指定成员的父子的成员
     * @param dimensionNumber 维度编码
     * @param parentNumber    父成员
     * @param number          该父成员下的后代数
     * @return 成员列表
     */
    @Deprecated
    List<Member> getMembersIncludeCosmic(String dimensionNumber, String parentNumber, int number);

    /**
     * 获取指定成员的父子的成员
     * @param dimensionNumber 维度编码
     * @param viewId          视图ID
     * @param parentNumber    父成员
     * @param number          该父成员下的后代数
     * @return 成员列表
     */
    List<Member> getMemberIncludeCosmic(String dimensionNumber, Long viewId, String parentNumber, int number);

    /**
     * 获取指定成员的父子的成员
     * @param dimensionNumber 维度编码
     * @param viewId          视图ID
     * @param parentNumber    父成员
     * @param number          父的后代数
     * @param grandson        该父成员下的孙子数
     * @return 成员列表
     */
    List<Member> getMemberIncludeCosmic(String dimensionNumber, Long viewId, String parentNumber, int number, int grandson);

    /**
     * 获取指定成员的父子的成员
     * @param dimensionNumber 维度编码
     * @param parentNumber    父成员
     * @param number          该父成员下的后代数
     * @return 成员列表
     */
    @Deprecated
    List<Member> getMemberSortIncludeCosmic(String dimensionNumber, String parentNumber, int number);


    /**
     * 获取指定成员的父子的成员
     * @param dimensionNumber 维度编码
     * @param viewId          视图ID
     * @param parentNumber    父成员
     * @param number          该父成员下的后代数
     * @return 成员列表
     */
    List<Member> getMemberSortIncludeCosmic(String dimensionNumber, Long viewId, String parentNumber, int number);

    /**
     * 获取指定成员的父子的成员
     * @param dimensionNumber 维度编码
     * @param viewId          视图ID
     * @param parentNumber    父成员
     * @param number          该父成员下的后代数
     * @param grandson        该父成员下的孙子数
     * @return 成员列表
     */
    List<Member> getMemberSortIncludeCosmic(String dimensionNumber, Long viewId, String parentNumber, int number, int grandson);

    /**
     * 获取指定偏移量的同层成员
     * @param dimensionNumber 维度编码
     * @param viewId          视图ID
     * @param step            偏移量
     * @return 成员
     */
    Member getMemberOffset(String dimensionNumber, String viewId, int step);

    /**
     * 获取指定偏移量的同层成员
     * @param dimensionNumber 维度编码
     * @param memberNumber    成员
     * @param step            偏移量
     * @param tempList
     * @param index
     * @return
     */
    Member getMemberOffset(String dimensionNumber, String memberNumber, int step, final List<Member> tempList, final int index);

    /**
     * 获取指定偏移量的同层成员
     * @param dimensionNumber 维度编码
     * @param memberNumber    成员
     * @param step            偏移量
     * @param isFlat          是否扁平
     * @return
     */
    Member getMemberOffset(String dimensionNumber, String memberNumber, int step, boolean isFlat);

    /**
     * 获取指定偏移量的同层成员
     * @param dimensionNumber 维度编码
     * @param memberNumber    成员
     * @param step            偏移量
     * @param isFlat          是否扁平
     * @param tempList        成员列表
     * @param index           索引
     * @return 成员
     */
    Member getMemberOffset(String dimensionNumber, String memberNumber, int step, boolean isFlat, final List<Member> tempList, final int index);

    /**
     * 获取指定偏移量的同层成员
     * @param dimensionNumber 维度编码
     * @param viewId          视图ID
     * @param memberNumber    成员
     * @param step            偏移量
     * @param targetLevel     目标层级
     * @return 成员
     */
    Member getMemberOffsetByLevel(String dimensionNumber, Long viewId, String memberNumber, int step, int targetLevel);

    /**
     * 获取指定偏移量的同层成员
     * @param dimensionNumber 维度编码
     * @param viewId          视图ID
     * @param memberNumber    成员
     * @param step            偏移量
     * @param isFlat          是否扁平
     * @param targetLevel     目标层级
     * @return 成员
     */
    Member getMemberOffsetByLevel(String dimensionNumber, Long viewId, String memberNumber, int step, boolean isFlat, int targetLevel);

    /**
     * 获取开始成员与结束成员之间的同级成员
     *
     * @param dimensionNumber 维度编码
     * @param startNumber     开始成员
     * @param endNumber       结束成员
     * @param sort            是否排序
     * @return 成员列表
     */
    List<Member> getMemberBetween(String dimensionNumber, String startNumber, String endNumber, boolean sort);

    /**
     * 获取当前 member 的直接子节点（数据维度）
     * @param member 成员
     * @return 成员列表
     */
    List<Member> getDirect(Member member);

    /**
     * 获取该member的直接子节点（数据维度）
     *
     * @param member
     * @return
     */
    List<Member> getDirectSort(Member member);

    /**
     * 获取该维度下的所有后代节点
     * @param member     成员
     * @param isContainSelf 是否包含自身
     * @return 所有后代成员
     */
    List<Member> getChildren(Member member, boolean isContainSelf);

    /**
     * 获取该维度下的所有后代节点
     * @param member        成员
     * @param isContainSelf 是否包含自身
     * @return 所有后代成员
     */
    List<Member> getAllChildrenSort(Member member, boolean isContainSelf);

    /**
     * 获取所有非子节点
     *
     * @param member
     * @return
     */
    List<Member> getNotDetailChildren(Member member);

    /**
     * Same set as getNotDetailChildren, ordered by the members' sort order.
     */
    List<Member> getNotDetailChildrenSort(Member member);

    /**
     * 获取所有子节点
     *
     * @param member
     * @return
     */
    List<Member> getDetailChildren(Member member);

    /**
     * Same set as getDetailChildren, ordered by the members' sort order.
     */
    List<Member> getDetailChildrenSort(Member member);

    /**
     * 获取叶子成员
     *
     * @param member
     * @return
     */
    List<String> getLeafOfNumbers(Member member);

    /**
     * Same numbers as getLeafOfNumbers, ordered by the members' sort order.
     */
    List<String> getLeafOfNumsSort(Member member);

    /**
     * Returns the leaf members under the given member as Member objects rather than numbers.
     */
    List<Member> getLeaf(Member member);

    /**
     * Same members as getLeaf, ordered by the members' sort order.
     */
    List<Member> getLeafSort(Member member);

    /**
     * Returns the non-leaf members under the given member, the complement of getLeaf.
     */
    List<Member> getNoLeaf(Member member);

    /**
     * Same members as getNoLeaf, ordered by the members' sort order.
     */
    List<Member> getNoLeafSort(Member member);

    /**
     * 获取父成员
     *
     * @param member
     * @return 成员
     */
    @Deprecated
    Member getParent(Member member);

    /**
     * View-aware form of getParent; the parent is resolved within the given view.
     */
    Member getParent(Long viewId, Member member);

    /**
     * 获取父成员及其祖辈
     *
     * @param member
     * @return 成员列表
     */
    @Deprecated
    List<Member> getParents(Member member, boolean isAll);

    /**
     * View-aware form of getParents: all ancestors; with isAll true the member itself is included
     * (the implementation names it hasSelf).
     */
    List<Member> getParents(Long viewId, Member member, boolean isAll);

    /**
     * Like getParents for the same view, but from the root downwards.
     */
    List<Member> getParentsByOrder(Long viewId, Member member, boolean isAll);
    /**
     * 获取同胞节点
     *
     * @param member
     * @param containSelf
     * @return 成员列表
     */
    @Deprecated
    List<Member> getBrother(Member member, boolean containSelf);

    /**
     * 获取同胞节点
     *
     * @param member
     * @param containSelf
     * @return 成员列表
     */
    List<Member> getBrother(Long viewId, Member member, boolean containSelf);

    /**
     * 按照sort排序的同胞节点
     *
     * @param member
     * @param containSelf
     * @return 成员列表
     */
    @Deprecated
    List<Member> getBrotherSort(Member member, boolean containSelf);

    /**
     * Sorted siblings resolved within the given view; containSelf decides whether the member
     * itself is included.
     */
    @Deprecated
    List<Member> getBrotherSort(Long viewId, Member member, boolean containSelf);

    /**
     * 获取该模型下的所有维度
     *
     * @return
     */
    Map<Long, Dimension> getDimensions();

    /**
     * Returns all dimensions of the given model, keyed by dimension ID.
     */
    Map<Long, Dimension> getDimensions(Long modelId);

    /**
     * Returns the dimensions of this helper's model, keyed by dimension number.
     */
    Map<String, Dimension> getDimensionMap();

    /**
     * <pre>
     * 维度Map，key:维度ID
     * </pre>
     */
    Map<Long, Dimension> getDimensionMapById();

    /**
     * <pre>
     * 有的时候，只想获取部分维度
     * </pre>
     */
    Map<String, Dimension> getDimensionMap(Long modelId);

    /**
     * <pre>
     * 根据维度编码与模型Id获取该维度编码下的维度数据
     * </pre>
     * @param dimNumbers 维度编码信息
     */
    Map<String, Dimension> getDimensionMap(String[] dimNumbers);

    /**
     * 获取维度列表
     */
    List<Dimension> getDimensionList();

    /**
     * Looks up a dataset of the model by its ID.
     */
    Dataset getDataSet(Long datasetId);

   /**
     * 根据模型id查询其下的维度列表
     * @param modelId
     * @return
    */
    List<Dimension> getDimensionList(Long modelId);

    /**
     * 根据业务模型id查询其下的维度列表
     * @param bussinessModelId
     * @return
     */
    List<Dimension> getDimensionListByBusModel(Long bussinessModelId);

    /**
     * Maps dimension numbers to the view ID that the business model assigns to each dimension.
     */
    Map<String, Long> getViewsByBusModel(Long bussinessModelId);

    /**
     * Maps dimension numbers to the view group ID that the business model assigns to each
     * dimension.
     */
    Map<String, Long> getViewGroupsByBusModel(Long bussinessModelId);

    /**
     * Maps dimension numbers to the view group ID that the dataset assigns to each dimension.
     */
    Map<String, Long> getViewGroupsByDataSet(Long datasetId);

    /**
     * Maps dimension numbers to the view IDs in the view group the business model assigns to that
     * dimension.
     */
    Map<String, List<Long>> getViewGroupViewsByBusModel(Long bussinessModelId);
    /**
     * Returns the view IDs in the business model's view group for a single dimension.
     */
    List<Long> getViewGroupViewsByBusModelAndDimNumber(Long bussinessModelId, String dimensionNumber);

    /**
     * Like getViewsByBusModel, but base dimensions are also included in the result.
     */
    Map<String, Long> getViewsByBusModelIncludeBase(Long bussinessModelId);

    /**
     * Maps dimension numbers to the view ID that the dataset assigns to each dimension.
     */
    Map<String, Long> getViewsByDataSet(Long datasetId);


    /**
     * Maps dimension numbers to the view IDs in the view group the dataset assigns to that
     * dimension.
     */
    Map<String, List<Long>> getViewGroupViewsByDataSet(Long datasetId);
    /**
     * Returns the view IDs in the dataset's view group for a single dimension.
     */
    List<Long> getViewGroupViewsByDataSetAndDimNumber(Long datasetId, String dimensionNumber);

    /**
     * Like getViewsByDataSet, but base dimensions are also included in the result.
     */
    Map<String, Long> getViewsByDataSetIncludeBase(Long datasetId);

    /**
     * Returns the view ID the dataset assigns to one dimension.
     */
    Long getViewByDataSetAndDimNumber(Long datasetId, String dimensionNumber);

    /**
     * Returns the view ID the business model assigns to one dimension.
     */
    Long getViewByBusModelAndDimNumber(Long bussinessModelId, String dimensionNumber);

    /**
     * Returns the view group ID the dataset assigns to one dimension.
     */
    Long getViewGroupByDataSetAndDimNumber(Long datasetId, String dimensionNumber);

    /**
     * Returns the view group ID the business model assigns to one dimension.
     */
    Long getViewGroupByBusModelAndDimNumber(Long bussinessModelId, String dimensionNumber);

    /**
     * Resolves the business model that the dataset belongs to.
     */
    Long getBusModelByDataSet(Long datasetId);

    /**
     * Returns the number (code) of the dataset with the given ID.
     */
    String getDataSetNumberByDataSet(Long datasetId);

    /**
     * List form of getDimensionMap(String[]): returns the dimensions matching the given numbers.
     */
    List<Dimension> getDimensionList(String[] dimNumbers);


    /**
     * Returns the dimension numbers of this helper's model.
     */
    String[] getDimensionNums();

    /**
     * Returns the dimension numbers of the given model.
     */
    String[] getDimensionNums(Long modelId);

    /**
     * Returns the dimension numbers used by the given business model.
     */
    String[] getDimensionNumsByBusModel(Long bussinessModelId);
    /**
     * <pre>
     * 获得维度在当前模型的vew维度中的位置
     * </pre>
     */
    Map<String, Integer> getDimIndexMap(boolean hasPeriod);


    /**
     * getDimIndexMap for an explicitly given model.
     */
    Map<String, Integer> getDimIndexMap(Long modelId, boolean hasPeriod);


    /**
     * getDimIndexMap with dimension positions taken from the business model's dimensions.
     */
    Map<String, Integer> getDimIndexMapByBusModel(Long bussinessModelId, boolean hasPeriod);

    /**
     * 重新初始化维度对象
     * @param dimension
     */
    void reBuildDimension(Dimension dimension, Long modelId);

    /**
     * 验证成员列表是否含有范围成员
     * @param currentDimsMember 需要校验的成员
     * @param start             范围开始成员
     * @param end               范围结束成员
     * @return 验证结果
     */
    boolean checkContainByScope(Member currentDimsMember, String start, String end);

    /**
     * 验证成员列表是否含有范围成员
     * @param currentDimsMember     需要校验的成员
     * @param dimensionScopeNumber  需要校验的维度
     * @param start                 范围开始成员
     * @param end                   范围结束成员
     * @param mtype
     * @return 验证结果
     */
    boolean checkContainByScope(String currentDimsMember, Long dimensionScopeNumber, String start, String end, int mtype);

    /**
     * 根据业务模型查询实体视图下的成员
     *
     * @param bussinessModelId 业务模型
     * @return 实体视图下的成员
     */
    List<Member> getEntityViewMembersByBusModel(Long bussinessModelId);

    /**
     * 日志输出当前缓存信息
     */
    void logModelVersion();

    /**
     * 给有层级属性的维度成员分配视图id
     *
     * @param modelId
     * @param member
     * @return
     */
    Long getAnalyzeMemberViewId(Long modelId, Member member);


    /**
     * memberNumber为视图维度下的成员，返回默认视图id
     *
     * @param memberNumber
     * @return
     */
    Long getDefaultViewIdOnDim(String memberNumber);

    /**
     * 根据维度获取对应年月视图中的成员,且所有成员已经进行排序
     *
     * @param dimensionNumber  维度编码
     * @param yearPeriodNumber 年月
     * @param modelId          模型id
     * @param isFlat           是否需要加入层级成员
     */
    List<Member> getLevelMembers(String dimensionNumber, String yearPeriodNumber, Long modelId, boolean isFlat);

    /**
     * 根据维度获取对应层级视图中的成员,且所有成员已经进行排序
     *
     * @param dimensionNumber 维度编码
     * @param level           层级
     * @param modelId         模型id
     * @param isFlat          是否需要加入层级成员
     */
    List<Member> getLevelMembers(String dimensionNumber, Integer level, Long modelId, boolean isFlat);


    /**
     * 获取指定成员的偏移量
     * @param dimensionLongNumber 维度编号
     * @param modelId             模型id
     * @param memberNumber
     * @param step             偏移量
     * @param targetTimeYear   目标年份
     */
    Member getMemberOffsetByYearOffset(String dimensionLongNumber, Long modelId, String memberNumber, int step, String targetTimeYear);

    /**
     * bp模型使用，相当于  Account_EO K1,K2,K3,K4   key:K2 val:[A,B,C]
     *
     * @return
     */
    Map<String, Set<String>> getBpMemberSetMap();


    /**
     * bp模型使用，相当于  年  yearView v1  key:2021   val:[1,3,6]
     *
     * @return
     */
    Map<String, String> getBpMemberYearMap();

    /**
     * 获取成员在层级筛选范围内的位置
     *
     * @param levelFilterMembers
     * @param dimensionLongNumber 维度编号
     * @param memberNumber
     * @param modelId             模型id
     * @param isFlat              是否获取扁平视图成员
     * @return
     */
    int getMemberIndex(List<Member> levelFilterMembers, String dimensionLongNumber, String memberNumber, Long modelId, boolean isFlat);
}
