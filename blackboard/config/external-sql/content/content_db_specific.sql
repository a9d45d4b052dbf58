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

-- @name content.status_by_contentid
-- Every enrolled member of the content's course with the member's name and role, review date, whether the content
-- passes its rules for the member (PassesRule) and whether the member is in a group the content is assigned to, when
-- it is assigned to groups (AvailGroup). The one pk1 column, read as the id of the status, the user and the membership,
-- is the user's.
SELECT u.pk1, u.user_id, u.title, u.lastname, u.firstname, u.middlename, u.othername, u.suffix, cu.role, ccr.review_date,
       content_is_available(cc.pk1, cu.users_pk1, cc.available_ind, cc.partially_visible_ind, cc.cnthndlr_handle,
                            cc.web_url_host, cc.start_date, cc.end_date, localtimestamp) AS PassesRule,
       CASE WHEN NOT EXISTS (SELECT 1 FROM course_content_group ccg WHERE ccg.course_contents_pk1 = cc.pk1)
              OR EXISTS (SELECT 1 FROM course_content_group ccg JOIN groups g ON g.pk1 = ccg.groups_pk1
                           JOIN group_users gu ON gu.groups_pk1 = g.pk1
                          WHERE ccg.course_contents_pk1 = cc.pk1 AND ccg.assigned_ind = 'Y' AND g.available_ind = 'Y'
                            AND gu.course_users_pk1 = cu.pk1)
            THEN 'Y' ELSE 'N' END AS AvailGroup
  FROM course_contents cc
  JOIN course_users cu ON cu.crsmain_pk1 = cc.crsmain_pk1 AND cu.row_status = 0
  JOIN users u ON u.pk1 = cu.users_pk1
  LEFT JOIN course_contents_reviewed ccr ON ccr.course_contents_pk1 = cc.pk1 AND ccr.users_pk1 = cu.users_pk1
 WHERE cc.pk1 = ${param.content_id}
 ORDER BY u.lastname, u.firstname, u.user_id
