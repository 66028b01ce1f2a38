package app.eventbus;

/** Thrown for a recorder start outcome that is none of the known ones. */
public final class PublishException extends RuntimeException {
}
