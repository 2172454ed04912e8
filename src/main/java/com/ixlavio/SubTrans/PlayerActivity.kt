/*
 * Plays either a local video file or a YouTube stream in a VLC-backed view, shows synced subtitles
 * through SubtitleManager, and offers a translator panel for the current caption. onCreate wires
 * every listener: controller buttons, single taps, video-size changes that choose screen
 * orientation, media events that start subtitle loading once playback runs, and subtitle text
 * updates. Control visibility lives in controlsVisible plus the shared handler and hideRunnable:
 * showControls schedules a hide after ten seconds and hideControls cancels it. Lifecycle callbacks
 * pause playback and stop subtitle sync, and onResume restarts sync. With subtitles loaded, volume
 * and media keys drive the translator panel instead of their usual actions.
 */
package com.ixlavio.SubTrans

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ContextThemeWrapper
import android.support.v7.widget.PopupMenu
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.ixlavio.SubTrans.Translate.TranslateView
import com.ixlavio.SubTrans.dialog.SubtitleSearchDialog
import com.ixlavio.SubTrans.dict.AppSettings
import com.ixlavio.SubTrans.dict.BucketHelper
import com.ixlavio.SubTrans.dict.DimensionUtils
import com.ixlavio.SubTrans.dict.SubtitleManager
import com.ixlavio.SubTrans.dict.YoutubeFetcher
import com.ixlavio.SubTrans.widget.TouchLayout
import com.calravan.VlcControllerView
import com.calravan.VlcVideoControllerBinder
import com.calravan.VlcVideoView
import org.videolan.a.a.a_2
import org.videolan.a.a.b_2
import org.apache.commons.io.FilenameUtils
import java.io.File

/**
 * A full-screen video player that shows and hides its controls with user interaction.
 */
class PlayerActivity : AppCompatActivity(), SubtitleSearchDialog.SubtitleChosenListener {

    /**
     * Media source handed to startPlay and to the subtitle search dialog; in YouTube mode it holds
     * a request address built from url, otherwise it equals url and changes when moving to the
     * next or previous file.
     */
    private var path: String? = null

    /**
     * Built in onCreate from the controller and video views, then handed to the touch layout.
     */
    private var mediaController: VlcVideoControllerBinder? = null

    /**
     * Taken from the "ytUrl" extra when present, else from "Url"; in YouTube mode it is also the
     * value given to YoutubeFetcher and to loadSubtitles.
     */
    private var url: String? = null

    /**
     * Read from the "Youtube" extra; when true the previous, next and subtitle-search buttons only
     * show messages, and the quality button is shown.
     */
    private var youtubeMode: Boolean = false

    private var subtitleManager: SubtitleManager? = null

    /**
     * Read by toggleControlsVisibility to pick between hiding and showing; set only by
     * hideControls, showControls and onCreate.
     */
    private var controlsVisible = false
    private var ytQualityView: View? = null
    /**
     * Set by onKeyLongPress so the key-up that ends a long press is consumed instead of also
     * acting as a short press.
     */
    private var longPressHandled = false

    /**
     * Created without a looper while the activity is built on the main thread, so hideRunnable
     * runs on the UI thread.
     */
    private val handler = Handler()
    /**
     * Milliseconds the controls stay up after showControls before the hide check runs.
     */
    private val hideDelayMillis = 10000

    /**
     * Hides the controls only if the video is still playing, so a paused video keeps its controls
     * on screen; posted by scheduleHide and removed by hideControls.
     */
    private val hideRunnable = object : Runnable {
        override fun run() {
            val videoView = findViewById<VlcVideoView>(Res.Ids.videoView)
            if (videoView.isPlaying()) {
                hideControls()
            }
        }
    }

