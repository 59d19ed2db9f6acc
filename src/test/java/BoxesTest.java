/*
 * Drives the crop and manual-box tools with synthetic mouse drags and checks what lands in the
 * data model and on the cropping pane. Before each test, showAScan sets up a 1600x1000 scan. Tests
 * then divide image pixels by s so a drag hits a chosen image pixel, and multiply back with
 * rounding to predict the result. drag and mouse turn pane coordinates into scene and screen
 * points and fire the events at the rectangle overlay on the FX thread. Tests that call
 * ProcessingTest.start end with its restore.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ButtonBase;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Rectangle;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

class BoxesTest {

	@TempDir
	Path dir;

	private mainController controller;
	private dataModel dm;
	private Mat original;
	// image pixels per view pixel of the shown 1600x1000 scan
	private double s;

	/**
	 * Clears the crop, omit points and blue boxes, and puts a blank 1600x1000 image in the view so
	 * the view's extent matches the scan's pixel grid; original stays the reference for pixel
	 * comparisons.
	 */
	@BeforeEach
	void showAScan() throws Exception {
		controller = AppHarness.start();
		dm = controller.getDataModel();
		File scan = AppHarness.writeScan(dir, "scan.png", true, 0, 15, 30, 45);
		original = Imgcodecs.imread(scan.getAbsolutePath());
		AppHarness.fx(() -> {
			dm.setDMSelectedFile(scan);
			dm.setDMMatOriginal(original);
			dm.setDMMatCropped(null);
			dm.getDMomitPoint().clear();
			dm.getDMomitPointBlue().clear();
			dm.getDMblueRectangles().clear();
			controller.ivMainView.setImage(new WritableImage(1600, 1000));
		});
		// s is read back from the laid-out view: a view 800 wide gives s = 2, so image pixel 400
		// is view x 200.
		s = 1600 / AppHarness.fx(() -> controller.ivMainView.getBoundsInParent().getWidth());
	}

	/**
	 * Crop cuts the original at the rounded image-pixel corners of the drag, so the expected Rect
	 * repeats the same round trip through s. A norm of 0 proves the pixels are the dragged region,
	 * not just a region of the same size. The last drag checks that crop mode ended, because
	 * cropped must still be the same Mat instance.
	 */
	@Test
	void aRectangleDraggedInCropModeCutsTheImageToItAndTurnsCropOff() throws Exception {
		AppHarness.fx(() -> button("#tglbCrop").fire());
		drag(400 / s, 200 / s, 1200 / s, 800 / s);

		Mat cropped = dm.getDMMatCropped();
		Rect expected = new Rect(new Point(Math.round(400 / s * s), Math.round(200 / s * s)),
				new Point(Math.round(1200 / s * s), Math.round(800 / s * s)));
		assertEquals(expected.size(), cropped.size());
		assertEquals(0, Core.norm(cropped, original.submat(expected)), "the crop holds the dragged region");
		assertTrue(dm.getDMcomingFromCrop());
		assertFalse(controller.tglbCrop.isSelected());
		assertTrue(rectangles().isEmpty(), "the crop rectangle is removed");

		drag(0, 0, 100, 100);
		assertSame(cropped, dm.getDMMatCropped(), "crop mode has ended");
	}

	/**
	 * The omit point and the 400x200 blue box straddle the crop's top-left corner; the 50x50 box
	 * at (10,10) lies wholly outside it.
	 */
	@Test
	void aCropIsKeptOnTheImageMovesTheOmitPointsAndBlueBoxesAndIgnoresAClick() throws Exception {
		dm.getDMomitPoint().add(new Point(900, 700));
		dm.getDMblueRectangles().add(new Rectangle(500, 350, 400, 200));
		dm.getDMblueRectangles().add(new Rectangle(10, 10, 50, 50));
		AppHarness.fx(() -> button("#tglbCrop").fire());

		drag(300, 300, 300, 300);
		assertNull(dm.getDMMatCropped(), "a click cuts nothing");
		assertTrue(controller.tglbCrop.isSelected());

		double viewRight = AppHarness.fx(() -> controller.ivMainView.getBoundsInParent().getMaxX());
		// The drag ends past the view's right edge and far below it, so the crop is clamped to the
		// image. When x and y round to 800 and 400, the cut is 800x600, the omit point moves to
		// (100,300) and the blue box is clipped to (0,0,100,150).
		drag(800 / s, 400 / s, viewRight + 50, 2000);
		long x = Math.round(800 / s * s);
		long y = Math.round(400 / s * s);
		assertEquals(new Rect((int) x, (int) y, 1600 - (int) x, 1000 - (int) y).size(), dm.getDMMatCropped().size());
		assertEquals(new Point(900 - x, 700 - y), dm.getDMomitPoint().get(0));
		assertEquals(1, dm.getDMblueRectangles().size(), "a blue box outside the crop is dropped");
		Rectangle blue = dm.getDMblueRectangles().get(0);
		assertEquals(List.of(0.0, 0.0, 900.0 - x, 550.0 - y), List.of(blue.getX(), blue.getY(), blue.getWidth(), blue.getHeight()));

		// a second crop cuts the shown crop
		Mat first = dm.getDMMatCropped();
		// The view now shows an image the size of the first crop, so s2 maps the second drag into
		// that crop's pixels and the expected region is taken from first, not from the original.
		AppHarness.fx(() -> {
			controller.ivMainView.setImage(new WritableImage(first.cols(), first.rows()));
			button("#tglbCrop").fire();
		});
		double s2 = first.cols() / AppHarness.fx(() -> controller.ivMainView.getBoundsInParent().getWidth());
		drag(550 / s2, 200 / s2, 750 / s2, 300 / s2);
		assertEquals(0, Core.norm(dm.getDMMatCropped(), first.submat(new Rect(550, 200, 200, 100))));
	}

	/**
	 * In single mode the view shows the processed stamp, and turning crop on must swap the
	 * 1600-wide scan back in. The cut is checked against the scan read from disk, and after the
	 * pipeline reruns on it the final image is narrower than the whole stamp.
	 */
	@Test
	void inSingleModeCropShowsTheScanItCutsAndTheCutHoldsTheDraggedPartOfTheStamp() throws Exception {
		File scan = AppHarness.writeScan(dir, "one.png", true, 10);
		Mat scanMat = Imgcodecs.imread(scan.getPath());
		ProcessingTest.start();
		ProcessingTest.load("tglbDDSingle", scan);
		Mat stamp = dm.getDMMatFinal();

		AppHarness.fx(() -> button("#tglbCrop").fire());
		assertEquals(1600, AppHarness.fx(() -> controller.ivMainView.getImage().getWidth()), "the scan is shown while cropping");
		AppHarness.fx(() -> button("#tglbCrop").fire());
		assertEquals(stamp.cols(), AppHarness.fx(() -> controller.ivMainView.getImage().getWidth()), "and the stamp again after");

		AppHarness.fx(() -> button("#tglbCrop").fire());
		double s1 = 1600 / AppHarness.fx(() -> controller.ivMainView.getBoundsInParent().getWidth());
		drag(80 / s1, 150 / s1, 250 / s1, 450 / s1); // the stamp's left half
		Mat cropped = dm.getDMMatCropped();
		Rect cut = new Rect(new Point(Math.round(80 / s1 * s1), Math.round(150 / s1 * s1)), new Point(Math.round(250 / s1 * s1), Math.round(450 / s1 * s1)));
		assertEquals(0, Core.norm(cropped, scanMat.submat(cut)));
		assertTrue(Core.mean(cropped).val[0] > 50, "the cut holds the stamp, not the background");
		AppHarness.flush();
		assertTrue(dm.getDMMatFinal().cols() < stamp.cols(), "the half stamp is processed and shown");
		new ProcessingTest().restore();
	}

	/**
	 * Manual-add boxes stay in view coordinates until clean extract multiplies each corner by s
	 * and rounds, so a width is the difference of two rounded corners. With s = 2 the first box
	 * becomes (200,100,200,200).
	 */
	@Test
	void boxesDrawnInManualAddBecomeBlueBoxesInImagePixelsOnCleanExtract() throws Exception {
		AppHarness.fx(() -> button("#tglbManualModeAdd").fire());
		drag(100, 50, 200, 150);
		drag(120, 300, 120, 300);
		double viewBottom = AppHarness.fx(() -> controller.ivMainView.getBoundsInParent().getMaxY());
		// This drag runs right to left and past the view's bottom; after clean extract its lower
		// edge must sit on image row 1000.
		drag(300, viewBottom - 20, 250, viewBottom + 40);
		assertEquals(2, dm.getDMextractionRectangles().size(), "a click draws no box");
		// Rectangle keeps Object equality, so the model's list and the pane's children must hold
		// the same nodes in the same order.
		assertEquals(dm.getDMextractionRectangles(), rectangles());
		Rectangle first = dm.getDMextractionRectangles().get(0);
		assertEquals(List.of(100.0, 50.0, 100.0, 100.0), List.of(first.getX(), first.getY(), first.getWidth(), first.getHeight()));

		AppHarness.fx(() -> button("#btnCleanExtract").fire());
		assertEquals(2, dm.getDMblueRectangles().size());
		Rectangle blue = dm.getDMblueRectangles().get(0);
		assertEquals(List.of((double) Math.round(100 * s), (double) Math.round(50 * s), (double) Math.round(200 * s) - Math.round(100 * s),
				(double) Math.round(150 * s) - Math.round(50 * s)), List.of(blue.getX(), blue.getY(), blue.getWidth(), blue.getHeight()));
		Rectangle cut = dm.getDMblueRectangles().get(1);
		assertEquals(1000.0, cut.getY() + cut.getHeight(), "a box hanging off the image is cut to it");
		assertTrue(dm.getDMcleanExtract());
		assertTrue(dm.getDMextractionRectangles().isEmpty());
		assertTrue(rectangles().isEmpty());
		assertFalse(controller.tglbManualModeAdd.isSelected());

		drag(100, 50, 200, 150);
		assertTrue(dm.getDMextractionRectangles().isEmpty(), "manual add has ended");
	}

	@Test
	void aNewLoadOrTheBypassRemovesTheDrawnBoxesAndLeavesManualAdd() throws Exception {
		AppHarness.fx(() -> button("#tglbManualModeAdd").fire());
		drag(100, 50, 200, 150);
		AppHarness.fx(() -> new DragDrop().loadDroppedFiles(List.of(dm.getDMSelectedFile()), false));
		assertTrue(rectangles().isEmpty());
		assertTrue(dm.getDMextractionRectangles().isEmpty());
		assertFalse(controller.tglbManualModeAdd.isSelected());

		AppHarness.fx(() -> button("#tglbManualModeAdd").fire());
		drag(100, 50, 200, 150);
		AppHarness.fx(() -> {
			button("#tglBypass").fire();
			button("#tglBypass").fire();
			controller.disableManualAddButton(false);
			controller.disableManualRemoveButton(false);
			controller.disableCleanExtract(false);
		});
		assertTrue(rectangles().isEmpty());
		assertTrue(dm.getDMextractionRectangles().isEmpty());
		assertFalse(controller.tglbManualModeAdd.isSelected());
	}

	/**
	 * The shared scan yields four stamps, and a crop over the left 900 image columns keeps two. A
	 * green box is removed through the secondary-click context menu in remove mode. The count must
	 * stay at one after the black-background toggle reprocesses.
	 */
	@Test
	void aCropKeepsOnlyTheStampsInsideItAndARemovedGreenBoxStaysRemoved() throws Exception {
		ProcessingTest.start();
		ProcessingTest.load("tglbDDMulti", dm.getDMSelectedFile());
		assertEquals(4, dm.getDMbboxCount());

		AppHarness.fx(() -> button("#tglbCrop").fire());
		drag(0, 0, 900 / s, 999 / s);
		AppHarness.flush();
		assertEquals(2, dm.getDMbboxCount(), "the crop holds the first two stamps");

		AppHarness.fx(() -> {
			button("#tglbManualModeRemove").fire();
			mouse(MouseEvent.MOUSE_CLICKED, 250 / s, 300 / s, false, MouseButton.SECONDARY);
			// The context menu is shown as its own popup window, so it is searched for among all
			// open windows; get throws if none opened.
			ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(ContextMenu.class::isInstance).findFirst().get();
			menu.getItems().stream().filter(item -> item.getText().equals("Remove Green Box")).findFirst().get().fire();
			menu.hide();
			button("#tglbManualModeRemove").fire();
		});
		AppHarness.flush();
		assertEquals(1, dm.getDMbboxCount());
		AppHarness.fx(() -> button("#tglbBGBlack").fire());
		assertEquals(1, dm.getDMbboxCount(), "the removed box stays removed through reprocessing");
		new ProcessingTest().restore();
	}

	/**
	 * A filled grey rectangle from (760,60) to (880,150), 120x90, is painted into the scan and
	 * saved; with dMin at 150 detection misses it. A hand-drawn box around it adds a fifth stamp
	 * after clean extract, and the written file's long side must be the painted 120, within 6
	 * pixels.
	 */
	@Test
	void aStampThatDetectionMissedBoxedByHandAndCleanExtractedIsWrittenWithTheOthers() throws Exception {
		Imgproc.rectangle(original, new Point(760, 60), new Point(880, 150), new Scalar(200, 200, 200), -1);
		Imgcodecs.imwrite(dm.getDMSelectedFile().getPath(), original);
		dm.setDMdMin("150");
		ProcessingTest.start();
		ProcessingTest.load("tglbDDMulti", dm.getDMSelectedFile());
		assertEquals(4, dm.getDMbboxCount(), "the small stamp is missed");

		AppHarness.fx(() -> button("#tglbManualModeAdd").fire());
		drag(740 / s, 40 / s, 900 / s, 170 / s);
		AppHarness.fx(() -> button("#btnCleanExtract").fire());
		AppHarness.flush();
		assertEquals(5, dm.getDMbboxCount());
		assertTrue(AppHarness.fx(() -> controller.ivMainViewRectBlue.getImage() != null), "the blue box is shown");

		dm.setDMoOutput(true);
		dm.setDMoOutputLoc(java.nio.file.Files.createDirectories(dir.resolve("out")).toString());
		AppHarness.fx(() -> controller.getTabDetectionController().btnExtractToFileClicked(null));
		assertEquals(5, ExtractTest.names(dir.resolve("out")).length);
		Mat handBoxed = Imgcodecs.imread(dir.resolve("out/5.png").toString());
		assertEquals(120, Math.max(handBoxed.cols(), handBoxed.rows()), 6);

		// a blue box holding a blue omit point is gone after reprocessing
		dm.getDMomitPointBlue().add(new Point(820, 100));
		AppHarness.fx(() -> controller.setDataModelValues());
		assertEquals(4, dm.getDMbboxCount());
		assertTrue(dm.getDMblueRectangles().isEmpty());
		new ProcessingTest().restore();
	}

	/**
	 * Looks up a button by CSS id in the main scene; the cast fails if the id names another node
	 * type.
	 */
	private ButtonBase button(String id) {
		return (ButtonBase) controller.mainStage.getScene().lookup(id);
	}

	/**
	 * Snapshots only the pane's Rectangle children, read on the FX thread.
	 */
	private List<Rectangle> rectangles() throws Exception {
		return AppHarness.fx(() -> controller.paneCroppingPane.getChildren().stream()
				.filter(Rectangle.class::isInstance).map(Rectangle.class::cast).toList());
	}

	// a primary-button press, drag and release at pane coordinates, fired at the image view the mouse is over
	private void drag(double x1, double y1, double x2, double y2) throws Exception {
		// All four events run in one FX task, so no other FX work runs between press and release;
		// the midpoint drag gives handlers a move before the end point.
		AppHarness.fx(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, x1, y1, true);
			mouse(MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, true);
			mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, true);
			mouse(MouseEvent.MOUSE_RELEASED, x2, y2, false);
		});
	}

	private void mouse(EventType<MouseEvent> type, double x, double y, boolean primaryDown) {
		mouse(type, x, y, primaryDown, MouseButton.PRIMARY);
	}

	/**
	 * The point is passed as scene and screen coordinates, and JavaFX derives each handler's local
	 * x and y from the scene point during dispatch. So pane coordinates work whichever node
	 * handles the event. The event has a click count of 1, no modifier keys and no pick result.
	 */
	private void mouse(EventType<MouseEvent> type, double x, double y, boolean primaryDown, MouseButton button) {
		Point2D scene = controller.paneCroppingPane.localToScene(x, y);
		Point2D screen = controller.paneCroppingPane.localToScreen(x, y);
		Event.fireEvent(controller.ivMainViewRect, new MouseEvent(type, scene.getX(), scene.getY(), screen.getX(), screen.getY(),
				button, 1, false, false, false, false, primaryDown, false, false, false, false, false, null));
	}
}
