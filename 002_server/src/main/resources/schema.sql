-- TSI CVIM communication server schema (MariaDB)

-- 교차로(노드) 정보
CREATE TABLE IF NOT EXISTS tb_tsc_node (
    node_id     BIGINT       NOT NULL PRIMARY KEY,
    ip_addr     VARCHAR(40)  NOT NULL DEFAULT '0.0.0.0',
    use_yn      CHAR(1)      NOT NULL DEFAULT 'Y',
    cvim_yn     CHAR(1)      NOT NULL DEFAULT 'Y',
    node_yn     CHAR(1)      NOT NULL DEFAULT 'Y',
    test_yn     CHAR(1)      NOT NULL DEFAULT 'N'
);

-- 교차로 추가 노드 (origin 노드 신호를 추가 노드로 전달), 행 하나가 추가 노드 상세 하나
CREATE TABLE IF NOT EXISTS tb_tsc_node_add (
    origin_node_id  BIGINT       NOT NULL,
    node_id         BIGINT       NOT NULL,
    origin_dir_code INT          NOT NULL,
    add_node_order  INT          NOT NULL,
    add_dir_code    VARCHAR(100) NOT NULL,
    PRIMARY KEY (origin_node_id, origin_dir_code, add_node_order)
);

-- 교차로 통신 상태 (status: 0 해제, 1 연결, 2 서버 종료)
CREATE TABLE IF NOT EXISTS tb_tsc_node_status (
    node_id     BIGINT       NOT NULL PRIMARY KEY,
    server_id   INT          NOT NULL DEFAULT 0,
    status      INT          NOT NULL DEFAULT 0,
    ip_addr     VARCHAR(40)  NULL,
    event_dt    DATETIME     NULL
);

-- 장애 기준 정보
CREATE TABLE IF NOT EXISTS tb_tsc_alarm_config (
    alarm_code  VARCHAR(20)  NOT NULL PRIMARY KEY,
    `desc`      VARCHAR(200) NULL,
    `value`     INT          NOT NULL DEFAULT 0,
    use_yn      CHAR(1)      NOT NULL DEFAULT 'N'
);

-- 장애 이력
CREATE TABLE IF NOT EXISTS tb_tsc_alarm_hs (
    event_dt     DATETIME     NOT NULL,
    alarm_code   VARCHAR(20)  NOT NULL,
    alarm_target VARCHAR(100) NULL,
    alarm_value  VARCHAR(200) NULL
);

-- 카프카 전송 이력 (status: 1 정상, 0 실패, 시간 단위 us)
CREATE TABLE IF NOT EXISTS tb_tsc_kafka_trans_hs (
    event_dt    DATETIME     NOT NULL,
    host_name   VARCHAR(100) NULL,
    status      INT          NOT NULL,
    send_tm     BIGINT       NOT NULL,
    recv_tm     BIGINT       NOT NULL
);

-- 통신 처리량 이력 (id: 서버 아이디)
CREATE TABLE IF NOT EXISTS tb_tsc_comm_tps_hs (
    event_dt    DATETIME     NOT NULL,
    host_name   VARCHAR(100) NULL,
    id          INT          NOT NULL,
    sessions    INT          NOT NULL,
    trans       BIGINT       NOT NULL,
    bytes       BIGINT       NOT NULL
);

-- 프로세스 상태 (process_state: 0 구동, 1 실행중, 2 종료)
CREATE TABLE IF NOT EXISTS tb_tsc_process (
    process_id    VARCHAR(50)  NOT NULL PRIMARY KEY,
    process_state INT          NOT NULL DEFAULT 0,
    start_dt      DATETIME     NULL,
    run_dt        DATETIME     NULL,
    stop_dt       DATETIME     NULL
);
