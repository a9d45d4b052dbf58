package blackboard.base;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Currency;
import java.util.Locale;

/**
 * An amount of money in a currency.
 */
public class Money
{
  private final BigDecimal _amount;
  private final Currency _currency;

  public Money( double amount, Currency currency )
  {
    // BigDecimal.valueOf goes through Double.toString, so 0.1 is stored as 0.1 (scale 1) and not
    // as the long binary expansion of the double.
    _amount = BigDecimal.valueOf( amount );
    _currency = currency;
  }

  /**
   * Parses an amount written for the locale, with or without the currency symbol.
   *
   * @throws NumberFormatException if the text is not an amount
   */
  public Money( String localizedAmount, Currency currency, Locale locale ) throws NumberFormatException
  {
    _currency = currency;
    // The number format does not accept the currency symbol, so the symbol is removed first. For
    // example, "$12.50" with USD in en_US becomes "12.50".
    String text = localizedAmount.trim().replace( currency.getSymbol( locale ), "" ).trim();
    DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance( locale );
    // Parsing straight to BigDecimal keeps every digit written, with no detour through double.
    format.setParseBigDecimal( true );
    ParsePosition pos = new ParsePosition( 0 );
    Number n = format.parse( text, pos );
    // parse stops at the first character it cannot read, so the index check rejects trailing text.
    // For example, "12abc" would otherwise give 12.
    if ( n == null || pos.getIndex() != text.length() )
    {
      throw new NumberFormatException( "Not an amount: " + localizedAmount );
    }
    _amount = (BigDecimal) n;
  }

  public BigDecimal getAmount()
  {
    return _amount;
  }

  public Currency getCurrency()
  {
    return _currency;
  }

  /**
   * @param withCurrency whether the currency symbol is written
   */
  public String toString( boolean withCurrency, Locale locale )
  {
    NumberFormat format = withCurrency ? NumberFormat.getCurrencyInstance( locale ) : NumberFormat.getNumberInstance( locale );
    format.setCurrency( _currency );
    // Fraction digits are fixed to the currency's own. For example, 12.5 USD prints as "12.50" and
    // 1200 JPY as "1,200" in en_US.
    format.setMinimumFractionDigits( _currency.getDefaultFractionDigits() );
    format.setMaximumFractionDigits( _currency.getDefaultFractionDigits() );
    return format.format( _amount );
  }
}
