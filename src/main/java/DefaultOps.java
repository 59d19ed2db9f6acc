import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;

/**
 * The Preferences menu: saves the settings of the three tabs and both toggle groups as defaults, loads
 * the saved defaults back into them, resets the defaults to the built-in ones and resets the workspace.
 * Also the alert every controller shows for a refused entry.
 */
public class DefaultOps {

	// The preference keys of the tab values and toggles, the ones saved, loaded and reset here
	// (the interface settings keep theirs).
	private static final String[] DEFAULT_KEYS = {"THRESHOLD", "ROTI", "ROTF", "PAD", "MULTITHRESHOLD",
			"MULTITOLERANCE", "MULTIMINSIZE", "MULTIMAXSIZE", "OUTPUT", "OUTPUTLOC", "OVERWRITE", "PREFIX",
			"CORE", "SUFFIX", "SEP1", "SEP2", "INCPREFIX", "INCCORE", "INCSUFFIX", "CORENAME", "FILEFORMAT",
			"DDTOGGLE", "BGTOGGLE"};

	private mainController mainControllerInstance = mainControllerSingleton.getInstance().getMainControllerInstance();
	private dataModel dataModelInstance = mainControllerSingleton.getInstance().getMainControllerInstance().getDataModel();

	//PREFERENCES
	PreferencesInit prefInit = new PreferencesInit();

	/**
	 * Shows a message over the main window without waiting for it to be closed, so it can be called
	 * from listeners and runLater blocks on the FX thread.
	 */
	public static void showAlert(String title, String text) {
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.setTitle(title);
		alert.setHeaderText(null);
		alert.setContentText(text);
		alert.initOwner(mainControllerSingleton.getInstance().getMainControllerInstance().mainStage);
		alert.show();
	}

