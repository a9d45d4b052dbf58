CREATE OR REPLACE FUNCTION reposition_conference_main(confmain_pk1 bigint, new_position int) RETURNS void AS $$
BEGIN
  PERFORM comm_reposition('conference_main', 'crsmain_pk1', confmain_pk1, new_position);
END;
$$ LANGUAGE plpgsql
