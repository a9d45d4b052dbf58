/*
 * Loads content handlers from their XML form, given either as a parsed DOM element or as a stream;
 * the load forms return one handler, the loadList forms a list of them, and bad input or
 * persistence failures are reported by the declared exceptions.
 */
package blackboard.platform.plugin;

import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads content handlers from their XML export form.
 */
public interface ContentHandlerXmlLoader
extends Loader
{
  String TYPE = "ContentHandlerXmlLoader";

  ContentHandler load(Element rootElement) throws IllegalArgumentException, PersistenceException;

  ContentHandler load(InputStream is) throws IllegalArgumentException, PersistenceException;

  List<ContentHandler> loadList(Element rootElement) throws IllegalArgumentException, PersistenceException;

  List<ContentHandler> loadList(InputStream is) throws IllegalArgumentException, PersistenceException;
}
