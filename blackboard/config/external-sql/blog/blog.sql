-- Named queries of blogs and journals; values are bound parameters.

-- @name blog.get_filtered_blogs
SELECT $map.getColumns("b") FROM $map.getTable("b")
 WHERE b.crsmain_pk1 = ${param.courseId} AND b.journal_ind = ${param.isJournal}
   AND b.available_ind = 'Y'
   AND (b.start_date IS NULL OR b.start_date <= ${param.currentTime})
   AND (b.end_date IS NULL OR b.end_date >= ${param.currentTime})
#if($isFilterGroupBlogs)
   AND b.groups_pk1 IS NULL
#end
 ORDER BY b.title

-- @name load_unavailable_blogs
SELECT b.pk1 FROM blogs b
  JOIN course_users cu ON cu.crsmain_pk1 = b.crsmain_pk1 AND cu.users_pk1 = ${param.userId}
 WHERE b.available_ind = 'N'
    OR (b.start_date IS NOT NULL AND b.start_date > current_timestamp)
    OR (b.end_date IS NOT NULL AND b.end_date < current_timestamp)

-- @name update_blog_availability
UPDATE blogs SET available_ind = ${param.available} WHERE pk1 = ${param.blogId}
