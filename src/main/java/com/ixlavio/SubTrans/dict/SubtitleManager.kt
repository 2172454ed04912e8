/*
 * Loads subtitles for a video, either from a file beside it on disk or from a network stream, and
 * keeps the shown text in step with playback. After a load, a runnable reposts itself on a handler
 * every 100 ms, reads the player position, gathers the captions covering it and sends their joined
 * text to the listener. The current caption list is shared state: the sync loop replaces it,
 * previousCaption and nextCaption step through it by index, and buildWordList tokenizes its text
 * into word entries with dictionary meanings. A tokenizer model loads in the background at
 * construction, and word lists stay empty until it is ready.
 */
package com.ixlavio.SubTrans.dict

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.util.Log
import com.ixlavio.SubTrans.PlayerActivity
import com.ixlavio.SubTrans.Translate.WordTranslation
import com.ixlavio.SubTrans.subtitle.AssParser
import com.ixlavio.SubTrans.subtitle.Caption
import com.ixlavio.SubTrans.subtitle.SccParser
import com.ixlavio.SubTrans.subtitle.SrtParser
import com.ixlavio.SubTrans.subtitle.StlParser
import com.ixlavio.SubTrans.subtitle.SubtitleFile
import com.ixlavio.SubTrans.subtitle.TtmlParser
import com.calravan.VlcVideoView
import opennlp.tools.tokenize.TokenizerME
import org.apache.commons.io.FilenameUtils
import opennlp.tools.tokenize.TokenizerModel
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.URL

class SubtitleManager(val activity: PlayerActivity, videoView: VlcVideoView) {
    var subtitleFile: SubtitleFile? = null
    private var listener: OnSubtitleListener? = null
    /**
     * Set true only when a parsed file holds at least one caption; isSubtitlesLoaded reads this
     * same flag.
     */
    var subtitlesLoaded = false
    val isSubtitlesLoaded: Boolean get() = subtitlesLoaded

    private lateinit var tokenizer: TokenizerME
    /**
     * Set by onPostExecute on the main thread after the background load, and checked by
     * buildWordList before it touches the lateinit tokenizer.
     */
    private var tokenizerReady = false

    init {
        LoadTokenizerTask().execute()
    }

    /**
     * Captions last shown or reached by navigation; buildWordList, getCaptionText and the caption
     * stepping methods all read this list.
     */
    private var captions: ArrayList<Caption> = ArrayList<Caption>()

    /**
     * The no-argument Handler binds to the looper of the thread that builds this manager, so
     * syncTask and its listener calls run on that thread even when posted from the download
     * thread.
     */
    private val handler: Handler? = Handler()

    private val syncTask: Runnable =
        object : Runnable {
            override fun run() {
                if (videoView.isPlaying) {
                    val currentPosition = videoView.currentPosition

                    // Example: at position 5000 with captions A (1000–2000), B (4000–6000) and C
                    // (7000–8000), in that iteration order, A has ended so empty text is sent, B
                    // covers the position and is shown, and C matches neither test, leaving B on
                    // screen.
                    val allCaptions = subtitleFile?.captionMap?.values
                    val captions = ArrayList<Caption>()
                    // Show the captions covering the current position; captions already over clear the text
                    if (allCaptions != null) {
                        for (caption in allCaptions) {
                            if (currentPosition >= caption.startTime.mseconds
                                && currentPosition <= caption.endTime.mseconds
                            ) {
                                captions.add(caption)
                                showCaptions(captions)
                                continue
                            }
                            // A finished caption stops the scan once a covering caption was
                            // already gathered; before that, it clears the text.
                            if (currentPosition > caption.endTime.mseconds) {
                                if (captions.size > 0) {
                                    showCaptions(captions)
                                    break
                                }
                                showCaptions(captions)
                            }
                        }
                    }
                }
                // Reposts whether or not the video plays, so polling goes on while paused until
                // stopSync removes the callback.
                handler!!.postDelayed(this, 100)
            }
        }

    /**
     * Checks files sharing the video's base name in the fixed order srt, ttml, scc, stl, ass and
     * returns the first that exists; for example /v/movie.mp4 yields /v/movie.srt when present.
     * Returns an empty string when none exist.
     */
    private fun findSubtitlePath(videoPath: String): String {
        val extensionIndex = FilenameUtils.indexOfExtension(videoPath)
        val videoPathWithoutExt = videoPath.substring(0, extensionIndex)
        Log.d("videoPathWithoutExt", videoPathWithoutExt)
        var tempPath: String
        tempPath = "$videoPathWithoutExt.srt"
        val srt = File(tempPath)
        if (srt.exists()) {
            return srt.absolutePath
        }
        tempPath = "$videoPathWithoutExt.ttml"
        val ttml = File(tempPath)
        if (ttml.exists()) {
            return ttml.absolutePath
        }
        tempPath = "$videoPathWithoutExt.scc"
        val scc = File(tempPath)
        if (scc.exists()) {
            return scc.absolutePath
        }
        tempPath = "$videoPathWithoutExt.stl"
        val stl = File(tempPath)
        if (stl.exists()) {
            return stl.absolutePath
        }
        tempPath = "$videoPathWithoutExt.ass"
        val ass = File(tempPath)
        if (ass.exists()) {
            return ass.absolutePath
        }

        return ""
    }

