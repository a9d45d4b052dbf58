package blackboard.platform.syllabus;

import blackboard.base.FormattedText;
import blackboard.data.syllabus.CourseSyllabus;
import blackboard.data.syllabus.SyllabusLesson;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.UuidFactory;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CourseSyllabusXmlBuilder
{
  /**
   * Write the XML representation of a CourseSyllabus object to a file.
   * 
   * @param syllabus       the course syllabus object
   * @param targetFile     the file to write
   * @throws IOException   if unable to write the file
   */
  public void createXmlFile(CourseSyllabus syllabus, File targetFile)
      throws IOException
  {
    Document doc = convertToXml(syllabus);
    XmlUtil.createFileFromDoc(targetFile.getAbsolutePath(), doc);
  }

  /**
   * Convert an object to a Document.
   * 
   * @param syllabusObj the course syllabus object
   * @return a Document object
   */
  public Document convertToXml(CourseSyllabus syllabusObj)
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("syllabus_builder");
    
    Document doc = XmlUtil.buildDocument();

    Element rootElement = XmlUtil.buildElement(doc, "SYLLABUSBUILDER", "");
    doc.appendChild(rootElement);

    Element childElementMain = XmlUtil.buildChildElement(doc, rootElement,
        "MAIN", "");
    rootElement.appendChild(childElementMain);

    if (StringUtil.notEmpty(syllabusObj.getDescriptionTitle()))
    {
      Element childElementDescName = XmlUtil.buildChildElement(doc,
          childElementMain, "DESCTEXT", syllabusObj.getDescriptionTitle());
      childElementMain.appendChild(childElementDescName);
    }

    if (StringUtil.notEmpty(syllabusObj.getLearningObjectivesTitle()))
    {
      Element childElementLearnName = XmlUtil.buildChildElement(doc,
          childElementMain, "LEARNTEXT", syllabusObj
              .getLearningObjectivesTitle());
      childElementMain.appendChild(childElementLearnName);
    }

    if (StringUtil.notEmpty(syllabusObj.getRequiredMaterialsTitle()))
    {
      Element childElementMaterialName = XmlUtil.buildChildElement(doc,
          childElementMain, "MATERIALTEXT", syllabusObj
              .getRequiredMaterialsTitle());
      childElementMain.appendChild(childElementMaterialName);
    }

    Element childElementLessonName = XmlUtil.buildChildElement(doc,
        childElementMain, "LESSONTEXT", bundle.getString("syllabus_lesson.title"));
    childElementMain.appendChild(childElementLessonName);

    Element childElementTitle = XmlUtil.buildChildElement(doc,
        childElementMain, "TITLE", syllabusObj.getTitle());
    childElementMain.appendChild(childElementTitle);

    FormattedText description = syllabusObj.getDescription();
    writeFormattedTextElement(doc, childElementMain, "DESCRIPTION",
        description);

    FormattedText learningObjectives = syllabusObj.getLearningObjectives();
    writeFormattedTextElement(doc, childElementMain, "LEARNINGOBJECTIVES",
        learningObjectives);

    FormattedText requiredMaterials = syllabusObj.getRequiredMaterials();
    writeFormattedTextElement(doc, childElementMain, "REQUIREDMATERIALS",
        requiredMaterials);

    Element childElementHeaderColor = XmlUtil.buildChildElement(doc,
        childElementMain, "HEADERCOLOR", syllabusObj.getHeaderColor());
    childElementMain.appendChild(childElementHeaderColor);

    Element childElementTextColor = XmlUtil.buildChildElement(doc,
        childElementMain, "TEXTCOLOR", syllabusObj.getTextColor());
    childElementMain.appendChild(childElementTextColor);

    if (StringUtil.notEmpty(syllabusObj.getBackgroundColor()))
    {
      Element childElementBgColor = XmlUtil.buildChildElement(doc,
          childElementMain, "BGCOLOR", syllabusObj.getBackgroundColor());
      childElementMain.appendChild(childElementBgColor);
    }

    if (StringUtil.notEmpty(syllabusObj.getPatternDesign()))
    {
      Element childElementBgPattern = XmlUtil.buildChildElement(doc,
          childElementMain, "BGPATTERN", syllabusObj.getPatternDesign());
      childElementMain.appendChild(childElementBgPattern);
    }

    if (StringUtil.notEmpty(syllabusObj.getFrameColor()))
    {
      Element childElementFrameColor = XmlUtil.buildChildElement(doc,
          childElementMain, "FRAMECOLOR", syllabusObj.getFrameColor());
      childElementMain.appendChild(childElementFrameColor);
    }

    Element childElementUuid = XmlUtil.buildChildElement(doc,
        childElementMain, "UUID", UuidFactory.createUuid());
    childElementMain.appendChild(childElementUuid);

    Element childElementNumOfLessons = XmlUtil.buildValueElement(doc, "NUMOFLESSONS", syllabusObj.getNumberOfLessons());
    rootElement.appendChild(childElementNumOfLessons);

    Element childElementStyle = XmlUtil.buildValueElement(doc, "STYLE", syllabusObj.getStyle().toExternalString());
    rootElement.appendChild(childElementStyle);
    
    List<SyllabusLesson> lessonList = syllabusObj.getLessonList();

    for (int cnt = 0; cnt < lessonList.size(); cnt++)
    {
      SyllabusLesson value = lessonList.get(cnt);
      String posValue = Integer.toString(cnt);

      Element childElementLessons = XmlUtil.buildChildElement(doc, rootElement, "LESSON", "");
      childElementLessons.setAttribute("pos", posValue);
      rootElement.appendChild(childElementLessons);

      Element childElementLessonTitle = XmlUtil.buildChildElement(doc,
          childElementLessons, "LESSONTITLE", value.getTitle());
      childElementLessons.appendChild(childElementLessonTitle);

      Element lessonDescription = XmlUtil.buildChildElement(doc,
          childElementLessons, "DESCRIPTION", value.getDescription()
              .getText());
      String descriptionType = FormattedTextMapping.typeToString(value
          .getDescription().getType());
      lessonDescription.setAttribute("formatType", descriptionType);
      childElementLessons.appendChild(lessonDescription);

      Element childElementLessonDate = XmlUtil.buildChildElement(doc,
          childElementLessons, "LESSONDATE", value.getLessonDate());
      childElementLessons.appendChild(childElementLessonDate);
      
      Element childElementLessonTime = XmlUtil.buildChildElement(doc,
          childElementLessons, "LESSONTIME", value.getLessonTime());
      childElementLessons.appendChild(childElementLessonTime);

      Element childElementLessonTitleColor = XmlUtil.buildChildElement(doc,
          childElementLessons, "LESSONTITLECOLOR", value.getLessonTitleColor());
      childElementLessons.appendChild(childElementLessonTitleColor);

      if (!value.getHasNoTime())
      {
        Element childElementLessonStartTime = XmlUtil.buildChildElement(doc,
            childElementLessons, "LESSONSTARTTIME", value.getPersistentStartTime());
        childElementLessons.appendChild(childElementLessonStartTime);

        Element childElementLessonEndTime = XmlUtil.buildChildElement(doc,
            childElementLessons, "LESSONENDTIME", value.getPersistentEndTime());
        childElementLessons.appendChild(childElementLessonEndTime);
      }
    }
    return doc;
  }

  /**
   * Translates the xml file into HTML using the XSLT files.
   * 
   * @param syllabus the syllabus object to translate
   * @return the formatted HTML
   * @throws TransformerException if an error occurs in the transformer 
   */
  public String translate(CourseSyllabus syllabus) throws TransformerException
  {
    // Convert the java object into XML
    Document doc = convertToXml(syllabus);
    escapePlainText(doc);
    
    TransformerFactory tFactory = TransformerFactory.newInstance();
    StreamSource streamSource = getXslStreamSource(syllabus.getStyle());
    Transformer transformer = tFactory.newTransformer(streamSource);

    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    transformer.setOutputProperty(OutputKeys.METHOD, "html");

    StringWriter buffer = new StringWriter();
    transformer.transform(new DOMSource(doc), new StreamResult(buffer));
    String results = buffer.toString();
    
    // Replace the escaped data with the actual data: HTML text becomes markup again, while plain
    // text, escaped once more by escapePlainText, stays escaped.
    results = TextFormat.unescape(results);
    
    // Replace the name variable with the syllabus name
    results = replaceSyllabusName(syllabus.getTitle(), results);

    return results;
  }

  /**
   * Translate the XML document creating only the HTML header.
   * 
   * @param syllabus the syllabus object to translate
   * @return the formatted HTML header
   */
  public String translateHeader(CourseSyllabus syllabus)
  {
    try
    {
      // Convert the java object into XML
      Document doc = convertToXml(syllabus);
      escapePlainText(doc);

      // Get just the MAIN element
      Node sourceNode = XmlUtil.getFirstNamedElement(doc.getDocumentElement(), "MAIN");

      TransformerFactory tFactory = TransformerFactory.newInstance();
      StreamSource streamSource = getXslStreamSource(syllabus.getStyle());
      Transformer transformer = tFactory.newTransformer(streamSource);

      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.setOutputProperty(OutputKeys.METHOD, "html");

      StringWriter buffer = new StringWriter();
      transformer.transform(new DOMSource(sourceNode), new StreamResult(buffer));
      String results = buffer.toString();

      // Replace the escaped data with the actual data: HTML text becomes markup again, while
      // plain text, escaped once more by escapePlainText, stays escaped.
      results = TextFormat.unescape(results);

      // write the results to the log
      LogServiceFactory.getInstance().logDebug(results);
      
      // Replace the name variable with the syllabus name
      results = replaceSyllabusName(syllabus.getTitle(), results);

      return results;
    }
    catch (Exception e)
    {
      return "";
    }
  }

  /**
   * Escapes the text of every element other than HTML and smart text, so that the unescaping of
   * the transformed output leaves that text escaped instead of turning it into markup.
   */
  private void escapePlainText(Document doc)
  {
    NodeList elements = doc.getElementsByTagName("*");
    for (int i = 0; i < elements.getLength(); i++)
    {
      Element element = (Element) elements.item(i);
      String formatType = element.getAttribute("formatType");
      Node text = element.getFirstChild();
      if ((formatType.length() == 0 || FormattedTextMapping.stringToType(formatType) == FormattedText.Type.PLAIN_TEXT)
          && text != null && text.getNodeType() == Node.TEXT_NODE)
      {
        text.setNodeValue(TextFormat.escapeEx(text.getNodeValue()));
      }
    }
  }

  /**
   * Replace the name placeholder with the syllabus name, escaped and with spaces turned into
   * underscores.
   */
  private String replaceSyllabusName(String syllabusName, String xsl)
  {
    String newXsl = "";
    String nameVar = "@X@name@X@";
    syllabusName = StringUtil.replace(TextFormat.escapeEx(syllabusName), " ", "_");
    newXsl = StringUtil.replace(xsl, nameVar, syllabusName);
    return newXsl;
  }

  /**
   * Return the input stream XSLT based on the style type
   * 
   * @param syllabusStyle the syllabus style
   * @return the XSLT stream source
   */
  private StreamSource getXslStreamSource(CourseSyllabus.Style syllabusStyle)
  {
    String fileName = syllabusStyle.toExternalString() + ".xsl";
    
    InputStream in = this.getClass().getResourceAsStream(fileName);
    return new StreamSource(in);
  }

  /**
   * Load a syllabus XmlFile into a CourseSyllabus object.
   * 
   * @param syllabusFile
   *          File
   * @return CourseSyllabus object
   */
  public CourseSyllabus loadCourseSyllabus(File syllabusFile)
      throws FileNotFoundException, IOException, SAXException
  {
    CourseSyllabus syllabus = new CourseSyllabus();
    Document doc = XmlUtil.createDocFromFile(syllabusFile.getAbsolutePath());

    Element rootElement = doc.getDocumentElement();

    String strStyle = XmlUtil.getValueElementValue(rootElement, "STYLE");

    syllabus.setStyle(CourseSyllabus.Style.fromExternalString(strStyle));

    Element mainNode = XmlUtil.getFirstNamedElement(rootElement, "MAIN");

    syllabus.setDescriptionTitle(XmlUtil.getElementValue(mainNode, "DESCTEXT"));
    syllabus.setLearningObjectivesTitle(XmlUtil.getElementValue(mainNode,
        "LEARNTEXT"));
    syllabus.setRequiredMaterialsTitle(XmlUtil.getElementValue(mainNode,
        "MATERIALTEXT"));
    syllabus.setTitle(XmlUtil.getElementValue(mainNode, "TITLE"));
    
    Element description = XmlUtil.getFirstNamedElement(mainNode, "DESCRIPTION");
    syllabus.setDescription(readFormattedTextElement(description));
    
    Element learningObjectives = XmlUtil.getFirstNamedElement(mainNode, "LEARNINGOBJECTIVES");
    syllabus.setLearningObjectives(readFormattedTextElement(learningObjectives));

    Element requiredMaterials = XmlUtil.getFirstNamedElement(mainNode, "REQUIREDMATERIALS");
    syllabus.setRequiredMaterials(readFormattedTextElement(requiredMaterials));

    syllabus.setHeaderColor(XmlUtil.getElementValue(mainNode, "HEADERCOLOR"));
    syllabus.setTextColor(XmlUtil.getElementValue(mainNode, "TEXTCOLOR"));

    Element bgColor = XmlUtil.getFirstNamedElement(mainNode, "BGCOLOR");

    if (bgColor != null && bgColor.getFirstChild() != null)
    {
      syllabus.setBackgroundColor(XmlUtil.getElementValue(bgColor));
      syllabus.setBackground("bgColor");
    }

    Element bgPattern = XmlUtil.getFirstNamedElement(mainNode, "BGPATTERN");

    if (bgPattern != null && bgPattern.getFirstChild() != null)
    {
      syllabus.setPatternDesign(XmlUtil.getElementValue(bgPattern));
      syllabus.setBackgroundColor("FFFFFF");
      syllabus.setBackground("bgPattern");
    }

    syllabus.setFrameColor(XmlUtil.getElementValue(mainNode, "FRAMECOLOR"));

    NodeList lessons = rootElement.getElementsByTagName("LESSON");

    List<SyllabusLesson> lessonList = new ArrayList<SyllabusLesson>();

    for (int i = 0; i < lessons.getLength(); i++)
    {
      Element lessonElement = (Element) lessons.item(i);

      SyllabusLesson lesson = new SyllabusLesson();

      lesson.setPosition(lessonElement.getAttribute("pos"));
      lesson.setTitle(XmlUtil.getElementValue(lessonElement, "LESSONTITLE"));

      lesson.setDescription(getLessonDescription(lessonElement));

      lesson.setPersistentLessonDate(XmlUtil.getElementValue(lessonElement, "LESSONDATE"));
      
      String startTime = XmlUtil.getElementValue(lessonElement, "LESSONSTARTTIME");
      String endTime = XmlUtil.getElementValue(lessonElement, "LESSONENDTIME");
      lesson.setPersistentStartEndTimes(startTime, endTime);
      
      String lessonTime = XmlUtil.getElementValue(lessonElement, "LESSONTIME");
      
      if (StringUtil.isEmpty(lessonTime))
        lesson.setHasNoTime();
      
      lesson.setLessonTitleColor(XmlUtil.getElementValue(lessonElement, "LESSONTITLECOLOR"));
      lessonList.add(lesson);
    }

    syllabus.setLessonList(lessonList);
    return syllabus;
  }

  /**
   * Convert a formatted text element in the syllabus xml file to a FormattedText object
   * 
   * @param element the formatted text element
   * @return FormattedText object 
   */
  private FormattedText readFormattedTextElement(Element element)
  {
    String text = XmlUtil.getElementValue(element);
    FormattedText.Type descriptionType = FormattedText.Type.DEFAULT;

    if (element.hasAttributes()
        && element.getAttributes().getNamedItem("formatType") != null)
    {
      String descriptionTypeStr = element.getAttributes().getNamedItem(
          "formatType").getNodeValue();

      descriptionType = FormattedTextMapping.stringToType(descriptionTypeStr);
    }

    return new FormattedText(text, descriptionType);
  }
  
  /**
   * Write a formatted text element
   * @param doc the XML document
   * @param element the parent element
   * @param elementName the name of the element to write
   * @param formattedText the text to write
   */
  private void writeFormattedTextElement(Document doc, Element element, String elementName, FormattedText formattedText)
  {
    Element childElementRequiredMaterials = 
      XmlUtil.buildChildElement(doc, element, elementName, formattedText.getText());
    
    String textType = FormattedTextMapping.typeToString(formattedText.getType()); 
    childElementRequiredMaterials.setAttribute("formatType", textType);
    element.appendChild(childElementRequiredMaterials);
  }

  /**
   * Extracts the lesson description and type from the element in the xml file.
   * 
   * @param lessonElement XML document element
   * @return FormattedText object of the lesson description
   */
  private FormattedText getLessonDescription(Element lessonElement)
  {
    Element description = XmlUtil.getFirstNamedElement(lessonElement, "DESCRIPTION");
    String descriptionText = XmlUtil.getElementValue(description);
    Node typeNode = description.getAttributes().getNamedItem("formatType");
    FormattedText.Type descriptionType = null;

    if (null != typeNode)
      descriptionType = FormattedTextMapping.stringToType(typeNode.getNodeValue());

    return new FormattedText(descriptionText, descriptionType);
  }
}
