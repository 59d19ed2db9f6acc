/*
 * Mirrors the output tab's controls into the dataModel. initialize fills the controls from stored
 * preferences: the source folder is used, overwrite is on, the name parts are empty and left out,
 * and the format is "Same as Source" when nothing is stored. setupListeners, which needs
 * setDataModel called first, hooks every control to setDataModelValues. That method copies all
 * thirteen values whichever control changed. Browse picks a folder through
 * settingsInterfaceController.chooseFolder and switches to the folder option only when one was
 * picked.
 */
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;

/**
 * Controller of the output tab: the output folder (the source's or a chosen one), overwrite protection,
 * the parts of the output name and the file format. Every change goes into the dataModel at once; the
 * names are built from it only when stamps are saved, so no DataUpdateEvent is fired.
 */
public class tabOutputController implements Initializable {

	/**
	 * Groups the two radio buttons; rbOutputFolder selected means the output goes to the folder in
	 * txtOutputLoc.
	 */
	@FXML public ToggleGroup tglgOutput;
	@FXML public RadioButton rbOutputSource;
	@FXML public RadioButton rbOutputFolder;
	@FXML public TextField txtOutputLoc;
	@FXML public CheckBox chkOverwrite;
	@FXML public TextField txtPrefix;
	@FXML public TextField txtSep1;
	@FXML public TextField txtCore;
	@FXML public TextField txtSep2;
	@FXML public TextField txtSuffix;
	@FXML public CheckBox chkIncPrefix;
	@FXML public CheckBox chkIncCore;
	@FXML public CheckBox chkIncSuffix;
	@FXML public CheckBox chkCoreName;
	@FXML public ChoiceBox<String> cbFileFormat;

	/**
	 * Stays null until setDataModel; every listener from setupListeners writes through it.
	 */
	private dataModel dataModelInstance;

	public void setDataModel(dataModel dataModel) {
		this.dataModelInstance = dataModel;
	}

	//PREFERENCES
	PreferencesInit prefInit = new PreferencesInit();

	/**
	 * Controls set here fire nothing into the dataModel, since setupListeners adds the listeners
	 * only afterwards.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		//Initialize controls from the stored preferences, falling back to defaults
		if (Boolean.parseBoolean(prefInit.lookupPrefString("OUTPUT", "false"))) {
			rbOutputFolder.setSelected(true);
		} else {
			rbOutputSource.setSelected(true);
		}
		txtOutputLoc.setText(prefInit.lookupPrefString("OUTPUTLOC", ""));
		// Boolean.parseBoolean gives false for anything but "true" in any case, so only this
		// setting starts on when nothing is stored.
		chkOverwrite.setSelected(Boolean.parseBoolean(prefInit.lookupPrefString("OVERWRITE", "true")));
		txtPrefix.setText(prefInit.lookupPrefString("PREFIX", ""));
		txtCore.setText(prefInit.lookupPrefString("CORE", ""));
		txtSuffix.setText(prefInit.lookupPrefString("SUFFIX", ""));
		txtSep1.setText(prefInit.lookupPrefString("SEP1", ""));
		txtSep2.setText(prefInit.lookupPrefString("SEP2", ""));
		chkIncPrefix.setSelected(Boolean.parseBoolean(prefInit.lookupPrefString("INCPREFIX", "false")));
		chkIncCore.setSelected(Boolean.parseBoolean(prefInit.lookupPrefString("INCCORE", "false")));
		chkIncSuffix.setSelected(Boolean.parseBoolean(prefInit.lookupPrefString("INCSUFFIX", "false")));
		chkCoreName.setSelected(Boolean.parseBoolean(prefInit.lookupPrefString("CORENAME", "false")));
		cbFileFormat.setValue(prefInit.lookupPrefString("FILEFORMAT", "Same as Source"));
	}

	public void setupListeners() {
		// A change of the selected radio button copies the whole tab, not only the output choice.
		tglgOutput.selectedToggleProperty().addListener((observable, oldValue, newValue) -> setDataModelValues());
		// Each keystroke in any of these fields fires the listener, so the dataModel always holds
		// the text as typed.
		for (TextField field : List.of(txtOutputLoc, txtPrefix, txtSep1, txtCore, txtSep2, txtSuffix)) {
			field.textProperty().addListener((observable, oldValue, newValue) -> setDataModelValues());
		}
		for (CheckBox box : List.of(chkOverwrite, chkIncPrefix, chkIncCore, chkIncSuffix, chkCoreName)) {
			box.selectedProperty().addListener((observable, oldValue, newValue) -> setDataModelValues());
		}
		cbFileFormat.valueProperty().addListener((observable, oldValue, newValue) -> setDataModelValues());
	}

	// Browse: a chosen folder becomes the output folder and is selected as the output.
	@FXML
	private void btnBrowseClicked(ActionEvent event) {
		// On cancel chooseFolder returns null and leaves the field alone. A picked folder sets the
		// field, whose listener copies the tab, and then selects the folder option, which copies
		// it again.
		if (settingsInterfaceController.chooseFolder("Output Folder", txtOutputLoc, txtOutputLoc.getScene().getWindow()) != null) {
			rbOutputFolder.setSelected(true);
		}
	}

	/**
	 * Copying every control keeps the dataModel equal to the whole tab after any single listener
	 * fires, so no listener needs to know which control changed.
	 */
	public void setDataModelValues() {
		dataModelInstance.setDMoOutput(rbOutputFolder.isSelected());
		dataModelInstance.setDMoOutputLoc(txtOutputLoc.getText());
		dataModelInstance.setDMoOverwrite(chkOverwrite.isSelected());
		dataModelInstance.setDMoPrefix(txtPrefix.getText());
		dataModelInstance.setDMoCore(txtCore.getText());
		dataModelInstance.setDMoSuffix(txtSuffix.getText());
		dataModelInstance.setDMoSep1(txtSep1.getText());
		dataModelInstance.setDMoSep2(txtSep2.getText());
		dataModelInstance.setDMoIncPrefix(chkIncPrefix.isSelected());
		dataModelInstance.setDMoIncCore(chkIncCore.isSelected());
		dataModelInstance.setDMoIncSuffix(chkIncSuffix.isSelected());
		dataModelInstance.setDMoCoreName(chkCoreName.isSelected());
		dataModelInstance.setDMoFileFormat(cbFileFormat.getValue());
	}
}
