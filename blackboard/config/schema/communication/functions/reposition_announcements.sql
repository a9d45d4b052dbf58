CREATE OR REPLACE FUNCTION reposition_announcements(announcements_pk1 bigint, new_position int) RETURNS void AS $$
BEGIN
  PERFORM comm_reposition('announcements', 'crsmain_pk1', announcements_pk1, new_position);
END;
$$ LANGUAGE plpgsql
