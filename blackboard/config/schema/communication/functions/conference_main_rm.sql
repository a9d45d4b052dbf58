-- Deletes of one row by pk1 (DeleteProcedureQuery calls <table>_rm); dependent rows go first.
CREATE OR REPLACE FUNCTION conference_main_rm(pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM forum_main f WHERE f.confmain_pk1 = conference_main_rm.pk1;
  DELETE FROM conference_main t WHERE t.pk1 = conference_main_rm.pk1;
END;
$$ LANGUAGE plpgsql
