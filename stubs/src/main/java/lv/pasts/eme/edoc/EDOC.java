/*
 * Stand-in for the EDOC 1.x container library, written for this project from its callers:
 * an EDOC 1.x container held in memory (properties, template, data files as temporary copies,
 * signatures), saved as a ZIP with META-INF/properties.xml, data/<name> entries and
 * META-INF/signatures.xml, and read back by EDOCBuilder.openEDOC.
 */
package lv.pasts.eme.edoc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EDOC {

    static final String PROPERTIES_ENTRY = "META-INF/properties.xml";
    static final String SIGNATURES_ENTRY = "META-INF/signatures.xml";
    static final String DATA_PREFIX = "data/";

    final File tempDir;
    final EDOCProperties baseProperties = new EDOCProperties(EDOCProperties.BASE, "base");
    final EDOCProperties coreProperties = new EDOCProperties(EDOCProperties.CORE, "core");
    EDOCProperties extendedProperties = new EDOCProperties(EDOCProperties.EXTENDED, "extended");
    final EDOCTemplate template = new EDOCTemplate();
    final Map<String, EDOCDataFile> files = new LinkedHashMap<>();
    final Map<String, EDOCSignature> signatures = new LinkedHashMap<>();

    EDOC(File tempDir) {
        this.tempDir = tempDir;
    }

    public EDOCProperties getBaseProperties() {
        return baseProperties;
    }

    public EDOCProperties getCoreProperties() {
        return coreProperties;
    }

    public EDOCProperties getExtendedProperties() {
        return extendedProperties;
    }

    public EDOCTemplate getTemplate() {
        return template;
    }

    // data files

    public int getFileCount() {
        return files.size();
    }

    public List<EDOCDataFile> getFiles() {
        return new ArrayList<>(files.values());
    }

    /** The data file with this name, or null. */
    public EDOCDataFile getFile(String name) {
        return files.get(name);
    }

    public boolean containsFile(String name) {
        return files.containsKey(name);
    }

    /** Copies the file into the container under its own name. Not allowed once signed. */
    public EDOCDataFile addFile(File file) throws EDOCException {
        checkUnsigned();
        String name = file.getName();
        if (files.containsKey(name)) {
            throw new EDOCException("The container already has a file named " + name, 0);
        }
        File copy = new File(tempDir, name);
        try {
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new EDOCException("Cannot add " + file + ": " + ex.getMessage(), 0, ex);
        }
        EDOCDataFile dataFile = new EDOCDataFile(name, copy);
        files.put(name, dataFile);
        return dataFile;
    }

    /** Removes the data file. Not allowed once signed. */
    public void removeFile(String name) throws EDOCException {
        checkUnsigned();
        EDOCDataFile dataFile = files.remove(name);
        if (dataFile == null) {
            throw new EDOCException("The container has no file named " + name, 0);
        }
        if (!dataFile.getTemporaryFile().delete()) {
            throw new EDOCException("Cannot delete " + dataFile.getTemporaryFile(), 0);
        }
    }

    private void checkUnsigned() throws EDOCException {
        if (!signatures.isEmpty()) {
            throw new EDOCException("The files of a signed container cannot be changed", EDOCException.INVALID_DOCUMENT);
        }
    }

    // signatures

    public int getSignatureCount() {
        return signatures.size();
    }

    public List<EDOCSignature> getSignatures() {
        return new ArrayList<>(signatures.values());
    }

    /** The signature with this id, or null. */
    public EDOCSignature getSignature(String id) {
        return signatures.get(id);
    }

    /**
     * Signs all data files with the key the context's accessor selects. Returns null when the
     * callback or the accessor cancels.
     */
    public EDOCSignature addSignature(EDOCSignatureContext context) throws EDOCException {
        EDOCSignature signature = EDOCSigner.sign(this, context);
        if (signature != null) {
            signatures.put(signature.getID(), signature);
        }
        return signature;
    }

    public EDOCValidatorResult validate(EDOCValidatorListener listener) {
        return new EDOCValidator(this, listener).validate();
    }

    // storage

    /** Writes the container to file, through a temporary file next to it. */
    public void saveTo(File file) throws EDOCException {
        File part = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".part");
        try {
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(part.toPath()))) {
                putEntry(zip, PROPERTIES_ENTRY, EDOCXml.toBytes(propertiesXml()));
                for (EDOCDataFile dataFile : files.values()) {
                    zip.putNextEntry(new ZipEntry(DATA_PREFIX + dataFile.getName()));
                    Files.copy(dataFile.getTemporaryFile().toPath(), zip);
                    zip.closeEntry();
                }
                if (!signatures.isEmpty()) {
                    putEntry(zip, SIGNATURES_ENTRY, EDOCXml.toBytes(signaturesXml()));
                }
            }
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            part.delete();
            throw new EDOCException("Cannot save the container to " + file + ": " + ex.getMessage(), 0, ex);
        }
    }

    /** Deletes the temporary copies of the data files. */
    public void close() throws EDOCException {
        try {
            List<Path> paths;
            try (Stream<Path> walk = Files.walk(tempDir.toPath())) {
                paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            }
            for (Path path : paths) {
                Files.delete(path);
            }
        } catch (IOException ex) {
            throw new EDOCException("Cannot delete the temporary files in " + tempDir + ": " + ex.getMessage(), 0, ex);
        }
    }

    private static void putEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private Document propertiesXml() throws Exception {
        Document doc = EDOCXml.newDocument();
        Element root = doc.createElement("edoc");
        doc.appendChild(root);
        for (EDOCProperties group : new EDOCProperties[] {baseProperties, coreProperties, extendedProperties}) {
            Element e = EDOCXml.add(root, "properties");
            e.setAttribute("kind", group.getKind());
            e.setAttribute("name", group.getName());
            for (Map.Entry<String, String> entry : group.values.entrySet()) {
                Element p = EDOCXml.add(e, "property", entry.getValue());
                p.setAttribute("key", entry.getKey());
                String description = group.descriptions.get(entry.getKey());
                if (description != null) {
                    p.setAttribute("description", description);
                }
            }
        }
        Element t = EDOCXml.add(root, "template");
        setIfPresent(t, "description", template.description);
        setIfPresent(t, "id", template.id);
        setIfPresent(t, "url", template.url);
        setIfPresent(t, "organization", template.organization);
        setIfPresent(t, "version", template.version);
        return doc;
    }

    private Document signaturesXml() throws Exception {
        Document doc = EDOCXml.newDocument();
        Element root = doc.createElement("signatures");
        doc.appendChild(root);
        Base64.Encoder b64 = Base64.getEncoder();
        for (EDOCSignature signature : signatures.values()) {
            Element e = EDOCXml.add(root, "signature");
            e.setAttribute("id", signature.getID());
            EDOCXml.add(e, "signedInfo", b64.encodeToString(signature.signedInfo));
            EDOCXml.add(e, "signatureValue", b64.encodeToString(signature.signatureValue));
            EDOCXml.add(e, "certificate", b64.encodeToString(signature.certificate));
            if (signature.timeStamp != null) {
                EDOCXml.add(e, "timeStamp", b64.encodeToString(signature.timeStamp));
            }
        }
        return doc;
    }

    private static void setIfPresent(Element e, String name, String value) {
        if (value != null) {
            e.setAttribute(name, value);
        }
    }

    String newSignatureId() {
        int n = signatures.size();
        while (signatures.containsKey("S" + n)) {
            n++;
        }
        return "S" + n;
    }
}
