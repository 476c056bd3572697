/*
 * Stand-in for the EDOC 1.x container library, written for this project from its callers:
 * creates a new, empty EDOC 1.x container or reads one saved by EDOC.saveTo.
 */
package lv.pasts.eme.edoc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;

public final class EDOCBuilder {

    private EDOCBuilder() {
    }

    /** A new container of format version 1.x, for example "1.02". */
    public static EDOC newEDOC(String version) throws EDOCException {
        if (version == null || !version.startsWith("1.")) {
            throw new EDOCException("Unsupported EDOC format version: " + version, EDOCException.INVALID_DOCUMENT);
        }
        EDOC edoc = new EDOC(createTempDir(null));
        edoc.baseProperties.set("eDoc_Format", version);
        synchronized (EDOCConstants.TIMESTAMP) {
            edoc.baseProperties.set("Created", EDOCConstants.TIMESTAMP.format(new Date()));
        }
        return edoc;
    }

    /**
     * Reads a container saved by EDOC.saveTo. The data files are copied into a new directory
     * under tempDir, or under the system's temporary directory when tempDir is null.
     */
    public static EDOC openEDOC(File file, File tempDir) throws EDOCException {
        EDOC edoc = new EDOC(createTempDir(tempDir));
        try {
            read(edoc, file);
            return edoc;
        } catch (Exception ex) {
            try {
                edoc.close();
            } catch (EDOCException closeEx) {
                ex.addSuppressed(closeEx);
            }
            if (ex instanceof EDOCException) {
                throw (EDOCException) ex;
            }
            throw new EDOCException("Cannot read the EDOC container " + file + ": " + ex.getMessage(),
                    EDOCException.INVALID_DOCUMENT, ex);
        }
    }

    private static void read(EDOC edoc, File file) throws Exception {
        byte[] properties = null;
        byte[] signatures = null;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file.toPath()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                } else if (EDOC.PROPERTIES_ENTRY.equals(name)) {
                    properties = readAll(zip);
                } else if (EDOC.SIGNATURES_ENTRY.equals(name)) {
                    signatures = readAll(zip);
                } else if (name.startsWith(EDOC.DATA_PREFIX)) {
                    String fileName = name.substring(EDOC.DATA_PREFIX.length());
                    if (fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\")
                            || fileName.equals(".") || fileName.equals("..") || edoc.files.containsKey(fileName)) {
                        throw invalid("bad or repeated data file name: " + name);
                    }
                    File copy = new File(edoc.tempDir, fileName);
                    Files.copy(zip, copy.toPath());
                    edoc.files.put(fileName, new EDOCDataFile(fileName, copy));
                } else {
                    throw invalid("unknown entry " + name);
                }
            }
        }
        if (properties == null) {
            throw invalid("no " + EDOC.PROPERTIES_ENTRY);
        }
        readProperties(edoc, EDOCXml.parse(properties).getDocumentElement());
        if (signatures != null) {
            readSignatures(edoc, EDOCXml.parse(signatures).getDocumentElement());
        }
    }

    private static void readProperties(EDOC edoc, Element root) throws EDOCException {
        if (!"edoc".equals(root.getNodeName())) {
            throw invalid("the properties entry has no edoc element");
        }
        for (Element group : EDOCXml.children(root, "properties")) {
            String kind = group.getAttribute("kind");
            EDOCProperties target;
            if (EDOCProperties.BASE.equals(kind)) {
                target = edoc.baseProperties;
            } else if (EDOCProperties.CORE.equals(kind)) {
                target = edoc.coreProperties;
            } else if (EDOCProperties.EXTENDED.equals(kind)) {
                target = edoc.extendedProperties = new EDOCProperties(kind, group.getAttribute("name"));
            } else {
                throw invalid("unknown properties kind " + kind);
            }
            for (Element p : EDOCXml.children(group, "property")) {
                String key = p.getAttribute("key");
                target.set(key, p.getTextContent());
                String description = EDOCXml.attr(p, "description");
                if (description != null) {
                    target.descriptions.put(key, description);
                }
            }
        }
        for (Element t : EDOCXml.children(root, "template")) {
            edoc.template.description = EDOCXml.attr(t, "description");
            edoc.template.id = EDOCXml.attr(t, "id");
            edoc.template.url = EDOCXml.attr(t, "url");
            edoc.template.organization = EDOCXml.attr(t, "organization");
            edoc.template.version = EDOCXml.attr(t, "version");
        }
    }

    private static void readSignatures(EDOC edoc, Element root) throws EDOCException {
        Base64.Decoder b64 = Base64.getDecoder();
        for (Element e : EDOCXml.children(root, "signature")) {
            String id = e.getAttribute("id");
            String signedInfo = EDOCXml.text(e, "signedInfo");
            String value = EDOCXml.text(e, "signatureValue");
            String certificate = EDOCXml.text(e, "certificate");
            String timeStamp = EDOCXml.text(e, "timeStamp");
            if (id.isEmpty() || signedInfo == null || value == null || certificate == null
                    || edoc.signatures.containsKey(id)) {
                throw invalid("incomplete or repeated signature " + id);
            }
            edoc.signatures.put(id, new EDOCSignature(id, b64.decode(signedInfo.trim()), b64.decode(value.trim()),
                    b64.decode(certificate.trim()), timeStamp == null ? null : b64.decode(timeStamp.trim())));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static EDOCException invalid(String what) {
        return new EDOCException("Not a valid EDOC container: " + what, EDOCException.INVALID_DOCUMENT);
    }

    private static File createTempDir(File parent) throws EDOCException {
        try {
            return parent == null ? Files.createTempDirectory("edoc").toFile()
                    : Files.createTempDirectory(parent.toPath(), "edoc").toFile();
        } catch (IOException ex) {
            throw new EDOCException("Cannot create a temporary directory: " + ex.getMessage(), 0, ex);
        }
    }
}
