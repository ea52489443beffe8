-- Tables that the SQL of 003_common uses (H2).
-- Member permission records: main record per user and dimension combination, its rows
-- (detail), their backups, and the operation log.
CREATE TABLE IF NOT EXISTS t_eb_membpermrecord (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimshortnums VARCHAR(255),
    fuid BIGINT,
    fbizctrlrangeid BIGINT DEFAULT 0,
    fpermgroup VARCHAR(10),
    fmodifier BIGINT,
    fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_membpermrecord_back (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimshortnums VARCHAR(255),
    fuid BIGINT,
    fbizctrlrangeid BIGINT DEFAULT 0,
    fpermgroup VARCHAR(10),
    fmodifier BIGINT,
    fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_membpermrecorddetail (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fmemberid BIGINT,
    fpermval INT,
    fseq INT,
    fmembtype CHAR(1),
    fmembseq INT,
    fviewid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_eb_membpermrecorddetail_back (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fmemberid BIGINT,
    fpermval INT,
    fseq INT,
    fmembtype CHAR(1),
    fmembseq INT,
    fviewid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_eb_membpermoplog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fbizctrlrangeid BIGINT,
    fdimshortnums VARCHAR(255),
    fpermtype VARCHAR(20),
    foptype VARCHAR(20),
    ftargetuser BIGINT,
    fopuser BIGINT,
    foptime TIMESTAMP,
    floginfo VARCHAR(2000)
);
-- Report progress: one row per template, organization, period, data type and version.
CREATE TABLE IF NOT EXISTS t_eb_reportprocess (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodel BIGINT,
    fentity BIGINT,
    fversion BIGINT,
    fdatatype BIGINT,
    fperiod BIGINT,
    ftemplate BIGINT,
    fstatus VARCHAR(10),
    fcreater BIGINT,
    fcreatedate TIMESTAMP,
    fmodifier BIGINT,
    fmodifydate TIMESTAMP,
    fsubmitentity BIGINT,
    fsubmitdate TIMESTAMP,
    fsubmituser BIGINT,
    fapprovebill BIGINT DEFAULT 0,
    fupdatestatustime TIMESTAMP
);

-- model structure version (model cache), read and raised by ModelCacheContext and CubeUtils; the
-- language upgrade fills its name
CREATE TABLE IF NOT EXISTS t_eb_model (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fshownumber VARCHAR(100),
    fversion BIGINT DEFAULT 0,
    fname VARCHAR(255)
);

-- parameters by number (models kept in cache, log signs)
CREATE TABLE IF NOT EXISTS t_eb_param (
    fid BIGINT,
    fnumber VARCHAR(100) PRIMARY KEY,
    fvalue VARCHAR(4000)
);

-- member to custom property value links
CREATE TABLE IF NOT EXISTS t_eb_memberpropertyvalue (
    fid BIGINT,
    fentryid BIGINT,
    fseq INT,
    fpropertyvalueid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_updaterecord (
    fkey VARCHAR(200),
    fversion VARCHAR(50),
    fdesc VARCHAR(500),
    fcreatetime TIMESTAMP
);

-- Member trees of each dimension kind (SysDimensionEnum.getMemberTreetable): written by the ERP
-- receive, read for the largest sequence under each parent (MemberValidator), disabled by the member
-- Excel import, filled with names by the language upgrade; a member's custom property values are
-- found through them.
CREATE TABLE IF NOT EXISTS t_eb_StructOfEnt (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT,
    faggoprt VARCHAR(255),
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fcurrencyid BIGINT,
    fdescription VARCHAR(2000),
    fdisable CHAR(1) DEFAULT '0',
    fenable CHAR(1) DEFAULT '1',
    fisexchangerate CHAR(1) DEFAULT '0',
    fisinnerorg CHAR(1) DEFAULT '0',
    fisleaf CHAR(1) DEFAULT '1',
    fisoffsetentry CHAR(1) DEFAULT '0',
    fisouterorg CHAR(1) DEFAULT '0',
    flevel INT,
    flongnumber VARCHAR(2000),
    fmembersource VARCHAR(255),
    fmergernode CHAR(1) DEFAULT '0',
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR(255),
    foffsetsource VARCHAR(255),
    forgcode VARCHAR(255),
    fshowchildren CHAR(1) DEFAULT '1',
    fshownumber VARCHAR(255),
    fsimplename VARCHAR(255),
    fstatus VARCHAR(255),
    fstoragetype VARCHAR(255),
    fdisablerid BIGINT,
    fdisabledate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_StructOfAccount (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT,
    faccounttype VARCHAR(255),
    faggoprt VARCHAR(255),
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fctmemberid VARCHAR(255),
    fctview BIGINT,
    fdataset BIGINT,
    fdatatype VARCHAR(255),
    fdescription VARCHAR(2000),
    fdisable CHAR(1) DEFAULT '0',
    fdrcrdirect VARCHAR(255),
    fenable CHAR(1) DEFAULT '1',
    fisleaf CHAR(1) DEFAULT '1',
    fisrelated CHAR(1) DEFAULT '0',
    flevel INT,
    flongnumber VARCHAR(2000),
    fmembersource VARCHAR(255),
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR(255),
    fpartindex INT,
    frelatedaccount BIGINT,
    fshownumber VARCHAR(255),
    fsimplename VARCHAR(255),
    fstatus VARCHAR(255),
    fstoragetype VARCHAR(255),
    fdisablerid BIGINT,
    fdisabledate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_StructOfAuditTrial (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT,
    faggoprt VARCHAR(255),
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fdescription VARCHAR(2000),
    fdisable CHAR(1) DEFAULT '0',
    fenable CHAR(1) DEFAULT '1',
    fisdatacollect CHAR(1) DEFAULT '0',
    fisleaf CHAR(1) DEFAULT '1',
    flevel INT,
    flongnumber VARCHAR(2000),
    fmembersource VARCHAR(255),
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR(255),
    fshownumber VARCHAR(255),
    fsimplename VARCHAR(255),
    fstatus VARCHAR(255),
    fstoragetype VARCHAR(255),
    fuse VARCHAR(255),
    fdisablerid BIGINT,
    fdisabledate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_StructOfCurrency (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT,
    faggoprt VARCHAR(255),
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fdescription VARCHAR(2000),
    fdisable CHAR(1) DEFAULT '0',
    fenable CHAR(1) DEFAULT '1',
    fisleaf CHAR(1) DEFAULT '1',
    flevel INT,
    flongnumber VARCHAR(2000),
    fmembersource VARCHAR(255),
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR(255),
    fshownumber VARCHAR(255),
    fsimplename VARCHAR(255),
    fstatus VARCHAR(255),
    fstoragetype VARCHAR(255),
    fdisablerid BIGINT,
    fdisabledate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_StructOfFY (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT,
    fname VARCHAR(255),
    flongnumber VARCHAR(2000),
    fisleaf CHAR(1) DEFAULT '1',
    flevel INT,
    fdisable CHAR(1) DEFAULT '0',
    fdisablerid BIGINT,
    fdisabledate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_StructOfPeriod (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT,
    fname VARCHAR(255),
    flongnumber VARCHAR(2000),
    fisleaf CHAR(1) DEFAULT '1',
    flevel INT,
    fdisable CHAR(1) DEFAULT '0',
    fdisablerid BIGINT,
    fdisabledate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_StructOfProcess (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT,
    fname VARCHAR(255),
    flongnumber VARCHAR(2000),
    fisleaf CHAR(1) DEFAULT '1',
    flevel INT,
    fdisable CHAR(1) DEFAULT '0',
    fdisablerid BIGINT,
    fdisabledate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_StructOfScene (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT,
    fname VARCHAR(255),
    flongnumber VARCHAR(2000),
    fisleaf CHAR(1) DEFAULT '1',
    flevel INT,
    fdisable CHAR(1) DEFAULT '0',
    fdisablerid BIGINT,
    fdisabledate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_StructOfVersion (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT,
    faggoprt VARCHAR(255),
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fdescription VARCHAR(2000),
    fdisable CHAR(1) DEFAULT '0',
    fenable CHAR(1) DEFAULT '1',
    fisactual CHAR(1) DEFAULT '0',
    fisleaf CHAR(1) DEFAULT '1',
    flevel INT,
    flongnumber VARCHAR(2000),
    fmembersource VARCHAR(255),
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR(255),
    fshownumber VARCHAR(255),
    fsimplename VARCHAR(255),
    fstatus VARCHAR(255),
    fstoragetype VARCHAR(255),
    ftype VARCHAR(255),
    fdisablerid BIGINT,
    fdisabledate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_structofbperiod (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT,
    faggoprt VARCHAR(255),
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fdescription VARCHAR(2000),
    fdisable CHAR(1) DEFAULT '0',
    fdisabledate TIMESTAMP,
    fdisablerid BIGINT,
    feffdate VARCHAR(50),
    feffday INT,
    feffmonth INT,
    fenable CHAR(1) DEFAULT '1',
    fenddate TIMESTAMP,
    fexpdate VARCHAR(50),
    fexpday INT,
    fexpmonth INT,
    fisleaf CHAR(1) DEFAULT '1',
    flevel INT,
    flongnumber VARCHAR(2000),
    fmembersource VARCHAR(255),
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR(255),
    fshownumber VARCHAR(255),
    fstartdate TIMESTAMP,
    fstatus VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_structofchangetype (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT,
    faggoprt VARCHAR(255),
    fchangeway VARCHAR(255),
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fdatatype VARCHAR(255),
    fdescription VARCHAR(2000),
    fdisable CHAR(1) DEFAULT '0',
    fenable CHAR(1) DEFAULT '1',
    fisleaf CHAR(1) DEFAULT '1',
    fisperioddistribution CHAR(1) DEFAULT '0',
    flevel INT,
    flongnumber VARCHAR(2000),
    fmembersource VARCHAR(255),
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR(255),
    fshowchildren CHAR(1) DEFAULT '1',
    fshownumber VARCHAR(255),
    fsimplename VARCHAR(255),
    fstatus VARCHAR(255),
    fstoragetype VARCHAR(255),
    fviewid BIGINT,
    fdisablerid BIGINT,
    fdisabledate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_structofdatetype (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT,
    faggoprt VARCHAR(255),
    fbizmodel BIGINT,
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fdataversion BIGINT,
    fdateofstart VARCHAR(255),
    fdescription VARCHAR(2000),
    fdisable CHAR(1) DEFAULT '0',
    fedittype VARCHAR(255),
    fenable CHAR(1) DEFAULT '1',
    fisleaf CHAR(1) DEFAULT '1',
    flevel INT,
    flongnumber VARCHAR(2000),
    fmembersource VARCHAR(255),
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR(255),
    fshownumber VARCHAR(255),
    fsimplename VARCHAR(255),
    fstatus VARCHAR(255),
    fstoragetype VARCHAR(255),
    fdisablerid BIGINT,
    fdisabledate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_structofdefined (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT,
    faggoprt VARCHAR(255),
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fdescription VARCHAR(2000),
    fdisable CHAR(1) DEFAULT '0',
    fenable CHAR(1) DEFAULT '1',
    fisleaf CHAR(1) DEFAULT '1',
    flevel INT,
    flongnumber VARCHAR(2000),
    fmembersource VARCHAR(255),
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR(255),
    fshowchildren CHAR(1) DEFAULT '1',
    fshownumber VARCHAR(255),
    fsimplename VARCHAR(255),
    fstatus VARCHAR(255),
    fstoragetype VARCHAR(255),
    fdisablerid BIGINT,
    fdisabledate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_structoficentity (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT,
    faggoprt VARCHAR(255),
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fdescription VARCHAR(2000),
    fdisable CHAR(1) DEFAULT '0',
    fenable CHAR(1) DEFAULT '1',
    fisleaf CHAR(1) DEFAULT '1',
    flevel INT,
    flongnumber VARCHAR(2000),
    fmembersource VARCHAR(255),
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR(255),
    fshowchildren CHAR(1) DEFAULT '1',
    fshownumber VARCHAR(255),
    fsimplename VARCHAR(255),
    fstatus VARCHAR(255),
    fstoragetype VARCHAR(255),
    fdisablerid BIGINT,
    fdisabledate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_structofmetric (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT,
    faggoprt VARCHAR(255),
    fcomparemetric VARCHAR(255),
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fdatatype VARCHAR(255),
    fdecimalnum VARCHAR(255),
    fdescription VARCHAR(2000),
    fdisable CHAR(1) DEFAULT '0',
    fenable CHAR(1) DEFAULT '1',
    fisagg CHAR(1) DEFAULT '0',
    fisleaf CHAR(1) DEFAULT '1',
    flevel INT,
    flongnumber VARCHAR(2000),
    fmembersource VARCHAR(255),
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR(255),
    fshownumber VARCHAR(255),
    fsimplename VARCHAR(255),
    fstatus VARCHAR(255),
    fstoragenodetail VARCHAR(255),
    fstoragetype VARCHAR(255),
    fuse VARCHAR(255),
    fversiontype VARCHAR(255),
    fdisablerid BIGINT,
    fdisabledate TIMESTAMP
);
-- View members of a dimension view.
CREATE TABLE IF NOT EXISTS t_eb_viewmember (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fviewid BIGINT,
    fmemberid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fshownumber VARCHAR(255),
    fname VARCHAR(255),
    fsimplename VARCHAR(255),
    flongnumber VARCHAR(2000),
    flevel INT,
    fdseq INT,
    fisleaf CHAR(1) DEFAULT '1',
    fdisable CHAR(1) DEFAULT '0',
    faggoprt VARCHAR(50),
    fisoffsetentry CHAR(1) DEFAULT '0',
    fmergernode CHAR(1) DEFAULT '0',
    fshowchildren CHAR(1) DEFAULT '1',
    fshowself CHAR(1) DEFAULT '1',
    fenable CHAR(1) DEFAULT '1',
    fisinnerorg CHAR(1) DEFAULT '0',
    fisouterorg CHAR(1) DEFAULT '0',
    fmembersource VARCHAR(255),
    fmodifier BIGINT,
    fmodifydate TIMESTAMP,
    frefview BIGINT,
    fstatus VARCHAR(255)
);
-- Task processes (the workbench's task query and the report progress of approval bills).
CREATE TABLE IF NOT EXISTS t_eb_taskprocess (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftaskid BIGINT,
    forgid BIGINT,
    forgviewid BIGINT,
    ftemplateid BIGINT,
    fmodifydate TIMESTAMP
);
-- Adjust and decompose details (fid = the adjust record eb_decomposeadjust) and their
-- attachments; adjustments made while approving carry the bill and the report.
CREATE TABLE IF NOT EXISTS t_eb_decomposeadjustsub (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    ftype VARCHAR(20),
    fpendingtrial VARCHAR(255),
    fadjusttrial VARCHAR(255),
    ffixtrial VARCHAR(255),
    fdecomposetask BIGINT DEFAULT 0,
    fmodifyoperator BIGINT,
    fmodifytime TIMESTAMP,
    fadjustexplain VARCHAR(2000),
    fnode VARCHAR(100),
    fstatus INT,
    fentityview BIGINT DEFAULT 0,
    fviewjson VARCHAR(4000),
    freportprocess BIGINT DEFAULT 0,
    fsourcemodel BIGINT DEFAULT 0,
    fsourceadjust BIGINT DEFAULT 0,
    fuploadstatus VARCHAR(10),
    fapprovebill BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_eb_adjustsub_attach (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fentryid BIGINT,
    fbasedataid BIGINT
);
-- Dimension member mappings of budget control (BgMemMappingServiceHelper): the mapping of one
-- dimension of a model and its entries, bill member (or value) -> dimension member and budget
-- member; only entries with fentrystatus '1' are used.
CREATE TABLE IF NOT EXISTS t_eb_dimmembermapping (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fmodel BIGINT DEFAULT 0 NOT NULL,
    fbussmodelid BIGINT DEFAULT 0 NOT NULL,
    fdim VARCHAR(100),
    fbusinessbasedata VARCHAR(100),
    fuseassistdata BOOLEAN DEFAULT FALSE,
    fisexitnoleaf BOOLEAN DEFAULT FALSE,
    fbusinessbasedataext VARCHAR(100),
    fcreateorg CHAR(1) DEFAULT '0',
    fforforeign CHAR(1) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS t_eb_membermapping (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fbizmemberid VARCHAR(100),
    fbiznumber VARCHAR(255),
    fbizname VARCHAR(255),
    frange VARCHAR(10),
    fbizmemberiextid VARCHAR(100),
    fbiznumberext VARCHAR(255),
    fbiznameext VARCHAR(255),
    fdimmemberid BIGINT DEFAULT 0,
    fdimmemnumber VARCHAR(255),
    fdimmemname VARCHAR(255),
    fbudimmemberid BIGINT DEFAULT 0,
    fbudimmemnumber VARCHAR(255),
    fbudimmemname VARCHAR(255),
    fmorebussdata VARCHAR(4000),
    fwildcardstatus CHAR(1) DEFAULT '0',
    fcreateorgnumber VARCHAR(100),
    fentrystatus CHAR(1) DEFAULT '1'
);
-- Custom properties of a model (per dimension) and their values; the scheme snapshot of members reads
-- the property values of the model's members through them; a model delete clears them.
CREATE TABLE IF NOT EXISTS t_eb_customproperty (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fsource VARCHAR(50),
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fdseq INT,
    fversion BIGINT,
    fcreaterid BIGINT,
    fcreatedate TIMESTAMP,
    fmodifierid BIGINT,
    fmodifydate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_custompropertyvalue (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fsource VARCHAR(50),
    fpropertyid BIGINT,
    fdseq INT,
    fcreaterid BIGINT,
    fcreatedate TIMESTAMP,
    fmodifierid BIGINT,
    fmodifydate TIMESTAMP
);
-- Dimensions of a model and their names.
CREATE TABLE IF NOT EXISTS t_eb_dimension (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fshortnumber VARCHAR(50),
    fissysdimension CHAR(1) DEFAULT '0',
    fdseq INT,
    fmodelid BIGINT,
    fdescription VARCHAR(2000),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fstatus VARCHAR(50),
    fenable CHAR(1) DEFAULT '1',
    fmembermodel VARCHAR(100),
    fmembertable VARCHAR(100),
    ffieldmapped VARCHAR(100),
    fversion VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS t_eb_dimension_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255),
    fdescription VARCHAR(2000)
);
-- Dimension views, view groups and the view group of each dimension of a business model (entry of
-- the business model, fid = business model), and the dimensions of a dataset (entry, fid = dataset).
CREATE TABLE IF NOT EXISTS t_eb_dimensionview (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fbaseviewid BIGINT,
    fviewgroupid BIGINT,
    fsource VARCHAR(50),
    fusage VARCHAR(50),
    fdseq INT,
    fdescription VARCHAR(2000),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_dimensionview_group (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    ftype VARCHAR(50),
    fsource VARCHAR(50),
    fdefaultview BIGINT,
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_viewentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    fdimensionid BIGINT,
    fviewid BIGINT,
    fviewgroupid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_datasetdim (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    fdatasetdim BIGINT
);
-- Metrics of an account (fid = account member).
CREATE TABLE IF NOT EXISTS t_eb_accountmetric (
    fid BIGINT NOT NULL,
    fmetric BIGINT
);
-- Approval bills and their report entries, read for the report progress.
CREATE TABLE IF NOT EXISTS t_eb_approvebill (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fbillstatus VARCHAR(50),
    fdimperiodnew BIGINT,
    fdimversionnew BIGINT,
    fdimdatatype BIGINT,
    feborgid BIGINT,
    forgviewid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_approvebillentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    ftempid BIGINT
);
-- Budget control: dimension matching rules (rule, its applications, its bill entries fdetailid), the
-- rule groups they are upgraded into, and the bills that allow multi control by default.
CREATE TABLE IF NOT EXISTS t_eb_dimmaterule (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_dimmateruleapp (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fapplication BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_dimmaterulebill (
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fentryid BIGINT,
    fid BIGINT,
    fmodelid BIGINT,
    fbussmodelid BIGINT,
    fnumber VARCHAR(255),
    ftitle VARCHAR(255),
    fbillid BIGINT,
    feffectivetime TIMESTAMP,
    finvalidtime TIMESTAMP,
    fserqfilter CLOB,
    fpriority INT,
    fseq INT,
    fdiscription VARCHAR(2000),
    fmetricfield BIGINT,
    fuserdefineddimid1 BIGINT,
    fuserdefined1fieldid BIGINT,
    fuserdefineddimid2 BIGINT,
    fuserdefined2fieldid BIGINT,
    fuserdefineddimid3 BIGINT,
    fuserdefined3fieldid BIGINT,
    fuserdefineddimid4 BIGINT,
    fuserdefined4fieldid BIGINT,
    fuserdefineddimid5 BIGINT,
    fuserdefined5fieldid BIGINT,
    fuserdefineddimid6 BIGINT,
    fuserdefined6fieldid BIGINT,
    fisonlycontrolsuit CHAR(1) DEFAULT '0',
    fcontroldimension VARCHAR(2000),
    fentrydimsionmapid BIGINT,
    faccountdimsionmapid BIGINT,
    fuserdefined1dimsionmapid BIGINT,
    fuserdefined2dimsionmapid BIGINT,
    fuserdefined3dimsionmapid BIGINT,
    fuserdefined4dimsionmapid BIGINT,
    fuserdefined5dimsionmapid BIGINT,
    fuserdefined6dimsionmapid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_dimmaterulebill_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fdetailid BIGINT,
    flocaleid VARCHAR(20),
    ftitle VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_dimmaterulegroup (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fbill BIGINT,
    fapplication BIGINT,
    fstatus CHAR(1) DEFAULT '0',
    fisonlycheck CHAR(1) DEFAULT '0',
    fgroupname VARCHAR(255),
    fdiscription VARCHAR(2000)
);
CREATE TABLE IF NOT EXISTS t_eb_dimmaterulegroup_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fgroupname VARCHAR(255),
    fdiscription VARCHAR(2000)
);
CREATE TABLE IF NOT EXISTS t_eb_bgconbizregdefault (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbill VARCHAR(100),
    fismulticontrol BOOLEAN DEFAULT FALSE
);
-- Versions of the member permissions of a user per model, business range and dimension group.
CREATE TABLE IF NOT EXISTS t_eb_membpermversion (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuser BIGINT,
    fdimshortnums VARCHAR(255),
    fmodel BIGINT,
    fbizrange BIGINT,
    frefdimgroup VARCHAR(255),
    faddtime BIGINT,
    fversion BIGINT
);
