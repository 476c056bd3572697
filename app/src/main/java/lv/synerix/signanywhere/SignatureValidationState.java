/*
 * Holds the last signature validation result for the document shown in a SignPanel and decides
 * whether to reuse it or validate again. There are two separate caches: edocResult for
 * EdocSignableDoc containers and validationResult for every other document; clearResults drops
 * both. validateDocument checks the cache and may prompt the user. It then runs a fresh validation
 * through the matching container class, stores the result and refreshes the host's inspector.
 * getStatus and getSignatureResult then read per-signature status from whichever cache holds it.
 */
package lv.synerix.signanywhere;

import lv.eparaksts.validation.SignatureProfile;
import lv.eparaksts.validation.SignatureValidationResult;
import lv.eparaksts.validation.Validatable;
import lv.eparaksts.validation.ValidationPolicy;
import lv.eparaksts.validation.ValidationResult;
import lv.eparaksts.validation.ValidationStatus;
import lv.synerix.signable.EdocSignableDoc;
import lv.synerix.signable.PdfSignableDocument;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signanywhere.dialog.MessageDialog;
import lv.synerix.signanywhere.edocdialogs.ValidatorContainer;
import lv.pasts.eme.edoc.EDOCValidatorResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class SignatureValidationState {

  static final Logger LOG = LogManager.getLogger(SignatureValidationState.class);
  private SignPanel host;
  private ValidationResult validationResult;
  private EDOCValidatorResult edocResult;
  /**
   * When true, the next validateDocument call ignores the cached result and goes straight to a
   * fresh validation. It takes the value of confirm after each dialog-driven validation, is set by
   * skipNextValidation and is cleared by runValidation.
   */
  private boolean skipCheck = false;

  public SignatureValidationState(SignPanel host) {
    this.host = host;
  }

  /**
   * Perform and show signature validation.
   */
  void validate() {
    validateDocument(false, false);
  }

  /**
   * Validates the document signatures.
   *
   * @param confirm true to accept a cached passed result without asking
   * @param onlyData passed to the validation dialog
   * @return true if validation successful or cached result positive
   */
  boolean validateDocument(boolean confirm, boolean onlyData) {
    DocumentHandler document = host.getDocumentController();
    SignableDoc sign = document.getDocument();
    if (sign == null) {
      return false;
    }
    // With a cached result and no skip, confirm mode returns true at once if the critical check
    // passed (status 1). Without confirm the user is asked: the code treats the answer as a
    // 1-based button position, where 3 cancels and 2 shows the cached details. Any other answer,
    // or a non-passed cached status in confirm mode, falls through to a fresh validation.
    if (sign instanceof EdocSignableDoc) {
      if (edocResult != null) {
        if (!skipCheck) {
          if (confirm) {
            if (edocResult.getCriticalResult().getCheckStatus() == 1) {
              //Already validated
              return true;
            }
          } else {
            String[] buttons = new String[]{
              LocalizedStrings.getString("AppPanel.11"),
              LocalizedStrings.getString("details"),
              LocalizedStrings.getString("cancel"),};
            int res = MessageDialog.showMessageWithButtons(host.getStage(), LocalizedStrings
                    .getString("AppPanel.14"),
                    LocalizedStrings.getString("EDOCContainer.119") + "\r\n"
                    + LocalizedStrings.getString("EDOCContainer.122"), null, 2, 3, buttons);

            if (res == 3) {
              return false;
            }
            if (res == 2) {
              // Uses the edocdialogs class, which is distinct from the unqualified
              // ValidationResultContainer of this package that is used for other documents.
              lv.synerix.signanywhere.edocdialogs.ValidationResultContainer.show(host.getStage(), edocResult);
              return false;
            }
          }
        }
      }
      ValidatorContainer container = new ValidatorContainer(confirm, onlyData);
      EDOCValidatorResult res = container.validate(host.getStage(), (EdocSignableDoc) sign);
      if (res != null) {

        skipCheck = confirm;
        edocResult = res;
        host.refreshInspector();
        // Success means the container reports isContinued or the critical check status is 1.
        if (container.isContinued() || edocResult.getCriticalResult().getCheckStatus() == 1) {
          return true;
        }
      }
    } else {

      // A modified PDF is validated only after saving. Button 1 calls saveDocument(false), and if
      // the document is still modified afterwards, validation stops with false. Confirm mode skips
      // this prompt.
      if (document.isModified() && sign instanceof PdfSignableDocument && !confirm) {
        String[] buttons = new String[]{
          LocalizedStrings.getString("action_save.name"),
          LocalizedStrings.getString("cancel")};
        int button = MessageDialog
                .showMessageWithButtons(host.getStage(),
                        LocalizedStrings.getString("AppPanel.20"),
                        LocalizedStrings.getString("AppPanel.0"), null, 3, 2, buttons);

        if (button == 1) {
          host.saveDocument(false);
        }
        if (document.isModified()) {
          return false;
        }
      }
      if (validationResult != null) {
        if (!skipCheck) {
          if (confirm) {
            if (validationResult.getStatus() == ValidationStatus.PASSED) {
              return true;
            }
          } else {
            String[] buttons = new String[]{
              LocalizedStrings.getString("AppPanel.11"),
              LocalizedStrings.getString("details"),
              LocalizedStrings.getString("cancel"),};
            int res = MessageDialog.showMessageWithButtons(host.getStage(), LocalizedStrings
                    .getString("AppPanel.14"),
                    LocalizedStrings.getString("AppPanel.4") + "\r\n"
                    + LocalizedStrings.getString("AppPanel.6"), null, 2, 3, buttons);

            if (res == 3) {
              return false;
            }
            if (res == 2) {
              ValidationResultContainer.show(host.getStage(), validationResult);
              return false;
            }
          }
        }
      }

      ValidationContainer container = new ValidationContainer(confirm, onlyData);
      // Only PDF documents get the extra button that opens the file in an external reader.
      if (sign instanceof PdfSignableDocument) {
        container
                .configure(LocalizedStrings.getString("AppPanel.21"), LocalizedStrings
                        .getString("AppPanel.8"), new OpenInReaderHandler(this, document));
      }

      // sign.validate(confirm) returns the Validatable that the container then checks against the
      // policy from buildPolicy.
      Validatable doc = sign.validate(confirm);
      ValidationResult res = container.showValidation(host.getStage(), doc, buildPolicy());
      if (res != null) {
        skipCheck = confirm;
        validationResult = res;
        host.refreshInspector();
        // Uses the same success rule as the container branch: the user continued, or the overall
        // status is PASSED.
        if (container.isContinued() || validationResult.getStatus() == ValidationStatus.PASSED) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Looks up a signature by id, checking the generic result first. Failing that, the container
   * result's critical check status maps 1 to PASSED, 2 to FAILED and 3 to UNCHECKED. Any other
   * status, or an id found in neither cache, gives null.
   */
  ValidationStatus getStatus(String fid) {
    if (validationResult != null) {
      ValidationResult res = validationResult.getSignatureResult(fid);
      if (res != null) {
        return res.getStatus();
      }
    }
    if (edocResult != null) {
      EDOCValidatorResult eres = edocResult.getSignatureResult(fid);
      if (eres != null) {
        int status = eres.getCriticalResult().getCheckStatus();
        if (status == 1) {
          return ValidationStatus.PASSED;
        }
        if (status == 3) {
          return ValidationStatus.UNCHECKED;
        }
        if (status == 2) {
          return ValidationStatus.FAILED;
        }
      }
    }
    return null;
  }

  SignatureValidationResult getSignatureResult(String fid) {
    return validationResult != null ? validationResult.getSignatureResult(fid) : null;
  }

  //Cleanup old results
  void clearResults() {
    edocResult = null;
    validationResult = null;
  }

  /**
   * Forces the next validateDocument call past the cached-result shortcut and its prompt.
   */
  void skipNextValidation() {
    skipCheck = true;
  }

  /**
   * Validates without any dialog and stores the result. Clearing skipCheck lets the next
   * validateDocument call reuse this result.
   */
  void runValidation(Validatable doc) {
    validationResult = doc.validate(buildPolicy());
    skipCheck = false;
  }

  /**
   * Returns null when no signature profile preference is set; otherwise it returns a policy
   * carrying only that profile.
   */
  ValidationPolicy buildPolicy() {
    ValidationPolicy policy = null;
    SignatureProfile mode = AppPreferences.getSignatureProfile();
    if (mode != null) {
      policy = new ValidationPolicy();
      policy.setSignatureProfile(mode);
    }
    return policy;
  }
}
