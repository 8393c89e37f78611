-- Tables of the executor, applied at start (spring.sql.init.mode=always).
-- Tables extended by createTablePartitionJob; each partitioned table keeps a catch-all partition p_max
CREATE TABLE IF NOT EXISTS table_partition (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    table_name VARCHAR(64) NOT NULL,
    file_name VARCHAR(64) NOT NULL,
    last_range_date VARCHAR(32)
);

-- Bank deduction results, partitioned by month of arrival
CREATE TABLE IF NOT EXISTS sc_deduction_result (
    id BIGINT AUTO_INCREMENT,
    list_no VARCHAR(64),
    amt BIGINT,
    charge_back_time DATETIME,
    org_id VARCHAR(32),
    vehicle_plate VARCHAR(32),
    vehicle_plate_color INT,
    is_sync_success INT DEFAULT 0,
    update_time DATETIME,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id, create_time)
) PARTITION BY RANGE COLUMNS(create_time) (PARTITION p_max VALUES LESS THAN (MAXVALUE));


CREATE TABLE IF NOT EXISTS deduction_transaction_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  send_monitor_id BIGINT,
  list_no VARCHAR(64),
  version VARCHAR(20),
  req_file_name VARCHAR(128),
  message_id BIGINT,
  org_id VARCHAR(20),
  pay_org_id VARCHAR(20),
  province_id VARCHAR(64),
  card_id VARCHAR(32),
  obu_id VARCHAR(32),
  vehicle_id VARCHAR(32),
  media_type INT,
  service_type INT,
  trade_type INT,
  fee BIGINT,
  pay_fee BIGINT,
  discount_fee BIGINT,
  trans_time DATETIME,
  enstation_name VARCHAR(64),
  exstation_name VARCHAR(64),
  entime DATETIME,
  extime DATETIME,
  backup1 VARCHAR(128),
  backup2 VARCHAR(128),
  had_create_send_file INT,
  insert_time DATETIME,
  fund_balance BIGINT,
  last_deduction_time DATETIME,
  deduction_status INT,
  KEY idx_dti_list_no (list_no),
  KEY idx_dti_version (version),
  KEY idx_dti_monitor (send_monitor_id)
);

CREATE TABLE IF NOT EXISTS send_pay_org_monitor (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  insert_time DATETIME,
  version VARCHAR(20),
  pay_orgid VARCHAR(20),
  send_file_name VARCHAR(128),
  send_file_path VARCHAR(255),
  send_file_type INT,
  send_status INT,
  is_empty_file INT,
  is_support_refund_online INT,
  KEY idx_spom_type_version (send_file_type, version),
  KEY idx_spom_org (pay_orgid, version)
);

CREATE TABLE IF NOT EXISTS send_cles_monitor (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  insert_time DATETIME,
  orgid VARCHAR(20),
  version VARCHAR(20),
  send_file_name VARCHAR(128),
  send_file_path VARCHAR(255),
  send_file_time DATETIME,
  send_file_type INT,
  send_status INT,
  is_empty_file INT,
  KEY idx_scm_org_version (orgid, version)
);

CREATE TABLE IF NOT EXISTS self_pay_org_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  code VARCHAR(20) NOT NULL,
  name VARCHAR(64),
  is_support_refund_online INT
);

-- Message id counter per key (org code), used by RuleService.generateMessageId
CREATE TABLE IF NOT EXISTS message_id_sequence (
  seq_key VARCHAR(20) PRIMARY KEY,
  last_id BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS pass_transaction_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  send_monitor_id BIGINT,
  list_no VARCHAR(64),
  version VARCHAR(20),
  req_file_name VARCHAR(128),
  messageid BIGINT,
  pay_org_id VARCHAR(20),
  pass_id VARCHAR(64),
  card_id VARCHAR(32),
  obu_id VARCHAR(32),
  vehicle_id VARCHAR(32),
  vehicle_type INT,
  media_type INT,
  service_type INT,
  trade_type INT,
  fee BIGINT,
  pay_fee BIGINT,
  discount_fee BIGINT,
  trans_time DATETIME,
  description VARCHAR(255),
  had_create_send_file INT,
  insert_time DATETIME,
  KEY idx_pti_monitor (send_monitor_id)
);

