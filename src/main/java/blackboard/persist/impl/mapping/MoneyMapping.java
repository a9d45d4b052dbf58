/*
 * Converts Money values to and from one or two columns: a decimal amount and, when a currency
 * column is given, a currency code. Reading from a result set or a callable statement builds a
 * Money from the amount, using the default locale's currency when there is no code column. Writing
 * binds the amount, then the code in the next parameter slot. The slot count that marshall
 * returns, the registered out parameters and the order from getColumns all follow the same
 * amount-then-currency layout. The XML methods throw UnsupportedOperationException.
 */
package blackboard.persist.impl.mapping;

import blackboard.base.Money;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Currency;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Maps {@link Money} to an amount column and, optionally, a currency code column (without one, amounts are in the
 * default locale's currency).
 */
public class MoneyMapping extends AbstractMapping
{
  private final String _amountColumn;
  /**
   * Null means a single-column mapping, and every method then uses one slot instead of two.
   */
  private final String _currencyColumn;

  public MoneyMapping( String strName, String amountColumn, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey )
  {
    this( strName, amountColumn, null, eInsertUse, eUpdateUse, bPrimaryKey );
  }

  public MoneyMapping( String strName, String amountColumn, String currencyColumn, Use eInsertUse, Use eUpdateUse,
                       boolean bPrimaryKey )
  {
    super( strName, eInsertUse, eUpdateUse, bPrimaryKey );
    _amountColumn = amountColumn;
    _currencyColumn = currencyColumn;
  }

  public String[] getColumns()
  {
    // The amount comes first because marshall, the callable unmarshall and registerOutParameter
    // all use nStartPos for the amount and nStartPos + 1 for the code.
    return _currencyColumn == null ? new String[] { _amountColumn } : new String[] { _amountColumn, _currencyColumn };
  }

  private static Money toMoney( BigDecimal amount, String currencyCode )
  {
    // A null amount gives null Money even when a currency code is present.
    if ( amount == null )
    {
      return null;
    }
    // The code is trimmed so a value padded with spaces, such as "USD ", still resolves. An
    // unknown code makes Currency.getInstance throw IllegalArgumentException.
    Currency currency = currencyCode == null ? Currency.getInstance( Locale.getDefault() )
                                             : Currency.getInstance( currencyCode.trim() );
    return new Money( amount.doubleValue(), currency );
  }

  public Object unmarshall( Container container, ResultSet rst, String tableAlias ) throws SQLException
  {
    BigDecimal amount = rst.getBigDecimal( buildColumnName( tableAlias, _amountColumn ) );
    String code = _currencyColumn == null ? null : rst.getString( buildColumnName( tableAlias, _currencyColumn ) );
    return toMoney( amount, code );
  }

  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException
  {
    // The currency code is read from the slot right after the amount, and only when a code column
    // exists.
    return toMoney( stmt.getBigDecimal( nStartPos ), _currencyColumn == null ? null : stmt.getString( nStartPos + 1 ) );
  }

  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException
  {
    Money money = (Money) obj;
    stmt.setBigDecimal( nStartPos, money == null ? null : money.getAmount() );
    if ( _currencyColumn == null )
    {
      // The return value is the number of parameter slots this mapping filled: 1 here, and 2
      // below.
      return 1;
    }
    if ( money == null )
    {
      // Null money still binds the code slot, as SQL NULL, so both slots are set.
      stmt.setNull( nStartPos + 1, Types.VARCHAR );
    }
    else
    {
      stmt.setString( nStartPos + 1, money.getCurrency().getCurrencyCode() );
    }
    return 2;
  }

  public void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException
  {
    // The out parameters are registered in the same order as the reading positions: DECIMAL for
    // the amount, then VARCHAR for the code.
    stmt.registerOutParameter( nStartPos, Types.DECIMAL );
    if ( _currencyColumn != null )
    {
      stmt.registerOutParameter( nStartPos + 1, Types.VARCHAR );
    }
  }

  @Override
  public Object unmarshall( Element e ) throws PersistenceException
  {
    throw new UnsupportedOperationException( "Money has no XML form" );
  }

  @Override
  public Element marshall( Document doc, Object val ) throws PersistenceException
  {
    throw new UnsupportedOperationException( "Money has no XML form" );
  }
}
