import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.scene.shape.Rectangle;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Multi and Auto modes on one file: find the stamps with the detection tab's values and show the image with
 * a green box around each (in Auto mode a single stamp is straightened and shown instead).
 */

public class ProcessAutodetectSingleFile {

	private dataModel dataModelInstance = mainControllerSingleton.getInstance().getMainControllerInstance().getDataModel();
	private mainController mainControllerInstance = mainControllerSingleton.getInstance().getMainControllerInstance();

	public void processImageAutoDetectSingleFile(Mat originalMat, String origFilename) {
		Mat greenOverlay = detectStamps(originalMat);
		if (Objects.equals(dataModelInstance.getDMddTgl(), "tglbDDAuto") && dataModelInstance.getDMbboxCount() == 1) {
			new ProcessSingleFromAuto().processImageSingleFromAuto(dataModelInstance.getDMbboxImg().get(0), origFilename);
		} else {
			new MainImageView().updateImageView(originalMat, greenOverlay, dataModelInstance.getDMcleanExtract() ? dataModelInstance.getDMMatRectanglesBlue() : null);
			Platform.runLater(() -> mainControllerInstance.disableSaveButton(true));
		}
		EventBus.fireEvent(DataUpdateEventBBoxes.DATA_UPDATE_BBOXES, new DataUpdateEventBBoxes());
	}

