import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;

/**
 * Application wide events: listeners register for an event type and every fired event of that type is
 * handed to each of them, in the order they registered, on the thread that fires it.
 */

public class EventBus {

	private static final Map<EventType<?>, List<EventHandler<? super Event>>> listeners = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public static <T extends Event> void addListener(EventType<T> type, EventHandler<? super T> handler) {
		listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add((EventHandler<? super Event>) handler);
	}

	public static <T extends Event> void fireEvent(EventType<T> type, T event) {
		for (EventHandler<? super Event> handler : new ArrayList<>(listeners.getOrDefault(type, List.of()))) {
			handler.handle(event);
		}
	}
}
