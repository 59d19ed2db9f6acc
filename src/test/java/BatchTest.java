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
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatchTest {

	@TempDir
	Path dir;

	@Test
	void aDroppedFolderLoadsEveryImageBelowItThroughTheSeveralFilesLoopAndKeepsTheSubfolders() throws Exception {
		mainController controller = AppHarness.start();
		dataModel dm = controller.getDataModel();
		Files.createDirectories(dir.resolve("sub"));
		AppHarness.writeScan(dir, "b.PNG", true, 0);
		AppHarness.writeScan(dir, "a.jpg", true, 0);
		File last = AppHarness.writeScan(dir.resolve("sub"), "c.TIF", true, 0);
		Files.writeString(dir.resolve("notes.txt"), "not an image");
		dm.setDMdropLoopFinished(false);
		boolean bypass = dm.getDMddBypass();

		boolean barFollowsTheLoop = AppHarness.fx(() -> {
			new DragDrop().loadDroppedFiles(List.of(dir.toFile()), false);
			return controller.progressBarMain.progressProperty().isBound();
		});
		assertTrue(barFollowsTheLoop);
		assertTrue(dm.getDMddBypass(), "bypass is on during the loop");
		waitForLoop(controller);

		assertEquals(List.of(Path.of("a.jpg"), Path.of("b.PNG"), Path.of("sub", "c.TIF")), dm.getDMrelativeFilepaths());
		assertFalse(dm.getDMsingleFile());
		assertTrue(dm.getDMdropLoopFinished());
		assertEquals(last, dm.getDMSelectedFile());
		assertEquals(2, dm.getDMfileCounter());
		assertEquals(3, dm.getDMcompletionCounts().get(0));
		assertEquals(0.0, AppHarness.fx(() -> controller.progressBarMain.getProgress()));
		assertEquals(bypass, dm.getDMddBypass());
	}

	@Test
	void oneDroppedImageLoadsAsOneChosenFileAndFilesThatAreNotImagesAreLeftOut() throws Exception {
		mainController controller = AppHarness.start();
		dataModel dm = controller.getDataModel();
		File scan = AppHarness.writeScan(dir, "one.jpeg", true, 0);
		File notes = Files.writeString(dir.resolve("notes.txt"), "not an image").toFile();
		dm.setDMrelativeFilepaths(List.of(Path.of("left", "from.jpg")));

		AppHarness.fx(() -> new DragDrop().loadDroppedFiles(List.of(scan, notes), false));
		assertTrue(dm.getDMsingleFile());
		assertTrue(dm.getDMdropLoopFinished());
		assertEquals(0, dm.getDMfileCounter());
		assertEquals(1, dm.getDMcompletionCounts().get(0));
		assertEquals(scan, dm.getDMSelectedFile());
		assertNull(dm.getDMrelativeFilepaths(), "dropped files have no path below a folder");

		AppHarness.fx(() -> new DragDrop().loadDroppedFiles(List.of(notes), false));
		assertEquals(scan, dm.getDMSelectedFile(), "a drop without images loads nothing");

		// a folder holding one image loads it as one file and keeps its subfolder
		Path folder = Files.createDirectories(dir.resolve("folder/inner"));
		File inner = AppHarness.writeScan(folder, "x.bmp", true, 0);
		AppHarness.fx(() -> new DragDrop().loadDroppedFiles(List.of(dir.resolve("folder").toFile()), false));
		assertTrue(dm.getDMsingleFile());
		assertEquals(inner, dm.getDMSelectedFile());
		assertEquals(List.of(Path.of("inner", "x.bmp")), dm.getDMrelativeFilepaths());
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
		assertTrue(dm.getDMddBypass(), "files dropped on the target go straight to the output");
		assertNotNull(dropZone.getOnDragDropped());

		AppHarness.fx(() -> new DragDrop().loadDroppedFiles(List.of(scan), true));
		assertTrue(dm.getDMviaTarget());
		assertEquals(scan, dm.getDMSelectedFile());

		AppHarness.fx(() -> {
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
		assertEquals("(e02: Unable to load image) \u2013 " + bad.getAbsolutePath(), AppHarness.fx(() -> report.getText()));

		AppHarness.fx(stage::hide);
		assertTrue(dm.getDMunprocessedFiles().isEmpty());
		assertTrue(dm.getDMsubimagesWithErrorsList().isEmpty());
		assertEquals("", AppHarness.fx(() -> report.getText()), "the closed report lists nothing");
	}

	private static void waitForLoop(mainController controller) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		while (AppHarness.fx(() -> controller.progressBarMain.progressProperty().isBound())) {
			assertTrue(System.currentTimeMillis() < end, "the loop did not finish");
			Thread.sleep(100);
		}
	}
}
