import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.opencv.core.Point;

/**
 * The mainController class is responsible for managing the main user interface components
 * of the application. It handles interactions with various UI elements including buttons,
 * toggle groups, image views, and panes. This class also manages the event handling for
 * user actions such as loading files, cropping images, and handling drag-and-drop functionality.
 * 
 * Main responsibilities:
 * - Initializes and manages the main application UI components
 * - Handles user interactions with buttons, toggles, and sliders
 * - Manages the display of images and associated actions
 * - Communicates with other controllers to synchronize application state
 */
public class mainController implements Initializable {
	//<editor-fold defaultstate="collapsed" desc="Initialization">
	@FXML public ToggleButton tglBypass;
	@FXML public ToggleGroup tglgDD;
	@FXML public ToggleGroup tglgBG;
	@FXML public ToggleButton tglbBGBlack;
	@FXML public ToggleButton tglbBGWhite;
	@FXML public ToggleButton tglbBGAuto;
	@FXML public ToggleButton tglbManualModeRemove;
	@FXML public ToggleButton tglbManualModeAdd;
	@FXML private TabPane tabPaneLeft;
	@FXML private Tab tabImageDetection;
	@FXML private TextField txtThreshold;
	@FXML private tabProcessingController tabProcessingController;
	@FXML private tabDetectionController tabDetectionController;
	@FXML private tabOutputController tabOutputController;
	@FXML private settingsInterfaceController settingsInterfaceController;
	@FXML public Button btnLoad;
	@FXML private Button btnSave;
	@FXML private Button btnTarget;
	@FXML private Button btnCleanExtract;
	@FXML public ToggleButton tglbCrop;
	@FXML public ImageView ivMainView;
	@FXML public ImageView ivMainViewRect;
	@FXML public ImageView ivMainViewRectBlue;
	@FXML public Label lblLoaded;
	@FXML public VBox vbMainView;
	@FXML public ProgressBar progressBarMain;
	@FXML public Label lblCompletionReport;
	@FXML public Label lblRecalculating;
	@FXML private Separator vertSeparator;
	@FXML private VBox vbVertSeparator;
	@FXML private HBox hbLeftSidebar;
	@FXML private BorderPane masterBorderPane;
	@FXML private VBox masterVBox;
	@FXML private StackPane spMainView;
	@FXML public Pane paneCroppingPane;
	private SharedContext sharedContext = SharedContext.getInstance();

	public dataModel dataModel = new dataModel();
	public dataModel getDataModel() {
		return dataModel;
	}
	private mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();
	private Parent root; // Store the entire scene

	private Task<Void> task;
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Injections">
	PreferencesInit prefInit = new PreferencesInit();
	private DDTargetController ddTargetController;
	private ErrorReportController errorReportController;
	private DefaultOps defaultOps;

	// Create an instance of MainImageView to update the image in ivMainView
	private MainImageView mainImageView;
	// a Stage for the DDTarget window
	private Stage ddTargetStage; // Store the stage for reuse
	
	// a singleton instance of mainController to trigger initializers
	private static mainController instance;
	
	public Stage mainStage;
	
	private Stage errorReportStage;
	
	// Method to get the singleton instance
	public static mainController getInstance() {
		// If the instance is null, create a new instance
		if (instance == null) {
			// Created lazily on first call. Every later call returns that same object.
			instance = new mainController();
		}
		return instance;
	}
	public void injectMainController() {
		mainControllerSingleton.getInstance().setMainControllerInstance(mainController.getInstance());
	}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Getters/Setters">
	public ToggleButton getTglBypass() {
		return tglBypass;
	}
	public ToggleGroup getTglgDD() {
		return tglgDD;
	}
	public ToggleGroup getTglgBG() {
		return tglgBG;
	}

	public tabProcessingController getTabProcessingController() {
		return tabProcessingController;
	}
	
	public tabDetectionController getTabDetectionController() {
		return tabDetectionController;
	}

	public tabOutputController getTabOutputController() {
		return tabOutputController;
	}

