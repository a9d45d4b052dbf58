-- Whether a forum is open to a user, 'Y' or 'N': it is available and today is within its start and
-- end dates; and when content items link to it, the user may see one of them (content_is_available:
-- their availability, dates and availability rules).
CREATE OR REPLACE FUNCTION forum_is_enabled(p_forum_pk1 bigint, p_users_pk1 bigint) RETURNS char AS $$
BEGIN
  RETURN (SELECT CASE WHEN f.available_ind = 'Y'
                        AND (f.start_date IS NULL OR f.start_date <= localtimestamp)
                        AND (f.end_date IS NULL OR f.end_date >= localtimestamp)
                        AND (NOT EXISTS (SELECT 1 FROM link l WHERE l.link_source_table = 'FORUM_MAIN'
                                            AND l.link_source_pk1 = f.pk1 AND l.course_contents_pk1 IS NOT NULL)
                             OR EXISTS (SELECT 1 FROM link l JOIN course_contents cc ON cc.pk1 = l.course_contents_pk1
                                         WHERE l.link_source_table = 'FORUM_MAIN' AND l.link_source_pk1 = f.pk1
                                           AND content_is_available(cc.pk1, p_users_pk1, cc.available_ind,
                                                 cc.partially_visible_ind, cc.cnthndlr_handle, cc.web_url_host,
                                                 cc.start_date, cc.end_date, localtimestamp) = 'Y'))
                      THEN 'Y' ELSE 'N' END
            FROM forum_main f WHERE f.pk1 = p_forum_pk1);
END;
$$ LANGUAGE plpgsql STABLE
