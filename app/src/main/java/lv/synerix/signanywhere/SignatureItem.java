/*
 * Holds one signature's list-row data, copied from a SignatureInfo at construction, and builds the
 * row graphic. setStatus turns a validation status into a status icon through selectIcon.
 * getGraphic puts a country flag beside that icon for four known country codes. SignatureListView
 * calls setStatus right after construction and again on refresh, before cells ask for the graphic.
 */
package lv.synerix.signanywhere;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import lv.eparaksts.validation.ValidationStatus;
import lv.synerix.signable.SignatureInfo;
import lv.synerix.signanywhere.resource.ImageResources;

public class SignatureItem {

	protected static final Image SIGN_DEFAULT_IMAGE = ImageResources.icon16("16x16_sign_default.png");
	protected static final Image SIGN_WAITING_IMAGE = ImageResources.icon16("16x16_sign_waiting.png");
	protected static final Image SIGN_ACCEPTED_IMAGE = ImageResources.icon16("16x16_sign_accepted.png");
	protected static final Image SIGN_WARNING_IMAGE  = ImageResources.icon16("16x16_sign_warning.png");
	protected static final Image SIGN_DELETED_IMAGE  = ImageResources.icon16("16x16_sign_deleted.png");

	protected static final Image SEAL_DEFAULT_IMAGE  = ImageResources.icon16("16x16_seal_2026_default.png");
	protected static final Image SEAL_WAITING_IMAGE  = ImageResources.icon16("16x16_seal_2026_waiting.png");
	protected static final Image SEAL_ACCEPTED_IMAGE = ImageResources.icon16("16x16_seal_2026_accepted.png");
	protected static final Image SEAL_WARNING_IMAGE  = ImageResources.icon16("16x16_seal_2026_warning.png");
	protected static final Image SEAL_DELETED_IMAGE  = ImageResources.icon16("16x16_seal_2026_deleted.png");

	protected static final Image FLAG_ESTONIA_IMAGE  = ImageResources.icon16("flag_estonia.png");
	protected static final Image FLAG_LATVIA_IMAGE   = ImageResources.icon16("flag_latvia.png");
	protected static final Image FLAG_LITHUANIA_IMAGE = ImageResources.icon16("flag_lithuania.png");
	protected static final Image FLAG_UKRAINE_IMAGE  = ImageResources.icon16("flag_ukraine.png");

	private String signatureId;
	private String displayName;
	private boolean pending;
	private boolean seal;
	private String countryCode;

	/**
	 * Status icon node, which stays null until setStatus runs; getGraphic expects it to be set.
	 */
	private Node icon;

	/**
	 * signatureId is the key SignatureListView uses for status lookups.
	 */
	public SignatureItem(SignatureInfo info) {
		this.signatureId = info.getSignatureId();
		this.displayName = info.getCertificateCommonName();
		this.pending = info.hasTimeStamp();
		this.seal = info.isValid();
		this.countryCode = info.getCountryCode();
	}

	public String getSignatureId() {
		return signatureId;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Flags exist only for EE, LT, LV and UA. Any other code, or null, returns the icon alone; a
	 * matching code wraps the flag and the icon in a new HBox with 4-pixel spacing.
	 */
	public Node getGraphic() {
		Image flagImage = null;
		if ("EE".equals(countryCode)) {
			flagImage = FLAG_ESTONIA_IMAGE;
		} else if ("LT".equals(countryCode)) {
			flagImage = FLAG_LITHUANIA_IMAGE;
		} else if ("LV".equals(countryCode)) {
			flagImage = FLAG_LATVIA_IMAGE;
		} else if ("UA".equals(countryCode)) {
			flagImage = FLAG_UKRAINE_IMAGE;
		}
		if (flagImage != null) {
			HBox hbox = new HBox(4.0);
			hbox.getChildren().add(new ImageView(flagImage));
			hbox.getChildren().add(icon);
			return hbox;
		}
		return icon;
	}

	@Override
	public String toString() {
		return signatureId;
	}

	void setStatus(ValidationStatus status) {
		// Builds a fresh ImageView on every call, so each status change replaces the node rather
		// than changing its image.
		icon = new ImageView(selectIcon(status, seal, pending));
	}

	/**
	 * A non-null PASSED, UNCHECKED or FAILED status picks the accepted, warning or deleted icon.
	 * Any other status, or null, falls through to waiting when pending is true and to default
	 * otherwise, each in its seal or sign variant. For example, null with seal=false and
	 * pending=true gives SIGN_WAITING_IMAGE, and PASSED with seal=true gives SEAL_ACCEPTED_IMAGE.
	 */
	public static Image selectIcon(ValidationStatus status, boolean seal, boolean pending) {
		if (status != null) {
			switch (status) {
			case PASSED:
				return seal ? SEAL_ACCEPTED_IMAGE : SIGN_ACCEPTED_IMAGE;
			case UNCHECKED:
				return seal ? SEAL_WARNING_IMAGE : SIGN_WARNING_IMAGE;
			case FAILED:
				return seal ? SEAL_DELETED_IMAGE : SIGN_DELETED_IMAGE;
			default:
				break;
			}
		}
		if (pending) {
			return seal ? SEAL_WAITING_IMAGE : SIGN_WAITING_IMAGE;
		}
		return seal ? SEAL_DEFAULT_IMAGE : SIGN_DEFAULT_IMAGE;
	}
}
