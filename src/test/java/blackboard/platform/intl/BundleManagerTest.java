/*
 * Checks bundle lookup after start. The default locale is en_US; strings resolve per locale; a key
 * missing from fr_FR falls back to the en_US string; an argument is put into the {0} placeholder;
 * and LocalizationUtil uses the default locale when there is no context user. The second test
 * checks that the locale sorts names by family name, orders name fields family then given, and
 * that BbUtil maps that sort to the lastname column.
 */
package blackboard.platform.intl;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import blackboard.platform.TestProgram;
import blackboard.platform.reporting.service.birt.BbUtil;

import org.junit.Test;

/**
 * Bundle strings for a locale, with the default locale's strings where the locale has none.
 */
public class BundleManagerTest
{
  @Test
  public void givesTheLocaleStringsWithFallback()
  {
    TestProgram.start();
    BbLocale fallback = LocaleManagerFactory.getInstance().getDefaultLocale();
    assertEquals( "en_US", fallback.getLocale() );

    BundleManager bundles = BundleManagerFactory.getInstance();
    assertEquals( "Today at {0}", bundles.getBundle( "common", "en_US" ).getString( "datetime.near.today.at" ) );
    // The extra argument fills {0}: "9" replaces the placeholder in the French text.
    assertEquals( "Aujourd'hui \u00e0 9", bundles.getBundle( "common", "fr_FR" ).getString( "datetime.near.today.at", "9" ) );
    // not in the fr_FR bundle: the en_US string
    assertEquals( "Yesterday at 9", bundles.getBundle( "common", "fr_FR" ).getString( "datetime.near.yesterday.at", "9" ) );
    // no context user: the default locale
    assertEquals( "Today at 9", LocalizationUtil.getBundle( "common" ).getString( "datetime.near.today.at", "9" ) );
  }

  @Test
  public void sortsNamesByTheLocaleSetting()
  {
    TestProgram.start();
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    assertEquals( BbLocale.NameField.FamilyName, locale.getNameFieldSort() );
    // BbUtil is built from the locale alone, with the other two arguments null.
    assertEquals( "lastname", new BbUtil( locale, null, null ).getNameFieldSortColumn() );
    assertEquals( Arrays.asList( BbLocale.NameField.FamilyName, BbLocale.NameField.GivenName ),
                  locale.getNameFieldColumnOrder() );
  }
}
