-- Named updates of the authentication log counts (one row per provider; the orphaned row has no provider).

-- @name update_login_count
UPDATE auth_provider_log_counts SET login_cnt = login_cnt + 1, last_entry_dt = ${param.lastEntry}
 WHERE #if($hasProvider) auth_provider_pk1 = ${param.id} #else auth_provider_pk1 IS NULL #end

-- @name update_failed_login_username_count
UPDATE auth_provider_log_counts SET failed_login_username_cnt = failed_login_username_cnt + 1, last_entry_dt = ${param.lastEntry}
 WHERE #if($hasProvider) auth_provider_pk1 = ${param.id} #else auth_provider_pk1 IS NULL #end

-- @name update_failed_login_password_count
UPDATE auth_provider_log_counts SET failed_login_password_cnt = failed_login_password_cnt + 1, last_entry_dt = ${param.lastEntry}
 WHERE #if($hasProvider) auth_provider_pk1 = ${param.id} #else auth_provider_pk1 IS NULL #end

-- @name update_logout_count
UPDATE auth_provider_log_counts SET logout_cnt = logout_cnt + 1, last_entry_dt = ${param.lastEntry}
 WHERE #if($hasProvider) auth_provider_pk1 = ${param.id} #else auth_provider_pk1 IS NULL #end

-- @name update_expire_count
UPDATE auth_provider_log_counts SET expire_cnt = expire_cnt + 1, last_entry_dt = ${param.lastEntry}
 WHERE #if($hasProvider) auth_provider_pk1 = ${param.id} #else auth_provider_pk1 IS NULL #end

-- @name update_error_count
UPDATE auth_provider_log_counts SET error_cnt = error_cnt + 1, last_entry_dt = ${param.lastEntry}
 WHERE #if($hasProvider) auth_provider_pk1 = ${param.id} #else auth_provider_pk1 IS NULL #end

-- @name update_info_count
UPDATE auth_provider_log_counts SET info_cnt = info_cnt + 1, last_entry_dt = ${param.lastEntry}
 WHERE #if($hasProvider) auth_provider_pk1 = ${param.id} #else auth_provider_pk1 IS NULL #end

-- @name update_login_created_count
UPDATE auth_provider_log_counts SET login_created_cnt = login_created_cnt + 1, last_entry_dt = ${param.lastEntry}
 WHERE #if($hasProvider) auth_provider_pk1 = ${param.id} #else auth_provider_pk1 IS NULL #end

-- @name clear_all
UPDATE auth_provider_log_counts SET login_cnt = 0, failed_login_username_cnt = 0, failed_login_password_cnt = 0,
       logout_cnt = 0, expire_cnt = 0, error_cnt = 0, info_cnt = 0, login_created_cnt = 0, last_clear_dt = ${param.lastClear}
#if($hasProvider)
 WHERE #if($hasSetProvider) auth_provider_pk1 = ${param.id} #else auth_provider_pk1 IS NULL #end
#end

-- @name update_counts
UPDATE auth_provider_log_counts SET login_cnt = login_cnt - ${param.login},
       failed_login_username_cnt = failed_login_username_cnt - ${param.failed_login_username},
       failed_login_password_cnt = failed_login_password_cnt - ${param.failed_login_password},
       logout_cnt = logout_cnt - ${param.logout}, expire_cnt = expire_cnt - ${param.expire},
       error_cnt = error_cnt - ${param.error}, info_cnt = info_cnt - ${param.info},
       login_created_cnt = login_created_cnt - ${param.login_created}
 WHERE #if($hasProvider) auth_provider_pk1 = ${param.id} #else auth_provider_pk1 IS NULL #end
