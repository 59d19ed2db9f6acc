/*
 * Reads and writes the user's settings as text in one preferences node, which every instance and
 * the static setters share, and copies them into the main window's dataModel. setInitialPrefs
 * fills 23 model fields. Its fallbacks equal dataModel's own starting values, so with nothing
 * stored each field gets the value it starts with.
 */
import java.util.prefs.Preferences;

/**
 * The user's stored settings (java.util.prefs). Every lookup names its own fallback, so a key that was
 * never saved, or was reset, reads as the built-in default.
 */

public class PreferencesInit {

	private static final Preferences prefs = Preferences.userNodeForPackage(PreferencesInit.class);

	public String lookupPrefString(String key, String defaultValue) {
		return prefs.get(key, defaultValue);
	}

	/**
	 * Parses the stored or fallback text, so a stored value such as "abc" throws
	 * NumberFormatException, while "1.1" gives 1.1.
	 */
	public double lookupPrefDouble(String key, String defaultValue) {
		return Double.parseDouble(prefs.get(key, defaultValue));
	}

	public static void setPrefString(String key, String value) {
		prefs.put(key, value);
	}

	/**
	 * After removal, the next lookup of the key returns whatever fallback that call passes.
	 */
	public static void removePref(String key) {
		prefs.remove(key);
	}

	/**
	 * Write the stored processing, detection and output values (or their defaults) into the dataModel.
	 */
	public void setInitialPrefs() {
		// The model is reached through mainControllerSingleton, so this must run after the
		// controller has been registered there.
		dataModel dm = mainControllerSingleton.getInstance().getMainControllerInstance().getDataModel();
		dm.setDMpThreshold(lookupPrefString("THRESHOLD", "100"));
		dm.setDMpRotI(lookupPrefString("ROTI", "0"));
		dm.setDMpRotF(lookupPrefString("ROTF", "0"));
		dm.setDMpPad(lookupPrefString("PAD", "0"));
		dm.setDMdThreshold(lookupPrefString("MULTITHRESHOLD", "75"));
		dm.setDMdTol(lookupPrefString("MULTITOLERANCE", "1.1"));
		dm.setDMdMin(lookupPrefString("MULTIMINSIZE", "100"));
		dm.setDMdMax(lookupPrefString("MULTIMAXSIZE", "2000"));
		// Boolean.parseBoolean gives true only for "true" in any letter case, so any other stored
		// text reads as false.
		dm.setDMoOutput(Boolean.parseBoolean(lookupPrefString("OUTPUT", "false")));
		dm.setDMoOutputLoc(lookupPrefString("OUTPUTLOC", ""));
		dm.setDMoOverwrite(Boolean.parseBoolean(lookupPrefString("OVERWRITE", "true")));
		dm.setDMoPrefix(lookupPrefString("PREFIX", ""));
		dm.setDMoCore(lookupPrefString("CORE", ""));
		dm.setDMoSuffix(lookupPrefString("SUFFIX", ""));
		dm.setDMoSep1(lookupPrefString("SEP1", ""));
		dm.setDMoSep2(lookupPrefString("SEP2", ""));
		dm.setDMoIncPrefix(Boolean.parseBoolean(lookupPrefString("INCPREFIX", "false")));
		dm.setDMoIncCore(Boolean.parseBoolean(lookupPrefString("INCCORE", "false")));
		dm.setDMoIncSuffix(Boolean.parseBoolean(lookupPrefString("INCSUFFIX", "false")));
		dm.setDMoCoreName(Boolean.parseBoolean(lookupPrefString("CORENAME", "false")));
		dm.setDMoFileFormat(lookupPrefString("FILEFORMAT", "Same as Source"));
		dm.setDMddTgl(lookupPrefString("DDTOGGLE", "tglbDDAuto"));
		dm.setDMbgTgl(lookupPrefString("BGTOGGLE", "tglbBGAuto"));
	}
}
