/*
 * Preview whose remove action pushes the now-null file into the owner's signature template via
 * updateImageFile.
 */
package lv.synerix.signanywhere;

class SignerImageRefreshPanel extends SignerImagePreviewPanel {
    final SignerParametersPanel owner;

    SignerImageRefreshPanel(SignerParametersPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged() {
        this.owner.updateImageFile();
    }
}
