package jp.gr.java_conf.dbit.cuesheettimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPendingIntent;

// Test-side stand-in for Android's delivery of Activity.createPendingResult, which
// returns null under Robolectric: the PendingIntent's send(code) hands the result
// to the activity's onActivityResult, as Android does (NumberInputDialog.sendResult).
@Implements(Activity.class)
public class PendingResultShadow extends ShadowActivity {
  @RealObject
  private Activity activity;

  @Implementation
  protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
    // Immutable as newer Android requires a mutability flag; CANCEL_CURRENT keeps an older
    // PendingIntent with the same request code from being reused with stale data.
    return PendingIntent.getActivity(activity, requestCode, data,
      flags | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
  }

  @Implements(PendingIntent.class)
  public static class Sender extends ShadowPendingIntent {
    @Implementation
    protected void send(int code) {
      // The send code becomes the result code, and the intent given to createPendingResult becomes
      // the result data, delivered at once.
      shadowOf((Activity) getSavedContext()).callOnActivityResult(getRequestCode(), code, getSavedIntent());
    }
  }
}
