-- 'Y' when the content item has adaptive release rules, 'N' when it has none.
CREATE OR REPLACE FUNCTION content_has_rules(p_content_pk1 bigint) RETURNS char AS $$
BEGIN
  IF EXISTS (SELECT 1 FROM avl_rule r WHERE r.course_contents_pk1 = p_content_pk1) THEN
    RETURN 'Y';
  END IF;
  RETURN 'N';
END;
$$ LANGUAGE plpgsql STABLE
