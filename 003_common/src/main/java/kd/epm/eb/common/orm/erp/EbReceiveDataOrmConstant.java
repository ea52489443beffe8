/*
 * Lists the entity name and property keys that EbReceiveData.setProperty reads from a
 * DynamicObject. Where a column constant exists, the key is its name without the leading f.
 * Because EbReceiveData implements this interface together with the Db one, no name here may
 * repeat a Db constant, or unqualified references stop compiling.
 */
package kd.epm.eb.common.orm.erp;

public interface EbReceiveDataOrmConstant {
	String eb_receive_data = "eb_receive_data";
	String id = "id";
	String creater = "creater";
	String modifier = "modifier";
	String modifytime = "modifytime";
	String createtime = "createtime";
	String tips = "tips";
	String origindimensionnid = "origindimensionnid";
	String origindatanumber = "origindatanumber";
	String originviewid = "originviewid";
	String origindataname = "origindataname";
	String entitynumber = "entitynumber";
	String originbizid = "originbizid";
	String originpropid = "originpropid";
	String originext = "originext";
	String originparentid = "originparentid";
	String originseq = "originseq";
	String model = "model";
	String bizmodel = "bizmodel";
	String mappingrelation = "mappingrelation";
	String scheme = "scheme";
	String batchid = "batchid";
	String targetbiznumber = "targetbiznumber";
	String targetbizname = "targetbizname";
	String status = "status";
	String originleaf = "originleaf";
	String tenant = "tenant";
	String todoid = "todoid";
}
