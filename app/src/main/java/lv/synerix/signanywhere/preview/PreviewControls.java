/*
 * A horizontal bar of page navigation buttons, a page field and fit-mode toggles for a preview
 * panel, with its own visibility state. Each control forwards to a small handler that calls back
 * into the owning panel. The panel in turn calls setPage, selectFit and setActive as content
 * changes. Visibility follows two flags. A pinned bar is kept fully opaque. Otherwise the bar is
 * hidden while inactive and, when active and animated, faded in. Only addControls decides which
 * controls actually appear in the bar.
 */
package lv.synerix.signanywhere.preview;

import javafx.animation.FadeTransition;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

import lv.synerix.signanywhere.resource.ImageResources;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreviewControls extends HBox {

    static final Logger log = LogManager.getLogger(PreviewControls.class);
    
    public static final String FLOATING_STYLE = "preview-panel-controls-floating";
    
    private PreviewPanel panel;
    
    TextField pageField;
    private Label pageLabel;
    private Button previousButton;
    private Button nextButton;
    
    ToggleButton fitActualButton, fitSizeButton, fitWidthButton;
    
    /**
     * active mirrors whether a preview is shown, pinned keeps the bar always visible, and animated
     * chooses fading over leaving the opacity as it is.
     */
    private boolean active = false;
    private boolean pinned = false;
    boolean animated = true;

    public PreviewControls(PreviewPanel owner) {
        
        super(4);
        
        panel = owner;
        
        getStyleClass().add("preview-panel-controls");
        
        previousButton = new Button();
        previousButton.setGraphic(new ImageView(ImageResources.icon16("arrow_left_gray.png")));
        previousButton.setOnAction(new PreviousPageHandler(this, owner));
        
        nextButton = new Button();
        nextButton.setGraphic(new ImageView(ImageResources.icon16("arrow_right_gray.png")));
        nextButton.setOnAction(new NextPageHandler(this, owner));
        
        pageField = new TextField();
        pageField.setPrefColumnCount(2);
        pageField.setOnAction(new PageFieldHandler(this, owner));
        pageField.addEventFilter(KeyEvent.KEY_TYPED, new PageFieldKeyFilter(this));
        
        pageLabel = new Label();
        
        fitActualButton = new ToggleButton();
        fitActualButton.setGraphic(new ImageView(ImageResources.icon16("fit_100.png")));
        fitActualButton.setOnAction(new FitActualHandler(this, owner));
        
        fitSizeButton = new ToggleButton();
        fitSizeButton.setGraphic(new ImageView(ImageResources.icon16("fit_size.png")));
        fitSizeButton.setOnAction(new FitSizeHandler(this, owner));
        
        fitWidthButton = new ToggleButton();
        fitWidthButton.setGraphic(new ImageView(ImageResources.icon16("fit_width.png")));
        fitWidthButton.setOnAction(new FitWidthHandler(this, owner));
        
        // The toggle group makes the three fit buttons mutually exclusive.
        ToggleGroup group = new ToggleGroup();
        group.getToggles().addAll(fitActualButton, fitSizeButton, fitWidthButton);
                
        // The bar starts disabled and transparent until a page is shown.
        setActive(false);
        setOnMouseEntered(new ControlsMouseEnteredHandler(this));
        setOnMouseExited(new ControlsMouseExitedHandler(this));
        
        setAlignment(Pos.CENTER);
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the bar does not stretch across the
        // stacked layout.
        setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        
    }
    
    /**
     * Call once per layout: the buttons and field are single nodes, and adding them again would
     * fail. Pass false to leave out the fit toggles.
     */
    public void addControls(boolean fit) {
        getChildren().addAll(previousButton, nextButton
                            ,new Separator(Orientation.VERTICAL), pageField, pageLabel);
        if ( fit )
            getChildren().addAll(new Separator(Orientation.VERTICAL), fitActualButton, fitSizeButton, fitWidthButton);
    }

    /**
     * FIT_NONE leaves all three toggles unselected.
     */
    public void selectFit(PreviewFit fit) {
        fitActualButton.setSelected(fit == PreviewFit.FULL_SIZE);
        fitSizeButton.setSelected(fit == PreviewFit.FIT_SIZE);
        fitWidthButton.setSelected(fit == PreviewFit.FIT_WIDTH);
    }
    
    /**
     * pageNumber is zero-based and displayed 1-based. Page 0 of 3 disables previous and shows 1 /
     * 3; page 2 of 3 disables next. With one page, the field is disabled too.
     */
    public void setPage(int pageNumber, int pageCount) {
        
        setPreviousDisabled(pageNumber <=0);
        setNextDisabled(pageNumber + 1 >= pageCount);
        updateLabels(pageNumber + 1, pageCount);
        
        pageField.setDisable(pageCount <=1);
    }
    
    private void setPreviousDisabled(boolean disabled) {
        previousButton.setDisable(disabled);
    }
    
    private void setNextDisabled(boolean disabled) {
        nextButton.setDisable(disabled);
    }
    
    private void updateLabels(int current, int count) {
        pageField.setText(String.valueOf(current));
        pageLabel.setText("/ "+count);
    }

    /**
     * When inactive, the bar is disabled as a whole, so its buttons and field are blocked as well
     * as hidden.
     */
    public void setActive(boolean active) {
        
        this.active = active;
        
        setDisable(!active);
        updateVisibility();
    }
    
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
        updateVisibility();
    }
    
    /**
     * pinned takes precedence over active. An active, unpinned bar with animation off keeps its
     * current opacity.
     */
    private void updateVisibility() {
        if ( pinned ) {
            applyVisibility(true, false);
        } else if ( !active ) {
            applyVisibility(false, false);
        } else if ( animated ) {
            applyVisibility(true, true);
        }
    }
    
    /**
     * A pinned bar ignores hide requests and show requests when it is already opaque. An unpinned,
     * inactive bar ignores show requests, so a disabled bar is never revealed.
     */
    synchronized void applyVisibility(boolean show, boolean fade) {
        
        if ( pinned ) {
            if ( !show
              || getOpacity() == 1 ) return;
        } else if ( show
                && !active ) return;
        if ( fade ) {
            // The fade takes 250 ms and starts from the current opacity, so reversing in mid-fade
            // does not jump.
            FadeTransition ft = new FadeTransition(Duration.millis(250), this);
            ft.setFromValue(getOpacity());
            ft.setToValue( show ? 1 : 0);
            ft.play();
        } else {
            setOpacity(show ? 1 : 0);
        }
    }
}
