public class ProcessSingleFromAuto {
	public void saveImageSingleAuto(String path) {}
}
