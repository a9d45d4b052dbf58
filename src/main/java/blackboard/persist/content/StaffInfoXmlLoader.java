/*
 * Loader contract that builds a StaffInfo from XML, given either a parsed DOM root element or a
 * stream to read; it declares IllegalArgumentException beside PersistenceException.
 */
package blackboard.persist.content;

import blackboard.data.content.StaffInfo;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Contract of {@link blackboard.persist.content.impl.StaffInfoXmlLoaderImpl}.
 */
public interface StaffInfoXmlLoader extends Loader
{
  public static final String TYPE = "StaffInfoXmlLoader";

  public StaffInfo load(Element rootElement) throws IllegalArgumentException, PersistenceException;

  public StaffInfo load(InputStream inputStream) throws IllegalArgumentException, PersistenceException;
}
