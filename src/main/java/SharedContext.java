import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.ImageView;

/**
 * Image views of the main window, stored under a key ("mainView", "mainViewRect", "mainViewRectBlue"),
 * for the classes that have no direct reference to the controller's fields.
 */

public class SharedContext {

	private static final SharedContext instance = new SharedContext();

	private final Map<String, ImageView> imageViews = new HashMap<>();

	public static SharedContext getInstance() {
		return instance;
	}

	public void setImageView(String key, ImageView imageView) {
		imageViews.put(key, imageView);
	}

	public ImageView getImageView(String key) {
		return imageViews.get(key);
	}
}
