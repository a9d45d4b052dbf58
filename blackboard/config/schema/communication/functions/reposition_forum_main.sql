CREATE OR REPLACE FUNCTION reposition_forum_main(forummain_pk1 bigint, new_position int) RETURNS void AS $$
BEGIN
  PERFORM comm_reposition('forum_main', 'confmain_pk1', forummain_pk1, new_position);
END;
$$ LANGUAGE plpgsql
