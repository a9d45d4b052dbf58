CREATE OR REPLACE FUNCTION msg_attachment_rm(pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM msg_attachment t WHERE t.pk1 = msg_attachment_rm.pk1;
END;
$$ LANGUAGE plpgsql
