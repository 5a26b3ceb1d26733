package draggable;

/**
 * Swiping is never enabled, so adapters only return null of this type.
 */
public interface SwipeReaction {
}
