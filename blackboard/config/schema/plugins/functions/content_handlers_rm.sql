CREATE OR REPLACE FUNCTION content_handlers_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM content_handler_type WHERE content_handlers_pk1 = content_handlers_rm.p1;
  DELETE FROM content_handlers WHERE pk1 = content_handlers_rm.p1;
END;
$$ LANGUAGE plpgsql
