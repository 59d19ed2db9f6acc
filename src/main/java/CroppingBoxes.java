import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;

/**
 * Crop mode: the user drags a rectangle over the shown image on paneCroppingPane. On release the image is cut to
 * that rectangle in image pixels, kept as the cropped Mat, crop mode is turned off and the image is processed
 * again from the crop.
 */

public class CroppingBoxes {
	private static final String CROP_RECTANGLE = "cropRectangle";

	// One handler for press, drag and release; it stays on the pane while crop mode is enabled.
	private static final EventHandler<MouseEvent> cropHandler = event -> new CroppingBoxes().handleMouse(event);
	private static Rectangle cropRectangle;
	private static double startX;
	private static double startY;

	private dataModel dataModelInstance;
	private mainController mainControllerInstance;

	public CroppingBoxes() {
		mainControllerInstance = mainControllerSingleton.getInstance().getMainControllerInstance();
		dataModelInstance = mainControllerInstance.getDataModel();
	}

	/**
	 * Let the user draw the crop rectangle on paneCroppingPane, or stop it.
	 *
	 * @param b                   - true to enable cropping
	 */
	public void enableCroppingBoxes(boolean b) {
		Pane pane = mainControllerInstance.paneCroppingPane;
		pane.removeEventHandler(MouseEvent.ANY, cropHandler);
		if (b) {
			pane.addEventHandler(MouseEvent.ANY, cropHandler);
		}
	}

	/**
	 * Remove the drawn crop rectangle from paneCroppingPane.
	 */
	public void clearRectanglesFromPane() {
		mainControllerInstance.paneCroppingPane.getChildren().removeIf(node -> CROP_RECTANGLE.equals(node.getUserData()));
		cropRectangle = null;
	}

	private void handleMouse(MouseEvent event) {
		// The crop toggle can be turned off by other modes without disabling the handler.
		if (!mainControllerInstance.tglbCrop.isSelected() || mainControllerInstance.ivMainView.getImage() == null) {
			return;
		}

		if (event.getEventType() == MouseEvent.MOUSE_PRESSED && event.getButton() == MouseButton.PRIMARY) {
			clearRectanglesFromPane();
			startX = event.getX();
			startY = event.getY();
			cropRectangle = new Rectangle(startX, startY, 0, 0);
			cropRectangle.setFill(Color.TRANSPARENT);
			cropRectangle.setStroke(Color.RED);
			cropRectangle.getStrokeDashArray().addAll(6.0, 4.0);
			cropRectangle.setMouseTransparent(true);
			cropRectangle.setUserData(CROP_RECTANGLE);
			mainControllerInstance.paneCroppingPane.getChildren().add(cropRectangle);
		} else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED && event.isPrimaryButtonDown() && cropRectangle != null) {
			ExtractionBoxes.dragTo(cropRectangle, startX, startY, event);
		} else if (event.getEventType() == MouseEvent.MOUSE_RELEASED && event.getButton() == MouseButton.PRIMARY && cropRectangle != null) {
			cropToRectangle(cropRectangle);
		}
	}

	/**
	 * In Single mode and in Auto with one stamp the view shows the processed stamp: while Crop is on it shows
	 * the image the crop cuts instead, and the processed stamp again when Crop goes off.
	 *
	 * @param b                   - true when Crop goes on
	 */
	public void showCropSource(boolean b) {
		String path = dataModelInstance.getDMprocessingPath();
		if ((path.equals("ProcessSingleStamp") || path.equals("ProcessSingleFromAuto")) && dataModelInstance.getDMMatFinal() != null) {
			new MainImageView().updateImageView(b ? cropSource() : dataModelInstance.getDMMatFinal(), null, null);
		}
	}

	// The image that loadImage processes: a former crop, else the original.
	private Mat cropSource() {
		return dataModelInstance.getDMMatCropped() != null ? dataModelInstance.getDMMatCropped() : dataModelInstance.getDMMatOriginal();
	}

	// Cut the processed image to the rectangle drawn in pane coordinates.
	private void cropToRectangle(Rectangle rectangle) {
		Mat source = cropSource();
		clearRectanglesFromPane();

		// the part of the rectangle that lies on the image
		double[] c = ExtractionBoxes.cornersOnImage(rectangle, source.cols(), source.rows());
		Rect crop = new Rect(new Point(c[0], c[1]), new Point(c[2], c[3]));
		if (crop.width < 1 || crop.height < 1) {
			return;
		}

		dataModelInstance.setDMMatCropped(new Mat(source, crop).clone());
		dataModelInstance.setDMcomingFromCrop(true);

		// Points and boxes kept in image pixels move with the crop's corner.
		for (Point point : dataModelInstance.getDMomitPoint()) {
			point.set(new double[] {point.x - crop.x, point.y - crop.y});
		}
		for (Point point : dataModelInstance.getDMomitPointBlue()) {
			point.set(new double[] {point.x - crop.x, point.y - crop.y});
		}
		// Blue boxes are cut to the crop, and those outside it are dropped.
		dataModelInstance.getDMblueRectangles().removeIf(blue -> {
			double x1 = ExtractionBoxes.onImage(blue.getX() - crop.x, crop.width);
			double y1 = ExtractionBoxes.onImage(blue.getY() - crop.y, crop.height);
			double x2 = ExtractionBoxes.onImage(blue.getX() + blue.getWidth() - crop.x, crop.width);
			double y2 = ExtractionBoxes.onImage(blue.getY() + blue.getHeight() - crop.y, crop.height);
			blue.setX(x1);
			blue.setY(y1);
			blue.setWidth(x2 - x1);
			blue.setHeight(y2 - y1);
			return blue.getWidth() < 1 || blue.getHeight() < 1;
		});

		mainControllerInstance.setToggleCropTo(false);
		enableCroppingBoxes(false);

		// reprocess as a user change does
		mainControllerInstance.setDataModelValues();
	}
}
