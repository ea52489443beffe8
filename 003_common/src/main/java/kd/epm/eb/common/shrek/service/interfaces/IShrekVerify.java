/*
 * Validates arguments passed to the shrek service methods and throws KDBizException when a
 * required value is null, blank or zero. The checks are default methods, so any implementing
 * service gets them. verifyElement is a single entry point: it inspects the runtime type of each
 * argument and sends it to the matching check. The other methods can be called directly when the
 * caller knows the type. Some messages are plain English; the model, dataset, member and dimension
 * checks load localized text through ResManager.
 */
package kd.epm.eb.common.shrek.service.interfaces;

import java.util.Collection;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.domain.ShrekCube;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public interface IShrekVerify {

    Log log = LogFactory.getLog(IShrekVerify.class);

    /**
     * A null varargs array is accepted silently, but a null element inside it is rejected. Each
     * supported type goes to its own check, and any other type throws "unsupported element". For
     * example, verifyElement(conn, null) throws on the second element.
     */
    default void verifyElement(Object... elements) {
        if (elements == null) {
            return;
        }

        for (Object element : elements) {
            if (element == null) {
                throw new KDBizException("error shrek service parameter. element is null.");
            } else if (element instanceof ShrekConfig) {
                verify((ShrekConfig) element);
            } else if (element instanceof OlapConnection) {
                verify((OlapConnection) element);
            } else if (element instanceof ShrekCube) {
                verifyShrek((ShrekCube) element);
            } else if (element instanceof Model) {
                verifyModel((Model) element);
            } else if (element instanceof IModelCacheHelper) {
                verifyModel((IModelCacheHelper) element);
            } else if (element instanceof Dataset) {
                verifyDataset((Dataset) element);
            } else if (element instanceof Member) {
                verifyMember((Member) element);
            } else if (element instanceof SelectCommandInfo) {
                verifyQuery((SelectCommandInfo) element);
            } else if (element instanceof Collection) {
                Collection<Object> _elements = (Collection) element;
                if (_elements.isEmpty()) {
                    throw new KDBizException("error shrek service parameter. elements isEmpty.");
                }

                for (Object _element : _elements) {

                    if (_element == null) {
                        throw new KDBizException("error shrek service parameter. elements.element is null.");
                    } else if (_element instanceof Member) {
                        verifyMember((Member) _element);
                    } else if (_element instanceof Dataset) {
                        verifyDataset((Dataset) _element);
                    } else if (_element instanceof Dimension) {
                        verifyDimension((Dimension) _element);
                    }
                }
            } else {
                throw new KDBizException("unsupported element.");
            }
        }

    }

    /**
     * Only a non-null, non-zero id passes. For example, null and 0L both throw, and 5L returns.
     */
    default void verifyDataset(Long datasetId) {

        if (datasetId != null && datasetId != 0L) {
            return;
        }
        throw new KDBizException("error shrek service parameter. dataset is null.");
    }

    /**
     * Unlike verifyMemberList, an empty collection is rejected here as well as a null one.
     */
    default void verifyMembers(Collection<Member> members) {
        if (members == null || members.isEmpty()) {
            throw new KDBizException("error shrek service parameter. members is null.");
        }
        for (Member member : members) {
            verifyMember(member);
        }
    }

    /**
     * An empty list passes; only null or blank member numbers inside the list are rejected.
     */
    default void verifyMemberList(Collection<String> members) {
        if (members == null) {
            throw new KDBizException("error shrek service parameter. members is null.");
        }
        for (String member : members) {
            if (StringUtils.isBlank(member)) {
                throw new KDBizException("error shrek service parameter. member is null.");
            }
        }
    }

    /**
     * A call with no arguments passes, because the empty array has nothing to check.
     */
    default void verifyMembers(String... members) {
        if (members == null) {
            throw new KDBizException("error shrek service parameter. members is null.");
        }
        for (String member : members) {
            if (StringUtils.isBlank(member)) {
                throw new KDBizException("error shrek service parameter. member is null.");
            }
        }
    }

    default void verifyDatasets(Collection<Dataset> datasets) {
        if (datasets == null) {
            throw new KDBizException("error shrek service parameter. datasets is null.");
        }
        for (Dataset dataset : datasets) {
            verifyDataset(dataset);
        }
    }

    default void verifyCube(String cubeNumber) {
        if (StringUtils.isBlank(cubeNumber)) {
            throw new KDBizException("error shrek service parameter. cubeNumber is null.");
        }
    }

    default void verifyDimensions(String... dimensions) {
        if (dimensions == null) {
            throw new KDBizException("error shrek service parameter. dimensions is null.");
        }
        for (String dimension : dimensions) {
            if (StringUtils.isBlank(dimension)) {
                throw new KDBizException("error shrek service parameter. dimensions is null.");
            }
        }
    }


    default void verifyDimensions(Collection<Dimension> dimensions) {
        if (dimensions == null) {
            throw new KDBizException("error shrek service parameter. dimension is null.");
        }
        for (Dimension dimension : dimensions) {
            verifyDimension(dimension);
        }
    }

    /**
     * Only a null number is rejected; an empty or blank number passes this check.
     */
    default void verifyDimension(Dimension dimension) {
        if (dimension == null || dimension.getNumber() == null) {
            throw new KDBizException(ResManager.loadKDString("参数不正确，维度为空，请检查。", "IShrekVerify_4", "epm-eb-common", new Object[0]));
        }
    }

    default void verifyMeasure(String measure) {
        if (StringUtils.isBlank(measure)) {
            throw new KDBizException("error shrek service parameter. measure is null.");
        }
    }

    default void verifyPath(String path) {
        if (path == null) {
            throw new KDBizException("error shrek service parameter. path is null.");
        }
    }

    default void verify(ShrekConfig config) {
        if (config == null) {
            throw new KDBizException("error shrek service parameter. config is null.");
        }
    }

    default void verify(OlapConnection conn) {
        if (conn == null) {
            throw new KDBizException("error shrek service parameter. connection is null.");
        }
    }

    default void verifyShrek(ShrekCube shrek) {
        if (shrek == null) {
            throw new KDBizException("error shrek service parameter. shrek is null.");
        }
    }

    /**
     * A model is valid only when it has a data source id that is neither null nor 0.
     */
    default void verifyModel(Model model) {
        if (model == null || model.getDataSourceId() == null || model.getDataSourceId() == 0L) {
            throw new KDBizException(ResManager.loadKDString("参数不正确，体系或者体系数据源为空，请检查。", "IShrekVerify_0", "epm-eb-common", new Object[0]));
        }
    }

    /**
     * The helper must be able to return its model object; the model's data source is not checked
     * here.
     */
    default void verifyModel(IModelCacheHelper modelCacheHelper) {
        if (modelCacheHelper == null || modelCacheHelper.getModelobj() == null) {
            throw new KDBizException(ResManager.loadKDString("参数不正确，体系缓存为空，请检查。", "IShrekVerify_1", "epm-eb-common", new Object[0]));
        }
    }

    /**
     * Does not throw. Returns true when the query is null or has no dimensions, so callers must
     * act on the result themselves.
     */
    default boolean verifyQuery(SelectCommandInfo query) {

        return query == null || CollectionUtils.isEmpty(query.getDimensions());
    }

    /**
     * A dataset needs a non-zero id and a non-empty number; both are later used to build cube
     * numbers.
     */
    default void verifyDataset(Dataset dataset) {
        if (dataset == null || dataset.getId() == null || dataset.getId() == 0L || kd.epm.eb.common.utils.StringUtils.isEmpty(dataset.getNumber())) {
            throw new KDBizException(ResManager.loadKDString("参数不正确，数据集为空，请检查。", "IShrekVerify_2", "epm-eb-common", new Object[0]));
        }
    }
    default void verifyMember(Member member) {
        if (member == null || org.apache.commons.lang.StringUtils.isEmpty(member.getNumber())) {
            throw new KDBizException(ResManager.loadKDString("参数不正确，维度成员为空，请检查。", "IShrekVerify_3", "epm-eb-common", new Object[0]));
        }
    }



}