    /**
     * The parser is picked by the lowercased extension; an extension outside the five known ones
     * leaves subtitleFile holding whatever it held before. Parsers get a fixed sample name, not
     * the real file name.
     */
    fun loadSubtitleFile(file: File) {
        var inputStream: InputStream
        try {
            val extension = FilenameUtils.getExtension(file.absolutePath)
            inputStream = FileInputStream(file)
            when (extension.toLowerCase()) {
                "srt" -> subtitleFile = SrtParser().parseFile(
                    "sample.SRT",
                    inputStream
                )
                "stl" -> subtitleFile = StlParser().parseFile(
                    "sample.STL",
                    inputStream
                )
                "scc" -> subtitleFile = SccParser().parseFile(
                    "sample.SCC",
                    inputStream
                )
                "ass" -> subtitleFile = AssParser().parseFile(
                    "sample.ASS",
                    inputStream
                )
                "ttml" -> subtitleFile = TtmlParser().parseFile(
                    "sample.TTML",
                    inputStream
                )
            }
            inputStream.close()
            if (subtitleFile != null) {
                // Sync starts whenever a file was parsed, even one with no captions.
                handler!!.post(syncTask)
                val subtitlesAvailable: Boolean = subtitleFile?.captionArrayList!!.size > 0;
                listener?.onSubtitlesAvailable(subtitlesAvailable)
                subtitlesLoaded = subtitlesAvailable
            } else {
                listener?.onSubtitlesAvailable(false)
                subtitlesLoaded = false
            }
        } catch (exception: FileNotFoundException) {
            listener?.onSubtitlesAvailable(false)
            subtitlesLoaded = false
        }
    }

    /**
     * With isExternal set, path is used as a video id for a download on a new thread; otherwise it
     * is a local video path whose subtitle sibling is searched for.
     */
    fun loadSubtitles(path: String?, isExternal: Boolean) {
        if (isExternal) {
            Thread(Runnable {
                try {
                    // The video id and the English language code are placed in the query string.
                    val urlString = "http://www.subtitle-source.example/yt/getSubTitle.php?vid=" + path + "&lang=en"
                    var connection: InputStream = BufferedInputStream(URL(urlString).openStream())
                    val parser = TtmlParser()

                    // When the first source gives no bytes at all, the stream from
                    // VideoInfoFetcher is used instead.
                    connection.mark(1)
                    if (connection.read() < 0) {
                        connection.close()
                        val url = VideoInfoFetcher.fetchVideoInfo(path)
                        connection = URL(url).openStream()
                    } else {
                        // The probe read consumed one byte; reset rewinds to the mark so the
                        // parser still sees the whole stream.
                        connection.reset()
                    }

                    subtitleFile = parser.parseFile("sample.TTML", connection)
                    connection.close()
                    if (subtitleFile != null) {
                        handler!!.post(syncTask);

                        Handler(Looper.getMainLooper()).post {
                            // use listener to get call back on from thread to main thread
                            listener?.onSubtitlesAvailable(subtitleFile?.captionArrayList!!.size > 0)
                        };
                        // This flag is written on the worker thread, while the listener callback
                        // is sent to the main looper.
                        subtitlesLoaded = subtitleFile?.captionArrayList!!.size > 0
                    }
                } catch (e: Exception) {
                    // Any failure, network or parsing, is reported to the listener as no
                    // subtitles.
                    Handler(Looper.getMainLooper()).post {
                        // use listener to get call back on from thread to main thread
                        listener?.onSubtitlesAvailable(false)
                    };
                    subtitlesLoaded = false
                }
            }).start()
        } else {
            if (path == null)
                return;
            val external = File(findSubtitlePath(path))
            if (external.exists()) {
                // loadSubtitleFile tells the listener whether captions were found.
                loadSubtitleFile(external)
            } else {
                listener?.onSubtitlesAvailable(false)
                subtitlesLoaded = false
            }
        }
    }

    /**
     * A non-empty list replaces the current captions; an empty one only clears the text and keeps
     * the old list, so stepping and word lists still use the last shown caption.
     */
    fun showCaptions(captions: ArrayList<Caption>) {
        if (captions.size > 0) {
            this.captions = captions;
            listener?.onSubtitleText(getCaptionText() as String)
        } else {
            listener?.onSubtitleText("")
        }
    }