    /**
     * Filled from the YouTube fetch result; each list index is also the item id of its entry in
     * the quality popup menu.
     */
    private var qualityList: ArrayList<YoutubeFetcher.YoutubeResult.YoutubeStream> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_player)

        val ytUrl = intent.getStringExtra("ytUrl")
        youtubeMode = intent.getBooleanExtra("Youtube", false)

        // A "ytUrl" extra takes precedence over "Url" whenever both are present.
        if (ytUrl != null) url = ytUrl else url = intent.getStringExtra("Url")

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.hide()

        // Starts true so the first hideControls call, posted from onPostCreate, takes the hiding
        // path.
        controlsVisible = true

        // Set up the user interaction to manually show or hide the controls.
        findViewById<FrameLayout>(Res.Ids.fullscreen_content).setOnClickListener { toggleControlsVisibility() }

        // Pause the video while the translator is open, resume when it closes
        (findViewById<TranslateView>(Res.Ids.translateView)).setOpenCloseListener(object : TranslateView.OpenCloseListener {
            // Pauses playback, gives the translator the word list and the current caption text,
            // and hides the overlay subtitle. subtitleManager is assigned further down in
            // onCreate, so this callback relies on the panel opening only after that assignment.
            override fun onOpened() {
                (findViewById<VlcVideoView>(Res.Ids.videoView)).pause()
                (findViewById<TranslateView>(Res.Ids.translateView)).setTranslateItemList(subtitleManager?.buildWordList())
                (findViewById<TranslateView>(Res.Ids.translateView)).setSentence(subtitleManager!!.getCaptionText().toString())
                (findViewById<TextView>(Res.Ids.subtitle)).visibility = View.GONE

                if (controlsVisible) {
                    hideControls()
                }
            }
            // Resumes playback unconditionally and brings the overlay subtitle back.
            override fun onClosed() {
                (findViewById<VlcVideoView>(Res.Ids.videoView)).start()
                (findViewById<TextView>(Res.Ids.subtitle)).visibility = View.VISIBLE
            }
        })

        (findViewById<TranslateView>(Res.Ids.translateView)).setOnNextPreviousListener(object : TranslateView.NextPreviousListener {
            // The sentence and word list are refreshed only when nextCaption returns a caption; a
            // null result leaves the panel unchanged.
            override fun onNext() {
                subtitleManager?.nextCaption()?.let { currentSubTitle ->
                    (findViewById<TranslateView>(Res.Ids.translateView)).setSentence(subtitleManager?.toSpanned(currentSubTitle.text).toString())
                    (findViewById<TranslateView>(Res.Ids.translateView)).setTranslateItemList(subtitleManager?.buildWordList())
                }
            }

            // Mirrors onNext, stepping back with previousCaption.
            override fun onPrevious() {
                subtitleManager?.previousCaption()?.let { currentSubTitle ->
                    (findViewById<TranslateView>(Res.Ids.translateView)).setSentence(subtitleManager?.toSpanned(currentSubTitle.text).toString())
                    (findViewById<TranslateView>(Res.Ids.translateView)).setTranslateItemList(subtitleManager?.buildWordList())
                }
            }
        })

        (findViewById<VlcControllerView>(Res.Ids.controllerView)).setOnControllerListener(object : VlcControllerView.ControllerListener {
            // Dispatches controller button clicks by view id; ids not listed here are ignored.
            override fun onControllerClick(v: View) {
                when (v.id) {
                    R.id.skip_previous -> if (!youtubeMode) moveToPreviousVideo() else showNoVideosToast()
                    R.id.skip_next -> if (!youtubeMode) advanceToNextVideo() else showNoVideosToast()
                    R.id.yt_quality -> {
                        val themedContext = ContextThemeWrapper(this@PlayerActivity, R.style.PopupMenuStyleQuality)
                        val qualityMenu = PopupMenu(themedContext, v)
                        // Item id j is the index into qualityList, which onMenuItemClick uses to
                        // pick the stream URL.
                        for (j in 0 until qualityList.size)
                            qualityMenu.menu.add(1, j, 1, this@PlayerActivity.qualityList[j].label)
                        qualityMenu.show()
                        qualityMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(item: MenuItem?): Boolean {
                                (findViewById<VlcVideoView>(Res.Ids.videoView)).pause()
                                // The position is read before switching streams, so the new stream
                                // can resume at the same point.
                                val position = (findViewById<VlcVideoView>(Res.Ids.videoView)).getCurrentPosition()
                                (findViewById<VlcVideoView>(Res.Ids.videoView)).startPlay(qualityList[item?.itemId!!].url.toString())
                                // Polling runs on the main looper because it touches the video
                                // view.
                                val prepareHandler = Handler(Looper.getMainLooper())
                                // Seek back to the old position once the new stream plays
                                prepareHandler.postDelayed(object : Runnable {
                                    override fun run() {
                                        if ((findViewById<VlcVideoView>(Res.Ids.videoView)).isPlaying()) {
                                            (findViewById<VlcVideoView>(Res.Ids.videoView)).setPosition(position)
                                        } else {
                                            // Re-posts itself every 100 ms until the new stream
                                            // reports playing, then seeks once to the saved
                                            // position.
                                            prepareHandler.postDelayed(this, 100)
                                        }
                                    }
                                }, 100)
                                return true
                            }
                        })
                    }
                    // Pauses a playing video and opens the subtitle search dialog with the file
                    // name and full path; the chosen file comes back through onSubtitleChosen.
                    R.id.subtitle -> {
                        if (youtubeMode) {
                            // In YouTube mode a long toast is shown instead of the search dialog.
                            Toast.makeText(this@PlayerActivity, "ببورە ناتوانیت بۆ یوتیوب ئەم دوگمەیە بەکاربێنیت", Toast.LENGTH_LONG).show()
                        } else {
                            if ((findViewById<VlcVideoView>(Res.Ids.videoView)).isPlaying())
                                (findViewById<VlcVideoView>(Res.Ids.videoView)).pause()
                            SubtitleSearchDialog.newInstance(FilenameUtils.getName(path), path!!, youtubeMode).show(supportFragmentManager, "Subtitle")

                        }
                    }
                }
            }
        })

        // Links the controller view to the video view; the touch layout receives this same binder.
        mediaController = VlcVideoControllerBinder((findViewById<VlcControllerView>(Res.Ids.controllerView)), (findViewById<VlcVideoView>(Res.Ids.videoView)))

        mediaController?.setFullscreenListener(object : a_2 {
            // Requests landscape when the argument is true and portrait otherwise.
            override fun a(isFull: Boolean) {
                this@PlayerActivity.requestedOrientation = if (isFull) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        })

        (findViewById<TouchLayout>(Res.Ids.tl_touch)).setVlcMediaController(mediaController)

        (findViewById<TouchLayout>(Res.Ids.tl_touch)).setSingleTapListener(object : TouchLayout.OnSingleTapListener {
            // Routes a single tap to the video view's click listener, which either toggles the
            // controls or closes the translator.
            override fun onSingleTap(event: MotionEvent) {
                (findViewById<VlcVideoView>(Res.Ids.videoView)).callOnClick()
            }
        })

        // Both branches end in the startPlay(path) call below; in YouTube mode a successful fetch
        // later restarts playback with the first stream.
        if (youtubeMode) {
            (findViewById<VlcControllerView>(Res.Ids.controllerView)).ytQualityButton.visibility = View.VISIBLE

            // Builds path by placing url in the videoid query parameter.
            path = "http://www.videoapps.example/yt/getvideo.php?videoid=" + url + "&format=free"

            // Asynchronous fetch whose result replaces the playing source and fills the quality
            // menu; errors are only logged.
            val ytFetcher = YoutubeFetcher(url)
            ytFetcher.fetch(object : YoutubeFetcher.YoutubeCallback {
                override fun onError(error: Error?) {
                    Log.d("YouTube", error?.toString())
                }

                override fun onResult(result: YoutubeFetcher.YoutubeResult?) {
                    val streams = result!!.streams
                    // With an empty stream list the initial path keeps playing and qualityList
                    // stays empty, so the quality menu has no items.
                    if (streams!!.size > 0) {
                        qualityList = streams
                        (findViewById<VlcVideoView>(Res.Ids.videoView)).startPlay(streams[0].url.toString())
                        Log.d("Youtube", streams[0].url.toString())
                    }
                }
            })
        } else {
            (findViewById<VlcControllerView>(Res.Ids.controllerView)).ytQualityButton.visibility = View.GONE
            // For local playback the path is the intent URL as given.
            path = url
            path?.let { Log.d("Path", it) }
        }

        // Rotate the screen to match the video's aspect
        (findViewById<VlcVideoView>(Res.Ids.videoView)).setOnVideoSizeChangedListener(object : MediaPlayer.OnVideoSizeChangedListener {
            // Portrait only when strictly taller than wide, e.g. 1080x1920; 1920x1080 and square
            // sizes such as 720x720 go landscape. The controller's fullscreen flag and icon are
            // kept in step with the chosen orientation.
            override fun onVideoSizeChanged(mp: MediaPlayer?, width: Int, height: Int) {
                val orientation: Int
                if (width < height) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    (findViewById<VlcControllerView>(Res.Ids.controllerView)).setFullscreen(false)
                    (findViewById<VlcControllerView>(Res.Ids.controllerView)).updateFullscreenIcon()
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    (findViewById<VlcControllerView>(Res.Ids.controllerView)).setFullscreen(true)
                    (findViewById<VlcControllerView>(Res.Ids.controllerView)).updateFullscreenIcon()
                }
                this@PlayerActivity.setRequestedOrientation(orientation)
            }
        })

        (findViewById<VlcVideoView>(Res.Ids.videoView)).startPlay(path)

        (findViewById<VlcVideoView>(Res.Ids.videoView)).setOnClickListener(View.OnClickListener {
            // While the translator panel is open, a tap closes it instead of toggling the
            // controls.
            if (!(findViewById<TranslateView>(Res.Ids.translateView)).isTransSlideOpened)
                toggleControlsVisibility()
            else
                (findViewById<TranslateView>(Res.Ids.translateView)).hideTranslate()
        })

        // VLC Listener
        (findViewById<VlcVideoView>(Res.Ids.videoView)).setMediaListenerEvent(object : b_2 {
            // Listener callbacks with empty bodies are deliberately left as no-ops; the others
            // refresh the play/pause icon or trigger subtitle loading.
            override fun a(newSize: Float, appSize: Boolean) {}

            override fun a() {
                (findViewById<VlcControllerView>(Res.Ids.controllerView)).updatePlayPauseIcon()
            }

            override fun a(position: Int, seek: Boolean) {
            }

            override fun a(fullscreenOrOrig: Boolean) {}

            override fun b(playable: Boolean) {
                (findViewById<VlcControllerView>(Res.Ids.controllerView)).updatePlayPauseIcon()
            }

            override fun b() {
                (findViewById<VlcControllerView>(Res.Ids.controllerView)).updatePlayPauseIcon()
            }

            // Each call with isPlaying true posts a loadSubtitles call to the main thread, so
            // subtitles load again whenever playback reports it is playing, including after a file
            // switch.
            override fun c(isPlaying: Boolean) {
                Log.d("isPlaying", isPlaying.toString())
                Handler(Looper.getMainLooper()).post({
                    // YouTube mode passes the original url; local mode passes the current file
                    // path.
                    if (isPlaying) subtitleManager?.loadSubtitles(if (youtubeMode) url else path, youtubeMode)
                })
            }
        })

        // Lift the subtitle above the bottom of the screen
        val subTitleView = findViewById<TextView>(Res.Ids.subtitle)
        // Raises the subtitle by 8% of the screen height, e.g. a 1920 px tall display gives (1920
        // * 0.08).toInt() = 153 px of bottom margin.
        val params = subTitleView.layoutParams as FrameLayout.LayoutParams
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        params.bottomMargin = (metrics.heightPixels * 0.08).toInt()
        (findViewById<TextView>(Res.Ids.subtitle)).layoutParams = params

        // Created after the listeners above are registered; they reach it through safe calls or !!
        // at event time.
        subtitleManager = SubtitleManager(this, findViewById<VlcVideoView>(Res.Ids.videoView))
        subtitleManager?.setOnSubtitleListener(object : SubtitleManager.OnSubtitleListener {
            // Shows or hides both the translator and the overlay subtitle together, using
            // INVISIBLE so the layout keeps their space.
            override fun onSubtitlesAvailable(available: Boolean) {
                (findViewById<TranslateView>(Res.Ids.translateView)).visibility = if (available) View.VISIBLE else View.INVISIBLE
                (findViewById<TextView>(Res.Ids.subtitle)).visibility        = if (available) View.VISIBLE else View.INVISIBLE
            }

            override fun onSubtitleText(sub: String) {
                // An empty caption hides the subtitle view rather than showing blank text.
                if (sub.isNotEmpty()) {
                    (findViewById<TextView>(Res.Ids.subtitle)).visibility = View.VISIBLE
                    (findViewById<TextView>(Res.Ids.subtitle)).text = sub
                } else (findViewById<TextView>(Res.Ids.subtitle)).visibility = View.INVISIBLE
            }
        })

        if (url != null) {
            // FilenameUtils.getName keeps only the last path segment, e.g. "/videos/a.mp4" becomes
            // "a.mp4"; YouTube mode always shows "Youtube".
            supportActionBar?.title = FilenameUtils.getName(if (youtubeMode) "Youtube" else path)
        }

        // the intro screen
        if (AppSettings.shouldShowIntro()) {
            (findViewById<ConstraintLayout>(Res.Ids.player_intro)).visibility = View.VISIBLE
            (findViewById<ConstraintLayout>(Res.Ids.player_intro)).setOnClickListener {
                // Records through AppSettings that the intro was shown, then hides the overlay.
                AppSettings.markIntroShown()
                (findViewById<ConstraintLayout>(Res.Ids.player_intro)).visibility = View.GONE
            }
        }
    }

    /**
     * Hides the controls 100 ms after creation, so they are briefly visible when the player first
     * opens.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        Handler().postDelayed(
            object : Runnable {
                override fun run() {
                    hideControls()
                }
            },
            100
        )
    }

    private fun toggleControlsVisibility() {
        if (controlsVisible) {
            hideControls()
        } else {
            showControls()
        }
    }

    /**
     * Also cancels any pending hideRunnable, so a scheduled hide never fires after the controls
     * are already down.
     */
    private fun hideControls() {
        supportActionBar?.hide()
        controlsVisible = false
        (findViewById<VlcControllerView>(Res.Ids.controllerView)).hide()
        DimensionUtils.hideViews(
            this,
            findViewById<VlcControllerView>(Res.Ids.controllerView)
        )

        handler.removeCallbacks(hideRunnable)
    }

    /**
     * Scheduling the hide means the controls go away after ten seconds only if the video is
     * playing at that moment.
     */
    private fun showControls() {
        supportActionBar?.show()
        controlsVisible = true
        (findViewById<VlcControllerView>(Res.Ids.controllerView)).showDefault()

        scheduleHide(hideDelayMillis)

        DimensionUtils.showViews(
            this,
            findViewById<VlcControllerView>(Res.Ids.controllerView)
        )
    }

  /**
   * Removing the runnable before posting keeps at most one hide pending, so repeated showControls
   * calls restart the ten-second countdown.
   */
  private fun scheduleHide(delayMillis: Int) {
      handler.removeCallbacks(hideRunnable)

      handler.postDelayed(hideRunnable, delayMillis.toLong())
  }


    /**
     * Pausing and stopping sync here, and again in onStop, keeps the video and subtitles halted
     * whenever the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        (findViewById<VlcVideoView>(Res.Ids.videoView)).pause()
        subtitleManager?.stopSync()
    }

    override fun onStop() {
        super.onStop()
        (findViewById<VlcVideoView>(Res.Ids.videoView)).pause()
        subtitleManager?.stopSync()
    }

    /**
     * Releases the VLC player; the video view is not used after this.
     */
    override fun onDestroy() {
        super.onDestroy()
        (findViewById<VlcVideoView>(Res.Ids.videoView)).release()
        subtitleManager?.stopSync()
    }

    /**
     * Restarts subtitle sync, pairing with the stopSync calls in onPause and onStop.
     */
    override fun onResume() {
        super.onResume()
        subtitleManager?.startSync()
    }

    fun setYt_quality(v: View?) {
        ytQualityView = v
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.player_actions, menu)

        return true
    }

    /**
     * Home finishes the activity; the subtitle menu item is consumed without any action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when(id){
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.subtitle -> return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * An empty path signals a failed download; otherwise the file is loaded and playback resumes
     * after the pause made when the dialog opened.
     */
    override fun onSubtitleChosen(path: String) {
        val file = File(path)
        if (path.isNotEmpty()) {
            subtitleManager?.loadSubtitleFile(file)
            Toast.makeText(this, "Download complete.", Toast.LENGTH_SHORT).show()

            (findViewById<VlcVideoView>(Res.Ids.videoView)).start()
        } else {
            Toast.makeText(this, "Download error.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Both orientations hide the controls; when subtitles are loaded, the translator is
        // visible in landscape and invisible in portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideControls()
            if (subtitleManager!!.isSubtitlesLoaded) {
                (findViewById<TranslateView>(Res.Ids.translateView)).setVisibility(View.VISIBLE)
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            hideControls()
            if (subtitleManager!!.isSubtitlesLoaded) {
                (findViewById<TranslateView>(Res.Ids.translateView)).setVisibility(View.INVISIBLE)
            }
        }
    }

    /**
     * Media items from the same bucket as the current file, queried once and then reused by next
     * and previous navigation.
     */
    private var mediaList: ArrayList<BucketHelper.MediaItem> = ArrayList()

    /**
     * load the media list from the folder of the current video if it is not loaded yet.
     */
    fun loadMediaList() {
        // Load the file for this folder
        if (mediaList.size == 0) {
            // The bucket is looked up from the current path. Because loading depends on the list
            // being empty, an empty result triggers the query again on the next call.
            val bucketId = BucketHelper.getBucketId(
                contentResolver,
                path
            )
            mediaList = BucketHelper.getAllMedia(
                contentResolver,
                bucketId
            )
        }
    }

    /**
     * Scans for the entry whose path equals the current path and plays the entry after it; on the
     * last entry it shows the no-videos toast, and if no entry matches, nothing is played.
     */
    private fun advanceToNextVideo() {

        loadMediaList()

        if (mediaList.size == 0)
            showNoVideosToast()


        for (i in 0 until mediaList.size) {
            if (mediaList[i].path == path) {
                if (i < mediaList.size - 1) {
                    // Stops sync for the old file; subtitles for the new one load through the
                    // media listener once it reports playing.
                    subtitleManager?.stopSync()
                    path = mediaList[i + 1].path
                    (findViewById<VlcVideoView>(Res.Ids.videoView)).startPlay(path)

                    if (url != null)
                        supportActionBar?.title = FilenameUtils.getName(if (youtubeMode) "Youtube" else path)

                    break
                } else
                    showNoVideosToast()
            }
        }
    }

    /**
     * Mirrors advanceToNextVideo, stepping to the entry before the current path and showing the
     * toast on the first entry.
     */
    private fun moveToPreviousVideo() {

        loadMediaList()


        if (mediaList.size == 0)
            showNoVideosToast()


        for (i in 0 until mediaList.size) {
            if (mediaList[i].path == path) {
                if (i > 0) {
                    subtitleManager?.stopSync()
                    path = mediaList[i - 1].path
                    (findViewById<VlcVideoView>(Res.Ids.videoView)).startPlay(path)

                    if (url != null)
                        supportActionBar?.title = FilenameUtils.getName(if (youtubeMode) "Youtube" else path)

                    break
                } else
                    showNoVideosToast()
            }
        }
    }

    private fun showNoVideosToast() {
        Toast.makeText(this, "No videos", Toast.LENGTH_SHORT).show()
    }


    /**
     * A pending long-press flag consumes this key-up and clears the flag. With subtitles loaded,
     * volume down and play/pause are always consumed, while volume up is consumed only when it
     * scrolls an open panel.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (longPressHandled) {
            longPressHandled = false
            return true
        }

        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if(!subtitleManager!!.isSubtitlesLoaded)
                    return super.onKeyUp(keyCode, event)

                if ((findViewById<TranslateView>(Res.Ids.translateView)).isTransSlideOpened){
                    (findViewById<TranslateView>(Res.Ids.translateView)).scrollToNext()
                    return true
                }
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if(!subtitleManager!!.isSubtitlesLoaded)
                    return super.onKeyUp(keyCode, event)

                if ((findViewById<TranslateView>(Res.Ids.translateView)).isTransSlideOpened) {
                    (findViewById<TranslateView>(Res.Ids.translateView)).scrollToPrevious()
                }
                return true
            }

            // Toggles the translator panel instead of pausing or resuming playback.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                if(!subtitleManager!!.isSubtitlesLoaded)
                    return super.onKeyUp(keyCode, event)

                if ((findViewById<TranslateView>(Res.Ids.translateView)).isTransSlideOpened)
                    (findViewById<TranslateView>(Res.Ids.translateView)).hideTranslate()
                else
                    (findViewById<TranslateView>(Res.Ids.translateView)).showTranslate()

                return true
            }

            // These media keys are consumed so they do nothing in the player.
            KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ->
                return true
            else -> return super.onKeyUp(keyCode, event)
        }

        // Reached only by volume up when subtitles are loaded but the panel is closed, so the
        // system handles the key normally.
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Calling startTracking and returning true is what lets the framework deliver onKeyLongPress
     * for the volume keys while the panel is open.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if(!subtitleManager!!.isSubtitlesLoaded)
                    return super.onKeyDown(keyCode, event)
                if ((findViewById<TranslateView>(Res.Ids.translateView)).isTransSlideOpened) {
                    event?.startTracking()
                    return true
                }
            }

            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if(!subtitleManager!!.isSubtitlesLoaded)
                    return super.onKeyDown(keyCode, event)

                if ((findViewById<TranslateView>(Res.Ids.translateView)).isTransSlideOpened) {
                    event?.startTracking()
                    return true
                }
            }

        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The flag is set before the key is checked, so the next onKeyUp is swallowed for any
     * long-pressed key. A long volume up or down steps a whole caption through the next/previous
     * listener, while a short press only scrolls the panel.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        longPressHandled = true

        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if(!subtitleManager!!.isSubtitlesLoaded)
                    return super.onKeyLongPress(keyCode, event)

                if ((findViewById<TranslateView>(Res.Ids.translateView)).isTransSlideOpened){
                    (findViewById<TranslateView>(Res.Ids.translateView)).nextPreviousListener?.onNext()
                    return true
                }
            }

            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if(!subtitleManager!!.isSubtitlesLoaded)
                    return super.onKeyLongPress(keyCode, event)

                if ((findViewById<TranslateView>(Res.Ids.translateView)).isTransSlideOpened){
                    (findViewById<TranslateView>(Res.Ids.translateView)).nextPreviousListener?.onPrevious()
                    return true
                }
            }
        }
        return super.onKeyLongPress(keyCode, event)
    }
}
