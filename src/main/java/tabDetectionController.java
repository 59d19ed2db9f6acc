/*
 * Drives the detection tab and a modal window of extracted stamps. The threshold text and slider,
 * the tolerance slider, and the min/max size sliders with their boxes are kept in step and
 * checked. setDataModelValues then writes them to the shared dataModel and announces them as a
 * DataUpdateEvent, and a bounding-box event refreshes the count label. buildSubimageStage lays
 * each stamp in a grid with its own threshold, rotation and padding fields, each of which
 * reprocesses that one stamp. A toolbar applies values to all stamps, renames through
 * renameOutputSubimageForm and exports; the apply-all and export jobs run on background Task
 * threads. setDataModel must run before any handler fires, because nearly every handler reads or
 * writes that model.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Created by the FXML loader. The constructor records the new object in the static instance field
 * and picks up the main controller singleton. The loader's later call to initialize seeds the
 * controls from preferences and wires their listeners.
 */
public class tabDetectionController implements Initializable {

    /**
     * Injected by the FXML loader before initialize runs, so these controls are non-null from
     * initialize on. The threshold box and slider form one pair, and each size box pairs with its
     * slider; the handlers below copy a new value into both members of a pair so they show the
     * same number.
     */
    @FXML public TextField txtThresholdDetection;
    @FXML public Slider sliderBoxSize;
    @FXML public Slider sliderBoxSizeMin;
    @FXML public Slider sliderBoxSizeMax;
    @FXML public Slider sliderThresholdDetection;
    @FXML private ImageView ivHelpThresholdD;
    @FXML private Label lblBoxCount;
    @FXML private Button btnExtractToFile;
    @FXML private Button btnEditIndividually;
    @FXML private ImageView ivButtonExtractIcon;
    @FXML private ImageView ivButtonIndividualIcon;
    /**
     * These panes wrap the two action buttons. disableButtonIndividual and disableButtonExtract
     * disable the pane rather than the button, and JavaFX treats every child of a disabled node as
     * disabled, so the button inside goes inactive too.
     */
    @FXML private StackPane spEditStampsIndividually;
    @FXML private StackPane spExtractToFiles;
    @FXML public TextField txtMinBoxSize;
    @FXML public TextField txtMaxBoxSize;


    private Stage mainStage;
    public void setMainStage(Stage mainStage) {
        this.mainStage = mainStage;
    }


    /**
     * One ColorAdjust is shared by both button icons. Saturation -1.0 drains all color and gives a
     * gray icon. Re-enabling removes the effect from that icon rather than changing this object,
     * so the other icon stays gray while it is still disabled.
     */
    private final ColorAdjust grayscale = new ColorAdjust();  //Object used to disable/grayscale disabled controls

    /**
     * Each run of Apply & Reprocess or Export replaces its reference with a freshly created
     * thread. The getters at the end of the class hand out whichever thread was started last, or
     * null before the first run.
     */
    private Thread backgroundThreadApplyAll; //for Apply All
    private Thread backgroundThreadExport; //for multi save

    /**
     * Set in the constructor, so it refers to the most recently constructed controller.
     */
    private static tabDetectionController instance;

    /**
     * Supplied through setDataModel after construction. Handlers read stamp lists, output options
     * and counts from it and write the detection values into it, so it must be set before the
     * first event reaches them.
     */
    private dataModel dataModelInstance;
    /**
     * Fetched once in the constructor. Every reach into the main window goes through
     * getMainControllerInstance on it, whether for the bypass toggle, slider bounds, stage size or
     * the error report.
     */
    private mainControllerSingleton mainControllerSingletonInstance;

    //SETUP METHODS
    public tabDetectionController() {
        this.mainControllerSingletonInstance = mainControllerSingleton.getInstance();
        instance = this;
    }

    public void setDataModel(dataModel dataModel) {
        this.dataModelInstance = dataModel;
    }


    //PREFERENCES
    //Initialize the preferences object
    PreferencesInit prefInit = new PreferencesInit();



    //LISTENERS - declare
    private Number lastBoxSizeSliderValue;
    /**
     * Like lastBoxSizeSliderValue, these hold the newest value each slider's value listener saw.
     * The mouse-release handlers compare them with the slider's value after a short pause. They
     * stay null until the slider first changes.
     */
    private Number lastMinSizeSliderValue;
    private Number lastMaxSizeSliderValue;


    //INITIALIZE
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        //Initialize controls from the stored preferences, falling back to defaults
        txtThresholdDetection.setText(prefInit.lookupPrefString("MULTITHRESHOLD", "75"));

        // Tolerance uses the stored MULTITOLERANCE value, or 1.1 when none is stored. The min and
        // max sliders and their text boxes below read the same keys, so each box starts out
        // showing what its slider holds, e.g. 100 and 2000 on a first run.
        sliderBoxSize.setValue(prefInit.lookupPrefDouble("MULTITOLERANCE", "1.1"));
        sliderBoxSizeMin.setValue(prefInit.lookupPrefDouble("MULTIMINSIZE", "100"));
        sliderBoxSizeMax.setValue(prefInit.lookupPrefDouble("MULTIMAXSIZE", "2000"));
        txtMinBoxSize.setText(prefInit.lookupPrefString("MULTIMINSIZE", "100"));
        txtMaxBoxSize.setText(prefInit.lookupPrefString("MULTIMAXSIZE", "2000"));


        // The slider is parsed from the same stored threshold string that filled the box above, so
        // both start equal and the slider listener's inequality guard does not fire. A stored
        // value that is not a number makes Double.parseDouble throw here.
        sliderThresholdDetection.setValue(Double.parseDouble(prefInit.lookupPrefString("MULTITHRESHOLD", "75")));



        //****************LISTENERS***********************************
        setupListeners();

