/*
 * Holds an in-memory list of files behind the SignableDoc contract, with no signatures, no saving
 * and no file-based role. Files are identified by their bare name: addFile returns it, and
 * getFileInfo, getFile, exportFile and removeFile resolve it through a linear search for the first
 * match. Signing, digest and validation methods return null, zero or an empty list, and setFile
 * always throws.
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

public class TemplateSignableDoc extends SignableDoc {

	private static final Logger logger = LogManager.getLogger( TemplateSignableDoc.class );

	/**
	 * Insertion-ordered and open to duplicates, since addFile does no check. This class never
	 * fills the inherited filesByName map.
	 */
	private List<File> files = new ArrayList<>();

	public TemplateSignableDoc() {
	}

	@Override
	public SignableDocType getType() {
		return SignableDocType.TEMPLATE;
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public String getDescription() {
		final String version = getVersion();
		// getVersion is null, so this yields just "TEMPLATE".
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
		// @SneakyThrows lets this checked exception escape undeclared, so every call fails.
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
		// Both this and hasPendingFiles return false even while files are held. As a result, the
		// inherited isPending is false too.
		return false;
	}

	@Override
	public boolean hasPendingFiles() {
		return false;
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
	 * Returns the first file with that name, so a later file with the same name in another folder
	 * can't be reached by id.
	 */
	private File findFileByName( final String fileName ) {
		for ( final File file : files ) {
			if ( file.getName().equals( fileName ) ) {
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
	public SignableFileInfo getFileInfo( String fileName ) {
		final File file = findFileByName( fileName );
		return file != null ? toFileInfo( file ) : null;
	}

	private SignableFileInfo toFileInfo( File file ) {
		SignableFileInfo fileInfo = new SignableFileInfo();
		// The id is the bare name, the same value addFile returns.
		fileInfo.setId( file.getName() );
		fileInfo.setFileName( file.getName() );
		fileInfo.setTitle( file.getName() );
		return fileInfo;
	}

	@Override
	public boolean containsFile( File file ) {
		// Compares names only, so a same-named file from any directory counts as contained.
		return findFileByName( file.getName() ) != null;
	}

	@Override
	public String addFile( File file ) {
		// Appends without checking containsFile.
		files.add( file );
		return file.getName();
	}

	@Override
	public void removeFile( String name ) {
		// An unknown name is ignored without error.
		final File f = findFileByName( name );
		if ( f != null ) {
			files.remove( f );
		}
	}

	@Override
	public File exportFile( String fileName, File target ) throws SignableDocException {
		// target is a directory, and the copy keeps the source's name. The not-found exception is
		// thrown inside the try, so wrap logs it and rethrows it unchanged.
		try {
			File f = findFileByName( fileName );
			if ( f == null ) {
				throw new SignableDocException( "File not found: " + fileName );
			}
			File targetFile = new File( target, f.getName() );
			Stream.writeTo( f, targetFile );
			return targetFile;
		} catch ( Throwable ex ) {
			throw SignableDocException.wrap( ex );
		}
	}

	@Override
	public File getFile( String fileName ) {
		return findFileByName( fileName );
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
		// Returns a copy, so callers can't change the list through it. It also bypasses the base
		// class's signature and filesByName checks.
		return new ArrayList<>( files );
	}

}