	public void setRoot(Parent root) {
		this.root = root;
	}
	public void setMainStage(Stage mainStage) {
		this.mainStage = mainStage;
	}
	public double getMainStageHeight() {
		return mainStage.getHeight();
	}
	public double getMainStageWidth() {
		return mainStage.getWidth();
	}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Initializer">
	@Override
	public void initialize(URL arg0, ResourceBundle arg1) {	
		// Registers the controller from getInstance() with mainControllerSingleton before any
		// listener below can run.
		injectMainController();
		
		// Set data model for each controller
		tabProcessingController.setDataModel(dataModel);
		tabDetectionController.setDataModel(dataModel);
		tabOutputController.setDataModel(dataModel);

		// Set up listeners for each controller
		tabProcessingController.setupListeners();
		tabProcessingController.setDataModelValues();
		tabDetectionController.setupListeners();
		tabDetectionController.setDataModelValues();
		tabOutputController.setupListeners();
		tabOutputController.setDataModelValues();
		
		initDDTargetController();
		initErrorReportController();
		
		// main window layout panes bind height and width for auto resizing
		// left sidebar height
		masterBorderPane.prefHeightProperty().bind(masterVBox.heightProperty());
		hbLeftSidebar.prefHeightProperty().bind(masterBorderPane.heightProperty());
		vbVertSeparator.prefHeightProperty().bind(hbLeftSidebar.heightProperty());
		// The separator is kept 60 px shorter than its container.
		vertSeparator.prefHeightProperty().bind(vbVertSeparator.heightProperty().subtract(60));

		
		vbMainView.prefHeightProperty().bind(masterBorderPane.heightProperty());
		// main window layout panes bind height and width for auto resizing
		vbMainView.prefWidthProperty().bind(masterBorderPane.widthProperty());
		paneCroppingPane.prefHeightProperty().bind(vbMainView.heightProperty());
		paneCroppingPane.prefWidthProperty().bind(vbMainView.widthProperty());
		spMainView.prefHeightProperty().bind(paneCroppingPane.heightProperty());
		spMainView.prefWidthProperty().bind(paneCroppingPane.widthProperty());
		
		
		// Adjust the fit width and fit height of the image views based on the size of spMainView
		spMainView.prefWidthProperty().addListener((observable, oldValue, newValue) -> {
		  ivMainView.setFitWidth(newValue.doubleValue());
		  ivMainViewRect.setFitWidth(newValue.doubleValue());
		  ivMainViewRectBlue.setFitWidth(newValue.doubleValue());
		});
	
		spMainView.prefHeightProperty().addListener((observable, oldValue, newValue) -> {
		  ivMainView.setFitHeight(newValue.doubleValue());
		  ivMainViewRect.setFitHeight(newValue.doubleValue());
		  ivMainViewRectBlue.setFitHeight(newValue.doubleValue());
		});
					
	    // Other classes fetch these views from the shared context by these keys, so the key
	    // strings must not change.
	    sharedContext.setImageView("mainView", ivMainView);
	    sharedContext.setImageView("mainViewRect", ivMainViewRect);
	    sharedContext.setImageView("mainViewRectBlue", ivMainViewRectBlue);
	    
	    // context menu for right clicking the ivMainViewRect to remove the green, yellow or blue box
	    ContextMenu rightClickMenu = new ContextMenu();
	    
	    MenuItem rcMenuItem1;
	    MenuItem rcMenuItem2;
	    MenuItem rcMenuItem3;
	    rcMenuItem1 = new MenuItem("Remove Green Box");
	    rcMenuItem2 = new MenuItem("Remove Yellow Box");
	    rcMenuItem3 = new MenuItem("Remove Blue Box");
	    
	    // Write values of prefs into the dataModel for sync on startup
	    prefInit.setInitialPrefs();
	    
	    defaultOps = new DefaultOps();
	//</editor-fold>
		
	//<editor-fold defaultstate="collapsed" desc="Drag&Drop init">
	    // Listener to set up drag-and-drop functionality once the scene is available
	    vbMainView.sceneProperty().addListener(new ChangeListener<Scene>() {
	        @Override
	        public void changed(ObservableValue<? extends Scene> observable, Scene oldValue, Scene newValue) {
	            if (newValue != null && mainControllerSingleton.getInstance() != null) {
	                DragDrop dragDrop = new DragDrop();
	                dragDrop.DragDropMain(vbMainView); // Call DragDropMain to set up the event handlers											   
	            }
	        }
	    });
	   //</editor-fold>
	    
	//<editor-fold defaultstate="collapsed" desc="Double-click init">
	    // Double-click to open Load File dialog
        vbMainView.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
            	// Double-clicks are ignored in manual add mode, so drawing boxes does not open the
            	// file chooser.
            	if (!tglbManualModeAdd.isSelected()) {
                    // Double Left-click event
                    Stage mainStage = (Stage) btnLoad.getScene().getWindow();
                    FileChooserClass fileChooser = new FileChooserClass(); // Create an instance of FileChooserClass
                    fileChooser.loadFileChooser(mainStage); // Call loadFileChooser method from FileChooserClass
                }
            }
        });
    //</editor-fold>
	    
        // only gets appropriate mouse event; right-click
	    MouseEvent[] mouseEvent = new MouseEvent[1];
        ivMainViewRect.setOnMouseClicked(event -> {
        	mouseEvent[0] = event;
            if (event.getButton() == MouseButton.SECONDARY && tglbManualModeRemove.isSelected()) {
            	// Get the bounds of the ivMainViewRect
                Bounds imageViewBounds = ivMainViewRect.getBoundsInParent();
                
                // Adjust the release coordinates based on the imageViewBounds
                double x1 = mouseEvent[0].getX();
                double y1 = mouseEvent[0].getY();
                double adjustedReleaseX = x1 + imageViewBounds.getMinX();
                double adjustedReleaseY = y1 + imageViewBounds.getMinY();
                                
                // Two coordinate spaces are used below. Yellow extraction rectangles are children
                // of paneCroppingPane, so they are tested with the click shifted by the view's
                // offset in its parent. Green and blue rectangles are tested with image pixel
                // coordinates from truePoint.
                Point pointRaw = new Point(adjustedReleaseX, adjustedReleaseY);
      
                // get true coordinates of pointTrue
                Point pointTrue = truePoint(x1, y1);
                				
               	//Check to show context menu using the adjusted release coordinates
            	// point in the green rectangle
    		    if (isPointInsideGreenRectangle(pointTrue)) {
    		    	// Each item is offered only when the click lies in a box of its colour. The
    		    	// contains check stops the same MenuItem from being added twice across clicks.
    		    	if (rightClickMenu.getItems().contains(rcMenuItem1) == false) {
    		    		rightClickMenu.getItems().add(rcMenuItem1);
    		    	}
    		    } else if (rightClickMenu.getItems().contains(rcMenuItem1) == true) {
    		        rightClickMenu.getItems().remove(rcMenuItem1);
    		    }
            	// point in the yellow rectangle
    		    if (isPointInsideYellowRectangle(pointRaw)) {
    		    	if (rightClickMenu.getItems().contains(rcMenuItem2) == false) {
    			        rightClickMenu.getItems().add(rcMenuItem2);
    		    	}
    		    } else if (rightClickMenu.getItems().contains(rcMenuItem2) == true) {
    		        rightClickMenu.getItems().remove(rcMenuItem2);
    		    }
               	// point in the blue rectangle
    		    if (isPointInsideBlueRectangle(pointTrue)) {
    		    	if (rightClickMenu.getItems().contains(rcMenuItem3) == false) {
    			        rightClickMenu.getItems().add(rcMenuItem3);
    		    	}
    		    } else if (rightClickMenu.getItems().contains(rcMenuItem3) == true) {
    		        rightClickMenu.getItems().remove(rcMenuItem3);
    		    }
            	// show the context menu
    		    if (isPointInsideGreenRectangle(pointTrue) || isPointInsideYellowRectangle(pointRaw) || isPointInsideBlueRectangle(pointTrue)) {
    		        rightClickMenu.show(ivMainViewRect, event.getScreenX(), event.getScreenY());
    		    }
            }
        });
        
	//<editor-fold defaultstate="collapsed" desc="Rectangles Context Menu">
        rcMenuItem1.setOnAction(e -> {
            if (ivMainViewRect.getImage() != null) {
                double x1 = mouseEvent[0].getX();
                double y1 = mouseEvent[0].getY();

                // Get true coordinates
                Point point = truePoint(x1, y1);
                
                // The green box is not removed here. Only the click point, in image pixels, is
                // recorded in the omit list.
                dataModel.getDMomitPoint().add(point);
                
	            // sync dataModel into other places
	            setDataModelValues();
            }
        });

        rcMenuItem2.setOnAction(e -> {
            if (ivMainViewRect.getImage() != null) {
                // Get the bounds of the ivMainViewRect
                Bounds imageViewBounds = ivMainViewRect.getBoundsInParent();

                double x1 = mouseEvent[0].getX();
                double y1 = mouseEvent[0].getY();
                
                // Adjust the release coordinates based on the imageViewBounds
                double adjustedReleaseX = x1 + imageViewBounds.getMinX();
                double adjustedReleaseY = y1 + imageViewBounds.getMinY();
                
                // Walking backwards finds the last-added rectangle first, and the break removes
                // only that one even when rectangles overlap. The rectangle leaves both the data
                // model list and the pane, keeping the two in step.
                for (int i = dataModel.getDMextractionRectangles().size() - 1; i > -1; i--) {
                    if (dataModel.getDMextractionRectangles().get(i).contains(adjustedReleaseX, adjustedReleaseY)) {
                        Rectangle rectangle = dataModel.getDMextractionRectangles().get(i);
                        // delete rect
                        dataModel.getDMextractionRectangles().remove(rectangle);
                        // remove rect visually from pane
                        paneCroppingPane.getChildren().remove(rectangle);
                        break;
                    }
                }

	            // sync dataModel into other places
	            setDataModelValues();
            }
        });

        rcMenuItem3.setOnAction(e -> {
            if (ivMainViewRect.getImage() != null) {
                double x1 = mouseEvent[0].getX();
                double y1 = mouseEvent[0].getY();

                // Get true coordinates
                Point point = truePoint(x1, y1);
                
                // Like the green item, this records only the click point, in image pixels, in the
                // blue omit list.
                dataModel.getDMomitPointBlue().add(point);
                
	            // sync dataModel into other places
	            setDataModelValues();
            }
        });        
	 //</editor-fold>

        // get toggle DD value on change
        tglgDD.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            // Selection can become null while switching toggles. Nothing is synced then.
            if (newToggle != null) {
                // Access the ID of the newly selected toggle button
                ToggleButton selectedButton = (ToggleButton) newToggle;
                String buttonId = selectedButton.getId();

                // Additional logic based on the button ID
                if ("tglbDDMulti".equals(buttonId) || "tglbDDAuto".equals(buttonId)) {
                	// enable manual autoremove and disable clear extraction
                	// if coming from SingleDD mode
            		tabDetectionController.disableButtonIndividual(false);
            		tabDetectionController.disableButtonExtract(false);

                } else if ("tglbDDSingle".equals(buttonId)) {
                	// disable manual autoremove and clear extraction
            		tabDetectionController.disableButtonIndividual(true);
            		tabDetectionController.disableButtonExtract(true);
                }

	            // sync dataModel into other places
	            setDataModelValues();
            }
        });
        
        // while Crop is on, the view shows the image the crop cuts
        tglbCrop.selectedProperty().addListener((observable, oldValue, newValue) -> new CroppingBoxes().showCropSource(newValue));

        // get toggle BG value on change
        tglgBG.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            if (newToggle != null) {
	            // sync dataModel into other places
	            setDataModelValues();
            }
        });
        
        // Deferred to a later pulse on the FX thread, so preference defaults are applied only
        // after initialize has finished wiring every listener.
        Platform.runLater(() -> defaultOps.loadMainDefaultValuesFromPreferencesInit());
        
        // sync dataModel into other places
        setDataModelValues();

	}
    //</editor-fold>
	
	// DD Target init
	private void initDDTargetController() {
		try {
			// Loaded once at start-up. On an IOException only the stack trace is printed and
			// ddTargetController stays null.
			FXMLLoader loader = new FXMLLoader(getClass().getResource("DDTarget.fxml"));
			Parent root = loader.load();
			ddTargetController = loader.getController();
			ddTargetController.setDataModel(dataModel);
			ddTargetController.setRoot(root); // Store the root in DDTargetController
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public DDTargetController getDDTargetController() {
		return ddTargetController;
	}
	
	// Error Report init
	private void initErrorReportController() {
		try {
			// As with the target window, a load failure leaves errorReportController null.
			FXMLLoader loader = new FXMLLoader(getClass().getResource("ErrorReport.fxml"));
			Parent root = loader.load();
			errorReportController = loader.getController();
			errorReportController.setDataModel(dataModel);
			errorReportController.setRoot(root); // Store the root in ErrorReportController
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public ErrorReportController getErrorReportController() {
		return errorReportController;
	}
	
	// Preferences Menu Items
	public void btnDefaultsLoadConfirm() {
		DefaultOps defaultOps = new DefaultOps();
		defaultOps.btnDefaultsLoadConfirm();
	}
	public void btnDefaultsSave() {
		DefaultOps defaultOps = new DefaultOps();
		defaultOps.btnDefaultsSave();
	}
	public void btnDefaultsReset() {
		DefaultOps defaultOps = new DefaultOps();
		defaultOps.btnDefaultsReset();
	}
	public void btnWorkspaceReset() {
		
		DefaultOps defaultOps = new DefaultOps();
		defaultOps.btnWorkspaceReset();
	}
	
	public void btnInterfaceSettings() {
	    settingsInterfaceController.showInterfaceSettingsDialog(this);
	}
	
	//<editor-fold defaultstate="collapsed" desc="Button Handling">	
	// Method to handle the Load Files button click
	@FXML
	private void btnLoadClicked(ActionEvent event) {
		
        Stage mainStage = (Stage) btnLoad.getScene().getWindow();
        FileChooserClass fileChooser = new FileChooserClass(); // Create an instance of FileChooserClass
        fileChooser.loadFileChooser(mainStage); // Call loadFileChooser method from FileChooserClass
	}
	
	// Method to handle the Save Files button click
	@FXML
	private void btnSaveClicked(ActionEvent event) throws IOException {
		
	    Stage mainStage = (Stage) btnSave.getScene().getWindow();
	    FileChooserClass fileChooser = new FileChooserClass(); // Create an instance of FileChooserClass
	    fileChooser.saveFileChooser(mainStage); // Call saveFileChooser method from FileChooserClass
	}
	
	@FXML
	private void btnTargetClicked(ActionEvent event) {
		try {

		// Create the stage only if it doesn't already exist
		if (ddTargetStage == null) {
			ddTargetStage = new Stage();
			ddTargetStage.setTitle("Drag & Drop Target");
		    // Get the root from DDTargetController
		    Parent root = ddTargetController.getRoot();
		    // Set scene to the stage
		    ddTargetStage.setScene(new Scene(root));
		    // JavaFX allows modality to be set only before a stage is first shown, so it is set
		    // once inside the creation branch.
		    ddTargetStage.initModality(Modality.APPLICATION_MODAL);
		    ddTargetStage.showingProperty().addListener((observable, oldValue, newValue) -> {
		        if (newValue) {
		            // Stage is about to be shown
		            // Calculate the centered position
		            double newX = mainStage.getX() + (mainStage.getWidth() - ddTargetStage.getWidth()) / 2;
		            double newY = mainStage.getY() + (mainStage.getHeight() - ddTargetStage.getHeight()) / 2;

		            // Set the new position
		            ddTargetStage.setX(newX);
		            ddTargetStage.setY(newY);
		        }
		    });
		}
	    // Toggle the visibility of the existing stage
	    if (ddTargetStage.isShowing()) {
	        ddTargetStage.hide();
	    } else {
	        ddTargetStage.show();
	    }
		
		/**
		 * CODE THAT MAKES THE WINDOW ONLY STICK WHEN DROPZONE CLOSES
		 */
	    // Store the previous state of the MainWindow
	    boolean b = dataModel.getDMddBypass();
	    if (b == false) {
		    dataModel.setDMddBypass(true);
	    }
	    
	    // Get the main window stage
    	Stage mainWindow = (Stage) btnTarget.getScene().getWindow();
    	
        // Add a listener to handle when the DropZoneApp is closed
        ddTargetStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                // Restore the previous state of the MainWindow
                dataModel.setDMddBypass(b);
			    mainWindow.setIconified(false);
            }
        });

        // The main window is minimised while the target is shown, and the close handler above
        // restores it.
        mainWindow.setIconified(true);
		ddTargetStage.show();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	// DD Bypass toggle
	@FXML
	private void btnDDBypass(ActionEvent event) {
		
		dataModel.setDMddBypass(tglBypass.isSelected());
    	
		if (tglBypass.isSelected()) {
			// With bypass on, the final image and all box data are cleared, and the view is
			// refreshed with a null image.
			dataModel.setDMMatFinal(null);

			// clear extraction rectangles from existence (if any)
	    	ExtractionBoxes extractionBoxes = new ExtractionBoxes();
	    	extractionBoxes.clearRectanglesFromPane();
			// Manual add and remove are turned off and disabled, since they need the boxes just
			// cleared.
			disableManualAddButton(true);
	    	disableManualRemoveButton(true);
	    	disableCleanExtract(true);
	    	dataModel.getDMbboxImg().clear();
			dataModel.getDMbboxOrder().clear();
			
			// Update and refresh the image within ivMainView
			MainImageView mainImageView = new MainImageView();
			mainImageView.updateImageView(dataModel.getDMMatFinal(), null, null);
		}
	}
	
	// for toggling the image view crop boxes
	@FXML
	private void tglbCrop(ActionEvent event) {
		if (tglbCrop.isSelected()) {
			
			CroppingBoxes croppingBoxes = new CroppingBoxes();
		    croppingBoxes.enableCroppingBoxes(true);
		    
			// Crop mode excludes both manual modes, so only one mode drives the cropping pane at a
			// time.
			tglbManualModeRemove.setSelected(false);
			tglbManualModeAdd.setSelected(false);
			paneCroppingPane.setMouseTransparent(false);
			paneCroppingPane.setPickOnBounds(true);
		}
	}
	
	// for toggling allowing rectangle management
	@FXML
	private void setTglbManualModeRemove(ActionEvent event) {
		if (tglbManualModeRemove.isSelected()) {
			tglbCrop.setSelected(false);
		} else {
			paneCroppingPane.setMouseTransparent(false);
			paneCroppingPane.setPickOnBounds(true);
		}
	}
	
	// for toggling adding manual extraction rectangles
	@FXML
	private void tglbManualModeAdd(ActionEvent event) {
		if (tglbManualModeAdd.isSelected()) {
	        // Starting manual add discards extraction rectangles, blue rectangles, blue omit
	        // points and the blue rectangle image, so new boxes start from an empty set.
	        if (!dataModel.getDMextractionRectangles().isEmpty()) {
	        	dataModel.getDMextractionRectangles().clear();
	        }
	        if (!dataModel.getDMblueRectangles().isEmpty()) {
	        	dataModel.getDMblueRectangles().clear();
	        }
	        if (!dataModel.getDMomitPointBlue().isEmpty()) {
	        	dataModel.getDMomitPointBlue().clear();
	        }
	        if (dataModel.getDMMatRectanglesBlue() != null) {
	        	dataModel.setDMMatRectanglesBlue(null);
	        }

			tglbCrop.setSelected(false);
	
			paneCroppingPane.setMouseTransparent(false);
			paneCroppingPane.setPickOnBounds(true);
			
	        ExtractionBoxes extractionBoxes = new ExtractionBoxes();
	        extractionBoxes.enableExtractionBoxes(true);
		} else {
			// Leaving manual add stops box drawing and removes any drawn rectangles from the pane.
			ExtractionBoxes extractionBoxes = new ExtractionBoxes();
	        extractionBoxes.enableExtractionBoxes(false);
			extractionBoxes.clearRectanglesFromPane();
		}
	}
	
	// for the clean extraction button
	@FXML
	private void btnCleanExtract(ActionEvent event) {
		ExtractionBoxes extractionBoxes = new ExtractionBoxes();
		extractionBoxes.extractExtractionBoxes();
	}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Event Handling">		
	public void setDataModelValues() {
		Boolean bDDBypass = tglBypass.isSelected();
        Toggle selectedToggleDD = tglgDD.getSelectedToggle();
        // The stored preference is the fallback when no DD toggle is selected. A selected
        // ToggleButton's id replaces it.
        String tglDDid = prefInit.lookupPrefString("DDTOGGLE", "tglbDDAuto");
        
        if (selectedToggleDD != null && selectedToggleDD instanceof ToggleButton) {
            ToggleButton selectedButtonDD = (ToggleButton) selectedToggleDD;
            tglDDid = selectedButtonDD.getId();
        }
        
        Toggle selectedToggleBG = tglgBG.getSelectedToggle();
        String tglBGid = prefInit.lookupPrefString("BGTOGGLE", "tglbBGAuto");
        if (selectedToggleBG != null && selectedToggleBG instanceof ToggleButton) {
            ToggleButton selectedButtonBG = (ToggleButton) selectedToggleBG;
            tglBGid = selectedButtonBG.getId();
        }

		// Update dataModel
		dataModel.setDMddBypass(bDDBypass);
		dataModel.setDMddTgl(tglDDid);
		dataModel.setDMbgTgl(tglBGid);

		// Only the two toggle ids are carried. Every other field is empty, leaving the matching
		// data untouched.
		DataUpdateEvent dataUpdateEvent = new DataUpdateEvent(
			    Optional.empty(), // homographyMatrix
			    Optional.of(tglDDid),
			    Optional.of(tglBGid),
			    Optional.empty(), // matTextOverlay
			    Optional.empty(), // srcMatOriginal
			    Optional.empty(), // workBackGroundMatBr
			    Optional.empty(), // ocrMat
			    Optional.empty(), // ocrStartBounding
			    Optional.empty(), // numOfSubImg
			    Optional.empty(), // currentSubImg
			    Optional.empty(), // paneMat
			    Optional.empty(), // textAnnotationList
			    Optional.empty(), // dstMatOutputGS
			    Optional.empty(), // editedImageOutput
			    Optional.empty(), // dstMatOutputR
			    Optional.empty(), // dstMatOutputG
			    Optional.empty(), // dstMatOutputB
			    Optional.empty(), // bboxImg
			    Optional.empty(), // bboxOrder
			    Optional.empty(), // extractionRectangles
			    Optional.empty(), // autodetectedRectangles
			    Optional.empty(), // blueRectangles
			    Optional.empty(), // omitPoint 
			    Optional.empty(), // omitPointBlue
			    Optional.empty(), // map autodetectedROI
			    Optional.empty()  // map extractionROI
			);

		// Fire the event
		EventBus.fireEvent(DataUpdateEvent.DATA_UPDATE, dataUpdateEvent);
	}
	
	// tab switcher
	public void tabSwitcher(String tabID) {
		// Tab indexes are fixed: 0 is processing and 1 is detection. Any other id changes nothing.
		if ("tabProcessingTab".equals(tabID)) {
			tabPaneLeft.getSelectionModel().select(0);
		} else if ("tabDetectionTab".equals(tabID)) {
			tabPaneLeft.getSelectionModel().select(1);
		}
	}
	
	// methods to read/set sliders and disable/enable individual buttons based on outside prefs
	public double getSliderMaxValue(String sliderID) {
		// The slider is looked up by id inside the second tab only. sliderID must name a Slider
		// there, or the lookup yields null and the call throws.
		Tab tabWithSlider = tabPaneLeft.getTabs().get(1);
		Slider slider = (Slider) tabWithSlider.getContent().lookup("#"+sliderID);
		return slider.getMax();
	}
	
	public void setSliderMaxValue(String sliderID, int value) {
		Tab tabWithSlider = tabPaneLeft.getTabs().get(1);
		Slider slider = (Slider) tabWithSlider.getContent().lookup("#"+sliderID);
		slider.setMax(value);
	}
	
	public void setValueSliderBoxSizeMax(double d) {
		Tab tabWithSlider = tabPaneLeft.getTabs().get(1);
		Slider slider = (Slider) tabWithSlider.getContent().lookup("#sliderBoxSizeMax");
		slider.setValue(d);
	}
	
	public void disableSaveButton(boolean b) {
		btnSave.setDisable(b);
	}
	
	public void disableManualRemoveButton(boolean b) {
		// The toggle is deselected before it is disabled, so a disabled mode is never left active.
		if (b) {
			tglbManualModeRemove.setSelected(false);
		}
		tglbManualModeRemove.setDisable(b);
	}
	public void disableManualAddButton(boolean b) {
		if (b) {
			tglbManualModeAdd.setSelected(false);
		}
		tglbManualModeAdd.setDisable(b);
	}
	public void disableCleanExtract(boolean b) {
		btnCleanExtract.setDisable(b);
	}
	
	public void setVisibilityRecalculating(boolean b) {
		lblRecalculating.setVisible(b);
	}
	
	public void setToggleCropTo(boolean b) {
		tglbCrop.setSelected(b);
	}
	//</editor-fold>
	
	@FXML
	public void errorReportTriggered(ActionEvent event) {
	    try {
		    // Stage work runs on the FX thread, so this may be called from background work.
		    Platform.runLater(() -> {
			    // Create or retrieve the stage
			    Parent root = errorReportController.getRoot();
			    
			    // The stage, its modality and its scene are created once and then reused on later
			    // reports.
			    if (errorReportStage == null) {
			    	errorReportStage = new Stage();
			    	errorReportStage.setTitle("Error Report");
			    	errorReportStage.initModality(Modality.APPLICATION_MODAL);
			    	errorReportStage.showingProperty().addListener((observable, oldValue, newValue) -> {
			    		if (newValue) {
			    			// Stage is about to be shown
			    			// Calculate the centered position
			    			double newX = mainStage.getX() + (mainStage.getWidth() - errorReportStage.getWidth()) / 2;
			    			double newY = mainStage.getY() + (mainStage.getHeight() - errorReportStage.getHeight()) / 2;

			    			// Set the new position
			    			errorReportStage.setX(newX);
			    			errorReportStage.setY(newY);
			    		}
			    	});
				}
				if (errorReportStage.getScene() == null) {
					errorReportStage.setScene(new Scene(root));
				}
				
			    // Clear the arrays after the stage is closed
			    errorReportStage.setOnHidden(e -> {
			    	dataModel.getDMunprocessedFiles().clear();
			    	dataModel.getDMsubimagesWithErrorsList().clear();
			    });

				errorReportStage.show();
		    });
		    
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	public void addErrorToLog(String s, int subimage) {
		boolean matchFound = false;
		String t = "";
		
		// A subimage above zero adds a suffix, for example "/a/img.tif (subimage 2)". Zero or
		// negative means the whole file. A selected file must be set before this is called.
		if (subimage > 0) {
			t = dataModel.getDMSelectedFile().getAbsolutePath() + " (subimage " + String.valueOf(subimage) + ")";
		} else {
			t = dataModel.getDMSelectedFile().getAbsolutePath();
		}
		
		for (int a=0; a < dataModel.getDMunprocessedFiles().size(); a++) {
			// Duplicate entries are detected by substring, not equality. If an entry for
			// "/a/img.tif (subimage 2)" already exists, a later error for "/a/img.tif" with
			// subimage 0 is skipped, because the plain path is contained in it.
			if (dataModel.getDMunprocessedFiles().get(a).contains(t)) {
				matchFound = true;
				break;
			}
		}
		if (matchFound == false) {
			// The stored entry is the message prefix followed by the path text. The duplicate
			// check compares only the path part.
			dataModel.getDMunprocessedFiles().add(s + t);
		}
	}
	
	public double stageWidth() {
		// Reads the width through the singleton's registered controller, not through this
		// instance's mainStage.
		return mainControllerSingletonInstance.getMainControllerInstance().getMainStageWidth();
	}
	
	//<editor-fold defaultstate="collapsed" desc="get point">
	public Point truePoint(double x1, double y1) {
        // get ivMainView image dimensions
        double ivImgW = ivMainView.getImage().getWidth();
        double ivImgH = ivMainView.getImage().getHeight();
        
        // get ivMainView view dimensions
        double ivFitW = ivMainView.getFitWidth();
        double ivFitH = ivMainView.getFitHeight();
        
        // get aspect ratios for both dimensions
        double aspectRatioImg = ivImgW / ivImgH;
        double aspectRatioFit = ivFitW / ivFitH;
        
        // get scaling factors
        double scaleX = ivImgW / ivFitW;
        double scaleY = ivImgH / ivFitH;
        
        // get true coordinates
        double ptY;
        double ptX;
        // One factor scales both axes, which fits a view that keeps the image's proportions: when
        // the image is relatively taller than the view it fills the fit height, so the height
        // ratio applies. Example: a 2000x1000 image in an 800x800 view gives 2.0 against 1.0, so
        // the width ratio 2.5 is used and a click at (400, 200) maps to (1000, 500).
        if (aspectRatioImg < aspectRatioFit) {
            // The image is scaled based on its height
            ptY = scaleY * y1;
            ptX = scaleY * x1;
        } else {
            // The image is scaled based on its width
            ptY = scaleX * y1;
            ptX = scaleX * x1;
        }
        return new Point(ptX, ptY);
	}
   //</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="check rectangles">	
  	// Method to check if a point is inside the green rectangle
    private boolean isPointInsideGreenRectangle(Point rcPoint) {
        boolean isWithinBounds = false;

        // Check if the point is inside any rectangle
        for (int i = 0; i < dataModel.getDMautodetectedRectangles().size(); i++) {
            if (dataModel.getDMautodetectedRectangles().get(i).contains(rcPoint.x, rcPoint.y)) {
                isWithinBounds = true;
                break;  // No need to check further if one rectangle contains the point
            }
        }

        return isWithinBounds;
    }
	
  	// Method to check if a point is inside the yellow rectangle
    private boolean isPointInsideYellowRectangle(Point rcPoint) {
        boolean isWithinBounds = false;

        // Check if the point is inside any rectangle
        for (int i = 0; i < dataModel.getDMextractionRectangles().size(); i++) {
            if (dataModel.getDMextractionRectangles().get(i).contains(rcPoint.x, rcPoint.y)) {
                isWithinBounds = true;
                break;  // No need to check further if one rectangle contains the point
            }
        }

        return isWithinBounds;
    }	
    
  	// Method to check if a point is inside the blue rectangle
    private boolean isPointInsideBlueRectangle(Point rcPoint) {
        boolean isWithinBounds = false;

        // Check if the point is inside any rectangle
        for (int i = 0; i < dataModel.getDMblueRectangles().size(); i++) {
            if (dataModel.getDMblueRectangles().get(i).contains(rcPoint.x, rcPoint.y)) {
                isWithinBounds = true;
                break;  // No need to check further if one rectangle contains the point
            }
        }

        return isWithinBounds;
    }	
    // </editor-fold>

}
