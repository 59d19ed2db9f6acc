public class DefaultOps {
	public static void showAlert(String title, String text) {}
	public void loadMainDefaultValuesFromPreferencesInit() {}
	public void btnDefaultsLoadConfirm() {}
	public void btnDefaultsSave() {}
	public void btnDefaultsReset() {}
	public void btnWorkspaceReset() {}
}
