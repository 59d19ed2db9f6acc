import java.io.File;
import java.util.Objects;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Load the selected image file and pass it to the matching processing path.
 */

public class ImageLoad {
	
	private dataModel dataModelInstance;
    private EventBus eventBus;
    
	private SharedContext sharedContext = SharedContext.getInstance();

	private mainControllerSingleton mainControllerSingletonInstance;

	private static boolean listening;
  
    public ImageLoad() {
        mainControllerSingletonInstance = mainControllerSingleton.getInstance();

	    dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();

        // Only the first ImageLoad instance registers a listener. While the main view shows an image,
        // each DATA_UPDATE event makes it reload the selected file once.
        if (!listening) {
            listening = true;
            EventBus.addListener(DataUpdateEvent.DATA_UPDATE, this::handleDataUpdateEvent);
        }

    }

    public void handleDataUpdateEvent(DataUpdateEvent event) {
        // Check if an image is already loaded
        ImageView imageView = sharedContext.getImageView("mainView");

        Image img = imageView.getImage();
        if (img != null) {
            loadImage();
        }
    }
	
	/**
	 * Read the data model selected file and process it (or the cropped image, if one is set) with the single stamp,
	 * autodetect single file or autodetect path. Errors are written to the log.
	 */	
	public void loadImage()  {
		File file = dataModelInstance.getDMSelectedFile();
		if (file != null) {
			 
			try {
				String[] fileComponents = FileChooserClass.FilePathComponents(file);
				String filepath = fileComponents [0];
				String origFilename = file.getName();
				
				// For a file it cannot read, imread returns an empty Mat rather than throwing, and
				// that empty Mat is stored and processed.
				Mat originalMat = Imgcodecs.imread(filepath); 
				
				dataModelInstance.setDMMatOriginal(originalMat);
			
				// A cropped Mat, when one is set, is processed in place of the original on every
				// path. The original is still stored above.
				if (Objects.equals(dataModelInstance.getDMddTgl(), "tglbDDSingle")) {
					
					dataModelInstance.setDMbboxCount(1);
					dataModelInstance.setDMsubimageNumber(0); 
					dataModelInstance.setDMprocessingPath("ProcessSingleStamp");  
					ProcessSingleStamp processSingleStamp = new ProcessSingleStamp(); 
					if (dataModelInstance.getDMMatCropped() == null) {
						processSingleStamp.processImageSingleStamp(originalMat, origFilename); 
			        } else {
			        	processSingleStamp.processImageSingleStamp(dataModelInstance.getDMMatCropped(), origFilename); 
			        }

				} else if ((dataModelInstance.getDMsingleFile()) && (!dataModelInstance.getDMddBypass())) {

					dataModelInstance.setDMprocessingPath("ProcessAutodetectSingleFile");
					dataModelInstance.setDMsubimageNumber(0); 
			  		ProcessAutodetectSingleFile processAutodetectSingleFile = new ProcessAutodetectSingleFile(); 
					if (dataModelInstance.getDMMatCropped() == null) {
			  				processAutodetectSingleFile.processImageAutoDetectSingleFile(originalMat, origFilename);
			        } else {
			        	processAutodetectSingleFile.processImageAutoDetectSingleFile(dataModelInstance.getDMMatCropped(), origFilename);
			        }
					
    			} else { 
    				dataModelInstance.setDMprocessingPath("ProcessAutodetect");
    				ProcessAutodetect processAutodetect = new ProcessAutodetect();
			    	if (dataModelInstance.getDMMatCropped() == null) {
		        		processAutodetect.processImageAutoDetect(originalMat, origFilename);
			        } else {
			        	processAutodetect.processImageAutoDetect(dataModelInstance.getDMMatCropped(), origFilename); 
			        }
			    }	    
        	
			} catch (Exception e) {

 				// The log entry carries whatever subimage number the data model held when the
 				// exception was thrown.
 				mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e02: Unable to load image) \u2013 ", dataModelInstance.getDMsubimageNumber());

			}

		}
					
	}

}
