import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Starts the program: loads OpenCV's native library, then the main window with mainController's single
 * instance as its controller.
 */

public class Main extends Application {

	@Override
	public void start(Stage stage) throws Exception {
		nu.pattern.OpenCV.loadLocally();

		FXMLLoader loader = new FXMLLoader(Main.class.getResource("/Main.fxml"));
		// mainController.initialize registers getInstance() in mainControllerSingleton, so the view
		// must inject that same instance; the tab controllers are created as usual.
		loader.setControllerFactory(type -> {
			if (type == mainController.class) {
				return mainController.getInstance();
			}
			try {
				return type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		Parent root = loader.load();

		mainController controller = mainController.getInstance();
		controller.setMainStage(stage);
		controller.setRoot(root);

		stage.setTitle("Stamp Crop");
		stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
		stage.setScene(new Scene(root, 1280, 800));
		stage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
