import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.opencv.core.Mat;

/**
 * Straighten, crop and save every detected stamp of the selected file (Extract to File(s)), or prepare them
 * for the Individual Stamps window (Edit Individually), and report what was extracted.
 */

public class ImageSave {

	private dataModel dataModelInstance = mainControllerSingleton.getInstance().getMainControllerInstance().getDataModel();
	private mainController mainControllerInstance = mainControllerSingleton.getInstance().getMainControllerInstance();

	/**
	 * Extract to File(s): save each stamp of the shown file at its output name, then report the counts.
	 */
	public void saveMultiFromMain(String filepath) {
		dataModelInstance.setDMcompletionCounts(new ArrayList<>(List.of(1, 0, 0)));
		extractSubimages(filepath);
		reportCompletion();
	}

	/**
	 * Edit Individually: process each stamp into the final subimage lists and open the Individual Stamps
	 * window with them.
	 */
	public void saveMultiFromSubimage(String filepath) {
		dataModelInstance.setDMcompletionCounts(new ArrayList<>(List.of(1, 0, 0)));
		processSubimages(filepath);
		mainControllerInstance.getTabDetectionController().buildSubimageStage();
	}

	/**
	 * Straighten and crop each box of DMbboxOrder (in that order) and write each result to its output name.
	 * Stamps that fail are counted as errors, and so are writes that don't succeed.
	 */
	public void extractSubimages(String filepath) {
		processSubimages(filepath);
		for (int k = 0; k < dataModelInstance.getDMfinalSubimagesMat().size(); k++) {
			dataModelInstance.setDMsubimageNumber(k + 1);
			saveSubimage(dataModelInstance.getDMfinalSubimagesMat().get(k), dataModelInstance.getDMfinalSubimagesPath().get(k));
		}
	}

	/**
	 * Save one stamp at the path with the source file's DPI; a write that doesn't count an image is logged
	 * and counted as an error.
	 */
	public void saveSubimage(Mat mat, String path) {
		List<Integer> counts = dataModelInstance.getDMcompletionCounts();
		int imagesBefore = counts.get(1);
		try {
			dataModelInstance.setDMfinalSubimageMatForResize(mat);
			new ProcessSingleFromSubimage().saveImageSingleFromSubimage(path);
		} catch (Exception e) {
			mainControllerInstance.addErrorToLog("(e10: Error writing file) \u2013 ", dataModelInstance.getDMsubimageNumber());
		}
		if (counts.get(1) == imagesBefore) {
			counts.set(2, counts.get(2) + 1);
		}
	}

	/**
	 * Show the files, images and errors counted in the main window and, if anything failed, open the error
	 * report.
	 */
	public void reportCompletion() {
		Runnable report = () -> {
			List<Integer> counts = dataModelInstance.getDMcompletionCounts();
			mainControllerInstance.lblCompletionReport.setText(counted(counts.get(0), "file") + " | "
					+ counted(counts.get(1), "image") + " extracted | " + counted(counts.get(2), "error"));
			if (!dataModelInstance.getDMunprocessedFiles().isEmpty()) {
				mainControllerInstance.errorReportTriggered(null);
				mainControllerInstance.getErrorReportController().updateErrorReport(String.join("\n", dataModelInstance.getDMunprocessedFiles()));
			}
		};
		// queued even on the FX thread, so that a single file's loading code has counted the file
		Platform.runLater(report);
	}

	/**
	 * End of a file saved straight to the output. Such files are not shown: clear the final image, the boxes and
	 * the view, as the Bypass toggle does, so that a later change has nothing to reload. After the last file of
	 * the load, report.
	 */
	public void finishStraightToOutput() {
		dataModelInstance.setDMMatFinal(null);
		dataModelInstance.getDMbboxImg().clear();
		dataModelInstance.getDMbboxOrder().clear();
		new MainImageView().updateImageView(null, null, null);
		if (dataModelInstance.getDMdropLoopFinished()) {
			reportCompletion();
		}
	}

	private void processSubimages(String filepath) {
		dataModelInstance.getDMfinalSubimagesMat().clear();
		dataModelInstance.getDMfinalSubimagesPath().clear();
		dataModelInstance.setDMsubimagesWithErrors(0);
		List<Integer> counts = dataModelInstance.getDMcompletionCounts();
		List<Integer> order = dataModelInstance.getDMbboxOrder();
		for (int i = 0; i < order.size(); i++) {
			dataModelInstance.setDMsubimageNumber(i + 1);
			dataModelInstance.setDMsubimageHasError(false);
			int errorsBefore = counts.get(2);
			new ProcessSingleFromSubimage().processImageSingleFromSubimage(dataModelInstance.getDMbboxImg().get(order.get(i)), filepath, i);
			if (dataModelInstance.getDMsubimageHasError()) {
				dataModelInstance.setDMsubimagesWithErrors(dataModelInstance.getDMsubimagesWithErrors() + 1);
				// processImageSingleFromSubimage counts the failures it catches itself
				if (counts.get(2) == errorsBefore) {
					counts.set(2, counts.get(2) + 1);
				}
			}
		}
	}

	private String counted(int n, String noun) {
		return n + " " + noun + (n == 1 ? "" : "s");
	}
}
