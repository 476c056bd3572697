package lv.synerix.signable;

import java.io.File;
import java.util.List;

import lv.eparaksts.validation.SignatureProfile;
import lv.synerix.signanywhere.AppPreferences;
import lv.synerix.signanywhere.util.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds signing options.
 *
 */
public class SignOptions {
	private static final Logger logger = LogManager.getLogger( SignOptions.class );

	public static final int FIRST_PAGE = 1;
	/**
	 * -1 is resolved to the document's page count by SignaturePlacer.clampPageNumber.
	 */
	public static final int LAST_PAGE = -1;

	/**
	 * If true, add timestamp. Always false for the basic signature profile.
	 */
	private boolean timestamped;

	private String location;

	private String roles;

	private String pdfReason;

	private String pdfLocation;

	/**
	 * If true, make a signature visible.
	 */
	private boolean visible;

	/**
	 * Holds visual signature and other details.
	 */
	private PlacementRequest placement;

	/**
	 * Directory to deploy signed document.
	 */
	private File outputFile;

	/**
	 * Suffix added to the target file name if the target already exists.
	 */
	private String outputName;

	/**
	 * Files to sign.
	 */
	private List<File> inputFiles;

	/**
	 * Document class to create.
	 */
	private Class<?> documentClass;

	/**
	 * If true, an existing target file is used as is instead of picking a new
	 * name.
	 */
	private boolean overwriteExisting;

	public SignOptions() {
	}

	public boolean isTimestamped() {
		return timestamped;
	}

	/**
	 * The profile is read at call time. With the basic profile the flag is stored as false, and a
	 * later profile change does not update it, so set the profile first.
	 */
	public void setTimestamped( boolean timestamped ) {
		if ( SignatureProfile.BASIC_SIGNATURE.equals( AppPreferences.getSignatureProfile() ) ) {
			this.timestamped = false;
		} else {
			this.timestamped = timestamped;
		}
	}

	public String getLocation() {
		return location;
	}

	public void setLocation( String location ) {
		this.location = location;
	}

	public String getRoles() {
		return roles;
	}

	public void setRoles( String roles ) {
		this.roles = roles;
	}

	public String getPdfReason() {
		return pdfReason;
	}

	public void setPdfReason( String pdfReason ) {
		this.pdfReason = pdfReason;
	}

	public String getPdfLocation() {
		return pdfLocation;
	}

	public void setPdfLocation( String pdfLocation ) {
		this.pdfLocation = pdfLocation;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible( boolean visible ) {
		this.visible = visible;
	}

	public PlacementRequest getPlacement() {
		return placement;
	}

	public void setPlacement( PlacementRequest placement ) {
		this.placement = placement;
	}

	public File getOutputFile() {
		return outputFile;
	}

	public void setOutputFile( File outputFile ) {
		this.outputFile = outputFile;
	}

	public String getOutputName() {
		return outputName;
	}

	public void setOutputName( String outputName ) {
		this.outputName = outputName;
	}

	public List<File> getInputFiles() {
		return inputFiles;
	}

	public void setInputFiles( List<File> files ) {
		this.inputFiles = files;
	}

	public Class<?> getDocumentClass() {
		return documentClass;
	}

	public void setDocumentClass( Class<?> documentClass ) {
		this.documentClass = documentClass;
	}

	public boolean isOverwriteExisting() {
		return overwriteExisting;
	}

	public void setOverwriteExisting( boolean overwriteExisting ) {
		this.overwriteExisting = overwriteExisting;
	}

	/**
	 * True as soon as one input's target already exists, since resolveOutputFile returns null in
	 * that case; overwriteExisting makes it always false. A null inputFiles or documentClass throws
	 * NullPointerException.
	 */
	public boolean hasUnprocessedFiles() {
		if ( overwriteExisting ) {
			return false;
		}
		for ( final File inputFile : inputFiles ) {
			final File targetFile = resolveOutputFile( inputFile, true );
			if ( targetFile == null ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves target file for the given input file. Returns null if the
	 * target already exists and targetIfExists is set.
	 */
	public File resolveOutputFile( File file, boolean targetIfExists ) {
		// outputFile is used as the target directory.
		String name = file.getName();
		File targetDir = outputFile;
		boolean compress = false;

		File ret;
		// True for PdfSignableDocument and for its supertypes, even Object.class. These keep the
		// input name and may take the outputName suffix.
		if ( documentClass.isAssignableFrom( PdfSignableDocument.class ) ) {
			ret = new File( targetDir, name );
			compress = true;
		} else {
			// other doc types are written as EDOC
			ret = FileUtils.ensureExtension( new File( targetDir, name ), "edoc" );
			if ( ret.exists() ) {
				if ( "edoc".equals( FileUtils.getExtension( file ) ) ) {
					// input file is EDOC as well, suffix may be added
					compress = true;
				} else {
					// For a non-EDOC input the taken name is made unique here already, so the
					// targetIfExists check below tests the new name.
					ret = FileUtils.uniqueFile( ret );
				}
			}
		}

		// With overwriteExisting the existing target is returned as is.
		if ( ret.exists() && !overwriteExisting ) {
			if ( targetIfExists ) {
				return null;
			}
			// The suffix is tried first, and uniqueFile only if that name is taken too. Inputs
			// without the compress flag go straight to uniqueFile.
			if ( compress && outputName != null ) {
				ret = FileUtils.addSuffix( ret, outputName );
			}
			if ( ret.exists() ) {
				ret = FileUtils.uniqueFile( ret );
			}
		}

		return ret;
	}

}
