/**
 * Runnable queued by scheduleStop through callSerially; it stops and releases current playback.
 */
final class SoundStopTask implements Runnable
{
 public final void run()
 {
  SoundManager.stopPlayback();
 }
}