CREATE TABLE IF NOT EXISTS card_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  face_card_num VARCHAR(32) NOT NULL,
  agency_code VARCHAR(32),
  pay_org_id VARCHAR(20),
  card_type VARCHAR(10),
  vehicle_plate VARCHAR(32),
  vehicle_plate_color VARCHAR(10),
  vehicle_class VARCHAR(10),
  id_type VARCHAR(10),
  id_num VARCHAR(64),
  user_properties VARCHAR(10),
  tel VARCHAR(32),
  state VARCHAR(10),
  sign_channel VARCHAR(32),
  deposit_card_no VARCHAR(64),
  cs_update_version VARCHAR(20),
  had_create_send_file INT,
  insert_time DATETIME,
  last_update_time DATETIME,
  UNIQUE KEY uk_card_info_face (face_card_num)
);

CREATE TABLE IF NOT EXISTS obu_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  serial_number VARCHAR(32) NOT NULL,
  agency_code VARCHAR(32),
  pay_org_id VARCHAR(20),
  obu_type VARCHAR(10),
  vehicle_plate VARCHAR(32),
  vehicle_plate_color VARCHAR(10),
  vehicle_class VARCHAR(10),
  id_type VARCHAR(10),
  id_num VARCHAR(64),
  user_properties VARCHAR(10),
  tel VARCHAR(32),
  state VARCHAR(10),
  sign_channel VARCHAR(32),
  version VARCHAR(20),
  had_create_send_file INT,
  UNIQUE KEY uk_obu_info_serial (serial_number)
);

CREATE TABLE IF NOT EXISTS card_obu_black_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  card_id VARCHAR(32),
  obu_id VARCHAR(32),
  card_black_list_creation_time DATETIME,
  card_black_list_type INT,
  obu_black_list_creation_time DATETIME,
  obu_black_list_type INT,
  obu_sign INT,
  user_type INT,
  status INT,
  version VARCHAR(32),
  send_status INT DEFAULT 0,
  insert_time DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS refund_online_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  send_monitor_id BIGINT,
  transaction_type VARCHAR(10),
  province_type VARCHAR(10),
  unpay_id VARCHAR(64),
  pay_id VARCHAR(64),
  apply_time VARCHAR(32),
  fee INT,
  title VARCHAR(255),
  order_id VARCHAR(64),
  card_id VARCHAR(32),
  obu_id VARCHAR(32),
  plate_num VARCHAR(32),
  plate_color INT,
  vehicle_type INT,
  pay_org_id VARCHAR(20),
  org_id VARCHAR(20),
  message_id BIGINT,
  req_file_name VARCHAR(128),
  version VARCHAR(20),
  had_create_send_file INT,
  insert_time DATETIME,
  KEY idx_roi_monitor (send_monitor_id)
);

CREATE TABLE IF NOT EXISTS refund_sync_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  send_monitor_id BIGINT,
  cardid VARCHAR(32),
  obuid VARCHAR(32),
  fee INT,
  recvtime DATETIME,
  pay_org_id VARCHAR(20),
  org_id VARCHAR(20),
  message_id BIGINT,
  req_file_name VARCHAR(128),
  version VARCHAR(20),
  had_create_send_file INT,
  insert_time DATETIME,
  KEY idx_rsi_monitor (send_monitor_id)
);

CREATE TABLE IF NOT EXISTS refund_online_result_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  send_monitor_id BIGINT,
  unpay_id VARCHAR(64),
  status INT,
  fee INT,
  msg VARCHAR(255),
  refund_pay_way VARCHAR(10),
  bank_name VARCHAR(64),
  pay_orgid VARCHAR(20),
  card_id VARCHAR(32),
  obu_id VARCHAR(32),
  had_create_send_file INT,
  insert_time DATETIME
);

