-- Named queries of course links (blackboard.persist.content.impl.LinkDbLoaderImpl).

-- @name load_referrers_for_course_link
SELECT l.course_contents_pk1 FROM link l
 WHERE l.link_source_pk1 = ${param.courseLinkContentId} AND l.link_source_table = 'COURSE_CONTENTS'
   AND l.course_contents_pk1 IS NOT NULL
 ORDER BY l.course_contents_pk1

-- @name load_course_links_by_courseid_referredto_id_type_label
-- The links of the course's content items and menu entries to the given item whose title, in upper case, is the
-- given label.
SELECT $map.getColumns("l") FROM $map.getTable("l")
 WHERE l.link_source_pk1 = ${param.referredToId} AND l.link_source_table = ${param.referredToType}
   AND upper(l.title) = ${param.label}
   AND (l.course_contents_pk1 IN (SELECT cc.pk1 FROM course_contents cc WHERE cc.crsmain_pk1 = ${param.crsmain_pk1})
        OR l.course_toc_pk1 IN (SELECT ct.pk1 FROM course_toc ct WHERE ct.crsmain_pk1 = ${param.crsmain_pk1}))
 ORDER BY l.pk1
