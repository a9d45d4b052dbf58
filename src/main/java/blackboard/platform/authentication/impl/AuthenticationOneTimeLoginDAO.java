/*
 * Persists one-time login records: it looks one up by its ticket value and bulk-deletes those
 * whose expiration has passed, with a shared singleton instance exposed through Factory.
 */
package blackboard.platform.authentication.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.authentication.AuthenticationOneTimeLogin;

import java.util.Calendar;

public class AuthenticationOneTimeLoginDAO extends SimpleDAO<AuthenticationOneTimeLogin>
{
    private static final String CLEAR_EXPIRED_SQL = "delete from auth_one_time_login where expiration_date <= ?";

    public AuthenticationOneTimeLoginDAO()
    {
        super(AuthenticationOneTimeLogin.class);
    }

    public AuthenticationOneTimeLogin loadByTicket(String ticket)
            throws KeyNotFoundException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "aotl");
        query.addWhere("ticket", ticket);
        return getDAOSupport().load(query);
    }

    public void clearExpired()
    {
        JdbcQueryHelper query = new JdbcQueryHelper(CLEAR_EXPIRED_SQL);
        // The current time is bound as the cutoff, so rows expiring at or before this moment are
        // removed; for example, a row that expired one second ago goes and one expiring in a
        // minute stays.
        query.setCalendar(1, Calendar.getInstance());
        query.executeUpdate();
    }

    public static final IFactory<AuthenticationOneTimeLoginDAO> Factory =
            SingletonFactory.getFactory(AuthenticationOneTimeLoginDAO.class);
}
