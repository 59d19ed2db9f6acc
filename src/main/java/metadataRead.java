import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Read the resolution (DPI) of the selected file from its metadata.
 */

public class metadataRead {

	private dataModel dataModelInstance = mainControllerSingleton.getInstance().getMainControllerInstance().getDataModel();

	/**
	 * The horizontal and vertical DPI of the data model's selected file, from the image's standard metadata
	 * (JFIF density, PNG pHYs, TIFF resolution, BMP pixels per metre); {0, 0} when it has none or the file
	 * can't be read.
	 */
	public Integer[] readDpiFromImage() {
		Integer[] dpi = {0, 0};
		File file = dataModelInstance.getDMSelectedFile();
		try (ImageInputStream stream = ImageIO.createImageInputStream(file)) {
			ImageReader reader = ImageIO.getImageReaders(stream).next();
			reader.setInput(stream, true, false);
			IIOMetadata metadata = reader.getImageMetadata(0);
			reader.dispose();
			IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
			// The standard tree gives the size of a pixel in millimetres; the BMP reader names it
			// "...PhysicalPixelSpacing"
			dpi[0] = dpiOf(root, "HorizontalPixelSize", "HorizontalPhysicalPixelSpacing");
			dpi[1] = dpiOf(root, "VerticalPixelSize", "VerticalPhysicalPixelSpacing");
		} catch (Exception e) {
			return new Integer[] {0, 0};
		}
		return dpi;
	}

	private int dpiOf(IIOMetadataNode root, String... names) {
		for (String name : names) {
			if (root.getElementsByTagName(name).getLength() > 0) {
				double mm = Double.parseDouble(((IIOMetadataNode) root.getElementsByTagName(name).item(0)).getAttribute("value"));
				return mm > 0 ? (int) Math.round(25.4 / mm) : 0;
			}
		}
		return 0;
	}
}
