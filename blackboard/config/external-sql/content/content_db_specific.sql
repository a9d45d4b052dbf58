-- Named queries of content items (blackboard.persist.content.impl.ContentDbLoaderImpl, ContentStatusDbLoaderImpl);
-- rows are read with the columns of the content (or content status) mapping.

-- @name content.load_content_children
SELECT cc.* FROM course_contents cc
 WHERE cc.parent_pk1 = ${param.parent_id}
 ORDER BY cc."position", cc.pk1

-- @name content.load_map_view
SELECT c.* FROM (
  SELECT cc.*, content_is_available(cc.pk1, ${param.user_id}, cc.available_ind, cc.partially_visible_ind,
                                    cc.cnthndlr_handle, cc.web_url_host, cc.start_date, cc.end_date,
                                    localtimestamp) AS PassesRule, ccr.review_date
    FROM course_contents cc
    LEFT JOIN course_contents_reviewed ccr ON ccr.course_contents_pk1 = cc.pk1 AND ccr.users_pk1 = ${param.user_id}
   WHERE cc.crsmain_pk1 = ${param.course_id}) c
 WHERE c.PassesRule = 'Y'
 ORDER BY c.parent_pk1 NULLS FIRST, c."position", c.pk1
