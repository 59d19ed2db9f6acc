/**
 * Holds the one mainController that the main view injected, so that every other class reaches the same
 * window and dataModel.
 */

public class mainControllerSingleton {

	private static mainControllerSingleton instance;

	private mainController mainControllerInstance;

	public static synchronized mainControllerSingleton getInstance() {
		if (instance == null) {
			instance = new mainControllerSingleton();
		}
		return instance;
	}

	public mainController getMainControllerInstance() {
		return mainControllerInstance;
	}

	public void setMainControllerInstance(mainController mainControllerInstance) {
		this.mainControllerInstance = mainControllerInstance;
	}
}
