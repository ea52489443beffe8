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

-- model structure version (model cache), read and raised by ModelCacheContext and CubeUtils
CREATE TABLE IF NOT EXISTS t_eb_model (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fshownumber VARCHAR(100),
    fversion BIGINT DEFAULT 0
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
