import java.io.File;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Controller of the interface settings dialog: where the load and save dialogs open (CHOOSEROPT, one of
 * the three strings FileChooserClass compares) and the user default folder (CHOOSER). The dialog shows
 * the stored values each time it opens and stores them on OK.
 */
public class settingsInterfaceController {

	@FXML private VBox vbSettingsInterface;
	@FXML private ChoiceBox<String> cbChooserOpt;
	@FXML private TextField txtChooser;

	private Stage settingsStage;

	//PREFERENCES
	PreferencesInit prefInit = new PreferencesInit();

	public void showInterfaceSettingsDialog(mainController mainController) {
		// An option never stored shows as "Open to Last Folder", the one FileChooserClass falls back on.
		cbChooserOpt.setValue(prefInit.lookupPrefString("CHOOSEROPT", "Open to Last Folder"));
		txtChooser.setText(prefInit.lookupPrefString("CHOOSER", ""));

		// The view is included in fx:define, outside the main scene, so its root can carry a scene of
		// its own; the stage, its owner and its modality are set once.
		if (settingsStage == null) {
			settingsStage = new Stage();
			settingsStage.setTitle("Interface Settings");
			settingsStage.initOwner(mainController.mainStage);
			settingsStage.initModality(Modality.WINDOW_MODAL);
			settingsStage.setResizable(false);
			settingsStage.setScene(new Scene(vbSettingsInterface));
		}
		settingsStage.show();
	}

	@FXML
	private void btnChooserBrowseClicked(ActionEvent event) {
		chooseFolder("User Default Folder", txtChooser, settingsStage);
	}

	/**
	 * Let the user pick a folder, starting at the one the field names; a picked folder's path goes into
	 * the field. Also the output tab's Browse.
	 *
	 * @return                    - the picked folder, or null when the dialog was cancelled
	 */
	static File chooseFolder(String title, TextField field, Window owner) {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setTitle(title);
		File current = new File(field.getText());
		if (current.isDirectory()) {
			directoryChooser.setInitialDirectory(current);
		}
		File folder = directoryChooser.showDialog(owner);
		if (folder != null) {
			field.setText(folder.getAbsolutePath());
		}
		return folder;
	}

	@FXML
	private void btnOkClicked(ActionEvent event) {
		// The user default folder option needs a folder to open to.
		if (cbChooserOpt.getValue().equals("Open to User Default Folder") && txtChooser.getText().isEmpty()) {
			DefaultOps.showAlert("Invalid Input", "Choose a user default folder with Browse first.");
			return;
		}
		PreferencesInit.setPrefString("CHOOSEROPT", cbChooserOpt.getValue());
		PreferencesInit.setPrefString("CHOOSER", txtChooser.getText());
		settingsStage.hide();
	}

	@FXML
	private void btnCancelClicked(ActionEvent event) {
		settingsStage.hide();
	}
}
