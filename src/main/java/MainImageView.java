import org.opencv.core.Mat;
public class MainImageView {
	public void updateImageView(Mat image, Mat green, Mat blue) {}
}
