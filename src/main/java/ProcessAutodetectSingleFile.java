import org.opencv.core.Mat;
public class ProcessAutodetectSingleFile {
	public void processImageAutoDetectSingleFile(Mat mat, String origFilename) {}
}
