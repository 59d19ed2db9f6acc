/*
 * Drives the running window through AppHarness to check how a scan is loaded, boxed and cropped in
 * the single, multi and auto modes, how a single stamp is saved, and how the detection settings
 * choose and order boxes. The controller and dataModel are fetched once and shared by every test,
 * so each test changes live state and restore() puts back the first mode toggle, the preferences
 * and the dataModel flags and lists afterwards. load() sets the dataModel and calls loadImage
 * inside one FX-thread call, then flushes so that queued work is done before anything is asserted.
 * Scans are written into a per-test temporary folder, and withDpi re-encodes one as TIFF so that a
 * known DPI can be read back after saving.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;

class ProcessingTest {

    /**
     * JUnit gives each test method its own folder, so files written by one test are not seen by
     * the next.
     */
    @TempDir
    Path dir;

    /**
     * Static because the window is started once for the whole class; every test reads and changes
     * the same controller and model.
     */
    static mainController c;
    static dataModel dm;
    /**
     * The mode toggle selected at start, kept so that restore() can select it again whatever a
     * test switched to.
     */
    static Toggle initialMode;

    @BeforeAll
    static void start() throws Exception {
        // The window starts once here, not per test, so any state a test leaves behind is undone
        // in restore() rather than by a restart.
        c = AppHarness.start();
        dm = c.getDataModel();
        // Read through AppHarness.fx because toggles belong to the scene graph, which is touched
        // only on the FX thread.
        initialMode = AppHarness.fx(() -> c.tglgDD.getSelectedToggle());
    }

    @AfterEach
    void restore() throws Exception {
        // an empty view keeps the toggle from reloading this test's (deleted) file
        AppHarness.fx(() -> new MainImageView().updateImageView(null, null, null));
        // Runs after the view is emptied, so selecting the mode again has no file left to reload.
        AppHarness.fx(() -> c.tglgDD.selectToggle(initialMode));
        // an error report left open would keep its list
        AppHarness.fx(() -> List.copyOf(Window.getWindows()).stream()
                .filter(w -> w.getScene().getRoot() == c.getErrorReportController().getRoot()).forEach(Window::hide));
        // Stored preferences go back to their initial values, so a setting changed by one test
        // does not reach the next.
        new PreferencesInit().setInitialPrefs();
        // Flags and lists that tests or load() change are reset one by one to what a fresh start
        // has.
        dm.setDMddBypass(false);
        dm.setDMsingleFile(true);
        dm.setDMcleanExtract(false);
        dm.getDMblueRectangles().clear();
        dm.getDMomitPoint().clear();
        dm.getDMunprocessedFiles().clear();
    }

    /** Selects the mode toggle, then loads the file as FileChooserClass does for a single file. */
    static void load(String mode, File file) throws Exception {
        // All steps run in one FX-thread call, so loadImage sees the file, the single-file flag
        // and the cleared crop and omit points together.
        AppHarness.fx(() -> {
            AppHarness.select(mode);
            dm.setDMSelectedFile(file);
            dm.setDMsingleFile(true);
            // Clearing the earlier crop and omit points keeps a previous load from carrying into
            // this one.
            dm.setDMMatCropped(null);
            dm.setDMdropLoopFinished(true);
            dm.getDMomitPoint().clear();
            new ImageLoad().loadImage();
        });
        // Waits for work that the load queued on the FX thread, so the asserts see its results.
        AppHarness.flush();
    }

    /** A TIFF copy of the scan that carries the DPI. */
    static File withDpi(File scan, int dpi) {
        // Swaps only the trailing extension: ".../one.png" becomes ".../one.tif".
        File tif = new File(scan.getPath().replaceAll("\\.\\w+$", ".tif"));
        // Resolution unit 2 is inches in the TIFF standard, so the X and Y resolution tags read as
        // dots per inch.
        Imgcodecs.imwrite(tif.getPath(), Imgcodecs.imread(scan.getPath()), new MatOfInt(Imgcodecs.IMWRITE_TIFF_RESUNIT, 2,
                Imgcodecs.IMWRITE_TIFF_XDPI, dpi, Imgcodecs.IMWRITE_TIFF_YDPI, dpi));
        return tif;
    }

    static javafx.scene.Node saveButton() {
        return c.mainStage.getScene().lookup("#btnSave");
    }

    /**
     * readDpiFromImage reads the dataModel's selected file, so the file to check is swapped in and
     * the old selection restored afterwards; a file without DPI comes back as {0, 0}.
     */
    static Integer[] dpiOf(File file) {
        File selected = dm.getDMSelectedFile();
        dm.setDMSelectedFile(file);
        Integer[] dpi = new metadataRead().readDpiFromImage();
        dm.setDMSelectedFile(selected);
        return dpi;
    }

    /** A 300x200 stamp, cropped upright and tight: its size and its corners are the stamp's. */
    static void assertUprightStamp(Mat stamp, double[] stampColour) {
        // Max and min let either orientation pass, within 6 px.
        assertEquals(300, Math.max(stamp.cols(), stamp.rows()), 6);
        assertEquals(200, Math.min(stamp.cols(), stamp.rows()), 6);
        // Pixels 4 px in from two opposite corners must have the stamp's colour within 25; a
        // tilted or loose crop would show background there.
        assertEquals(stampColour[0], stamp.get(4, 4)[0], 25);
        assertEquals(stampColour[0], stamp.get(stamp.rows() - 5, stamp.cols() - 5)[0], 25);
    }

    @Test
    void singleModeShowsOneUprightStampAndSaveWritesEachFormatWithTheSourceDpi() throws Exception {
        // The source carries 300 DPI, which every saved format must keep.
        File scan = withDpi(AppHarness.writeScan(dir, "one.png", false, 12), 300);
        load("tglbDDSingle", scan);

        Mat stamp = dm.getDMMatFinal();
        assertUprightStamp(stamp, new double[] {40});
        assertEquals("ProcessSingleStamp", dm.getDMprocessingPath());
        // The main view shows the final Mat itself: its image is as wide as the stamp.
        assertEquals(stamp.cols(), AppHarness.fx(() -> c.ivMainView.getImage().getWidth()), 0);
        assertFalse(AppHarness.fx(() -> saveButton().isDisabled()));

        // Each format is written from the same shown stamp and must read back at the same size and
        // with 300 x 300 DPI.
        for (String ext : List.of("jpg", "png", "tif", "bmp")) {
            File saved = dir.resolve("saved." + ext).toFile();
            new ProcessSingleStamp().saveImageSingleStamp(saved.getPath());
            assertEquals(stamp.size(), Imgcodecs.imread(saved.getPath()).size(), ext);
            assertArrayEquals(new Integer[] {300, 300}, dpiOf(saved), ext);
        }
        // a source without DPI gives files without it
        load("tglbDDSingle", AppHarness.writeScan(dir, "plain.png", true, -8));
        File saved = dir.resolve("plain-saved.png").toFile();
        new ProcessSingleStamp().saveImageSingleStamp(saved.getPath());
        assertArrayEquals(new Integer[] {0, 0}, dpiOf(saved));
    }

    @Test
    void multiModeBoxesEachStampWithoutFiringDataUpdateAndAToggleReprocesses() throws Exception {
        // The first load opens the file in multi mode; the listener is added only afterwards so
        // that the second load at 132 is the one counted.
        load("tglbDDMulti", AppHarness.writeScan(dir, "three.jpg", true, 10, -15, 25));
        AtomicInteger dataUpdates = new AtomicInteger();
        EventBus.addListener(DataUpdateEvent.DATA_UPDATE, e -> dataUpdates.incrementAndGet());
        AppHarness.fx(() -> new ImageLoad().loadImage());
        AppHarness.flush();

        // A multi-mode load boxes the stamps without a single DataUpdateEvent.
        assertEquals(0, dataUpdates.get());
        assertEquals(3, dm.getDMbboxCount());
        assertEquals(3, dm.getDMautodetectedRectangles().size());
        assertEquals("3", AppHarness.fx(() -> ((Label) c.mainStage.getScene().lookup("#lblBoxCount")).getText()));
        // The box view holds a 1600-px-wide image rather than a crop, and saving stays disabled in
        // this mode.
        assertEquals(1600, AppHarness.fx(() -> c.ivMainViewRect.getImage().getWidth()), 0);
        assertTrue(AppHarness.fx(() -> saveButton().isDisabled()));

        // one change reloads the shown file once, however many loads came before
        AtomicInteger detections = new AtomicInteger();
        EventBus.addListener(DataUpdateEventBBoxes.DATA_UPDATE_BBOXES, e -> detections.incrementAndGet());
        AppHarness.fx(() -> AppHarness.select("tglbBGBlack"));
        // Exactly one detection for the background change, though the file was loaded twice
        // before.
        assertEquals(1, detections.get());
        // Put back so that the mode change below runs with the auto background.
        AppHarness.fx(() -> AppHarness.select("tglbBGAuto"));

        // a change of mode reloads the shown file in the new mode
        AppHarness.fx(() -> AppHarness.select("tglbDDSingle"));
        AppHarness.flush();
        assertEquals("ProcessSingleStamp", dm.getDMprocessingPath());
        // Leaving multi mode empties the box view.
        assertNull(AppHarness.fx(() -> c.ivMainViewRect.getImage()));
    }

    @Test
    void autoModeShowsASingleFoundStampStraightened() throws Exception {
        load("tglbDDAuto", AppHarness.writeScan(dir, "auto.png", true, 20));

        // Auto mode with one stamp takes the single-stamp path and straightens it like single
        // mode.
        assertEquals("ProcessSingleFromAuto", dm.getDMprocessingPath());
        assertUprightStamp(dm.getDMMatFinal(), new double[] {200});
        assertFalse(AppHarness.fx(() -> saveButton().isDisabled()));
    }

    @Test
    void detectionKeepsBoxesBySizeGrowsThemByToleranceLeavesOutOmittedAndReadsInRows() throws Exception {
        // Per the comments below, this scan has four stamps: two upright ones (300 x 200) and two
        // tilted ones whose boxes are over 320 high.
        Mat scan = Imgcodecs.imread(AppHarness.writeScan(dir, "rules.png", false, 0, 30, 0, 30).getPath());
        ProcessAutodetectSingleFile detection = new ProcessAutodetectSingleFile();

        // Tolerance is kept as a string; 1.0 keeps boxes at the stamp's size.
        dm.setDMdTol("1.0");
        detection.detectStamps(scan);
        // The first box in reading order is the upright top-left stamp, 300 x 200 within 3 px.
        Rect upright = dm.getDMbboxDimensionsArrayG().get(dm.getDMbboxOrder().get(0));
        assertEquals(300, upright.width, 3);
        assertEquals(200, upright.height, 3);
        // reading order: the top row (y 300) left to right, then the bottom row (y 650)
        double[][] centres = {{250, 300}, {1050, 300}, {650, 650}, {1450, 650}};
        for (int i = 0; i < 4; i++) {
            Rect box = dm.getDMbboxDimensionsArrayG().get(dm.getDMbboxOrder().get(i));
            assertTrue(box.contains(new Point(centres[i][0], centres[i][1])), "box " + i);
        }

        // A tolerance of 1.5 scales the box: 300 x 1.5 = 450 wide, 200 x 1.5 = 300 high.
        dm.setDMdTol("1.5");
        detection.detectStamps(scan);
        upright = dm.getDMbboxDimensionsArrayG().get(dm.getDMbboxOrder().get(0));
        assertEquals(450, upright.width, 3);
        assertEquals(300, upright.height, 3);

        // A minimum of 210 drops the two upright stamps, leaving 2 of 4.
        dm.setDMdMin("210.0"); // the upright stamps' short side is 200
        detection.detectStamps(scan);
        assertEquals(2, dm.getDMbboxCount());
        dm.setDMdMin("100.0");
        // A maximum of 310 drops the two tilted ones instead, again leaving 2.
        dm.setDMdMax("310.0"); // the tilted stamps' boxes are over 320 high
        detection.detectStamps(scan);
        assertEquals(2, dm.getDMbboxCount());
        dm.setDMdMax("2000.0");

        // A point inside the first stamp removes its box, leaving 3, and no remaining rectangle
        // covers that point.
        dm.getDMomitPoint().add(new Point(250, 300));
        detection.detectStamps(scan);
        assertEquals(3, dm.getDMbboxCount());
        assertTrue(dm.getDMautodetectedRectangles().stream().noneMatch(r -> r.contains(250, 300)));
        dm.getDMomitPoint().clear();

        // a light background taken for a dark one makes the whole sheet one stamp
        dm.setDMbgTgl("tglbBGBlack");
        detection.detectStamps(scan);
        assertEquals(1, dm.getDMbboxCount());
        dm.setDMbgTgl("tglbBGAuto");
        // On the scan written as dark.png, auto background finds both stamps.
        detection.detectStamps(Imgcodecs.imread(AppHarness.writeScan(dir, "dark.png", true, 0, 30).getPath()));
        assertEquals(2, dm.getDMbboxCount());
    }

    @Test
    void aFileThatCannotBeReadEndsInTheErrorLog() throws Exception {
        File bad = dir.resolve("bad.png").toFile();
        // Text under a .png name, so the image read fails.
        Files.writeString(bad.toPath(), "not an image");
        for (String mode : List.of("tglbDDSingle", "tglbDDMulti")) {
            // Cleared per mode, so the second mode cannot pass on the first mode's entry.
            dm.getDMunprocessedFiles().clear();
            load(mode, bad);
            // The entry only has to end with the absolute path; text may come before it.
            assertTrue(dm.getDMunprocessedFiles().stream().anyMatch(s -> s.endsWith(bad.getAbsolutePath())), mode);
        }
    }
}
