-- Tables that the SQL of 001_eb uses (H2). Report cell remarks and attachments, keyed by the
-- members of the cell (AttachmentHelper).
CREATE TABLE IF NOT EXISTS t_eb_reportattachment (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    ftype VARCHAR(10),
    fmemberskey VARCHAR(2000),
    fremark VARCHAR(2000),
    fattachmentcount INT DEFAULT 0,
    fmodifytime TIMESTAMP
);
-- Report schemes and their batches (the status of the scheme of a batch).
CREATE TABLE IF NOT EXISTS t_eb_rptscheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fname VARCHAR(255),
    fstatus VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS t_eb_schemeassign (
    fid BIGINT NOT NULL PRIMARY KEY,
    fschemeid BIGINT
);
-- Datasets of a model and report templates (the template of a report, its dataset; written by the
-- ERP receive, read for rule binding and template variables).
CREATE TABLE IF NOT EXISTS t_eb_dataset (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(50),
    fdescription VARCHAR(255),
    fcatalog BIGINT,
    fmodel BIGINT,
    fcreator BIGINT,
    fcreatedate TIMESTAMP,
    fmodifier BIGINT,
    fmodifydate TIMESTAMP,
    fbizmodname VARCHAR(255),
    fbizmodelid BIGINT,
    fsyncstatus VARCHAR(50),
    fsyncdate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_eb_template (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(100),
    ftemplatecatalogid BIGINT,
    fusage VARCHAR(30),
    fmodifierid BIGINT,
    fcreateorgid BIGINT,
    fmodifytime TIMESTAMP,
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodelid BIGINT,
    fgroup BIGINT,
    ftemplatetype VARCHAR(30),
    fsequence BIGINT,
    feffectivedate TIMESTAMP,
    fdata CLOB,
    fdataunit VARCHAR(2),
    fvarbaseforeb VARCHAR(150),
    frptgroup BIGINT,
    fspreadserial CLOB,
    frulegroup CLOB,
    ftemplatestatus VARCHAR(2),
    ftempversion VARCHAR(20),
    fdatasetid BIGINT,
    fisrelation CHAR(1) DEFAULT '0',
    fdimrelationid BIGINT,
    fdimmemdefaultdisplaytype BIGINT,
    fisreadonly CHAR(1) DEFAULT '0',
    ffloatcalculate CHAR(1) DEFAULT '0',
    fsyncstatus VARCHAR(50),
    fsyncdate TIMESTAMP,
    fsyncmainnumber VARCHAR(50),
    frunexaminewhenopen CHAR(1) DEFAULT '0',
    frunrulewhenopen CHAR(1) DEFAULT '0',
    frptreadonly CHAR(1) DEFAULT '0',
    fsynccalcrule CHAR(1) DEFAULT '0',
    fversion VARCHAR(50),
    fvirtualmodeswitch CHAR(1) DEFAULT '0',
    ftemplatestylenumber VARCHAR(100)
);
-- Member quotes: a member (or variable, ftype) of a model and the objects that quote it (entry,
-- fquoteid = the quote; fsourcetype/fsourceid = the quoting object, e.g. a template).
CREATE TABLE IF NOT EXISTS t_eb_memberquote (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fmemberid BIGINT,
    ftype VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS t_eb_memberquoteentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fquoteid BIGINT,
    fsourcetype VARCHAR(50),
    fsourceid BIGINT
);
