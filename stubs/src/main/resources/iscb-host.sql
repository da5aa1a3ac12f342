-- Stand-in for the host platform's tables: database links and job instances.
CREATE TABLE IF NOT EXISTS t_isc_database_link (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(100),
	furl VARCHAR(1000) NOT NULL,
	fuser VARCHAR(200),
	fpassword VARCHAR(200),
	fdb_type VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS t_isc_job_inst (
	fid BIGINT PRIMARY KEY,
	fjob_owner BIGINT NOT NULL,
	ftitle VARCHAR(500),
	ffactory VARCHAR(500) NOT NULL,
	fparam VARCHAR(4000),
	fstate VARCHAR(20) NOT NULL,
	fschedule_time TIMESTAMP NOT NULL,
	fcreator BIGINT
);
