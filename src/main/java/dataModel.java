/*
 * Holds one window's working state as plain fields whose getters and setters neither copy nor
 * check values. List getters return the live list, so processing code such as detectStamps clears
 * and refills it in place. A list setter swaps the reference, and holders of the old list keep the
 * old contents. Numeric settings are kept as text and parsed where they are used. No access is
 * synchronized.
 */
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.shape.Rectangle;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;

/**
 * The shared state of one main window: the loaded file, the values of the three tabs and both toggle
 * groups, the detected boxes and the processed stamps. Lists start empty; the completion counts are files,
 * images and errors; the relative file paths stay null unless a folder was dropped.
 * Rectangles are JavaFX shapes: green and blue ones in image pixels, yellow ones in pane coordinates.
 */

public class dataModel {

	private Mat DMMatOriginal = null;
	private Mat DMMatCropped = null;
	/**
	 * The straightened stamp shown in Single mode. saveImageSingleStamp copies this reference into
	 * DMfinalSubimageMatForResize before saving, so both fields then point at the same Mat.
	 */
	private Mat DMMatFinal = null;
	/**
	 * Transparent overlay of the blue boxes, rebuilt by detectStamps only while DMcleanExtract is
	 * true; otherwise it keeps the last one built, and the single-file view passes null instead of
	 * it.
	 */
	private Mat DMMatRectanglesBlue = null;
	private Mat DMfinalSubimageMatForResize = null;
	/**
	 * ProcessAutodetect hands this file's absolute path to extractSubimages, so it has to be set
	 * before batch detection runs.
	 */
	private File DMSelectedFile = null;
	/**
	 * Compared whole with "tglbDDAuto": in that mode, a detection that yields exactly one box goes
	 * on to Single-mode straightening.
	 */
	private String DMddTgl = "tglbDDAuto";
	/**
	 * detectStamps reads only the suffix. "Black" forces a dark background, "Auto" picks dark when
	 * the top-left pixel's channel mean is at most 175, and any other value means light. Example:
	 * Auto with a top-left pixel of 100, 110, 120 gives a mean of 110, so the background is dark
	 * and pixels brighter than the threshold turn white.
	 */
	private String DMbgTgl = "tglbBGAuto";
	/**
	 * When true, ProcessSingleStamp saves the cropped stamp under its output name and updates the
	 * counts instead of showing it.
	 */
	private boolean DMddBypass = false;
	/**
	 * Set to "ProcessSingleFromAuto" after the Auto handoff has shown its single stamp.
	 */
	private String DMprocessingPath = "";
	/**
	 * Processing tab values kept as text; the defaults here match the fallbacks in
	 * PreferencesInit.setInitialPrefs.
	 */
	private String DMpThreshold = "100";
	private String DMpRotI = "0";
	private String DMpRotF = "0";
	private String DMpPad = "0";
	/**
	 * Detection values, parsed by detectStamps on every call, so text that is not a number throws
	 * NumberFormatException there.
	 */
	private String DMdThreshold = "75";
	/**
	 * Growth factor applied around the box centre after the size test. Example: a 200 by 100 box
	 * at 50, 40 with 1.1 has centre 150, 90, so it becomes 220 by 110 at 40, 35 and is then
	 * clipped to the image.
	 */
	private String DMdTol = "1.1";
	/**
	 * Minimum for a box's shorter side and maximum for its longer side, both checked before
	 * growth. A 150 by 90 box fails the default minimum of 100.
	 */
	private String DMdMin = "100";
	private String DMdMax = "2000";
	private boolean DMoOutput = false;
	private String DMoOutputLoc = "";
	private boolean DMoOverwrite = true;
	private String DMoPrefix = "";
	private String DMoCore = "";
	private String DMoSuffix = "";
	private String DMoSep1 = "";
	private String DMoSep2 = "";
	private boolean DMoIncPrefix = false;
	private boolean DMoIncCore = false;
	private boolean DMoIncSuffix = false;
	private boolean DMoCoreName = false;
	private String DMoFileFormat = "Same as Source";
	/**
	 * Set by detectStamps to the size of DMbboxImg, so blue boxes count too. One green box plus
	 * one blue box gives 2, which skips the Auto single-stamp handoff.
	 */
	private int DMbboxCount = 0;
	/**
	 * Crops of the green boxes in detection order, followed by crops of the blue ones. Each is a
	 * clone, so it shares no pixels with the source image.
	 */
	private List<Mat> DMbboxImg = new ArrayList<>();
	/**
	 * Indexes into DMbboxImg: the green boxes in reading order, then each blue index in turn.
	 * Example: three green boxes read as 2, 0, 1 plus two blue boxes give 2, 0, 1, 3, 4.
	 */
	private List<Integer> DMbboxOrder = new ArrayList<>();
	/**
	 * Green-only crops and their reading order, kept apart so the blue boxes can be appended after
	 * them.
	 */
	private List<Mat> DMbboxImgPreCombine = new ArrayList<>();
	private List<Integer> DMbboxOrderPreCombine = new ArrayList<>();
	/**
	 * Crops of the blue rectangles, in the order of DMbboxDimensionsArrayY.
	 */
	private List<Mat> DMbboxImgYellow = new ArrayList<>();
	/**
	 * Green boxes after growth and clipping, index for index with DMbboxImgPreCombine and
	 * DMautodetectedRectangles.
	 */
	private List<Rect> DMbboxDimensionsArrayG = new ArrayList<>();
	private List<Rect> DMbboxDimensionsArrayY = new ArrayList<>();
	/**
	 * JavaFX copies of the green boxes; ProcessSingleStamp clears this list whenever it shows a
	 * single stamp.
	 */
	private List<Rectangle> DMautodetectedRectangles = new ArrayList<>();
	private List<Rectangle> DMextractionRectangles = new ArrayList<>();
	/**
	 * detectStamps removes from this list, for good, every rectangle that contains a
	 * DMomitPointBlue point, so such a box does not come back on the next detection.
	 */
	private List<Rectangle> DMblueRectangles = new ArrayList<>();
	/**
	 * A grown green box that contains any of these points is left out.
	 */
	private List<Point> DMomitPoint = new ArrayList<>();
	private List<Point> DMomitPointBlue = new ArrayList<>();
	private List<Mat> DMfinalSubimagesMat = new ArrayList<>();
	private List<String> DMfinalSubimagesPath = new ArrayList<>();
	/**
	 * Callers change entries with set by index, so a list given to the setter needs at least three
	 * elements. Load and crop failures add one to index 2.
	 */
	private List<Integer> DMcompletionCounts = new ArrayList<>(List.of(0, 0, 0));
	private List<String> DMunprocessedFiles = new ArrayList<>();
	private List<Integer> DMsubimagesWithErrorsList = new ArrayList<>();
	private List<Path> DMrelativeFilepaths = null;
	private boolean DMsingleFile = true;
	private boolean DMinitiallyMulti = false;
	private boolean DMviaTarget = false;
	private boolean DMboolInitialLoad = false;
	private boolean DMdropLoopFinished = true;
	private boolean DMcomingFromCrop = false;
	private boolean DMcleanExtract = false;
	/**
	 * With bypass on, this is passed with subimage number 0 to build the single stamp's output
	 * name.
	 */
	private int DMfileCounter = 0;
	/**
	 * Recorded with an e04 log entry when straightening fails.
	 */
	private int DMsubimageNumber = 0;
	private boolean DMsubimageHasError = false;
	private int DMsubimagesWithErrors = 0;
	private boolean DMtoSubimage = false;
	private boolean DMreprocessSubimage = false;
	/**
	 * Default reprocess values equal the processing tab's defaults above.
	 */
	private String DMreprocessSubimageThreshold = "100";
	private String DMreprocessSubimageRotI = "0";
	private String DMreprocessSubimageRotF = "0";
	private String DMreprocessSubimagePad = "0";

