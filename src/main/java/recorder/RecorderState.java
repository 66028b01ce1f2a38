package recorder;

/** What creating a recorder gives: ReadyState or FailedState. */
public interface RecorderState {
}
