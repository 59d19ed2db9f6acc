/*
 * Straightens and crops one subimage with OpenCV and records the path it will be saved under.
 * processImageSingleFromSubimage calls initialRotationCropSingleFromSubimage, which pads the
 * image, turns it by a user angle, thresholds a blurred grey copy, fits a minimum-area rectangle
 * around contour points away from the image edges, turns that rectangle upright and cuts it out.
 * When a second angle is set, finalRotationCropSingleFromSubimage does the cut instead, after a
 * further turn about the object. The crop and a name from renameOutputSingleFromSubimage are
 * appended to, or replaced in, the shared data model's result lists. Failures go to the
 * controller's log and set the model's error flag and list, and reprocessSubimage reruns the whole
 * path for one stored subimage.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Keeps no image state of its own: settings, the current subimage number, error flags and the
 * result lists all live in the data model taken from the controller singleton.
 */
public class ProcessSingleFromSubimage {

    private metadataRead metadataRead;
    private dataModel dataModelInstance;
    /**
     * Resolved at field initialisation, which runs before the constructor body, so the constructor
     * can already use it.
     */
    private mainControllerSingleton mainControllerSingletonInstance = mainControllerSingleton.getInstance();
    public File file;

    public ProcessSingleFromSubimage() {
        // The model reference is cached here, so every method works on the model that was current
        // when this object was built.
        this.dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
        this.metadataRead = new metadataRead();
    }

