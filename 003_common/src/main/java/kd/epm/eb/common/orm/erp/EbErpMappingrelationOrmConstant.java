/*
 * Lists the entity name and the property keys that EbErpMappingrelation.setProperty reads. Each
 * key is its Db column name without the leading f, and no name here may repeat one in the Db
 * interface.
 */
package kd.epm.eb.common.orm.erp;

public interface EbErpMappingrelationOrmConstant {
	String eb_erp_mappingrelation = "eb_erp_mappingrelation";
	String id = "id";
	String originbiznumber = "originbiznumber";
	String targetbiznumber = "targetbiznumber";
	String entitynumber = "entitynumber";
	String creater = "creater";
	String createtime = "createtime";
	String modifier = "modifier";
	String modifytime = "modifytime";
	String model = "model";
	String bizmodel = "bizmodel";
	String originbizid = "originbizid";
	String targetbizid = "targetbizid";
}
