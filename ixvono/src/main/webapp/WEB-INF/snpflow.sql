CREATE SCHEMA IF NOT EXISTS snpflow;

CREATE TABLE snpflow.USERS (
	id INT AUTO_INCREMENT PRIMARY KEY,
	username VARCHAR(255) NOT NULL UNIQUE,
	password VARCHAR(255),
	admin INT
);

CREATE TABLE snpflow.STUDY (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255),
	identifier VARCHAR(255),
	description VARCHAR(4000),
	active BOOLEAN,
	num_multiple INT
);

CREATE TABLE snpflow.SAMPLE (
	id INT AUTO_INCREMENT PRIMARY KEY,
	sample_id VARCHAR(255) NOT NULL,
	concentration VARCHAR(255),
	quality_value VARCHAR(255),
	is_error BOOLEAN,
	inserted_when DATETIME,
	study_fk INT NOT NULL,
	UNIQUE (study_fk, sample_id),
	FOREIGN KEY (study_fk) REFERENCES snpflow.STUDY (id)
);

CREATE TABLE snpflow.HWE (
	id INT AUTO_INCREMENT PRIMARY KEY,
	chi_square DOUBLE,
	exact DOUBLE,
	homo_observed1 INT,
	homo_observed2 INT,
	hetero_observed INT,
	homo_expected1 DOUBLE,
	homo_expected2 DOUBLE,
	hetero_expected DOUBLE
);

CREATE TABLE snpflow.SNP (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255),
	name_homo1 VARCHAR(255),
	name_homo2 VARCHAR(255),
	name_hetero VARCHAR(255),
	num_multiple INT,
	num_samples INT,
	proc_qc_samples DOUBLE,
	proc_call_rate DOUBLE,
	proc_maf DOUBLE,
	proc_qc DOUBLE,
	num_homo1 INT,
	num_homo2 INT,
	num_hetero INT,
	created_when DATETIME,
	inserted_by VARCHAR(255),
	comment VARCHAR(4000),
	directory VARCHAR(255),
	hwe_fk INT,
	num_disc INT,
	proc_disc_rate DOUBLE,
	sex INT,
	study_fk INT,
	hapmap_lookup VARCHAR(255),
	FOREIGN KEY (hwe_fk) REFERENCES snpflow.HWE (id),
	FOREIGN KEY (study_fk) REFERENCES snpflow.STUDY (id)
);

CREATE TABLE snpflow.DISCORDANCE (
	id INT AUTO_INCREMENT PRIMARY KEY,
	sample_id VARCHAR(255),
	call_name VARCHAR(255),
	well VARCHAR(255),
	file_name VARCHAR(255),
	discordant BOOLEAN,
	snp_fk INT,
	FOREIGN KEY (snp_fk) REFERENCES snpflow.SNP (id)
);

CREATE TABLE snpflow.GENOTYPE (
	id INT AUTO_INCREMENT PRIMARY KEY,
	sample_id VARCHAR(255),
	genotype VARCHAR(255),
	snp_fk INT,
	FOREIGN KEY (snp_fk) REFERENCES snpflow.SNP (id)
);

CREATE TABLE snpflow.HAPMAP (
	id INT AUTO_INCREMENT PRIMARY KEY,
	population VARCHAR(255),
	homo1 DOUBLE,
	homo2 DOUBLE,
	hetero DOUBLE,
	homo_freq1 DOUBLE,
	homo_freq2 DOUBLE,
	hetero_freq DOUBLE,
	total INT,
	chi DOUBLE,
	snp_fk INT,
	FOREIGN KEY (snp_fk) REFERENCES snpflow.SNP (id)
);

CREATE TABLE snpflow.SEXSNP (
	id INT AUTO_INCREMENT PRIMARY KEY,
	sample_id VARCHAR(255),
	genotype VARCHAR(255),
	phenotype VARCHAR(255),
	snp_fk INT,
	FOREIGN KEY (snp_fk) REFERENCES snpflow.SNP (id) ON DELETE CASCADE
);

INSERT INTO snpflow.USERS (username, password, admin) VALUES ('admin', 'AAF71CEC550B5F233AD8F07BB122A344', 1);