-- ETC exit transactions (TB_EExit detail files from the clearing-center FTP)
CREATE TABLE IF NOT EXISTS e_exit (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  list_no VARCHAR(64),
  batch_no BIGINT,
  eexit_type INT,
  in_lane_type VARCHAR(10),
  inroad_no VARCHAR(32),
  in_station_no VARCHAR(32),
  in_station_name VARCHAR(64),
  in_lane_no VARCHAR(32),
  in_op_time DATETIME,
  lane_type VARCHAR(10),
  road_no VARCHAR(32),
  station_id VARCHAR(32),
  station_name VARCHAR(64),
  lane_no VARCHAR(32),
  veh_type INT,
  veh_plate VARCHAR(32),
  op_time DATETIME,
  clear_target_date VARCHAR(20),
  pay_card_id VARCHAR(32),
  pay_card_type INT,
  card_area_no VARCHAR(20),
  etc_trade_no VARCHAR(32),
  pre_balance BIGINT,
  pay_card_balance BIGINT,
  etc_money BIGINT,
  pd_iscount_toll BIGINT,
  pay_card_discount SMALLINT,
  etc_tac VARCHAR(32),
  trad_type VARCHAR(10),
  etc_term_code VARCHAR(32),
  etc_term_trad_no VARCHAR(32),
  obu_area_no VARCHAR(20),
  obu_id VARCHAR(32),
  org_id VARCHAR(20),
  statis_date VARCHAR(8),
  pay_org_id VARCHAR(20),
  had_create_send_file INT,
  insert_time DATETIME,
  KEY idx_ee_pay_org (pay_org_id, had_create_send_file)
);

-- One row per imported TB_EExitSum summary file
CREATE TABLE IF NOT EXISTS e_exit_sum (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  org_id VARCHAR(20),
  statis_date VARCHAR(8),
  batch_no BIGINT,
  e_exit_cnt BIGINT,
  e_exit_etc_money_sum BIGINT,
  insert_time DATETIME,
  UNIQUE KEY uk_ees_file (org_id, statis_date, batch_no)
);

CREATE TABLE IF NOT EXISTS ping_an_deposit_card (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  deposit_card_no VARCHAR(64),
  vehicle_plate VARCHAR(32),
  vehicle_plate_color INT,
  bind_status INT
);

CREATE TABLE IF NOT EXISTS user_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  user_id VARCHAR(64) NOT NULL,
  user_name VARCHAR(128),
  user_type VARCHAR(10),
  id_type VARCHAR(10),
  id_num VARCHAR(64),
  tel VARCHAR(32),
  version VARCHAR(20),
  UNIQUE KEY uk_user_info_user (user_id)
);

-- Group (big) customers; their cards are card_info rows with the same id_type and id_num
CREATE TABLE IF NOT EXISTS group_customer_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  customer_name VARCHAR(128),
  id_num VARCHAR(64) NOT NULL,
  id_type INT NOT NULL,
  KEY idx_gci_id (id_num, id_type)
);

CREATE TABLE IF NOT EXISTS group_accounts_payable_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  customer_name VARCHAR(128),
  id_num VARCHAR(64),
  id_type INT,
  deposit_card_count INT,
  deposit_card_money BIGINT,
  debit_card_trade_count INT,
  debit_card_trade_money BIGINT,
  static_date DATETIME,
  create_time DATETIME,
  KEY idx_gapi_date (static_date)
);

CREATE TABLE IF NOT EXISTS etc_center_reprot_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  pay_code VARCHAR(20),
  pay_name VARCHAR(64),
  etc_trade_count INT,
  etc_trade_money BIGINT,
  refund_trade_count INT,
  refund_trade_money BIGINT,
  pay_sum_money BIGINT,
  static_date DATETIME,
  create_time DATETIME,
  KEY idx_ecri_date (static_date)
);

CREATE TABLE IF NOT EXISTS customer_etc_sale_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  customer_name VARCHAR(128),
  id_num VARCHAR(64),
  id_type INT,
  in_province_count INT,
  in_province_money BIGINT,
  out_province_count INT,
  out_province_money BIGINT,
  static_date DATETIME,
  KEY idx_cesi_date (static_date)
);

CREATE TABLE IF NOT EXISTS big_customer_detail_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  list_no VARCHAR(64),
  card_id VARCHAR(32),
  obu_id VARCHAR(32),
  service_type INT,
  trans_time DATETIME,
  enstation_name VARCHAR(64),
  exstation_name VARCHAR(64),
  entime DATETIME,
  extime DATETIME,
  fee BIGINT,
  discount_fee BIGINT,
  pay_org_id VARCHAR(20),
  custom_type INT,
  vehicle_plate_color VARCHAR(10),
  vehicle_plate VARCHAR(32),
  id_type VARCHAR(10),
  id_num VARCHAR(64),
  customer_name VARCHAR(128),
  static_date DATETIME,
  KEY idx_bcdi_date (static_date)
);

