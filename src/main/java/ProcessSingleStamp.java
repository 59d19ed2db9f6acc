import java.io.IOException;
import java.util.List;

import javafx.application.Platform;

import org.opencv.core.Mat;

/**
 * Single mode: straighten and crop the whole image as one stamp with the processing tab's values, then show
 * it (or, with bypass on, save it straight to its output name).
 */

public class ProcessSingleStamp {

	private dataModel dataModelInstance = mainControllerSingleton.getInstance().getMainControllerInstance().getDataModel();
	private mainController mainControllerInstance = mainControllerSingleton.getInstance().getMainControllerInstance();

	public void processImageSingleStamp(Mat originalMat, String origFilename) {
		if (dataModelInstance.getDMddBypass()) {
			List<Integer> counts = dataModelInstance.getDMcompletionCounts();
			try {
				Mat croppedMat = cropStamp(originalMat);
				if (croppedMat == null) {
					counts.set(2, counts.get(2) + 1);
				} else {
					String path = new ProcessSingleFromSubimage().renameOutputSingleFromSubimage(dataModelInstance.getDMfileCounter(), 0);
					new ImageSave().saveSubimage(croppedMat, path);
				}
			} catch (Exception e) {
				mainControllerInstance.addErrorToLog("(e02: Unable to load image) \u2013 ", 0);
				counts.set(2, counts.get(2) + 1);
			}
			new ImageSave().finishStraightToOutput();
		} else {
			Mat croppedMat = cropStamp(originalMat);
			if (croppedMat != null) {
				dataModelInstance.setDMMatFinal(croppedMat);
				dataModelInstance.getDMautodetectedRectangles().clear();
				new MainImageView().updateImageView(croppedMat, null, null);
				Platform.runLater(() -> mainControllerInstance.disableSaveButton(false));
			}
		}
	}

	/**
	 * Save the shown stamp (DMMatFinal) at the path, in the format of its extension, with the source DPI.
	 */
	public void saveImageSingleStamp(String path) throws IOException {
		dataModelInstance.setDMfinalSubimageMatForResize(dataModelInstance.getDMMatFinal());
		new ProcessSingleFromSubimage().saveImageSingleFromSubimage(path);
	}

	// The straightened and cropped stamp, or null (logged) when the image is empty or can't be processed
	private Mat cropStamp(Mat originalMat) {
		if (originalMat.empty()) {
			mainControllerInstance.addErrorToLog("(e02: Unable to load image) \u2013 ", 0);
			return null;
		}
		Mat croppedMat = new ProcessSingleFromSubimage().initialRotationCropSingleFromSubimage(originalMat);
		if (croppedMat == null || croppedMat.empty()) {
			mainControllerInstance.addErrorToLog("(e04: Unable to perform rotation/crop) \u2013 ", dataModelInstance.getDMsubimageNumber());
			return null;
		}
		return croppedMat;
	}
}