        //this event listener tracks whether the bboxOrder is null or not and sets lblBoxCount to reflect this.
        EventBus.addListener(DataUpdateEventBBoxes.DATA_UPDATE_BBOXES, this::handleDataUpdateEventBB);


    }  //END INITIALIZE






    //******************EVENT HANDLERS******************************
    public void handleDataUpdateEventBB(DataUpdateEventBBoxes event) {
        // The label change is queued to the JavaFX application thread, so the event may be fired
        // from any thread. With the main window's bypass toggle selected, the count reads 0
        // whatever the model holds. Otherwise it is the size of the bbox order list, e.g. 12 boxes
        // give "12", and a null list gives "0".
        Platform.runLater(() -> {
            if (!mainControllerSingletonInstance.getMainControllerInstance().tglBypass.isSelected()) {
                if (dataModelInstance.getDMbboxOrder()!= null) {
                    String boxCount = String.valueOf(dataModelInstance.getDMbboxOrder().size());
                    lblBoxCount.setText(boxCount);
                } else {
                    lblBoxCount.setText("0");
                }
            } else {
                lblBoxCount.setText("0");
            }
        });
    }



    /**
     * Set true when a threshold check has just raised an alert, and cleared whenever a threshold
     * field gains focus. The main box and every stamp threshold field share it. The main box's
     * focus and Enter paths test it before validating, so one bad entry does not bring up a second
     * alert.
     */
    private boolean alertShown = false;

    /**
     * Each holds the text a field had when it last gained focus, or after the last Enter.
     * Focus-loss handlers compare the current text with it to skip unchanged fields, and write it
     * back when the entry is empty or rejected. The Multi references are shared by every stamp
     * row, so each holds the value of whichever row's field was focused most recently.
     */
    AtomicReference<String> oldThresholdValue = new AtomicReference<>("");
    AtomicReference<String> oldThresholdValueMulti = new AtomicReference<>("");
    AtomicReference<String> oldMinSizeValue = new AtomicReference<>("");
    AtomicReference<String> oldMaxSizeValue = new AtomicReference<>("");
    AtomicReference<String> oldRotIValueMulti = new AtomicReference<>("");
    AtomicReference<String> oldRotFValueMulti = new AtomicReference<>("");
    AtomicReference<String> oldPadValueMulti = new AtomicReference<>("");


    private Stage subimagesStage;

    /**
     * Called once from initialize after the controls carry their stored values, so that seeding
     * does not trigger the listeners added here. Each control gets a value or focus listener plus
     * an Enter or mouse-release handler. Both routes end in setDataModelValues once the input is
     * accepted.
     */
    public void setupListeners(){

        //****threshold detection and slider**********************************
        //Add a listener to the Threshold textbox manually changed
        //add listener to threshold detection slider

        sliderThresholdDetection.valueProperty().addListener((observable, oldValue, newValue) -> {

            // Skips while the thumb is being dragged. It also skips when the slider already equals
            // the box, which is the case whenever code sets the box first and the slider second;
            // that stops the box-to-slider update from looping back. Moves made while not dragging
            // pass, e.g. 120.6 becomes "120" and is then validated.
            if (!sliderThresholdDetection.isValueChanging() && sliderThresholdDetection.getValue()!= Double.parseDouble(txtThresholdDetection.getText())) {
                txtThresholdDetection.setText(Integer.toString((int) newValue.doubleValue()));
                handleTxtThresholdDetectionAction();

            }

        });

        //mouse released event
        sliderThresholdDetection.setOnMouseReleased(event -> {
            // The value listener skips drags while isValueChanging is true, so the release is
            // where a dragged value reaches the box. It is cut to a whole number and then goes
            // through the same handling as Enter.
            txtThresholdDetection.setText(Integer.toString((int) sliderThresholdDetection.getValue()));
            handleTxtThresholdDetectionAction();
        });

        // Runs the check only when focus is lost and the text differs from the snapshot taken on
        // focus gain. Tabbing through the field without typing therefore leaves the model alone.
        txtThresholdDetection.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {  //Focus is lost
                String v = txtThresholdDetection.getText();
                if (!v.equals(oldThresholdValue.get())) {

                    //checks for empty text field
                    if (v.trim().isEmpty()) {
                        // An empty box gets its focus-gain snapshot back with an alert. Flow then
                        // continues, so thresholdBoxValue parses that restored text.
                        txtThresholdDetection.setText(oldThresholdValue.get());
                        DefaultOps.showAlert("Invalid Input", "You must enter a value in the Threshold blank.");
                    }

                    //set values for just the text field and slider, then process new information
                    Integer i = thresholdBoxValue();
                    // null means thresholdBoxValue has already put the old text back and run
                    // validation on the bad text, which shows the alert.
                    if (i == null) {
                        return;
                    }
                    // Writing the whole number back normalises input such as "99.9" to 99 in both
                    // controls. The box is set before the slider, so the slider listener finds
                    // them equal and does nothing.
                    String s = String.valueOf(i);
                    txtThresholdDetection.setText(s);
                    sliderThresholdDetection.setValue(i);

                    // Validation runs directly here rather than being queued. It is skipped if an
                    // alert already came up during this edit.
                    if (!alertShown) {
                        validateAndProcessInputThresholdD(s);
                    }
                }

            } else { //Focus is gained
                //Store the current value when focus is gained
                oldThresholdValue.set(txtThresholdDetection.getText());
                // Focus gain starts a new edit, so an earlier alert no longer blocks validation.
                alertShown = false;
            }
        });

        //Listener for when the Enter key is pressed
        txtThresholdDetection.setOnAction(event -> {
            String v = txtThresholdDetection.getText();

            // An empty entry on Enter brings back the snapshot and alerts, then falls through so
            // the restored text is processed as an ordinary value.
            if (v == null || v.trim().isEmpty()) {
                txtThresholdDetection.setText(oldThresholdValue.get());

                //show alert
                DefaultOps.showAlert("Invalid Input", "You must enter a value in the Threshold blank.");
            }

            handleTxtThresholdDetectionAction(); //sets text and slider position, then validates the threshold range and sets dataModel values

            //Store the new value after validation
            oldThresholdValue.set(v);

            // Keeps the caret after the last character once the text may have been rewritten.
            txtThresholdDetection.positionCaret(txtThresholdDetection.getText().length());
        });



        //*******boxsize slider (tolerance)************************************
        sliderBoxSize.valueProperty().addListener((observable, oldValue, newValue) -> lastBoxSizeSliderValue = newValue);

        // The model update waits 0.25 seconds after release, and happens only if the slider still
        // equals the last value its listener recorded. That value is null until the slider has
        // changed at least once, so releasing an untouched slider after startup writes nothing.
        // Each release starts its own pause.
        sliderBoxSize.setOnMouseReleased(event -> {
            PauseTransition pause = new PauseTransition(Duration.seconds(.25));
            pause.setOnFinished(pauseEvent -> {
                if (Objects.equals(sliderBoxSize.getValue(), lastBoxSizeSliderValue)) {
                    setDataModelValues();
                }
            });
            pause.play();
        });


        //**********min size slider box*********************************

        sliderBoxSizeMin.valueProperty().addListener((observable, oldValue, newValue) -> lastMinSizeSliderValue = newValue);

        sliderBoxSizeMin.setOnMouseReleased(event -> {
            PauseTransition pause = new PauseTransition(Duration.seconds(.25));
            pause.setOnFinished(pauseEvent -> {
                // Same settle check as the tolerance slider, with the min/max rule applied before
                // the model update.
                if (Objects.equals(sliderBoxSizeMin.getValue(), lastMinSizeSliderValue)) {
                    //Make sure that the max size slider is always "larger than" the mininum size slider, and adjust max up or down as needed, if min size is larger than max
                    if (sliderBoxSizeMax.getValue() <= sliderBoxSizeMin.getValue()) {
                        // Keeps max strictly above min: releasing min at 2500 with max at 2000
                        // moves max to 2501 and its box to "2501".
                        sliderBoxSizeMax.setValue(sliderBoxSizeMin.getValue() + 1);
                        txtMaxBoxSize.setText(String.valueOf((int) (sliderBoxSizeMin.getValue()+1)));
                    }
                    setDataModelValues();
                }
                // The box is synced from the slider even when the settle check failed, so it ends
                // up showing the slider's value cut to a whole number.
                txtMinBoxSize.setText(String.valueOf((int)sliderBoxSizeMin.getValue()));
            });

            pause.play();

        });

        //****minimum size slider text box**************************************
        //Set values when min size slider text box is updated by the user directly
        //Listener added to it when focus is lost
        txtMinBoxSize.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // There is no old-value comparison here, so every loss of focus re-runs the check and
            // updates the model. An empty box becomes "1" before parsing.
            if (!newValue) {  //Focus is lost
                String v = txtMinBoxSize.getText();

                //checks for empty text field
                if (v.trim().isEmpty()) {
                    txtMinBoxSize.setText(String.valueOf(1));
                    v = txtMinBoxSize.getText();
                }

                //Validate the input value
                Integer i = boxValue(txtMinBoxSize, sliderBoxSizeMin);
                // boxValue has already reset the box to the slider's value and shown an alert.
                if (i == null) {
                    return;
                }

                //check to see if box max sizes need to be increased
                int j = (int) mainControllerSingletonInstance.getMainControllerInstance().getSliderMaxValue("sliderBoxSizeMin");
                // j is the min slider's current upper bound and l is the max slider's, both read
                // by name from the main controller. k parses the max box, which assumes that box
                // holds a whole number.
                int k = Integer.parseInt(txtMaxBoxSize.getText());
                int l = (int) mainControllerSingletonInstance.getMainControllerInstance().getSliderMaxValue("sliderBoxSizeMax");


                //If needed, program increases the max allowed points of the slider AND the text of the box.
                if (i > l) {
                    // Bounds are raised before any setValue below, because a JavaFX Slider clamps
                    // its value to its range. For min 5000 with both bounds at 3000, the max
                    // slider's bound becomes 5001 and the min slider's 5000, and a max box showing
                    // 2000 jumps to 5001.
                    mainControllerSingletonInstance.getMainControllerInstance().setSliderMaxValue("sliderBoxSizeMax", i+1);

                }

                if (i > j) {
                    mainControllerSingletonInstance.getMainControllerInstance().setSliderMaxValue("sliderBoxSizeMin", i);
                }

                // Keeps max above min in both box and slider: min 2500 with max text 2000 gives
                // 2501.
                if (i > k) {
                    txtMaxBoxSize.setText(String.valueOf(i+1));
                    sliderBoxSizeMax.setValue(i+1);
                }

                //sets value of slider minimum to text input value.
                sliderBoxSizeMin.setValue(i);


                // The model gets the new set only after both sliders hold their final values.
                setDataModelValues();
            }
        });

        // Handle the action when the Enter key is pressed
        txtMinBoxSize.setOnAction(event -> {
            // Enter does exactly what losing focus does. An empty box defaults to 1, then the
            // value is parsed, the slider bounds are widened, max is pushed above min, the min
            // slider is set and the model updated.
            String v = txtMinBoxSize.getText();

            //checks for empty text field
            if (v.trim().isEmpty()) {
                txtMinBoxSize.setText(String.valueOf(1));
                v = txtMinBoxSize.getText();
            }

            //Validate the input value
            Integer i = boxValue(txtMinBoxSize, sliderBoxSizeMin);
            if (i == null) {
                return;
            }

            //check to see if box max sizes need to be increased
            int j = (int) mainControllerSingletonInstance.getMainControllerInstance().getSliderMaxValue("sliderBoxSizeMin");
            int k = Integer.parseInt(txtMaxBoxSize.getText());
            int l = (int) mainControllerSingletonInstance.getMainControllerInstance().getSliderMaxValue("sliderBoxSizeMax");


            //If needed, program increases the max allowed points of the slider AND the text of the box.
            if (i > l) {
                mainControllerSingletonInstance.getMainControllerInstance().setSliderMaxValue("sliderBoxSizeMax", i+1);

            }

            if (i > j) {
                mainControllerSingletonInstance.getMainControllerInstance().setSliderMaxValue("sliderBoxSizeMin", i);
            }

            if (i > k) {
                txtMaxBoxSize.setText(String.valueOf(i+1));
                sliderBoxSizeMax.setValue(i+1);
            }

            //sets value of slider minimum to text input value.
            sliderBoxSizeMin.setValue(i);


            setDataModelValues();
        });


        //*************maximum size slider box*********************************

        sliderBoxSizeMax.valueProperty().addListener((observable, oldValue, newValue) -> lastMaxSizeSliderValue = newValue);

        // Same settle check as the other sliders. Here a max released at or below min pulls min
        // down to one less, e.g. max 90 with min 100 sets min to 89.
        sliderBoxSizeMax.setOnMouseReleased(event -> {
            PauseTransition pause = new PauseTransition(Duration.seconds(.25));
            pause.setOnFinished(pauseEvent -> {
                if (Objects.equals(sliderBoxSizeMax.getValue(), lastMaxSizeSliderValue)) {
                    //Make sure that the max size slider is always "larger than" the mininum size slider, and adjust min up or down as needed, if max size is smaller than min

                    if (sliderBoxSizeMax.getValue() <= sliderBoxSizeMin.getValue()) {
                        sliderBoxSizeMin.setValue(sliderBoxSizeMax.getValue()-1);
                        txtMinBoxSize.setText(String.valueOf((int) (sliderBoxSizeMax.getValue()-1)));
                    }
                    setDataModelValues();
                }
                // Synced from the slider whether or not the settle check passed.
                txtMaxBoxSize.setText(String.valueOf((int)sliderBoxSizeMax.getValue()));
            });

            pause.play();

        });

        //****maximum size slider text box**************************************
        //Set values when max size slider text box is updated by the user directly
        //Listener added to it when focus is lost
        txtMaxBoxSize.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Every focus loss re-runs this. An empty box takes the stored MULTIMAXSIZE, or "3000"
            // when none is stored, which differs from the 2000 fallback used in initialize.
            if (!newValue) {  //Focus is lost
                String v = txtMaxBoxSize.getText();

                //checks for empty text field
                if (v.trim().isEmpty()) {
                    txtMaxBoxSize.setText(prefInit.lookupPrefString("MULTIMAXSIZE", "3000"));
                    v = txtMaxBoxSize.getText();
                }

                //Validate the input value
                Integer i = boxValue(txtMaxBoxSize, sliderBoxSizeMax);
                if (i == null) {
                    return;
                }

                //check to see if box max sizes need to be increased
                int l = (int) mainControllerSingletonInstance.getMainControllerInstance().getSliderMaxValue("sliderBoxSizeMax");


                //If needed, program increases the max allowed points of the slider AND the text of the box.
                if (i > l) {
                    // The max slider's bound is raised to the entered value itself so that
                    // setValue below is not clamped, e.g. entering 4000 over a bound of 3000 sets
                    // the bound to 4000.
                    mainControllerSingletonInstance.getMainControllerInstance().setSliderMaxValue("sliderBoxSizeMax", i);

                }

                // A max at or below min pulls min to one less: max 50 with min 100 sets min to 49.
                // The min box is parsed here, so it is assumed to hold a whole number.
                if (i <= Integer.parseInt(txtMinBoxSize.getText())) {
                    txtMinBoxSize.setText(String.valueOf(i-1));
                    sliderBoxSizeMin.setValue(i-1);
                }


                //sets value of slider maximum to text input value.
                sliderBoxSizeMax.setValue(i);


                setDataModelValues();
            }
        });

        // Handle the action when the Enter key is pressed
        txtMaxBoxSize.setOnAction(event -> {
            // Enter mirrors the focus-loss path above step for step.
            String v = txtMaxBoxSize.getText();

            //checks for empty text field
            if (v.trim().isEmpty()) {
                txtMaxBoxSize.setText(prefInit.lookupPrefString("MULTIMAXSIZE", "3000"));
                v = txtMaxBoxSize.getText();
            }

            //Validate the input value
            Integer i = boxValue(txtMaxBoxSize, sliderBoxSizeMax);
            if (i == null) {
                return;
            }

            //check to see if box max sizes need to be increased
            int l = (int) mainControllerSingletonInstance.getMainControllerInstance().getSliderMaxValue("sliderBoxSizeMax");


            //If needed, program increases the max allowed points of the slider AND the text of the box.
            if (i > l) {
                mainControllerSingletonInstance.getMainControllerInstance().setSliderMaxValue("sliderBoxSizeMax", i);

            }

            if (i <= Integer.parseInt(txtMinBoxSize.getText())) {
                txtMinBoxSize.setText(String.valueOf(i-1));
                sliderBoxSizeMin.setValue(i-1);
            }


            //sets value of slider maximum to text input value.
            sliderBoxSizeMax.setValue(i);


            setDataModelValues();
        });



    } //End setupListeners routine

    // The threshold box's number cut to a whole one, or null when it holds no number: the box
    // then gets its stored value back and validation shows the alert.
    private Integer thresholdBoxValue() {
        // The cast cuts toward zero, so "75.9" gives 75 and "-3.7" gives -3, which the range check
        // then rejects.
        String v = txtThresholdDetection.getText();
        try {
            return (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            // After the snapshot is restored, validating the original bad text fails in parseInt,
            // which queues the "valid integer" alert and sets alertShown.
            txtThresholdDetection.setText(oldThresholdValue.get());
            if (!alertShown) {
                validateAndProcessInputThresholdD(v);
            }
            return null;
        }
    }

    // The size box's whole number, or null when it holds none: the box then shows its slider's
    // value again and an alert says why.
    private Integer boxValue(TextField box, Slider slider) {
        try {
            // Integer.parseInt accepts only whole numbers, so "100.5" is rejected here, unlike the
            // threshold box, which truncates decimals.
            return Integer.parseInt(box.getText());
        } catch (NumberFormatException e) {
            // The box falls back to the slider's value cut to a whole number.
            box.setText(String.valueOf((int) slider.getValue()));
            DefaultOps.showAlert("Invalid Input", "Please enter a valid integer.");
            return null;
        }
    }



    // Validate input method
    private void validateAndProcessInputThresholdD(String s) {
        // The text goes through Integer.parseInt, so callers pass an already truncated whole
        // number as a string; anything else falls to the catch.
        try {
            // Convert the string to an integer
            int value = Integer.parseInt(s);

            // Check if the value is within a specific range
            if (value >= 0 && value <= 255) {
                // Only a value from 0 to 255 reaches the model and becomes the new snapshot, e.g.
                // "128" is stored while "256" and "-1" are not.
                setDataModelValues();

                //Update the stored value to the new valid value
                oldThresholdValue.set(s);
            } else {
                // Value is out of range, show an alert and restore the preference value
                Platform.runLater(() -> DefaultOps.showAlert("Invalid Input", "Threshold must be between 0 and 255."));
                // An out-of-range value is replaced by the stored threshold, or 75, not by the
                // previous entry. The alert is queued with Platform.runLater, so it opens after
                // this handler returns. The text is set before the slider, so the slider listener
                // sees equal values.
                txtThresholdDetection.setText(prefInit.lookupPrefString("MULTITHRESHOLD", "75"));
                sliderThresholdDetection.setValue(Double.parseDouble(prefInit.lookupPrefString("MULTITHRESHOLD", "75")));

                alertShown = true; //set boolean so that focusLost and enterPressed event listeners aren't both responding

            }
        } catch (NumberFormatException e) {
            // String is not a valid integer
            Platform.runLater(() -> {
                // Show an alert
                DefaultOps.showAlert("Invalid Input", "Please enter a valid integer.");
            });

            alertShown = true; //set boolean so that focusLost and enterPressed event listeners aren't both responding
        }
    }


/**
 * Used by Enter and by the slider paths. It first normalises box and slider to a whole number,
 * then queues validation on the JavaFX thread, whereas the focus-loss path validates at once.
 */
private void handleTxtThresholdDetectionAction() {

        Integer i = thresholdBoxValue();
        // null means thresholdBoxValue has restored the text and dealt with the alert.
        if (i == null) {
            return;
        }
        String s = String.valueOf(i);
        txtThresholdDetection.setText(s);
        sliderThresholdDetection.setValue(i);

        // alertShown is tested when the job is queued, not when it runs.
        if (!alertShown) {
            Platform.runLater(() -> {
                validateAndProcessInputThresholdD(s);
            });
        }
}


@FXML public void btnExtractToFileClicked(ActionEvent event) {
    // Clears the to-subimage flag that openSubimages sets, then hands ImageSave the first element
    // that FilePathComponents returns for the selected file.
    dataModelInstance.setDMtoSubimage(false);
    ImageSave imageSave = new ImageSave();

    String[] fileComponents = FileChooserClass.FilePathComponents(dataModelInstance.getDMSelectedFile());
    String filepath = fileComponents[0];
    imageSave.saveMultiFromMain(filepath);
}

    /**
     * Collects the four detection values as strings. The threshold is taken exactly as the box
     * holds it; the sliders go through String.valueOf on a double, so a min of 100 is stored as
     * "100.0". The model is written first and the event fired after, so a listener reading the
     * model sees the same values as the event carries.
     */
    public void setDataModelValues() {
        String dThresh = txtThresholdDetection.getText();
        String dTol = String.valueOf(sliderBoxSize.getValue());
        String dMin = String.valueOf(sliderBoxSizeMin.getValue());
        String dMax = String.valueOf(sliderBoxSizeMax.getValue());

        dataModelInstance.setDMdThreshold(dThresh);
        dataModelInstance.setDMdTol(dTol);
        dataModelInstance.setDMdMin(dMin);
        dataModelInstance.setDMdMax(dMax);

        // The event takes 26 positional Optionals. Only slots 7 to 10 carry values, in threshold,
        // tolerance, min, max order, and the rest are empty, so shifting an argument would send a
        // value to the wrong field.
        DataUpdateEvent dataUpdateEvent = new DataUpdateEvent(
                Optional.empty(), //0
                Optional.empty(), //1
                Optional.empty(), //2
                Optional.empty(), //3
                Optional.empty(),  //4
                Optional.empty(), //5
                Optional.empty(), //6
                Optional.of(dThresh), //7
                Optional.of(dTol),  //8
                Optional.of(dMin), //9
                Optional.of(dMax),  //10
                Optional.empty(), //11
                Optional.empty(),  //12
                Optional.empty(), //13
                Optional.empty(), //14
                Optional.empty(), //15
                Optional.empty(), //16
                Optional.empty(), //17
                Optional.empty(), //18
                Optional.empty(), //19
                Optional.empty(), //20
                Optional.empty(), //21
                Optional.empty(), //22
                Optional.empty(),  //23
                Optional.empty(), //24
                Optional.empty() //25
                );

        EventBus.fireEvent(DataUpdateEvent.DATA_UPDATE, dataUpdateEvent);
    }

    /**
     * Disabling the wrapping pane disables the button inside it. The icon is grayed with the
     * shared ColorAdjust while disabled, and its effect is removed when re-enabled.
     */
    public void disableButtonIndividual(boolean disabled) {
        spEditStampsIndividually.setDisable(disabled);
        if (disabled) {
            grayscale.setSaturation(-1.0);
            ivButtonIndividualIcon.setEffect(grayscale);
        } else {
            ivButtonIndividualIcon.setEffect(null);
        }
    }

    /**
     * Same handling as disableButtonIndividual, applied to the extract button and its icon.
     */
    public void disableButtonExtract(boolean disabled) {
        spExtractToFiles.setDisable(disabled);
        if (disabled) {
            grayscale.setSaturation(-1.0);
            ivButtonExtractIcon.setEffect(grayscale);
        } else {
            ivButtonExtractIcon.setEffect(null);
        }
    }

    @FXML
    public void openSubimages(ActionEvent event) {
        // Sets the to-subimage mode, which the stamp window's close handler clears again. Both
        // subimage lists, Mats and paths, are emptied so the save that follows starts from empty
        // lists. Any exception is printed to standard error only.
        dataModelInstance.setDMtoSubimage(true);
        try {
            dataModelInstance.getDMfinalSubimagesMat().clear();
            dataModelInstance.getDMfinalSubimagesPath().clear();
            ImageSave imageSave = new ImageSave();
            imageSave.saveMultiFromSubimage(dataModelInstance.getDMSelectedFile().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

        /**
         * The whole window is built inside Platform.runLater, so a caller on any thread gets it on
         * the JavaFX thread, and the call returns before the window exists. Rows come from the
         * model's subimage Mat and path lists, and the path list needs an entry for every Mat by
         * the time the queued job runs.
         */
        public void buildSubimageStage() {

        //Use Platform.runLater(()) to ensure that all actions run on the main JavaFX thread (since Stage is a UI component)
        Platform.runLater(() -> {

            BorderPane rootMbp = new BorderPane();
            Stage stgMultiview = new Stage();

            AtomicReference<Stage> stgMultiviewRef = new AtomicReference<>(stgMultiview);

            // The window takes the main stage's width and height. Its scene is 8 pixels shorter,
            // and the full height is also its minimum.
            double w = mainControllerSingletonInstance.getMainControllerInstance().getMainStageWidth();
            double h = mainControllerSingletonInstance.getMainControllerInstance().getMainStageHeight();
            stgMultiview.setWidth(w);
            stgMultiview.setHeight(h);
            stgMultiview.setTitle("Individual Stamps");
            stgMultiview.setScene(new Scene(rootMbp, w, h-8));
            stgMultiview.setMinHeight(h);
            // Worked example for a height of 800: intRowCount is (int)(800 / 322.5) = 2, and
            // dblMaxImageH is (800 - 25 - 45 * 2) / 2 = 342.5, the fit height each stamp image
            // gets.
            int intRowCount = (int) (h / 322.5);  //number of image rows shown in each column of the GridPane
            double dblMaxImageH = ((h - 25 - (45 * intRowCount)) / intRowCount);   //Don't change - will make stamp images larger or smaller

            //Icon
            stgMultiview.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));

            //Set modality so this window must be closed before interacting with the main window
            stgMultiview.initModality(Modality.APPLICATION_MODAL);

            //Fonts
            Font regularFont = Font.font("SF Pro Display");

            //GridPane inputs
            List<Mat> bboxes = new ArrayList<>(dataModelInstance.getDMfinalSubimagesMat());

            // bboxes is a copy taken here, so the row count is fixed for this window. Image
            // refreshes later read the model's live list by index.
            GridPane gridPane = new GridPane();
            ColumnConstraints[] colConst = new ColumnConstraints[bboxes.size()];

            int colCount;
            // Columns are the stamp count divided by intRowCount, rounded up: 7 stamps at 2 per
            // column need 4 columns, and 6 need 3.
            if (bboxes.size() % intRowCount == 0) {
                colCount = bboxes.size() / intRowCount;
            } else {
                colCount = bboxes.size() / intRowCount + 1;
            }

            // Each used column gets a 350-pixel minimum and a computed preferred width of -1.
            for (int i = 0; i < colCount; i++) {
                colConst[i] = new ColumnConstraints();
                colConst[i].setMinWidth(350);
                colConst[i].setPrefWidth(-1);
                gridPane.getColumnConstraints().add(colConst[i]);
            }

            // set padding of the grid pane
            gridPane.setPadding(new Insets(5, 5, 5, 5));

            // set hgap value
            gridPane.setHgap(34);

            // set vgap value
            gridPane.setVgap(8);

            gridPane.setMaxHeight(h);


            // Parallel arrays indexed by stamp position. The listeners built in the loop capture
            // these arrays along with their row's iFinal, so each handler reaches its own row's
            // image view and all four of that row's fields.
            TextField[] txtMthr = new TextField[bboxes.size()];
            ImageView[] iv = new ImageView[bboxes.size()];
            ToggleButton[] tglIncl = new ToggleButton[bboxes.size()];
            TextField[] txtMN = new TextField[bboxes.size()];
            ChoiceBox[] chME = new ChoiceBox[bboxes.size()];
            TextField[] txtMprerot = new TextField[bboxes.size()];
            TextField[] txtMrot = new TextField[bboxes.size()];
            TextField[] txtMpad = new TextField[bboxes.size()];
            TextField[] txtME = new TextField[bboxes.size()];
            HBox[] hbMN = new HBox[bboxes.size()];
            Region[] hbMNSpacer1 = new Region[bboxes.size()];
            StackPane[] stpImage = new StackPane[bboxes.size()];
            VBox[] vbAdjustments = new VBox[bboxes.size()];
            HBox[] hbAdjImage = new HBox[bboxes.size()];
            Region[] vbSpacer = new Region[bboxes.size()];
            List<String> strINCLList = new ArrayList<>();
            List<String> strThrList = new ArrayList<>();
            List<String> strMNList = new ArrayList<>();
            List<String> strEList = new ArrayList<>();
            List<String> strRndList = new ArrayList<>();
            List<String> strRList = new ArrayList<>();
            List<String> strPList = new ArrayList<>();
            Tooltip[] tptglIncl = new Tooltip[bboxes.size()];
            Tooltip[] tptxtMN = new Tooltip[bboxes.size()];
            Tooltip[] tpchME = new Tooltip[bboxes.size()];
            Tooltip[] tptxtMprerot = new Tooltip[bboxes.size()];
            Tooltip[] tptxtMrot = new Tooltip[bboxes.size()];
            Tooltip[] tptxtMpad = new Tooltip[bboxes.size()];
            Tooltip[] tptxtMthr = new Tooltip[bboxes.size()];

            int imageCol = 0;
            int imageRow = 0;
            for (int i = 0; i < bboxes.size(); i++) {
                int iFinal = i;  //Workaround for "effectively final" use inside the listeners below

                //Create ImageView and convert the image into it
                MatOfByte byteMatIV = new MatOfByte();
                // The Mat is encoded to BMP bytes in memory and decoded as a JavaFX Image; no file
                // is written.
                Imgcodecs.imencode(".bmp", dataModelInstance.getDMfinalSubimagesMat().get(i), byteMatIV);
                Image ivImg = new Image(new ByteArrayInputStream(byteMatIV.toArray()));
                iv[i] = new ImageView();

                iv[i].setFitHeight(dblMaxImageH);
                iv[i].setPreserveRatio(true);
                iv[i].setImage(ivImg);
                stpImage[i] = new StackPane();
                stpImage[i].getChildren().add(iv[i]);


                //Adjustment textboxes
                txtMthr[i] = new TextField();
                txtMthr[i].setMaxSize(40, 12);
                // Every row starts from the model's current threshold, initial rotation, fine
                // rotation and padding, the same values the toolbar fields show.
                txtMthr[i].setText(dataModelInstance.getDMpThreshold());
                txtMthr[i].setAlignment(Pos.CENTER);

                txtMprerot[i] = new TextField();
                txtMprerot[i].setMaxSize(40, 12);
                String strDefaultMprerot = dataModelInstance.getDMpRotI();
                txtMprerot[i].setText(strDefaultMprerot);
                txtMprerot[i].setAlignment(Pos.CENTER);

                txtMrot[i] = new TextField();
                txtMrot[i].setMaxSize(40, 12);
                String strDefaultMrot = dataModelInstance.getDMpRotF();
                txtMrot[i].setText(strDefaultMrot);
                txtMrot[i].setAlignment(Pos.CENTER);

                txtMpad[i] = new TextField();
                txtMpad[i].setMaxSize(40, 12);
                String strDefaultMpad = dataModelInstance.getDMpPad();
                txtMpad[i].setText(strDefaultMpad);
                txtMpad[i].setAlignment(Pos.CENTER);

                vbAdjustments[i] = new VBox();
                vbAdjustments[i].setSpacing(2);
                vbAdjustments[i].setAlignment(Pos.BOTTOM_CENTER);
                vbAdjustments[i].setMinWidth(44);
                vbSpacer[i] = new Region();
                // The growing spacer pushes the four fields to the bottom of the column beside the
                // image.
                VBox.setVgrow(vbSpacer[i], Priority.ALWAYS);
                vbAdjustments[i].getChildren().addAll(vbSpacer[i], txtMthr[i], txtMprerot[i], txtMrot[i], txtMpad[i]);

                hbAdjImage[i] = new HBox();
                hbAdjImage[i].setSpacing(5);
                hbAdjImage[i].getChildren().addAll(vbAdjustments[i], stpImage[i]);
                HBox.setHgrow(stpImage[i], Priority.ALWAYS);


                //Add image to GridPane
                gridPane.add(hbAdjImage[i], imageCol, imageRow);
                GridPane.setHalignment(hbAdjImage[i], HPos.CENTER);
                imageRow++;

                //Create the include toggle and text field beneath each image
                hbMNSpacer1[i] = new Region();
                // Selected means omit: the label flips to "Omit" on a red background, and the
                // export loop saves only rows whose toggle is not selected.
                tglIncl[i] = new ToggleButton();
                tglIncl[i].setPrefSize(70, 12);
                tglIncl[i].setText("Include");
                tglIncl[i].setSelected(false);

                tglIncl[i].setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        if (tglIncl[iFinal].isSelected()) {
                            tglIncl[iFinal].setText("Omit");
                            tglIncl[iFinal].setStyle("-fx-background-color: #CD5C5C; -fx-text-fill: white;");
                        } else {
                            tglIncl[iFinal].setText("Include");
                            tglIncl[iFinal].setStyle("");
                        }
                    }
                });



                txtMN[i] = new TextField();
                //Use the subimage's file name as the default output name
                Path fullPath = Paths.get(dataModelInstance.getDMfinalSubimagesPath().get(i));

                // Get the filename
                String fileName = fullPath.getFileName().toString();
                txtMN[i].setText(fileName);

                txtMN[i].setAlignment(Pos.CENTER);


                txtME[i] = new TextField();
                chME[i] = new ChoiceBox();
                // Uses the same format list as the toolbar; Apply & Reprocess copies the toolbar's
                // choice into this box.
                chME[i].getItems().addAll("Same as Source", ".jpg", ".jpeg", ".tif", ".tiff", ".png", ".bmp");
                chME[i].getSelectionModel().selectFirst();
                if (chME[i].getValue().toString().equals("Same as Source")) {
                    txtME[i].setText(dataModelInstance.getDMoFileFormat());
                }
                String strDefaultME = "0";
                txtME[i].setText(strDefaultME);
                hbMN[i] = new HBox();
                HBox.setHgrow(txtMN[i], Priority.ALWAYS);
                hbMN[i].setSpacing(2);
                hbMN[i].getChildren().addAll(tglIncl[i], txtMN[i]);
                hbMN[i].setAlignment(Pos.CENTER_LEFT);


                //tooltips
                tptglIncl[i] = new Tooltip();
                tptxtMthr[i] = new Tooltip();
                tptxtMN[i] = new Tooltip();
                tpchME[i] = new Tooltip();
                tptxtMprerot[i] = new Tooltip();
                tptxtMrot[i] = new Tooltip();
                tptxtMpad[i] = new Tooltip();
                tptglIncl[i].setText("Include this image in Save.");
                tptxtMthr[i].setText("Adjust threshold (0-255).");
                tptxtMN[i].setText("Complete filename, minus extension.");
                tpchME[i].setText("File format.");
                tptxtMprerot[i].setText("Set initial rotation adjustment.");
                tptxtMrot[i].setText("Set final rotation adjustment.");
                tptxtMpad[i].setText("Set padding.");
                tglIncl[i].setTooltip(tptglIncl[i]);
                txtMthr[i].setTooltip(tptxtMthr[i]);
                txtMN[i].setTooltip(tptxtMN[i]);
                chME[i].setTooltip(tpchME[i]);
                txtMprerot[i].setTooltip(tptxtMprerot[i]);
                txtMrot[i].setTooltip(tptxtMrot[i]);
                txtMpad[i].setTooltip(tptxtMpad[i]);

                // After the name row the row index moves on, and once it passes intRowCount + 1
                // the next stamp starts a new column. With intRowCount 2, stamps 0 and 1 fill rows
                // 0 to 3, and stamp 2 starts column 1 at row 0.
                gridPane.add(hbMN[i], imageCol, imageRow);


                imageRow++;

                if (imageRow > intRowCount + 1) {
                    imageRow = 0;
                    imageCol++;
                }


                //LISTENERS THAT RUN MULTISTAGE IMAGE PROCESSING
                //When threshold textbox loses focus, run process below


                // Listener for Threshold txtbox
                txtMthr[i].focusedProperty().addListener((observable, oldValue, newValue) -> {
                    if (!newValue) {  // Focus is lost
                        String v = txtMthr[iFinal].getText();

                        // Check if the value has changed
                        if (!v.equals(oldThresholdValueMulti.get())) {
                            // Validate the input value
                            if (v == null || v.trim().isEmpty()) {
                                // Restore the previous valid value
                                txtMthr[iFinal].setText(oldThresholdValueMulti.get());
                                txtMthr[iFinal].positionCaret(txtMthr[iFinal].getText().length());

                                // Show alert
                                showAlertSubImage("Invalid Input", "You must enter a value in the Threshold blank.", stgMultiview);
                            } else if (!v.matches("\\d{1,3}") || Integer.parseInt(v) > 255) {
                                // Show alert for invalid range
                                Platform.runLater(() -> showAlertSubImage("Invalid Input", "Threshold must be between 0 and 255.", stgMultiview));
                                // Restore the previous valid value in the text box
                                txtMthr[iFinal].setText(oldThresholdValueMulti.get());
                                txtMthr[iFinal].positionCaret(txtMthr[iFinal].getText().length());
                                alertShown = true; // Set boolean so that focusLost and enterPressed event listeners aren't both responding
                            } else {
                                // Input is valid, proceed with processing
                                oldThresholdValueMulti.set(v);

                                // The flag stays true while this row is reprocessed and is cleared
                                // once the new image is shown. All four of the row's fields go to
                                // the model, not just the edited one, and then reprocessSubimage
                                // is called with the row index and its name text.
                                dataModelInstance.setDMreprocessSubimage(true); //alter global variable in dataModel (and not event-driven as for workspace)

                                // Update the dataModel
                                dataModelInstance.setDMreprocessSubimageThreshold(txtMthr[iFinal].getText());
                                dataModelInstance.setDMreprocessSubimageRotI(txtMprerot[iFinal].getText());
                                dataModelInstance.setDMreprocessSubimageRotF(txtMrot[iFinal].getText());
                                dataModelInstance.setDMreprocessSubimagePad(txtMpad[iFinal].getText());

                                // Reprocess the image
                                try {
                                    ProcessSingleFromSubimage processSingleFromSubimage = new ProcessSingleFromSubimage();
                                    processSingleFromSubimage.reprocessSubimage(iFinal, txtMN[iFinal].getText());

                                    MatOfByte byteMatV = new MatOfByte();
                                    // The view is rebuilt from the model's list entry for this row
                                    // after reprocessing, so the grid shows whatever that entry
                                    // now holds.
                                    Imgcodecs.imencode(".bmp", dataModelInstance.getDMfinalSubimagesMat().get(iFinal), byteMatV);
                                    Image ivReprocessed = new Image(new ByteArrayInputStream(byteMatV.toArray()));
                                    iv[iFinal].setImage(ivReprocessed);
                                    dataModelInstance.setDMreprocessSubimage(false);
                                } catch (Exception e) {
                                    // On failure the threshold box returns to its snapshot. If the
                                    // model's unprocessed-file list is not empty, the main
                                    // window's error report opens with that list, one file per
                                    // line.
                                    txtMthr[iFinal].setText(oldThresholdValueMulti.get());
                                    txtMthr[iFinal].positionCaret(txtMthr[iFinal].getText().length());
                                    if (!dataModelInstance.getDMunprocessedFiles().isEmpty()) {
                                        mainControllerSingletonInstance.getMainControllerInstance().errorReportTriggered(null);
                                        String errorReportString = String.join("\n", dataModelInstance.getDMunprocessedFiles());
                                        mainControllerSingletonInstance.getMainControllerInstance().getErrorReportController().updateErrorReport(errorReportString);
                                    }
                                }
                            }
                        }
                    } else {  //Focus is gained
                        // Store the current value when focus is gained
                        oldThresholdValueMulti.set(txtMthr[iFinal].getText());
                        alertShown = false;
                    }
                });


                // Handle the action when the Enter key is pressed
                txtMthr[i].setOnAction(event -> {
                    // Enter runs the same checks as focus loss but does not compare with the
                    // snapshot, so pressing Enter on an unchanged value still reprocesses the row.
                    String v = txtMthr[iFinal].getText();

                    //validate the text input
                    if (v == null || v.trim().isEmpty()) {
                        txtMthr[iFinal].setText(oldThresholdValueMulti.get());
                        txtMthr[iFinal].positionCaret(txtMthr[iFinal].getText().length());

                        // Show alert for invalid input
                        showAlertSubImage("Invalid Input", "You must enter a value in the Threshold blank.", stgMultiview);
                    } else if (!v.matches("\\d{1,3}") || Integer.parseInt(v) > 255) {
                        // Show alert for invalid range
                        Platform.runLater(() -> showAlertSubImage("Invalid Input", "Threshold must be between 0 and 255.", stgMultiview));
                        // Restore the previous valid value in the text box
                        txtMthr[iFinal].setText(oldThresholdValueMulti.get());
                        txtMthr[iFinal].positionCaret(txtMthr[iFinal].getText().length());
                        alertShown = true; // Set boolean so that focusLost and enterPressed event listeners aren't both responding

                    } else {
                        //reprocess
                        dataModelInstance.setDMreprocessSubimage(true); //alter global variable in dataModel (and not event-driven as for workspace)

                        // Update the dataModel
                        dataModelInstance.setDMreprocessSubimageThreshold(txtMthr[iFinal].getText());
                        dataModelInstance.setDMreprocessSubimageRotI(txtMprerot[iFinal].getText());
                        dataModelInstance.setDMreprocessSubimageRotF(txtMrot[iFinal].getText());
                        dataModelInstance.setDMreprocessSubimagePad(txtMpad[iFinal].getText());

                        // Reprocess the image
                        try {
                            ProcessSingleFromSubimage processSingleFromSubimage = new ProcessSingleFromSubimage();
                            processSingleFromSubimage.reprocessSubimage(iFinal, txtMN[iFinal].getText());

                            MatOfByte byteMatV = new MatOfByte();
                            Imgcodecs.imencode(".bmp", dataModelInstance.getDMfinalSubimagesMat().get(iFinal), byteMatV);
                            Image ivReprocessed = new Image(new ByteArrayInputStream(byteMatV.toArray()));
                            iv[iFinal].setImage(ivReprocessed);
                            dataModelInstance.setDMreprocessSubimage(false);
                        } catch (Exception e) {
                            txtMthr[iFinal].setText(oldThresholdValueMulti.get());
                            txtMthr[iFinal].positionCaret(txtMthr[iFinal].getText().length());
                            if (!dataModelInstance.getDMunprocessedFiles().isEmpty()) {

                                mainControllerSingletonInstance.getMainControllerInstance().errorReportTriggered(null);
                                String errorReportString = String.join("\n", dataModelInstance.getDMunprocessedFiles());
                                mainControllerSingletonInstance.getMainControllerInstance().getErrorReportController().updateErrorReport(errorReportString);
                            }
                        }


                        oldThresholdValueMulti.set(v);  //This is set as well in the focus-gained event
                    }


                });

                //Listener for "Prerot" text field TextBox, for text entry/focus lost
                txtMprerot[i].focusedProperty().addListener((observable, oldValue, newValue) -> {
                    // Initial rotation accepts any non-empty text; only an empty box is refused
                    // and restored. On a change the row's four values go to the model and the row
                    // is reprocessed at once, while the image refresh and flag reset are queued
                    // with Platform.runLater.
                    if (!newValue) {  // Focus is lost
                        String currentValue = txtMprerot[iFinal].getText();

                        // Check if the value has changed
                        if (!currentValue.equals(oldRotIValueMulti.get())) {
                            String v = txtMprerot[iFinal].getText();

                            //validate the text input
                            if (v == null || v.trim().isEmpty()) {
                                txtMprerot[iFinal].setText(oldRotIValueMulti.get());

                                // Show alert for invalid input
                                showAlertSubImage("Invalid Input", "You must enter a value in the Initial Rotation blank.", stgMultiview);
                            } else {
                                //reprocess
                                dataModelInstance.setDMreprocessSubimage(true); //alter global variable in dataModel (and not event-driven as for workspace)

                                // Update the dataModel
                                dataModelInstance.setDMreprocessSubimageThreshold(txtMthr[iFinal].getText());
                                dataModelInstance.setDMreprocessSubimageRotI(txtMprerot[iFinal].getText());
                                dataModelInstance.setDMreprocessSubimageRotF(txtMrot[iFinal].getText());
                                dataModelInstance.setDMreprocessSubimagePad(txtMpad[iFinal].getText());

                                // Reprocess the image
                                try {
                                    ProcessSingleFromSubimage processSingleFromSubimage = new ProcessSingleFromSubimage();
                                    processSingleFromSubimage.reprocessSubimage(iFinal, txtMN[iFinal].getText());

                                    Platform.runLater(() -> {
                                        MatOfByte byteMatV = new MatOfByte();
                                        Imgcodecs.imencode(".bmp", dataModelInstance.getDMfinalSubimagesMat().get(iFinal), byteMatV);
                                        Image ivReprocessed = new Image(new ByteArrayInputStream(byteMatV.toArray()));
                                        iv[iFinal].setImage(ivReprocessed);
                                        dataModelInstance.setDMreprocessSubimage(false);
                                    });
                                } catch (Exception e) {
                                    // Errors are reported through the main window only when the
                                    // model lists unprocessed files; the box keeps the new text.
                                    if (!dataModelInstance.getDMunprocessedFiles().isEmpty()) {

                                        mainControllerSingletonInstance.getMainControllerInstance().errorReportTriggered(null);
                                        String errorReportString = String.join("\n", dataModelInstance.getDMunprocessedFiles());
                                        mainControllerSingletonInstance.getMainControllerInstance().getErrorReportController().updateErrorReport(errorReportString);
                                    }
                                }
                            }
                        }
                    } else {  // Focus is gained
                        // Store the current value when focus is gained
                        oldRotIValueMulti.set(txtMprerot[iFinal].getText());
                    }
                });

                //handle the ENTER key on the Initial Rotation text field for multi
                txtMprerot[i].setOnAction(event -> {
                    // Same as the focus-loss path but without the change test; afterwards the
                    // snapshot takes the entered text.
                    String v = txtMprerot[iFinal].getText();

                    //Validate before updating
                    if (v == null || v.trim().isEmpty()) {
                        txtMprerot[iFinal].setText(oldRotIValueMulti.get());

                        // Show alert for invalid input
                        showAlertSubImage("Invalid Input", "You must enter a value in the Initial Rotation blank.", stgMultiview);
                    } else {
                        //reprocess
                        dataModelInstance.setDMreprocessSubimage(true); //alter global variable in dataModel (and not event-driven as for workspace)

                        // Update the dataModel
                        dataModelInstance.setDMreprocessSubimageThreshold(txtMthr[iFinal].getText());
                        dataModelInstance.setDMreprocessSubimageRotI(txtMprerot[iFinal].getText());
                        dataModelInstance.setDMreprocessSubimageRotF(txtMrot[iFinal].getText());
                        dataModelInstance.setDMreprocessSubimagePad(txtMpad[iFinal].getText());

                        // Reprocess the image
                        ProcessSingleFromSubimage processSingleFromSubimage = new ProcessSingleFromSubimage();
                        processSingleFromSubimage.reprocessSubimage(iFinal, txtMN[iFinal].getText());

                        Platform.runLater(() -> {
                            MatOfByte byteMatV = new MatOfByte();
                            Imgcodecs.imencode(".bmp", dataModelInstance.getDMfinalSubimagesMat().get(iFinal), byteMatV);
                            Image ivReprocessed = new Image(new ByteArrayInputStream(byteMatV.toArray()));
                            iv[iFinal].setImage(ivReprocessed);
                            dataModelInstance.setDMreprocessSubimage(false);
                        });
                    }

                    oldRotIValueMulti.set(v);
                });


                //Listener for "Rot" FINE TUNING ROTATION text field TextBox, for text entry/focus lost
                txtMrot[i].focusedProperty().addListener((observable, oldValue, newValue) -> {
                    // Fine rotation follows the initial-rotation pattern: any non-empty change
                    // reprocesses the row, and an empty box gets its snapshot back with an alert.
                    if (!newValue) {  // Focus is lost
                        String currentValue = txtMrot[iFinal].getText();

                        // Check if the value has changed
                        if (!currentValue.equals(oldRotFValueMulti.get())) {
                            String v = txtMrot[iFinal].getText();

                            //validate the text input
                            if (v == null || v.trim().isEmpty()) {
                                txtMrot[iFinal].setText(oldRotFValueMulti.get());

                                // Show alert for invalid input
                                showAlertSubImage("Invalid Input", "You must enter a value in the Fine Tuning blank.", stgMultiview);
                            } else {
                                //reprocess
                                dataModelInstance.setDMreprocessSubimage(true); //alter global variable in dataModel (and not event-driven as for workspace)

                                // Update the dataModel
                                dataModelInstance.setDMreprocessSubimageThreshold(txtMthr[iFinal].getText());
                                dataModelInstance.setDMreprocessSubimageRotI(txtMprerot[iFinal].getText());
                                dataModelInstance.setDMreprocessSubimageRotF(txtMrot[iFinal].getText());
                                dataModelInstance.setDMreprocessSubimagePad(txtMpad[iFinal].getText());

                                // Reprocess the image
                                ProcessSingleFromSubimage processSingleFromSubimage = new ProcessSingleFromSubimage();
                                processSingleFromSubimage.reprocessSubimage(iFinal, txtMN[iFinal].getText());

                                Platform.runLater(() -> {
                                    MatOfByte byteMatV = new MatOfByte();
                                    Imgcodecs.imencode(".bmp", dataModelInstance.getDMfinalSubimagesMat().get(iFinal), byteMatV);
                                    Image ivReprocessed = new Image(new ByteArrayInputStream(byteMatV.toArray()));
                                    iv[iFinal].setImage(ivReprocessed);
                                    dataModelInstance.setDMreprocessSubimage(false);
                                });
                            }
                        }
                    } else {  // Focus is gained
                        // Store the current value when focus is gained
                        oldRotFValueMulti.set(txtMrot[iFinal].getText());
                    }
                });

                //handle the ENTER key on the Rotation field (FINE TUNING)
                txtMrot[i].setOnAction(event -> {
                    // Enter for fine rotation runs the same checks without the change test and
                    // then stores the entered text as the snapshot.
                    String v = txtMrot[iFinal].getText();

                    //Validate before updating
                    if (v == null || v.trim().isEmpty()) {
                        txtMrot[iFinal].setText(oldRotFValueMulti.get());

                        // Show alert for invalid input
                        showAlertSubImage("Invalid Input", "You must enter a value in the Fine Tuning blank.", stgMultiview);
                    } else {
                        //reprocess
                        dataModelInstance.setDMreprocessSubimage(true); //alter global variable in dataModel (and not event-driven as for workspace)

                        // Update the dataModel
                        dataModelInstance.setDMreprocessSubimageThreshold(txtMthr[iFinal].getText());
                        dataModelInstance.setDMreprocessSubimageRotI(txtMprerot[iFinal].getText());
                        dataModelInstance.setDMreprocessSubimageRotF(txtMrot[iFinal].getText());
                        dataModelInstance.setDMreprocessSubimagePad(txtMpad[iFinal].getText());

                        // Reprocess the image
                        ProcessSingleFromSubimage processSingleFromSubimage = new ProcessSingleFromSubimage();
                        processSingleFromSubimage.reprocessSubimage(iFinal, txtMN[iFinal].getText());

                        Platform.runLater(() -> {
                            MatOfByte byteMatV = new MatOfByte();
                            Imgcodecs.imencode(".bmp", dataModelInstance.getDMfinalSubimagesMat().get(iFinal), byteMatV);
                            Image ivReprocessed = new Image(new ByteArrayInputStream(byteMatV.toArray()));
                            iv[iFinal].setImage(ivReprocessed);
                            dataModelInstance.setDMreprocessSubimage(false);
                        });
                    }

                    oldRotFValueMulti.set(v);
                });

                //Listener for Padding TextBox, for text entry/focus lost
                txtMpad[i].focusedProperty().addListener((observable, oldValue, newValue) -> {
                    // Padding follows the same pattern: only emptiness is checked, and any other
                    // change sends the row's four values to the model and reprocesses that row.
                    if (!newValue) {  // Focus is lost
                        String currentValue = txtMpad[iFinal].getText();

                        // Check if the value has changed
                        if (!currentValue.equals(oldPadValueMulti.get())) {
                            String v = txtMpad[iFinal].getText();

                            //validate the text input
                            if (v == null || v.trim().isEmpty()) {
                                txtMpad[iFinal].setText(oldPadValueMulti.get());

                                // Show alert for invalid input
                                showAlertSubImage("Invalid Input", "You must enter a value in the Padding blank.", stgMultiview);
                            } else {
                                //reprocess
                                dataModelInstance.setDMreprocessSubimage(true); //alter global variable in dataModel (and not event-driven as for workspace)

                                // Update the dataModel
                                dataModelInstance.setDMreprocessSubimageThreshold(txtMthr[iFinal].getText());
                                dataModelInstance.setDMreprocessSubimageRotI(txtMprerot[iFinal].getText());
                                dataModelInstance.setDMreprocessSubimageRotF(txtMrot[iFinal].getText());
                                dataModelInstance.setDMreprocessSubimagePad(txtMpad[iFinal].getText());

                                // Reprocess the image
                                ProcessSingleFromSubimage processSingleFromSubimage = new ProcessSingleFromSubimage();
                                processSingleFromSubimage.reprocessSubimage(iFinal, txtMN[iFinal].getText());

                                Platform.runLater(() -> {
                                    MatOfByte byteMatV = new MatOfByte();
                                    Imgcodecs.imencode(".bmp", dataModelInstance.getDMfinalSubimagesMat().get(iFinal), byteMatV);
                                    Image ivReprocessed = new Image(new ByteArrayInputStream(byteMatV.toArray()));
                                    iv[iFinal].setImage(ivReprocessed);
                                    dataModelInstance.setDMreprocessSubimage(false);
                                });
                            }
                        }
                    } else {  // Focus is gained
                        // Store the current value when focus is gained
                        oldPadValueMulti.set(txtMpad[iFinal].getText());
                    }
                });

                //handle the ENTER key on the PADDING field on the subimage stage
                txtMpad[i].setOnAction(event -> {
                    // Enter for padding, matching the two rotation handlers.
                    String v = txtMpad[iFinal].getText();

                    //Validate before updating
                    if (v == null || v.trim().isEmpty()) {
                        txtMpad[iFinal].setText(oldPadValueMulti.get());

                        // Show alert for invalid input
                        showAlertSubImage("Invalid Input", "You must enter a value in the Padding blank.", stgMultiview);
                    } else {
                        //reprocess
                        dataModelInstance.setDMreprocessSubimage(true); //alter global variable in dataModel (and not event-driven as for workspace)

                        // Update the dataModel
                        dataModelInstance.setDMreprocessSubimageThreshold(txtMthr[iFinal].getText());
                        dataModelInstance.setDMreprocessSubimageRotI(txtMprerot[iFinal].getText());
                        dataModelInstance.setDMreprocessSubimageRotF(txtMrot[iFinal].getText());
                        dataModelInstance.setDMreprocessSubimagePad(txtMpad[iFinal].getText());

                        // Reprocess the image
                        ProcessSingleFromSubimage processSingleFromSubimage = new ProcessSingleFromSubimage();
                        processSingleFromSubimage.reprocessSubimage(iFinal, txtMN[iFinal].getText());

                        Platform.runLater(() -> {
                            MatOfByte byteMatV = new MatOfByte();
                            Imgcodecs.imencode(".bmp", dataModelInstance.getDMfinalSubimagesMat().get(iFinal), byteMatV);
                            Image ivReprocessed = new Image(new ByteArrayInputStream(byteMatV.toArray()));
                            iv[iFinal].setImage(ivReprocessed);
                            dataModelInstance.setDMreprocessSubimage(false);
                        });
                    }

                    oldPadValueMulti.set(v);
                });
            }



            // The grid scrolls inside a transparent pane that is 39 pixels shorter than the
            // window.
            ScrollPane scrPane = new ScrollPane();
            scrPane.setStyle("-fx-background-color: rgba(0, 0, 0, 0);");
            scrPane.setPrefSize(w, h - 39);

            //PROGRESS BAR
            ProgressBar progressBarM = new ProgressBar();
            // Hidden until a task starts. The apply-all and export tasks both bind this one bar,
            // each in turn.
            progressBarM.setVisible(false);
            progressBarM.setProgress(0);
            progressBarM.setPrefWidth(200);
            progressBarM.setPrefHeight(20);


            //Toolbox VBox for batch processing widgets
            VBox vbTB = new VBox();


            //Build completion display
            StackPane spCompletionProgressBar = new StackPane();
            // The completion label shares a StackPane with the progress bar, which is drawn above
            // it. The label ignores the mouse and stays hidden until an export succeeds.
            Label lblCompletion = new Label();
            lblCompletion.prefHeight(30);
            lblCompletion.setAlignment(Pos.BOTTOM_CENTER);
            lblCompletion.setContentDisplay(ContentDisplay.CENTER);
            lblCompletion.setMouseTransparent(true);
            lblCompletion.setPickOnBounds(false);
            lblCompletion.setPrefWidth(220);
            lblCompletion.setPrefHeight(20);
            lblCompletion.setStyle("-fx-background-color: #00a200cf; -fx-text-fill: white; -fx-font-size: 13px;");
            lblCompletion.setFont(regularFont);
            lblCompletion.setTextAlignment(TextAlignment.CENTER);
            lblCompletion.setVisible(false);
            lblCompletion.setWrapText(true);
            lblCompletion.setPadding(new Insets(5, 5, 5, 5));
            spCompletionProgressBar.setPrefWidth(220);
            spCompletionProgressBar.getChildren().addAll(lblCompletion, progressBarM);



            VBox vbFilenameCore = new VBox();
            Label lblFilenameCore1 = new Label("Orig Name");
            lblFilenameCore1.setFont(regularFont);
            Label lblFilenameCore2 = new Label("as Core");
            lblFilenameCore2.setFont(regularFont);
            CheckBox chkFilenameCore = new CheckBox();
            // Starts from the model's core-name option; it is read only when Apply Renaming runs.
            chkFilenameCore.setSelected(dataModelInstance.getDMoCoreName());
            vbFilenameCore.setMinWidth(75);
            vbFilenameCore.setPadding(new Insets(30, 0, 5, -25));
            vbFilenameCore.getChildren().addAll(lblFilenameCore1, chkFilenameCore, lblFilenameCore2);
            vbFilenameCore.setAlignment(Pos.CENTER);


            ////////////////////////////////TOOLBAR ELEMENTS//////////////////////////////////////////////////////

            Label lblIterateAll = new Label("Increment?");
            lblIterateAll.setFont(regularFont);

            TextField txtPrefixAll = new TextField();
            // The naming fields and increment boxes start from the model's output options and are
            // read only when Apply Renaming is pressed; edits here are not written back to the
            // model.
            txtPrefixAll.setText(dataModelInstance.getDMoPrefix());
            txtPrefixAll.setMaxSize(60, 12);
            txtPrefixAll.setAlignment(Pos.CENTER);
            txtPrefixAll.setPromptText("Prefix");

            CheckBox chkIterateP = new CheckBox("");
            chkIterateP.setPadding(new Insets(5, 5, 5, 5));

            // Each increment box mirrors its model flag.
            if (dataModelInstance.getDMoIncPrefix()) {
                chkIterateP.setSelected(true);
            } else {
                chkIterateP.setSelected(false);
            }

            TextField txtNamingSep1All = new TextField();
            txtNamingSep1All.setText(dataModelInstance.getDMoSep1());
            txtNamingSep1All.setMaxSize(50, 12);
            txtNamingSep1All.setAlignment(Pos.CENTER);
            txtNamingSep1All.setPromptText("Sep");


            TextField txtCoreAll = new TextField();
            txtCoreAll.setText(dataModelInstance.getDMoCore());
            txtCoreAll.setMaxSize(60, 12);
            txtCoreAll.setAlignment(Pos.CENTER);
            txtCoreAll.setPromptText("Core");

            CheckBox chkIterateC = new CheckBox("");
            chkIterateC.setPadding(new Insets(5, 5, 5, 5));

            if (dataModelInstance.getDMoIncCore()) {
                chkIterateC.setSelected(true);
            } else {
                chkIterateC.setSelected(false);
            }

            TextField txtNamingSep2All = new TextField();
            txtNamingSep2All.setText(dataModelInstance.getDMoSep2());
            txtNamingSep2All.setMaxSize(50, 12);
            txtNamingSep2All.setAlignment(Pos.CENTER);
            txtNamingSep2All.setPromptText("Sep");


            TextField txtSuffixAll = new TextField();
            txtSuffixAll.setText(dataModelInstance.getDMoSuffix());
            txtSuffixAll.setMaxSize(60, 12);
            txtSuffixAll.setAlignment(Pos.CENTER);
            txtSuffixAll.setPromptText("Suffix");

            CheckBox chkIterateS = new CheckBox("");
            chkIterateS.setPadding(new Insets(5, 5, 5, 5));

            if (dataModelInstance.getDMoIncSuffix()) {
                chkIterateS.setSelected(true);
            } else {
                chkIterateS.setSelected(false);
            }


            TextField txtThreshAll = new TextField();
            // The global processing fields start from the same model values as every row, and
            // Apply & Reprocess copies them into all rows.
            txtThreshAll.setText(dataModelInstance.getDMpThreshold());
            txtThreshAll.setMaxSize(40, 12);
            txtThreshAll.setAlignment(Pos.CENTER);

            TextField txtPrerotAll = new TextField();
            txtPrerotAll.setText(dataModelInstance.getDMpRotI());
            txtPrerotAll.setMaxSize(40, 12);
            txtPrerotAll.setAlignment(Pos.CENTER);

            TextField txtRotAll = new TextField();
            txtRotAll.setText(dataModelInstance.getDMpRotF());
            txtRotAll.setMaxSize(40, 12);
            txtRotAll.setAlignment(Pos.CENTER);

            TextField txtPadAll = new TextField();
            txtPadAll.setText(dataModelInstance.getDMpPad());
            txtPadAll.setMaxSize(40, 12);
            txtPadAll.setAlignment(Pos.CENTER);


            Label lblThreshAll = new Label("Threshold (0-255)");
            lblThreshAll.setPadding( new Insets(5, 5, 5, 5));
            lblThreshAll.setFont(regularFont);

            Label lblPrefixAll = new Label("Prefix");
            lblPrefixAll.setPadding( new Insets(5, 5, 5, 5));
            lblPrefixAll.setFont(regularFont);

            Label lblIterateP = new Label("Incr.?");
            lblIterateP.setPadding( new Insets(5, 5, 5, 5));
            lblIterateP.setFont(regularFont);

            Label lblCoreAll = new Label("Core");
            lblCoreAll.setPadding( new Insets(5, 5, 5, 5));
            lblCoreAll.setFont(regularFont);

            Label lblIterateC = new Label("Incr.?");
            lblIterateC.setPadding( new Insets(5, 5, 5, 5));
            lblIterateC.setFont(regularFont);

            Label lblSuffixAll = new Label("Suffix");
            lblSuffixAll.setFont(regularFont);

            Label lblIterateS = new Label("Incr.?");
            lblIterateS.setPadding( new Insets(5, 5, 5, 5));
            lblSuffixAll.setPadding( new Insets(5, 5, 5, 5));
            lblIterateS.setFont(regularFont);

            Label lblPrerotAll = new Label("Initial Rot. (90° increments)");
            lblPrerotAll.setPadding( new Insets(5, 5, 5, 5));
            lblPrerotAll.setFont(regularFont);

            Label lblRotAll = new Label("Fine-Tuning (Any°)");
            lblRotAll.setPadding( new Insets(5, 5, 5, 5));
            lblRotAll.setFont(regularFont);

            Label lblPadAll = new Label("Padding");
            lblPadAll.setPadding( new Insets(5, 5, 5, 5));
            lblPadAll.setFont(regularFont);


            // Format choice for the whole batch; "Same as Source" makes renameOutputSubimageForm
            // keep the source file's extension.
            ChoiceBox chExtM = new ChoiceBox();
            chExtM.getItems().addAll("Same as Source", ".jpg", ".jpeg", ".tif", ".tiff", ".png", ".bmp");
            chExtM.getSelectionModel().selectFirst();
            Tooltip tpchExtM = new Tooltip();
            tpchExtM.setText("Select output format.");
            chExtM.setTooltip(tpchExtM);

            HBox hbExtM = new HBox(chExtM);
            hbExtM.setPrefHeight(12);
            hbExtM.setMaxHeight(12);
            hbExtM.setPrefWidth(170);
            hbExtM.setMaxWidth(170);
            hbExtM.setPadding(new Insets(0, 5, 0, 22));
            hbExtM.setSpacing(5);


            /////////////////////////COMPLETION TOOLTIPS AND TOOLBAR IMAGES AND ACTIONS/////////////


            Button btnApplyAndReprocess = new Button();
            // Asks for confirmation over the stamp window first, because applying replaces every
            // row's own edits; only OK starts the background task.
            btnApplyAndReprocess.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {

                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("PMGS StampFix");
                    alert.setHeaderText("Apply Global Adjustments");
                    alert.setContentText("Apply global adjustments to all stamps?\n\nWARNING:  This will override any changes you've already made.");

                    // Center the dialog over the subimage stage
                    alert.showingProperty().addListener((observable, oldValue, newValue) -> {
                        if (newValue) {
                            // Places the dialog so its center matches the stamp window's: a
                            // 1200-wide window at x 100 and a 400-wide dialog give x 100 + (1200 -
                            // 400) / 2 = 500.
                            double newX = stgMultiview.getX() + (stgMultiview.getWidth() - alert.getWidth()) / 2;
                            double newY = stgMultiview.getY() + (stgMultiview.getHeight() - alert.getHeight()) / 2;
                            alert.setX(newX);
                            alert.setY(newY);
                        }
                    });

                    // Add an icon to the alert
                    Stage dstage = (Stage) alert.getDialogPane().getScene().getWindow();
                    // The dialog window gets the same icon as the stamp window.
                    dstage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));


                    Optional<ButtonType> result = alert.showAndWait();
                    // showAndWait blocks until the dialog closes, and any result other than OK
                    // leaves the rows untouched.
                    if (result.get() == ButtonType.OK) {

                        // This launches a background Task thread while the main program runs so the GUI continues to work
                        Task<Integer> backgroundTaskApplyAll = new Task<Integer>() {
                            @Override
                            protected Integer call() throws Exception {
                                // Show the ProgressBar
                                Platform.runLater(() -> progressBarM.setVisible(true));

                                // Rows are processed one at a time, in order, on this background
                                // thread. For each row the thread waits for the field copy on the
                                // JavaFX thread, then sets the model and reprocesses the row.
                                for (int i = 0; i < bboxes.size(); i++) {
                                    int iFinal = i;
                                    // The row's threshold before it is overwritten, kept for the
                                    // fallback pass if the result cannot be shown.
                                    String origThresh = txtMthr[i].getText();
                                    // Each stamp's fields are overwritten with the toolbar values,
                                    // replacing any per-stamp edits. The confirmation dialog warns
                                    // about this. The window's controls change on the FX thread,
                                    // and this thread waits for that before it reads them.
                                    FutureTask<Void> fillFields = new FutureTask<>(() -> {
                                        txtMthr[iFinal].setText(txtThreshAll.getText());
                                        txtMprerot[iFinal].setText(txtPrerotAll.getText());
                                        txtMrot[iFinal].setText(txtRotAll.getText());
                                        txtMpad[iFinal].setText(txtPadAll.getText());
                                        chME[iFinal].setValue(chExtM.getValue());
                                    }, null);
                                    Platform.runLater(fillFields);
                                    // If the copy job throws, get throws an ExecutionException,
                                    // which ends call and fails the task, so onSucceeded does not
                                    // run.
                                    fillFields.get();

                                    //Update (globally) values before reprocessing
                                    dataModelInstance.setDMreprocessSubimage(true); //alter global variable in dataModel (and not event-driven as for workspace)

                                    // set all global values
                                    dataModelInstance.setDMreprocessSubimageThreshold(txtMthr[i].getText());
                                    dataModelInstance.setDMreprocessSubimageRotI(txtMprerot[i].getText());
                                    dataModelInstance.setDMreprocessSubimageRotF(txtMrot[i].getText());
                                    dataModelInstance.setDMreprocessSubimagePad(txtMpad[i].getText());

                                    // Reprocess the image
                                    ProcessSingleFromSubimage processSingleFromSubimage = new ProcessSingleFromSubimage();
                                    // Called with the loop index, which equals iFinal.
                                    processSingleFromSubimage.reprocessSubimage(i, txtMN[iFinal].getText());

                                    Image ivReprocessed = null;
                                    MatOfByte byteMatV = new MatOfByte();
                                    // If the result cannot be encoded or decoded, the row's old
                                    // threshold goes back into the box and the model, and the row
                                    // is reprocessed once more with it. If that also fails,
                                    // ivReprocessed stays null and the cell's image is cleared.
                                    try {
                                        Imgcodecs.imencode(".bmp", dataModelInstance.getDMfinalSubimagesMat().get(iFinal), byteMatV);
                                        ivReprocessed = new Image(new ByteArrayInputStream(byteMatV.toArray()));
                                    } catch (Exception e) {
                                        // The box restore is queued to the JavaFX thread, while
                                        // the model gets origThresh directly for the second pass.
                                        Platform.runLater(() -> txtMthr[iFinal].setText(origThresh));
                                        //Update (globally) values before reprocessing
                                        dataModelInstance.setDMreprocessSubimage(true); //alter global variable in dataModel (and not event-driven as for workspace)

                                        // set all global values
                                        dataModelInstance.setDMreprocessSubimageThreshold(origThresh);
                                        dataModelInstance.setDMreprocessSubimageRotI(txtMprerot[iFinal].getText());
                                        dataModelInstance.setDMreprocessSubimageRotF(txtMrot[iFinal].getText());
                                        dataModelInstance.setDMreprocessSubimagePad(txtMpad[iFinal].getText());

                                        try {
                                            processSingleFromSubimage.reprocessSubimage(iFinal, txtMN[iFinal].getText());

                                            MatOfByte byteMatVI = new MatOfByte();
                                            Imgcodecs.imencode(".bmp", dataModelInstance.getDMfinalSubimagesMat().get(iFinal), byteMatVI);
                                            ivReprocessed = new Image(new ByteArrayInputStream(byteMatVI.toArray()));
                                        } catch (Exception e1) {
                                        }
                                    }
                                    // An unchanging copy so the queued lambda can capture the
                                    // image.
                                    Image shown = ivReprocessed;
                                    // The image is set on the JavaFX thread, while the flag is
                                    // cleared on this thread right after the job is queued.
                                    Platform.runLater(() -> iv[iFinal].setImage(shown));
                                    dataModelInstance.setDMreprocessSubimage(false);
                                    // Progress counts finished rows, e.g. after 3 of 4 the bar
                                    // shows 0.75.
                                    updateProgress(i + 1, bboxes.size());
                                }

                                return null;
                            }
                        };

                        // Bind the ProgressBar's progress property to the task's progress property
                        progressBarM.progressProperty().unbind();
                        progressBarM.progressProperty().setValue(0);
                        progressBarM.progressProperty().bind(backgroundTaskApplyAll.progressProperty());


                        // Add an event handler to reinitialize the progress bar after the Task is complete
                        backgroundTaskApplyAll.setOnSucceeded(event3 -> {
                            // reinitialize the progress bar
                            progressBarM.setVisible(false);

                            if (!dataModelInstance.getDMunprocessedFiles().isEmpty()) {
                                Platform.runLater(() -> {

                                    mainControllerSingletonInstance.getMainControllerInstance().errorReportTriggered(null);
                                    String errorReportString = String.join("\n", dataModelInstance.getDMunprocessedFiles());
                                    mainControllerSingletonInstance.getMainControllerInstance().getErrorReportController().updateErrorReport(errorReportString);
                                });
                            }

                        });

                        // Start the Task
                        backgroundThreadApplyAll = new Thread(backgroundTaskApplyAll);
                        backgroundThreadApplyAll.start();
                    }  //end of result logic
                }

            });

            ImageView imgApplyAndReprocess = new ImageView(new Image(
                    Main.class.getResourceAsStream(
                            "/icon_reprocess_256.png")));
            imgApplyAndReprocess.setFitHeight(32);
            imgApplyAndReprocess.setPreserveRatio(true);
            imgApplyAndReprocess.setSmooth(true);
            imgApplyAndReprocess.setCache(true);

            btnApplyAndReprocess.setPrefWidth(170);
            btnApplyAndReprocess.setMaxWidth(170);
            btnApplyAndReprocess.setPrefHeight(40);
            btnApplyAndReprocess.setMaxHeight(40);
            btnApplyAndReprocess.setPadding(new Insets(5, 5, 0, 5));
            btnApplyAndReprocess.setPickOnBounds(true);

            // The button fills the bottom of this StackPane. On top lies a mouse-transparent box
            // holding the label, a growing spacer and the icon, so the drawing sits over the
            // button while clicks pass through to it. The rename and export buttons are built the
            // same way.
            StackPane spApplyAllButton = new StackPane();
            spApplyAllButton.setPrefWidth(220);
            spApplyAllButton.setAlignment(Pos.CENTER);
            spApplyAllButton.setPickOnBounds(false);
            spApplyAllButton.setMouseTransparent(false);
            HBox hbApplyAllButton = new HBox();
            hbApplyAllButton.setAlignment(Pos.CENTER);
            hbApplyAllButton.setPrefWidth(170);
            hbApplyAllButton.setMaxWidth(170);
            hbApplyAllButton.setPadding(new Insets(0, 5, 0, 10));
            hbApplyAllButton.setPickOnBounds(false);
            hbApplyAllButton.setMouseTransparent(true);
            Region spacerApplyAllButton = new Region();
            spacerApplyAllButton.setPickOnBounds(false);
            HBox.setHgrow(spacerApplyAllButton, Priority.ALWAYS);
            Label lblApplyAllButton = new Label();
            lblApplyAllButton.setText("Apply & Reprocess");
            lblApplyAllButton.setFont(regularFont);
            lblApplyAllButton.setPickOnBounds(false);
            lblApplyAllButton.setMouseTransparent(true);
            hbApplyAllButton.getChildren().addAll(lblApplyAllButton, spacerApplyAllButton, imgApplyAndReprocess);

            spApplyAllButton.getChildren().addAll(btnApplyAndReprocess, hbApplyAllButton);


            Button btnApplyRenaming = new Button();
            btnApplyRenaming.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Names every row from the toolbar settings: row r gets
                    // renameOutputSubimageForm(..., r) in its name box. Nothing is saved and no
                    // image is reprocessed.
                    int i = dataModelInstance.getDMfinalSubimagesMat().size();
                    String pref = txtPrefixAll.getText();
                    String core = txtCoreAll.getText();
                    String suff = txtSuffixAll.getText();
                    String sep1 = txtNamingSep1All.getText();
                    String sep2 = txtNamingSep2All.getText();
                    boolean coreName = chkFilenameCore.isSelected();
                    boolean incrPref = chkIterateP.isSelected();
                    boolean incrCore = chkIterateC.isSelected();
                    boolean incrSuff = chkIterateS.isSelected();
                    String fileFormat = chExtM.getValue().toString();
                    for (int r = 0; r < i; r++) {
                        // For example, three stamps with empty prefix and suffix, separators "_",
                        // core "stamp", no boxes ticked and format ".png" name the rows
                        // "_stamp1_.png", "_stamp2_.png" and "_stamp3_.png".
                        String n = renameOutputSubimageForm(pref, core, suff, sep1, sep2, coreName, incrPref, incrCore, incrSuff, fileFormat, r);
                        txtMN[r].setText(n);
                    }

                }
            });


            ImageView imgReprocessM = new ImageView(new Image(
                    Main.class.getResourceAsStream(
                            "/icon_plus_256.png")));
            imgReprocessM.setFitHeight(32);
            imgReprocessM.setPreserveRatio(true);
            imgReprocessM.setSmooth(true);
            imgReprocessM.setCache(true);

            btnApplyRenaming.setPrefWidth(170);
            btnApplyRenaming.setMaxWidth(170);
            btnApplyRenaming.setPrefHeight(40);
            btnApplyRenaming.setMaxHeight(40);
            btnApplyRenaming.setPadding(new Insets(5, 5, 5, 5));

            btnApplyRenaming.setPickOnBounds(true);

            StackPane spRenameButton = new StackPane();
            spRenameButton.setPrefWidth(220);
            spRenameButton.setAlignment(Pos.CENTER);
            spRenameButton.setPadding(new Insets(10, 5, 0, 5));

            spRenameButton.setPickOnBounds(false);
            spRenameButton.setMouseTransparent(false);

            HBox hbRenameButton = new HBox();
            hbRenameButton.setAlignment(Pos.CENTER);
            hbRenameButton.setPrefWidth(170);
            hbRenameButton.setMaxWidth(170);
            hbRenameButton.setPadding(new Insets(5, 5, 5, 10));

            hbRenameButton.setMouseTransparent(true);
            hbRenameButton.setPickOnBounds(false);
            Region spacerRenameButton = new Region();
            HBox.setHgrow(spacerRenameButton, Priority.ALWAYS);
            spacerRenameButton.setMouseTransparent(true);
            spacerRenameButton.setPickOnBounds(false);
            Label lblRenameButton = new Label();
            lblRenameButton.setText("Apply Renaming");
            lblRenameButton.setFont(regularFont);

            lblRenameButton.setMouseTransparent(true);
            lblRenameButton.setPickOnBounds(false);
            hbRenameButton.getChildren().addAll(lblRenameButton, spacerRenameButton, imgReprocessM);

            spRenameButton.getChildren().addAll(btnApplyRenaming, hbRenameButton);


            Button btnSaveNames = new Button();
            btnSaveNames.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // The folder is worked out as in renameOutputSubimageForm. With the output
                    // option off it is element 4 of the selected file's path components. Otherwise
                    // it is the output location with one trailing separator removed, so "/out/"
                    // becomes "/out".
                    int i = dataModelInstance.getDMfinalSubimagesMat().size();

                    File file = dataModelInstance.getDMSelectedFile();
                    String[] fileComponents = FileChooserClass.FilePathComponents(file);
                    String filenameWOext = fileComponents[2];
                    Boolean outputOpt = dataModelInstance.getDMoOutput();
                    String outputLoc = dataModelInstance.getDMoOutputLoc();
                    Boolean overwriteOpt = dataModelInstance.getDMoOverwrite();
                    String folderPath = "";
                    String fullPathWext = "";

                    if (!outputOpt) {
                        folderPath = fileComponents[4];
                    } else {
                        if (outputLoc.endsWith(File.separator)) {
                            //Remove last character from outputLoc
                            outputLoc = outputLoc.substring(0, outputLoc.length() - 1);
                            folderPath = outputLoc;
                        } else {
                            folderPath = outputLoc;
                        }
                    }

                    String fpath = folderPath; //effectively final copy of folderPath for the background thread below


                    Task<Integer> backgroundTaskExport = new Task<Integer>() {
                        @Override
                        protected Integer call() throws Exception {

                            Platform.runLater(() -> progressBarM.setVisible(true)); //set to false on success only

                            //Save every stamp that is not marked to be omitted
                            for (int r = 0; r < i; r++) {

                                // Only rows whose toggle is not selected are saved. The row's Mat
                                // is placed in the model for the save call. The path is the
                                // folder, a separator and the name box text as it stands, e.g.
                                // "/out" + "/" + "_stamp1_.png".
                                if (!tglIncl[r].isSelected()) {
                                    ProcessSingleFromSubimage processSingleFromSubimage = new ProcessSingleFromSubimage();

                                    String fullSavePath = fpath + File.separator + txtMN[r].getText();
                                    dataModelInstance.setDMfinalSubimageMatForResize(dataModelInstance.getDMfinalSubimagesMat().get(r));

                                    processSingleFromSubimage.saveImageSingleFromSubimage(fullSavePath);

                                }
                                // Progress also advances for skipped rows, so the bar reaches 1.0
                                // after the last row.
                                updateProgress(r + 1, bboxes.size());
                            }

                            return null;
                        }
                    };


                    // Bind the ProgressBar's progress property to the task's progress property
                    progressBarM.progressProperty().unbind();
                    progressBarM.progressProperty().setValue(0);
                    progressBarM.progressProperty().bind(backgroundTaskExport.progressProperty());


                    // Add an event handler to reinitialize the progress bar after the Task is complete
                    backgroundTaskExport.setOnSucceeded(event2 -> {
                        // reinitialize the progress bar

                        progressBarM.setVisible(false);

                        //SHOW NOTICE OF COMPLETION
                        lblCompletion.setVisible(true);

                        // The model's completion counts are read by position, and each gets a
                        // singular or plural word: 1 gives "1 image " and 4 gives "4 images ". The
                        // label then reads, e.g., "4 images extracted   |   0 errors".
                        String fileCountText = dataModelInstance.getDMcompletionCounts().get(0).toString();
                        if (Integer.parseInt(fileCountText)==1) {
                            fileCountText = fileCountText + " file ";
                        } else {
                            fileCountText = fileCountText + " files ";
                        }
                        String imageCountText = dataModelInstance.getDMcompletionCounts().get(1).toString();
                        if (Integer.parseInt(imageCountText)==1) {
                            imageCountText = imageCountText + " image ";
                        } else {
                            imageCountText = imageCountText + " images ";
                        }
                        String errorCountText = dataModelInstance.getDMcompletionCounts().get(2).toString();
                        if (Integer.parseInt(errorCountText)==1) {
                            errorCountText = errorCountText + " error";
                        } else {
                            errorCountText = errorCountText + " errors";
                        }

                        // The label fades from opaque to clear over 7 seconds. The transition
                        // starts from opacity 1.0, so a later export shows the label again.
                        FadeTransition fadeOut = new FadeTransition(Duration.seconds(7), lblCompletion);
                        fadeOut.setFromValue(1.0);
                        fadeOut.setToValue(0.0);


                        lblCompletion.setText(imageCountText + "extracted   |   " + errorCountText);

                        lblCompletion.setVisible(true);
                        fadeOut.play();

                        // Reset completion counts when done
                        List<Integer> listCompletion = new ArrayList<>(List.of(1, 0, 0));
                        // The counts are reset to 1, 0, 0 once they have been shown.
                        dataModelInstance.setDMcompletionCounts(listCompletion);
                    });

                    // Start the Task
                    backgroundThreadExport = new Thread(backgroundTaskExport);
                    backgroundThreadExport.start();

                }
            });

            ImageView imgMVSaveNames = new ImageView(new Image(
                    Main.class.getResourceAsStream(
                            "/icon_save_256_red.png")));
            imgMVSaveNames.setFitHeight(32);
            imgMVSaveNames.setPreserveRatio(true);
            imgMVSaveNames.setSmooth(true);
            imgMVSaveNames.setCache(true);

            btnSaveNames.setPrefWidth(170);
            btnSaveNames.setMaxWidth(170);
            btnSaveNames.setPrefHeight(40);
            btnSaveNames.setMaxHeight(40);
            btnSaveNames.setPadding(new Insets(5, 5, 5, 5));

            StackPane spSaveButton = new StackPane();
            spSaveButton.setPrefWidth(220);
            spSaveButton.setAlignment(Pos.CENTER);
            spSaveButton.setMouseTransparent(false);
            spSaveButton.setPickOnBounds(false);

            HBox hbSaveButton = new HBox();
            hbSaveButton.setAlignment(Pos.CENTER);
            hbSaveButton.setPrefWidth(170);
            hbSaveButton.setMaxWidth(170);
            hbSaveButton.setPadding(new Insets(0, 5, 0, 10));
            hbSaveButton.setMouseTransparent(true);
            hbSaveButton.setPickOnBounds(false);
            Region spacerSaveButton = new Region();
            HBox.setHgrow(spacerSaveButton, Priority.ALWAYS);
            spacerSaveButton.setMouseTransparent(true);
            spacerSaveButton.setPickOnBounds(false);
            Label lblSaveButton = new Label();
            lblSaveButton.setText("Export to File(s)");
            lblSaveButton.setFont(regularFont);
            lblSaveButton.setMouseTransparent(true);
            lblSaveButton.setPickOnBounds(false);
            hbSaveButton.getChildren().addAll(lblSaveButton, spacerSaveButton, imgMVSaveNames);

            spSaveButton.getChildren().addAll(btnSaveNames, hbSaveButton);





            // Fixed 10-pixel spacers and growing spacers. A growing spacer between a label and its
            // field pushes the field to the right edge of a 220-wide row.
            Pane hbLeftRightSpacer1 = new Pane();
            hbLeftRightSpacer1.setMinWidth(10);
            hbLeftRightSpacer1.setMaxWidth(10);

            Pane hbLeftRightSpacer2 = new Pane();
            hbLeftRightSpacer2.setMinWidth(10);
            hbLeftRightSpacer2.setMaxWidth(10);

            Pane hbLeftRightSpacer3 = new Pane();
            hbLeftRightSpacer3.setMinWidth(10);
            hbLeftRightSpacer3.setMaxWidth(10);

            Pane hbLeftRightSpacer4 = new Pane();
            HBox.setHgrow(hbLeftRightSpacer4, Priority.ALWAYS);


            Pane hbLeftRightSpacer5 = new Pane();
            HBox.setHgrow(hbLeftRightSpacer5, Priority.ALWAYS);

            Pane hbLeftRightSpacer6 = new Pane();
            HBox.setHgrow(hbLeftRightSpacer6, Priority.ALWAYS);

            Pane hbLeftRightSpacer7 = new Pane();
            HBox.setHgrow(hbLeftRightSpacer7, Priority.ALWAYS);

            Pane hbLeftRightSpacer8 = new Pane();
            HBox.setHgrow(hbLeftRightSpacer8, Priority.ALWAYS);

            Pane hbLeftRightSpacer9 = new Pane();
            HBox.setHgrow(hbLeftRightSpacer9, Priority.ALWAYS);

            Pane hbLeftRightSpacer10 = new Pane();
            HBox.setHgrow(hbLeftRightSpacer10, Priority.ALWAYS);

            Pane vbTopBottomSpacer1 = new Pane();

            VBox.setVgrow(vbTopBottomSpacer1, Priority.ALWAYS);



            //Toolbox separator(s) 2
            Separator separator2 = new Separator();
            separator2.setMaxWidth(200);
            separator2.setOrientation(javafx.geometry.Orientation.HORIZONTAL);
            separator2.setHalignment(HPos.CENTER);
            separator2.setPadding(new Insets(0, 5, 0, 5));

            Separator separator3 = new Separator();
            separator3.setMaxWidth(200);
            separator3.setOrientation(javafx.geometry.Orientation.HORIZONTAL);
            separator3.setHalignment(HPos.CENTER);
            separator3.setPadding(new Insets(10, 5, 0, 5));

            Separator separator4 = new Separator();
            separator4.setMaxWidth(200);
            separator4.setOrientation(javafx.geometry.Orientation.HORIZONTAL);
            separator4.setHalignment(HPos.CENTER);
            separator4.setPadding(new Insets(10, 5, 10, 5));


            //Labels for sections of this toolbar
            Label lblLSM = new Label("Apply Adjustments to All");
            lblLSM.setPrefWidth(220);
            lblLSM.setAlignment(Pos.CENTER);
            lblLSM.setPadding( new Insets(20, 0, 10, 0));

            // The section headings share one color; only the first is bold.
            lblLSM.setTextFill(Color.web("#FF2D00"));
            Font font13Bold = Font.font("SF Pro Display", FontWeight.BOLD, 13);
            lblLSM.setFont(font13Bold);


            Label lblNaming = new Label("Naming Options");
            lblNaming.setPrefWidth(220);
            lblNaming.setAlignment(Pos.CENTER);
            lblNaming.setPadding( new Insets(10, 0, 0, 0));

            lblNaming.setTextFill(Color.web("#FF2D00"));
            Font font13Normal = Font.font("SF Pro Display", FontWeight.NORMAL, 13);
            lblNaming.setFont(font13Normal);

            Label lblExtension = new Label("File Format");
            lblExtension.setPrefWidth(220);
            lblExtension.setAlignment(Pos.CENTER);
            lblExtension.setPadding( new Insets(10, 0, 0, 0));

            lblExtension.setTextFill(Color.web("#FF2D00"));
            lblExtension.setFont(font13Normal);

            Label lblProcessing = new Label("Processing Options");
            lblProcessing.setPrefWidth(220);
            lblProcessing.setAlignment(Pos.CENTER);
            lblProcessing.setPadding( new Insets(15, 0, 10, 0));

            lblProcessing.setTextFill(Color.web("#FF2D00"));
            lblProcessing.setFont(font13Normal);

            // Fixed note under the format choice. The numbered names it refers to come from the
            // overwrite branch of renameOutputSubimageForm.
            Label lblOverwrite = new Label("Filenames may not match settings if overwrite protection is checked on Output tab.");
            lblOverwrite.setWrapText(true);
            lblOverwrite.setPrefWidth(220);
            lblOverwrite.setPadding(new Insets(10, 10, 0, 10));
            lblOverwrite.setFont(font13Normal);
            lblOverwrite.setTextAlignment(TextAlignment.CENTER);


            // Each processing row is a label, a growing spacer and a field, capped at 220 pixels
            // wide.
            HBox hbThresholdM = new HBox(lblThreshAll, hbLeftRightSpacer5, txtThreshAll);
            hbThresholdM.setPadding(new Insets(0,5,0,5));
            hbThresholdM.setPrefWidth(220);
            hbThresholdM.setMaxWidth(220);
            HBox hbPrerotM = new HBox(lblPrerotAll, hbLeftRightSpacer7, txtPrerotAll);
            hbPrerotM.setPadding(new Insets(0,5,0,5));
            hbPrerotM.setPrefWidth(220);
            hbPrerotM.setMaxWidth(220);
            HBox hbRotM = new HBox(lblRotAll, hbLeftRightSpacer8, txtRotAll);
            hbRotM.setPadding(new Insets(0,5,0,5));
            hbRotM.setPrefWidth(220);
            hbRotM.setMaxWidth(220);
            HBox hbPadM = new HBox(lblPadAll, hbLeftRightSpacer9, txtPadAll);
            hbPadM.setPadding(new Insets(0,5,0,5));
            hbPadM.setPrefWidth(220);
            hbPadM.setMaxWidth(220);

            //Toolbox separator(s)
            Separator separator = new Separator();
            // The vertical separator sits to the right of the toolbar, between it and the
            // scrolling grid.
            separator.setMaxWidth(40);
            separator.setOrientation(javafx.geometry.Orientation.VERTICAL);
            separator.setValignment(VPos.CENTER);

            VBox vbIterateM = new VBox(lblIterateAll, chkIterateP, chkIterateC, chkIterateS);
            VBox vbNamingM = new VBox(txtPrefixAll, txtCoreAll, txtSuffixAll);
            VBox vbNamingSepM = new VBox(txtNamingSep1All, txtNamingSep2All);

            vbNamingSepM.setSpacing(2);
            vbNamingSepM.setPadding(new Insets(40, 5, 0,  0));

            vbNamingM.setSpacing(2);
            vbNamingM.setPadding(new Insets(25, 5, 0,  -10));

            vbIterateM.setSpacing(1);
            vbIterateM.setPadding(new Insets(6, -5, 0,  -40));
            vbIterateM.setAlignment(Pos.CENTER);

            HBox hbNamingM = new HBox(vbIterateM, vbNamingSepM);
            hbNamingM.setPadding(new Insets(25, 5, 15, -5));


            // Apply & Reprocess and Export, split by a rule. Apply Renaming sits higher in the
            // toolbar, next to the naming options.
            VBox vbButtonsM = new VBox(spApplyAllButton, separator4, spSaveButton);
            vbButtonsM.setSpacing(3);
            vbButtonsM.setPadding(new Insets(10, 0, 0, 0));
            vbButtonsM.setAlignment(Pos.TOP_CENTER);

            HBox hbTBBuild = new HBox();
            // vbIterateM and vbNamingSepM were first placed in hbNamingM. Adding them here moves
            // them, because a JavaFX node has one parent at a time, so this box is where they
            // appear.
            hbTBBuild.getChildren().addAll(vbFilenameCore, vbIterateM, vbNamingM, vbNamingSepM);
            hbTBBuild.setAlignment(Pos.CENTER);
            hbTBBuild.setPrefWidth(220);

            // Toolbar order from top to bottom: heading, naming, format, note, rename, processing
            // fields and action buttons. A growing spacer then pins the completion label and
            // progress bar to the bottom.
            vbTB.getChildren().addAll( lblLSM, separator2, lblNaming, hbTBBuild, lblExtension, hbExtM, lblOverwrite, spRenameButton, separator3,
                                        lblProcessing, hbThresholdM, hbPrerotM, hbRotM, hbPadM, vbButtonsM, vbTopBottomSpacer1, spCompletionProgressBar );

            vbTB.setAlignment(Pos.TOP_CENTER);
            vbTB.setSpacing(3);
            vbTB.setPadding(new Insets(0, 0, 10, 0));


            HBox hbTBSep = new HBox();
            hbTBSep.getChildren().addAll(vbTB, separator);



            // The stamps scroll in the center, and the toolbar with its separator takes the left
            // edge.
            scrPane.setContent(gridPane);
            rootMbp.setCenter(scrPane);
            rootMbp.setLeft(hbTBSep);

            stgMultiview.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    dataModelInstance.setDMreprocessSubimage(false); //reset in the rare chance nothing was processed when window was closed (otherwise boolean isn't reset)
                }
            });

            //LISTENER when stage is closed
            stgMultiview.setOnCloseRequest(event -> {
                dataModelInstance.setDMreprocessSubimage(false); //this handler replaces the one above, so it resets the flag too
                // Also clears the to-subimage mode set by openSubimages and drops the held stage
                // reference.
                dataModelInstance.setDMtoSubimage(false);
                stgMultiviewRef.set(null);
            });


            //Center this stage over the main stage when it is shown
            stgMultiview.showingProperty().addListener((observable, oldValue, newValue) -> {
                // Centers the window over the main window's stage when it is shown: a 1000-wide
                // window over a 1200-wide main stage at x 50 lands at x 50 + (1200 - 1000) / 2 =
                // 150.
                if (newValue) {
                    double newX = mainControllerSingletonInstance.getMainControllerInstance().mainStage.getX() + (mainControllerSingletonInstance.getMainControllerInstance().mainStage.getWidth() - stgMultiview.getWidth()) / 2;
                    double newY = mainControllerSingletonInstance.getMainControllerInstance().mainStage.getY() + (mainControllerSingletonInstance.getMainControllerInstance().mainStage.getHeight() - stgMultiview.getHeight()) / 2;
                    stgMultiview.setX(newX);
                    stgMultiview.setY(newY);
                }
            });



            // The window is application-modal, so the main window takes no input until it closes.
            // sizeToScene after show fits the window to its scene.
            stgMultiview.show();
            stgMultiview.sizeToScene();

            // If the model already lists unprocessed files, the error report opens once the window
            // is up.
            if (!dataModelInstance.getDMunprocessedFiles().isEmpty()) {
                Platform.runLater(() -> {

                    mainControllerSingletonInstance.getMainControllerInstance().errorReportTriggered(null);
                    String errorReportString = String.join("\n", dataModelInstance.getDMunprocessedFiles());
                    mainControllerSingletonInstance.getMainControllerInstance().getErrorReportController().updateErrorReport(errorReportString);
                });
            }

        });
    }







    //Rename method for multi
    public String renameOutputSubimageForm(String pref, String core, String suff, String sep1, String sep2, boolean coreName, boolean incrPref, boolean incrCore, boolean incrSuff, String fileFormat, int subIntOfMulti) {
        // Builds one output file name for stamp subIntOfMulti. boxCount, the number of stamps,
        // picks the numbering rule: with several stamps the numbers come from the index, and with
        // one they come from fileCounter. Only the file name is returned; the folder serves just
        // for the overwrite check.
        int boxCount = dataModelInstance.getDMfinalSubimagesMat().size();
        Boolean outputOpt = dataModelInstance.getDMoOutput();
        String outputLoc = dataModelInstance.getDMoOutputLoc();
        Boolean overwriteOpt = dataModelInstance.getDMoOverwrite();
        // fileCounter stays 1, so with a single stamp the numbering is fixed: numeric values gain
        // 1 and text gains "2".
        int fileCounter = 1;
        String coreN = "";

        File file = dataModelInstance.getDMSelectedFile();
        String[] fileComponents = FileChooserClass.FilePathComponents(file);
        String filenameWOext = fileComponents[2];
        String ext = "";


        // Any format text containing "Source" (the "Same as Source" entry) takes the source file's
        // extension from fileComponents[3]. Otherwise the leading dot is dropped, so ".png" becomes "png".
        if (fileFormat.matches("(.*)Source(.*)")) {
            ext = fileComponents[3];
        } else {
            ext = fileFormat.substring(1);
        }


        //if Prefix needs to be incremented, determine if it can be done through addition or requires the addition of an index number
        //MULTI uses subIntOfMulti to differentiate individual Subimages
        if (incrPref && pref.matches("[0-9]+")) {
            // A numeric prefix with several stamps adds the index: "10" gives 10, 11, 12 for
            // stamps 0, 1, 2, and a single stamp gives 11. A text prefix appends index + 1: "A"
            // gives A1, A2, A3, or A2 for a single stamp. A numeric prefix beyond the int range
            // makes parseInt throw.
            if (boxCount > 1) {
                pref = String.valueOf(Integer.parseInt(pref) + subIntOfMulti);
            } else {
                pref = String.valueOf(Integer.parseInt(pref) + fileCounter);
            }
        } else if (incrPref && !pref.matches("[0-9]+")) {
            if (boxCount > 1) {
                pref += String.valueOf(subIntOfMulti + 1);
            } else {
                pref += String.valueOf(fileCounter + 1);
            }
        }

        //if Suffix needs to be incremented, determine if it can be done through addition or requires the addition of an index number
        if (incrSuff && suff.matches("[0-9]+")) {
            // Suffix numbering follows the prefix rules, e.g. "v" on stamp 1 of 3 gives "v2".
            if (boxCount > 1) {
                suff = String.valueOf(Integer.parseInt(suff) + subIntOfMulti);
            } else {
                suff = String.valueOf(Integer.parseInt(suff) + fileCounter);
            }
        } else if (incrSuff && !suff.matches("[0-9]+")) {
            if (boxCount > 1) {
                suff += String.valueOf(subIntOfMulti + 1);
            } else {
                suff += String.valueOf(fileCounter + 1);
            }
        }

        //with several subimages, increment the core when nothing else is incremented so names stay distinct
        if (boxCount > 1 && !incrPref && !incrCore && !incrSuff) {
            incrCore = true;
        }

        //Set the core to the original filename if requested
        if (boxCount > 1 && coreName) {
            // With core-name ticked, the core is prefixed by filenameWOext, element 2 of the
            // selected file's path components, whatever the stamp count.
            coreN = filenameWOext;
        } else if (boxCount == 1 && coreName) {
            coreN = filenameWOext;
        }

        //if Core needs to be incremented, determine if it can be done through addition or requires the addition of an index number
        if (boxCount > 1) {
            // Several stamps: a numeric core adds the index ("5" gives 5, 6, 7), and a text core
            // appends index + 1 ("img" gives img1, img2). Without increment the core is used as
            // typed. Each case sits behind coreN, and an empty core with increment gives just the
            // number, e.g. "1".
            if (incrCore && core.matches("[0-9]+")) {
                core = coreN + String.valueOf(Integer.parseInt(core) + subIntOfMulti);
            } else if (incrCore) {
                core = coreN + core + String.valueOf(subIntOfMulti + 1);

            } else if (!incrCore) {
                core = coreN + core;
            }
        } else {  //Only one subimage
            // One stamp: a numeric core adds 1 ("5" gives 6), and a text core with increment is
            // replaced by coreN + "2". A non-empty core without increment becomes coreN + core,
            // and an empty core without increment becomes filenameWOext.
            if (incrCore && core.matches("[0-9]+")) {
                core = coreN + String.valueOf(Integer.parseInt(core) + (fileCounter));
            } else if (incrCore && !core.matches("[0-9]+")) {
                core = coreN + String.valueOf((fileCounter + 1));
            } else if (!incrCore && !Objects.equals(core, "")) {
                core = coreN + core;
            }  else if (Objects.equals(core, "")) {
                core = filenameWOext;
            }
        }

        //Build output file pathspec with revised core name
        String folderPath = "";
        String fullPathWext = "";

        // Same folder rule as the export handler; only one trailing separator is trimmed.
        if (!outputOpt) {
            folderPath = fileComponents[4];
        } else {
            if (outputLoc.endsWith(File.separator)) {
                //Remove last character from outputLoc
                outputLoc = outputLoc.substring(0, outputLoc.length() - 1);
                folderPath = outputLoc;
            } else {
                folderPath = outputLoc;
            }

        }

        // Build full pathspec to new file
        fullPathWext = folderPath + File.separator + pref + sep1 + core + sep2 + suff + "." + ext;

        File newFile = new File(fullPathWext);
        // With overwrite protection on and the name already taken by a file, "-2", "-3" and onward
        // are tried before the extension until a free name is found: with name.png and name-2.png
        // present the result is name-3.png. If every number through 99999 is taken, the last try
        // is kept.
        if (overwriteOpt && newFile.exists() && newFile.isFile()) {
            for (int i = 2; i < 100000; i++) {
                fullPathWext = folderPath + File.separator + pref + sep1 + core + sep2 + suff + "-" + i + "." + ext;
                File fileNew = new File(fullPathWext);
                if (!fileNew.exists() || !fileNew.isFile()) {
                    break;
                }
            }
        }

        newFile = new File(fullPathWext);
        // Only the last path element is returned, e.g. "name-3.png", and the caller adds its own
        // folder.
        return newFile.getName();
}


    // Show an error alert centered over the subimage stage
    public void showAlertSubImage(String title, String content, Stage stgMultiview) {
        // Blocks in showAndWait until the user closes the alert, which is centered over the given
        // stage the same way as the apply-all dialog. Some callers queue this with
        // Platform.runLater.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);

        // Center the dialog over the subimage stage
        alert.showingProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                double newX = stgMultiview.getX() + (stgMultiview.getWidth() - alert.getWidth()) / 2;
                double newY = stgMultiview.getY() + (stgMultiview.getHeight() - alert.getHeight()) / 2;
                alert.setX(newX);
                alert.setY(newY);
            }
        });

        alert.showAndWait();
    }


    /**
     * null until Apply & Reprocess first runs; after that, the thread of the latest run, which may
     * already have finished.
     */
    public Thread getBackgroundThreadApplyAll() {
        return backgroundThreadApplyAll;
    }

    /**
     * Works the same way for the export thread.
     */
    public Thread getBackgroundThreadExport() {
        return backgroundThreadExport;
    }
}
