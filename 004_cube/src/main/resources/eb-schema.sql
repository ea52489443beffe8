-- Tables that the SQL of 004_cube uses (H2): what a model delete clears (the custom properties it
-- clears are declared in 003_common).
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
