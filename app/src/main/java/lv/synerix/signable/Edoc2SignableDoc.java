/*
 * Adapts an EDoc2 container to the SignableDoc interface, so that data files can be listed, added,
 * removed and exported, and signatures can be listed, created and validated. The asice flag is
 * fixed at construction and only decides the reported type, icon and file extension; the static
 * factories create or open the EDoc2 object itself. Data objects are identified by their name
 * inside the container and found by a linear scan. Signing starts in the private addSignature,
 * which creates a pending signature entry. Then either getDataToSign signs it on the card at once,
 * or getDigest returns a digest so that the public addSignature can finish it later with an
 * external signature value. A failure while preparing or signing in the first two paths removes
 * the half-built entry again.
 */
package lv.synerix.signable;

import java.io.File;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import lv.eparaksts.edoc.DataObject;
import lv.eparaksts.edoc.EDoc2;
import lv.eparaksts.edoc.EDoc2BasicSignature;
import lv.eparaksts.edoc.EDoc2Builder;
import lv.eparaksts.edoc.EDoc2QualifiedSignature;
import lv.eparaksts.edoc.EDoc2Signature;
import lv.eparaksts.helpers.QualifiedSignatureHelper;
import lv.eparaksts.util.Stream;
import lv.eparaksts.validation.Validatable;
import lv.synerix.signanywhere.util.FileUtils;
import lv.pasts.eme.security.KeyAccessor;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Edoc2SignableDoc extends SignableDoc {
   private static final Logger logger = LogManager.getLogger(Edoc2SignableDoc.class);

   /**
    * The wrapped container, set only by the static factories; instance methods use it without a
    * null check.
    */
   private EDoc2 edoc;
   /**
    * Bare name of the file the container was opened from or last written to; null for an empty
    * container until setFile succeeds.
    */
   private String fileName;
   /**
    * Optional override for getDescription; while null, the description is built from the type and
    * version.
    */
   private String displayName;
   /**
    * Fixed per instance; selects ASICE or EDOC in getType, getIconName and getFileExtension.
    */
   private final boolean asice;

   Edoc2SignableDoc(boolean asice) {
      this.asice = asice;
   }
   
   @SneakyThrows
   static Edoc2SignableDoc createEmpty(final String format, boolean asice) {
      try {
         Edoc2SignableDoc doc = new Edoc2SignableDoc(asice); 
         doc.edoc = EDoc2Builder.newEDoc("2.0");
         return doc;
      }
      catch(Throwable e) {
         throw SignableDocException.wrap(e);
      }
   }
   
   /**
    * Detects the ASiC-E flag from the file itself through SignableDocUtils.isAsicFile, then
    * delegates to openDocument.
    */
   public static Edoc2SignableDoc open(final File file) {
      return openDocument(file, SignableDocUtils.isAsicFile(file));
   }

   /**
    * The asice flag is stored exactly as given; EDoc2Builder parses the file the same way either
    * way. Only the file's bare name is kept, not its path.
    */
   @SneakyThrows
   public static Edoc2SignableDoc openDocument(File file, boolean asice) {
      try {
         Edoc2SignableDoc doc = new Edoc2SignableDoc(asice); 
         doc.edoc = EDoc2Builder.openEDoc(file);
         doc.fileName = file.getName();
         return doc;
      }
      catch(Throwable e) {
         throw SignableDocException.wrap(e);
      }
   }

   @Override
   public SignableDocType getType() {
      return asice ? SignableDocType.ASICE : SignableDocType.EDOC;
   }

   /**
    * Returns null instead of throwing when the library fails, so callers such as getDescription
    * must handle a missing version.
    */
   @Override
   public String getVersion() {
      try {
         return edoc.getVersion();
      }
      catch(Exception ex) {
         logger.error(ex.getMessage(), ex);
         return null;
      }
   }
   
   @Override
   public String getDescription() {
      if (displayName != null) {
         return displayName;
      }
      
      final String ver = getVersion();
      // The result is the type's string form followed by " v" and the version, or the type alone
      // when getVersion returned null.
      return getType() + (ver != null ? " v" + ver : "");
   }

   public void setDisplayName(String name) {
      this.displayName = name;
   }
   
   @Override
   public String getIconName() {
      return asice ? "file_asice.png" : "file_edoc.png";
   }

   @Override
   public String getFileExtension() {
      return asice ? "asice" : "edoc";
   }

   /**
    * Closes the underlying container; a close failure surfaces as SignableDocException.
    */
   @Override
   @SneakyThrows
   public void clear() {
      try {
         edoc.close();
      }
      catch(Exception ex) {
         throw SignableDocException.wrap(ex);
      }
   }
   
   /**
    * Serialises the whole container to the given file, then records that file's name. Because the
    * name is set after writeTo, a failed write leaves fileName unchanged.
    */
   @Override
   @SneakyThrows
   public void setFile(final File file) {
      try {
         edoc.writeTo(file);
         fileName = file.getName();
      }
      catch(Exception ex) {
         throw SignableDocException.wrap(ex);
      }
   }

   @Override
   public SignableDocInfo getInfo() {
      // A new properties object on each call, which reads the version from this document whenever
      // it is asked.
      return new Edoc2DocProperties(this);
   }

   // file containers
   
   private boolean hasDataObjects() {
      return edoc.getDataObjectCount() != 0;
   }
   
   private boolean hasSignatures() {
      return edoc.getSignatureCount() != 0;
   }

   /**
    * Files may be added only while the container holds no signatures; canRemoveFiles also needs at
    * least one data object to exist.
    */
   @Override
   public boolean canAddFiles() {
      return !hasSignatures();
   }
   
   @Override
   public boolean canRemoveFiles() {
      return hasDataObjects() && !hasSignatures();
   }
   
   @Override
   public boolean hasContent() {
      return hasDataObjects();
   }
   
   @Override
   public boolean isFileBased() {
      return true;
   }

   @Override
   public boolean hasPendingFiles() {
      return hasDataObjects();
   }
   
   @Override
   public boolean supportsSignatures() {
      return true;
   }

   @Override 
   public boolean isSavable() {
      return true;
   }
   
   // file containers
   
   @Override
   public int getFileCount() {
      return edoc.getDataObjectCount();
   }
   
   @Override
   public List<SignableFileInfo> getFileInfos() {
      // One entry per data object, in container order; an empty container yields an empty list,
      // not null.
      List<SignableFileInfo> list = new ArrayList<>();
      for(int i = 0; i < edoc.getDataObjectCount(); i++) {
         list.add(toFileInfo(edoc.getDataObject(i)));
      }
      
      return list;
   }

   /**
    * Id and file name are both the data object's name inside the container, while the title comes
    * from the name of the File that backs it, and the two can differ.
    */
   private SignableFileInfo toFileInfo(DataObject file) {
      SignableFileInfo info = new SignableFileInfo();
      info.setId(file.getName());
      info.setFileName(file.getName());
      info.setTitle(file.getFile().getName());
      return info;
   }

   @Override
   public SignableFileInfo getFileInfo(String id) {
      // Null when no data object has this name or the lookup threw.
      DataObject file = findDataObject(id);
      return file != null ? toFileInfo(file) : null;
   }
   
   @Override
   public File getFile(String id) {
      DataObject obj = findDataObject(id);
      return obj != null ? obj.getFile() : null;
   }
   
   /**
    * Logs and swallows any library error, so a failed lookup and an unknown id both come back as
    * null.
    */
   private DataObject findDataObject(String id) {
      try {
         int i = indexOfDataObject(id);
         if (i == -1) {
            return null;
         }
         return edoc.getDataObject(i);
      }
      catch(Exception ex) {
         logger.error(ex.getMessage(), ex);
         return null;
      }
   }

   /**
    * Compares names exactly and case-sensitively and returns the first match. Example: with
    * objects a.txt and b.pdf, "b.pdf" gives 1, while "B.pdf" or any exception gives -1.
    */
   private int indexOfDataObject(String id) {
      try {
         for(int i = 0; i < edoc.getDataObjectCount(); i++) {
            if (edoc.getDataObject(i).getName().equals(id)) {
               return i;
            }
         }
         return -1; // not found
      }
      catch(Exception ex) {
         logger.error(ex.getMessage(), ex);
         return -1;
      }
   }
   
   @Override
   public boolean containsFile(File file) {
      // Matches only on the file's bare name, so a different file with the same name in another
      // folder counts as already contained.
      return indexOfDataObject(file.getName()) != -1;
   }

   @Override
   @SneakyThrows
   public String addFile(File file) {
      try {
         // The returned id is the name the library gave the new data object; it is also recorded
         // in the inherited filesByName map against the source file.
         String id = edoc.addDataObject(file).getName();
         filesByName.put(id, file);
         return id;
      }
      catch(Throwable e) {
         throw SignableDocException.wrap(e);
      }
   }
   
   @Override
   public void removeFile(String id) throws SignableDocException {
      try {
         // Resolves the name to an index first, because the container removes data objects by
         // position; filesByName is updated only after the container removal succeeds.
         int i = indexOfDataObject(id);
         edoc.removeDataObject(i);
         filesByName.remove(id);
      }
      catch(Throwable e) {
         throw SignableDocException.wrap(e);
      }
   }

   @Override
   public File exportFile(String id, File outFolder) throws SignableDocException {
      try {
         // An unknown id makes findDataObject return null, and the dereference that follows fails
         // inside the try, so the caller gets a SignableDocException.
         DataObject df = findDataObject(id); 
         File file = df.getFile(); 
         // The container name goes through FileUtils.sanitizeFileName before it becomes the output
         // file name inside outFolder.
         String name = FileUtils.sanitizeFileName(df.getName());
         File outFile = new File(outFolder, name);
         Stream.writeTo(file, outFile);
         
         return outFile;         
      }
      catch(Throwable e) {
         throw SignableDocException.wrap(e);
      }
   }
   
   // signature containers
   
   @Override
   public int getSignatureCount() {
      return edoc.getSignatureCount();
   }

   @Override
   public List<SignatureInfo> getSignatures() {
      // One entry per signature, in container order.
      List<SignatureInfo> list = new ArrayList<>();
      for(int i = 0; i < edoc.getSignatureCount(); i++) {
         list.add(toSignatureInfo(edoc.getSignature(i)));
      }
      
      return list;
   }
   
   @Override
   public SignatureInfo getSignature(String id) {
      EDoc2Signature sdoc = edoc.getSignature(id);
      return sdoc != null ? toSignatureInfo(sdoc) : null;
   }
   
   /**
    * Profile, roles and production place are copied directly. Signing time, certificate and
    * timestamps are each read in their own try block, so a failure in one leaves only that field
    * unset and the rest still filled.
    */
   private Edoc2SignatureInfo toSignatureInfo(EDoc2Signature sdoc) {
      Edoc2SignatureInfo si = new Edoc2SignatureInfo();
      si.setSignatureId(sdoc.getId());
      
      si.setProfile(sdoc.getProfile());
      si.setRoles(sdoc.getSignerClaimedRoles());
      si.setProductionPlace(sdoc.getSignatureProductionPlace());
      
      try {
         si.setSigningTime(sdoc.getClaimedSigningTime());
      }
      catch(Exception ex) {
         logger.error(ex.getMessage(), ex);
      }
      
      try {
         si.setCertificate(sdoc.getSigningCertificate());
         si.setValid(X509CertificateInfo.isDigitalSealCertificate(si.getCertificate()));
      }
      catch(Exception ex) {
         logger.error(ex.getMessage(), ex);
      }
      
      try {
         List<byte[]> signatureTimestamps = sdoc.getSignatureTimestamps();
         // Only the first signature timestamp, if any, is decoded into a TimeStamp; a null or
         // empty list leaves the time stamp unset.
         if (signatureTimestamps != null && signatureTimestamps.size() != 0) {
            si.setTimeStamp(new TimeStamp(signatureTimestamps.get(0)));
         }
      }
      catch(Exception ex) {
         logger.error(ex.getMessage(), ex);
      }
      
      return si;
   }
   
   @Override
   @SneakyThrows
   public String signDocument(KeyAccessor accessor, SignOptions opts) {
      try {
         CardSigner cardSigner = new CardSigner(accessor);
         // If the card signer cannot initialise for the requested timestamp setting, null is
         // returned and the container is not touched; otherwise the whole signature is produced
         // through getDataToSign.
         if (cardSigner.initialize(opts.isTimestamped())) {
            return getDataToSign(cardSigner, opts);
         }
         return null; // can't sign with specified signature settings
      }
      catch(Throwable e) {
         throw SignableDocException.wrap(e);
      }
   }

   /**
    * Creates an unsigned signature entry holding the card's certificate, the chosen XML-DSig
    * method, and the production place and roles parsed from opts. EC keys use ECDSA-SHA256 and
    * other keys use RSA-SHA256.
    */
   private EDoc2BasicSignature addSignature(CardSigner cardSigner, SignOptions opts) throws SignableDocException {
      // Stays null until the library assigns an id, so a failure before the entry exists skips the
      // rollback in removeSignature.
      String id = null;
      try {
         X509Certificate cert = cardSigner.getSigningCertificate();
         boolean isEC = cert.getPublicKey() instanceof ECKey;
         
         String signatureMethod = isEC ? "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256"
               : "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

         // if the card does not support SHA-256 algorithms, fall back on SHA-1
         if (!cardSigner.isLegacyAlgorithms() && !isEC) {
            // Example: advertised algorithms {SHA1withRSA} switch to RSA-SHA1, {SHA1withRSA,
            // SHA256withRSA} keep RSA-SHA256, and a null set also keeps RSA-SHA256; EC keys and
            // legacy-flagged cards never reach this check.
            Set<String> algorithms = cardSigner.getSignatureAlgorithms();
            logger.debug("addSignature: signatureAlgorithms: " + algorithms);
            if (algorithms != null && algorithms.contains("SHA1withRSA") && !algorithms.contains("SHA256withRSA")) {
               signatureMethod = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
            }
         }

         Map<String, Object> options = new HashMap<>();
         options.put("signatureMethodURI", signatureMethod);
         
         EDoc2BasicSignature sig = edoc.addSignature(options);
         id = sig.getId();
         sig.setSigningCertificate(cert);
         
         // This Edoc2SignatureInfo is used only to parse opts: roles are split on commas, and a
         // blank location gives no production place.
         Edoc2SignatureInfo info = new Edoc2SignatureInfo(opts);
         sig.setSignatureProductionPlace(info.getProductionPlace());
         sig.setSignerClaimedRoles(info.getRoles());

         return sig;
      }
      catch(Throwable e) {
         removeSignature(id); // attempt to rollback if possible
         throw SignableDocException.wrap(e);
      }
   }
   
   /**
    * Performs a complete signature in one call: the card signs the entry's signable bytes with the
    * method's algorithm, then applySignature adds the value, an optional timestamp and validation
    * data. It returns the new signature id.
    */
   @Override
   public String getDataToSign(CardSigner cardSigner, SignOptions opts) throws SignableDocException {
      String id = null;

      try {
         EDoc2BasicSignature sig = addSignature(cardSigner, opts);
         id = sig.getId();
         
         byte[] signatureValue = cardSigner.signData(sig.getSignableBytes(), sig.getSignatureMethodAlgorithm());
         applySignature(cardSigner, opts, sig, signatureValue);

         return id;
      }
      catch(Throwable e) {
         removeSignature(id); // attempt to rollback if possible
         throw SignableDocException.wrap(e);
      }
   }
   
   /**
    * First half of two-phase signing: creates the entry, hashes its signable bytes with the digest
    * algorithm derived from the signature method, and returns the digest, the algorithms and the
    * signed bytes so the signature can be computed elsewhere. The entry stays in the container for
    * the later addSignature call.
    */
   @Override
   public SignableDocDigest getDigest(CardSigner cardSigner, SignOptions opts) throws SignableDocException {
      String id = null;

      try {
         EDoc2BasicSignature sig = addSignature(cardSigner, opts);
         id = sig.getId();
         
         byte[] signedInfo = sig.getSignableBytes();
         String keyAlgorithm = sig.getSignatureMethodAlgorithm();
         String digestAlgorithm = SignableDocDigest.extractDigestAlgorithm(keyAlgorithm);
         
         logger.debug("prepareSignature: digestAlg=" + digestAlgorithm);
         // An unknown digest algorithm name makes getInstance throw, which rolls the new entry
         // back through the catch block.
         MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
         byte[] digest = md.digest(signedInfo);
         
         sig.complete();
         
         SignableDocDigest digestResponse = new SignableDocDigest();
         digestResponse.setDigest(digest);
         digestResponse.setDigestAlgorithm(digestAlgorithm);
         digestResponse.setSignatureAlgorithm(id);
         digestResponse.setKeyAlgorithm(keyAlgorithm);
         digestResponse.setSignedInfo(signedInfo);

         return digestResponse;
      }
      catch(Throwable e) {
         removeSignature(id); // attempt to rollback if possible
         throw SignableDocException.wrap(e);
      }
   }
  
   /**
    * Second half of two-phase signing: looks the pending entry up by id and finishes it through
    * applySignature. This path has no catch, so a failure here leaves the entry in the container.
    */
   @Override
   public void addSignature(CardSigner cardSigner, SignOptions opts, String id, byte[] signatureValue) {
      EDoc2Signature sig = edoc.getSignature(id);
      applySignature(cardSigner, opts, sig.basicSignature(), signatureValue);
   }
   
   /**
    * The value is set first, because the timestamp branch digests it through
    * getSignatureValueDigest. With timestamping, a token is requested over that digest using the
    * card signer's timestamp digest algorithm and stored as the only signature timestamp. The full
    * certificate chain plus OCSP and CRL data, built from the signing certificate and the token,
    * are then embedded. complete() runs last in both cases.
    */
   private void applySignature(CardSigner cardSigner, SignOptions opts, EDoc2BasicSignature sig, byte[] signatureValue) {
      sig.setSignatureValue(signatureValue);
      
      // timestamp
      if (opts.isTimestamped()) {
         EDoc2QualifiedSignature qs = sig.qualifiedSignature();

         String timeStampDigestAlgorithm = cardSigner.getTimeStampDigestAlgorithm();
         TimeStamp ts = cardSigner.requestTimeStamp(timeStampDigestAlgorithm, qs.getSignatureValueDigest(timeStampDigestAlgorithm), true);
         qs.setSignatureTimestamps(Collections.singletonList(ts.getEncoded()));
         
         // add validation data
         boolean includeFullChain = true;
         X509Certificate cert = qs.getSigningCertificate();
         QualifiedSignatureHelper helper = new QualifiedSignatureHelper(cert, ts, includeFullChain);
         qs.setCertificateValues(helper.getCertificates());
         qs.setRevocationValues(helper.getOCSPResponses(), helper.getCRLResponses());
      }
      
      sig.complete();
   }

   /**
    * Best-effort rollback: a null id is ignored and library errors are only logged, so they never
    * replace the exception that caused the rollback.
    */
   private void removeSignature(String id) {
      if (id != null) {
         try {
            logger.debug("removeSignature: " + id);
            edoc.removeSignature(id);
         }
         catch(Exception ex) {
            logger.error(ex.getMessage(), ex);
         }
      }
   }

   @Override
   public Validatable validate(boolean skipIfUnsigned) {
      // The returned object checks this same EDoc2 instance when its validate is called, not now.
      return new Edoc2Validatable(edoc, skipIfUnsigned);
   }

   /**
    * Opens the file labelled as non-ASiC-E, creates outFolder and any missing parents, and exports
    * every data object into it. The finally block closes the container whether or not an export
    * fails; files exported before a failure stay in outFolder.
    */
   public static void extractAll(File asiceFile, File outFolder) throws SignableDocException {
      Edoc2SignableDoc asice = null;
      try {
         asice = Edoc2SignableDoc.openDocument(asiceFile, false);
         outFolder.mkdirs();
         
         for(SignableFileInfo info : asice.getFileInfos()) {
            asice.exportFile(info.getId(), outFolder);
         }            
      }
      catch(Throwable e) {
         throw SignableDocException.wrap(e);
      }
      finally {
         if (asice != null) {
            asice.clear();
         }
      }
   }
}
