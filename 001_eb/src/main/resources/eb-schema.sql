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
