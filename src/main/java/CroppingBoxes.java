public class CroppingBoxes {
	public void enableCroppingBoxes(boolean b) {}
	public void clearRectanglesFromPane() {}
}
