-- Stand-in for the host platform (kd.bos databases): the host's tables that the project's SQL reads.
-- Run once per route on first use (every route gets every table).

-- distributed transactions (route "sys")
CREATE TABLE IF NOT EXISTS t_cbs_dtx_tx_scenes (
    fid BIGINT PRIMARY KEY,
    fcode VARCHAR(100),
    fname VARCHAR(200),
    fremark VARCHAR(500)
);
-- branch scenes of a transaction scene: fid is the transaction scene, fentryid the branch scene
CREATE TABLE IF NOT EXISTS t_cbs_dtx_branch_scenes (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fcode VARCHAR(100),
    fname VARCHAR(200),
    fremark VARCHAR(500)
);
-- fstatus 7: failed
CREATE TABLE IF NOT EXISTS t_cbs_dtx_transaction (
    fid BIGINT PRIMARY KEY,
    fxid VARCHAR(100),
    fscenes_tx_id BIGINT,
    fstatus INT,
    fcreate_time TIMESTAMP
);
-- fbusiness_id: billType#billId
CREATE TABLE IF NOT EXISTS t_cbs_dtx_business (
    fxid VARCHAR(100),
    fbusiness_id VARCHAR(200)
);
CREATE TABLE IF NOT EXISTS t_cbs_dtx_branch (
    fbranch_id VARCHAR(100) PRIMARY KEY,
    fscenes_branch_id BIGINT
);
-- fresult: 1 succeeded, 0 running, else failed
CREATE TABLE IF NOT EXISTS t_cbs_dtx_logs (
    fid BIGINT PRIMARY KEY,
    fxid VARCHAR(100),
    fbranch_id VARCHAR(100),
    faction_type INT,
    fresult INT,
    fremark VARCHAR(2000),
    fcreate_time TIMESTAMP,
    fupdate_time TIMESTAMP
);

-- event center job records (route "workflow"); fprocessinstanceid is the evt_event id
CREATE TABLE IF NOT EXISTS t_evt_hijobrecord (
    fid BIGINT PRIMARY KEY,
    fentitynumber VARCHAR(100),
    fbusinesskey VARCHAR(200),
    fprocessinstanceid BIGINT,
    fstate VARCHAR(50),
    fcreatedate TIMESTAMP,
    fendtime TIMESTAMP
);
