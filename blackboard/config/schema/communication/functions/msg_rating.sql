-- The average rating of a message over the users who rated it (a rating of 0 is no rating), 0 when none did.
CREATE OR REPLACE FUNCTION msg_rating(p1 bigint) RETURNS float AS $$
  SELECT COALESCE(avg(s.rating), 0)::float FROM user_msg_state s WHERE s.msgmain_pk1 = msg_rating.p1 AND s.rating > 0
$$ LANGUAGE sql STABLE
