import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.opencv.core.Point;

/**
 * Manual add mode and Clean Extract: the user draws yellow rectangles on paneCroppingPane (kept in
 * DMextractionRectangles, pane coordinates). Clean Extract turns them into blue boxes in image pixels
 * (DMblueRectangles) whose regions the processing adds to the detected stamps.
 */

public class ExtractionBoxes {
	private static final String EXTRACTION_RECTANGLE = "extractionRectangle";

	// One handler for press, drag and release; it stays on the pane while manual add is enabled.
	private static final EventHandler<MouseEvent> extractionHandler = event -> new ExtractionBoxes().handleMouse(event);
	private static Rectangle drawnRectangle;
	private static double startX;
	private static double startY;

	private dataModel dataModelInstance;
	private mainController mainControllerInstance;

	public ExtractionBoxes() {
		mainControllerInstance = mainControllerSingleton.getInstance().getMainControllerInstance();
		dataModelInstance = mainControllerInstance.getDataModel();
	}

	/**
	 * Let the user draw yellow rectangles on paneCroppingPane, or stop it.
	 *
	 * @param b                   - true to enable drawing
	 */
	public void enableExtractionBoxes(boolean b) {
		Pane pane = mainControllerInstance.paneCroppingPane;
		pane.removeEventHandler(MouseEvent.ANY, extractionHandler);
		if (b) {
			pane.addEventHandler(MouseEvent.ANY, extractionHandler);
		}
	}

	/**
	 * Select or deselect the manual add toggle.
	 *
	 * @param b                   - true to select it
	 */
	public void enableManualModeAdd(boolean b) {
		mainControllerInstance.tglbManualModeAdd.setSelected(b);
	}

	/**
	 * Remove the yellow rectangles from paneCroppingPane and from DMextractionRectangles.
	 */
	public void clearRectanglesFromPane() {
		mainControllerInstance.paneCroppingPane.getChildren().removeIf(node -> EXTRACTION_RECTANGLE.equals(node.getUserData()));
		dataModelInstance.getDMextractionRectangles().clear();
		drawnRectangle = null;
	}

	/**
	 * Turn the yellow rectangles into blue boxes in image pixels (DMblueRectangles), set Clean Extract, leave
	 * manual add mode and reprocess the image, which draws the blue boxes and adds their regions to the stamps.
	 */
	public void extractExtractionBoxes() {
		Image image = mainControllerInstance.ivMainView.getImage();
		if (image != null) {
			for (Rectangle yellow : dataModelInstance.getDMextractionRectangles()) {
				double[] c = cornersOnImage(yellow, image.getWidth(), image.getHeight());
				if (c[2] - c[0] >= 1 && c[3] - c[1] >= 1) {
					Rectangle blue = new Rectangle(c[0], c[1], c[2] - c[0], c[3] - c[1]);
					blue.setFill(Color.TRANSPARENT);
					dataModelInstance.getDMblueRectangles().add(blue);
				}
			}
			dataModelInstance.setDMcleanExtract(true);
		}

		clearRectanglesFromPane();
		enableExtractionBoxes(false);
		enableManualModeAdd(false);

		// reprocess as a user change does
		mainControllerInstance.setDataModelValues();
	}

	private void handleMouse(MouseEvent event) {
		// The add toggle can be turned off by other modes without disabling the handler.
		if (!mainControllerInstance.tglbManualModeAdd.isSelected()) {
			return;
		}

		if (event.getEventType() == MouseEvent.MOUSE_PRESSED && event.getButton() == MouseButton.PRIMARY) {
			startX = event.getX();
			startY = event.getY();
			drawnRectangle = new Rectangle(startX, startY, 0, 0);
			drawnRectangle.setFill(Color.TRANSPARENT);
			drawnRectangle.setStroke(Color.YELLOW);
			drawnRectangle.setStrokeWidth(2);
			// Clicks pass through to ivMainViewRect, whose right-click menu removes the box.
			drawnRectangle.setMouseTransparent(true);
			drawnRectangle.setUserData(EXTRACTION_RECTANGLE);
			mainControllerInstance.paneCroppingPane.getChildren().add(drawnRectangle);
			dataModelInstance.getDMextractionRectangles().add(drawnRectangle);
		} else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED && event.isPrimaryButtonDown() && drawnRectangle != null) {
			dragTo(drawnRectangle, startX, startY, event);
		} else if (event.getEventType() == MouseEvent.MOUSE_RELEASED && event.getButton() == MouseButton.PRIMARY && drawnRectangle != null) {
			// a click without a drag draws no box
			if (drawnRectangle.getWidth() < 1 || drawnRectangle.getHeight() < 1) {
				mainControllerInstance.paneCroppingPane.getChildren().remove(drawnRectangle);
				dataModelInstance.getDMextractionRectangles().remove(drawnRectangle);
			}
			drawnRectangle = null;
		}
	}

	// the rectangle spans the drag from its start to the mouse
	static void dragTo(Rectangle rectangle, double startX, double startY, MouseEvent event) {
		rectangle.setX(Math.min(startX, event.getX()));
		rectangle.setY(Math.min(startY, event.getY()));
		rectangle.setWidth(Math.abs(event.getX() - startX));
		rectangle.setHeight(Math.abs(event.getY() - startY));
	}

	/**
	 * The corners (x1, y1, x2, y2) of a rectangle drawn on paneCroppingPane in pixels of the shown image of
	 * this size: the image view's offset removed, mapped by mainController.truePoint and kept on the image.
	 */
	static double[] cornersOnImage(Rectangle rectangle, double width, double height) {
		mainController mainControllerInstance = mainControllerSingleton.getInstance().getMainControllerInstance();
		Bounds imageViewBounds = mainControllerInstance.ivMainViewRect.getBoundsInParent();
		Point p1 = mainControllerInstance.truePoint(rectangle.getX() - imageViewBounds.getMinX(), rectangle.getY() - imageViewBounds.getMinY());
		Point p2 = mainControllerInstance.truePoint(rectangle.getX() + rectangle.getWidth() - imageViewBounds.getMinX(),
				rectangle.getY() + rectangle.getHeight() - imageViewBounds.getMinY());
		return new double[] {onImage(p1.x, width), onImage(p1.y, height), onImage(p2.x, width), onImage(p2.y, height)};
	}

	// a coordinate rounded and kept within 0..size
	static double onImage(double value, double size) {
		return Math.min(size, Math.max(0, Math.round(value)));
	}
}