	public void btnDefaultsLoadConfirm() {
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.setTitle("Load Saved Defaults");
		alert.setHeaderText(null);
		alert.setContentText("Replace the current settings with the saved defaults?");
		alert.initOwner(mainControllerInstance.mainStage);
		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent() && result.get() == ButtonType.OK) {
			loadMainDefaultValuesFromPreferencesInit();
		}
	}

	/**
	 * Puts the saved defaults (or the built-in ones) into the three tabs, the dataModel and the two
	 * toggle groups, then fires one DataUpdateEvent so a shown image is processed with them.
	 */
	public void loadMainDefaultValuesFromPreferencesInit() {
		// the processing and output tabs fill their fields from the preferences as they do at start
		mainControllerInstance.getTabProcessingController().initialize(null, null);
		mainControllerInstance.getTabOutputController().initialize(null, null);

		// The threshold text is set before its slider, so the slider's listener finds them equal and
		// does not process.
		tabDetectionController tabDetection = mainControllerInstance.getTabDetectionController();
		tabDetection.txtThresholdDetection.setText(prefInit.lookupPrefString("MULTITHRESHOLD", "75"));
		tabDetection.sliderThresholdDetection.setValue(prefInit.lookupPrefDouble("MULTITHRESHOLD", "75"));
		tabDetection.sliderBoxSize.setValue(prefInit.lookupPrefDouble("MULTITOLERANCE", "1.1"));
		// A size typed above a slider's range raised that range; it is raised again so the slider does
		// not clamp the saved size.
		double minSize = prefInit.lookupPrefDouble("MULTIMINSIZE", "100");
		double maxSize = prefInit.lookupPrefDouble("MULTIMAXSIZE", "2000");
		if (minSize > mainControllerInstance.getSliderMaxValue("sliderBoxSizeMin")) {
			mainControllerInstance.setSliderMaxValue("sliderBoxSizeMin", (int) minSize);
		}
		if (maxSize > mainControllerInstance.getSliderMaxValue("sliderBoxSizeMax")) {
			mainControllerInstance.setSliderMaxValue("sliderBoxSizeMax", (int) maxSize);
		}
		tabDetection.sliderBoxSizeMin.setValue(minSize);
		tabDetection.sliderBoxSizeMax.setValue(maxSize);
		tabDetection.txtMinBoxSize.setText(prefInit.lookupPrefString("MULTIMINSIZE", "100"));
		tabDetection.txtMaxBoxSize.setText(prefInit.lookupPrefString("MULTIMAXSIZE", "2000"));

		prefInit.setInitialPrefs();

		selectToggle(mainControllerInstance.getTglgDD(), prefInit.lookupPrefString("DDTOGGLE", "tglbDDAuto"));
		selectToggle(mainControllerInstance.getTglgBG(), prefInit.lookupPrefString("BGTOGGLE", "tglbBGAuto"));

		// sync dataModel into other places
		mainControllerInstance.setDataModelValues();
	}

	private void selectToggle(ToggleGroup toggleGroup, String id) {
		for (Toggle toggle : toggleGroup.getToggles()) {
			if (id.equals(((ToggleButton) toggle).getId())) {
				toggleGroup.selectToggle(toggle);
			}
		}
	}

	/**
	 * Saves the values the dataModel holds (the ones the tabs committed) and the selected toggles.
	 */
	public void btnDefaultsSave() {
		PreferencesInit.setPrefString("THRESHOLD", dataModelInstance.getDMpThreshold());
		PreferencesInit.setPrefString("ROTI", dataModelInstance.getDMpRotI());
		PreferencesInit.setPrefString("ROTF", dataModelInstance.getDMpRotF());
		PreferencesInit.setPrefString("PAD", dataModelInstance.getDMpPad());
		PreferencesInit.setPrefString("MULTITHRESHOLD", dataModelInstance.getDMdThreshold());
		PreferencesInit.setPrefString("MULTITOLERANCE", dataModelInstance.getDMdTol());
		// The detection tab stores slider values such as "100.0"; its size fields take whole numbers.
		PreferencesInit.setPrefString("MULTIMINSIZE", String.valueOf((int) Double.parseDouble(dataModelInstance.getDMdMin())));
		PreferencesInit.setPrefString("MULTIMAXSIZE", String.valueOf((int) Double.parseDouble(dataModelInstance.getDMdMax())));
		PreferencesInit.setPrefString("OUTPUT", String.valueOf(dataModelInstance.getDMoOutput()));
		PreferencesInit.setPrefString("OUTPUTLOC", dataModelInstance.getDMoOutputLoc());
		PreferencesInit.setPrefString("OVERWRITE", String.valueOf(dataModelInstance.getDMoOverwrite()));
		PreferencesInit.setPrefString("PREFIX", dataModelInstance.getDMoPrefix());
		PreferencesInit.setPrefString("CORE", dataModelInstance.getDMoCore());
		PreferencesInit.setPrefString("SUFFIX", dataModelInstance.getDMoSuffix());
		PreferencesInit.setPrefString("SEP1", dataModelInstance.getDMoSep1());
		PreferencesInit.setPrefString("SEP2", dataModelInstance.getDMoSep2());
		PreferencesInit.setPrefString("INCPREFIX", String.valueOf(dataModelInstance.getDMoIncPrefix()));
		PreferencesInit.setPrefString("INCCORE", String.valueOf(dataModelInstance.getDMoIncCore()));
		PreferencesInit.setPrefString("INCSUFFIX", String.valueOf(dataModelInstance.getDMoIncSuffix()));
		PreferencesInit.setPrefString("CORENAME", String.valueOf(dataModelInstance.getDMoCoreName()));
		PreferencesInit.setPrefString("FILEFORMAT", dataModelInstance.getDMoFileFormat());
		PreferencesInit.setPrefString("DDTOGGLE", dataModelInstance.getDMddTgl());
		PreferencesInit.setPrefString("BGTOGGLE", dataModelInstance.getDMbgTgl());

		showAlert("Defaults Saved", "The current settings are saved as the defaults.");
	}

	public void btnDefaultsReset() {
		for (String key : DEFAULT_KEYS) {
			PreferencesInit.removePref(key);
		}

		showAlert("Defaults Reset", "The defaults are the built-in ones again. Load Saved Defaults puts them into the tabs.");
	}

	/**
	 * Clears the shown image, the drawn boxes, the selected file, the images and the box, point,
	 * subimage and error lists of the dataModel; the settings stay as they are.
	 */
	public void btnWorkspaceReset() {
		// The panes are cleared first, while the box lists still name their rectangles.
		ExtractionBoxes extractionBoxes = new ExtractionBoxes();
		extractionBoxes.clearRectanglesFromPane();
		extractionBoxes.enableManualModeAdd(false);
		extractionBoxes.enableExtractionBoxes(false);
		CroppingBoxes croppingBoxes = new CroppingBoxes();
		croppingBoxes.clearRectanglesFromPane();

		MainImageView mainImageView = new MainImageView();
		mainImageView.updateImageView(null, null, null);
		mainControllerInstance.disableSaveButton(true);

		dataModelInstance.setDMSelectedFile(null);
		dataModelInstance.setDMMatOriginal(null);
		dataModelInstance.setDMMatCropped(null);
		dataModelInstance.setDMMatFinal(null);
		dataModelInstance.setDMMatRectanglesBlue(null);
		dataModelInstance.setDMbboxCount(0);
		dataModelInstance.getDMbboxImg().clear();
		dataModelInstance.getDMbboxOrder().clear();
		dataModelInstance.getDMbboxImgPreCombine().clear();
		dataModelInstance.getDMbboxOrderPreCombine().clear();
		dataModelInstance.getDMbboxImgYellow().clear();
		dataModelInstance.getDMbboxDimensionsArrayG().clear();
		dataModelInstance.getDMbboxDimensionsArrayY().clear();
		dataModelInstance.getDMautodetectedRectangles().clear();
		dataModelInstance.getDMextractionRectangles().clear();
		dataModelInstance.getDMblueRectangles().clear();
		dataModelInstance.getDMomitPoint().clear();
		dataModelInstance.getDMomitPointBlue().clear();
		dataModelInstance.getDMfinalSubimagesMat().clear();
		dataModelInstance.getDMfinalSubimagesPath().clear();
		dataModelInstance.getDMunprocessedFiles().clear();
		dataModelInstance.getDMsubimagesWithErrorsList().clear();
		dataModelInstance.setDMcompletionCounts(new ArrayList<>(List.of(0, 0, 0)));
		dataModelInstance.setDMrelativeFilepaths(null);

		// The detection tab shows the box count of the emptied list.
		EventBus.fireEvent(DataUpdateEventBBoxes.DATA_UPDATE_BBOXES, new DataUpdateEventBBoxes());
	}
}
