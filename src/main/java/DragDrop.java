import javafx.scene.layout.VBox;
public class DragDrop {
	public void DragDropMain(VBox vbox) {}
}
