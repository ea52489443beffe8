-- Tables that the SQL of 006_olap uses (H2): view members of a dimension view, their
-- multi-language names, and the rule execution log main rows.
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
    fshowself CHAR(1) DEFAULT '1'
);
CREATE TABLE IF NOT EXISTS t_eb_viewmember_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20),
    fname VARCHAR(255),
    fsimplename VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_eb_rule_instance (
    fid BIGINT NOT NULL PRIMARY KEY,
    fretrynumber INT DEFAULT 0,
    fretrystatus VARCHAR(20)
);
-- Member trees of each dimension kind (SysDimensionEnum.getMemberTreetable), read by MemberValidator
-- for the largest sequence under each parent.
CREATE TABLE IF NOT EXISTS t_eb_StructOfEnt (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_StructOfAccount (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_StructOfAuditTrial (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_StructOfCurrency (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_StructOfFY (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_StructOfPeriod (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_StructOfProcess (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_StructOfScene (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_StructOfVersion (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_structofbperiod (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_structofchangetype (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_structofdatetype (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_structofdefined (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_structoficentity (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT
);
CREATE TABLE IF NOT EXISTS t_eb_structofmetric (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fparentid BIGINT,
    fnumber VARCHAR(255),
    fseq INT
);
