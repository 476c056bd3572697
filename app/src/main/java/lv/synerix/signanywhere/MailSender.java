/*
 * Attaches the current document file to a new mail message through SystemUtils.sendMessage, with
 * no subject or body. If mail sending is not yet enabled, it first asks the user and stores the
 * answer. An unsaved or modified document is first given a new file in the app temp folder. Any
 * failure, including an Error, is logged and shown in an error report dialog.
 */
package lv.synerix.signanywhere;

import java.io.File;
import java.util.Collections;

import javafx.stage.Stage;

import lv.synerix.signable.SignableDoc;
import lv.synerix.signanywhere.dialog.MessageDialog;
import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends the current document as an e-mail attachment.
 */
public class MailSender {

    private static final Logger logger = LogManager.getLogger(MailSender.class);


    public static void sendMail(Stage stage, DocumentHandler controller) {
        try {
            if (!AppPreferences.isMailSendingEnabled()) {
                String[] labels = new String[] {LocalizedStrings.getString("SendMailAction.2"),
                    LocalizedStrings.getString("cancel")};
                String title = LocalizedStrings.getString("SendMailAction.4");
                String message = LocalizedStrings.getString("SendMailAction.5");
                int result = MessageDialog.showMessageWithButtons(stage, title, message, null,
                    3, 2, labels);

                // Any result other than 1 ends the method without sending and without changing
                // preferences.
                if (result != 1) {
                    return;
                }

                AppPreferences.setMailSendingEnabled(true);
                // Stored at once, so later sends skip this question.
                AppPreferences.flushPreferencesQuietly();
            }

            File file = controller.getFile();
            // The saved file is sent as it is only when it exists and has no unsaved changes; in
            // any other case the document is first given a new temp file.
            if (file == null || controller.isModified()) {
                SignableDoc document = controller.getDocument();
                File primaryFile = controller.getPrimaryFile();
                if (document == null || primaryFile == null) {
                    String title = LocalizedStrings.getString("SendMailAction.0");
                    String message = LocalizedStrings.getString("SendMailAction.1");
                    MessageDialog.showDetailedMessage(stage, title, message, null,
                        3, 1);

                    return;
                }
                File outputPath = AppDirectories.getAppTemp(true, true);
                // Keeps the primary file's name, inside a temp folder from AppDirectories.
                file = new File(outputPath, primaryFile.getName());
                document.setFile(file);
                // Set after the document has been given the file; the boolean returned by
                // setReadOnly is ignored.
                file.setReadOnly();
            }
            String subject = null;
            String body = null;

            logger.debug("sendMail: file: " +file);
            SystemUtils.sendMessage(subject, body, Collections.singletonList(file));
        }
        catch(Throwable ex) {
            logger.error(ex.getMessage(), ex);
            ErrorReportDialog.showError(stage, LocalizedStrings.getString("SendMailAction.8"), ex);
        }
    }
}
