import java.io.IOException;

import org.opencv.core.Mat;

/**
 * Auto mode when a file holds exactly one stamp: straighten and show that stamp as Single mode does, and
 * save it from the Save button.
 */

public class ProcessSingleFromAuto {

	private dataModel dataModelInstance = mainControllerSingleton.getInstance().getMainControllerInstance().getDataModel();

	public void processImageSingleFromAuto(Mat stampMat, String origFilename) {
		new ProcessSingleStamp().processImageSingleStamp(stampMat, origFilename);
		dataModelInstance.setDMprocessingPath("ProcessSingleFromAuto");
	}

	public void saveImageSingleAuto(String path) throws IOException {
		new ProcessSingleStamp().saveImageSingleStamp(path);
	}
}
