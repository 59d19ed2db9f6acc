import javafx.event.Event;
import javafx.event.EventType;

/**
 * Fired when the detected boxes change, so the detection tab shows the new box count.
 */

public class DataUpdateEventBBoxes extends Event {

	public static final EventType<DataUpdateEventBBoxes> DATA_UPDATE_BBOXES = new EventType<>(Event.ANY, "DATA_UPDATE_BBOXES");

	public DataUpdateEventBBoxes() {
		super(DATA_UPDATE_BBOXES);
	}
}
