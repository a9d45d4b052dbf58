-- Announcements number from 1 (AnnouncementManagerExImpl), comm_reposition from 0: the position is moved to
-- comm_reposition's numbering and the course's announcements are numbered from 1 again.
CREATE OR REPLACE FUNCTION reposition_announcements(announcements_pk1 bigint, new_position int) RETURNS void AS $$
BEGIN
  PERFORM comm_reposition('announcements', 'crsmain_pk1', announcements_pk1, new_position - 1);
  UPDATE announcements a SET order_num = a.order_num + 1
   WHERE a.crsmain_pk1 IS NOT DISTINCT FROM
         (SELECT x.crsmain_pk1 FROM announcements x WHERE x.pk1 = reposition_announcements.announcements_pk1);
END;
$$ LANGUAGE plpgsql
