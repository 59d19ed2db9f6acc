/*
 * JUnit tests that drive the running application through AppHarness and check drag-and-drop
 * loading and batch output. They cover a dropped folder run through the several-files loop, single
 * dropped images and folders, the bypass button, the target window and the error report window.
 * All tests share one application and one dataModel per JVM, so each sets the state it needs, and
 * several put settings back in finally blocks or through ProcessingTest.restore. waitForLoop
 * treats the progress bar becoming unbound as the end of the loop.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatchTest {

	/**
	 * A fresh temporary folder for each test, removed by JUnit afterwards.
	 */
	@TempDir
	Path dir;

	@Test
	void aDroppedFolderSavesEveryStampBelowItThroughTheSeveralFilesLoopKeepingTheSubfoldersAndReportsTheBadFile() throws Exception {
		mainController controller = AppHarness.start();
		dataModel dm = controller.getDataModel();
		Files.createDirectories(dir.resolve("scans/sub"));
		Path scans = dir.resolve("scans");
		AppHarness.writeScan(scans, "b.PNG", false, 8);
		AppHarness.writeScan(scans, "a.jpg", true, 5, 20);
		File bad = Files.writeString(scans.resolve("bad.jpg"), "not an image").toFile();
		File last = AppHarness.writeScan(scans.resolve("sub"), "c.TIF", true, -10);
		Files.writeString(scans.resolve("notes.txt"), "not an image");
		Path out = dir.resolve("out");
		// The output settings go straight into the dataModel, without the output tab's controls: a
		// chosen folder, the prefix "stamp" with "_" and PNG output.
		dm.setDMoOutput(true);
		dm.setDMoOutputLoc(out.toString());
		dm.setDMoPrefix("stamp");
		dm.setDMoSep1("_");
		dm.setDMoFileFormat(".png");
		dm.setDMdropLoopFinished(false);
		// Kept so the test can check that the loop puts the bypass back as it found it.
		boolean bypass = dm.getDMddBypass();
		ProcessingTest.start();
		// A file is shown before the drop so the test can see that the batch leaves the view
		// empty.
		ProcessingTest.load("tglbDDMulti", AppHarness.writeScan(dir, "shown.png", true, 0));

		try {
			// The bar's binding is read in the same FX call as the drop, before any later event on
			// that thread could unbind it.
			boolean barFollowsTheLoop = AppHarness.fx(() -> {
				AppHarness.select("tglbDDMulti");
				new DragDrop().loadDroppedFiles(List.of(scans.toFile()), false);
				return controller.progressBarMain.progressProperty().isBound();
			});
			assertTrue(barFollowsTheLoop);
			assertTrue(dm.getDMddBypass(), "bypass is on during the loop");
			// After the bar is unbound, flush lets the updates the loop queued with
			// Platform.runLater run before the assertions.
			waitForLoop(controller);
			AppHarness.flush();

			// The expected order puts b.PNG before bad.jpg, as a comparison character by character
			// does, since 'P' sorts before 'a'.
			assertEquals(List.of(Path.of("a.jpg"), Path.of("b.PNG"), Path.of("bad.jpg"), Path.of("sub", "c.TIF")), dm.getDMrelativeFilepaths());
			assertFalse(dm.getDMsingleFile());
			assertEquals(last, dm.getDMSelectedFile());
			assertEquals(3, dm.getDMfileCounter());
			// a.jpg has two stamps and gives numbered names, while each file with one stamp is
			// named after its source, with prefix and separator in front.
			assertArrayEquals(new String[] {"stamp_1.png", "stamp_2.png", "stamp_b.png", "sub"}, ExtractTest.names(out));
			assertArrayEquals(new String[] {"stamp_c.png"}, ExtractTest.names(out.resolve("sub")));
			// 4 files counts bad.jpg; the 4 images are 2 from a.jpg plus one each from b.PNG and
			// c.TIF; the 1 error is bad.jpg.
			assertEquals("4 files | 4 images extracted | 1 error", AppHarness.fx(() -> controller.lblCompletionReport.getText()));
			TextArea report = (TextArea) controller.getErrorReportController().getRoot().lookup("#txtErrorReport");
			assertTrue(AppHarness.fx(() -> report.getText()).endsWith(bad.getAbsolutePath()), "the report names the bad file");
			assertEquals(0.0, AppHarness.fx(() -> controller.progressBarMain.getProgress()));
			assertEquals(bypass, dm.getDMddBypass());

			// the batch's files are not shown, so a later change writes nothing again
			assertNull(AppHarness.fx(() -> controller.ivMainView.getImage()));
			// A new background would process the shown image again; with nothing shown, nothing is
			// written and the report stays the same.
			AppHarness.fx(() -> AppHarness.select("tglbBGWhite"));
			AppHarness.flush();
			assertEquals("4 files | 4 images extracted | 1 error", AppHarness.fx(() -> controller.lblCompletionReport.getText()));
			assertArrayEquals(new String[] {"stamp_c.png"}, ExtractTest.names(out.resolve("sub")));
		} finally {
			// Puts back the auto background, the hidden report window and the processing settings,
			// so later tests in the same JVM start from them.
			AppHarness.fx(() -> AppHarness.select("tglbBGAuto"));
			AppHarness.fx(() -> report(controller).hide());
			new ProcessingTest().restore();
		}
	}

	@Test
	void oneDroppedImageLoadsAsOneChosenFileAndFilesThatAreNotImagesAreLeftOut() throws Exception {
		mainController controller = AppHarness.start();
		dataModel dm = controller.getDataModel();
		File scan = AppHarness.writeScan(dir, "one.jpeg", true, 0);
		File notes = Files.writeString(dir.resolve("notes.txt"), "not an image").toFile();
		// A stale subfolder path, so the test can see that a drop of loose files clears it.
		dm.setDMrelativeFilepaths(List.of(Path.of("left", "from.jpg")));

		AppHarness.fx(() -> new DragDrop().loadDroppedFiles(List.of(scan, notes), false));
		assertTrue(dm.getDMsingleFile());
		assertTrue(dm.getDMdropLoopFinished());
		assertEquals(0, dm.getDMfileCounter());
		assertEquals(1, dm.getDMcompletionCounts().get(0));
		assertEquals(scan, dm.getDMSelectedFile());
		assertNull(dm.getDMrelativeFilepaths(), "dropped files have no path below a folder");

		// A drop that holds no image keeps the previous selection.
		AppHarness.fx(() -> new DragDrop().loadDroppedFiles(List.of(notes), false));
		assertEquals(scan, dm.getDMSelectedFile(), "a drop without images loads nothing");

		// a folder holding one image loads it as one file and keeps its subfolder
		Path folder = Files.createDirectories(dir.resolve("folder/inner"));
		File inner = AppHarness.writeScan(folder, "x.bmp", true, 0);
		// A folder whose only image sits in a subfolder still loads as one file and keeps the path
		// below the dropped folder.
		AppHarness.fx(() -> new DragDrop().loadDroppedFiles(List.of(dir.resolve("folder").toFile()), false));
		assertTrue(dm.getDMsingleFile());
		assertEquals(inner, dm.getDMSelectedFile());
		assertEquals(List.of(Path.of("inner", "x.bmp")), dm.getDMrelativeFilepaths());
	}

	@Test
	void withBypassOnTheViewIsClearedAndADroppedFileGoesStraightToTheOutput() throws Exception {
		mainController controller = AppHarness.start();
		ProcessingTest.start();
		File shown = AppHarness.writeScan(dir, "shown.png", true, 0, 10);
		ProcessingTest.load("tglbDDMulti", shown);
		assertNotNull(controller.ivMainView.getImage());
		ButtonBase bypass = (ButtonBase) controller.mainStage.getScene().lookup("#tglBypass");

		// Turning bypass on clears the view and the dataModel's bounding-box order.
		AppHarness.fx(bypass::fire);
		assertNull(controller.ivMainView.getImage());
		assertTrue(controller.getDataModel().getDMbboxOrder().isEmpty());
		File dropped = AppHarness.writeScan(Files.createDirectories(dir.resolve("in")), "dropped.png", true, 5, -5, 15);
		AppHarness.fx(() -> new DragDrop().loadDroppedFiles(List.of(dropped), false));
		// The second fire turns bypass off again before the completion report is checked.
		AppHarness.fx(bypass::fire);
		AppHarness.flush();
		assertEquals("1 file | 3 images extracted | 0 errors", AppHarness.fx(() -> controller.lblCompletionReport.getText()));

		assertNull(controller.ivMainView.getImage(), "nothing is shown");
		// With bypass on, the three stamps are written at once beside the dropped file, numbered
		// because there are several.
		assertArrayEquals(new String[] {"1.png", "2.png", "3.png", "dropped.png"}, ExtractTest.names(dir.resolve("in")));
		new ProcessingTest().restore();
	}

	@Test
	void theTargetWindowTakesDropsWithViaTargetSetAndClosingItRestoresTheBypass() throws Exception {
		mainController controller = AppHarness.start();
		dataModel dm = controller.getDataModel();
		File scan = AppHarness.writeScan(dir, "t.png", true, 0);
		boolean bypass = dm.getDMddBypass();
		Parent dropZone = controller.getDDTargetController().getRoot();

		Stage target = AppHarness.fx(() -> {
			((Button) controller.mainStage.getScene().lookup("#btnTarget")).fire();
			return (Stage) dropZone.getScene().getWindow();
		});
		assertTrue(target.isShowing());
		// Opening the target window switches bypass on by itself.
		assertTrue(dm.getDMddBypass(), "files dropped on the target go straight to the output");
		assertNotNull(dropZone.getOnDragDropped());

		// The true argument marks the drop as made on the target window.
		AppHarness.fx(() -> new DragDrop().loadDroppedFiles(List.of(scan), true));
		assertTrue(dm.getDMviaTarget());
		assertEquals(scan, dm.getDMSelectedFile());

		AppHarness.fx(() -> {
			// hide alone does not fire WINDOW_CLOSE_REQUEST, so the event is fired by hand to
			// reach the handler that restores the bypass.
			target.fireEvent(new WindowEvent(target, WindowEvent.WINDOW_CLOSE_REQUEST));
			target.hide();
		});
		assertEquals(bypass, dm.getDMddBypass());

		// a drop on the main view is not via the target
		AppHarness.fx(() -> new DragDrop().loadDroppedFiles(List.of(scan), false));
		assertFalse(dm.getDMviaTarget());
	}

	@Test
	void theErrorReportListsTheUnprocessedFilesAndClosingItClearsTheLists() throws Exception {
		mainController controller = AppHarness.start();
		dataModel dm = controller.getDataModel();
		File bad = Files.writeString(dir.resolve("bad.jpg"), "not an image").toFile();
		dm.setDMSelectedFile(bad);
		// Logs the selected file as unprocessed with this message and adds subimage 1 to the error
		// list, without loading anything.
		controller.addErrorToLog("(e02: Unable to load image) \u2013 ", 0);
		dm.getDMsubimagesWithErrorsList().add(1);
		Parent root = controller.getErrorReportController().getRoot();
		TextArea report = (TextArea) root.lookup("#txtErrorReport");

		AppHarness.fx(() -> {
			controller.errorReportTriggered(null);
			controller.getErrorReportController().updateErrorReport(String.join("\n", dm.getDMunprocessedFiles()));
		});
		AppHarness.flush();
		Stage stage = (Stage) root.getScene().getWindow();
		assertTrue(stage.isShowing());
		// Each entry is the message followed by the selected file's absolute path.
		assertEquals("(e02: Unable to load image) \u2013 " + bad.getAbsolutePath(), AppHarness.fx(() -> report.getText()));

		// Hiding the report window empties both error lists and the report's text.
		AppHarness.fx(stage::hide);
		assertTrue(dm.getDMunprocessedFiles().isEmpty());
		assertTrue(dm.getDMsubimagesWithErrorsList().isEmpty());
		assertEquals("", AppHarness.fx(() -> report.getText()), "the closed report lists nothing");
	}

	@Test
	void windowErrorReportListsTheFailureAlreadyLogged() throws Exception {
		mainController controller = AppHarness.start();
		File bad = Files.writeString(dir.resolve("lone-broken.jpg"), "not an image").toFile();
		ProcessingTest.start();
		// Restores the processing settings before loading, so earlier tests do not change how the
		// broken file fails.
		new ProcessingTest().restore();
		ProcessingTest.load("tglbDDMulti", bad);
		// The second menu's first item, which opens the error report.
		MenuItem errorReport = ((MenuBar) controller.mainStage.getScene().lookup(".menu-bar")).getMenus().get(1).getItems().get(0);

		AppHarness.fx(errorReport::fire);
		AppHarness.flush();
		TextArea report = (TextArea) controller.getErrorReportController().getRoot().lookup("#txtErrorReport");
		assertEquals("(e02: Unable to load image) \u2013 " + bad.getAbsolutePath(), AppHarness.fx(() -> report.getText()));
		AppHarness.fx(() -> report(controller).hide());
		new ProcessingTest().restore();
	}

	private static Stage report(mainController controller) {
		return (Stage) controller.getErrorReportController().getRoot().getScene().getWindow();
	}

	/**
	 * Polls on the FX thread every 100 ms and fails after 60 seconds if the progress bar is still
	 * bound.
	 */
	static void waitForLoop(mainController controller) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		while (AppHarness.fx(() -> controller.progressBarMain.progressProperty().isBound())) {
			assertTrue(System.currentTimeMillis() < end, "the loop did not finish");
			Thread.sleep(100);
		}
	}
}
