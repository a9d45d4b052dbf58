-- Inserts a row of bb_instance (insert procedure of its DbMap: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION bb_instance_cr(db_host varchar, name varchar, db_type varchar, bbuid varchar, db_port int, db_user varchar, db_pass varchar, db_instance varchar, description varchar, online_ind varchar, stat_db_port int, stat_db_pass varchar, stat_db_host varchar, stat_enabled_ind varchar, min_conn_pool_size int, max_conn_pool_size int, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO bb_instance (pk1, created_date, modified_date, db_host, name, db_type, bbuid, db_port, db_user, db_pass, db_instance, description, online_ind, stat_db_port, stat_db_pass, stat_db_host, stat_enabled_ind, min_conn_pool_size, max_conn_pool_size)
  VALUES (nextval('bb_instance_seq'), clock_timestamp(), clock_timestamp(), bb_instance_cr.db_host, bb_instance_cr.name, bb_instance_cr.db_type, bb_instance_cr.bbuid, bb_instance_cr.db_port, bb_instance_cr.db_user, bb_instance_cr.db_pass, bb_instance_cr.db_instance, bb_instance_cr.description, bb_instance_cr.online_ind, bb_instance_cr.stat_db_port, bb_instance_cr.stat_db_pass, bb_instance_cr.stat_db_host, bb_instance_cr.stat_enabled_ind, bb_instance_cr.min_conn_pool_size, bb_instance_cr.max_conn_pool_size)
  RETURNING bb_instance.pk1 INTO bb_instance_cr.pk1;
END;
$$ LANGUAGE plpgsql
