import javafx.scene.Parent;
public class ErrorReportController {
	private Parent root;
	public void setDataModel(dataModel dataModel) {}
	public void setRoot(Parent root) { this.root = root; }
	public Parent getRoot() { return root; }
	public void updateErrorReport(String s) {}
}
