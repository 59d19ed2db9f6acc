import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * File chooser used to load images and to save the processed image. The initial folder is taken from
 * Preferences (Open to Last Folder, User Default Folder, OS default folder).
 *
 * If a single file is selected it is loaded directly. If multiple files are selected, they are loaded one
 * after another in a background thread (using Task) and the progress bar is updated with each image loaded.
 */

public class FileChooserClass {
    private dataModel dataModelInstance;
    private Thread backgroundThread;
    
    PreferencesInit prefInit = new PreferencesInit();

    /**
     * The OS name is read once, when the class loads. It is only used to decide whether the save
     * dialog opens in the last folder.
     */
    static String os = System.getProperty("os.name");

    private mainControllerSingleton mainControllerSingletonInstance;
    private mainController mainControllerInstance = mainControllerSingleton.getInstance().getMainControllerInstance();

    
    public String origFilename;

    public FileChooserClass() {
    	mainControllerSingletonInstance = mainControllerSingleton.getInstance();
	    dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
	}
	
    /**
     * Initialize the file chooser to load file(s). The file chooser reads the user's preferences for the initial folder
     * (Open to Last Folder, User Default Folder, or OS Default Folder). If multiple file selections are made, then a thread
     * is created to loop through each file.
     *  
     * @param stage               - parent window
     */
    public void loadFileChooser(Stage stage) {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Load Image");

        FileChooser.ExtensionFilter extFilterALL = new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.tif", "*.tiff", "*.png", "*.bmp");
        FileChooser.ExtensionFilter extFilterJPG = new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
        FileChooser.ExtensionFilter extFilterJPEG = new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
        FileChooser.ExtensionFilter extFilterTIF = new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
        FileChooser.ExtensionFilter extFilterTIFF = new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
        FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
        FileChooser.ExtensionFilter extFilterBMP = new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");

        fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);

        // The default here is "", so an unset preference matches no branch and the chooser opens
        // where the platform chooses, as it does for the Default OS Folder and for a folder not yet
        // recorded. The lookups after loading default to "Open to Last Folder" instead, so
        // LASTFOLDER is still recorded when the option was never set.
        String initFolderOpt = prefInit.lookupPrefString("CHOOSEROPT", "");
        if (initFolderOpt.equals("Open to Default OS Folder")) {
            // no initial folder
        } else if (initFolderOpt.equals("Open to User Default Folder")) {
            String initFolderLoc = prefInit.lookupPrefString("CHOOSER","");
            File fChooser = new File(initFolderLoc);
            if (!initFolderLoc.isEmpty()) {
                fileChooser.setInitialDirectory(fChooser);
            }
        } else if (initFolderOpt.equals("Open to Last Folder")) {
            String initLastFolder = prefInit.lookupPrefString("LASTFOLDER","");
            File fChooser = new File(initLastFolder);
            if (!initLastFolder.isEmpty()) {
                fileChooser.setInitialDirectory(fChooser);
            }
        }

        List<File> listChooserFiles = fileChooser.showOpenMultipleDialog(stage);

