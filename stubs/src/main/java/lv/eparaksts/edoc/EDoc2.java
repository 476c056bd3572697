/*
 * Stand-in for the signing library's eDoc 2.0 / ASiC-E container, written for this project from its callers:
 * reads and writes the zip (mimetype, data files, META-INF/manifest.xml, META-INF/signatures*.xml) and holds its signatures.
 */
package lv.eparaksts.edoc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import lv.eparaksts.conf.ConfigManager;
import lv.eparaksts.util.XmlDocument;
import lv.eparaksts.validation.ValidationPolicy;
import lv.eparaksts.validation.ValidationResult;

/**
 * Holds an ASiC-E zip as data files, signatures, signature files and other META-INF entries. read
 * requires "mimetype" as the first entry. It copies each data entry into a temporary folder
 * (setting "edoc.temp.dir", else java.io.tmpdir) and rejects names that resolve outside it. It
 * takes media types from the manifest and parses each META-INF/signatures*.xml, registering
 * Signature Id attributes for lookup. Adding or removing a data file drops the stored manifest, so
 * writeTo builds a new one. addSignature uses the first free "S<n>" Id and the first free
 * signatures<f>.xml name. writeTo refuses while any signature has no bytes or no value. It writes
 * the stored mimetype first, then data files, manifest, other META-INF entries and signature
 * files, into a ".part" file that is then moved over the target. Data file bytes are read from
 * their local files only at write time, so close, which deletes the temporary copies, must come
 * after the last writeTo of a container that was read.
 */
public class EDoc2 {

    private static final Logger log = LogManager.getLogger(EDoc2.class);

    static final String VERSION = "2.0";
    static final String MIMETYPE = "application/vnd.etsi.asic-e+zip";
    static final String MIMETYPE_ENTRY = "mimetype";
    static final String META_INF = "META-INF/";
    static final String MANIFEST_ENTRY = "META-INF/manifest.xml";
    static final String MANIFEST_NS = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0";

    private final String version;
    private final List<DataObject> dataObjects = new ArrayList<>();
    private final List<EDoc2Signature> signatures = new ArrayList<>();
    /** Signature files by entry name, in container order. */
    private final Map<String, SignatureFile> signatureFiles = new LinkedHashMap<>();
    /** Other META-INF entries, kept as read. */
    private final Map<String, byte[]> otherEntries = new LinkedHashMap<>();
    /** The manifest as read; null once the data objects change. */
    private byte[] manifestBytes;
    private Path tempDir;

    EDoc2(String version) {
        this.version = version;
    }

    static EDoc2 read(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            if (!entries.hasMoreElements()) {
                throw new EDoc2Exception("empty container: " + file.getName(), EDoc2Exception.INVALID_FORMAT);
            }
            ZipEntry first = entries.nextElement();
            if (!MIMETYPE_ENTRY.equals(first.getName())
                    || !MIMETYPE.equals(new String(readEntry(zip, first), StandardCharsets.US_ASCII).trim())) {
                throw new EDoc2Exception("not an ASiC-E container: " + file.getName(), EDoc2Exception.INVALID_FORMAT);
            }
            Map<String, byte[]> meta = new LinkedHashMap<>();
            List<ZipEntry> data = new ArrayList<>();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                if (e.isDirectory()) {
                    continue;
                }
                if (e.getName().startsWith(META_INF)) {
                    meta.put(e.getName(), readEntry(zip, e));
                } else {
                    data.add(e);
                }
            }
            byte[] manifest = meta.remove(MANIFEST_ENTRY);
            Map<String, String> mediaTypes = new LinkedHashMap<>();
            String version = manifest != null ? readManifest(manifest, mediaTypes) : null;

