-- The table copy module's tables: entity x is table t_x, field y is column fy.
CREATE TABLE IF NOT EXISTS t_dbc_database (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(100) NOT NULL,
	fname VARCHAR(200),
	fdblink BIGINT
);
CREATE TABLE IF NOT EXISTS t_dbc_table_schema (
	fid BIGINT PRIMARY KEY,
	ftable_name VARCHAR(200) NOT NULL
);
CREATE TABLE IF NOT EXISTS t_dbc_table_copy (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(100) NOT NULL,
	fname VARCHAR(200),
	fenable VARCHAR(1) DEFAULT '1' NOT NULL,
	ftrigger_type VARCHAR(20),
	fschedule VARCHAR(100),
	finterval VARCHAR(20),
	fvalidated_time TIMESTAMP,
	fexpired_time TIMESTAMP,
	fsrc_db BIGINT,
	ftar_db BIGINT,
	fbatch_size INT DEFAULT 1000 NOT NULL,
	fretry_count INT,
	fretry_interval VARCHAR(100),
	fauto_create_table VARCHAR(1) DEFAULT '0',
	ftrigged_time TIMESTAMP,
	ftrigged_count INT DEFAULT 0 NOT NULL
);
CREATE TABLE IF NOT EXISTS t_dbc_tc_items (
	fid BIGINT NOT NULL,
	fentryid BIGINT PRIMARY KEY,
	fseq INT,
	fschema BIGINT,
	ffilter VARCHAR(4000),
	fdefine_condition VARCHAR(2000),
	flink VARCHAR(10)
);
CREATE TABLE IF NOT EXISTS t_dbc_table_copy_log (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(200),
	fstate VARCHAR(20),
	fhost VARCHAR(200),
	fsuccess_count INT,
	ffailed_count INT,
	fomitted_count INT,
	ftotal_bytes_count BIGINT,
	ftable_count INT,
	fcreator BIGINT,
	fstart_time TIMESTAMP,
	fend_time TIMESTAMP,
	fmodifytime TIMESTAMP,
	fmodifierid BIGINT,
	fsrc_db BIGINT,
	ftar_db BIGINT,
	ftable_copy BIGINT,
	fbatch_size INT,
	fretry_count INT,
	fretry_interval VARCHAR(100),
	fexe_count INT,
	fauto_create_table VARCHAR(1),
	ftotal_elapsed_time DECIMAL(19, 1),
	fremark VARCHAR(500),
	fremark_tag VARCHAR(100000)
);
CREATE TABLE IF NOT EXISTS t_dbc_tc_log_items (
	fid BIGINT NOT NULL,
	fentryid BIGINT PRIMARY KEY,
	fseq INT,
	ftable_name VARCHAR(200),
	ffilter VARCHAR(4000),
	fdefine_condition VARCHAR(2000),
	flink VARCHAR(10),
	fstate VARCHAR(20),
	frow_count BIGINT,
	fcomplete_count BIGINT,
	fbytes_count BIGINT,
	fexe_count INT,
	ftable_start_time TIMESTAMP,
	ftable_end_time TIMESTAMP,
	felapsed_time DECIMAL(19, 1),
	ftable_remark VARCHAR(500),
	ftable_remark_tag VARCHAR(100000)
);
