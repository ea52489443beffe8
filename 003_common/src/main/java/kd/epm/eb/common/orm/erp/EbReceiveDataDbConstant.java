/*
 * Lists the physical table and column names of the received-data table as string constants.
 * EbReceiveData implements this interface, so its column annotations refer to these names
 * unqualified. The order of the constants differs from the field order in EbReceiveData and
 * carries no meaning, since each one is matched by name.
 */
package kd.epm.eb.common.orm.erp;

public interface EbReceiveDataDbConstant {
	String t_eb_receive_data = "t_eb_receive_data";	
	String fid = "fid";
	String fcreater = "fcreater";
	String fmodifier = "fmodifier";
	String fmodifytime = "fmodifytime";
	String fcreatetime = "fcreatetime";
	String ftips = "ftips";
	String forigindimensionnid = "forigindimensionnid";
	String forigindatanumber = "forigindatanumber";
	String foriginviewid = "foriginviewid";
	String forigindataname = "forigindataname";
	String fentitynumber = "fentitynumber";
	String foriginbizid = "foriginbizid";
	String foriginpropid = "foriginpropid";
	String foriginext = "foriginext";
	String foriginparentid = "foriginparentid";
	String foriginseq = "foriginseq";
	String fmodel = "fmodel";
	String fbizmodel = "fbizmodel";
	String fmappingrelation = "fmappingrelation";
	String fscheme = "fscheme";
	String fbatchid = "fbatchid";
	String ftargetbiznumber = "ftargetbiznumber";
	String ftargetbizname = "ftargetbizname";
	String fstatus = "fstatus";
	String ftenant = "ftenant";
	String ftodoid = "ftodoid";
}
