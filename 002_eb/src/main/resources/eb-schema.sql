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
