-- Tables that the SQL of 006_olap uses (H2): the multi-language names of view members and the
-- rule execution log main rows (view members and the member tables are declared in 003_common).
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
    fretrystatus VARCHAR(20),
    fcreatetime TIMESTAMP
);
