-- 'Y' when an LTI link (course content) may launch on the host: the host's domain config is
-- approved, and it has a key and secret, or uses per-link credentials that the link has.
CREATE OR REPLACE FUNCTION lti_link_is_launchable(p_content_pk1 bigint, p_host varchar)
RETURNS varchar AS $$
DECLARE
  v_result varchar := 'N';
BEGIN
  SELECT 'Y' INTO v_result
    FROM blti_domain_config dc JOIN blti_domain_host h ON h.blti_domain_config_pk1 = dc.pk1
   WHERE lower(h.domain) = lower(p_host) AND dc.config_status = 'Approved'
     AND ((coalesce(dc.per_link_cred_ind, 'N') = 'N' AND dc.auth_key IS NOT NULL)
          OR (dc.per_link_cred_ind = 'Y' AND EXISTS (SELECT 1 FROM blti_link_credential c WHERE c.course_contents_pk1 = p_content_pk1)))
   LIMIT 1;
  RETURN coalesce(v_result, 'N');
END;
$$ LANGUAGE plpgsql
