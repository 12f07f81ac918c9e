package action2;

/**
 * Posted on the event bus once the app state (scan engine included) is initialized, so screens
 * waiting for the engine can refresh.
 */
public class StabilityMarker {
}
