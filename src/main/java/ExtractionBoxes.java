public class ExtractionBoxes {
	public void enableExtractionBoxes(boolean b) {}
	public void enableManualModeAdd(boolean b) {}
	public void clearRectanglesFromPane() {}
	public void extractExtractionBoxes() {}
}
