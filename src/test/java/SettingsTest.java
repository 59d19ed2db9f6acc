/*
 * Checks the processing, detection and output tabs, the Preferences menu and the interface
 * settings dialog on the running window. A text field is committed either by enter(), which fires
 * an ActionEvent, or by moving focus away, and the effect is checked in the dataModel, in crop
 * sizes from ProcessSingleFromSubimage, in output file names or in stored preferences. One static
 * counter, registered on the EventBus once, counts DataUpdateEvents, so a test compares counts
 * before and after an entry. Refused entries raise alerts, which closeAlerts presses OK on and
 * returns the texts of. restore() removes every preference key the tests store, reloads the
 * defaults into tabs, model and toggles, and closes leftover alerts.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * The processing and output tabs, the Preferences menu and the interface settings dialog, driven through
 * the controllers of the running window.
 */
class SettingsTest {

    /**
     * Started once in start() and shared by every test in the class.
     */
    private static mainController controller;
    private static dataModel dm;
    /**
     * Never reset; tests take the difference between two readings.
     */
    private static final AtomicInteger updates = new AtomicInteger();
    /**
     * Used to read back what the Preferences menu and the dialog stored.
     */
    private final PreferencesInit prefs = new PreferencesInit();

    @BeforeAll
    static void start() throws Exception {
        controller = AppHarness.start();
        dm = controller.getDataModel();
        EventBus.addListener(DataUpdateEvent.DATA_UPDATE, e -> updates.incrementAndGet());
    }

    // Back to the built-in defaults in prefs, tabs, dataModel and toggles, as the window started.
    @AfterEach
    void restore() throws Exception {
        AppHarness.fx(() -> {
            // These are all the keys the tests store; with them removed, loading the defaults
            // gives the built-in values.
            for (String key : List.of("THRESHOLD", "ROTI", "ROTF", "PAD", "MULTIMINSIZE", "PREFIX", "DDTOGGLE",
                    "BGTOGGLE", "CHOOSEROPT", "CHOOSER")) {
                PreferencesInit.removePref(key);
            }
            new DefaultOps().loadMainDefaultValuesFromPreferencesInit();
            // No file stays selected, so later tests do not name their output after an earlier
            // file.
            dm.setDMSelectedFile(null);
        });
        // An alert left open by a failed test is closed so that it cannot show up in the next
        // test's closeAlerts list.
        closeAlerts("");
    }

