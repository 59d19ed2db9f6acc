/*
 * Exercises stamp extraction end to end: loading scans, writing stamps with names built from the
 * output settings, the Individual Stamps window and its per-stamp edits, and the completion
 * report. The static controller and data model come from ProcessingTest.start once for the class.
 * restore resets them after each test, so tests change output settings freely through outputTo.
 * nodes, withTooltip and button find controls by tooltip or label text, and report waits for
 * pending FX work before reading the summary label.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

class ExtractTest {

    @TempDir
    Path dir;

    static mainController c;
    static dataModel dm;

    /**
     * Reuses the app ProcessingTest starts, so every test here shares one controller and data
     * model.
     */
    @BeforeAll
    static void start() throws Exception {
        ProcessingTest.start();
        c = ProcessingTest.c;
        dm = ProcessingTest.dm;
    }

    @AfterEach
    void restore() throws Exception {
        new ProcessingTest().restore();
    }

    /** Output to out/, named "stamp_" + number, as PNG. */
    Path outputTo(String folder) {
        // The folder is only named here; callers create it, because names lists it.
        dm.setDMoOutput(true);
        dm.setDMoOutputLoc(dir.resolve(folder).toString());
        dm.setDMoPrefix("stamp");
        dm.setDMoSep1("_");
        dm.setDMoFileFormat(".png");
        return dir.resolve(folder);
    }

    /**
     * Sorting makes the result comparable with assertArrayEquals whatever order the file system
     * lists in. If the folder is missing, File.list gives null and the sort throws
     * NullPointerException.
     */
    static String[] names(Path folder) {
        String[] names = folder.toFile().list();
        Arrays.sort(names);
        return names;
    }

    /**
     * Flushing first lets queued FX updates from the extraction reach the label before its text is
     * read.
     */
    static String report() throws Exception {
        AppHarness.flush();
        return AppHarness.fx(() -> c.lblCompletionReport.getText());
    }

    /**
     * The scan is tagged with 200 dpi before loading, and each written PNG must carry 200 on both
     * axes. A second extraction into the same folder must not overwrite: each taken name gets -2
     * before its extension.
     */
    @Test
    void extractToFilesWritesOneUprightFilePerStampNamedByTheOutputTabWithTheSourceDpi() throws Exception {
        Path out = Files.createDirectories(outputTo("out"));
        ProcessingTest.load("tglbDDMulti", ProcessingTest.withDpi(AppHarness.writeScan(dir, "scan.png", true, 10, -15, 25), 200));

        AppHarness.fx(() -> c.getTabDetectionController().btnExtractToFileClicked(null));

        assertArrayEquals(new String[] {"stamp_1.png", "stamp_2.png", "stamp_3.png"}, names(out));
        for (String name : names(out)) {
            ProcessingTest.assertUprightStamp(Imgcodecs.imread(out.resolve(name).toString()), new double[] {200});
            assertArrayEquals(new Integer[] {200, 200}, ProcessingTest.dpiOf(out.resolve(name).toFile()));
        }
        assertEquals("1 file | 3 images extracted | 0 errors", report());

        // names already taken get a number
        AppHarness.fx(() -> c.getTabDetectionController().btnExtractToFileClicked(null));
        assertTrue(Arrays.asList(names(out)).containsAll(List.of("stamp_1-2.png", "stamp_2-2.png", "stamp_3-2.png")));
    }

    /**
     * Single mode is chosen before the scan is loaded through the auto button. The toolbar's
     * extract button, not the controller method, then writes all three stamps.
     */
    @Test
    void autoAfterSingleEnablesExtractAndEditIndividuallyAndExtractWritesEachStamp() throws Exception {
        Path out = Files.createDirectories(outputTo("out"));
        AppHarness.fx(() -> AppHarness.select("tglbDDSingle"));
        ProcessingTest.load("tglbDDAuto", AppHarness.writeScan(dir, "scan.png", true, 10, -15, 25));

        assertFalse(AppHarness.fx(() -> c.mainStage.getScene().lookup("#btnEditIndividually").isDisabled()));
        AppHarness.fx(() -> ((Button) c.mainStage.getScene().lookup("#btnExtractToFile")).fire());
        assertEquals(3, names(out).length);
    }

    /**
     * Drives the Individual Stamps window through an invalid threshold, per-stamp padding and fine
     * rotation, an excluded stamp, a new extension, a failing stamp, a failing write, and finally
     * Apply & Reprocess. Fields sharing a tooltip come back in scene-graph order, so indexes 0, 1
     * and 2 address the first, second and third stamp.
     */
    @Test
    void editIndividuallyReprocessesAStampRenamesAndExportsTheIncludedOnly() throws Exception {
        Path out = Files.createDirectories(outputTo("out"));
        ProcessingTest.load("tglbDDMulti", AppHarness.writeScan(dir, "scan.jpg", true, 10, -15, 25));
        AppHarness.fx(() -> c.getTabDetectionController().openSubimages(null));
        AppHarness.flush();
        Stage window = AppHarness.fx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && "Individual Stamps".equals(((Stage) w).getTitle())).findFirst().get());
        Parent root = window.getScene().getRoot();
        assertEquals(3, dm.getDMfinalSubimagesMat().size());
        try {
            // letters in a stamp's threshold are refused and the value comes back
            TextField threshold = withTooltip(root, "Adjust threshold (0-255).").get(0);
            String kept = AppHarness.fx(() -> {
                threshold.requestFocus();
                return threshold.getText();
            });
            AppHarness.fx(() -> {
                threshold.setText("abc");
                threshold.fireEvent(new ActionEvent());
            });
            assertEquals(List.of("Threshold must be between 0 and 255."), SettingsTest.closeAlerts("Invalid Input"));
            assertEquals(kept, threshold.getText());
            // All these edits run in one FX task, so each fireEvent is handled before the next
            // field changes. With the second stamp excluded and the third failing, stamp_1.bmp is
            // the only file expected.
            AppHarness.fx(() -> {
                // padding 20 on the first stamp
                TextField pad = withTooltip(root, "Set padding.").get(0);
                pad.setText("20");
                pad.fireEvent(new ActionEvent());
                ((ToggleButton) nodes(root).filter(n -> n instanceof ToggleButton && "Include".equals(((ToggleButton) n).getText()))
                        .toList().get(1)).fire();
                ((ChoiceBox<String>) nodes(root).filter(n -> n instanceof ChoiceBox).findFirst().get()).setValue(".bmp");
                button(root, "Apply Renaming").fire();
                // a fine rotation with a padding that leaves nothing to cut fails on the second stamp
                withTooltip(root, "Set final rotation adjustment.").get(1).setText("5");
                TextField failing = withTooltip(root, "Set padding.").get(1);
                failing.setText("-200");
                failing.fireEvent(new ActionEvent());
                // the third stamp's own fine rotation and padding, and a name no writer takes
                withTooltip(root, "Set padding.").get(2).setText("30");
                TextField rotation = withTooltip(root, "Set final rotation adjustment.").get(2);
                rotation.setText("30");
                rotation.fireEvent(new ActionEvent());
                withTooltip(root, "Complete filename, minus extension.").get(2).setText("custom");
                button(root, "Export to File(s)").fire();
            });
            assertTrue(dm.getDMfinalSubimagesMat().get(1) != null && dm.getDMunprocessedFiles().stream().anyMatch(s -> s.startsWith("(e05")),
                    "a failed stamp keeps its image, and later changes still apply");
            Mat padded = dm.getDMfinalSubimagesMat().get(0);
            assertEquals(340, Math.max(padded.cols(), padded.rows()), 6);
            Mat turned = dm.getDMfinalSubimagesMat().get(2);
            assertEquals(420, Math.max(turned.cols(), turned.rows()), 12);
            // Export runs on its own thread; join waits for it so the folder listing and the e10
            // entry are final before they are checked.
            c.getTabDetectionController().getBackgroundThreadExport().join();
            AppHarness.flush();
            assertArrayEquals(new String[] {"stamp_1.bmp"}, names(out));
            assertEquals(Imgcodecs.imread(out.resolve("stamp_1.bmp").toString()).size(), padded.size());
            assertTrue(dm.getDMunprocessedFiles().stream().anyMatch(s -> s.startsWith("(e10")), "the failed write is reported");
            assertTrue(AppHarness.fx(() -> nodes(root).anyMatch(n -> n instanceof Label
                    && "1 image extracted   |   0 errors".equals(((Label) n).getText()))));

            // Apply & Reprocess, once confirmed, fills the stamps' fields on the FX thread
            List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
            AppHarness.fx(() -> withTooltip(root, "Set padding.").forEach(
                    f -> f.textProperty().addListener((o, a, b) -> onFxThread.add(Platform.isFxApplicationThread()))));
            // Fired through runLater without waiting, so this thread can go on to close the
            // confirmation dialog the click opens.
            Platform.runLater(() -> button(root, "Apply & Reprocess").fire());
            SettingsTest.closeAlerts("");
            ProgressBar bar = (ProgressBar) nodes(root).filter(n -> n instanceof ProgressBar).findFirst().get();
            // Polls the progress bar every 25 ms for at most 400 rounds, about 10 seconds, until
            // it reaches 1.
            for (int i = 0; i < 400 && AppHarness.fx(bar::getProgress) < 1; i++) {
                Thread.sleep(25);
            }
            // One entry per stamp's padding field, each true, means every refill ran on the FX
            // thread.
            assertEquals(List.of(true, true, true), onFxThread);
        } finally {
            // Runs even when an assertion fails, so the next test does not start with the stamps
            // window open or the subimage flag set.
            AppHarness.fx(window::close);
            dm.setDMtoSubimage(false);
        }
    }

    /**
     * With clean extract on, the two blue boxes join the three detected stamps for five. The box
     * over empty background fails and is logged as subimage 4, while the good stamps are numbered
     * 1 to 4 without a gap. Output under the scan file, which is no folder, then makes every write
     * fail: four failed writes plus the failing stamp give five errors.
     */
    @Test
    void aStampThatFailsIsReportedAndTheOthersKeepConsecutiveNames() throws Exception {
        Path out = Files.createDirectories(outputTo("out"));
        File scan = AppHarness.writeScan(dir, "scan.png", true, 10, -15, 25);
        dm.setDMcleanExtract(true);
        dm.getDMblueRectangles().add(new Rectangle(1300, 50, 200, 150)); // empty background: fails
        dm.getDMblueRectangles().add(new Rectangle(50, 150, 400, 300)); // round the first stamp
        ProcessingTest.load("tglbDDMulti", scan);
        assertEquals(5, dm.getDMbboxCount());

        AppHarness.fx(() -> c.getTabDetectionController().btnExtractToFileClicked(null));

        assertArrayEquals(new String[] {"stamp_1.png", "stamp_2.png", "stamp_3.png", "stamp_4.png"}, names(out));
        assertEquals("1 file | 4 images extracted | 1 error", report());
        assertTrue(dm.getDMunprocessedFiles().stream().anyMatch(s -> s.endsWith(scan.getAbsolutePath() + " (subimage 4)")));

        // writes that fail count as errors too
        dm.setDMoOutputLoc(scan.getPath() + "/not-a-folder");
        dm.getDMunprocessedFiles().clear();
        AppHarness.fx(() -> c.getTabDetectionController().btnExtractToFileClicked(null));
        assertEquals("1 file | 0 images extracted | 5 errors", report());
    }

    /**
     * Given an extension, the name is just the parts joined. "Same as Source" takes the selected
     * file's extension instead, here .tif.
     */
    @Test
    void namingFromTheIndividualStampsWindowTakesTheChosenExtension() {
        dm.setDMSelectedFile(dir.resolve("scan.tif").toFile());
        dm.getDMfinalSubimagesMat().clear();
        assertEquals("a_b.png", c.getTabDetectionController().renameOutputSubimageForm("a", "b", "", "_", "", false, false, false, false, ".png", 0));
        assertEquals("a_b.tif", c.getTabDetectionController().renameOutputSubimageForm("a", "b", "", "_", "", false, false, false, false, "Same as Source", 0));
    }

    /**
     * With an empty prefix and separator, each single-mode output takes its scan's name, so the
     * two files come out as c.png and d.png.
     */
    @Test
    void aBatchInSingleModeSavesEachFilesOneStampStraightToItsOutputName() throws Exception {
        Path single = Files.createDirectories(outputTo("single"));
        dm.setDMoPrefix("");
        dm.setDMoSep1("");
        List<File> files = List.of(AppHarness.writeScan(dir, "c.png", true, 12), AppHarness.writeScan(dir, "d.png", false, -6));
        AppHarness.fx(() -> {
            AppHarness.select("tglbDDSingle");
            new FileChooserClass().loadFiles(files);
        });
        BatchTest.waitForLoop(c);
        assertArrayEquals(new String[] {"c.png", "d.png"}, names(single));
        ProcessingTest.assertUprightStamp(Imgcodecs.imread(single.resolve("d.png").toString()), new double[] {40});
        assertEquals("2 files | 2 images extracted | 0 errors", report());
    }

    /**
     * Depth-first, each parent before its children, so filtered lists keep the order in which
     * controls sit in the scene graph.
     */
    static Stream<Node> nodes(Node node) {
        return node instanceof Parent ? Stream.concat(Stream.of(node), ((Parent) node).getChildrenUnmodifiable().stream().flatMap(ExtractTest::nodes))
                : Stream.of(node);
    }

    /**
     * Fields without a tooltip are skipped. A text nothing matches gives an empty list, so a later
     * get(0) throws.
     */
    static List<TextField> withTooltip(Parent root, String tooltip) {
        return nodes(root).filter(n -> n instanceof TextField && ((TextField) n).getTooltip() != null
                && tooltip.equals(((TextField) n).getTooltip().getText())).map(n -> (TextField) n).toList();
    }

    // the toolbar's buttons are labelled by a Label laid over them in the same StackPane
    static Button button(Parent root, String label) {
        // Goes from the matching label up two parents and takes that node's first child as the
        // button. If no label matches, get throws NoSuchElementException; any other first child
        // fails the cast.
        return (Button) nodes(root).filter(n -> n instanceof Label && label.equals(((Label) n).getText())).findFirst().get()
                .getParent().getParent().getChildrenUnmodifiable().get(0);
    }
}
