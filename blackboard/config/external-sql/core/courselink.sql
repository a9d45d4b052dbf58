-- Named queries of course links (blackboard.persist.content.impl.LinkDbLoaderImpl).

-- @name load_referrers_for_course_link
SELECT l.course_contents_pk1 FROM link l
 WHERE l.link_source_pk1 = ${param.courseLinkContentId} AND l.link_source_table = 'COURSE_CONTENTS'
   AND l.course_contents_pk1 IS NOT NULL
 ORDER BY l.course_contents_pk1
