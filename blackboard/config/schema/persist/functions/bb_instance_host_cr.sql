-- Inserts a row of bb_instance_host (insert procedure of its DbMap: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION bb_instance_host_cr(description varchar, hostname varchar, default_ind varchar, online_ind varchar, bb_instance_pk1 bigint, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO bb_instance_host (pk1, description, hostname, default_ind, online_ind, bb_instance_pk1)
  VALUES (nextval('bb_instance_host_seq'), bb_instance_host_cr.description, bb_instance_host_cr.hostname, bb_instance_host_cr.default_ind, bb_instance_host_cr.online_ind, bb_instance_host_cr.bb_instance_pk1)
  RETURNING bb_instance_host.pk1 INTO bb_instance_host_cr.pk1;
END;
$$ LANGUAGE plpgsql