	/**
	 * Find the stamps of the image and fill the data model's box lists: each stamp's region, box and reading
	 * order (green boxes first, then the user's blue boxes when DMcleanExtract is set). A stamp is a region
	 * that the detection threshold separates from the background (dark or light as the background toggle, or
	 * the top-left pixel, says); its box is kept when its shorter side is at least DMdMin and its longer side
	 * at most DMdMax, grows by the factor DMdTol around its centre, and is left out when it holds a DMomitPoint
	 * point. Returns the transparent overlay with the green boxes.
	 */
	public Mat detectStamps(Mat originalMat) {
		double threshold = Double.parseDouble(dataModelInstance.getDMdThreshold());
		double tolerance = Double.parseDouble(dataModelInstance.getDMdTol());
		double minSide = Double.parseDouble(dataModelInstance.getDMdMin());
		double maxSide = Double.parseDouble(dataModelInstance.getDMdMax());

		// dark or light background, decided as ProcessSingleFromSubimage decides it
		double[] bgPtTL = originalMat.get(0, 0);
		double bgBrightness = (bgPtTL[0] + bgPtTL[1] + bgPtTL[2]) / 3.0;
		String tgl = dataModelInstance.getDMbgTgl();
		boolean darkBackground = (bgBrightness <= 175) && tgl.endsWith("Auto") || tgl.endsWith("Black");

		// stamps become white on black
		Mat binaryMat = new Mat();
		Imgproc.cvtColor(originalMat, binaryMat, Imgproc.COLOR_BGR2GRAY);
		Imgproc.medianBlur(binaryMat, binaryMat, 11);
		Imgproc.threshold(binaryMat, binaryMat, threshold, 255.0, darkBackground ? Imgproc.THRESH_BINARY : Imgproc.THRESH_BINARY_INV);
		List<MatOfPoint> contours = new ArrayList<>();
		Imgproc.findContours(binaryMat, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		binaryMat.release();

		List<Rect> greenBoxes = dataModelInstance.getDMbboxDimensionsArrayG();
		greenBoxes.clear();
		for (MatOfPoint contour : contours) {
			Rect found = Imgproc.boundingRect(contour);
			if (Math.min(found.width, found.height) < minSide || Math.max(found.width, found.height) > maxSide) {
				continue;
			}
			double w = found.width * tolerance;
			double h = found.height * tolerance;
			double cx = found.x + found.width / 2.0;
			double cy = found.y + found.height / 2.0;
			Rect box = clip(new Rect((int) Math.round(cx - w / 2), (int) Math.round(cy - h / 2), (int) Math.round(w), (int) Math.round(h)), originalMat);
			if (dataModelInstance.getDMomitPoint().stream().noneMatch(box::contains)) {
				greenBoxes.add(box);
			}
		}

		Mat greenOverlay = Mat.zeros(originalMat.size(), CvType.CV_8UC4);
		int thickness = Math.max(2, originalMat.cols() / 300);
		dataModelInstance.getDMbboxImgPreCombine().clear();
		dataModelInstance.getDMautodetectedRectangles().clear();
		for (Rect box : greenBoxes) {
			dataModelInstance.getDMbboxImgPreCombine().add(originalMat.submat(box).clone());
			dataModelInstance.getDMautodetectedRectangles().add(new Rectangle(box.x, box.y, box.width, box.height));
			Imgproc.rectangle(greenOverlay, box.tl(), box.br(), new Scalar(0, 255, 0, 255), thickness);
		}
		dataModelInstance.getDMbboxOrderPreCombine().clear();
		dataModelInstance.getDMbboxOrderPreCombine().addAll(readingOrder(greenBoxes));

		// the user's blue boxes follow the detected stamps
		dataModelInstance.getDMbboxImgYellow().clear();
		dataModelInstance.getDMbboxDimensionsArrayY().clear();
		if (dataModelInstance.getDMcleanExtract()) {
			dataModelInstance.getDMblueRectangles().removeIf(r -> dataModelInstance.getDMomitPointBlue().stream().anyMatch(p -> r.contains(p.x, p.y)));
			Mat blueOverlay = Mat.zeros(originalMat.size(), CvType.CV_8UC4);
			for (Rectangle r : dataModelInstance.getDMblueRectangles()) {
				Rect box = clip(new Rect((int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight()), originalMat);
				dataModelInstance.getDMbboxDimensionsArrayY().add(box);
				dataModelInstance.getDMbboxImgYellow().add(originalMat.submat(box).clone());
				Imgproc.rectangle(blueOverlay, box.tl(), box.br(), new Scalar(255, 0, 0, 255), thickness);
			}
			dataModelInstance.setDMMatRectanglesBlue(blueOverlay);
		}

		int greenCount = dataModelInstance.getDMbboxImgPreCombine().size();
		dataModelInstance.getDMbboxImg().clear();
		dataModelInstance.getDMbboxImg().addAll(dataModelInstance.getDMbboxImgPreCombine());
		dataModelInstance.getDMbboxImg().addAll(dataModelInstance.getDMbboxImgYellow());
		dataModelInstance.getDMbboxOrder().clear();
		dataModelInstance.getDMbboxOrder().addAll(dataModelInstance.getDMbboxOrderPreCombine());
		for (int j = 0; j < dataModelInstance.getDMbboxImgYellow().size(); j++) {
			dataModelInstance.getDMbboxOrder().add(greenCount + j);
		}
		dataModelInstance.setDMbboxCount(dataModelInstance.getDMbboxImg().size());
		return greenOverlay;
	}

	// the part of the box inside the image
	private Rect clip(Rect box, Mat image) {
		int x = Math.max(0, box.x);
		int y = Math.max(0, box.y);
		int right = Math.min(image.cols(), box.x + box.width);
		int bottom = Math.min(image.rows(), box.y + box.height);
		return new Rect(x, y, Math.max(1, right - x), Math.max(1, bottom - y));
	}

	/**
	 * Indexes of the boxes row by row from the top, left to right within a row; a box whose centre lies
	 * within the height of a row's first box belongs to that row.
	 */
	private List<Integer> readingOrder(List<Rect> boxes) {
		List<Integer> byTop = new ArrayList<>();
		for (int i = 0; i < boxes.size(); i++) {
			byTop.add(i);
		}
		byTop.sort(Comparator.comparingDouble(i -> boxes.get(i).y + boxes.get(i).height / 2.0));
		List<Integer> order = new ArrayList<>();
		int rowStart = 0;
		while (rowStart < byTop.size()) {
			Rect first = boxes.get(byTop.get(rowStart));
			int rowEnd = rowStart;
			while (rowEnd < byTop.size() && boxes.get(byTop.get(rowEnd)).y + boxes.get(byTop.get(rowEnd)).height / 2.0 < first.y + first.height) {
				rowEnd++;
			}
			List<Integer> row = new ArrayList<>(byTop.subList(rowStart, rowEnd));
			row.sort(Comparator.comparingInt(i -> boxes.get(i).x));
			order.addAll(row);
			rowStart = rowEnd;
		}
		return order;
	}
}
