/*
 * Keeps an in-memory list of files for signing as a batch and exposes it through the SignableDoc
 * contract, with no signatures of its own and no saving. Each file is keyed by its bare name from
 * getFileName, so getFileInfo, getFile, exportFile and both remove methods resolve ids through
 * findFileByName's linear scan. Signing, digest and validation methods return null, zero or an
 * empty list, and setFile always throws. After clear, hasContent, canRemoveFiles and
 * hasPendingFiles all report false.
 */
package lv.synerix.signable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import lv.eparaksts.util.Stream;
import lv.eparaksts.validation.Validatable;
import lv.pasts.eme.security.KeyAccessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatchSignableDoc extends SignableDoc {

	private static final Logger logger = LogManager.getLogger( BatchSignableDoc.class );

	/**
	 * Insertion-ordered and open to duplicates, since addFile does no check. This class never
	 * fills the inherited filesByName map, so getFileByName finds nothing for a batch.
	 */
	private List<File> files = new ArrayList<>();

	public BatchSignableDoc() {
	}

	@Override
	public SignableDocType getType() {
		return SignableDocType.BATCH;
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public String getDescription() {
		final String version = getVersion();
		// getVersion is null here, so the result is just the enum name, "BATCH".
		return getType() + (version != null ? " v" + version : "");
	}

	@Override
	public String getIconName() {
		return null;
	}

	@Override
	public String getFileExtension() {
		return null;
	}

	@Override
	public void clear() {
		files.clear();
	}

	@Override
	@SneakyThrows
	public void setFile( File file ) {
		// @SneakyThrows lets the checked SignableDocException escape without a throws clause, so
		// every call fails.
		throw new SignableDocException( "Not supported!" );
	}

	@Override
	public SignableDocInfo getInfo() {
		return null;
	}

	@Override
	public boolean canAddFiles() {
		return true;
	}

	@Override
	public boolean canRemoveFiles() {
		return !files.isEmpty();
	}

	@Override
	public boolean hasContent() {
		return !files.isEmpty();
	}

	@Override
	public boolean isFileBased() {
		return true;
	}

	@Override
	public boolean hasPendingFiles() {
		return !files.isEmpty();
	}

	@Override
	public boolean supportsSignatures() {
		return false;
	}

	@Override
	public boolean isSavable() {
		return false;
	}

	@Override
	public int getFileCount() {
		return files.size();
	}

	/**
	 * Returns the first file whose name matches. If two files share a name in different folders,
	 * only the earlier one can be reached by id.
	 */
	private File findFileByName( final String fileName ) {
		for ( final File file : files ) {
			if ( getFileName( file ).equals( fileName ) ) {
				return file;
			}
		}
		return null;
	}

	@Override
	public List<SignableFileInfo> getFileInfos() {
		final List<SignableFileInfo> ret = new ArrayList<>();
		for ( final File file : files ) {
			ret.add( toFileInfo( file ) );
		}
		return ret;
	}

	@Override
	public SignableFileInfo getFileInfo( String id ) {
		final File file = findFileByName( id );
		return file != null ? toFileInfo( file ) : null;
	}

	private SignableFileInfo toFileInfo( File file ) {
		SignableFileInfo fileInfo = new SignableFileInfo();
		// The id and the file name are the same bare name, so ids passed back to this class go
		// through findFileByName.
		fileInfo.setId( getFileName( file ) );
		fileInfo.setFileName( file.getName() );
		fileInfo.setTitle( file.getName() );
		return fileInfo;
	}

	@Override
	public boolean containsFile( File file ) {
		// Matches by name only, so a file with the same name from another directory counts as
		// already contained.
		return findFileByName( getFileName( file ) ) != null;
	}

	@Override
	public String addFile( File file ) {
		// Appends even if containsFile would be true. The returned id is the bare name.
		files.add( file );
		return getFileName( file );
	}

	@Override
	public void removeFile( String fileName ) {
		final File f = findFileByName( fileName );
		if ( f != null ) {
			files.remove( f );
		}
	}

	/**
	 * Ids that match nothing are skipped silently. Each id removes at most one file, the first
	 * match.
	 */
	public void removeFiles( List<String> fileNames ) {
		for ( final String fileName : fileNames ) {
			File f = findFileByName( fileName );
			if ( f != null ) {
				files.remove( f );
			}
		}
	}

	@Override
	public File exportFile( String id, File target ) throws SignableDocException {
		// target is a directory, and the copy keeps the source's name. The not-found exception is
		// thrown inside the try and passes through wrap, which logs it and returns it unchanged.
		// Any other failure from the copy is wrapped.
		try {
			File f = findFileByName( id );
			if ( f == null ) {
				throw new SignableDocException( "File not found: " + id );
			}
			File targetFile = new File( target, f.getName() );
			Stream.writeTo( f, targetFile );
			return targetFile;
		} catch ( Throwable ex ) {
			throw SignableDocException.wrap( ex );
		}
	}

	@Override
	public File getFile( String id ) {
		return findFileByName( id );
	}

	@Override
	public int getSignatureCount() {
		return 0;
	}

	@Override
	public List<SignatureInfo> getSignatures() {
		return new ArrayList<>();
	}

	@Override
	public SignatureInfo getSignature( String id ) {
		return null;
	}

	@Override
	public String signDocument( KeyAccessor keyAccessor, SignOptions signOptions ) {
		return null;
	}

	@Override
	public String getDataToSign( CardSigner cardSigner, SignOptions signOptions ) {
		return null;
	}

	@Override
	public SignableDocDigest getDigest( CardSigner cardSigner, SignOptions signOptions ) {
		return null;
	}

	@Override
	public void addSignature( CardSigner cardSigner, SignOptions signOptions, String signatureId, byte[] signature ) {

	}

	@Override
	public Validatable validate( boolean skipIfUnsigned ) {
		return null;
	}

	@Override
	public List<File> getFiles() {
		// Returns a copy, so callers can't change the batch through it. This override also skips
		// the base class's signature-count and filesByName checks.
		return new ArrayList<>( files );
	}

	public static String getFileName( File file ) {
		return file.getName();
	}

}
