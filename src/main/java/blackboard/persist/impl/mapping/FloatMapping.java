/*
 * Binds one database column to a Float: rows are read into a Float or null, and values are written
 * as a single statement parameter. Text conversion goes through XmlUtil parsing and toString.
 * Stored-procedure reads and output parameters are not supported and throw at runtime.
 */
package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FloatMapping extends OneColumnMapping
{
    public FloatMapping(String strName, String strColumnName, Use eInsertUse,
                        Use eUpdateUse, boolean bPrimaryKey)
    {
        super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
    }

    @Override
    public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
    {
        float fNumber = rst.getFloat(getFullColumnName(strTableAlias));

        // getFloat returns 0 for SQL NULL, so wasNull is what tells a stored 0 from a missing
        // value, and NULL comes back as null.
        if (!rst.wasNull())
        {
            return new Float(fNumber);
        }

        return null;
    }

    @Override
    public Object unmarshall(Container container, CallableStatement stmt, int nStartPos) throws SQLException,
	                              PersistenceException
    {
        throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet");
    }


    @Override
    public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
    {
        // The value must be a Float or null, and the return of 1 tells the caller how many
        // parameter positions this mapping used.
        DbUtil.setFloat(stmt, nStartPos, (Float) obj);
        return 1;
    }

    @Override
    public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
    {
        throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
    }

    @Override
    protected Object convertToObject(String str)
    {
      return XmlUtil.parseFloat(str);
    }

    @Override
    protected String convertToString(Object obj)
    {
      return obj.toString();
    }
}
