/*
 * Holds the application's style name constants, and finds the URL of its stylesheet. The constants
 * are plain strings with no behaviour of their own. They are meant to be applied to controls and
 * matched by selectors in that stylesheet, so a renamed value must change in both places. The
 * stylesheet lookup prefers a binary form and falls back to the text form.
 */
package lv.synerix.signanywhere.resource;

import java.net.URL;

public class StyleNames {
    public static final String THEME = "SA_THEME";
    public static final String TITLE_LABEL = "title-label";
    public static final String TITLE_LABEL_BOLD = "title-label-bold";
    public static final String HEADER_BOX = "header-box";
    public static final String LOGO_BOX = "logo-box";
    public static final String BUTTON_PANE = "button-pane";
    public static final String TITLE = "title";
    public static final String COPYRIGHT = "copyright";
    public static final String PARAGRAPH = "paragraph";
    public static final String UPDATE_WARNING = "update-warning";
    public static final String LIFECYCLE_WARNING = "lifecycle-warning";
    public static final String LIFECYCLE_ERROR = "lifecycle-error";
    public static final String PADDING_TOP_10 = "padding-top-10";
    public static final String PADDING_TOP_20 = "padding-top-20";
    public static final String SYSTEM = "system";
    public static final String ABOUT_BOX = "about-box";
    public static final String MESSAGE_AREA = "message-area";
    public static final String MESSAGE_AREA_NOBORDER = "message-area-noborder";
    public static final String CERTIFICATE_VIEWER = "certificate-viewer";
    public static final String INSPECTOR_LIST = "inspector-list";
    public static final String CONTENT_PANE = "content-pane";
    public static final String MESSAGE_BOX = "message-box";
    public static final String PROPERTIES_GRID = "properties-grid";
    public static final String READ_ONLY = "read-only";
    public static final String BACKGROUND_WHITE = "background-white";
    public static final String DEPENDENCY_PANEL = "dependency-panel";
    public static final String TABLE_ROW_ERROR = "table-row-error";
    public static final String TABLE_ROW_WARNING = "table-row-warning";

    public static String getStylesheetUrl() {
        // The lookup is relative to the ImageResources class, which is in this same resource
        // package. A .bss file is JavaFX's precompiled binary CSS and is tried first.
        URL url = ImageResources.class.getResource("SignAnywhere.bss");
        if (url != null) {
            // toExternalForm gives the URL as a string, the form JavaFX stylesheet lists take.
            return url.toExternalForm();
        }
        // Falls back to the plain CSS file with the same base name.
        return ImageResources.class.getResource("SignAnywhere.css").toExternalForm();
    }
}
