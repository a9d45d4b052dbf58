/*
 * Builds Term objects from XML. load(Element) requires a TERM root and copies each child value
 * onto a new Term, and loadList requires a TERMS root and calls load for each TERM child in
 * document order. The InputStream overloads parse the stream into a DOM document, pass its root
 * element to the matching Element method, and turn any failure into a PersistenceException with a
 * localized message.
 */
package blackboard.platform.term.impl;

import blackboard.base.FormattedText;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.term.Term;
import blackboard.platform.term.TermXmlLoader;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * It loads xml to build a Term
 */
public class TermXmlLoaderImpl extends BaseXmlLoader implements TermXmlLoader,
    TermXmlDef
{

  public Term load(Element eleRoot) throws IllegalArgumentException,
      PersistenceException
  {
    // A root with any other name is rejected before a Term is created, so no partial object comes
    // back.
    if (!eleRoot.getNodeName().equals("TERM"))
    {
      throw new IllegalArgumentException();
    }

    Term obj = new Term();

    obj.setId(loadId(obj.getDataType(), eleRoot));

    obj.setName(XmlUtil.getValueElementValue(eleRoot, "NAME"));
    obj.setSourcedidId(XmlUtil.getValueElementValue(eleRoot, "SOURCEDID_ID"));
    obj.setSourcedidSource(XmlUtil.getValueElementValue(eleRoot, "SOURCEDID_SOURCE"));
    // The new Term's own availability is passed to parseBoolean as the fallback, so its
    // constructor default stands when ISAVAILABLE gives no usable value.
    obj.setIsAvailable(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(eleRoot, "ISAVAILABLE"), obj.getIsAvailable()));

    Element descElement = XmlUtil.getFirstNamedElement(eleRoot, "DESCRIPTION", false);

    // When there is no DESCRIPTION element the setter is skipped, and the Term keeps whatever
    // description it was constructed with.
    if (descElement != null)
    {
      // TEXT is read as element content and TYPE as a value element mapped to a text type, the
      // same split the persister uses when writing them.
      obj.setDescription(new FormattedText(XmlUtil.getElementValue(
          descElement, "TEXT"), FormattedTextMapping.stringToType(
          XmlUtil.getValueElementValue(descElement, "TYPE"))));
    }

    String duration = XmlUtil.getValueElementValue(eleRoot, "DURATION");
    // An empty duration, as written for a term without one, is read back as null.
    obj.setDuration(StringUtil.isEmpty(duration) ? null : Term.TermDuration.fromValue(duration));

    obj.setStartDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(eleRoot, "START_DATE")));
    obj.setEndDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(eleRoot, "END_DATE")));
    obj.setRowStatus(XmlUtil.parseInteger(XmlUtil.getValueElementValue(eleRoot, "ROW_STATUS")));
    obj.setDaysOfUse(XmlUtil.parseInteger(XmlUtil.getValueElementValue(eleRoot, "DAYS_OF_USE")));

    obj.setDataSrcId(XmlUtil.parseId(_pm.getContainer(), BbDataSource.DATA_TYPE,
                        XmlUtil.getValueElementValue(eleRoot, "DATA_SRC_ID")));

    return obj;
  }

  public Term load(InputStream inputStream) throws IllegalArgumentException,
      PersistenceException
  {
    try
    {
      // The catch below also receives exceptions thrown by load(Element), so a non-TERM root
      // reaches the caller as a PersistenceException rather than an IllegalArgumentException.
      return load(XmlUtil.createDocFromInputStream(inputStream)
                         .getDocumentElement());
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance()
                                                    .getBundle(
          "common");
      throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
    }
  }

  public List<Term> loadList(Element eleRoot)
      throws IllegalArgumentException, PersistenceException
  {
    if (!eleRoot.getNodeName().equals("TERMS"))
    {
      throw new IllegalArgumentException();
    }
    List<Term> list = new ArrayList<Term>();
    NodeList childList = eleRoot.getChildNodes();
    for (int nLoop = 0; nLoop < childList.getLength(); nLoop++)
    {
      Node childNode = childList.item(nLoop);
      // Only element children named TERM are loaded, and whitespace text nodes and other elements
      // are skipped. A TERMS root with no TERM children yields an empty list.
      if (childNode instanceof Element
          && childNode.getNodeName().equals("TERM"))
      {
        // If one TERM fails, its exception propagates and the terms already read are discarded.
        list.add(load((Element) childNode));
      }
    }
    return list;

  }

  public List<Term> loadList(InputStream inputStream)
      throws IllegalArgumentException, PersistenceException
  {
    try
    {
      return loadList(XmlUtil.createDocFromInputStream(inputStream)
                             .getDocumentElement());
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance()
                                                    .getBundle(
          "common");
      throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
    }
  }

}
