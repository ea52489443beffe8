-- Tables that the SQL of 002_eb uses (H2). Budget control: operation log and its detail.
CREATE TABLE IF NOT EXISTS t_eb_bgcontroloperlog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitynumber VARCHAR(100),
    fbillid VARCHAR(100),
    fbillnumber VARCHAR(100),
    fcreatedate TIMESTAMP,
    foperation VARCHAR(100),
    fparams VARCHAR(2000),
    fisshow CHAR(1) DEFAULT '1',
    fhaslogs CHAR(1) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS t_eb_bgcontrollogdetail (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatedate TIMESTAMP,
    flogs BLOB
);
-- Warning targets (entry rows of a warning scheme, fid = target) and the dimension members each
-- entry names; read by the member quote check (WarnningTargetQuoteCheckImpl).
CREATE TABLE IF NOT EXISTS t_eb_warnningtarget (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_warnningtargetentity (
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fentryid BIGINT,
    fdimension BIGINT,
    fmember BIGINT
);

-- RPA integration: formula schemes (RpaFormulaSchemeDao clears the default flag of the other schemes).
CREATE TABLE IF NOT EXISTS t_eb_rpa_formula_scheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    frpainteid BIGINT,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fisdefault CHAR(1) DEFAULT '0'
);
-- Data integration: the log of each scheme in a run (EbIntegrationLog, read by IntegrationLogHelper).
CREATE TABLE IF NOT EXISTS t_eb_integration_log (
    fid BIGINT NOT NULL PRIMARY KEY,
    factionid BIGINT,
    fintegration BIGINT,
    fstatus CHAR(1)
);
-- Budget control records: which record tables a bill wrote to, and the records of main-data
-- models (the records of other models go to t_eb_cr<business model id>, made when the model's
-- control dimensions are set).
CREATE TABLE IF NOT EXISTS t_eb_bgcontrolindex (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitynumber VARCHAR(80) DEFAULT ' ' NOT NULL,
    fbizid VARCHAR(80) DEFAULT ' ' NOT NULL,
    ftable VARCHAR(80) DEFAULT ' ' NOT NULL
);
CREATE TABLE IF NOT EXISTS t_eb_bgcontrolrecord (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0 NOT NULL,
    fentitynumber VARCHAR(80) DEFAULT ' ' NOT NULL,
    fbizid VARCHAR(80) DEFAULT ' ' NOT NULL,
    fbiznumber VARCHAR(80) DEFAULT ' ' NOT NULL,
    foperation VARCHAR(80) DEFAULT ' ' NOT NULL,
    freqorgunitid BIGINT DEFAULT 0 NOT NULL,
    forgunitid BIGINT DEFAULT 0 NOT NULL,
    freqaccountid BIGINT DEFAULT 0 NOT NULL,
    faccountid BIGINT DEFAULT 0 NOT NULL,
    fyearid BIGINT DEFAULT 0 NOT NULL,
    fperiodid BIGINT DEFAULT 0 NOT NULL,
    fbgperiodid BIGINT DEFAULT 0 NOT NULL,
    fcurrencyid BIGINT DEFAULT 0 NOT NULL,
    fversionid BIGINT DEFAULT 0 NOT NULL,
    fatid BIGINT DEFAULT 0 NOT NULL,
    fctid BIGINT DEFAULT 0 NOT NULL,
    fdtid BIGINT DEFAULT 0 NOT NULL,
    fmetricid BIGINT DEFAULT 0 NOT NULL,
    ficid BIGINT DEFAULT 0 NOT NULL,
    fscenarioid BIGINT DEFAULT 0 NOT NULL,
    fprocessid BIGINT DEFAULT 0 NOT NULL,
    fuserdefinedid1 BIGINT DEFAULT 0 NOT NULL,
    fuserdefinedid2 BIGINT DEFAULT 0 NOT NULL,
    fuserdefinedid3 BIGINT DEFAULT 0 NOT NULL,
    fuserdefinedid4 BIGINT DEFAULT 0 NOT NULL,
    fuserdefinedid5 BIGINT DEFAULT 0 NOT NULL,
    fuserdefinedid6 BIGINT DEFAULT 0 NOT NULL,
    fuserdefinedid7 BIGINT DEFAULT 0 NOT NULL,
    fuserdefinedid8 BIGINT DEFAULT 0 NOT NULL,
    famount DECIMAL(19,6) DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fruleid BIGINT DEFAULT 0 NOT NULL,
    frefbizid VARCHAR(80) DEFAULT ' ' NOT NULL,
    fentryid VARCHAR(80) DEFAULT ' ' NOT NULL,
    foccperiodid BIGINT DEFAULT 0 NOT NULL,
    focctype VARCHAR(10) DEFAULT ' ' NOT NULL,
    fbgmemberjson VARCHAR(4000),
    fisdel CHAR(1) DEFAULT '0' NOT NULL,
    frequestid VARCHAR(80) DEFAULT ' ' NOT NULL,
    fstatus VARCHAR(10) DEFAULT ' ' NOT NULL,
    fwriteofftype VARCHAR(10) DEFAULT ' ' NOT NULL,
    frefentryid VARCHAR(80) DEFAULT ' ' NOT NULL,
    fserialtextjson VARCHAR(4000)
);
-- Approval bills: the reject opinions on reports (a bill sent a report back; frejectstatus '1'
-- once the report was modified, fdiscard '1' when the opinion no longer counts, fmustmodify '1'
-- when the report must be modified before the bill is submitted again).
CREATE TABLE IF NOT EXISTS t_eb_approverejectopinion (
    fid BIGINT NOT NULL PRIMARY KEY,
    fprocessid BIGINT,
    fapprovebillid BIGINT,
    frejectstatus CHAR(1) DEFAULT '0',
    fopinion VARCHAR(2000),
    frejecttime TIMESTAMP,
    fdiscard CHAR(1) DEFAULT '0',
    fiscurinstance CHAR(1) DEFAULT '1',
    fmustmodify CHAR(1) DEFAULT '0'
);
-- Task flow event log (its status is set by SQL, BizFlowEventUtil).
CREATE TABLE IF NOT EXISTS t_eb_taskfloweventlog (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftaskflow BIGINT,
    fstatus VARCHAR(20),
    feventkey VARCHAR(100),
    feventinfo VARCHAR(200),
    feventinfo_tag CLOB,
    fmodifier BIGINT,
    fmodifydate TIMESTAMP
);
-- Task packages, sub-tasks and the executors of task processes, as the workbench's task query
-- reads them (task processes are declared in 003_common).
CREATE TABLE IF NOT EXISTS t_eb_tasklist (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fyearid BIGINT,
    fversionid BIGINT,
    fdatetypeid BIGINT,
    forgview BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_task (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftasklistid BIGINT,
    fisclosed CHAR(1) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS t_eb_taskproces_executors (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fbasedataid BIGINT
);
-- ERP receive: mapping of received (origin) objects to the target model's objects.
CREATE TABLE IF NOT EXISTS t_eb_erp_mappingrelation (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodel BIGINT,
    fbizmodel BIGINT,
    fentitynumber VARCHAR(100),
    ftargetbizid BIGINT,
    ftargetbiznumber VARCHAR(255),
    foriginbizid BIGINT,
    foriginbiznumber VARCHAR(255),
    fcreater BIGINT,
    fcreatetime TIMESTAMP,
    fmodifier BIGINT,
    fmodifytime TIMESTAMP
);
-- ERP receive: language rows of the member tables that the receive writes (their base tables are
-- declared in 003_common).
CREATE TABLE IF NOT EXISTS t_eb_structofaccount_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fdescription VARCHAR(2000),
    fname VARCHAR(255),
    fsimplename VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_structofaudittrial_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fdescription VARCHAR(2000),
    fname VARCHAR(255),
    fsimplename VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_structofbperiod_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fanothername VARCHAR(255),
    fdescription VARCHAR(2000),
    fname VARCHAR(255),
    fsimplename VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_structofchangetype_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fdescription VARCHAR(2000),
    fname VARCHAR(255),
    fsimplename VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_structofcurrency_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fdescription VARCHAR(2000),
    fname VARCHAR(255),
    fsimplename VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_structofdatetype_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fdescription VARCHAR(2000),
    fname VARCHAR(255),
    fsimplename VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_structofdefined_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fdescription VARCHAR(2000),
    fname VARCHAR(255),
    fsimplename VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_structofent_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fdescription VARCHAR(2000),
    fname VARCHAR(255),
    fsimplename VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_structofversion_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fdescription VARCHAR(2000),
    fname VARCHAR(255),
    fsimplename VARCHAR(255)
);

-- ERP receive: language rows of the internal company and metric members.
CREATE TABLE IF NOT EXISTS t_eb_structoficentity_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fdescription VARCHAR(2000),
    fname VARCHAR(255),
    fsimplename VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_structofmetric_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fdescription VARCHAR(2000),
    fname VARCHAR(255),
    fsimplename VARCHAR(255)
);
-- Business rules: the rule header (EbBizruleset), its formula members (EbBizruleformulaacc), the
-- functions of its formula (EbRulefunction) and the templates a rule is bound to.
CREATE TABLE IF NOT EXISTS t_eb_bizruleset (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodel BIGINT,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    faccountid BIGINT,
    fusescope CLOB,
    fformulastring CLOB,
    fstatus CHAR(1) DEFAULT '1',
    fcreater BIGINT,
    fmodifier BIGINT,
    fcreatedate TIMESTAMP,
    fmodifydate TIMESTAMP,
    fformulashow CLOB,
    fmetricid BIGINT,
    fexecuterange VARCHAR(50),
    fmdxleft CLOB,
    fmdxright CLOB,
    fperiodoffset VARCHAR(2000),
    fapplicationscenario BIGINT,
    fbroadflag CHAR(1),
    fbroadcase BIGINT,
    fdatasetid BIGINT,
    fruletype VARCHAR(10) DEFAULT '0',
    foptimize CHAR(1),
    fsuccessors CLOB,
    foffsetsuccessors CLOB,
    fgroupid BIGINT,
    fbizctrlrangeid BIGINT,
    findex VARCHAR(50),
    fleftmemberid BIGINT,
    fmaindimensionid BIGINT,
    fbizmodels VARCHAR(2000),
    fdescription VARCHAR(2000),
    fgroupnum VARCHAR(50),
    fformulastringforparse CLOB,
    fsyncstatus VARCHAR(10),
    fsyncdate TIMESTAMP,
    ftype BIGINT,
    fassociatedid BIGINT,
    fversion BIGINT,
    frulebatch BIGINT,
    fifhasnotparam CHAR(1),
    fruleview CLOB,
    fnotleafstoredim CLOB,
    fdefinedconfig CLOB
);
CREATE TABLE IF NOT EXISTS t_eb_bizruleformulaacc (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fruleid BIGINT,
    fmemberkey VARCHAR(50),
    faccountid BIGINT,
    fdimenstionjsonfix CLOB,
    fdimenstionjsonvar CLOB,
    fisleft CHAR(1),
    fmemberid BIGINT,
    faggtype BIGINT,
    fperiodshift CHAR(1)
);
CREATE TABLE IF NOT EXISTS t_eb_rulefunction (
    fid BIGINT NOT NULL PRIMARY KEY,
    fruleid BIGINT,
    ffunctiontype VARCHAR(50),
    ffunctionkey VARCHAR(255),
    ffunctionshowstr CLOB,
    ffunctioninfostr CLOB
);
CREATE TABLE IF NOT EXISTS t_eb_leafbizruletempdis (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbizrule BIGINT,
    ftemplate BIGINT,
    ftasklist BIGINT
);
-- Templates bound to tasks (entry of the task) and to report schemes (the batches of a scheme are
-- declared in 001_eb): read when template scopes are worked out for rule binding.
CREATE TABLE IF NOT EXISTS t_eb_taskreftemplate (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    ftemplateid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_templateorg (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fschemeid BIGINT,
    ftemplateid BIGINT
);
-- ERP receive: tables that only the receive of datasets, views, dimension properties, examine
-- rules, rule variables and templates writes.
CREATE TABLE IF NOT EXISTS t_eb_dataset_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fdescription VARCHAR(2000),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_datasetcatalog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fdescription VARCHAR(2000),
    fmodelid BIGINT,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR(255),
    fnumber VARCHAR(255),
    fparentid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_datasetcatalog_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fdescription VARCHAR(2000),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_dimensionview_group_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_dimensionview_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fdescription VARCHAR(2000),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_dimpropertyentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fdimensionid BIGINT,
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_dimpropertysetting (
    fid BIGINT NOT NULL PRIMARY KEY,
    farearange CLOB,
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fenable CHAR(1) DEFAULT '1',
    fmodelid BIGINT,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR(255),
    fnumber VARCHAR(255),
    fstatus VARCHAR(255),
    ftemplateid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_dimpropertysetting_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_dimpropertysubentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    faddmustinput CHAR(1) DEFAULT '0',
    fcustompropertyid BIGINT,
    fdetailid BIGINT,
    fdseq INT,
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_examine (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcheckinfluence VARCHAR(255),
    fcreatedate TIMESTAMP,
    fcreateorg BIGINT,
    fcreater BIGINT,
    fdimsetinfo CLOB,
    fexplain CLOB,
    ffailoverval VARCHAR(255),
    ffailoverway VARCHAR(255),
    fformula CLOB,
    fformulaextend CLOB,
    fgroup BIGINT,
    fisconntemp CHAR(1) DEFAULT '0',
    fmaindimension VARCHAR(255),
    fmodelid BIGINT,
    fmodifier BIGINT,
    fmodifydate TIMESTAMP,
    fname VARCHAR(255),
    fnumber VARCHAR(255),
    frangediminfo CLOB,
    fremarkcolor VARCHAR(255),
    fstatus VARCHAR(255),
    fsyncdate TIMESTAMP,
    fsyncmainnumber VARCHAR(255),
    fsyncstatus VARCHAR(255),
    ftempletetype VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_examine_dimgrop (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fbasedataid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_examine_dimset (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fbasedataid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_examine_memberscope (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fdimname VARCHAR(255),
    fdimnumber VARCHAR(255),
    fmemberscope CLOB,
    fscopemodifier BIGINT,
    fscopemodifytime TIMESTAMP,
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_examine_relation (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fbasedataid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_examine_temp (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fbasedataid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_examinecategory (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbusinessmodel BIGINT,
    fcode VARCHAR(255),
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fisleaf CHAR(1) DEFAULT '1',
    flevel INT,
    fmodelid BIGINT,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR(255),
    fparentid BIGINT,
    frangediminfo CLOB,
    fseq INT,
    fsyncdate TIMESTAMP,
    fsyncstatus VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_examinecategory_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_exportinfo (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatetime TIMESTAMP,
    fspreadserial CLOB,
    ftemplate BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_mobreportconfig (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmobconfig CLOB,
    fnumber VARCHAR(255),
    ftemplate BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_rulevariable (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    ftype VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_rulevariableentity (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fdimension BIGINT,
    fseq INT,
    fvariable BIGINT,
    fvariablejsontext CLOB,
    fvariablenumber VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_setexclusive (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdimension BIGINT,
    fmodel BIGINT,
    ftemplate BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_template_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_templatecatalog_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    ffullname VARCHAR(255),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_templatepart (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fdseq INT,
    fenable CHAR(1) DEFAULT '1',
    fmodelid BIGINT,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fname VARCHAR(255),
    fnumber VARCHAR(255),
    fparttype VARCHAR(255),
    fstatus VARCHAR(255),
    ftemplate BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_templatepart_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_templaterelation (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fbasedataid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_templatestyle_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_weavedescentity (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatedate TIMESTAMP,
    fcreater BIGINT,
    fdesc CLOB,
    fmodifier BIGINT,
    fmodifydate TIMESTAMP,
    ftemplateid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_weavedescentity_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fdesc CLOB
);
-- ERP receive: template catalogs and template styles.
CREATE TABLE IF NOT EXISTS t_eb_templatecatalog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    ffullname VARCHAR(2000),
    fstatus VARCHAR(50),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fenable CHAR(1) DEFAULT '1',
    flongnumber VARCHAR(2000),
    flevel INT,
    fisleaf CHAR(1) DEFAULT '1',
    fparentid BIGINT,
    fmodelid BIGINT,
    fmodelorg BIGINT,
    fmasterid BIGINT,
    fsequence BIGINT,
    fsyncstatus VARCHAR(50),
    fsyncdate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_templatestyle (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(255),
    fmodel BIGINT,
    fcreaterfield BIGINT,
    fmodifierfield BIGINT,
    fcreatedatefield TIMESTAMP,
    fmodifydatefield TIMESTAMP,
    frowjson CLOB,
    fcoljson CLOB,
    fceljson CLOB,
    fattrjson CLOB,
    ftitjson CLOB
);
-- ERP receive: the received rows of a batch (EbReceiveData) and the mapping each one got.
CREATE TABLE IF NOT EXISTS t_eb_receive_data (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreater BIGINT,
    fcreatetime TIMESTAMP,
    fmodifier BIGINT,
    fmodifytime TIMESTAMP,
    ftips VARCHAR(2000),
    forigindimensionnid BIGINT,
    forigindatanumber VARCHAR(255),
    foriginviewid BIGINT,
    forigindataname VARCHAR(255),
    fentitynumber VARCHAR(100),
    foriginbizid BIGINT,
    foriginpropid BIGINT,
    foriginext CLOB,
    foriginparentid BIGINT,
    foriginseq BIGINT,
    fmodel BIGINT,
    fbizmodel BIGINT,
    fmappingrelation BIGINT,
    fscheme BIGINT,
    fbatchid BIGINT,
    ftargetbiznumber VARCHAR(255),
    ftargetbizname VARCHAR(255),
    fstatus VARCHAR(50),
    ftenant VARCHAR(100),
    ftodoid BIGINT
);
-- ERP receive: data types' application scenarios (entry of the data type member, fid = member).
CREATE TABLE IF NOT EXISTS t_eb_applicationscenario (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_scenarioentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    fappscenarioid BIGINT
);
-- ERP receive: custom property names, dimension relation schemes (entries per dimension, their views)
-- and their records, dimension variables and period variables.
CREATE TABLE IF NOT EXISTS t_eb_customproperty_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_dimensionrelation (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    faffectrange VARCHAR(2000),
    fmodelid BIGINT,
    fenable CHAR(1) DEFAULT '1',
    fversion BIGINT,
    fdseq INT,
    fupdate CHAR(1) DEFAULT '0',
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_dimensionrelation_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_dimensionrelation_e (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    fdimension BIGINT,
    fdimview BIGINT,
    fdimproperty BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_dimensionrelation_v (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fentryid BIGINT,
    fbasedataid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_dimmemberrelation (
    fid BIGINT NOT NULL PRIMARY KEY,
    fstatus CHAR(1) DEFAULT '1',
    fmodel BIGINT,
    fdseq INT,
    frelationid BIGINT,
    fstartperiod BIGINT,
    fendperiod BIGINT,
    fcreator BIGINT,
    fcreatetime TIMESTAMP,
    fmodifier BIGINT,
    fmodifytime TIMESTAMP,
    fdimension1 BIGINT,
    fdimension1range VARCHAR(50),
    fdimension1view BIGINT,
    fdimension2 BIGINT,
    fdimension2range VARCHAR(50),
    fdimension2view BIGINT,
    fdimension3 BIGINT,
    fdimension3range VARCHAR(50),
    fdimension3view BIGINT,
    fdimension4 BIGINT,
    fdimension4range VARCHAR(50),
    fdimension4view BIGINT,
    fdimension5 BIGINT,
    fdimension5range VARCHAR(50),
    fdimension5view BIGINT,
    fdimension6 BIGINT,
    fdimension6range VARCHAR(50),
    fdimension6view BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_dimensionvariable (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(255),
    fname VARCHAR(255),
    fdimensionid BIGINT,
    fmodelid BIGINT,
    fdseq INT,
    fbillstatus VARCHAR(50),
    fcreater BIGINT,
    fcreatedate TIMESTAMP,
    fmodifier BIGINT,
    fmodifydate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_dimensionvariable_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_periodvariable (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(50),
    fdimensionid BIGINT,
    fgrouptype VARCHAR(50),
    fbasevariable BIGINT,
    fperiodtype VARCHAR(50),
    foffsettype VARCHAR(50),
    foffset INT,
    fdefineperiod VARCHAR(255),
    fdescription VARCHAR(255),
    fparentid BIGINT,
    fmodelid BIGINT,
    fcreater BIGINT,
    fcreatetime TIMESTAMP,
    fmodifier BIGINT,
    fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_periodvariable_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255),
    fdescription VARCHAR(2000)
);
-- Business rules: rules bound to apply templates, rule batches and their scopes, the execution
-- details and error log that the clean-up deletes.
CREATE TABLE IF NOT EXISTS t_eb_applytemplaterule (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftemplate BIGINT,
    fbizrule BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_rulebatch (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodel BIGINT,
    fbizctrlrange BIGINT,
    fnumber VARCHAR(255),
    fdataset BIGINT,
    fruletemplate CLOB,
    fruleview CLOB
);
CREATE TABLE IF NOT EXISTS t_eb_rulebatchrelation (
    fid BIGINT NOT NULL PRIMARY KEY,
    frulebatch BIGINT,
    fscope CLOB
);
CREATE TABLE IF NOT EXISTS t_eb_rule_instance_detail (
    fid BIGINT NOT NULL PRIMARY KEY,
    flogid BIGINT,
    frule BIGINT,
    fpushstatus VARCHAR(20),
    fcreatetime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_rule_error_log (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatetime TIMESTAMP
);
-- Apply templates (upgrade backs them up into t_eb_applytemplate_bak, same columns), approve type
-- relations, template users, adjust bills (upgrade check).
CREATE TABLE IF NOT EXISTS t_eb_applytemplate (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_applytemplate_bak (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_approvalrelation (
    fid BIGINT NOT NULL PRIMARY KEY,
    fvalidstatus CHAR(1) DEFAULT '1'
);
CREATE TABLE IF NOT EXISTS t_eb_templateuser (
    fid BIGINT NOT NULL PRIMARY KEY,
    fusertype VARCHAR(20),
    fuserid BIGINT,
    ftemplateid BIGINT,
    ftemplatetype VARCHAR(50),
    fapplytemplateid BIGINT,
    fviewgroupid BIGINT,
    fviewid BIGINT,
    fentityid BIGINT,
    fentitytype VARCHAR(100),
    fentity_range VARCHAR(10),
    fisexclude CHAR(1),
    fversion VARCHAR(20),
    fmodelid BIGINT,
    fsign_key VARCHAR(255),
    fcreator BIGINT,
    fcreatetime TIMESTAMP,
    fmodifier BIGINT,
    fmodifydate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_adjustbill (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodel BIGINT,
    fbillstatus VARCHAR(50)
);
-- Language upgrade (LanguageUpgradeService): objects whose name it fills from their language rows, and
-- the language rows that no other SQL declares.
CREATE TABLE IF NOT EXISTS t_eb_dim_membermap (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR(255),
    fsrcmodel BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_ebtemplatecatalog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR(255),
    fmodelid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_ebtemplate (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR(255),
    fmodelid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_offsetrulecatalog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR(255),
    fmodelid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_offsetrule (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR(255),
    fmodelid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_sharedimension (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR(255),
    fmodelid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_analysiscanvas_cate (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_analysiscanvas_cmp (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR(255),
    fdesc VARCHAR(2000),
    fmodelid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_model_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_structoffy_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_structofperiod_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_structofprocess_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_structofscene_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_dim_membermap_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_ebtemplatecatalog_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_ebtemplate_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_offsetrulecatalog_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_offsetrule_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_sharedimension_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_analysiscanvas_cate_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_rptscheme_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_analysiscanvas_cmp_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255),
    fdesc VARCHAR(2000)
);