CREATE TABLE IF NOT EXISTS big_customer_transaction (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  customer_name VARCHAR(128),
  id_num VARCHAR(64),
  id_type VARCHAR(10),
  trade_count INT,
  trade_money BIGINT,
  static_date DATETIME,
  KEY idx_bct_date (static_date)
);

CREATE TABLE IF NOT EXISTS etc_pay_able_report (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  pay_code VARCHAR(20) NOT NULL,
  etc_trade_count INT,
  etc_trade_money BIGINT,
  refund_trade_count INT,
  refund_trade_money BIGINT,
  pay_sum_money BIGINT,
  static_date DATETIME NOT NULL,
  create_time DATETIME,
  UNIQUE KEY uk_epar_code_date (pay_code, static_date)
);

CREATE TABLE IF NOT EXISTS self_wx_sign_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  pay_org_id VARCHAR(20),
  id_type VARCHAR(10),
  id_num VARCHAR(64),
  department VARCHAR(20),
  open_id VARCHAR(64),
  vehicle_plate_color VARCHAR(10),
  vehicle_plate VARCHAR(32),
  sign_channel VARCHAR(32),
  wx_sign_time DATETIME,
  wx_deduct_mode VARCHAR(10),
  wx_user_state VARCHAR(20),
  wx_channel_type VARCHAR(10),
  wx_common_use_flag VARCHAR(10),
  wx_event_create_time DATETIME,
  wx_trade_scene VARCHAR(20),
  sign_status VARCHAR(10),
  update_time DATETIME,
  KEY idx_swsi_org_update (pay_org_id, update_time)
);

CREATE TABLE IF NOT EXISTS self_black_list (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  pay_org_id VARCHAR(20),
  sign_channel_code VARCHAR(32),
  vehicle_plate VARCHAR(32),
  vehicle_plate_color INT,
  operate_time DATETIME,
  type INT,
  card_no VARCHAR(32),
  obu_id VARCHAR(32),
  status INT,
  reason VARCHAR(255),
  KEY idx_sbl_org (pay_org_id)
);

CREATE TABLE IF NOT EXISTS self_transaction_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  pay_org_id VARCHAR(20),
  sign_channel VARCHAR(32),
  vehicle_id VARCHAR(32),
  enstation_name VARCHAR(64),
  exstation_name VARCHAR(64),
  entime DATETIME,
  extime DATETIME,
  fee BIGINT,
  deduction_number INT,
  deduction_status INT,
  deduction_order_no VARCHAR(64),
  deduction_result_desc VARCHAR(255),
  last_deduction_time DATETIME,
  deduction_way VARCHAR(10),
  deduction_fee BIGINT,
  pay_org_service_fee BIGINT,
  allowed_repair INT,
  KEY idx_sti_channel_deduction (sign_channel, last_deduction_time)
);

CREATE TABLE IF NOT EXISTS self_refund_online_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  pay_org_id VARCHAR(20),
  sign_channel VARCHAR(32),
  unpay_id VARCHAR(64),
  pay_id VARCHAR(64),
  vehicle_id VARCHAR(32),
  enstation_name VARCHAR(64),
  exstation_name VARCHAR(64),
  entime DATETIME,
  extime DATETIME,
  deduction_order_no VARCHAR(64),
  deduction_way VARCHAR(10),
  deduction_fee BIGINT,
  refundfee BIGINT,
  apply_status INT,
  reality_refund_amt BIGINT,
  financial_refund_type VARCHAR(10),
  mch_refund_order_no VARCHAR(64),
  refund_result_desc VARCHAR(255),
  refund_time DATETIME,
  KEY idx_sroi_channel_refund (sign_channel, refund_time)
);

-- Statements downloaded per day; type 6 is the WeChat reconciliation, business_key its merchant id
CREATE TABLE IF NOT EXISTS self_clse_download_log (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  version VARCHAR(20),
  type INT,
  business_key VARCHAR(64),
  KEY idx_scdl_version (version, type)
);
