-- Test rows, loaded at each application start in the tests (spring.sql.init.data-locations).
DELETE FROM tb_tsc_node;
DELETE FROM tb_tsc_node_add;
DELETE FROM tb_tsc_node_status;
DELETE FROM tb_tsc_alarm_config;
DELETE FROM tb_tsc_alarm_hs;
DELETE FROM tb_tsc_kafka_trans_hs;
DELETE FROM tb_tsc_comm_tps_hs;
DELETE FROM tb_tsc_process;

INSERT INTO tb_tsc_node (node_id, ip_addr, use_yn, cvim_yn, node_yn, test_yn) VALUES
    (1001, '10.0.0.1', 'Y', 'Y', 'Y', 'Y'),
    (1002, '10.0.0.2', 'Y', 'Y', 'N', 'N'),
    (1003, '10.0.0.3', 'Y', 'Y', 'Y', 'N'),
    (1004, '10.0.0.5', 'Y', 'Y', 'Y', 'N'),
    (1005, '10.0.0.6', 'Y', 'Y', 'Y', 'N'),
    (3001, '10.0.0.4', 'Y', 'Y', 'Y', 'N');

-- add-on node 3002 is not in tb_tsc_node: it gets a placeholder node
INSERT INTO tb_tsc_node_add (origin_node_id, node_id, origin_dir_code, add_node_order, add_dir_code) VALUES
    (3001, 3002, 10, 1, '30');

INSERT INTO tb_tsc_alarm_config (alarm_code, `desc`, `value`, use_yn) VALUES
    ('COMM_01', 'unregistered node', 0, 'Y'),
    ('COMM_02', 'reader idle', 5, 'Y'),
    ('KAFKA_01', 'kafka send failed', 0, 'Y'),
    ('KAFKA_02', 'kafka slow (us)', 10000000, 'Y');

INSERT INTO tb_tsc_process (process_id, process_state) VALUES ('tsi-comm-server-0', 9);
