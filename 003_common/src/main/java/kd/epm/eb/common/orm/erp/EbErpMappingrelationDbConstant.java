/*
 * Lists the physical table and column names of the mapping relation table as string constants;
 * EbErpMappingrelation implements this interface so its column annotations can use these names
 * unqualified.
 */
package kd.epm.eb.common.orm.erp;

public interface EbErpMappingrelationDbConstant {
	String t_eb_erp_mappingrelation = "t_eb_erp_mappingrelation";	
	String fid = "fid";
	String foriginbiznumber = "foriginbiznumber";
	String ftargetbiznumber = "ftargetbiznumber";
	String fentitynumber = "fentitynumber";
	String fcreater = "fcreater";
	String fcreatetime = "fcreatetime";
	String fmodifier = "fmodifier";
	String fmodifytime = "fmodifytime";
	String fmodel = "fmodel";
	String fbizmodel = "fbizmodel";
	String foriginbizid = "foriginbizid";
	String ftargetbizid = "ftargetbizid";
}
