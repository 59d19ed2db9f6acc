import org.opencv.core.Mat;
public class ProcessSingleStamp {
	public void processImageSingleStamp(Mat mat, String origFilename) {}
	public void saveImageSingleStamp(String path) {}
}
