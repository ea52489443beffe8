/*
 * Checks each model entity being saved and records at most one error message per entity. Required
 * fields are checked first. Then come a datasource when the Shrek OLAP service is started, the
 * characters allowed in the code, and whether an epm_model record already has the same shownumber.
 * After that comes a name check delegated to ModelValidatorUtils, and finally whether the selected
 * datasource is online. Errors are attached through the inherited addErrorMessage rather than
 * thrown, so every entity in the batch is still visited.
 */
package kd.epm.eb.cube.model.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.ModelValidatorUtils;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

public class BgmdModelSaveValidator extends AbstractValidator {
	
	
	@Override
	public void validate() {
		 ExtendedDataEntity[] dataEntities= this.getDataEntities();
		 for (ExtendedDataEntity  dataEntity : dataEntities) {
			 DynamicObject entity = dataEntity.getDataEntity();
			 String number =   String.valueOf(entity.get("shownumber"));       
			 String name =     String.valueOf(entity.get("name"));             
			 String startfy =  entity.getString("startfy");          
			 String presetyear= entity.getString("presetyear");      
			 String beginyearofmonth= entity.getString("beginyearofmonth");  
			 String beginperiod=      entity.getString("beginperiod"); 
			  
			 // Each failed check adds one message and moves on to the next entity, so later checks
			 // never run and no further messages are added for it.
			 if (number == null || StringUtils.isEmpty(number.trim())) {
				addErrorMessage(dataEntity,ResManager.loadKDString("编码不能为空。", "BgmdModelSaveValidator_0", "epm-eb-cube", new Object[0]));
				
				continue;
			}
			if (name == null || StringUtils.isEmpty(name.trim())) {
				addErrorMessage(dataEntity,ResManager.loadKDString("名称不能为空。", "BgmdModelSaveValidator_1", "epm-eb-cube", new Object[0]));
				continue;
			}
			if (StringUtils.isEmpty(startfy.trim())) {
				addErrorMessage(dataEntity,ResManager.loadKDString("起始财年不允许为空。", "BgmdModelSaveValidator_2", "epm-eb-cube", new Object[0]));
				continue;
			}
			if (StringUtils.isEmpty(presetyear.trim())) {
				addErrorMessage(dataEntity,ResManager.loadKDString("预置年数不能为空。", "BgmdModelSaveValidator_3", "epm-eb-cube", new Object[0]));
				continue;
			}
			// A missing first month or a missing begin period triggers the same single message
			// about the fiscal year's first month.
			if (StringUtils.isEmpty(beginyearofmonth.trim()) || StringUtils.isEmpty(beginperiod.trim())) {
				addErrorMessage(dataEntity,ResManager.loadKDString("财年的第一月不能为空。", "BgmdModelSaveValidator_4", "epm-eb-cube", new Object[0]));
				continue;
			}
			
			// The datasource is mandatory only while Shrek is started; otherwise a null datasource
			// is not rejected here.
			if(ShrekOlapServiceHelper.isStartShrek()) {
				if( entity.get("datasource")== null)
				{
					addErrorMessage(dataEntity,ResManager.loadKDString("数据源不能为空。", "BgmdModelSaveValidator_5", "epm-eb-cube", new Object[0]));
					continue;
				}
			}
			
			
			
			String regEx = "[A-Za-z0-9_]+";
	        Pattern pattern = Pattern.compile(regEx);
	        Matcher matcher = pattern.matcher(number);
			// matches() needs the whole code to fit the pattern, so "M_01" passes while "M-01" or
			// "M 01" fails.
			if (!matcher.matches()) {
				addErrorMessage(dataEntity,ResManager.loadKDString("编码只能使用数字、字母和下划线。", "BgmdModelSaveValidator_6", "epm-eb-cube", new Object[0]));
				continue;
			}
			
			 QFilter filter = new QFilter("shownumber","=",number);
			 // Any stored epm_model row whose shownumber equals this code rejects the entity.
			 if (QueryServiceHelper.exists("epm_model", new  QFilter[] {filter})) {
				 addErrorMessage(dataEntity,ResManager.loadKDString("存在相同的编码。", "BgmdModelSaveValidator_7", "epm-eb-cube", new Object[0]));
				 continue;
			 }
			 // A non-empty result is the ready-made error text for a name conflict and is reported
			 // as it is.
			 String checkStr = ModelValidatorUtils.existsName(entity);
            if(StringUtils.isNotEmpty(checkStr)) {
               if(dataEntity.getDataEntity() != null) {
                   String modelName = dataEntity.getDataEntity().getString("name");
                   if (org.apache.commons.lang.StringUtils.isNotBlank(modelName)) {
                       // Labels the error row with the model name when that name is not blank.
                       dataEntity.setBillNo(modelName);
                   }
               }
        		 addErrorMessage(dataEntity, checkStr);  
             continue ;
   		   }
				// This is the last check and the only one that contacts the datasource; it runs
				// for every entity reaching this point, whatever the Shrek flag.
				if(OlapServiceHelper.checkIsOnline(entity.getLong("datasource.id")) == false) {
					addErrorMessage(dataEntity,  ResManager.loadKDString("数据源链接不可用。", "BgmdModelSaveValidator_9", "epm-eb-cube", new Object[0]));
					continue ;
				}
			 
		}
		
	}

}
