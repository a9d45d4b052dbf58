-- Deployments with their numbers of responses received and of recipients.
CREATE OR REPLACE VIEW deployment_stats_vw AS
SELECT d.*,
       (SELECT count(*) FROM deployment_response r WHERE r.deployment_pk1 = d.pk1 AND r.status = 'RE') AS response_count,
       (SELECT count(*) FROM deployment_response r WHERE r.deployment_pk1 = d.pk1) AS recipient_count
  FROM deployment d
