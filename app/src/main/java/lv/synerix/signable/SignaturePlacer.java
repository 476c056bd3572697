/*
 * Works out where a visible PDF signature box goes on a page. placeSignature first turns the
 * AUTO_X and AUTO_Y markers into coordinates from the page size. It then checks the box against
 * the page bounds and, unless forcePosition is set, against the page's existing visual signatures,
 * and records what it finds in PlacementResult.status. clampPageNumber maps the LAST_PAGE marker
 * and pages past the end, and scaleImage shrinks a stamp image to fit a box.
 */
package lv.synerix.signable;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.List;

import javafx.geometry.Rectangle2D;

import lv.eparaksts.pdf.PdfPageProperties;
import lv.eparaksts.pdf.PdfVisualSignature;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignaturePlacer {

	private static final Logger logger = LogManager.getLogger( SignaturePlacer.class );

	/**
	 * Marker value: the X position is computed from the page width.
	 */
	public static final double AUTO_X = -60;

	/**
	 * Marker value: the Y position is computed from the page height.
	 */
	public static final double AUTO_Y = -60;

	public static final double DEFAULT_WIDTH = 200;

	public static final double DEFAULT_HEIGHT = 100;

	/**
	 * Minimum coordinate of an auto-positioned signature.
	 */
	public static final double MARGIN = 30;

	public static final boolean FORCE_INSIDE_PAGE = true;

	/**
	 * LAST_PAGE (-1) becomes pageCount, and a page past the end wraps to 1: page 7 of 5 gives 1.
	 * Zero and other negative values come back unchanged.
	 */
	public int clampPageNumber( int pageNumber, final int pageCount ) {
		if ( pageNumber == SignOptions.LAST_PAGE ) {
			return pageCount;
		}
		if ( pageNumber > pageCount ) {
			pageNumber = 1;
		}
		return pageNumber;
	}

	public static PdfVisualSignature resolveAutoPosition( final PdfVisualSignature signature, final double pageWidth, final double pageHeight ) {
		double newX = signature.getX();
		// Only the exact marker triggers this. The marker is added, so X = pageWidth - width - 60,
		// floored at MARGIN. A 595-wide page and 200-wide box give 335, while a 250-wide page
		// gives -10, which becomes 30. Other negative values pass through, and placeSignature
		// flags them.
		if ( newX < 0 && ( newX == AUTO_X ) ) {
			newX = newX + pageWidth - signature.getWidth();
			newX = Math.max( MARGIN, newX );
		}
		double newY = signature.getY();
		// Same rule for Y: an 842-high page and 100-high box give 682.
		if ( newY < 0 && ( newY == AUTO_Y ) ) {
			newY = newY + pageHeight - signature.getHeight();
			newY = Math.max( MARGIN, newY );
		}
		// Builds a new signature, so the request's signature object is not changed.
		return new PdfVisualSignature( signature.getPageNumber(), newX, newY, signature.getWidth(), signature.getHeight() );
	}

	/**
	 * Computes the final signature position on the page and flags placements
	 * that leave the page or overlap existing signatures.
	 */
	public PlacementResult placeSignature( final PdfPageProperties pageProperties, final PlacementRequest request ) {
		final double pageWidth = pageProperties.getWidth();
		final double pageHeight = pageProperties.getHeight();

		final PdfVisualSignature signature = resolveAutoPosition( request.signature, pageWidth, pageHeight );

		final PlacementResult result = new PlacementResult();
		result.pageProperties = pageProperties;

		double newX = signature.getX();
		double newY = signature.getY();

		double b = signature.getWidth();
		double h = signature.getHeight();

		// Each bound is tested separately, and any failure sets OUT_OF_PAGE. The MARGIN floor can
		// still leave a box off the page: a 200-wide box on a 220-wide page sits at x 30 and ends
		// at 230.
		if ( newX < 0 ) {
			logger.debug( "newX < page" );
			result.status = PlacementResult.STATUS_OUT_OF_PAGE;
		}
		if ( newY < 0 ) {
			logger.debug( "newY < page" );
			result.status = PlacementResult.STATUS_OUT_OF_PAGE;
		}
		if ( ( newX + b ) > pageWidth ) {
			logger.debug( "newX > page" );
			result.status = PlacementResult.STATUS_OUT_OF_PAGE;
		}
		if ( ( newY + h ) > pageHeight ) {
			logger.debug( "newY > page" );
			result.status = PlacementResult.STATUS_OUT_OF_PAGE;
		}

		// Runs after the bounds checks, so OVERLAP replaces OUT_OF_PAGE when both apply.
		// Rectangle2D.intersects is strict, so boxes that only share an edge do not count as
		// overlapping.
		if ( !request.forcePosition ) {
			// test overlap
			final Rectangle2D boundsInParent = new Rectangle2D( newX, newY, b, h );
			for ( final PdfVisualSignature existingSig : (List<PdfVisualSignature>) (List) pageProperties.getVisualSignatures() ) {
				if ( boundsInParent.intersects( existingSig.getX(), existingSig.getY(), existingSig.getWidth(), existingSig.getHeight() ) ) {
					result.status = PlacementResult.STATUS_OVERLAP;
				}
			}
		}

		// The page number comes from pageProperties, not from the requested signature.
		// result.pageCount is not set here.
		final int pageOffset = pageProperties.getPageNumber();
		result.signature = new PdfVisualSignature( pageOffset, newX, newY, b, h );
		return result;
	}

	/**
	 * Scales image down to fit specified size, keeping its aspect ratio.
	 */
	public static BufferedImage scaleImage( final BufferedImage src, final double width, final double height ) {
		double sourceWidth = src.getWidth();
		double sourceHeight = src.getHeight();

		// Only shrinks: an image already within both limits comes back as the same object.
		if ( sourceWidth > width || sourceHeight > height ) {
			/**
			 * Scale image to fit target dimensions
			 */
			logger.debug( "scaleImage: source: " + sourceWidth );

			double newWidth;

			final double widthRatio = width / sourceWidth;
			final double heightRatio = height / sourceHeight;
			// The smaller ratio wins, so both sides fit. A 400x100 image into 200x100 gives ratios
			// 0.5 and 1.0 and a width of 200. A 300x300 image into 200x100 gives ratios 0.667 and
			// 0.333 and a width of 100.
			if ( widthRatio > heightRatio ) {
				newWidth = ( sourceWidth * heightRatio );
			} else {
				newWidth = ( sourceWidth * widthRatio );
			}

			logger.debug( "scaleImage: resize: " + newWidth );

			// A height of -1 makes AWT keep the aspect ratio, so 400x100 scaled to width 200
			// becomes 200x50. The int cast truncates fractional widths.
			final java.awt.Image intermediate = src.getScaledInstance( (int) newWidth, -1, Image.SCALE_SMOOTH );

			// TYPE_4BYTE_ABGR keeps the image's transparency.
			final BufferedImage bi = new BufferedImage(
					intermediate.getWidth( null ),
					intermediate.getHeight( null ),
					BufferedImage.TYPE_4BYTE_ABGR );

			bi.getGraphics().drawImage( intermediate, 0, 0, null );

			return bi;
		}

		return src;
	}

}