            EDoc2 edoc = new EDoc2(version);
            edoc.manifestBytes = manifest;
            try {
                Path dir = edoc.tempDir();
                for (ZipEntry e : data) {
                    Path target = dir.resolve(e.getName()).normalize();
                    if (!target.startsWith(dir)) {
                        throw new EDoc2Exception("bad data file name: " + e.getName(), EDoc2Exception.INVALID_FORMAT);
                    }
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, target);
                    }
                    String type = mediaTypes.get(e.getName());
                    edoc.dataObjects.add(new DataObject(e.getName(), target.toFile(),
                            type != null ? type : guessMediaType(e.getName())));
                }
                for (Map.Entry<String, byte[]> e : meta.entrySet()) {
                    String name = e.getKey().substring(META_INF.length());
                    if (name.startsWith("signatures") && name.endsWith(".xml")) {
                        edoc.readSignatureFile(e.getKey(), e.getValue());
                    } else {
                        edoc.otherEntries.put(e.getKey(), e.getValue());
                    }
                }
            } catch (RuntimeException | IOException ex) {
                edoc.close();
                throw ex;
            }
            log.debug("read " + file.getName() + ": " + edoc.dataObjects.size() + " data files, "
                    + edoc.signatures.size() + " signatures");
            return edoc;
        } catch (IOException e) {
            throw new EDoc2Exception("cannot read container " + file.getName() + ": " + e.getMessage(),
                    EDoc2Exception.INVALID_FORMAT, e);
        }
    }

    private static byte[] readEntry(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return in.readAllBytes();
        }
    }

    /** Reads the media types of the data files; returns the version marker of the root entry, or null. */
    private static String readManifest(byte[] manifest, Map<String, String> mediaTypes) {
        try {
            Document doc = XmlDocument.parseDocument(new ByteArrayInputStream(manifest));
            NodeList list = doc.getElementsByTagNameNS(MANIFEST_NS, "file-entry");
            String version = null;
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                String path = e.getAttributeNS(MANIFEST_NS, "full-path");
                if ("/".equals(path)) {
                    String v = e.getAttributeNS(MANIFEST_NS, "version");
                    version = v.isEmpty() ? null : v;
                } else {
                    mediaTypes.put(path, e.getAttributeNS(MANIFEST_NS, "media-type"));
                }
            }
            return version;
        } catch (Exception e) {
            throw new EDoc2Exception("bad manifest: " + e.getMessage(), EDoc2Exception.INVALID_FORMAT, e);
        }
    }

    private void readSignatureFile(String entryName, byte[] bytes) {
        Document doc;
        try {
            doc = XmlDocument.parseDocument(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            throw new EDoc2Exception("bad signature file " + entryName + ": " + e.getMessage(),
                    EDoc2Exception.INVALID_FORMAT, e);
        }
        SignatureFile sf = new SignatureFile(entryName, doc, bytes);
        signatureFiles.put(entryName, sf);
        NodeList list = doc.getElementsByTagNameNS(Xades.DS, "Signature");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            if (e.hasAttributeNS(null, "Id")) {
                e.setIdAttributeNS(null, "Id", true);
            }
            signatures.add(new EDoc2Signature(this, sf, e));
        }
    }

    static String guessMediaType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private synchronized Path tempDir() throws IOException {
        if (tempDir == null) {
            String base = ConfigManager.getProperty("edoc.temp.dir", System.getProperty("java.io.tmpdir"));
            Path dir = Path.of(base);
            Files.createDirectories(dir);
            tempDir = Files.createTempDirectory(dir, "edoc2-").toRealPath();
        }
        return tempDir;
    }

    /** The version marker of the container ("2.0"), or null when the container has none. */
    public String getVersion() {
        return version;
    }

    /** Deletes the temporary copies of the data files. */
    public void close() {
        Path dir;
        synchronized (this) {
            dir = tempDir;
            tempDir = null;
        }
        if (dir == null) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            log.warn("close: cannot delete " + dir + ": " + e.getMessage());
        }
    }

    // data objects

    public int getDataObjectCount() {
        return dataObjects.size();
    }

    public DataObject getDataObject(int index) {
        return dataObjects.get(index);
    }

    List<DataObject> dataObjects() {
        return dataObjects;
    }

    /** Adds the file under its own name; the bytes are read from it when the container is written. */
    public DataObject addDataObject(File file) {
        String name = file.getName();
        if (!file.isFile()) {
            throw new EDoc2Exception("not a file: " + file, EDoc2Exception.INVALID_STATE);
        }
        if (MIMETYPE_ENTRY.equals(name) || findDataObject(name) != null) {
            throw new EDoc2Exception("the container already has a file named " + name, EDoc2Exception.INVALID_STATE);
        }
        DataObject obj = new DataObject(name, file, guessMediaType(name));
        dataObjects.add(obj);
        manifestBytes = null;
        return obj;
    }

    public void removeDataObject(int index) {
        dataObjects.remove(index);
        manifestBytes = null;
    }

    DataObject findDataObject(String name) {
        for (DataObject obj : dataObjects) {
            if (obj.getName().equals(name)) {
                return obj;
            }
        }
        return null;
    }

    // signatures

    public int getSignatureCount() {
        return signatures.size();
    }

    public EDoc2Signature getSignature(int index) {
        return signatures.get(index);
    }

    /** The signature with that Id, or null. */
    public EDoc2Signature getSignature(String id) {
        for (EDoc2Signature sig : signatures) {
            if (id.equals(sig.getId())) {
                return sig;
            }
        }
        return null;
    }

    /**
     * Starts a new XAdES signature in its own META-INF/signatures*.xml. Option "signatureMethodURI"
     * (required) is the XML-DSig signature method.
     */
    public EDoc2BasicSignature addSignature(Map<String, Object> options) {
        Object method = options != null ? options.get("signatureMethodURI") : null;
        if (!(method instanceof String) || Xades.jcaSignatureAlgorithm((String) method) == null) {
            throw new EDoc2Exception("unsupported signature method: " + method, EDoc2Exception.INVALID_STATE);
        }
        int n = 0;
        while (getSignature("S" + n) != null) {
            n++;
        }
        String id = "S" + n;
        int f = 0;
        while (signatureFiles.containsKey(META_INF + "signatures" + f + ".xml")) {
            f++;
        }
        SignatureFile sf = new SignatureFile(META_INF + "signatures" + f + ".xml", null, null);
        signatureFiles.put(sf.name, sf);
        EDoc2Signature sig = new EDoc2Signature(this, sf, id, (String) method);
        signatures.add(sig);
        return sig.basicSignature();
    }

    public void removeSignature(String id) {
        EDoc2Signature sig = getSignature(id);
        if (sig == null) {
            throw new EDoc2Exception("no signature " + id, EDoc2Exception.INVALID_STATE);
        }
        signatures.remove(sig);
        SignatureFile sf = sig.file;
        Element e = sig.element();
        if (e != null) {
            e.getParentNode().removeChild(e);
        }
        if (sf.doc == null || sf.doc.getElementsByTagNameNS(Xades.DS, "Signature").getLength() == 0) {
            signatureFiles.remove(sf.name);
        } else {
            sf.bytes = XmlDocument.nodeToByteArray(sf.doc);
        }
    }

    public ValidationResult validate(ValidationPolicy policy) {
        return new EDoc2Validator(this).validate(policy);
    }

    // writing

    /** Writes the container to the file (through a temporary file next to it). */
    public void writeTo(File file) {
        for (EDoc2Signature sig : signatures) {
            if (sig.file.bytes == null || !sig.hasValue()) {
                throw new EDoc2Exception("signature " + sig.getId() + " is not complete", EDoc2Exception.INVALID_STATE);
            }
        }
        Path target = file.toPath().toAbsolutePath();
        Path tmp = null;
        try {
            tmp = target.resolveSibling(target.getFileName() + ".part");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                write(out);
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            if (tmp != null) {
                tmp.toFile().delete();
            }
            throw new EDoc2Exception("cannot write " + file + ": " + e.getMessage(), EDoc2Exception.WRITE_ERROR, e);
        }
    }

    private void write(OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
        byte[] mimetype = MIMETYPE.getBytes(StandardCharsets.US_ASCII);
        ZipEntry me = new ZipEntry(MIMETYPE_ENTRY);
        me.setMethod(ZipEntry.STORED);
        me.setSize(mimetype.length);
        CRC32 crc = new CRC32();
        crc.update(mimetype);
        me.setCrc(crc.getValue());
        zip.putNextEntry(me);
        zip.write(mimetype);
        zip.closeEntry();

        for (DataObject obj : dataObjects) {
            zip.putNextEntry(new ZipEntry(obj.getName()));
            Files.copy(obj.getFile().toPath(), zip);
            zip.closeEntry();
        }
        putEntry(zip, MANIFEST_ENTRY, manifestBytes != null ? manifestBytes : buildManifest());
        for (Map.Entry<String, byte[]> e : otherEntries.entrySet()) {
            putEntry(zip, e.getKey(), e.getValue());
        }
        for (SignatureFile sf : signatureFiles.values()) {
            putEntry(zip, sf.name, sf.bytes);
        }
        zip.finish();
    }

    private static void putEntry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    private byte[] buildManifest() {
        Document doc = XmlDocument.newDocument();
        Element root = doc.createElementNS(MANIFEST_NS, "manifest:manifest");
        root.setAttributeNS(Xades.XMLNS, "xmlns:manifest", MANIFEST_NS);
        root.setAttributeNS(MANIFEST_NS, "manifest:version", "1.2");
        doc.appendChild(root);
        Element rootEntry = manifestEntry(root, "/", MIMETYPE);
        if (version != null) {
            rootEntry.setAttributeNS(MANIFEST_NS, "manifest:version", version);
        }
        for (DataObject obj : dataObjects) {
            manifestEntry(root, obj.getName(), obj.getMediaType());
        }
        return XmlDocument.nodeToByteArray(doc);
    }

    private static Element manifestEntry(Element root, String path, String mediaType) {
        Element e = root.getOwnerDocument().createElementNS(MANIFEST_NS, "manifest:file-entry");
        e.setAttributeNS(MANIFEST_NS, "manifest:full-path", path);
        e.setAttributeNS(MANIFEST_NS, "manifest:media-type", mediaType);
        root.appendChild(e);
        return e;
    }

    /** One META-INF/signatures*.xml: its DOM and its bytes (null while its signature is not complete). */
    static final class SignatureFile {
        final String name;
        Document doc;
        byte[] bytes;

        SignatureFile(String name, Document doc, byte[] bytes) {
            this.name = name;
            this.doc = doc;
            this.bytes = bytes;
        }
    }
}
