/*
 * Save-operation plug-in for data sets. It has the framework load each entry row's id, dseq and
 * number. Before the transaction commits, it creates or updates an OLAP cube for every saved data
 * set that has an id. One config from getBgMDConfig is shared by all data sets in the batch. A
 * model cache helper is reused while consecutive data sets share a model. After the transaction, a
 * dataset check runs on the first saved entity only.
 */
package kd.epm.eb.cube.dataset;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;

public class DataSetSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // The framework loads every key added to this list in place, so these entry-row properties
        // are loaded together with the data entities.
        List<String> fields = e.getFieldKeys();
        fields.add("entryentity.id");
        fields.add("entryentity.dseq");
        fields.add("entryentity.number");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] datasets = e.getDataEntities();

        // A null array skips cube work entirely; an empty array simply runs the loop zero times.
        if ( datasets != null){

            IModelCacheHelper modelCacheHelper = null;

            // Fetched once for the whole batch, so setDelOlapMember(true) set for one data set
            // stays set on this object for the data sets after it.
            ShrekConfig config = ShrekConfigServiceHelper.getBgMDConfig();

            for (DynamicObject _dataset : datasets) {

                // The model reference must be loaded, since getDynamicObject("model") is
                // dereferenced here without a null check.
                Long modelId = _dataset.getDynamicObject("model").getLong("id");
                // 模型变化时重新获取模型缓存
                if (null == modelCacheHelper || !modelCacheHelper.getModelobj().getId().equals(modelId)){
                    modelCacheHelper = ModelCacheContext.getOrCreate(modelId, true);
                }

                Model model = Model.of(_dataset.getDynamicObject("model"));
                Dataset dataset = Dataset.of(_dataset);
                // Only data sets with an id, as judged by IDUtils.isNotNull, reach the cube calls;
                // others are skipped silently.
                if (IDUtils.isNotNull(dataset.getId())) {
                    // An existing cube is updated with OLAP member deletion enabled, and a missing
                    // one is created, both with the same cached model helper.
                    if ( ShrekOlapServiceHelper.existCube(model,dataset)){
                        config.setDelOlapMember(true);
                        ShrekOlapServiceHelper.updateCube(model, dataset, modelCacheHelper, config);
                    }else{
                        ShrekOlapServiceHelper.createCube(model,dataset,modelCacheHelper, config);
                    }
                }

            }
        }
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Only the first entity is checked, so in a batch save the other data sets get no dataset
        // check here.
        if ( e.getDataEntities() != null && e.getDataEntities().length > 0){

            CubeUtils utils = CubeUtils.get();


            DynamicObject datasetObj = e.getDataEntities()[0];

            DynamicObject modelObj = datasetObj.getDynamicObject("model");
            // The model reference must be loaded on the entity, since modelObj is dereferenced
            // without a null check.
            long datasetId = datasetObj.getLong("id");
            long modelId = modelObj.getLong("id");

            // 检查数据集
            utils.checkDataset(modelId,datasetId);

        }

    }

}
