-- Deletes of one row (DeleteProcedureQuery calls <table>_rm(p1 := id)); dependent rows go first.
-- Deletes a row of course_main by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION course_main_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_users WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM group_users gu USING groups g WHERE gu.groups_pk1 = g.pk1 AND g.crsmain_pk1 = course_main_rm.p1;
  DELETE FROM groups WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM course_contents_files ccf USING course_contents c WHERE ccf.course_contents_pk1 = c.pk1 AND c.crsmain_pk1 = course_main_rm.p1;
  DELETE FROM link l USING course_contents c WHERE l.course_contents_pk1 = c.pk1 AND c.crsmain_pk1 = course_main_rm.p1;
  DELETE FROM course_contents WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM course_toc WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM course_application WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM course_navigation_item WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM course_course WHERE crsmain_pk1 = course_main_rm.p1 OR crsmain_parent_pk1 = course_main_rm.p1;
  DELETE FROM course_term WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM gateway_course_categories WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM community_course_categories WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM staffinformation WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM course_main_ext WHERE course_main_pk1 = course_main_rm.p1;
  DELETE FROM course_main t WHERE t.pk1 = course_main_rm.p1;
END;
$$ LANGUAGE plpgsql
