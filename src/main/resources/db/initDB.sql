DROP TABLE IF EXISTS tmp_tos.vsa_nd_nds_r1;
CREATE TABLE tmp_tos.vsa_nd_nds_r1 (fid INT, year INT, quarter INT, date_creation DATE, s40 DECIMAL(18,2), s120_3 DECIMAL(18,2))
ROW FORMAT DELIMITED FIELDS TERMINATED BY '\t' STORED AS TEXTFILE
TBLPROPERTIES ('skip.header.line.count'='1');
DROP TABLE IF EXISTS tmp_tos.vsa_nd_nds_r3;
CREATE TABLE tmp_tos.vsa_nd_nds_r3 (fid INT, year INT, quarter INT, date_receipt DATE)
ROW FORMAT DELIMITED FIELDS TERMINATED BY '\t' STORED AS TEXTFILE
TBLPROPERTIES ('skip.header.line.count'='1');
