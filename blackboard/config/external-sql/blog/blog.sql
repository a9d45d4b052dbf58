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

-- @name load_blog_stream_events
-- The blog and journal events after the given time in the courses the user is enrolled in, with their blog and
-- entry, and the course membership of a comment's writer.
SELECT s.actor_pk1, s.actee_pk1, s.crsmain_pk1, s.group_pk1, s.event_date, s.course_contents_pk1, s.event_type,
       s.event_text, s.journal_ind, s.blog_pk1, s.blog_entry_pk1, s.creator_course_users_pk1, s.blog_comment_pk1,
       s.viewable_by_all, b.title AS blog_title, be.title AS blog_entry_title, b.start_date, b.end_date,
       b.available_ind, bc.creator_user_id AS comment_creator_id
  FROM blog_stream_raw s
  JOIN course_users cu ON cu.crsmain_pk1 = s.crsmain_pk1 AND cu.users_pk1 = ${param.userId} AND cu.row_status = 0
  JOIN blogs b ON b.pk1 = s.blog_pk1
  LEFT JOIN blog_entry be ON be.pk1 = s.blog_entry_pk1
  LEFT JOIN blog_comment bc ON bc.pk1 = s.blog_comment_pk1
 WHERE s.event_date > ${param.eventDate}
 ORDER BY s.event_date DESC, s.pk1 DESC
