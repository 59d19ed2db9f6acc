import javafx.scene.Parent;

/**
 * Controller of the drag-and-drop target window: a small window whose drop zone (set up by DragDrop) sends the
 * dropped files straight to the output while the main window is minimised.
 */

public class DDTargetController {
	private Parent root;

	public void setDataModel(dataModel dataModel) {
	}

	public void setRoot(Parent root) {
		this.root = root;
	}

	public Parent getRoot() {
		return root;
	}
}
