import java.io.ByteArrayInputStream;

import javafx.application.Platform;
import javafx.scene.image.Image;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Show an image and its two box overlays (transparent images of the same size) in the main window's three
 * stacked image views; a null Mat clears its view.
 */

public class MainImageView {

	private SharedContext sharedContext = SharedContext.getInstance();

	public void updateImageView(Mat image, Mat greenOverlay, Mat blueOverlay) {
		Image img = toImage(image);
		Image green = toImage(greenOverlay);
		Image blue = toImage(blueOverlay);
		Runnable show = () -> {
			sharedContext.getImageView("mainView").setImage(img);
			sharedContext.getImageView("mainViewRect").setImage(green);
			sharedContext.getImageView("mainViewRectBlue").setImage(blue);
		};
		if (Platform.isFxApplicationThread()) {
			show.run();
		} else {
			Platform.runLater(show);
		}
	}

	// PNG keeps the overlays' transparency; the image itself goes faster as BMP
	private Image toImage(Mat mat) {
		if (mat == null || mat.empty()) {
			return null;
		}
		MatOfByte bytes = new MatOfByte();
		Imgcodecs.imencode(mat.channels() == 4 ? ".png" : ".bmp", mat, bytes);
		return new Image(new ByteArrayInputStream(bytes.toArray()));
	}
}
