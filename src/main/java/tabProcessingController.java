import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;

/**
 * Controller of the processing tab: threshold, initial rotation, fine-tuning rotation and padding of
 * the single stamp processing. A value committed with Enter or by leaving the field is checked, put
 * into the dataModel and announced with a DataUpdateEvent, so the shown image is processed again; a
 * refused value is replaced by the last one the dataModel holds.
 */
public class tabProcessingController implements Initializable {

	@FXML public TextField txtThreshold;
	@FXML public TextField txtRotI;
	@FXML public TextField txtRotF;
	@FXML public TextField txtPad;

	private dataModel dataModelInstance;

	public void setDataModel(dataModel dataModel) {
		this.dataModelInstance = dataModel;
	}

	//PREFERENCES
	PreferencesInit prefInit = new PreferencesInit();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		//Initialize controls from the stored preferences, falling back to defaults
		txtThreshold.setText(prefInit.lookupPrefString("THRESHOLD", "100"));
		txtRotI.setText(prefInit.lookupPrefString("ROTI", "0"));
		txtRotF.setText(prefInit.lookupPrefString("ROTF", "0"));
		txtPad.setText(prefInit.lookupPrefString("PAD", "0"));
	}

	public void setupListeners() {
		// The threshold is read with Integer.parseInt by the processing, the other three with
		// Double.parseDouble, so each field is checked the same way.
		addCommitListeners(txtThreshold, () -> dataModelInstance.getDMpThreshold(), "Threshold",
				"Threshold must be a whole number between 0 and 255.", 0, 255, true);
		addCommitListeners(txtRotI, () -> dataModelInstance.getDMpRotI(), "Initial Rotation",
				"Initial Rotation must be a number between -360 and 360.", -360, 360, false);
		addCommitListeners(txtRotF, () -> dataModelInstance.getDMpRotF(), "Fine-Tuning Rotation",
				"Fine-Tuning Rotation must be a number between -360 and 360.", -360, 360, false);
		addCommitListeners(txtPad, () -> dataModelInstance.getDMpPad(), "Padding",
				"Padding must be a number of 0 or more.", 0, Double.MAX_VALUE, false);
	}

	// Enter always commits; losing the focus commits only a value that differs from the dataModel's,
	// so tabbing through a field, or the focus loss that follows an alert, changes nothing.
	private void addCommitListeners(TextField field, Supplier<String> committed, String name, String rangeText,
			double min, double max, boolean wholeNumber) {
		field.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue && !field.getText().equals(committed.get())) {
				commitValue(field, committed, name, rangeText, min, max, wholeNumber);
			}
		});
		field.setOnAction(event -> {
			commitValue(field, committed, name, rangeText, min, max, wholeNumber);
			field.positionCaret(field.getText().length());
		});
	}

	private void commitValue(TextField field, Supplier<String> committed, String name, String rangeText,
			double min, double max, boolean wholeNumber) {
		String v = field.getText().trim();
		String error = null;
		if (v.isEmpty()) {
			error = "You must enter a value in the " + name + " blank.";
		} else {
			try {
				double d = wholeNumber ? Integer.parseInt(v) : Double.parseDouble(v);
				// Written so that NaN fails the check as well.
				if (!(d >= min && d <= max)) {
					error = rangeText;
				}
			} catch (NumberFormatException e) {
				error = rangeText;
			}
		}
		if (error != null) {
			// The old value comes back before the alert takes the focus.
			field.setText(committed.get());
			DefaultOps.showAlert("Invalid Input", error);
			return;
		}
		field.setText(v);
		setDataModelValues();
	}

	/**
	 * Writes the four fields into the dataModel and fires a DataUpdateEvent with every slot empty: the
	 * listeners read the new values from the dataModel.
	 */
	public void setDataModelValues() {
		dataModelInstance.setDMpThreshold(txtThreshold.getText());
		dataModelInstance.setDMpRotI(txtRotI.getText());
		dataModelInstance.setDMpRotF(txtRotF.getText());
		dataModelInstance.setDMpPad(txtPad.getText());

		DataUpdateEvent dataUpdateEvent = new DataUpdateEvent(
				Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), //0-4
				Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), //5-9
				Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), //10-14
				Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), //15-19
				Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), //20-24
				Optional.empty() //25
				);

		EventBus.fireEvent(DataUpdateEvent.DATA_UPDATE, dataUpdateEvent);
	}
}
