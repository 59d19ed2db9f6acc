import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.TextArea;
import javafx.stage.WindowEvent;

/**
 * Controller of the error report window, which lists the files and subimages that could not be processed.
 */

public class ErrorReportController {
	@FXML private TextArea txtErrorReport;
	private Parent root;
	private dataModel dataModel;

	public void setDataModel(dataModel dataModel) {
		this.dataModel = dataModel;
	}

	public void setRoot(Parent root) {
		this.root = root;
	}

	public Parent getRoot() {
		return root;
	}

	@FXML
	private void initialize() {
		// However the window is opened, it lists the logged failures, one a line. Closing it clears the lists
		// (mainController.errorReportTriggered), so the list shown goes too.
		txtErrorReport.sceneProperty().addListener((obsScene, oldScene, scene) -> {
			if (scene != null) {
				scene.windowProperty().addListener((obsWindow, oldWindow, window) -> {
					if (window != null) {
						window.addEventHandler(WindowEvent.WINDOW_SHOWING, e -> txtErrorReport.setText(String.join("\n", dataModel.getDMunprocessedFiles())));
						window.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> txtErrorReport.clear());
					}
				});
			}
		});
	}

	/**
	 * Show the report text (one unprocessed file per line) in the window.
	 *
	 * @param s                   - the report text
	 */
	public void updateErrorReport(String s) {
		// runs after a queued errorReportTriggered, also when called from a background thread
		Platform.runLater(() -> txtErrorReport.setText(s));
	}
}
