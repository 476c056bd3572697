/*
 * Serializes an ErrorReport into an XML byte array with a fixed layout. One report element sits
 * inside the root and holds the current UTC time, the code, message, summary, technical details,
 * product version with JVM architecture, and operating system. appendElement adds each child and
 * leaves it empty when the value is null, so these seven elements are always present. Up to two
 * dependency entries, each with a name and a content child, are added when their versions are
 * known.
 */
package lv.synerix.signanywhere;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import lv.eparaksts.util.XmlDocument;
import lv.synerix.signanywhere.installer.DependencyInfo;
import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds error report XML document.
 */
public class ErrorReportXmlBuilder {

  private static final Logger LOG = LogManager.getLogger(ErrorReportXmlBuilder.class);

  private static final String ROOT_TAG = "eparaksts";
  private static final String REPORT_TAG = "error_report";
  private static final String TIME_TAG = "time";
  private static final String CODE_TAG = "code";
  private static final String MESSAGE_TAG = "message";
  private static final String REASON_TAG = "reason";
  private static final String DETAILS_TAG = "details";
  private static final String PRODUCT_TAG = "product";
  private static final String OS_TAG = "os";
  private static final String DEPENDENCY_TAG = "dependency";
  private static final String NAME_TAG = "name";
  private static final String TYPE_TAG = "type";
  private static final String CONTENT_TAG = "content";

  /**
   * Builds xml document with current error report.
   *
   * @return xml document as array of bytes
   */
  public static byte[] buildXml(ErrorReport err) {
    Document doc = XmlDocument.newDocument();

    //Root element
    Element root = doc.createElement(ROOT_TAG);
    doc.appendChild(root);

    Element reportEl = doc.createElement(REPORT_TAG);
    root.appendChild(reportEl);

    Date now = new Date();
    // A fresh formatter is made on each call and fixed to GMT, so the literal Z in the pattern
    // matches the zone actually used.
    DateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    TimeZone gmtTime = TimeZone.getTimeZone("GMT+00:00");
    gmtFormat.setTimeZone(gmtTime);
    appendElement(reportEl, TIME_TAG, now, gmtFormat);

    appendElement(reportEl, CODE_TAG, err.getCode(), null);
    appendElement(reportEl, MESSAGE_TAG, err.getMessage(), null);
    // The reason element carries getSummary, not getReason.
    appendElement(reportEl, REASON_TAG, err.getSummary(), null);
    appendElement(reportEl, DETAILS_TAG, err.getTechnicalDetails(), null);

    String arch = System.getProperty("os.arch").toLowerCase();

    // Example: a product version followed by the lower-cased architecture in parentheses, such as
    // "(amd64)".
    appendElement(reportEl, PRODUCT_TAG, SignAnywhere.getProductVersion() + " (" + arch + ")", null);

    String osArchitecture = SystemUtils.getOsArchitecture();

    appendElement(reportEl, OS_TAG, SystemUtils.getOsName()
      + " (" + SystemUtils.getOsVersion() + ") " + osArchitecture, null);

    //Dependencies
    DependencyInfo depInfo;
    // A failure while loading dependency info is only logged; the report is still serialized with
    // the elements already added.
    try {
      depInfo = DependencyInfo.load();
      String eid = depInfo.getVersion("eid");
      if (eid != null) {
        Element child = doc.createElement(DEPENDENCY_TAG);
        reportEl.appendChild(child);
        appendElement(child, NAME_TAG, "eid", null);
        appendElement(child, CONTENT_TAG, eid, null);
      }
      String oberthurVersion = depInfo.getVersion("oberthur");
      if (oberthurVersion != null) {
        Element child = doc.createElement(DEPENDENCY_TAG);
        reportEl.appendChild(child);
        appendElement(child, NAME_TAG, "oberthur", null);
        appendElement(child, CONTENT_TAG, oberthurVersion, null);
      }

    } catch (Exception ex) {
      LOG.error(ex.getMessage(), ex);
    }
    return XmlDocument.nodeToByteArray(doc);
  }

  /**
   * The element is created even when value is null, which gives an empty element. With a Format
   * the text comes from f.format; otherwise it comes from toString.
   */
  private static void appendElement(Element reportEl, String name, Object value, Format f) {
    Document doc = reportEl.getOwnerDocument();
    Element child = doc.createElement(name);
    reportEl.appendChild(child);
    if (value != null) {
      if (f != null) {
        child.appendChild(doc.createTextNode(f.format(value)));
      } else {
        child.appendChild(doc.createTextNode(value.toString()));
      }
    }
  }
}