        // Only a folder drop keeps paths below the dropped folder; chosen files have none.
        if (listChooserFiles != null) {
            dataModelInstance.setDMrelativeFilepaths(null);
        }
        loadFiles(listChooserFiles);
    }

    /**
     * Load the given files: a single file is loaded directly, several files are loaded one after another in a
     * background thread (using Task) that updates the progress bar. Called by the file chooser and by drag and drop.
     *
     * @param listChooserFiles    - the chosen or dropped files (null loads nothing)
     */
    public void loadFiles(List<File> listChooserFiles) {

        // A cancelled dialog returns null, and nothing is reset or loaded in that case.
        if ((listChooserFiles != null) && (listChooserFiles.size() == 1)) {
            
            /////////////////////////////////////////////////////////////////////////////////////////////////////////////
            // reset crop, flags and boxes left over from a previous load
    	    
    	    // index 0 = file loads
    	    List<Integer> listCompletion = new ArrayList<>(List.of(0, 0, 0)); 

    	    // Clearing the cropped Mat makes loadImage process the newly read original rather than
    	    // a crop left from the previous image.
    	    dataModelInstance.setDMMatCropped(null);
    	    dataModelInstance.setDMinitiallyMulti(false);
    	    dataModelInstance.setDMcompletionCounts(listCompletion);
    	    dataModelInstance.setDMviaTarget(false);

    	    dataModelInstance.setDMsingleFile(true);     
    	    dataModelInstance.setDMfileCounter(0);
    	    dataModelInstance.setDMboolInitialLoad(true);
    	    // A single load counts as a finished loop, so dropLoopFinished is true from the start.
    	    dataModelInstance.setDMdropLoopFinished(true);   
    	    dataModelInstance.setDMcomingFromCrop(false);
    	    dataModelInstance.setDMcleanExtract(false);

    	    dataModelInstance.getDMomitPoint().clear();
    	    
    	    dataModelInstance.getDMbboxOrder().clear();
    	    dataModelInstance.getDMbboxImg().clear();
    	    dataModelInstance.getDMbboxDimensionsArrayY().clear();
    	    dataModelInstance.getDMbboxDimensionsArrayG().clear();
    	    dataModelInstance.getDMbboxImgYellow().clear();
    	    dataModelInstance.getDMextractionRectangles().clear();
    	    dataModelInstance.setDMbboxCount(0);
    	              	    
    	    dataModelInstance.getDMbboxOrderPreCombine().clear();
    	    dataModelInstance.getDMbboxImgPreCombine().clear();

    	    ExtractionBoxes extractionBoxes = new ExtractionBoxes();
    	    extractionBoxes.clearRectanglesFromPane();
    	    extractionBoxes.enableManualModeAdd(false);
    	    extractionBoxes.enableExtractionBoxes(false);

    	    CroppingBoxes croppingBoxes = new CroppingBoxes();
    	    croppingBoxes.clearRectanglesFromPane();
            // end reset
            /////////////////////////////////////////////////////////////////////////////////////////////////////////////
            
            File file = listChooserFiles.get(0);
            
            origFilename = file.getName();
            mainControllerInstance.getDataModel().setDMSelectedFile(file);
            
            dataModelInstance.getDMomitPoint().clear();    
    		
    		ImageLoad imageLoad = new ImageLoad();
            imageLoad.loadImage();
            
            dataModelInstance.getDMcompletionCounts().set(0, dataModelInstance.getDMcompletionCounts().get(0)+1 );

            String initFolderOpt = prefInit.lookupPrefString("CHOOSEROPT", "Open to Last Folder");

            if (initFolderOpt.equals("Open to Last Folder")){
                String dir = file.getParentFile().getPath();
                PreferencesInit.setPrefString("LASTFOLDER", dir);
            }

        } else if ((listChooserFiles != null) && (listChooserFiles.size() > 1)) {

            // clear all boxes before starting the multi file load loop
            dataModelInstance.getDMomitPoint().clear();
            
            dataModelInstance.getDMbboxOrder().clear();
            dataModelInstance.getDMbboxImg().clear();
            dataModelInstance.getDMbboxDimensionsArrayY().clear();
            dataModelInstance.getDMbboxDimensionsArrayG().clear();
            dataModelInstance.getDMbboxImgYellow().clear();
            dataModelInstance.getDMextractionRectangles().clear();
            dataModelInstance.setDMbboxCount(0);
            
            dataModelInstance.getDMbboxOrderPreCombine().clear();
            dataModelInstance.getDMbboxImgPreCombine().clear();
    	    
    	    ExtractionBoxes extractionBoxes = new ExtractionBoxes();
    	    extractionBoxes.clearRectanglesFromPane();
    	    
    	    extractionBoxes.enableManualModeAdd(false);

    	    extractionBoxes.enableExtractionBoxes(false);
    	    
    	    CroppingBoxes croppingBoxes = new CroppingBoxes();
    	    croppingBoxes.clearRectanglesFromPane();

    	    // index 0 = file loads
    	    List<Integer> listCompletion = new ArrayList<>(List.of(0, 0, 0)); 

    	    dataModelInstance.setDMcompletionCounts(listCompletion);
    	    dataModelInstance.setDMinitiallyMulti(false);
    	    dataModelInstance.setDMMatCropped(null);
    	    dataModelInstance.setDMviaTarget(false);
    	    dataModelInstance.setDMcomingFromCrop(false);
    	    dataModelInstance.setDMsingleFile(false);
    	    dataModelInstance.setDMcleanExtract(false);
    	    	        
            // set the bypass during the loop; the previous value is restored when the task ends
            boolean b = dataModelInstance.getDMddBypass();
            // The previous bypass value is captured in b and set to true for the whole loop. With
            // DMsingleFile false and bypass true, loadImage sends every file to the
            // ProcessAutodetect path unless the single-stamp toggle is active.
            if (!b) {
            	dataModelInstance.setDMddBypass(true);
            }
            
            // call() runs on backgroundThread, so every data model write and every loadImage in
            // this loop happens off the FX application thread. The files are processed strictly
            // one after another.
            Task<Integer> task = new Task<Integer>() {
                
                @Override
                protected Integer call() throws Exception {

                	for (int i = 0; i < listChooserFiles.size(); i++) {
                        int currentFileIndex = i + 1;
                        File file = listChooserFiles.get(i);
                        dataModelInstance.setDMSelectedFile(file);
                        dataModelInstance.setDMboolInitialLoad(true);
                        dataModelInstance.setDMfileCounter(i);
                        
                        // Only the last file in the list gets dropLoopFinished true. Every earlier
                        // file gets false.
                        if (currentFileIndex == listChooserFiles.size()) {
                        	dataModelInstance.setDMdropLoopFinished(true);                      
                        } else {
                        	dataModelInstance.setDMdropLoopFinished(false);                      
                        }

                        // In the loop the load count is incremented before loadImage runs. In the
                        // single-file path it is incremented after.
                        dataModelInstance.getDMcompletionCounts().set(0, dataModelInstance.getDMcompletionCounts().get(0) + 1);
                        

                    	dataModelInstance.getDMomitPoint().clear();          	
                    	
                        ImageLoad imageLoad = new ImageLoad();
                        imageLoad.loadImage();

                        // Calculate the progress value
                        int totalFiles = listChooserFiles.size();
                        // This is the fraction of files done after this one. For 3 files it gives
                        // 1/3, 2/3 and then 1.0; with a maximum of 1 in updateProgress, that fills
                        // the bar exactly on the last file.
                        double progress = (double) currentFileIndex / totalFiles;

                        String initFolderOpt = prefInit.lookupPrefString("CHOOSEROPT", "Open to Last Folder");

                        if (initFolderOpt.equals("Open to Last Folder")) {
                            String dir = file.getParentFile().getPath();
                            PreferencesInit.setPrefString("LASTFOLDER", dir);
                        }
                        
                        // updateProgress may be called from the worker thread. The bound progress
                        // bar is then updated on the FX application thread.
                        updateProgress(progress, 1);

                    }
                    
                    Thread.sleep(1000);

                 	// This restores the bypass to the value captured before the loop, whether or
                 	// not the loop changed it. It runs only after the pause, so the bypass stays
                 	// on for one second after the last file has loaded.
                 	dataModelInstance.setDMddBypass(b);
                	 	                    
                	return null;
                }
                
            };
            
            // The progress property must be unbound before setValue, because JavaFX rejects
            // setting a bound property. The bar is reset to 0 and then bound to this task.
            mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().unbind();
            mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().setValue(0.0);
            
            mainControllerInstance.progressBarMain.progressProperty().bind(task.progressProperty());
            
            // The success handler runs on the FX application thread, which makes it the place to
            // unbind the bar and reset it to zero. It fires only when call() returns normally.
            task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent t) {
                    // reset the progress bar when the load finishes
                    mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().unbind();
                    mainControllerSingletonInstance.getMainControllerInstance().progressBarMain.progressProperty().setValue(0.0);
                }
            });

            // Start the sequential loading in a separate thread
            backgroundThread = new Thread(task);
            backgroundThread.start();

        } 
    }
    
 	/**
 	 * Open a file chooser window and allow the user to navigate to the desired folder and enter/observe extensions.
	 * 
     * The initial file name and extension filter are taken from the selected file. The image is then saved by the
     * processing class that matches the data model processing path.
	 * 
	 * @param stage                 - parent window
	 * @throws IOException          - exception from save image method
	 */
    public void saveFileChooser(Stage stage) throws IOException {

        Image image = mainControllerSingletonInstance.getMainControllerInstance().ivMainView.getImage();
    	File file = dataModelInstance.getDMSelectedFile();

        // The path is split before the image null check, so a selected file must already be set
        // whenever this method runs. Index 3 is the extension and index 1 is the full file name,
        // which is used as the suggested save name.
        String[] fileComponents = FilePathComponents(file);
        String origExt = fileComponents [3];
        String origFilename = fileComponents [1];

        if (image != null) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save Image");

            FileChooser.ExtensionFilter extFilterALL = new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.tif", "*.tiff", "*.png", "*.bmp");
            FileChooser.ExtensionFilter extFilterJPG = new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
            FileChooser.ExtensionFilter extFilterJPEG = new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
            FileChooser.ExtensionFilter extFilterTIF = new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
            FileChooser.ExtensionFilter extFilterTIFF = new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
            FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
            FileChooser.ExtensionFilter extFilterBMP = new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");

            fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);

            // initial file name definition
            fileChooser.setInitialFileName(origFilename);

            // initial extension definition
            if (origExt.equalsIgnoreCase("jpg")) {
                fileChooser.setSelectedExtensionFilter(extFilterJPG);
            } else if (origExt.equalsIgnoreCase("jpeg")) {
                fileChooser.setSelectedExtensionFilter(extFilterJPEG);
            } else if (origExt.equalsIgnoreCase("tif")) {
                fileChooser.setSelectedExtensionFilter(extFilterTIF);
            } else if (origExt.equalsIgnoreCase("tiff")) {
                fileChooser.setSelectedExtensionFilter(extFilterTIFF);
            } else if (origExt.equalsIgnoreCase("png")) {
                fileChooser.setSelectedExtensionFilter(extFilterPNG);
            } else if (origExt.equalsIgnoreCase("bmp")) {
                fileChooser.setSelectedExtensionFilter(extFilterBMP);
            }

            String initFolderOpt = prefInit.lookupPrefString("CHOOSEROPT", "Open to Last Folder");
            String initFolderLoc = prefInit.lookupPrefString("CHOOSER", "");
            String initLastFolder = prefInit.lookupPrefString("LASTFOLDER", "");
            
            if (initFolderOpt.equals("Open to User Default Folder")) {
                File fChooser = new File(initFolderLoc);
                fileChooser.setInitialDirectory(fChooser);
                
            } else if (initFolderOpt.equals("Open to Last Folder") && (os.toUpperCase().contains("WINDOWS"))) {
                File fChooser = new File(initLastFolder);
                fileChooser.setInitialDirectory(fChooser);

           } 
            // Do nothing to the fileChooser directory for other operating systems

            File saveFile = fileChooser.showSaveDialog(stage);

            if (saveFile != null) {
       	
            	// The saver is picked by the processing path that loadImage last stored in the
            	// data model.
            	if (dataModelInstance.getDMprocessingPath().equals("ProcessSingleStamp")) { 

            		ProcessSingleStamp processSingleStamp = new ProcessSingleStamp();
            		processSingleStamp.saveImageSingleStamp(saveFile.getAbsolutePath());
            		
            	} else if (dataModelInstance.getDMprocessingPath().equals("ProcessSingleFromAuto")) { 
            		
            		ProcessSingleFromAuto processSingleFromAuto = new ProcessSingleFromAuto();
            		processSingleFromAuto.saveImageSingleAuto(saveFile.getAbsolutePath());

            	} else {
System.out.println("Is any other path even possible?"); 
            	}
            	
            	if (initFolderOpt.equals("Open to Last Folder")) {
	                String dir = saveFile.getParentFile().getPath();
	                PreferencesInit.setPrefString("LASTFOLDER", dir);
	            }
            }
        }
    }
    
 	/**
 	 * Extract the various file path components from the passed file.
 	 *    
	 * @param file                - the file from the file chooser
	 * @return                    - full path, file name, file name without extension, extension, folder path
	 */    
    public static String[] FilePathComponents(File file) {
        
        // A relative file is resolved against the working directory before it is split. For
        // example, "/a/b/photo.v2.png" yields {"/a/b/photo.v2.png", "photo.v2.png", "photo.v2",
        // "png", "/a/b"}.
        String filePath = file.getAbsolutePath();

        Path path = Paths.get(filePath);
        String folderPath = path.getParent().toString();
        String fileName = path.getFileName().toString();

        
        int lastDotIndex = fileName.lastIndexOf('.');
        
        String fileNameWithoutExtension;
        String extension;

        // The test is > 0, not >= 0, so a name that starts with its only dot, such as ".png",
        // keeps the whole name and gets an empty extension. "photo.v2.png" splits into "photo.v2"
        // and "png".
        if (lastDotIndex > 0) {
            fileNameWithoutExtension = fileName.substring(0, lastDotIndex);
            extension = fileName.substring(lastDotIndex + 1);
        } else {
            // No extension found
            fileNameWithoutExtension = fileName;
            extension = "";
        }

        return new String[]{filePath, fileName, fileNameWithoutExtension, extension, folderPath};
    }

	public Thread getBackgroundThread() {
		return backgroundThread;
	}
    
}