    /**
     * Appends keep the final mat list and final path list in step, because each append adds one
     * entry to both; the replace branch changes only the mat, so the path stored for that slot
     * stays as it was.
     */
    public void processImageSingleFromSubimage(Mat originalMat, String origFilename, int subIntOfMulti) { //origFilename is unused
        Mat croppedMat;
        try {
            croppedMat = initialRotationCropSingleFromSubimage(originalMat);
            // Set before any check, so after a failed crop this holds whatever the crop step
            // returned: an empty Mat, or null when the final step failed.
            dataModelInstance.setDMMatFinal(croppedMat);
            // Reached for the last subimage of a batch file that is not a reprocess; any other
            // case goes to the branch below.
            if (!dataModelInstance.getDMunprocessedFiles().isEmpty() &&
                    dataModelInstance.getDMsubimageNumber() == dataModelInstance.getDMbboxImg().size() &&
                    dataModelInstance.getDMdropLoopFinished() &&
                    !dataModelInstance.getDMreprocessSubimage()) { // last subimage of a batch file, not a reprocess
                // Example: subimage index 4 with one earlier failure gives 3, so output names stay
                // consecutive over the subimages that were kept.
                subIntOfMulti = subIntOfMulti - dataModelInstance.getDMsubimagesWithErrors(); //shift the index past subimages that failed
                // The crop step sets this flag on failure, so a failed subimage gets neither a
                // stored mat nor a path.
                if (!dataModelInstance.getDMsubimageHasError()) {
                    dataModelInstance.getDMfinalSubimagesMat().add(croppedMat);
                    String newPath = renameOutputSingleFromSubimage(dataModelInstance.getDMfileCounter(), subIntOfMulti);
                    dataModelInstance.getDMfinalSubimagesPath().add(newPath);
                }
            }else if(!dataModelInstance.getDMsubimageHasError()){
                // Append when the index lies past the end of the list, otherwise overwrite: with 3
                // stored mats, index 3 gives 3 < 4 and appends, while index 1 replaces slot 1.
                if (dataModelInstance.getDMfinalSubimagesMat().size() < subIntOfMulti + 1) {
                    subIntOfMulti = subIntOfMulti - dataModelInstance.getDMsubimagesWithErrors();
                    dataModelInstance.getDMfinalSubimagesMat().add(croppedMat);
                    String newPath = renameOutputSingleFromSubimage(dataModelInstance.getDMfileCounter(), subIntOfMulti);
                    dataModelInstance.getDMfinalSubimagesPath().add(newPath);
                } else {
                    //replace an already stored subimage
                    dataModelInstance.getDMfinalSubimagesMat().set(subIntOfMulti, croppedMat);
                }
            }
        } catch (Exception e) {
            // Failures outside the crop step land here: the error is logged as e06, the flag is
            // set and the count at position 2 of the completion counts goes up by one.
            mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e06: Unable to perform rotation/crop) – ", dataModelInstance.getDMsubimageNumber());
            dataModelInstance.setDMsubimageHasError(true);
            dataModelInstance.getDMcompletionCounts().set(2, dataModelInstance.getDMcompletionCounts().get(2) + 1);

        }
    }

    // True if the point lies within 3 px of any image edge
    private boolean isOnBoundary(final Point p, final Mat image) {
        // Distance in pixels; contour points this close to an edge come from the padded frame
        // rather than from the object.
        final double boundingThreshold = 3;
        final double x = p.x;
        final double y = p.y;
        // Example: for width 500, x = 498.5 gives |498.5 - 500| = 1.5 < 3, so the point counts as
        // on the edge.
        if (Math.abs(x) < boundingThreshold || Math.abs(x - image.width()) < boundingThreshold)
            return true;
        if (Math.abs(y) < boundingThreshold || Math.abs(y - image.height()) < boundingThreshold)
            return true;
        return false;
    }

    /**
     * Returns the empty Mat made below when a step fails before the crop, and null when the final
     * step fails; both failure paths set the model's error flag.
     */
    public Mat initialRotationCropSingleFromSubimage(final Mat originalMat) {
        Mat croppedMat = new Mat();
        try {
            int pThresh = 100;
            double pRotI = 0;
            double pRotF = 0;
            double pPad = 0;

            // A reprocess reads its own threshold, rotations and pad; a malformed number throws
            // here and goes to the catch as e04.
            if (!dataModelInstance.getDMreprocessSubimage()) {
                pThresh = Integer.parseInt(dataModelInstance.getDMpThreshold());
                pRotI = Double.parseDouble(dataModelInstance.getDMpRotI());
                pRotF = Double.parseDouble(dataModelInstance.getDMpRotF());
                pPad = Double.parseDouble(dataModelInstance.getDMpPad());
            } else {
                pThresh = Integer.parseInt(dataModelInstance.getDMreprocessSubimageThreshold());
                pRotI = Double.parseDouble(dataModelInstance.getDMreprocessSubimageRotI());
                pRotF = Double.parseDouble(dataModelInstance.getDMreprocessSubimageRotF());
                pPad = Double.parseDouble(dataModelInstance.getDMreprocessSubimagePad());
            }

            // OpenCV treats a positive angle as counter-clockwise, so flipping the sign makes a
            // positive user value turn clockwise: 5 becomes -5, -5 becomes 5, and 0 stays 0.
            if (pRotI > 0) {
                pRotI = -pRotI; //invert the sign of the initial rotation
            } else if (pRotI < 0) {
                pRotI = Math.abs(pRotI);
            }
            // The top-left pixel is taken as the background colour for both the brightness test
            // and the border fill.
            double[] bgPtTL = originalMat.get(0, 0); //top left colour
            double bgBrightness = 50;
            // Only a sample with at least three channels changes the default brightness of 50,
            // which counts as dark.
            if (bgPtTL != null && bgPtTL.length >= 3) {
                bgBrightness = (bgPtTL[0] + bgPtTL[1] + bgPtTL[2]) / 3.0;
            }
            int threshType;
            Scalar bgScalarBin;
            String tgl = dataModelInstance.getDMbgTgl();
            //dark background (auto-detected or forced black) versus light background
            if ((bgBrightness <= 175) && tgl.endsWith("Auto") || tgl.endsWith("Black")) {
                // Pixels above the threshold become 0 and the rest 255.
                threshType = Imgproc.THRESH_BINARY_INV;
                bgScalarBin = new Scalar(0.0);
            } else {
                // Pixels above the threshold keep their grey value and the rest become 0.
                threshType = Imgproc.THRESH_TOZERO;
                bgScalarBin = new Scalar(255.0);
            }

            double binaryImageThreshold = pThresh;

            assert bgPtTL != null;
            Scalar bgScalar = new Scalar(bgPtTL[0], bgPtTL[1], bgPtTL[2]);

            //pad the image so the rotation does not clip the corners
            double oH = originalMat.rows();
            double oW = originalMat.cols();
            // Padding each side by the diagonal minus the shorter side keeps the whole image
            // inside the frame at any angle: for 300 by 400, the diagonal is 500, diffH is 200,
            // diffW is 100, so 200 is added on every side, giving 700 by 800.
            double diagonal = Math.sqrt(oH * oH + oW * oW);
            int diffH = (int) diagonal - (int) oH;
            int diffW = (int) diagonal - (int) oW;
            int diffMax = Math.max(diffH, diffW);

            Mat workingMat = new Mat();
            int bType = Core.BORDER_CONSTANT;
            int blurRange = 11;
            // The border uses the sampled background colour so the padding thresholds like the
            // background around the object.
            Core.copyMakeBorder(originalMat, workingMat, diffMax, diffMax, diffMax, diffMax, bType, bgScalar);

            double oH2 = workingMat.rows();
            double oW2 = workingMat.cols();
            Point center = new Point(oW2 / 2.0, oH2 / 2.0);  // center
            // Turns about the centre of the padded image at scale 1, so the output size can stay
            // the same as the input.
            Mat rotatedMatrixMat = Imgproc.getRotationMatrix2D(center, pRotI, 1.0);  // rotate by angle
            Size rotatedSize = new Size(workingMat.width(), workingMat.height());
            Imgproc.warpAffine(workingMat, workingMat, rotatedMatrixMat, rotatedSize,
                    Imgproc.INTER_CUBIC, //algo for interpolation
                    bType,
                    bgScalar);
            rotatedMatrixMat.release();

            // The sharp copy is kept for cropping, while the median blur with aperture 11 only
            // removes specks before the shape is found.
            Mat preblurryMat = workingMat.clone();
            Imgproc.medianBlur(workingMat, workingMat, blurRange);

            Mat binaryMatI = new Mat();
            binaryMatI.create(new Size(workingMat.cols(), workingMat.rows()), CvType.CV_8UC1);
            binaryMatI.setTo(bgScalarBin);

            final Mat grayMatI = new Mat();
            Imgproc.cvtColor(workingMat, grayMatI, Imgproc.COLOR_BGR2GRAY);

            Imgproc.threshold(grayMatI, binaryMatI, binaryImageThreshold, 255.0, threshType);
            List<MatOfPoint> contours = new ArrayList<>();
            // RETR_LIST returns every contour without hierarchy, and CHAIN_APPROX_SIMPLE keeps
            // only segment end points, so a straight edge adds just its two ends.
            Imgproc.findContours(binaryMatI, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
            binaryMatI.release();
            List<Point> pt = new ArrayList<>();

            // All points from all contours go into one list, so the rectangle below encloses
            // everything that passed the threshold, not only the largest shape.
            for (int i = 0; i < contours.size(); i++) {
                for (int j = 0; j < contours.get(i).toArray().length; j++) {
                    final Point p = contours.get(i).toArray()[j];

                    if (!isOnBoundary(p, workingMat)) {
                        pt.add(p);
                    }

                }
            }

            MatOfPoint2f pts = new MatOfPoint2f();

            pts.fromList(pt);

            // One rotated rectangle of least area around all kept points; its centre, size and
            // angle drive the straightening below.
            RotatedRect minRect = Imgproc.minAreaRect(pts);

            Point[] point = new Point[4];
            minRect.points(point);

            // Draws the rectangle on the blurred working copy only; the output is cut from the
            // sharp copy, so the lines never reach it.
            for (int i = 0; i < 4; i++)
                Imgproc.line(workingMat, point[i], point[(i + 1) % 4], new Scalar(255, 0, 0));

            Mat rotatedOrigMat = new Mat();

            double angle = minRect.angle;
            Size rect_size = minRect.size;

            // Example: an angle of 80 becomes -10 and width and height swap, so the same box is
            // kept but turned the short way.
            if (minRect.angle > 45) {
                //rotate the other way and swap the rectangle sides
                angle -= 90;
                double tmp = rect_size.width;
                rect_size.width = rect_size.height;
                rect_size.height = tmp;
            }

            // Rotate the unblurred copy to straighten the detected rectangle
            Mat rotatedMatrixMat2 = Imgproc.getRotationMatrix2D(minRect.center, angle, 1.0);

            // The sharp padded copy is turned about the rectangle centre and keeps the padded
            // size, so the later boundary tests against workingMat measure the same frame.
            Imgproc.warpAffine(preblurryMat, rotatedOrigMat, rotatedMatrixMat2, preblurryMat.size(),
                    Imgproc.INTER_CUBIC, //algo for interpolation
                    bType,
                    bgScalar);
            preblurryMat.release();
            rotatedMatrixMat2.release();
            // With no final angle the straightened rectangle is cut out directly: a 200 by 100 box
            // with pad 10 gives a 220 by 120 crop centred on the rectangle centre.
            if (pRotF == 0) {
                rect_size.width = rect_size.width + pPad * 2;
                rect_size.height = rect_size.height + pPad * 2;
                Imgproc.getRectSubPix(rotatedOrigMat, rect_size, minRect.center, croppedMat);
            } else {
                // Hands over the blurred working copy, which that method releases, together with
                // the point list, which it extends.
                croppedMat = finalRotationCropSingleFromSubimage(rotatedOrigMat, workingMat, bgScalarBin, bgScalar, threshType, pt, binaryImageThreshold, pRotF, pPad);
            }
        } catch (Exception e) {
            // Logs e04, stores the zero-based index (the subimage number is one-based) and sets
            // the flag that processImageSingleFromSubimage checks.
            mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e04: Unable to perform rotation/crop) – ", dataModelInstance.getDMsubimageNumber());
            dataModelInstance.getDMsubimagesWithErrorsList().add(dataModelInstance.getDMsubimageNumber() - 1);
            dataModelInstance.setDMsubimageHasError(true);
        }
        return croppedMat;
    }

    /**
     * Takes threshold, rotation and pad as the initial step read them (a reprocess reads its
     * own). On failure it returns null, logs e05 and sets the error flag.
     */
    public Mat finalRotationCropSingleFromSubimage(final Mat rotatedOrigMat, final Mat workingMat, final Scalar bgScalarBin, final Scalar bgScalar, final Integer threshType, List<Point> pt, final double binaryImageThreshold, double pRotF, final double pPad) {
        // Finds the object again in the straightened image, turns it by the final angle about the
        // centre of its box, then cuts the tight box found after the turn.
        try {

            // Blurred clone of the straightened image, used only to locate the object; the sharp
            // image stays untouched for the crop.
            Mat blurMat = rotatedOrigMat.clone();
            int blurRange = 11;
            Imgproc.medianBlur(blurMat, blurMat, blurRange);

            Mat binaryMatF = new Mat();
            binaryMatF.create(new Size(blurMat.cols(), blurMat.rows()), CvType.CV_8UC1);
            binaryMatF.setTo(bgScalarBin);

            final Mat grayMatF = new Mat();
            Imgproc.cvtColor(blurMat, grayMatF, Imgproc.COLOR_BGR2GRAY);

            Imgproc.threshold(grayMatF, binaryMatF, binaryImageThreshold, 255.0, threshType);
            grayMatF.release();
            List<MatOfPoint> contoursC = new ArrayList<>();
            Imgproc.findContours(binaryMatF, contoursC, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
            binaryMatF.release();

            List<Point> ptC = new ArrayList<>();

            // Minimums start at the far edge and maximums at 0, so the first kept point sets both;
            // with no points kept the centre below falls to the image middle, e.g. width 800 gives
            // 800 + (0 - 800) / 2 = 400.
            double maxXC = 0.0;
            double minXC = blurMat.width();
            double maxYC = 0.0;
            double minYC = blurMat.height();
            blurMat.release();

            for (int i = 0; i < contoursC.size(); i++) {

                for (int j = 0; j < contoursC.get(i).toArray().length; j++) {
                    final Point pC = contoursC.get(i).toArray()[j];

                    // workingMat has the same padded size as rotatedOrigMat, so it serves for the
                    // edge test here.
                    if (!isOnBoundary(pC, workingMat)) {
                        pt.add(pC);
                        if (pC.x > maxXC) {
                            maxXC = pC.x;
                        }
                        if (pC.x < minXC) {
                            minXC = pC.x;
                        }
                        if (pC.y > maxYC) {
                            maxYC = pC.y;
                        }
                        if (pC.y < minYC) {
                            minYC = pC.y;
                        }

                    }

                }
            }
            // Released here because the caller passes it on and does not use it again.
            workingMat.release();

            MatOfPoint2f ptsC = new MatOfPoint2f();
            ptsC.fromList(ptC);

            // Centre of the box: x between 100 and 300 gives 100 + 200 / 2 = 200.
            Point frCenterC = new Point(minXC + (maxXC - minXC) / 2, minYC + (maxYC - minYC) / 2);

            // Same sign flip as the initial turn, so a positive final value turns clockwise.
            pRotF = -pRotF;

            double oH = rotatedOrigMat.rows();
            double oW = rotatedOrigMat.cols();
            // A square output with side equal to the diagonal gives room for the turn: 700 by 800
            // gives a side of about 1063.
            double diagonal = Math.sqrt(oH * oH + oW * oW);
            Size rotatedSize = new Size(diagonal, diagonal);

            //Get the rotated image
            Mat rotatedMatrixFMat = Imgproc.getRotationMatrix2D(frCenterC, pRotF, 1.0);
            int bType = Core.BORDER_CONSTANT;
            // Turns about the object centre rather than the image centre, writing over the
            // straightened image in place.
            Imgproc.warpAffine(rotatedOrigMat, rotatedOrigMat, rotatedMatrixFMat, rotatedSize,
                    Imgproc.INTER_CUBIC, //algo for interpolation
                    bType,
                    bgScalar);
            rotatedMatrixFMat.release();

            // The turned image is blurred and thresholded again to get the tight box that holds
            // the object after the final turn.
            Mat blurMatF = rotatedOrigMat.clone();
            int blurRangeF = 11;
            Imgproc.medianBlur(blurMatF, blurMatF, blurRangeF);

            Mat binaryMatF2 = new Mat();
            binaryMatF2.create(new Size(blurMatF.cols(), blurMatF.rows()), CvType.CV_8UC1);
            binaryMatF2.setTo(bgScalarBin);

            final Mat grayMatF2 = new Mat();
            Imgproc.cvtColor(blurMatF, grayMatF2, Imgproc.COLOR_BGR2GRAY);

            Imgproc.threshold(grayMatF2, binaryMatF2, binaryImageThreshold, 255.0, threshType);
            grayMatF2.release();
            List<MatOfPoint> contours = new ArrayList<>();
            Imgproc.findContours(binaryMatF2, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
            binaryMatF2.release();

            List<Point> pt2 = new ArrayList<>();
            // Same start values as above, now sized to the square turned image.
            double maxX = 0.0;
            double minX = blurMatF.width();
            double maxY = 0.0;
            double minY = blurMatF.height();

            for (int i = 0; i < contours.size(); i++) {
                for (int j = 0; j < contours.get(i).toArray().length; j++) {
                    final Point p = contours.get(i).toArray()[j];

                    // Edges are checked against the square image, since this pass works in that
                    // new frame.
                    if (!isOnBoundary(p, blurMatF)) {
                        pt.add(p);
                        if (p.x > maxX) {
                            maxX = p.x;
                        }
                        if (p.x < minX) {
                            minX = p.x;
                        }
                        if (p.y > maxY) {
                            maxY = p.y;
                        }
                        if (p.y < minY) {
                            minY = p.y;
                        }
                    }

                }
            }

            blurMatF.release();

            MatOfPoint2f pts = new MatOfPoint2f();
            pts.fromList(pt2);

            // The box grows by the pad on each side: x from 100 to 300 with pad 10 gives 220.
            double bbw = maxX - minX + pPad * 2;
            double bbh = maxY - minY + pPad * 2;

            Size flatRectSize = new Size(bbw, bbh);
            Point frCenter = new Point(minX + (maxX - minX) / 2, minY + (maxY - minY) / 2);

            Mat croppedMat = new Mat();
            // Cuts the padded box around its centre from the sharp turned image, which is then
            // released because this crop is all that is returned.
            Imgproc.getRectSubPix(rotatedOrigMat, flatRectSize, frCenter, croppedMat);
            rotatedOrigMat.release();
            return croppedMat;

        } catch (Exception e) {
            // Logs e05, stores the zero-based index and sets the flag; the null return is what the
            // caller then stores as its result.
            mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e05: Unable to perform rotation/crop) – ", dataModelInstance.getDMsubimageNumber());
            dataModelInstance.getDMsubimagesWithErrorsList().add(dataModelInstance.getDMsubimageNumber() - 1);
            dataModelInstance.setDMsubimageHasError(true);
            return null;
        }
    }

    /**
     * Builds prefix + sep1 + core + sep2 + suffix + "." + extension in the chosen folder; the
     * subimage counter is used when more than one box is set, otherwise the file counter.
     */
    public String renameOutputSingleFromSubimage(int fileCounter, int subIntOfMulti) {
        Boolean outputOpt = dataModelInstance.getDMoOutput();
        String outputLoc = dataModelInstance.getDMoOutputLoc();
        Boolean overwriteOpt = dataModelInstance.getDMoOverwrite();
        String pref = dataModelInstance.getDMoPrefix();
        String core = dataModelInstance.getDMoCore();
        String coreN = "";
        String suff = dataModelInstance.getDMoSuffix();
        String sep1 = dataModelInstance.getDMoSep1();
        String sep2 = dataModelInstance.getDMoSep2();
        boolean coreName = dataModelInstance.getDMoCoreName();
        boolean incrPref = dataModelInstance.getDMoIncPrefix();
        boolean incrCore = dataModelInstance.getDMoIncCore();
        boolean incrSuff = dataModelInstance.getDMoIncSuffix();
        int boxCount = dataModelInstance.getDMbboxCount();
        List<Path> relativePaths = dataModelInstance.getDMrelativeFilepaths();
        File selectedFile = dataModelInstance.getDMSelectedFile();

        // Indices as used here: 2 is the name without extension, 3 the extension, 4 the source
        // folder.
        String[] fileComponents = FileChooserClass.FilePathComponents(selectedFile);
        String filenameWOext = fileComponents[2];
        String ext = "";
        // A format containing "Source" keeps the input's extension; any other drops the format
        // string's first character, so ".png" gives "png".
        if (dataModelInstance.getDMoFileFormat().matches("(.*)Source(.*)")) {
            ext = fileComponents[3];
        } else {
            ext = (dataModelInstance.getDMoFileFormat()).substring(1);
        }

        // A numeric prefix has the counter added, so "007" with index 2 gives "9" and loses its
        // leading zeros; a text prefix gets counter + 1 appended, so "img" with index 2 gives
        // "img3".
        if (incrPref && pref.matches("[0-9]+")) {
            if ((boxCount > 1)) { //use subimage counter
                pref = String.valueOf(Integer.parseInt(pref) + subIntOfMulti);
            } else { //use file counter
                pref = String.valueOf(Integer.parseInt(pref) + fileCounter);
            }
        } else if (incrPref && !pref.matches("[0-9]+")) {
            if ((boxCount > 1)) { //use subimage counter
                pref = pref + String.valueOf(subIntOfMulti + 1);
            } else { //use file counter
                pref = pref + String.valueOf(fileCounter + 1);
            }
        }
        // The suffix follows the same rules as the prefix.
        if (incrSuff && suff.matches("[0-9]+")) {
            if ((boxCount > 1)) { //use subimage counter
                suff = String.valueOf(Integer.parseInt(suff) + subIntOfMulti);
            } else { //use file counter
                suff = String.valueOf(Integer.parseInt(suff) + fileCounter);
            }
        } else if (incrSuff && !suff.matches("[0-9]+")) {
            if ((boxCount > 1)) { //use subimage counter
                suff = suff + String.valueOf(subIntOfMulti + 1);
            } else { //use file counter
                suff = suff + String.valueOf(fileCounter + 1);
            }
        }

        if ((boxCount > 1) && !incrPref && !incrCore && !incrSuff) {
            incrCore = true; //several subimages need some counter to keep names distinct
        }

        // The source name is put in front of the core only when the name option is on and at least
        // one box is set.
        if ((boxCount > 1) && coreName) {
            coreN = filenameWOext;
        } else if ((boxCount == 1) && coreName) {
            coreN = filenameWOext;
        }

        // Example with several boxes: core "scan" at index 2 gives "scan3", while a numeric core
        // "10" gives the source part followed by "12".
        if (boxCount > 1) {//use subimage counter
            if (incrCore && core.matches("[0-9]+")) {
                core = coreN + String.valueOf((Integer.parseInt(core) + subIntOfMulti));
            } else if (incrCore) {
                core = coreN + core + String.valueOf((subIntOfMulti + 1));
            } else if (!incrCore) {
                core = coreN + core;
            }
        } else if (incrCore && core.matches("[0-9]+")) {
            core = coreN + String.valueOf(Integer.parseInt(core) + fileCounter);
        } else if (incrCore && !core.matches("[0-9]+")) {
            core = coreN + String.valueOf(fileCounter + 1);
        } else if (!incrCore && !Objects.equals(core, "")) {
            core = coreN + core;
        } else if (Objects.equals(core, "")) {
            core = filenameWOext;
        }


        //output defaults to source folder
        String folderPath = "";
        String fullPathWext = "";

        // Without an output option the file goes to the source folder.
        if (!outputOpt) {
            folderPath = fileComponents[4];
        } else {
            // One trailing separator is removed because one is added when the path is joined:
            // "out/" becomes "out".
            if (outputLoc.endsWith(File.separator)) {
                outputLoc = outputLoc.substring(0, outputLoc.length() - 1);
                folderPath = outputLoc;
            } else {
                folderPath = outputLoc;
            }
        }

        // With relative paths present, the entry at fileCounter must exist, and its subfolder is
        // recreated below the output folder.
        if (relativePaths != null) {

            //keep the subfolder structure below the source folder
            Path relativePath = relativePaths.get(fileCounter);

            Path relativePathwoFilename = relativePath.getParent(); //may be null
            File outputFile = new File(folderPath, String.valueOf(relativePath));

            // Creates the target's parent folders before the name is settled, so the folder exists
            // even when a numbered name is picked below.
            outputFile.getParentFile().mkdirs(); // create the output folder if it does not exist

            if (relativePathwoFilename != null) {
                fullPathWext = folderPath + File.separator + relativePathwoFilename + File.separator + pref + sep1 + core + sep2 + suff + "." + ext;
            } else {
                fullPathWext = folderPath + File.separator + pref + sep1 + core + sep2 + suff + "." + ext;
            }

            File newFile = new File(fullPathWext);

            // When the overwrite option is set and the name is taken by a file, the loop tries
            // "-2" up to "-99999", e.g. "a_b_c-2.png"; with the option unset, the taken name is
            // returned unchanged.
            if (overwriteOpt && newFile.exists() && newFile.isFile()) {
                for (int i = 2; i < 100000; ++i) {
                    if (relativePathwoFilename != null) {
                        fullPathWext = folderPath + File.separator + relativePathwoFilename + File.separator + pref + sep1 + core + sep2 + suff + "-" + i + "." + ext;
                    } else {
                        fullPathWext = folderPath + File.separator + pref + sep1 + core + sep2 + suff + "-" + i + "." + ext;
                    }
                    File fileNew = new File(fullPathWext);
                    // A candidate is accepted if it does not exist, or exists but is not a regular
                    // file; if the loop runs out, the method returns the same base name as when
                    // nothing was free.
                    if (!fileNew.exists() || ((overwriteOpt) && !fileNew.isFile())) {
                        return fullPathWext;
                    }
                }
            }
        } else {
            // Without relative paths the file goes straight into the folder, with the same
            // numbering search below.
            fullPathWext = folderPath + File.separator + pref + sep1 + core + sep2 + suff + "." + ext;
            File newFile = new File(fullPathWext);

            if (overwriteOpt && newFile.exists() && newFile.isFile()) {
                for (int i = 2; i < 100000; ++i) {
                    fullPathWext = folderPath + File.separator + pref + sep1 + core + sep2 + suff + "-" + i + "." + ext;
                    File fileNew = new File(fullPathWext);
                    if (!fileNew.exists() || ((overwriteOpt) && !fileNew.isFile())) {
                        return fullPathWext;
                    }
                }
            }
        }

        return fullPathWext;
    }

    /**
     * The extension of the target path picks the metadata writer, and a write failure is logged as
     * e10 rather than thrown.
     */
    public void saveImageSingleFromSubimage(String filePath) throws IOException {
        metadataWrite metadataWriter = new metadataWrite();
        File newFile = new File(filePath);
        String[] fileComponents = FileChooserClass.FilePathComponents(newFile);
        String ext = fileComponents[3];
        Integer[] intDPI = metadataRead.readDpiFromImage();
        // A first DPI value of 0 sends JPEG and TIFF past their branches; neither matches png or
        // bmp, so they end in writeNoMeta.
        if ((ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg")) && intDPI[0] != 0) {
            try {
                metadataWriter.writeJPG(filePath);
            } catch (IOException e) {
                e.printStackTrace();
                mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e10: Error writing file) – ", dataModelInstance.getDMsubimageNumber());
            }
        } else if (ext.equalsIgnoreCase("png") && intDPI[0] != null) {
            try {
                metadataWriter.writePNG(filePath);
            } catch (IOException e) {
                e.printStackTrace();
                mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e10: Error writing file) – ", dataModelInstance.getDMsubimageNumber());
            }
        } else if ((ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("tiff")) && intDPI[0] != 0) {
            try {
                metadataWriter.writeTIFF(filePath);
            } catch (IOException e) {
                e.printStackTrace();
                mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e10: Error writing file) – ", dataModelInstance.getDMsubimageNumber());
            }
        } else if ((ext.equalsIgnoreCase("bmp"))) {
            try {
                metadataWriter.writeBMP(filePath);
            } catch (IOException e) {
                e.printStackTrace();
                mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e10: Error writing file) – ", dataModelInstance.getDMsubimageNumber());
            }
        } else {
            try {
                metadataWriter.writeNoMeta(filePath);
            } catch (IOException e) {
                e.printStackTrace();
                mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e10: Error writing file) – ", dataModelInstance.getDMsubimageNumber());
            }
        }
    }


    // Runs the rotation/crop again for one subimage of the selected file
    public void reprocessSubimage(int index,String errorSuffix) {
        // Switches the model into subimage mode before the run.
        dataModelInstance.setDMtoSubimage(true);
        try {
            int subimageNumber = index+1;
            // The position is mapped through the stored box order to pick the image from the box
            // image list.
            int bboxIndex = dataModelInstance.getDMbboxOrder().get(index);
            Mat subImageMat = dataModelInstance.getDMbboxImg().get(bboxIndex);
            boolean initBypass = dataModelInstance.getDMddBypass();
            // The bypass is forced on for the rerun, and the saved value is put back once
            // processing returns.
            if (!(initBypass)) {
                dataModelInstance.setDMddBypass(true);
            }
            // The one-based number is what the crop steps log and use to record errors.
            dataModelInstance.setDMsubimageNumber(subimageNumber);
            // Clears a failure from an earlier run, so a successful rerun can be stored.
            dataModelInstance.setDMsubimageHasError(false);
            String[] fileComponents = FileChooserClass.FilePathComponents(dataModelInstance.getDMSelectedFile());
            String filepath = fileComponents[0];
            // Passes the zero-based index; outside the last-subimage batch case this replaces the
            // mat in that slot when it already exists.
            processImageSingleFromSubimage(subImageMat, filepath, index);
            dataModelInstance.setDMddBypass(initBypass);//restore the previous setting
        }catch (Exception e) {
            // Logs e11 with the caller's suffix and the zero-based index, unlike the crop steps,
            // which log the one-based number.
            mainControllerSingletonInstance.getMainControllerInstance().addErrorToLog("(e11: Unable to perform rotation/crop) – "+errorSuffix, index);
        }
    }

}
