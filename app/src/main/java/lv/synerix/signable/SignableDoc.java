package lv.synerix.signable;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import lv.eparaksts.validation.Validatable;
import lv.pasts.eme.security.KeyAccessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common contract of the document types. Ids passed to the file methods are the ids handed out by
 * addFile and getFileInfos.
 */
public abstract class SignableDoc {

	private static final Logger logger = LogManager.getLogger( SignableDoc.class );

	/**
	 * Filled by subclasses. Insertion order is kept, so getFiles lists files in the order they
	 * were put in.
	 */
	protected LinkedHashMap<String, File> filesByName = new LinkedHashMap<>();

	public abstract SignableDocType getType();

	public abstract String getVersion();

	public abstract String getDescription();

	/**
	 * Name of the document type's icon.
	 */
	public abstract String getIconName();

	public abstract String getFileExtension();

	/**
	 * Resets state. All internal states cleared.
	 */
	public abstract void clear();

	public abstract void setFile( File file );

	public abstract SignableDocInfo getInfo();

	/**
	 * True if files may be added to the document.
	 */
	public abstract boolean canAddFiles();

	/**
	 * True if files may be removed from the document.
	 */
	public abstract boolean canRemoveFiles();

	public abstract boolean hasContent();

	public abstract boolean isFileBased();

	public abstract boolean hasPendingFiles();

	/**
	 * True if the document type holds signatures
	 */
	public abstract boolean supportsSignatures();

	/**
	 * True if the document can be saved
	 */
	public abstract boolean isSavable();

	/**
	 * @see SignableDoc#hasPendingFiles()
	 */
	public boolean isPending() {
		return hasPendingFiles();
	}

	public boolean canMail() {
		return isSavable();
	}

	/**
	 * Returns number of files, that this doc contains.
	 */
	public abstract int getFileCount();

	/**
	 * Returns list of available file references.
	 */
	public abstract List<SignableFileInfo> getFileInfos();

	public abstract SignableFileInfo getFileInfo( String id );

	/**
	 * Checks if file is already contained.
	 */
	public abstract boolean containsFile( File file );

	/**
	 * Appends file to existing set of files and returns its id.
	 */
	public abstract String addFile( File file );

	public abstract void removeFile( final String id ) throws SignableDocException;

	/**
	 * Copies file to directory and returns reference.
	 */
	public abstract File exportFile( final String fileId, final File destDir ) throws SignableDocException;

	/**
	 * Returns reference to file on disk
	 */
	public abstract File getFile( final String id );

	/**
	 * Returns detached files, or null if doc has signatures already or not all
	 * files are detached.
	 */
	public List<File> getFiles() {
		if ( getSignatureCount() != 0 ) {
			return null;
		}
		// all files detached
		if ( getFileCount() == filesByName.size() ) {
			return new ArrayList<>( filesByName.values() );
		}
		return null;
	}

	/**
	 * Null when the name has no entry. Batch and template documents never fill this map.
	 */
	public File getFileByName( final String idf ) {
		return filesByName.get( idf );
	}

	public abstract int getSignatureCount();

	public abstract List<SignatureInfo> getSignatures();

	/**
	 * Returns signature by ID.
	 */
	public abstract SignatureInfo getSignature( String id );

	public abstract String signDocument( KeyAccessor keyAccessor, SignOptions signOptions );

	public abstract String getDataToSign( CardSigner cardSigner, SignOptions signOptions )
			throws SignableDocException;

	public abstract SignableDocDigest getDigest( CardSigner cardSigner, SignOptions signOptions )
			throws SignableDocException;

	public abstract void addSignature( CardSigner cardSigner, SignOptions signOptions, String id, byte[] signature );

	public abstract Validatable validate( boolean skipIfUnsigned );

	/**
	 * For cleanup paths: accepts null, and logs rather than rethrows any Exception from clear().
	 */
	public static void closeQuietly( SignableDoc doc ) {
		if ( doc != null ) {
			try {
				doc.clear();
			} catch ( Exception ex ) {
				logger.error( ex.getMessage(), ex );
			}
		}
	}

}
