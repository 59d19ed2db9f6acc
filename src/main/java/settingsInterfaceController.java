public class settingsInterfaceController {
	public void showInterfaceSettingsDialog(mainController mainController) {}
}
