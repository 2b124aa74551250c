/**
 * Thrown by LoadingScreen.getInstance when it cannot build the splash screen.
 */
public class LoaderException extends RuntimeException {

    public LoaderException(String message) {
        super(message);
    }
}