	public Mat getDMMatOriginal() {
		return DMMatOriginal;
	}
	public void setDMMatOriginal(Mat DMMatOriginal) {
		this.DMMatOriginal = DMMatOriginal;
	}
	public Mat getDMMatCropped() {
		return DMMatCropped;
	}
	public void setDMMatCropped(Mat DMMatCropped) {
		this.DMMatCropped = DMMatCropped;
	}
	public Mat getDMMatFinal() {
		return DMMatFinal;
	}
	/**
	 * Keeps the caller's Mat itself, not a copy.
	 */
	public void setDMMatFinal(Mat DMMatFinal) {
		this.DMMatFinal = DMMatFinal;
	}
	public Mat getDMMatRectanglesBlue() {
		return DMMatRectanglesBlue;
	}
	public void setDMMatRectanglesBlue(Mat DMMatRectanglesBlue) {
		this.DMMatRectanglesBlue = DMMatRectanglesBlue;
	}
	public Mat getDMfinalSubimageMatForResize() {
		return DMfinalSubimageMatForResize;
	}
	public void setDMfinalSubimageMatForResize(Mat DMfinalSubimageMatForResize) {
		this.DMfinalSubimageMatForResize = DMfinalSubimageMatForResize;
	}
	public File getDMSelectedFile() {
		return DMSelectedFile;
	}
	public void setDMSelectedFile(File DMSelectedFile) {
		this.DMSelectedFile = DMSelectedFile;
	}
	public String getDMddTgl() {
		return DMddTgl;
	}
	public void setDMddTgl(String DMddTgl) {
		this.DMddTgl = DMddTgl;
	}
	public String getDMbgTgl() {
		return DMbgTgl;
	}
	public void setDMbgTgl(String DMbgTgl) {
		this.DMbgTgl = DMbgTgl;
	}
	public boolean getDMddBypass() {
		return DMddBypass;
	}
	public void setDMddBypass(boolean DMddBypass) {
		this.DMddBypass = DMddBypass;
	}
	public String getDMprocessingPath() {
		return DMprocessingPath;
	}
	public void setDMprocessingPath(String DMprocessingPath) {
		this.DMprocessingPath = DMprocessingPath;
	}
	public String getDMpThreshold() {
		return DMpThreshold;
	}
	public void setDMpThreshold(String DMpThreshold) {
		this.DMpThreshold = DMpThreshold;
	}
	public String getDMpRotI() {
		return DMpRotI;
	}
	public void setDMpRotI(String DMpRotI) {
		this.DMpRotI = DMpRotI;
	}
	public String getDMpRotF() {
		return DMpRotF;
	}
	public void setDMpRotF(String DMpRotF) {
		this.DMpRotF = DMpRotF;
	}
	public String getDMpPad() {
		return DMpPad;
	}
	public void setDMpPad(String DMpPad) {
		this.DMpPad = DMpPad;
	}
	public String getDMdThreshold() {
		return DMdThreshold;
	}
	public void setDMdThreshold(String DMdThreshold) {
		this.DMdThreshold = DMdThreshold;
	}
	public String getDMdTol() {
		return DMdTol;
	}
	public void setDMdTol(String DMdTol) {
		this.DMdTol = DMdTol;
	}
	public String getDMdMin() {
		return DMdMin;
	}
	public void setDMdMin(String DMdMin) {
		this.DMdMin = DMdMin;
	}
	public String getDMdMax() {
		return DMdMax;
	}
	public void setDMdMax(String DMdMax) {
		this.DMdMax = DMdMax;
	}
	public boolean getDMoOutput() {
		return DMoOutput;
	}
	public void setDMoOutput(boolean DMoOutput) {
		this.DMoOutput = DMoOutput;
	}
	public String getDMoOutputLoc() {
		return DMoOutputLoc;
	}
	public void setDMoOutputLoc(String DMoOutputLoc) {
		this.DMoOutputLoc = DMoOutputLoc;
	}
	public boolean getDMoOverwrite() {
		return DMoOverwrite;
	}
	public void setDMoOverwrite(boolean DMoOverwrite) {
		this.DMoOverwrite = DMoOverwrite;
	}
	public String getDMoPrefix() {
		return DMoPrefix;
	}
	public void setDMoPrefix(String DMoPrefix) {
		this.DMoPrefix = DMoPrefix;
	}
	public String getDMoCore() {
		return DMoCore;
	}
	public void setDMoCore(String DMoCore) {
		this.DMoCore = DMoCore;
	}
	public String getDMoSuffix() {
		return DMoSuffix;
	}
	public void setDMoSuffix(String DMoSuffix) {
		this.DMoSuffix = DMoSuffix;
	}
	public String getDMoSep1() {
		return DMoSep1;
	}
	public void setDMoSep1(String DMoSep1) {
		this.DMoSep1 = DMoSep1;
	}
	public String getDMoSep2() {
		return DMoSep2;
	}
	public void setDMoSep2(String DMoSep2) {
		this.DMoSep2 = DMoSep2;
	}
	public boolean getDMoIncPrefix() {
		return DMoIncPrefix;
	}
	public void setDMoIncPrefix(boolean DMoIncPrefix) {
		this.DMoIncPrefix = DMoIncPrefix;
	}
	public boolean getDMoIncCore() {
		return DMoIncCore;
	}
	public void setDMoIncCore(boolean DMoIncCore) {
		this.DMoIncCore = DMoIncCore;
	}
	public boolean getDMoIncSuffix() {
		return DMoIncSuffix;
	}
	public void setDMoIncSuffix(boolean DMoIncSuffix) {
		this.DMoIncSuffix = DMoIncSuffix;
	}
	public boolean getDMoCoreName() {
		return DMoCoreName;
	}
	public void setDMoCoreName(boolean DMoCoreName) {
		this.DMoCoreName = DMoCoreName;
	}
	public String getDMoFileFormat() {
		return DMoFileFormat;
	}
	public void setDMoFileFormat(String DMoFileFormat) {
		this.DMoFileFormat = DMoFileFormat;
	}
	public int getDMbboxCount() {
		return DMbboxCount;
	}
	public void setDMbboxCount(int DMbboxCount) {
		this.DMbboxCount = DMbboxCount;
	}
	/**
	 * Live list: detectStamps clears and refills it in place, so a reference taken earlier sees
	 * the new crops.
	 */
	public List<Mat> getDMbboxImg() {
		return DMbboxImg;
	}
	/**
	 * Swaps the list; a reference to the old list from an earlier getter call keeps the old crops.
	 */
	public void setDMbboxImg(List<Mat> DMbboxImg) {
		this.DMbboxImg = DMbboxImg;
	}
	public List<Integer> getDMbboxOrder() {
		return DMbboxOrder;
	}
	public void setDMbboxOrder(List<Integer> DMbboxOrder) {
		this.DMbboxOrder = DMbboxOrder;
	}
	public List<Mat> getDMbboxImgPreCombine() {
		return DMbboxImgPreCombine;
	}
	public void setDMbboxImgPreCombine(List<Mat> DMbboxImgPreCombine) {
		this.DMbboxImgPreCombine = DMbboxImgPreCombine;
	}
	public List<Integer> getDMbboxOrderPreCombine() {
		return DMbboxOrderPreCombine;
	}
	public void setDMbboxOrderPreCombine(List<Integer> DMbboxOrderPreCombine) {
		this.DMbboxOrderPreCombine = DMbboxOrderPreCombine;
	}
	public List<Mat> getDMbboxImgYellow() {
		return DMbboxImgYellow;
	}
	public void setDMbboxImgYellow(List<Mat> DMbboxImgYellow) {
		this.DMbboxImgYellow = DMbboxImgYellow;
	}
	public List<Rect> getDMbboxDimensionsArrayG() {
		return DMbboxDimensionsArrayG;
	}
	public void setDMbboxDimensionsArrayG(List<Rect> DMbboxDimensionsArrayG) {
		this.DMbboxDimensionsArrayG = DMbboxDimensionsArrayG;
	}
	public List<Rect> getDMbboxDimensionsArrayY() {
		return DMbboxDimensionsArrayY;
	}
	public void setDMbboxDimensionsArrayY(List<Rect> DMbboxDimensionsArrayY) {
		this.DMbboxDimensionsArrayY = DMbboxDimensionsArrayY;
	}
	public List<Rectangle> getDMautodetectedRectangles() {
		return DMautodetectedRectangles;
	}
	public void setDMautodetectedRectangles(List<Rectangle> DMautodetectedRectangles) {
		this.DMautodetectedRectangles = DMautodetectedRectangles;
	}
	public List<Rectangle> getDMextractionRectangles() {
		return DMextractionRectangles;
	}
	public void setDMextractionRectangles(List<Rectangle> DMextractionRectangles) {
		this.DMextractionRectangles = DMextractionRectangles;
	}
	public List<Rectangle> getDMblueRectangles() {
		return DMblueRectangles;
	}
	public void setDMblueRectangles(List<Rectangle> DMblueRectangles) {
		this.DMblueRectangles = DMblueRectangles;
	}
	public List<Point> getDMomitPoint() {
		return DMomitPoint;
	}
	public void setDMomitPoint(List<Point> DMomitPoint) {
		this.DMomitPoint = DMomitPoint;
	}
	public List<Point> getDMomitPointBlue() {
		return DMomitPointBlue;
	}
	public void setDMomitPointBlue(List<Point> DMomitPointBlue) {
		this.DMomitPointBlue = DMomitPointBlue;
	}
	public List<Mat> getDMfinalSubimagesMat() {
		return DMfinalSubimagesMat;
	}
	public void setDMfinalSubimagesMat(List<Mat> DMfinalSubimagesMat) {
		this.DMfinalSubimagesMat = DMfinalSubimagesMat;
	}
	public List<String> getDMfinalSubimagesPath() {
		return DMfinalSubimagesPath;
	}
	public void setDMfinalSubimagesPath(List<String> DMfinalSubimagesPath) {
		this.DMfinalSubimagesPath = DMfinalSubimagesPath;
	}
	/**
	 * Returns the live counts that the processing classes change in place.
	 */
	public List<Integer> getDMcompletionCounts() {
		return DMcompletionCounts;
	}
	public void setDMcompletionCounts(List<Integer> DMcompletionCounts) {
		this.DMcompletionCounts = DMcompletionCounts;
	}
	public List<String> getDMunprocessedFiles() {
		return DMunprocessedFiles;
	}
	public void setDMunprocessedFiles(List<String> DMunprocessedFiles) {
		this.DMunprocessedFiles = DMunprocessedFiles;
	}
	public List<Integer> getDMsubimagesWithErrorsList() {
		return DMsubimagesWithErrorsList;
	}
	public void setDMsubimagesWithErrorsList(List<Integer> DMsubimagesWithErrorsList) {
		this.DMsubimagesWithErrorsList = DMsubimagesWithErrorsList;
	}
	public List<Path> getDMrelativeFilepaths() {
		return DMrelativeFilepaths;
	}
	public void setDMrelativeFilepaths(List<Path> DMrelativeFilepaths) {
		this.DMrelativeFilepaths = DMrelativeFilepaths;
	}
	public boolean getDMsingleFile() {
		return DMsingleFile;
	}
	public void setDMsingleFile(boolean DMsingleFile) {
		this.DMsingleFile = DMsingleFile;
	}
	public boolean getDMinitiallyMulti() {
		return DMinitiallyMulti;
	}
	public void setDMinitiallyMulti(boolean DMinitiallyMulti) {
		this.DMinitiallyMulti = DMinitiallyMulti;
	}
	public boolean getDMviaTarget() {
		return DMviaTarget;
	}
	public void setDMviaTarget(boolean DMviaTarget) {
		this.DMviaTarget = DMviaTarget;
	}
	public boolean getDMboolInitialLoad() {
		return DMboolInitialLoad;
	}
	public void setDMboolInitialLoad(boolean DMboolInitialLoad) {
		this.DMboolInitialLoad = DMboolInitialLoad;
	}
	public boolean getDMdropLoopFinished() {
		return DMdropLoopFinished;
	}
	public void setDMdropLoopFinished(boolean DMdropLoopFinished) {
		this.DMdropLoopFinished = DMdropLoopFinished;
	}
	public boolean getDMcomingFromCrop() {
		return DMcomingFromCrop;
	}
	public void setDMcomingFromCrop(boolean DMcomingFromCrop) {
		this.DMcomingFromCrop = DMcomingFromCrop;
	}
	/**
	 * When true, detectStamps crops and draws the user's blue rectangles after the green boxes,
	 * and the single-file view shows their overlay.
	 */
	public boolean getDMcleanExtract() {
		return DMcleanExtract;
	}
	public void setDMcleanExtract(boolean DMcleanExtract) {
		this.DMcleanExtract = DMcleanExtract;
	}
	public int getDMfileCounter() {
		return DMfileCounter;
	}
	public void setDMfileCounter(int DMfileCounter) {
		this.DMfileCounter = DMfileCounter;
	}
	public int getDMsubimageNumber() {
		return DMsubimageNumber;
	}
	public void setDMsubimageNumber(int DMsubimageNumber) {
		this.DMsubimageNumber = DMsubimageNumber;
	}
	public boolean getDMsubimageHasError() {
		return DMsubimageHasError;
	}
	public void setDMsubimageHasError(boolean DMsubimageHasError) {
		this.DMsubimageHasError = DMsubimageHasError;
	}
	public int getDMsubimagesWithErrors() {
		return DMsubimagesWithErrors;
	}
	public void setDMsubimagesWithErrors(int DMsubimagesWithErrors) {
		this.DMsubimagesWithErrors = DMsubimagesWithErrors;
	}
	public boolean getDMtoSubimage() {
		return DMtoSubimage;
	}
	public void setDMtoSubimage(boolean DMtoSubimage) {
		this.DMtoSubimage = DMtoSubimage;
	}
	public boolean getDMreprocessSubimage() {
		return DMreprocessSubimage;
	}
	public void setDMreprocessSubimage(boolean DMreprocessSubimage) {
		this.DMreprocessSubimage = DMreprocessSubimage;
	}
	public String getDMreprocessSubimageThreshold() {
		return DMreprocessSubimageThreshold;
	}
	public void setDMreprocessSubimageThreshold(String DMreprocessSubimageThreshold) {
		this.DMreprocessSubimageThreshold = DMreprocessSubimageThreshold;
	}
	public String getDMreprocessSubimageRotI() {
		return DMreprocessSubimageRotI;
	}
	public void setDMreprocessSubimageRotI(String DMreprocessSubimageRotI) {
		this.DMreprocessSubimageRotI = DMreprocessSubimageRotI;
	}
	public String getDMreprocessSubimageRotF() {
		return DMreprocessSubimageRotF;
	}
	public void setDMreprocessSubimageRotF(String DMreprocessSubimageRotF) {
		this.DMreprocessSubimageRotF = DMreprocessSubimageRotF;
	}
	public String getDMreprocessSubimagePad() {
		return DMreprocessSubimagePad;
	}
	public void setDMreprocessSubimagePad(String DMreprocessSubimagePad) {
		this.DMreprocessSubimagePad = DMreprocessSubimagePad;
	}
}
