/*
 * Reads the XML attachment of an RPA integration, whose location the attachment DAO gives as a URL
 * or a file path. getReport turns it into ordered maps of reports, tables and fields. createXML
 * appends a files element to a fresh copy and returns it as indented UTF-8 text. Both go through
 * readDocument, and both look only at direct child elements that carry a code attribute. Read,
 * parse and serialisation failures are logged and rethrown as KDBizException.
 */
package kd.epm.eb.business.rpa;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.rpa.dao.RpaIntegrationAttachmentDao;
import kd.epm.eb.business.rpa.model.JQReport;
import kd.epm.eb.business.rpa.model.JQTable;

import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 读写RPA集成的简群 xml 附件。
 * xml 结构：根节点下每个带 code 的元素是一张报表，报表下每个带 code 的元素是一张表格（元素名
 * subtable 为浮动表），表格下每个带 code 的元素是一个字段（name 为字段名称）。
 */
public class RpaXmlOperatorHelper {
    private static final Log log = LogFactory.getLog(RpaXmlOperatorHelper.class);

    /**
     * 集成 xml 附件中的报表，key 为报表编号
     */
    public static Map<String, JQReport> getReport(long rpaInteId) {
        Document document = readDocument(rpaInteId);
        // LinkedHashMap keeps document order. A later report with the same code replaces the
        // earlier value but stays at the first one's position.
        Map<String, JQReport> reports = new LinkedHashMap<>(16);
        for (Element reportEle : childElements(document.getDocumentElement())) {
            JQReport report = new JQReport(reportEle.getAttribute("code"), reportEle.getAttribute("name"));
            for (Element tableEle : childElements(reportEle)) {
                // The tag name is kept as the table type, so a subtable element is told apart from
                // a plain table only by its element name.
                JQTable table = new JQTable(tableEle.getAttribute("code"), tableEle.getTagName());
                for (Element fieldEle : childElements(tableEle)) {
                    String fieldCode = fieldEle.getAttribute("code");
                    table.getFields().add(fieldCode);
                    table.getFieldNames().put(fieldCode, fieldEle.getAttribute("name"));
                }
                // Tables are keyed by code, so two tables with one code in a report leave only the
                // last.
                report.getTables().put(table.getCode(), table);
            }
            reports.put(report.getCode(), report);
        }
        return reports;
    }

    /**
     * 导出包中的 xml：集成 xml 附件的内容，加上每个导出文件对应的 csv 文件
     * （csvFileMap: key 文件名，value 为 csv 文件名和内容）
     */
    public static String createXML(long rpaInteId, Map<String, Pair<String, StringBuilder>> csvFileMap) {
        // The document is parsed again on every call, so the appended files element never reaches
        // a document that getReport returned.
        Document document = readDocument(rpaInteId);
        Element filesEle = document.createElement("files");
        for (Map.Entry<String, Pair<String, StringBuilder>> entry : csvFileMap.entrySet()) {
            Element fileEle = document.createElement("file");
            fileEle.setAttribute("name", entry.getKey());
            // Only the csv file name, the left of the pair, goes into the XML; the StringBuilder
            // content is not written here.
            fileEle.setAttribute("csv", entry.getValue().getLeft());
            filesEle.appendChild(fileEle);
        }
        // The files element has no code attribute, so getReport's walk would skip it if this
        // output were read back.
        document.getDocumentElement().appendChild(filesEle);
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    private static Document readDocument(long rpaInteId) {
        String xmlUrl = RpaIntegrationAttachmentDao.getInstance().getXmlFileUrl(rpaInteId);
        // A value containing "://" is opened as a URL, anything else as a local file path;
        // try-with-resources closes the stream once parsing ends.
        try (InputStream in = xmlUrl.contains("://") ? new URL(xmlUrl).openStream() : new FileInputStream(xmlUrl)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this feature set, any document carrying a DOCTYPE declaration fails to parse
            // and surfaces as the KDBizException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(in);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The message is the localised prefix followed by the cause's own message.
            throw new KDBizException(ResManager.loadKDString("读取集成xml附件失败：", "RpaXmlOperatorHelper_0", "epm-eb-business", new Object[0]) + e.getMessage());
        }
    }

    /**
     * Only direct children are returned. Text, comments and elements without a code attribute are
     * dropped, so nesting deeper than one level needs a further call per level.
     */
    private static java.util.List<Element> childElements(Element parent) {
        java.util.List<Element> children = new java.util.ArrayList<>(16);
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && ((Element) node).hasAttribute("code")) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
