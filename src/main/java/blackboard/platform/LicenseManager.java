/*
 * Declares the contract for a product license store: the product and client identity with its
 * signing key, checks of whether a license, component, name or annotated element is licensed, and
 * per-license expiration, unit counts and string parameters. Each check comes in three forms: a
 * boolean test, an assertion throwing checked license exceptions, and a runtime assertion throwing
 * RuntimeBbServiceException. The String-name overloads are deprecated in favour of the
 * LicenseComponent ones. The remaining getters supply product naming and release strings.
 */
package blackboard.platform;

import blackboard.platform.api.PublicAPI;

import java.lang.reflect.AnnotatedElement;
import java.util.Date;

@PublicAPI
public interface LicenseManager
{
  public String getProductName();
  
  public String getProductOwnedId();
  
  public String getClientId();
  
  /**
   * LicenseUtil.isValidLicenseManagerKey compares this value, ignoring case, with an MD5 hex hash
   * of the product name, client id, product-owned id, creation time and every license's
   * recalculated key.
   */
  public String getKey();
  
  public String getProductNameKey();
  
  /**
   * Check if it is the correct LicenseComponent.
   * @return true if this is the correct LicenseComponent, false otherwise.
   */
  public boolean isLicensed(License license);
  
  /**
   * @deprecated Use {@link #isLicensed(LicenseComponent)}
   * @return true if this is a valid license, false otherwise.
   */
  @Deprecated
  public boolean isLicensed(String license);

  /**
   * Check if it is the correct LicenseComponent.
   * @return true if this is the correct LicenseComponent, false otherwise.
   */
  public boolean isLicensed(LicenseComponent component);

  /**
   * @deprecated Use {@link #assertIsLicensed(LicenseComponent)}
   */
  @Deprecated
  public void assertIsLicensed(String licenseName) throws LicenseNotFoundException, LicenseExpiredException, UnlicensedServerException;  
  
  public void assertIsLicensed(LicenseComponent component) throws LicenseNotFoundException, LicenseExpiredException, UnlicensedServerException;  
  
  /**
   * @deprecated Use {@link #runtimeAssertIsLicensed(LicenseComponent)}
   */
  @Deprecated
  public void runtimeAssertIsLicensed(String license) throws RuntimeBbServiceException;
  
  public void runtimeAssertIsLicensed(LicenseComponent component) throws RuntimeBbServiceException;

  public boolean isLicensed(AnnotatedElement annotatedElement);
  
  public void assertIsLicensed(AnnotatedElement annotatedElement) throws LicenseNotFoundException, LicenseExpiredException, UnlicensedServerException;
  
  public void runtimeAssertIsLicensed(AnnotatedElement annotatedElement) throws RuntimeBbServiceException;
  
  /**
   * When not empty, this value is part of the manager key hash, so changing it invalidates an
   * existing key.
   */
  public String getCreationTime();
  
  /**
   * @deprecated Use {@link #getLicenseExpiration(LicenseComponent)}
   */
  @Deprecated
  public Date getLicenseExpiration(String licenseName) throws LicenseNotFoundException, LicenseExpiredException, UnlicensedServerException;

  public Date getLicenseExpiration(LicenseComponent component) throws LicenseNotFoundException, LicenseExpiredException, UnlicensedServerException;
  
  /**
   * @deprecated Use {@link #getLicenseUnitsParameter(LicenseComponent, String)}
   */
  @Deprecated
  public Integer getLicenseUnitsParameter(String licenseName, String parameterName) throws LicenseNotFoundException, LicenseExpiredException, UnlicensedServerException;
  
  public Integer getLicenseUnitsParameter(LicenseComponent component, String parameterName) throws LicenseNotFoundException, LicenseExpiredException, UnlicensedServerException;
  
  /**
   * @deprecated Use {@link #isLicenseUnitsParameterUnlimited(LicenseComponent, String)}
   */
  @Deprecated
  public boolean isLicenseUnitsParameterUnlimited(String licenseName, String parameterName) throws LicenseNotFoundException, LicenseExpiredException, UnlicensedServerException;
  /**
   * LicenseUtil writes a units value equal to License.UNLIMITED_UNITS as "unlimited" when hashing
   * a license.
   */
  public boolean isLicenseUnitsParameterUnlimited(LicenseComponent component, String parameterName) throws LicenseNotFoundException, LicenseExpiredException, UnlicensedServerException;
  
  /**
   * @deprecated Use {@link #getLicenseParameter(LicenseComponent, String)}
   */
  @Deprecated
  public String getLicenseParameter(String licenseName, String parameterName) throws LicenseNotFoundException, LicenseExpiredException, UnlicensedServerException;
  
  public String getLicenseParameter(LicenseComponent component, String parameterName) throws LicenseNotFoundException, LicenseExpiredException, UnlicensedServerException;
  
  /**
   * Declares LicenseNotFoundException for an unknown name, while lookupLicenseDescriptor below
   * declares no checked exception.
   */
  public License lookupLicense(String licenseName) throws LicenseNotFoundException;
  
  public LicenseDescriptor lookupLicenseDescriptor(String licenseName);

  /**
   * Array order does not affect the manager key, because LicenseUtil sorts the licenses by
   * component before hashing.
   */
  public License[] listLicenses();

  /**
   * LicenseUtil.getMajorReleaseNumber, getAppPackNumber and getUpdateName split a dotted build
   * number such as "9.1.82" into "9", "1" and "9.1".
   */
  public String getBuildNumber();

  public String getLongProductName();

  public String getLongProductNameTm();

  public String getLongProductNameHtml();

  public String getLongProductNameHtmlTm();

  public String getMajorReleaseNumber();

  public String getProductFamilyName();

  public String getProductFamilyNameTm();

  public String getProductFamilyNameHtml();

  public String getProductFamilyNameHtmlTm();

  public String getUpdateName();

  public String getUpdateNameLong();

  public String getFamilyNameUpdateHtml();
  
  public String getAppPack();
}
