public class ImageSave {
	public void saveMultiFromMain(String path) {}
	public void saveMultiFromSubimage(String path) {}
}