    fun buildWordList(): ArrayList<WordTranslation> {
        val wordList = ArrayList<WordTranslation>()
        // Until the tokenizer has loaded, the list stays empty.
        if (captions.size > 0 && tokenizerReady) {
            var sentence = getCaptionText()
            // Keeps only ASCII letters, apostrophes and whitespace; for example "Don't go, Sam!"
            // becomes "Don't go Sam".
            sentence = sentence.replace("[^a-zA-Z\'\\s]+".toRegex(), "")

            var words = tokenizer.tokenize(toSpanned(sentence.toString()).toString())
            for (i in words.indices) {
                val wordTranslation = WordTranslation()
                // A token with an apostrophe is shown as "token (expansion)", using the expanded
                // form for the lookup.
                wordTranslation.sentence =
                        if (words[i].contains("'"))
                            "${words[i]} (${ContractionExpander.expand(words[i])})"
                        else
                            words[i]
                wordTranslation.meaning =
                        DictionaryLookup.lookupWord(
                            if (words[i].contains("'"))
                                ContractionExpander.expand(
                                    words[i]
                                )
                            else words[i]
                        )
                // The word starts equal to the display text, so for a contraction it includes the
                // parenthetical expansion.
                wordTranslation.word = wordTranslation.sentence;
                // A meaning starting with "-" counts as a miss: the token is lemmatized, the
                // display becomes "token (lemma)" and the lookup is repeated with the lemma.
                if (wordTranslation.meaning.startsWith("-")) {
                    wordTranslation.word = Lemmatizer.lemmatize(words[i])
                    wordTranslation.sentence = "${words[i]} (${wordTranslation.word})"
                    wordTranslation.meaning =
                        DictionaryLookup.lookupWord(
                            if (wordTranslation.word.contains("'"))
                                ContractionExpander.expand(
                                    wordTranslation.word
                                )
                            else wordTranslation.word
                        )
                }
                wordList.add(wordTranslation)
            }
        }
        return wordList
    }

    fun toSpanned(html: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(html)
        }
    }

    /**
     * Joins caption texts with <br /> markup, then converts through toSpanned so other markup is
     * removed and the breaks become line breaks.
     */
    fun getCaptionText(): CharSequence {
        val stringBuilder = StringBuilder()
        if (captions.size > 0) {
            for (i in captions.indices) {
                stringBuilder.append(captions[i].text)
                if (i < captions.size - 1)
                    stringBuilder.append("<br />")
            }
        }
        return toSpanned(stringBuilder.toString()).toString()
    }

    fun setOnSubtitleListener(subtitleListener: OnSubtitleListener) {
        listener = subtitleListener
    }

    /**
     * Only starts the loop when a file has been parsed; pair with stopSync, which removes every
     * pending post of syncTask.
     */
    fun startSync() {
        if (subtitleFile != null) {
            handler!!.post(syncTask)
        }
    }

    fun stopSync() {
        if (handler != null) {
            handler.removeCallbacks(syncTask)
        }
    }

    fun previousCaption(): Caption? {
        val count = captions.size
        // The caption's index is its position in captionArrayList. Stepping back is allowed only
        // while a caption stands before it.
        if (count > 0 && captions[0].index > 0) {
            // The shown list shrinks to the single previous caption; with captions at indices 7
            // and 8 on screen, the result is the caption at index 6.
            val newCaption: Caption = subtitleFile?.captionArrayList!![captions[0].index - 1]
            captions.clear()
            captions.add(newCaption)
            return newCaption
        }
        return null
    }

    fun nextCaption(): Caption? {
        val count = captions.size
        // Example: with 10 captions and index 9 on screen, 9 + 1 < 10 fails and null is returned.
        if (count > 0 && captions[0].index + 1 < subtitleFile?.captionArrayList!!.size) {
            val newCaption: Caption = subtitleFile?.captionArrayList!![captions[0].index + 1]
            captions.clear()
            captions.add(newCaption)
            return newCaption
        }
        return null
    }

    /**
     * For remote loads onSubtitlesAvailable arrives on the main looper; for local loads it runs on
     * the thread that called loadSubtitles.
     */
    interface OnSubtitleListener {
        fun onSubtitleText(text: String)
        fun onSubtitlesAvailable(available: Boolean)
    }

    @SuppressLint("StaticFieldLeak")
    private inner class LoadTokenizerTask : AsyncTask<Void?, Void?, TokenizerME?>() {
        /**
         * Runs off the main thread and reads the model asset from the activity; an IOException is
         * only printed and leaves the tokenizer unassigned.
         */
        protected override fun doInBackground(vararg params: Void?): TokenizerME? {
            try {
                val inputStream = activity.assets.open("en-token.bin")
                tokenizer = TokenizerME(TokenizerModel(inputStream))
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return tokenizer
        }

        override fun onPostExecute(result: TokenizerME?) {
            onTokenizerLoaded(result)
        }

        protected fun onTokenizerLoaded(tokenizer: TokenizerME?) {
            // Called on the main thread via onPostExecute, after doInBackground returns.
            tokenizerReady = true
        }
    }
}
