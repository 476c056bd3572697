/*
 * Presents one PDF file as a signable document with a single file entry keyed by the file name,
 * backed by a PdfDocument that holds the working copy. Signing runs createSignature, which
 * initializes the CardSigner, picks the signature method and adds a signature with an optional
 * visible appearance. completeSignature then stores the signature value and, for time-stamped
 * signing, embeds a time stamp with certificate and revocation data. getDataToSign does both steps
 * in one call; getDigest instead returns the digest so the value can be made elsewhere, and
 * addSignature completes that signature by id. A failure while building a signature removes the
 * partial signature from the document.
 */
package lv.synerix.signable;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;
import lv.eparaksts.helpers.PdfQualifiedSignatureHelper;
import lv.eparaksts.pdf.PdfBasicSignature;
import lv.eparaksts.pdf.PdfDocument;
import lv.eparaksts.pdf.PdfPageProperties;
import lv.eparaksts.pdf.PdfQualifiedSignature;
import lv.eparaksts.pdf.PdfSignature;
import lv.eparaksts.pdf.PdfVisualSignature;
import lv.eparaksts.util.Stream;
import lv.eparaksts.validation.Validatable;
import lv.pasts.eme.security.KeyAccessor;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PdfSignableDocument extends SignableDoc {
	
	private final static Logger logger = LogManager.getLogger(PdfSignableDocument.class);

	private PdfDocument document;
	private SignableFileInfo fileInfo;

	/**
	 * Accepts an existing regular file whose name ends in pdf in any letter case, for example
	 * Report.PDF.
	 */
	public static boolean isPdfFile(File file) {
		return file.isFile() && file.getName().toLowerCase().endsWith("pdf");
	}
	
	/**
	 * The file name serves as id, file name and title, and the file is registered in the inherited
	 * filesByName map; the input stream is closed on every path, and any Throwable is wrapped as
	 * SignableDocException.
	 */
	@SneakyThrows
	public static PdfSignableDocument open(File file) {
		PdfSignableDocument doc = new PdfSignableDocument();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			doc.document = new PdfDocument(fis);

			doc.fileInfo = new SignableFileInfo();
			doc.fileInfo.setId(file.getName());
			doc.fileInfo.setFileName(file.getName());
			doc.fileInfo.setTitle(file.getName());
			doc.filesByName.put(file.getName(), file);
		} catch (Throwable e) {
			throw SignableDocException.wrap(e);
		} finally {
			Stream.closeCloseable(fis);
		}

		return doc;
	}
	
	PdfSignableDocument() {
	}
	
	@Override
	public SignableDocType getType() {
		return SignableDocType.PDF;
	}

	@Override
	public String getVersion() {
		return String.valueOf(document.getVersion());
	}

	@Override
	public String getDescription() {
		String version = getVersion();
		return getType() + (version != null ? (" v" + version) : "");
	}

	@Override
	public String getIconName() {
		return "file_pdf.png";
	}

	@Override
	public String getFileExtension() {
		return "pdf";
	}
	
	@Override
	@SneakyThrows
	public void clear() {
		try {
			document.close();
		} catch (Throwable e) {
			throw SignableDocException.wrap(e);
		}
	}

	@Override
	@SneakyThrows
	public void setFile(File file) {
		try {
			document.writeTo(file);
		} catch (Exception e) {
			throw SignableDocException.wrap(e);
		}
	}

	@Override
	public SignableDocInfo getInfo() {
		PdfDocInfo info = new PdfDocInfo();
		info.setVersion(getVersion());
		info.setFileName(fileInfo.getFileName());
		info.setProperties(document.getProperties());
		info.setPageCount(getPageCount());
		return info;
	}

	@Override
	public boolean canAddFiles() {
		return false;
	}

	@Override
	public boolean canRemoveFiles() {
		return false;
	}

	@Override
	public boolean hasContent() {
		return true;
	}

	@Override
	public boolean isFileBased() {
		return true;
	}

	@Override
	public boolean hasPendingFiles() {
		return true;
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
		return 1;
	}

	@Override
	public List<SignableFileInfo> getFileInfos() {
		// Always exactly one entry, matching getFileCount.
		return Collections.singletonList(fileInfo);
	}

	@Override
	public SignableFileInfo getFileInfo(String fileId) {
		return fileInfo.getId().equals(fileId) ? fileInfo : null;
	}

	@Override
	public boolean containsFile(File file) {
		return false;
	}

	@Override
	@SneakyThrows
	public String addFile(File file) {
		throw new SignableDocException("Not supported!");
	}

	@Override
	public void removeFile(String fileId) throws SignableDocException {
		throw new SignableDocException("Not supported!");
	}

	@Override
	@SneakyThrows
	public File exportFile(String fileId, File targetDir) {
		FileOutputStream fos = null;
		try {
			// fileId is not checked, since there is only one file; the copy takes the stored file
			// name inside targetDir and overwrites any existing file of that name.
			File targetFile = new File(targetDir, fileInfo.getFileName());

			fos = new FileOutputStream(targetFile);
			document.writeTo(fos);
			return targetFile;
		} catch (Exception e) {
			throw SignableDocException.wrap(e);
		} finally {
			Stream.closeCloseable(fos);
		}
	}

	@Override
	public File getFile(String fileId) {
		return fileInfo.getId().equals(fileId) ? document.getWorkingFile() : null;
	}

	public File getWorkingFile() {
		return document.getWorkingFile();
	}

	@Override
	public int getSignatureCount() {
		// Read errors are logged and reported as zero signatures.
		try {
			return document.getSignatureCount();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 0;
		}
	}

	@Override
	public List<SignatureInfo> getSignatures() {
		List<SignatureInfo> signatures = new ArrayList<>();
		// On an error the list holds only the signatures converted before it, and no exception
		// reaches the caller.
		try {
			for (PdfSignature signature : document.getSignatures()) {
				signatures.add(toSignatureInfo(signature));
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return signatures;
	}

	@Override
	public SignatureInfo getSignature(String signatureId) {
		// An unknown id makes findSignature throw, which is logged here and turned into null.
		try {
			return toSignatureInfo(findSignature(signatureId));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	private PdfSignature findSignature(String signatureId) {
		List<PdfSignature> signatures = document.getSignatures();
		for (PdfSignature signature : signatures) {
			if (signature.getId().equals(signatureId)) {
				return signature;
			}
		}
		throw new RuntimeException("Invalid signatureId: " + signatureId);
	}

	private PdfSignatureInfo toSignatureInfo(PdfSignature signature) {
		PdfSignatureInfo signatureInfo = new PdfSignatureInfo();
		signatureInfo.setSignatureId(signature.getId());
		signatureInfo.setCertificate(signature.getSigningCertificate());
		signatureInfo.setSigningTime(signature.getClaimedSigningTime());
		signatureInfo.setValid(X509CertificateInfo.isDigitalSealCertificate(signature.getSigningCertificate()));
		signatureInfo.setReason(signature.getReason());
		signatureInfo.setLocation(signature.getLocation());

		// The signature's own time stamp is preferred; the document time stamp is used only when
		// there is none.
		byte[] timeStamp = signature.getSignatureTimestamp();
		if (timeStamp == null) {
			timeStamp = signature.getDocumentTimestamp();
		}
		if (timeStamp != null) {
			signatureInfo.setTimeStamp(new TimeStamp(timeStamp));
		}
		return signatureInfo;
	}
	
	@Override
	public String signDocument(KeyAccessor accessor, SignOptions options) {
		// One-step signing with a new CardSigner, so each call selects certificates afresh.
		return getDataToSign(new CardSigner(accessor), options);
	}
	
	private PdfBasicSignature createSignature(CardSigner cardSigner, SignOptions options) throws SignableDocException {
		PdfBasicSignature basicSignature = null;
		try {
			// The visible signature is placed before the card is initialized, so a full page fails
			// before any certificate selection. Authentication is initialized only for
			// time-stamped signatures, because requestTimeStamp uses that certificate for its TLS
			// connection.
			PdfVisualSignature visualSignature = createVisualSignature(options);
			if (!cardSigner.initialize(options.isTimestamped())) {
				// Null means certificate selection was cancelled; nothing has been added to the
				// document yet.
				return null;
			}
			
			X509Certificate signingCertificate = cardSigner.getSigningCertificate();
			// EC keys always get the ECDSA method; RSA keys get the SHA-256 method unless the
			// check below lowers it.
			boolean ecdsa = signingCertificate.getPublicKey() instanceof ECKey;
			String signatureMethodOID = ecdsa
					? "1.2.840.10045.4.3.2" // SHA-256
					: "1.2.840.113549.1.1.11"; // SHA-256
			if (!cardSigner.isLegacyAlgorithms() && !ecdsa) {
				// check algorithm capabilities
				Set<String> signatureAlgorithms = cardSigner.getSignatureAlgorithms();
				logger.debug("addSignature: signatureAlgorithms: " + signatureAlgorithms);
				// SHA-1 is chosen only when the token lists SHA1withRSA but not SHA256withRSA:
				// {SHA1withRSA} gives SHA-1, while {SHA1withRSA, SHA256withRSA} or a null set
				// keeps SHA-256.
				if ((signatureAlgorithms != null) &&
						signatureAlgorithms.contains("SHA1withRSA") &&
						!signatureAlgorithms.contains("SHA256withRSA")) {
					signatureMethodOID = "1.2.840.113549.1.1.5"; // SHA-1
				}
			}
			
			Map<String, Object> sigParams = new HashMap<>();
			sigParams.put("signatureMethodOID", signatureMethodOID);
			basicSignature = document.addSignature(sigParams);
			
			basicSignature.setSigningCertificate(signingCertificate);
			String reason = options.getPdfReason();
			// Empty strings become null, the same as a missing value.
			basicSignature.setReason((reason != null) && (reason.length() != 0) ? reason : null);
			String location = options.getPdfLocation();
			basicSignature.setLocation((location != null) && (location.length() != 0) ? location : null);

			if (visualSignature != null) {
				PlacementRequest request = options.getPlacement();
				// A request image is scaled to the box the placer chose; without one, no image is
				// set here.
				if ((request != null) && (request.imageFile != null)) {
					BufferedImage image = ImageIO.read(request.imageFile);
					image = SignaturePlacer.scaleImage(image, visualSignature.getWidth(), visualSignature.getHeight());
					visualSignature.setImage(image);
				}
				basicSignature.setVisualSignature(visualSignature);
			}
	
			return basicSignature;
		} catch (Throwable e) {
			// basicSignature is still null if the failure came before addSignature, and
			// removeSignature then does nothing.
			removeSignature(basicSignature);
			throw SignableDocException.wrap(e);
		}
	}

	@Override
	@SneakyThrows
	public String getDataToSign(CardSigner cardSigner, SignOptions options) {
		PdfBasicSignature basicSignature = null;
		try {
			basicSignature = createSignature(cardSigner, options);
			// Cancelled selection returns null and leaves no signature in the document;
			// createSignature has already removed its own partial signature on error, so this
			// catch only sees later failures.
			if (basicSignature == null) {
				return null;
			}
			byte[] dataToSign = basicSignature.getSignableBytes();
			String signatureMethodAlgorithm = basicSignature.getSignatureMethodAlgorithm();
			
			// The card signs the signable bytes with the algorithm the PDF signature reports, and
			// the signature is completed in the same call.
			byte[] signatureValue = cardSigner.signData(dataToSign, signatureMethodAlgorithm);
			completeSignature(cardSigner, options, basicSignature, signatureValue);
			
			return basicSignature.getId();
		} catch (Throwable e) {
			removeSignature(basicSignature);
			throw SignableDocException.wrap(e);
		}
	}
	
	@Override
	public SignableDocDigest getDigest(CardSigner cardSigner, SignOptions options) throws SignableDocException {
		PdfBasicSignature basicSignature = null;
		try {
			basicSignature = createSignature(cardSigner, options);
			byte[] dataToSign = basicSignature.getSignableBytes();
			String signatureMethodAlgorithm = basicSignature.getSignatureMethodAlgorithm();
			// The digest algorithm is derived from the signature method algorithm, so the digest
			// matches the hash the signing algorithm uses.
			String digestAlgorithm = SignableDocDigest.extractDigestAlgorithm(signatureMethodAlgorithm);
			logger.debug("prepareSignature: digestAlg=" + digestAlgorithm);
			
			MessageDigest dig = MessageDigest.getInstance(digestAlgorithm);
			byte[] digest = dig.digest(dataToSign);
			
			// complete runs here before any signature value exists; addSignature later sets the
			// value and calls complete again.
			basicSignature.complete();
			
			SignableDocDigest signedDocDigest = new SignableDocDigest();
			signedDocDigest.setDigest(digest);
			signedDocDigest.setDigestAlgorithm(digestAlgorithm);
			// The signature id travels in the signatureAlgorithm field and the signature method
			// algorithm in keyAlgorithm; addSignature expects that id back.
			signedDocDigest.setSignatureAlgorithm(basicSignature.getId());
			signedDocDigest.setKeyAlgorithm(signatureMethodAlgorithm);
			signedDocDigest.setSignedInfo(dataToSign);
			
			return signedDocDigest;
		} catch (Throwable e) {
			removeSignature(basicSignature);
			throw SignableDocException.wrap(e);
		}
	}
	
	@Override
	public void addSignature(CardSigner cardSigner, SignOptions options, String signatureId, byte[] signatureValue) {
		// Second step of the digest flow: the signature added by getDigest is found by id, and an
		// unknown id throws from findSignature.
		PdfBasicSignature basicSignature = findSignature(signatureId).basicSignature();
		completeSignature(cardSigner, options, basicSignature, signatureValue);
	}
	
	private void completeSignature(CardSigner cardSigner, SignOptions options,
			PdfBasicSignature basicSignature, byte[] signatureValue) {
		
		basicSignature.setSignatureValue(signatureValue);
		// Time stamping needs a CardSigner initialized with authentication; the stamp covers the
		// digest of the signature value, and no extra request headers are sent.
		if (options.isTimestamped()) {
			PdfQualifiedSignature qualifiedSignature = basicSignature.qualifiedSignature();
			String timeStampDigestAlgorithm = cardSigner.getTimeStampDigestAlgorithm();
			TimeStamp timeStamp = cardSigner.requestTimeStamp(timeStampDigestAlgorithm,
					qualifiedSignature.getSignatureValueDigest(timeStampDigestAlgorithm), false);
			qualifiedSignature.setSignatureTimestamp(timeStamp.getEncoded());

			X509Certificate signingCertificate = qualifiedSignature.getSigningCertificate();
			// Certificates plus OCSP and CRL data for the signer are gathered with the time stamp
			// and stored in the qualified signature.
			PdfQualifiedSignatureHelper helper = new PdfQualifiedSignatureHelper(signingCertificate, timeStamp, true);
			qualifiedSignature.setCertificateValues(helper.getCertificates());
			qualifiedSignature.setRevocationValues(helper.getOCSPs(), helper.getCRLs());
		}
		// complete runs last, after the value and any time-stamp data are in place.
		basicSignature.complete();
	}
	
	private void removeSignature(PdfBasicSignature basicSignature) {
		if (basicSignature != null) {
			try {
				logger.debug("removeSignature: " + basicSignature.getId());
				// Removal errors are only logged, so the caller rethrows the original failure.
				document.removeSignature(basicSignature);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	private PdfVisualSignature createVisualSignature(SignOptions options) throws SignableDocException {
		if (!options.isVisible()) {
			return null;
		}

		PlacementResult result = placeSignature(options.getPlacement());
		// Any status on the result counts as no room left, and the exception carries code 1.
		if (result.hasStatus()) {
			throw new SignableDocException("No more space for the visible signature available!", 1);
		}

		return result.signature;
	}
	
	public PlacementResult placeSignature(PlacementRequest request) {
		int maxPages = document.getPageCount();
		SignaturePlacer placer = new SignaturePlacer();
		// The clamped page number is 1-based here, while page properties are fetched by zero-based
		// index.
		int pageNumber = placer.clampPageNumber(request.signature.getPageNumber(), maxPages);
		PlacementResult result = placer.placeSignature(document.getPageProperties(pageNumber - 1), request);
		result.pageCount = maxPages;
		return result;
	}

	@Override
	public Validatable validate(boolean skipIfUnsigned) {
		// skipIfUnsigned becomes PdfValidatable's collision-check flag.
		return new PdfValidatable(document, skipIfUnsigned);
	}
	
	public int getPageCount() {
		return document.getPageCount();
	}

	public List<PdfPageProperties> getPageProperties() {
		try {
			// Errors are logged and give null rather than an exception.
			return document.getPageProperties();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	public PdfPageProperties getPageProperties(int pageNumb) {
		try {
			return document.getPageProperties(pageNumb);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

}
