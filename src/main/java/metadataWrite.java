/*
 * Writes the dataModel's final subimage to a file and stores the selected file's DPI in that
 * format's own resolution fields. JPEG, PNG and TIFF go through write, which reads the DPI with
 * metadataRead, turns the Mat into a BufferedImage, takes the Image I/O writer's default metadata
 * and lets a MetadataEdit lambda put the DPI into it before writing. BMP is encoded by OpenCV and
 * its header bytes are patched, and writeNoMeta leaves the format to OpenCV and the path's
 * extension. Every method calls countImage only after its write returned without an exception.
 */
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Write the data model's final subimage (DMfinalSubimageMatForResize) to a file, with the selected file's
 * DPI in the format's own resolution fields. Every write that succeeds counts one image.
 */

public class metadataWrite {

	/**
	 * Resolved when the object is built, so the main controller must already be set in
	 * mainControllerSingleton; metadataRead below does the same.
	 */
	private dataModel dataModelInstance = mainControllerSingleton.getInstance().getMainControllerInstance().getDataModel();
	private metadataRead metadataRead = new metadataRead();

	/** Changes the writer's default metadata so that it carries the DPI. */
	private interface MetadataEdit {
		/**
		 * Receives the writer's default metadata and {horizontal, vertical} DPI, and returns the
		 * metadata to write, which may be a new object as in the TIFF case.
		 */
		IIOMetadata edit(IIOMetadata metadata, Integer[] dpi) throws IOException;
	}

	// JFIF density in dots per inch
	public void writeJPG(String path) throws IOException {
		write("jpeg", path, (metadata, dpi) -> {
			String format = "javax_imageio_jpeg_image_1.0";
			IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
			IIOMetadataNode jfif = (IIOMetadataNode) root.getElementsByTagName("app0JFIF").item(0);
			// resUnits 1 marks the densities as dots per inch; a source without DPI gives {0, 0},
			// written as densities of 0.
			jfif.setAttribute("resUnits", "1");
			jfif.setAttribute("Xdensity", String.valueOf(dpi[0]));
			jfif.setAttribute("Ydensity", String.valueOf(dpi[1]));
			metadata.setFromTree(format, root);
			return metadata;
		});
	}

	// pHYs chunk in pixels per metre, left out when the source has no DPI
	public void writePNG(String path) throws IOException {
		write("png", path, (metadata, dpi) -> {
			// Only the horizontal value decides; mergeTree adds the pHYs node to the default tree
			// rather than replacing it.
			if (dpi[0] > 0) {
				String format = "javax_imageio_png_1.0";
				IIOMetadataNode pHYs = new IIOMetadataNode("pHYs");
				// Example: 300 dpi / 0.0254 = 11811.02, stored as 11811 pixels per metre.
				pHYs.setAttribute("pixelsPerUnitXAxis", String.valueOf(Math.round(dpi[0] / 0.0254)));
				pHYs.setAttribute("pixelsPerUnitYAxis", String.valueOf(Math.round(dpi[1] / 0.0254)));
				pHYs.setAttribute("unitSpecifier", "meter");
				IIOMetadataNode root = new IIOMetadataNode(format);
				root.appendChild(pHYs);
				metadata.mergeTree(format, root);
			}
			return metadata;
		});
	}

	// XResolution and YResolution in inches
	public void writeTIFF(String path) throws IOException {
		write("tiff", path, (metadata, dpi) -> {
			TIFFDirectory directory = TIFFDirectory.createFromMetadata(metadata);
			BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
			// A rational of dpi over 1, so 300 dpi is stored as 300/1.
			directory.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, new long[][] {{dpi[0], 1}}));
			directory.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, new long[][] {{dpi[1], 1}}));
			directory.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT), BaselineTIFFTagSet.RESOLUTION_UNIT_INCH));
			// The edited directory is turned back into a new metadata object, which replaces the
			// default one.
			return directory.getAsMetadata();
		});
	}

	// The BMP header's pixels-per-metre fields (bytes 38 to 45, little endian) are set directly
	public void writeBMP(String path) throws IOException {
		Integer[] dpi = metadataRead.readDpiFromImage();
		MatOfByte encoded = new MatOfByte();
		if (!Imgcodecs.imencode(".bmp", dataModelInstance.getDMfinalSubimageMatForResize(), encoded)) {
			throw new IOException("Unable to encode " + path);
		}
		// BMP header fields are little endian; the absolute putInt calls do not depend on the
		// buffer's position.
		ByteBuffer bmp = ByteBuffer.wrap(encoded.toArray()).order(ByteOrder.LITTLE_ENDIAN);
		// Example: 96 dpi / 0.0254 = 3779.53, rounded to 3780 pixels per metre.
		bmp.putInt(38, (int) Math.round(dpi[0] / 0.0254));
		bmp.putInt(42, (int) Math.round(dpi[1] / 0.0254));
		Files.write(Paths.get(path), bmp.array());
		countImage();
	}

	public void writeNoMeta(String path) throws IOException {
		try {
			if (!Imgcodecs.imwrite(path, dataModelInstance.getDMfinalSubimageMatForResize())) {
				throw new IOException("Unable to write " + path);
			}
		} catch (CvException e) {
			// OpenCV throws when no writer takes the name's extension
			throw new IOException("Unable to write " + path, e);
		}
		countImage();
	}

	private void write(String formatName, String path, MetadataEdit metadataEdit) throws IOException {
		Integer[] dpi = metadataRead.readDpiFromImage();
		BufferedImage image = toBufferedImage(dataModelInstance.getDMfinalSubimageMatForResize());
		ImageWriter writer = ImageIO.getImageWritersByFormatName(formatName).next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// The compression quality can only be set once the mode is MODE_EXPLICIT, which is why the
		// mode is set first; other formats keep the writer's default parameters.
		if (formatName.equals("jpeg")) {
			// the quality OpenCV writes JPEGs with
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(0.95f);
		}
		// Built from this image's type and the same param, so the edit works on the nodes this
		// writer will emit for this image.
		IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
		metadata = metadataEdit.edit(metadata, dpi);
		File file = new File(path);
		// A file output stream opens an existing file without truncating it, so an older, longer
		// file would otherwise keep its tail.
		Files.deleteIfExists(file.toPath());
		try (ImageOutputStream output = ImageIO.createImageOutputStream(file)) {
			if (output == null) {
				throw new IOException("Unable to write " + path);
			}
			writer.setOutput(output);
			writer.write(null, new IIOImage(image, null, metadata), param);
		} finally {
			writer.dispose();
		}
		countImage();
	}

	// OpenCV's BGR (or grey) bytes in the same order as a BufferedImage of matching type
	private BufferedImage toBufferedImage(Mat mat) {
		// A one-channel Mat becomes grey; any other Mat is treated as three-channel BGR, whose
		// byte order TYPE_3BYTE_BGR shares.
		int type = mat.channels() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR;
		BufferedImage image = new BufferedImage(mat.cols(), mat.rows(), type);
		// Copies the Mat's bytes straight into the raster's backing array; a 300x200 BGR image
		// fills 180000 bytes.
		mat.get(0, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData());
		return image;
	}

	private void countImage() {
		List<Integer> counts = dataModelInstance.getDMcompletionCounts();
		counts.set(1, counts.get(1) + 1);
	}
}