    /** Presses OK on every shown alert with this title ("" for all) and returns their texts. */
    static List<String> closeAlerts(String title) throws Exception {
        // Flushes first so that alerts queued by earlier FX work are already shown.
        AppHarness.flush();
        return AppHarness.fx(() -> {
            List<String> texts = new ArrayList<>();
            // Iterates over a copy because pressing OK closes the window and so changes the live
            // window list.
            for (Window w : new ArrayList<>(Window.getWindows())) {
                // A DialogPane root marks an alert window; its title is read from the Stage.
                if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane pane
                        && (title.isEmpty() || title.equals(((Stage) w).getTitle()))) {
                    texts.add(pane.getContentText());
                    ((Button) pane.lookupButton(ButtonType.OK)).fire();
                }
            }
            return texts;
        });
    }

    /**
     * setText alone commits nothing; the ActionEvent stands in for pressing Enter, on which these
     * fields commit and validate.
     */
    private static void enter(TextField field, String text) {
        field.setText(text);
        field.fireEvent(new ActionEvent());
    }

    @Test
    void processingValuesEnteredInTheTabReachTheDataModelAndChangeTheCrop(@TempDir Path dir) throws Exception {
        tabProcessingController tab = controller.getTabProcessingController();
        // Both crops start from one 500 x 400 region of a scan with a single stamp.
        Mat scan = Imgcodecs.imread(AppHarness.writeScan(dir, "one.png", true, 0).getAbsolutePath());
        Mat stamp = scan.submat(new Rect(0, 100, 500, 400));
        // the same stamp at the end of a wide strip
        Mat strip = new Mat(260, 1600, stamp.type(), new Scalar(10, 10, 10));
        stamp.submat(new Rect(50, 70, 400, 260)).copyTo(strip.submat(new Rect(1200, 0, 400, 260)));

        // One FX call, so each crop runs with exactly the values entered just before it.
        String[] crops = AppHarness.fx(() -> {
            String plain = new ProcessSingleFromSubimage().initialRotationCropSingleFromSubimage(stamp).size().toString();
            int before = updates.get();
            enter(tab.txtPad, "20");
            // How many DataUpdateEvents one committed padding value fired; the test expects 1.
            int afterPad = updates.get() - before;
            String padded = new ProcessSingleFromSubimage().initialRotationCropSingleFromSubimage(stamp).size().toString();
            // Padding goes back to 0 so the later sizes show only the effect of rotation.
            enter(tab.txtPad, "0");
            enter(tab.txtRotI, "30");
            String stripTurned30 = new ProcessSingleFromSubimage().initialRotationCropSingleFromSubimage(strip).size().toString();
            enter(tab.txtRotI, "60");
            String stripTurned60 = new ProcessSingleFromSubimage().initialRotationCropSingleFromSubimage(strip).size().toString();
            enter(tab.txtRotI, "90");
            String turned = new ProcessSingleFromSubimage().initialRotationCropSingleFromSubimage(stamp).size().toString();
            enter(tab.txtThreshold, "140");
            return new String[] {plain, padded, turned, String.valueOf(afterPad), dm.getDMpPad(), dm.getDMpRotI(),
                    dm.getDMpThreshold(), stripTurned30, stripTurned60};
        });

        // Size prints as width x height: the plain crop is 302 x 202.
        assertEquals("302x202", crops[0]);
        // Padding 20 on each side: 302 + 40 = 342 and 202 + 40 = 242.
        assertEquals("342x242", crops[1], "padding 20 adds 20 px on each side");
        assertEquals("202x302", crops[2], "an initial rotation of 90 turns the crop");
        // With the stamp at the strip's far end, a turn of 30 still yields the upright 302 x 202
        // and 60 the turned 202 x 302.
        assertEquals(List.of("302x202", "202x302"), List.of(crops[7], crops[8]), "the turn keeps a strip's stamp whole");
        assertEquals("1", crops[3], "one DataUpdateEvent per committed value");
        // The committed pad is 0, the rotation 90 and the threshold 140.
        assertEquals(List.of("0", "90", "140"), List.of(crops[4], crops[5], crops[6]));
    }

    @Test
    void wrongProcessingEntriesAreRefusedWithAnAlertAndTheOldValueComesBack() throws Exception {
        tabProcessingController tab = controller.getTabProcessingController();
        // Each row gives a field, the entry to refuse and the one alert text expected.
        Object[][] cases = {
                {tab.txtThreshold, "", "You must enter a value in the Threshold blank."},
                {tab.txtThreshold, "256", "Threshold must be a whole number between 0 and 255."},
                {tab.txtThreshold, "12.5", "Threshold must be a whole number between 0 and 255."},
                {tab.txtRotI, "-361", "Initial Rotation must be a number between -360 and 360."},
                {tab.txtRotF, "NaN", "Fine-Tuning Rotation must be a number between -360 and 360."},
                {tab.txtPad, "-1", "Padding must be a number of 0 or more."},
                {tab.txtPad, "abc", "Padding must be a number of 0 or more."},
        };
        for (Object[] c : cases) {
            TextField field = (TextField) c[0];
            String[] after = AppHarness.fx(() -> {
                // The old text is read in the same FX call as the entry, so nothing can change it
                // in between.
                String old = field.getText();
                int before = updates.get();
                enter(field, (String) c[1]);
                return new String[] {old, field.getText(), String.valueOf(updates.get() - before)};
            });
            assertEquals(after[0], after[1], "old value back after " + c[1]);
            assertEquals("0", after[2], "no update for " + c[1]);
            assertEquals(List.of((String) c[2]), closeAlerts("Invalid Input"));
        }
        // After all refusals the model keeps its built-in values: threshold 100, the rest 0.
        assertEquals(List.of("100", "0", "0", "0"),
                List.of(dm.getDMpThreshold(), dm.getDMpRotI(), dm.getDMpRotF(), dm.getDMpPad()));

        // The range ends are taken, the entry trimmed.
        AppHarness.fx(() -> {
            // Range ends are accepted, and " 7.5 " is trimmed to 7.5 in both the model and the
            // field.
            enter(tab.txtThreshold, "255");
            enter(tab.txtRotI, "-360");
            enter(tab.txtPad, " 7.5 ");
        });
        assertEquals(List.of(), closeAlerts(""));
        assertEquals(List.of("255", "-360", "7.5", "7.5"),
                List.of(dm.getDMpThreshold(), dm.getDMpRotI(), dm.getDMpPad(), tab.txtPad.getText()));

        // Leaving a field commits a changed value and checks it; leaving it unchanged does nothing.
        int before = updates.get();
        // Moving focus through txtRotF with nothing changed fires no update.
        AppHarness.fx(() -> tab.txtRotF.requestFocus());
        AppHarness.fx(() -> tab.txtPad.requestFocus());
        assertEquals(before, updates.get());
        AppHarness.fx(() -> tab.txtRotF.requestFocus());
        // A changed value is committed on focus loss: one update, and the model holds 12.
        AppHarness.fx(() -> {
            tab.txtRotF.setText("12");
            tab.txtPad.requestFocus();
        });
        assertEquals(before + 1, updates.get());
        assertEquals("12", dm.getDMpRotF());
        // An empty entry is refused on focus loss too: the alert shows, 7.5 comes back and no
        // update fires.
        AppHarness.fx(() -> {
            tab.txtPad.setText("");
            tab.txtRotF.requestFocus();
        });
        assertEquals(List.of("You must enter a value in the Padding blank."), closeAlerts("Invalid Input"));
        assertEquals("7.5", tab.txtPad.getText());
        assertEquals(before + 1, updates.get());
    }

    @Test
    void lettersInTheDetectionBoxesAreRefusedWithAnAlertAndTheBoxGetsItsValueBack() throws Exception {
        tabDetectionController tab = controller.getTabDetectionController();
        // The detection tab is shown so that its fields can take focus; the finally block returns
        // to the processing tab for later tests.
        AppHarness.fx(() -> controller.tabSwitcher("tabDetectionTab"));
        try {
            // "12.5" is refused like letters, since these boxes take whole numbers only.
            Object[][] cases = {{tab.txtThresholdDetection, "abc"}, {tab.txtMinBoxSize, "12.5"}, {tab.txtMaxBoxSize, "abc"}};
            for (Object[] c : cases) {
                TextField field = (TextField) c[0];
                String old = AppHarness.fx(() -> {
                    // Focus goes into the field before the entry, as a user's typing would.
                    field.requestFocus();
                    return field.getText();
                });
                AppHarness.fx(() -> enter(field, (String) c[1]));
                assertEquals(List.of("Please enter a valid integer."), closeAlerts("Invalid Input"));
                assertEquals(old, field.getText());
            }
            // leaving the threshold box with letters in it does the same
            String old = AppHarness.fx(() -> {
                tab.txtThresholdDetection.requestFocus();
                return tab.txtThresholdDetection.getText();
            });
            AppHarness.fx(() -> {
                tab.txtThresholdDetection.setText("abc");
                tab.txtMinBoxSize.requestFocus();
            });
            assertEquals(List.of("Please enter a valid integer."), closeAlerts("Invalid Input"));
            assertEquals(old, tab.txtThresholdDetection.getText());
        } finally {
            AppHarness.fx(() -> controller.tabSwitcher("tabProcessingTab"));
        }
    }

    @Test
    void outputTabChoicesReachTheDataModelAndShapeTheOutputName(@TempDir Path dir) throws Exception {
        tabOutputController tab = controller.getTabOutputController();
        // A name of A_scan7.png is already taken in the output folder, so the first name built
        // must avoid it.
        File source = AppHarness.writeScan(dir, "scan7.tif", true, 0);
        Path out = Files.createDirectory(dir.resolve("out"));
        Files.createFile(out.resolve("A_scan7.png"));

        String[] names = AppHarness.fx(() -> {
            // Output folder, prefix A, separator "_", core name and PNG give A_scan7.png as the
            // base name.
            tab.rbOutputFolder.setSelected(true);
            tab.txtOutputLoc.setText(out.toString());
            tab.txtPrefix.setText("A");
            tab.txtSep1.setText("_");
            tab.chkCoreName.setSelected(true);
            tab.cbFileFormat.setValue(".png");
            dm.setDMSelectedFile(source);
            dm.setDMbboxCount(1);
            // Before chkOverwrite is cleared the taken name is avoided with -2; after, A_scan7.png
            // is returned as it is.
            String taken = new ProcessSingleFromSubimage().renameOutputSingleFromSubimage(0, 0);
            tab.chkOverwrite.setSelected(false);
            String overwritten = new ProcessSingleFromSubimage().renameOutputSingleFromSubimage(0, 0);
            // Source folder, included prefix, "-" and suffix x, with the source's format: index 2
            // gives A3_scan7-x.tif next to the scan.
            tab.rbOutputSource.setSelected(true);
            tab.chkIncPrefix.setSelected(true);
            tab.txtSep2.setText("-");
            tab.txtSuffix.setText("x");
            tab.cbFileFormat.setValue("Same as Source");
            String inSource = new ProcessSingleFromSubimage().renameOutputSingleFromSubimage(2, 0);
            return new String[] {taken, overwritten, inSource};
        });

        assertEquals(out.resolve("A_scan7-2.png").toString(), names[0], "overwrite protection picks a free name");
        assertEquals(out.resolve("A_scan7.png").toString(), names[1]);
        assertEquals(dir.resolve("A3_scan7-x.tif").toString(), names[2]);
        // Each tab choice is mirrored in the model; output false goes with the source folder being
        // chosen.
        assertEquals(List.of(false, "A", "_", "-", "x", true, true, false, "Same as Source"),
                List.of(dm.getDMoOutput(), dm.getDMoPrefix(), dm.getDMoSep1(), dm.getDMoSep2(), dm.getDMoSuffix(),
                        dm.getDMoIncPrefix(), dm.getDMoCoreName(), dm.getDMoOverwrite(), dm.getDMoFileFormat()));
    }

    @Test
    void savedDefaultsComeBackIntoTabsAndTogglesAndResetBringsTheBuiltInOnes() throws Exception {
        tabProcessingController processing = controller.getTabProcessingController();
        tabDetectionController detection = controller.getTabDetectionController();
        tabOutputController output = controller.getTabOutputController();
        AppHarness.fx(() -> {
            enter(processing.txtThreshold, "140");
            // Setting the slider is followed by setDataModelValues so the model holds 250 before
            // the defaults are saved.
            detection.sliderBoxSizeMin.setValue(250);
            detection.setDataModelValues();
            output.txtPrefix.setText("ST");
            AppHarness.select("tglbDDMulti");
            AppHarness.select("tglbBGWhite");
            // Saves the current tab, model and toggle values as defaults; one "Defaults Saved"
            // alert follows.
            controller.btnDefaultsSave();
        });
        assertEquals(1, closeAlerts("Defaults Saved").size());
        // The stored values match what was entered, with toggles stored by their ids.
        assertEquals(List.of("140", "250", "ST", "tglbDDMulti", "tglbBGWhite"),
                List.of(prefs.lookupPrefString("THRESHOLD", ""), prefs.lookupPrefString("MULTIMINSIZE", ""),
                        prefs.lookupPrefString("PREFIX", ""), prefs.lookupPrefString("DDTOGGLE", ""),
                        prefs.lookupPrefString("BGTOGGLE", "")));

        // Change everything, then load the defaults as the start of the program does.
        AppHarness.fx(() -> {
            enter(processing.txtThreshold, "60");
            output.txtPrefix.setText("");
            AppHarness.select("tglbDDSingle");
            AppHarness.select("tglbBGBlack");
            // Loading the defaults as the program's start does overwrites the changes just made.
            new DefaultOps().loadMainDefaultValuesFromPreferencesInit();
        });
        // The slider shows the stored minimum as the double 250.0, its text box as 250.
        assertEquals(List.of("140", "250", "250.0", "ST", "tglbDDMulti", "tglbBGWhite"),
                List.of(processing.txtThreshold.getText(), detection.txtMinBoxSize.getText(),
                        String.valueOf(detection.sliderBoxSizeMin.getValue()), output.txtPrefix.getText(),
                        selected(controller.getTglgDD().getSelectedToggle()),
                        selected(controller.getTglgBG().getSelectedToggle())));
        assertEquals(List.of("140", "250", "ST", "tglbDDMulti", "tglbBGWhite"), List.of(dm.getDMpThreshold(),
                dm.getDMdMin(), dm.getDMoPrefix(), dm.getDMddTgl(), dm.getDMbgTgl()));

        // Reset removes the stored keys, so THRESHOLD reads back the lookup's fallback.
        AppHarness.fx(() -> controller.btnDefaultsReset());
        assertEquals(1, closeAlerts("Defaults Reset").size());
        assertEquals("unset", prefs.lookupPrefString("THRESHOLD", "unset"));
        AppHarness.fx(() -> new DefaultOps().loadMainDefaultValuesFromPreferencesInit());
        // After reset, loading gives the built-in values: threshold 100, minimum 100, empty prefix
        // and auto background.
        assertEquals(List.of("100", "100", "", "tglbBGAuto"), List.of(processing.txtThreshold.getText(),
                dm.getDMdMin(), dm.getDMoPrefix(), dm.getDMbgTgl()));
    }

    private static String selected(Object toggle) {
        // Toggles are compared by their fx:id.
        return ((ToggleButton) toggle).getId();
    }

    @Test
    void workspaceResetClearsFileImagesListsAndTheBoxCount(@TempDir Path dir) throws Exception {
        Label boxCount = (Label) controller.mainStage.getScene().lookup("#lblBoxCount");
        // Fills every piece of workspace state that reset must clear.
        AppHarness.fx(() -> {
            dm.setDMSelectedFile(dir.resolve("a.png").toFile());
            dm.setDMMatOriginal(new Mat());
            dm.setDMMatCropped(new Mat());
            dm.setDMbboxCount(2);
            dm.getDMbboxOrder().addAll(List.of(0, 1));
            dm.getDMomitPoint().add(new Point(1, 1));
            dm.getDMautodetectedRectangles().add(new javafx.scene.shape.Rectangle(1, 1));
            dm.getDMfinalSubimagesPath().add("x");
            dm.setDMrelativeFilepaths(List.of(Path.of("a.png")));
            // The box count label follows DataUpdateEventBBoxes, so it shows 2 only after this
            // event.
            EventBus.fireEvent(DataUpdateEventBBoxes.DATA_UPDATE_BBOXES, new DataUpdateEventBBoxes());
        });
        AppHarness.flush();
        assertEquals("2", boxCount.getText());

        // Reset must empty the file, images, lists and the count, and the label must read 0.
        AppHarness.fx(() -> controller.btnWorkspaceReset());
        AppHarness.flush();

        assertEquals("0", boxCount.getText());
        assertNull(dm.getDMSelectedFile());
        assertNull(dm.getDMMatOriginal());
        assertNull(dm.getDMMatCropped());
        assertNull(dm.getDMrelativeFilepaths());
        assertEquals(0, dm.getDMbboxCount());
        assertTrue(dm.getDMbboxOrder().isEmpty() && dm.getDMomitPoint().isEmpty()
                && dm.getDMautodetectedRectangles().isEmpty() && dm.getDMfinalSubimagesPath().isEmpty());
    }

    @Test
    void interfaceSettingsDialogStoresWhereTheFileDialogsOpen(@TempDir Path dir) throws Exception {
        AppHarness.fx(() -> controller.btnInterfaceSettings());
        // The dialog is found among open windows by its title.
        Stage stage = AppHarness.fx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && "Interface Settings".equals(s.getTitle())).findFirst().orElseThrow());
        @SuppressWarnings("unchecked")
        ChoiceBox<String> option = (ChoiceBox<String>) stage.getScene().lookup("#cbChooserOpt");
        TextField folder = (TextField) stage.getScene().lookup("#txtChooser");
        Button ok = (Button) stage.getScene().lookup("#btnOk");
        assertTrue(stage.isShowing());
        // Owned by the main window and window-modal, so the main window is blocked while it is
        // open.
        assertSame(controller.mainStage, stage.getOwner());
        assertEquals(Modality.WINDOW_MODAL, stage.getModality());
        // With nothing stored it opens on "Open to Last Folder", one of 3 options.
        assertEquals("Open to Last Folder", option.getValue());
        assertEquals(3, option.getItems().size());

        // The user default folder option without a folder is refused.
        AppHarness.fx(() -> {
            // Choosing the user default folder with the folder blank is refused: the alert shows,
            // the dialog stays open and no option is stored.
            option.setValue("Open to User Default Folder");
            ok.fire();
        });
        assertEquals(List.of("Choose a user default folder with Browse first."), closeAlerts("Invalid Input"));
        assertTrue(stage.isShowing());
        assertEquals("unset", prefs.lookupPrefString("CHOOSEROPT", "unset"));

        // With a folder given, OK stores both the option and the folder and closes the dialog.
        AppHarness.fx(() -> {
            folder.setText(dir.toString());
            ok.fire();
        });
        assertFalse(stage.isShowing());
        assertEquals("Open to User Default Folder", prefs.lookupPrefString("CHOOSEROPT", ""));
        assertEquals(dir.toString(), prefs.lookupPrefString("CHOOSER", ""));

        // Opened again it shows the stored values.
        AppHarness.fx(() -> controller.btnInterfaceSettings());
        assertEquals(List.of("Open to User Default Folder", dir.toString()), List.of(option.getValue(), folder.getText()));
        // Hidden so that the dialog does not stay open for later tests.
        AppHarness.fx(() -> stage.hide());
    }
}
