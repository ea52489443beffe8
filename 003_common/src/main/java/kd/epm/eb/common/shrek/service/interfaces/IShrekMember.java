package kd.epm.eb.common.shrek.service.interfaces;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

import org.jetbrains.annotations.NotNull;

/**
 * 成员相关
 */
public interface IShrekMember extends IShrekVerify {

    /**
     * 创建成员
     * @param conn
     * @param modelCacheHelper
     * @param cubeName
     * @param dimensionNumber
     * @param datasetId
     * @param adds
     * @param config
     */
    void createMember(OlapConnection conn, Model modelCacheHelper, String cubeName, String dimensionNumber, Long datasetId, List<Member> adds, ShrekConfig config);

    /**
     * 更新成员
     * @param conn
     * @param cubeNumber
     * @param dimensionNumber
     * @param updates
     * @param config
     * @return
     */
    boolean updateMembers(OlapConnection conn, String cubeNumber, String dimensionNumber, List<Member> updates, ShrekConfig config);

    /**
     * 删除成员
     * @param conn
     * @param cubeNumber
     * @param dimensionNumber
     * @param dropMemberNumbers
     * @param modelCacheHelper
     * @return
     */
    boolean dropMembers(OlapConnection conn, String cubeNumber, String dimensionNumber, Collection<String> dropMemberNumbers, IModelCacheHelper modelCacheHelper);

    /**
     * 删除成员
     * @param conn
     * @param modelCacheHelper
     * @param cubeNumber
     * @param dimensionNumber
     * @param datasetId
     * @param deletes 要删除的成员
     * @param dropArgs 所有需要删除的成员
     * @return
     */
    boolean dropMembers(OlapConnection conn, IModelCacheHelper modelCacheHelper, String cubeNumber, String dimensionNumber, Long datasetId, Map<String, Member> deletes, Collection<String> dropArgs);

    /**
     * 获取所有维度成员
     * @param conn
     * @param cubeNumber
     * @param dimensionNumber
     * @param onlyLeaf 仅叶子节点
     * @return
     */
    Set<String> getAllMembers(OlapConnection conn, String cubeNumber, String dimensionNumber, boolean onlyLeaf);

    /**
     * 验证成员是否有数据
     * @param conn
     * @param cubeNumber
     * @param memberNumbers
     * @return
     */
    boolean existData(OlapConnection conn, String cubeNumber, Set<String> memberNumbers);

    /**
     * 验证成员是否有数据
     * @param modelCacheHelper
     * @param datasets
     * @param dimensionNumber
     * @param memberNumbers
     * @return
     */
    boolean existData(Model modelCacheHelper, List<Dataset> datasets, String dimensionNumber, Set<String> memberNumbers);

    /**
     * Returns the subset of memberNumbers that hold data in the given dataset for the dimension;
     * the dataset argument is a single Dataset despite the plural name.
     */
    Set<String> getExistDataMember(Model modelCacheHelper, Dataset datasets, String dimensionNumber, Set<String> memberNumbers);

    /**
     * Same question as getExistDataMember, but the model, dataset and dimension are declared
     * non-null, so callers must resolve them before calling.
     */
    Set<String> getExistDataMemberByDetail(@NotNull Model modelCacheHelper, @NotNull Dataset datasets, @NotNull String dimensionNumber, Set<String> memberNumbers);

    /**
     * 获取成员有值/无值的集合
     * @param modelCacheHelper 体系
     * @param datasets 数据集
     * @param dimensionNumber 维度
     * @param memberNumbers 成员
     * @param notNull 是否查询有值的成员集合 true-有值 false-无值
     * @return
     */
    Set<String> getExistDataMemberByNotNull(Model modelCacheHelper, Dataset datasets, String dimensionNumber, Set<String> memberNumbers, boolean notNull);


    /**
     * Variant of alterMember that works from the model and every dataset instead of a cube on an
     * open OLAP connection.
     */
    Set<String> alterMember(Model modelCacheHelper, List<Dataset> allDatasets, String dimensionNumber, Set<String> memberNumbers);

    /**
     * 获取替换的成员
     * @param conn
     * @param cubeName
     * @param dimensionNumber
     * @param memberNumbers
     * @return
     */
    Set<String> alterMember(OlapConnection conn, String cubeName, String dimensionNumber, Set<String> memberNumbers);
    /**
     * 验证修改维度因素
     *
     * @param modelCache           模型缓存
     * @param datasets             数据集
     * @param dimensionNumber      维度编码
     * @param memberNumbers        成员编码集合
     * @param onlyIncludeMeaningMember 是否只校验含义维度成员
     * @param config               配置
     * @return {@code Map<String, Set<String>>} String:校验类型；Set<String>：需要修改/删除的成员；
     */
    Map<String, Set<String>> verifyMemberFactors(@NotNull IModelCacheHelper modelCache,
                                                 @NotNull List<Dataset> datasets, @NotNull String dimensionNumber,
                                                 Set<String> memberNumbers, boolean onlyIncludeMeaningMember,
                                                 @NotNull ShrekConfig config);

}
