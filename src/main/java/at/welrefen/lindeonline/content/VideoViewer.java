/*
 * Plays a stored video: the intent's videoId names an .mp4 file in the app's videos directory,
 * which plays at once with standard media controls. The activity closes straight away when there
 * is no intent or the file does not exist, and the action bar's Up item closes it too.
 */
package at.welrefen.lindeonline.content;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.XaverApplication;

import java.io.File;

public class VideoViewer extends android.support.v7.app.AppCompatActivity {
    private static final String TAG = VideoViewer.class.getSimpleName();
    private VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.videoview);

        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent() != null) {
            String videoId = getIntent().getStringExtra("videoId");
            // Example: videoId "intro" plays videosDir/intro.mp4.
            File videoFile = new File(XaverApplication.videosDir, videoId + ".mp4");
            if (videoFile.exists()) {
                videoView = (VideoView) findViewById(R.id.surface_view);
                videoView.setVideoPath(videoFile.getAbsolutePath());
                videoView.setMediaController(new MediaController(this));
                videoView.requestFocus();
                // Playback starts without the user pressing play.
                videoView.start();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Returns true for every item, so all menu selections are consumed here. Up closes the player.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) finish();
        return true;
    }
}
