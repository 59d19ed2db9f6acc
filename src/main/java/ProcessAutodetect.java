import java.util.List;

import org.opencv.core.Mat;

/**
 * Batch and bypass path: find the stamps of a file as the single-file detection does and save each one
 * straight to the output, counting images and errors; after the last file, report.
 */

public class ProcessAutodetect {

	private dataModel dataModelInstance = mainControllerSingleton.getInstance().getMainControllerInstance().getDataModel();
	private mainController mainControllerInstance = mainControllerSingleton.getInstance().getMainControllerInstance();

	public void processImageAutoDetect(Mat originalMat, String origFilename) {
		List<Integer> counts = dataModelInstance.getDMcompletionCounts();
		try {
			if (originalMat.empty()) {
				mainControllerInstance.addErrorToLog("(e02: Unable to load image) \u2013 ", 0);
				counts.set(2, counts.get(2) + 1);
			} else {
				new ProcessAutodetectSingleFile().detectStamps(originalMat);
				new ImageSave().extractSubimages(dataModelInstance.getDMSelectedFile().getAbsolutePath());
			}
		} catch (Exception e) {
			mainControllerInstance.addErrorToLog("(e02: Unable to load image) \u2013 ", 0);
			counts.set(2, counts.get(2) + 1);
		}
		new ImageSave().finishStraightToOutput();
	}
}
