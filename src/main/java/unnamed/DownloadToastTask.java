package unnamed;

import android.widget.Toast;

import app.nullport.endpoint.MainActivity;

import java.io.File;

public final class DownloadToastTask extends wq implements ld {

    public final hn result;
    public final MainActivity activity;
    public final File file;
    public final String url;

    public DownloadToastTask(hn result, MainActivity activity, File file, String url, B7 continuation) {
        super(continuation);
        this.result = result;
        this.activity = activity;
        this.file = file;
        this.url = url;
    }

    @Override
    public final Object e(Object scope, Object completion) {
        DownloadToastTask task = (DownloadToastTask)k((a8)scope, (B7)completion);
        ws unit = ws.a;
        task.m(unit);

        return unit;
    }

    /**
     * Builds a fresh task bound to the new continuation. The value argument is not used.
     */
    @Override
    public final B7 k(Object value, B7 completion) {
        MainActivity activity = this.activity;
        File file = this.file;
        String url = this.url;
        DownloadToastTask coroutine = new DownloadToastTask(this.result, activity, file, url, completion);
        return coroutine;
    }

    @Override
    public final Object m(Object state) {
        W2.H1(state);
        // Success shows a long toast with only the file name. Failure shows a short toast with the
        // full URL.
        if(this.result.e) {
            Toast.makeText(this.activity, "Saved to Downloads: " + this.file.getName(), 1).show();
        } else {
            Toast.makeText(this.activity, "Download failed for " + this.url, 0).show();
        }
        return ws.a;
    }
}
