import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Test helper: starts the real Main once per test JVM, runs code on the FX thread and draws scans.
 */
public final class AppHarness {

    private static mainController controller;

    public static synchronized mainController start() throws Exception {
        if (controller == null) {
            CompletableFuture<Void> started = new CompletableFuture<>();
            Platform.setImplicitExit(false);
            Platform.startup(() -> {
                try {
                    new Main().start(new Stage());
                    started.complete(null);
                } catch (Throwable t) {
                    started.completeExceptionally(t);
                }
            });
            started.get(60, TimeUnit.SECONDS);
            controller = mainControllerSingleton.getInstance().getMainControllerInstance();
        }
        flush();
        return controller;
    }

    /** Selects the toolbar's toggle button with this id (on the FX thread). */
    public static void select(String id) {
        ((javafx.scene.control.ToggleButton) controller.mainStage.getScene().lookup("#" + id)).setSelected(true);
    }

    /** Runs the call on the FX thread, waits for it and hands back its result or its exception. */
    public static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(120, TimeUnit.SECONDS);
    }

    public static void fx(Runnable run) throws Exception {
        fx(() -> {
            run.run();
            return null;
        });
    }

    /** Lets the work that earlier code queued with Platform.runLater run. */
    public static void flush() throws Exception {
        for (int i = 0; i < 3; i++) {
            fx(() -> null);
        }
    }

    /**
     * Writes a 1600x1000 scan with one 300x200 stamp per angle, side by side, on a black or a white
     * background; the stamps are light on black and dark on white.
     */
    public static File writeScan(Path dir, String name, boolean blackBackground, double... angles) {
        Mat scan = new Mat(1000, 1600, org.opencv.core.CvType.CV_8UC3,
                blackBackground ? new Scalar(10, 10, 10) : new Scalar(245, 245, 245));
        Scalar stamp = blackBackground ? new Scalar(200, 210, 220) : new Scalar(40, 50, 60);
        Scalar inner = blackBackground ? new Scalar(160, 150, 170) : new Scalar(20, 15, 30);
        for (int i = 0; i < angles.length; i++) {
            Point centre = new Point(250 + i * 400, 300 + (i % 2) * 350);
            fill(scan, new RotatedRect(centre, new Size(300, 200), angles[i]), stamp);
            fill(scan, new RotatedRect(centre, new Size(150, 100), angles[i]), inner);
        }
        File file = dir.resolve(name).toFile();
        Imgcodecs.imwrite(file.getAbsolutePath(), scan);
        return file;
    }

    private static void fill(Mat scan, RotatedRect rect, Scalar colour) {
        Point[] corners = new Point[4];
        rect.points(corners);
        Imgproc.fillConvexPoly(scan, new MatOfPoint(corners), colour);
    }
}
