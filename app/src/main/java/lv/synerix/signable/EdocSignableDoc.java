/*
 * Adapts an EDOC container, created with version string "1.02" or opened from a file, to the
 * SignableDoc interface. Data files and signatures are addressed by name through the EDOC
 * library's own lookups, and the version is read from the container's base properties. Signing
 * happens in one step: signDocument builds an EDOCSignatureContext around the key accessor and an
 * EdocSigningCallback, and the library calls back into that callback while it adds the signature.
 * The digest, deferred-signature and Validatable entry points return null or do nothing.
 */
package lv.synerix.signable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import lv.eparaksts.validation.Validatable;
import lv.pasts.eme.edoc.EDOC;
import lv.pasts.eme.edoc.EDOCBuilder;
import lv.pasts.eme.edoc.EDOCDataFile;
import lv.pasts.eme.edoc.EDOCException;
import lv.pasts.eme.edoc.EDOCSignature;
import lv.pasts.eme.edoc.EDOCSignatureContext;
import lv.pasts.eme.edoc.EDOCValidatorListener;
import lv.pasts.eme.edoc.EDOCValidatorResult;
import lv.pasts.eme.security.KeyAccessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class EdocSignableDoc extends SignableDoc {
   static final Logger logger = LogManager.getLogger(EdocSignableDoc.class);
   
   /**
    * Set by createEmpty or open; null on an instance made directly with the constructor.
    */
   private EDOC edoc;
   
   EdocSignableDoc() {
   }

   static EdocSignableDoc createEmpty(final String format) throws SignableDocException {
      try {
         EdocSignableDoc doc = new EdocSignableDoc();
         doc.edoc = EDOCBuilder.newEDOC("1.02");
         return doc;
      }
      catch(Throwable e) {
         throw SignableDocException.wrap(e);
      }
   }
   
   /**
    * Unlike the EDoc2 adapter, no file name is kept after opening.
    */
   static EdocSignableDoc open(final File file) throws SignableDocException {
      try {
         EdocSignableDoc doc = new EdocSignableDoc();
         doc.edoc = EDOCBuilder.openEDOC(file, null);
         return doc;
      }
      catch(Throwable e) {
         throw SignableDocException.wrap(e);
      }
   }

   @Override
   public SignableDocType getType() {
      // There is no ASiC-E flag here, so the type, icon and extension are constant.
      return SignableDocType.EDOC;
   }

   @Override
   public String getVersion() {
      try {
         // The version comes from the "eDoc_Format" base property; any library error is logged and
         // yields null.
         return edoc.getBaseProperties().get("eDoc_Format");
      }
      catch(Exception ex) {
         logger.error(ex.getMessage(), ex);
         return null;
      }
   }

   @Override
   public String getDescription() {
      final String ver = getVersion();
      // The result is the type followed by " v" and the version, or the type alone when no version
      // could be read.
      return getType() + (ver != null ? " v" + ver : "");
   }
   
   @Override
   public String getIconName() {
      return "file_edoc.png";
   }

   @Override
   public String getFileExtension() {
      return "edoc";
   }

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
   
   @Override
   @SneakyThrows
   public void setFile(final File file) {
      try {
         // Saves the whole container to the given file; no file name is recorded.
         edoc.saveTo(file);
      }
      catch(Exception ex) {
         throw SignableDocException.wrap(ex);
      }
   }

   @Override
   public SignableDocInfo getInfo() {
      return new EdocDocProperties(this);
   }
   
   /**
    * Package-private access that EdocDocProperties uses to read the raw container.
    */
   EDOC getEdoc() {
      return edoc;
   }
   
   // file containers
   
   private boolean hasDataFiles() {
      return edoc.getFileCount() != 0;
   }
   
   private boolean hasSignatures() {
      return edoc.getSignatureCount() != 0;
   }

   @Override
   public boolean canAddFiles() {
      // Files may be added only while unsigned; removal also needs at least one data file.
      return !hasSignatures();
   }
   
   @Override
   public boolean canRemoveFiles() {
      return hasDataFiles() && !hasSignatures();
   }

   @Override
   public boolean hasContent() {
      return hasDataFiles();
   }
   
   @Override
   public boolean isFileBased() {
      return true;
   }
   
   @Override
   public boolean hasPendingFiles() {
      return hasDataFiles();
   }
   
   @Override
   public boolean supportsSignatures() {
      return true;
   }
   
   @Override 
   public boolean isSavable() {
      return true;
   }
   
   @Override
   public int getFileCount() {
      return edoc.getFileCount();
   }

   @Override
   public List<SignableFileInfo> getFileInfos() {
      List<SignableFileInfo> list = new ArrayList<>();
      for(EDOCDataFile file : edoc.getFiles()) {
         list.add(toFileInfo(file));
      }
      
      return list;
   }
   
   /**
    * Id and file name are the data file's name in the container; the title comes from getFileName.
    */
   private SignableFileInfo toFileInfo(EDOCDataFile file) {
      SignableFileInfo info = new SignableFileInfo();
      info.setId(file.getName());
      info.setFileName(file.getName());
      info.setTitle(file.getFileName());
      return info;
   }

   @Override
   public SignableFileInfo getFileInfo(String fileId) {
      EDOCDataFile file = findFile(fileId);
      return file != null ? toFileInfo(file) : null;
   }
   
   @Override
   public File getFile(String fileId) {
      EDOCDataFile file = findFile(fileId);
      // Returns the file given by getTemporaryFile, or null when no data file has that name or the
      // lookup threw.
      return file != null ? file.getTemporaryFile() : null;
   }
   
   /**
    * Logs and swallows library errors, so a failed lookup and an unknown name both give null.
    */
   private EDOCDataFile findFile(String name) {
      try {
         return edoc.getFile(name);
      }
      catch(Exception ex) {
         logger.error(ex.getMessage(), ex);
         return null;
      }
   }

   @Override
   public boolean containsFile(File file) {
      // Matches on the file's bare name only, through the library's own check.
      return edoc.containsFile(file.getName());
   }

   @Override
   @SneakyThrows
   public String addFile(File file) {
      try {
         // The returned id is the name the library assigned, and it is recorded in the inherited
         // filesByName map against the source file.
         String name = edoc.addFile(file).getName();
         filesByName.put(name, file);
         return name;
      }
      catch(Throwable e) {
         throw SignableDocException.wrap(e);
      }
   }
   
   @Override
   public void removeFile(String id) throws SignableDocException {
      try {
         edoc.removeFile(id);
         filesByName.remove(id);
      }
      catch(Throwable e) {
         throw SignableDocException.wrap(e);
      }
   }

   @Override
   public File exportFile(String name, File outFolder) throws SignableDocException {
      try {
         EDOCDataFile file = edoc.getFile(name); 
         // The data file writes itself into outFolder and the file it produced is returned; no
         // name sanitising is done here.
         return file.saveTo(outFolder);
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
      List<SignatureInfo> list = new ArrayList<>();
      for(EDOCSignature signature : edoc.getSignatures()) {
         list.add(toSignatureInfo(signature));
      }
      
      return list;
   }
   
   @Override
   public SignatureInfo getSignature(String id) {
      EDOCSignature edocs = findSignature(id);
      return edocs != null ? toSignatureInfo(edocs) : null;
   }
   
   /**
    * Only the certificate read is guarded, so an error while reading the time, timestamp, seal
    * flag or type propagates to the caller.
    */
   private EdocSignatureInfo toSignatureInfo(EDOCSignature edocs) {
      EdocSignatureInfo si = new EdocSignatureInfo();
      si.setSignatureId(edocs.getID());
      si.setSigningTime(edocs.getSigningTime());
      
      si.setTimeStamp(edocs.getSignatureTimeStamp());
      si.setValid(edocs.isDigitalSeal());

      si.setSignatureType(edocs.getSignatureType());
      try {
         // try to read certificate
         si.setCertificate(edocs.getCertificate());
      }
      catch(Exception ex) {
         logger.error(ex.getMessage(), ex);
      }
      
      return si;
   }
   
   private EDOCSignature findSignature(String name) {
      try {
         return edoc.getSignature(name);
      }
      catch(Exception ex) {
         logger.error(ex.getMessage(), ex);
         return null;
      }
   }

   @Override
   @SneakyThrows
   public String signDocument(KeyAccessor accessor, SignOptions opts) {
      try {
         if (getSignatureCount() == 0) {
            throw new EDOCException("Forbidden!", 10);
         }
         
         // The callback must receive the context before addSignature runs, because
         // confirmSignature sets the timestamp request headers on it. A null signature from the
         // library gives a null id.
         EdocSigningCallback cb = new EdocSigningCallback(opts);
         EDOCSignatureContext ctx = new EDOCSignatureContext(accessor, cb);
         cb.setContext(ctx);
         
         EDOCSignature signature = edoc.addSignature(ctx);
         return signature == null ? null : signature.getID();
      }
      catch(Throwable e) {
         throw SignableDocException.wrap(e);
      }
   }
   
   @Override
   public String getDataToSign(CardSigner signer, SignOptions opts) {
      // Only the signer's key accessor is used; the signature is made in one step.
      return signDocument(signer.accessor, opts);
   }

   @Override
   public SignableDocDigest getDigest(CardSigner signer, SignOptions opts) {
      // not supported
      return null;
   }
   
   @Override
   public void addSignature(CardSigner signer, SignOptions opts, String signatureId, byte[] signature) {
      // not supported
   }
   
   @Override
   public Validatable validate(boolean skipIfUnsigned) {
      // not supported
      return null;
   }
   
   /**
    * Runs the EDOC library's validator and reports through the given listener.
    */
   public EDOCValidatorResult validate(EDOCValidatorListener listener, boolean skipIfUnsigned) {
      return edoc.validate(listener);
   }
}
