/**
 * Runs the version check on its own thread, because the blocking HTTP read must not hold the UI
 * thread.
 */
final class VersionCheckTask implements Runnable {

    VersionCheckTask(AboutForm af) {
    }

    public final void run() {
        AboutForm.checkVersion();
    }
}
