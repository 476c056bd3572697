/*
 * Unpacks a signed update JAR into a target folder, accepting an entry only when one of its
 * signers has the same public key as the bundled update certificate. extractVerifiedJar loads that
 * certificate once and walks every entry. For each one it checks that the path stays inside the
 * target, reads the entry fully so its signers become known, verifies them, and only then writes
 * the file. The manifest's Update-Version attribute is returned to the caller.
 */
package lv.synerix.signanywhere.installer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lv.synerix.signanywhere.resource.ImageResources;
import lv.synerix.signanywhere.util.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class UpdateExtractor {
	
	private static final Logger logger = LogManager.getLogger(UpdateExtractor.class);
	
	private static final String VERSION_ATTRIBUTE = "Update-Version";
	
	/**
	 * Parses the bundled update-key.cer resource as an X.509 certificate. The stream is closed
	 * whether or not parsing succeeds, and a failure to close is only logged.
	 */
	public static X509Certificate loadUpdateCertificate() throws CertificateException {

		CertificateFactory cf = CertificateFactory.getInstance("X509");
		InputStream in = ImageResources.getResourceStream("update-key.cer");
		try {
			return (X509Certificate)cf.generateCertificate(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.debug(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Extract files of signed JAR file into target folder while verifying contents.
	 * @return updated version if found on manifest
	 */
	public static String extractVerifiedJar(File jarFile, File targetDir) throws IOException, CertificateException {
        X509Certificate requiredCert = loadUpdateCertificate();

    	JarFile jar = null;
    	try {
    		
    		jar = new JarFile(jarFile);
    		// Null when the manifest lacks the attribute; that null is what the caller receives as
    		// the version.
    		String version = jar.getManifest().getMainAttributes().getValue(VERSION_ATTRIBUTE);
    		
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
            	
                JarEntry file = entries.nextElement();
                String name = file.getName();
                logger.debug("entry: " + name);
                
                /* skip META-INF */
                if (name.startsWith("META-INF/")) {
                	// META-INF entries hold the signature data itself and carry no signers, so
                	// they are neither verified nor written.
                	continue;
                }
                
                // The separator appended to the canonical target blocks prefix tricks. With target
                // /tmp/up, an entry resolving to /tmp/update/a fails because the check requires
                // the prefix /tmp/up/.
                File output = new File(targetDir, name);
                /* reject entries resolving outside of the target folder */
                if (!output.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                    throw new SecurityException("Jar file untrusted: " + jarFile.getName());
                }
                // Directory entries are created without a signer check, since they have no content
                // to verify.
                if (file.isDirectory()) {
                    output.mkdirs();
                    continue;
                }
            	try {
            		/* entry must be read completely before its signers are known */
            		byte[] content = readEntry(jar, file);
            		
            		verifySigner(name, file.getCodeSigners(), requiredCert);
            		
            		/* create dir for files in subdirectories */
            		File parent = output.getParentFile();
            		if(!parent.isDirectory()) {
            			parent.mkdirs();
            		}
            		
            		FileUtils.copyStreamToFile(new ByteArrayInputStream(content), output);
            		
            	} catch (Exception e) {
            		// Any failure inside the try, whether a missing signer or a read or write
            		// error, becomes the same SecurityException. Entries written before the
            		// failure stay in targetDir.
            		logger.error(e.getMessage(), e);
                    throw new SecurityException("Jar file untrusted: " + jarFile.getName());
            	}
            }
    		
            return version;
    		
    	} finally {
            if (jar != null) {
                jar.close();
            }
    	}
	}

	/**
	 * Read the complete contents of a JAR entry
	 */
	private static byte[] readEntry(JarFile jar, JarEntry entry) throws IOException {
		// Copies the entry in 8 KB chunks until end of stream, so the whole entry is held in
		// memory. The stream is closed even when reading fails.
		InputStream in = jar.getInputStream(entry);
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bout.write(buffer, 0, n);
			}
			return bout.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Verify that the signers array contains a required certificate
	 */
	private static void verifySigner(String name, CodeSigner[] signers, X509Certificate requiredCert) {

		// Null signers means the entry is unsigned, which falls through to the exception. Only the
		// first certificate of each signer's path, the signing certificate itself, is compared,
		// and only by public key. A reissued certificate with the same key therefore still passes.
		if (signers != null) {
			for (int index = 0; index < signers.length; index++) {
				X509Certificate signerCert = (X509Certificate)signers[index].getSignerCertPath().getCertificates().get(0);
				if (signerCert.getPublicKey().equals(requiredCert.getPublicKey())) {
					return;
				}
			}
		}
		
		throw new SecurityException("Required signature not present for " + name);
	}
}
