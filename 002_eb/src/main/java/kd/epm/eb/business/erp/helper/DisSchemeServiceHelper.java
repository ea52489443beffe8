/*
 * Builds a DisSchemeContext for one distribution scheme. It loads the scheme bean and then reads
 * the scheme detail rows, but only when the scheme's model has master strategy beans. It sorts
 * those rows into selected template ids, template catalog ids, and a map from dimension to view to
 * member ids. Finally it records a copy of the template ids under "eb_template" in the last-parse
 * parameters.
 */
package kd.epm.eb.business.erp.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McStrategyBean;
import kd.epm.epbs.business.erp.service.ErpMcStrategyHelper;
import kd.epm.epbs.business.erp.service.McDisSchemeDetailService;
import kd.epm.epbs.business.erp.service.McSchemeService;

public class DisSchemeServiceHelper {
    public static DisSchemeContext getDisSchemeContext(Long schemeId) {
        DisSchemeContext disSchemeContext = new DisSchemeContext();
        disSchemeContext.setSchemeBean(McSchemeService.getInstance().queryOne(schemeId));

        McDisSchemeDetailService instance = McDisSchemeDetailService.getInstance();

        // When the model has no master beans, no details are read, and all three selections stay
        // null rather than empty.
        Map<String, McStrategyBean> beans =ErpMcStrategyHelper.getMasterBeans(disSchemeContext.getSchemeBean().getModelId());
        if (beans!=null&&!beans.isEmpty()){
            List<McDisSchemeDetailBean>details=  instance.queryList(schemeId,-1);
            if (details!=null){
                for (McDisSchemeDetailBean detail:details){
                    if ("eb_templateentity".equals(detail.getEntityNumber()))
                    {
                        if (disSchemeContext.getSelectedTemplateIds()==null){
                            disSchemeContext.setSelectedTemplateIds(new HashSet<>(16));
                        }
                        disSchemeContext.getSelectedTemplateIds().add(detail.getBizId());
                    }else if ("eb_templatecatalog".equals(detail.getEntityNumber())){
                        if (disSchemeContext.getSelectedTemplateCataLogIds()==null){
                            disSchemeContext.setSelectedTemplateCataLogIds(new HashSet<>(16));
                        }
                        disSchemeContext.getSelectedTemplateCataLogIds().add(detail.getBizId());
                    }else if (detail.getStrategyNum().equals("eb_member")){
                        if (disSchemeContext.getSelectedMemberIds()==null){
                            disSchemeContext.setSelectedMemberIds(new HashMap<>(16));
                        }
                        // 配置格式为 "视图ID!维度编码"，无分隔符时仅为视图ID
                        int index=detail.getConfig().indexOf("!");
                        String dimNumber=null;
                        Long viewId=null;
                        // The index must be greater than 0, so a config that starts with "!" falls
                        // to the else branch. For "1001!Entity" the index is 4, which gives
                        // dimension "Entity" and view 1001. A plain "1001" uses the row's entity
                        // number as the dimension.
                        if (index>0){
                            dimNumber=detail.getConfig().substring(index+1);
                            viewId=IDUtils.toLong(detail.getConfig().substring(0,index));
                        }else {
                            dimNumber=detail.getEntityNumber();
                            viewId=IDUtils.toLong(detail.getConfig());
                        }

                        // Both map levels are created on demand, so a dimension and view pair is
                        // registered even when no id is added below.
                        List<Long> ids=disSchemeContext.getSelectedMemberIds().computeIfAbsent(dimNumber,
                                k->new HashMap<>(16)).computeIfAbsent(viewId,k-> new ArrayList<>(16));
                        // A zero bizId, or a row whose entity is epm_dimension, leaves this list
                        // empty but still present in the map.
                        if (detail.getBizId()!=0&&!"epm_dimension".equals(detail.getEntityNumber())){
                            ids.add(detail.getBizId());
                        }

                    }
                }
            }
        }

        //历史数据结构构建
        disSchemeContext.getLastParseParam().put("eb_template", disSchemeContext.getSelectedTemplateIds() == null ? new HashSet<>(1) : new HashSet<>(disSchemeContext.getSelectedTemplateIds()));

        // The "eb_template" entry holds a new set, so later changes to the selected template ids
        // do not change it. When no templates were selected it holds an empty set.
        return disSchemeContext;
    }

}
