-- Tables that the SQL of 004_cube uses (H2): what a model delete clears.
-- Member quotes of a model, by model number.
CREATE TABLE IF NOT EXISTS t_eb_member_quote (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelnumber VARCHAR(100)
);
-- Examine results and the checks that refer to them.
CREATE TABLE IF NOT EXISTS t_eb_examineresult (
    fid BIGINT NOT NULL PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS t_eb_examinecheck (
    fid BIGINT NOT NULL PRIMARY KEY,
    fresultid BIGINT
);
-- Custom properties of a model and their values.
CREATE TABLE IF NOT EXISTS t_eb_customproperty (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fdimensionid BIGINT
);
CREATE TABLE IF NOT EXISTS t_eb_custompropertyvalue (
    fid BIGINT NOT NULL PRIMARY KEY,
    fpropertyid BIGINT
);
