CREATE OR REPLACE FUNCTION msg_attachment_rm(p1 bigint DEFAULT NULL, msgmain_pk1 bigint DEFAULT NULL) RETURNS void AS $$
BEGIN
  DELETE FROM msg_attachment t WHERE t.pk1 = msg_attachment_rm.p1 OR t.msgmain_pk1 = msg_attachment_rm.msgmain_pk1;
END;
$$ LANGUAGE plpgsql
