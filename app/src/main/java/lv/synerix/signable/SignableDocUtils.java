package lv.synerix.signable;

import java.io.File;

import lombok.SneakyThrows;

import lv.eparaksts.edoc.EDoc2Builder;

/**
 * Holds common methods related to signable document processing.
 *
 */
public abstract class SignableDocUtils {

	/**
	 * Suffix test on the lower-cased name without a dot, so a name merely ending in "sce" also
	 * counts. Null and non-regular files give false.
	 */
	public static boolean isAsicFile( File file ) {
		if ( file == null || !file.isFile() ) {
			return false;
		}
		String name = file.getName().toLowerCase();
		return name.endsWith( "asice" ) || name.endsWith( "sce" );
	}

	/**
	 * Accepts EDOC, BDOC and ASiC names only. A null file throws NullPointerException.
	 */
	public static boolean isSignableFile(File file, boolean loadPdf) {
		if ( !file.isFile() ) {
			return false;
		}
		boolean asic = isAsicFile( file );
		String name = file.getName().toLowerCase();
		return name.endsWith("edoc")
				|| name.endsWith("bdoc")
				|| asic;
	}

	/**
	 * Any version other than "2.0", null included, still yields a 2.0 document.
	 */
	public static SignableDoc createDocByVersion( String version, boolean asice ) {
		return "2.0".equals( version ) ?
				Edoc2SignableDoc.createEmpty( version, asice ) :
				Edoc2SignableDoc.createEmpty( "2.0", asice );
	}

	/**
	 * EDoc2 content or asice goes straight to Edoc2SignableDoc. Otherwise EdocSignableDoc is
	 * tried first, and any exception there falls back to Edoc2SignableDoc. Every failure is
	 * rethrown as a logged SignableDocException.
	 */
	@SneakyThrows
	public static SignableDoc openDoc(  final File file, final boolean asice ) {
		try {
			boolean edoc2 = EDoc2Builder.isEDoc2( file, file.getName() );
			if ( edoc2 || asice ) {
				return Edoc2SignableDoc.openDocument( file , asice);
			}
			try {
				return EdocSignableDoc.open( file );
			} catch ( Exception ex ) {
				return Edoc2SignableDoc.openDocument( file , asice);
			}
		} catch ( Throwable ex ) {
			throw SignableDocException.wrap( ex );
		}

	}

}
