/*
 * Starts the application through AppHarness and checks the shown window against the controller it
 * returns: the registered instance, the stage, the three left tabs in order, the main view's scene
 * and both tab controllers.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class MainWindowTest {

    @Test
    void mainOpensTheWindowWithItsThreeTabsAndRegistersTheInjectedController() throws Exception {
        mainController controller = AppHarness.start();

        assertSame(mainController.getInstance(), controller);
        // The stage checks run on the FX thread, taking the first showing window as the main
        // stage.
        AppHarness.fx(() -> {
            Stage stage = (Stage) Window.getWindows().stream().filter(Window::isShowing).findFirst().orElseThrow();
            assertSame(controller.mainStage, stage);
            TabPane tabs = (TabPane) stage.getScene().lookup("#tabPaneLeft");
            assertEquals(java.util.List.of("Processing", "Detection", "Output"),
                    tabs.getTabs().stream().map(Tab::getText).toList());
            assertTrue(controller.ivMainView.getScene() == stage.getScene());
            assertTrue(controller.getTabDetectionController() != null && controller.getTabOutputController() != null);
        });
    }
}
