-- Removes what a plug-in registered (content handlers and their types, module types) but keeps
-- the plug-in row, so an update can install over it.
CREATE OR REPLACE FUNCTION plugins_clear_for_update(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM content_handler_type WHERE content_handlers_pk1 IN (SELECT pk1 FROM content_handlers WHERE plugins_pk1 = p1);
  DELETE FROM content_handlers WHERE plugins_pk1 = p1;
  DELETE FROM module_type WHERE plugins_pk1 = p1;
END;
$$ LANGUAGE plpgsql
