import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;

/**
 * Drag and drop of image files and folders onto the main image area and onto the drag-and-drop target window.
 * The dropped files are loaded by the file chooser's own loading code: one file as a single load, several as a
 * multi-file load. A dropped folder loads every image below it, and the path of each file below the dropped
 * folder is kept so the output keeps the subfolders.
 */

public class DragDrop {
	private dataModel dataModelInstance;
	private mainControllerSingleton mainControllerSingletonInstance;

	public DragDrop() {
		mainControllerSingletonInstance = mainControllerSingleton.getInstance();
		dataModelInstance = mainControllerSingletonInstance.getMainControllerInstance().getDataModel();
	}

	/**
	 * Set up the drop handling on the main image area and on the drop zone of the drag-and-drop target window.
	 *
	 * @param vbox                - the main image area
	 */
	public void DragDropMain(VBox vbox) {
		setUpDropZone(vbox, false);

		DDTargetController ddTargetController = mainControllerSingletonInstance.getMainControllerInstance().getDDTargetController();
		if (ddTargetController != null) {
			setUpDropZone(ddTargetController.getRoot(), true);
		}
	}

	private void setUpDropZone(Node node, boolean viaTarget) {
		node.setOnDragOver(event -> {
			if (event.getDragboard().hasFiles()) {
				event.acceptTransferModes(TransferMode.COPY);
			}
			event.consume();
		});

		node.setOnDragDropped(event -> {
			boolean hasFiles = event.getDragboard().hasFiles();
			if (hasFiles) {
				loadDroppedFiles(event.getDragboard().getFiles(), viaTarget);
			}
			event.setDropCompleted(hasFiles);
			event.consume();
		});
	}

	/**
	 * Load the dropped files and folders. Folders are walked for image files (in path order) and each file's path
	 * below its dropped folder is stored in DMrelativeFilepaths, index for index with the loaded files; without a
	 * folder DMrelativeFilepaths is null. Files that are not images are left out.
	 *
	 * @param droppedFiles        - the dropped files and folders
	 * @param viaTarget           - true when dropped on the drag-and-drop target window
	 */
	public void loadDroppedFiles(List<File> droppedFiles, boolean viaTarget) {
		List<File> files = new ArrayList<>();
		List<Path> relativePaths = new ArrayList<>();
		boolean folderDropped = false;

		for (File dropped : droppedFiles) {
			if (dropped.isDirectory()) {
				folderDropped = true;
				Path folder = dropped.toPath();
				try (Stream<Path> walk = Files.walk(folder)) {
					for (Path path : walk.filter(p -> Files.isRegularFile(p) && isImageFile(p.toFile())).sorted().toList()) {
						files.add(path.toFile());
						relativePaths.add(folder.relativize(path));
					}
				} catch (IOException | UncheckedIOException e) {
					e.printStackTrace();
				}
			} else if (isImageFile(dropped)) {
				files.add(dropped);
				relativePaths.add(dropped.toPath().getFileName());
			}
		}

		if (files.isEmpty()) {
			return;
		}

		if (folderDropped) {
			dataModelInstance.setDMrelativeFilepaths(relativePaths);
		} else {
			dataModelInstance.setDMrelativeFilepaths(null);
		}

		FileChooserClass fileChooserClass = new FileChooserClass();
		fileChooserClass.loadFiles(files);

		// The loading code sets DMviaTarget false, so a target drop sets it afterwards.
		if (viaTarget) {
			dataModelInstance.setDMviaTarget(true);
		}
	}

	// the file chooser's image extensions, in any case
	private boolean isImageFile(File file) {
		String extension = FileChooserClass.FilePathComponents(file)[3].toLowerCase();
		return List.of("jpg", "jpeg", "tif", "tiff", "png", "bmp").contains(extension);
	}
}
