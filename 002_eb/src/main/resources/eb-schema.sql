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
