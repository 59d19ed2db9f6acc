import org.opencv.core.Mat;
public class ProcessAutodetect {
	public void processImageAutoDetect(Mat mat, String origFilename) {}
}
