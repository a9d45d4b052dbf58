-- The authentication log counts summed over all providers (and the orphaned row).

-- @name sumAuthLogCounts.allProviders
SELECT SUM(login_cnt) AS LoginCount, SUM(failed_login_password_cnt) AS FailedPasswordCount,
       SUM(failed_login_username_cnt) AS FailedUsernameCount, SUM(logout_cnt) AS LogoutCount,
       SUM(expire_cnt) AS ExpireCount, SUM(error_cnt) AS ErrorCount, SUM(info_cnt) AS InfoCount,
       SUM(login_created_cnt) AS LoginCreatedCount, MAX(last_entry_dt) AS LastEntry, MAX(last_clear_dt) AS LastClear
  FROM auth_provider_log_counts
