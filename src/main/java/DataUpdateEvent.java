import java.util.Optional;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * Fired whenever a toggle or a tab value changes; the listeners read the new values from the dataModel.
 * Each of the 26 slots names one changed value or is empty (slots 1-2 the toggle ids, 7-10 the detection values).
 */

public class DataUpdateEvent extends Event {

	public static final EventType<DataUpdateEvent> DATA_UPDATE = new EventType<>(Event.ANY, "DATA_UPDATE");

	public DataUpdateEvent(Optional<?> v0, Optional<?> v1, Optional<?> v2, Optional<?> v3, Optional<?> v4,
			Optional<?> v5, Optional<?> v6, Optional<?> v7, Optional<?> v8, Optional<?> v9, Optional<?> v10,
			Optional<?> v11, Optional<?> v12, Optional<?> v13, Optional<?> v14, Optional<?> v15, Optional<?> v16,
			Optional<?> v17, Optional<?> v18, Optional<?> v19, Optional<?> v20, Optional<?> v21, Optional<?> v22,
			Optional<?> v23, Optional<?> v24, Optional<?> v25) {
		super(DATA_UPDATE);
	}
}
