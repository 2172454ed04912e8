/*
 * Lets the user search a subtitle service for a video by the file itself, by film title, or by
 * series title with season and episode, then pick one result and download it. The search dialog
 * reads its arguments and runs the chosen search on a background thread. Results are posted back
 * to the main thread into its adapter, and a non-empty result opens DownloadDialog and closes the
 * search dialog. DownloadDialog shows that same adapter, enables its download button once a row is
 * tapped, and runs DownloadTask, which works out a target path, downloads, and reports the path to
 * the hosting activity through SubtitleChosenListener. The host must implement that listener, or
 * attaching fails.
 */
package com.ixlavio.SubTrans.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import com.ixlavio.SubTrans.R
import com.ixlavio.SubTrans.Res
import com.ixlavio.SubTrans.subtitle.SubtitleClient
import com.ixlavio.SubTrans.subtitle.SubtitleInfo
import org.apache.commons.io.FilenameUtils
import org.apache.xmlrpc.XmlRpcException
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import java.net.UnknownHostException
import java.text.DecimalFormat

/**
 * Search dialog whose fields are filled from arguments in onCreate and read later by
 * DownloadDialog through the reference it is given.
 */
class SubtitleSearchDialog : DialogFragment() {

    private var movieName: String? = null
    private var filePath: String? = null
    private var isYouTube: Boolean = false
    private var listener: SubtitleChosenListener? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: SubtitleAdapter? = null
    /**
     * Starts as FILE, so a search made before any radio change searches by the file path. Only the
     * radio listeners below change it.
     */
    private var searchType:SearchType=SearchType.FILE
    /**
     * Created up front. The search thread recreates it if it is null, and connects and disconnects
     * it around each search.
     */
    private var subtitleClient: SubtitleClient? = SubtitleClient()

    /**
     * Applies a dark background and a fixed title to the dialog window before it is shown.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window.setBackgroundDrawableResource(R.color.dark)
        dialog.setTitle("\u06af\u06d5\u0695\u0627\u0646 \u0628\u06c6 \u0698\u06ce\u0631\u0646\u0648\u0633")
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DialogFragment only honours setStyle before the dialog is created, so it has to run here
        // and not in onCreateDialog.
        setStyle(STYLE_NORMAL, R.style.MyDialogFragmentStyle)

        // The arguments come from newInstance. Without them, movieName and filePath stay null and
        // isYouTube stays false.
        val arg = arguments
        if (arg != null) {
            movieName = arg.getString(MOVIE_NAME)
            filePath = arg.getString(FILE_PATH)
            isYouTube = arg.getBoolean(IS_YOUTUBE)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_subtitle_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val etSearch = view.findViewById<EditText>(Res.Ids.etSearch)
        // Prefills the title. If movieName is null the field starts empty, and a FILM search would
        // stop at the empty-title toast.
        etSearch.setText(movieName)
        adapter = SubtitleAdapter()
        recyclerView = view.findViewById(Res.Ids.recyclerView)

        recyclerView?.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(view.context)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter

        // Both the spinner and the not-found label stay hidden until a search starts.
        view.findViewById<ProgressBar>(Res.Ids.loading_progress).visibility = View.INVISIBLE
        view.findViewById<TextView>(Res.Ids.not_found).visibility = View.INVISIBLE
        val searchButton = view.findViewById<Button>(Res.Ids.search_download)
        searchButton.setOnClickListener {

            view.findViewById<ProgressBar>(Res.Ids.loading_progress).visibility = View.VISIBLE
            view.findViewById<TextView>(Res.Ids.not_found).visibility = View.INVISIBLE
            // Network calls run off the main thread, so every view change below is posted to the
            // main looper through a Handler.
            Thread(Runnable {

                // stays true unless the search ran through; then no error is shown
                var serviceUnavailable = true
                try {
                    if (subtitleClient == null)
                        subtitleClient = SubtitleClient()
                    // Connects before any search. The disconnect further down runs only after the
                    // results have been posted.
                    subtitleClient?.connect()
                    var infos: List<SubtitleInfo>? = null
                    when (searchType) {
                        SearchType.FILE -> {
                            // An IllegalStateException here is swallowed and leaves infos null,
                            // which ends in the not-found label rather than the error toast.
                            try {

                                infos = subtitleClient?.searchByFile(filePath)
                            } catch (e: IllegalStateException) {
                            }
                        }
                        SearchType.NAME -> {

                        }
                        SearchType.FILM -> {
                            val etSearch = view.findViewById<EditText>(Res.Ids.etSearch)
                            if (etSearch.getText().length != 0)
                                // Sends the typed title together with two fixed string arguments,
                                // the same ones the series search passes.
                                infos = subtitleClient?.searchMovie(view.findViewById<EditText>(Res.Ids.etSearch).text.toString(), "20", "en")
                            else {
                                // With an empty title this posts a toast and hides the spinner.
                                // return@Runnable then ends the thread early, so the
                                // service-unavailable check at the end never runs.
                                Handler(Looper.getMainLooper()).post({
                                    Toast.makeText(
                                        context,
                                        "\u0646\u0627\u0648\u06cc \u0641\u06cc\u0644\u0645\u06d5\u06a9\u06d5 \u0628\u0646\u0648\u0633\u06d5",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    view.findViewById<ProgressBar>(Res.Ids.loading_progress)?.visibility =
                                        View.INVISIBLE
                                })
                                return@Runnable
                            }
                        }
                        SearchType.SERIES -> {
                            val etSearch = view.findViewById<EditText>(Res.Ids.etSearch)
                            val etSeason = view.findViewById<EditText>(Res.Ids.etSeason)
                            val etEpisode = view.findViewById<EditText>(Res.Ids.etEpisode)

                            if (etSearch.getText().length != 0 && etSeason.getText().length != 0 && etEpisode.getText().length != 0)
                                infos = subtitleClient?.searchEpisode(view.findViewById<EditText>(Res.Ids.etSearch).text.toString(), view.findViewById<EditText>(Res.Ids.etSeason).text.toString(), view.findViewById<EditText>(Res.Ids.etEpisode).text.toString(), "20", "en")
                            else {
                                // Names the first empty field in the order title, season, episode.
                                // For example, a filled title with an empty season gives the
                                // second message.
                                val message = when {
                                    etSearch.getText().length == 0 -> "\u0646\u0627\u0648\u06cc \u0641\u06cc\u0644\u0645\u06d5\u06a9\u06d5 \u0628\u0646\u0648\u0633\u06d5"
                                    etSeason.getText().length == 0 -> "\u0698\u0645\u0627\u0631\u06d5\u06cc \u0648\u06d5\u0631\u0632 \u0628\u0646\u0648\u0633\u06d5"
                                    else -> "\u0698\u0645\u0627\u0631\u06d5\u06cc \u0632\u0646\u062c\u06cc\u0631\u06d5 \u0628\u0646\u0648\u0633\u06d5"
                                }
                                Handler(Looper.getMainLooper()).post({
                                    Toast.makeText(
                                        context,
                                        message,
                                        Toast.LENGTH_LONG
                                    ).show()
                                    view.findViewById<ProgressBar>(Res.Ids.loading_progress)?.visibility =
                                        View.INVISIBLE
                                })
                                return@Runnable
                            }

                        }

                    }

                    // Copies infos into a val so the posted lambda captures a fixed value that the
                    // null check can smart-cast.
                    val list = infos
                    Handler(Looper.getMainLooper()).post({

                        if (list != null && list.size > 0) {
                            adapter?.setSubtitles(list)
                            // The download dialog reuses this dialog's adapter, so the results set
                            // just above are what it lists.
                            val downloadDialog = DownloadDialog.newInstance(this@SubtitleSearchDialog)
                            // Casts the context to AppCompatActivity, so the host has to be one
                            // for the download dialog to be shown.
                            downloadDialog.show((context as AppCompatActivity).supportFragmentManager, "Download")
                            // Dismissing is fine here because DownloadDialog holds this fragment's
                            // reference and reads its adapter, filePath, isYouTube and listener
                            // directly.
                            dismiss()
                        } else {
                            view.findViewById<ProgressBar>(Res.Ids.loading_progress)?.visibility = View.INVISIBLE
                            view.findViewById<TextView>(Res.Ids.not_found).visibility = View.VISIBLE
                        }
                    })
                    subtitleClient?.disconnect()
                    // Reached only when no exception was thrown. Any of the three caught
                    // exceptions leaves the flag true.
                    serviceUnavailable = false

                } catch (e: UnknownHostException) {
                    e.printStackTrace()

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: XmlRpcException) {
                    e.printStackTrace()
                }
                if (serviceUnavailable)
                    Handler(Looper.getMainLooper()).post({
                        // The fragment may already be detached when this runs, which leaves
                        // context null, so the toast is skipped in that case.
                        if (context != null)
                            Toast.makeText(context, "service unavailable.", Toast.LENGTH_SHORT).show()
                        dismiss()
                    })
            }).start()
        }
        val radioGroup=view.findViewById<RadioGroup>(Res.Ids.radioGroup)
        // Top-level mode choice. rbName disables search and flips the view to its next page, and
        // rbFile goes back to file search and enables the button.
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rbName-> {
                    view.findViewById<Button>(Res.Ids.search_download).isEnabled=false
                    view.findViewById<ViewFlipper>(Res.Ids.viewFlipper).showNext()
                }
                R.id.rbFile-> {
                    searchType=SearchType.FILE
                    view.findViewById<Button>(Res.Ids.search_download).isEnabled=true
                }
            }
        }
        val radioGroup2=view.findViewById<RadioGroup>(Res.Ids.radioGroup2)
        // Second-level choice between a film search and a series search. Both show the title field
        // and enable the search button.
        radioGroup2.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {

            override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
                when (checkedId) {
                    R.id.rbFilm->{
                        view.findViewById<EditText>(Res.Ids.etSearch).setVisibility(View.VISIBLE)
                        searchType=SearchType.FILM
                        view.findViewById<Button>(Res.Ids.search_download).isEnabled=true
                    }

                    R.id.rbSeries -> {
                        view.findViewById<EditText>(Res.Ids.etSearch).setVisibility(View.VISIBLE)
                        // The season and episode page, however often series is checked.
                        view.findViewById<ViewFlipper>(Res.Ids.viewFlipper).displayedChild = 2
                        searchType=SearchType.SERIES
                        view.findViewById<Button>(Res.Ids.search_download).isEnabled=true
                    }
                }
            }
        })
        // Flipper page changes slide in from the left and out to the right, each taking 700 ms.
        val inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left)
        inAnimation.duration = 700
        view.findViewById<ViewFlipper>(Res.Ids.viewFlipper).inAnimation = inAnimation

        val outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right)
        outAnimation.duration = 700
        view.findViewById<ViewFlipper>(Res.Ids.viewFlipper).outAnimation = outAnimation
        // For YouTube the flipper starts one page in, just as checking rbName moves it.
        if (isYouTube){
            view.findViewById<ViewFlipper>(Res.Ids.viewFlipper).showNext()
        }
    }

    /**
     * Throws unless the host implements SubtitleChosenListener. The listener is needed later by
     * DownloadTask.onPostExecute.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is SubtitleChosenListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement SubtitleChosenListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Picks the unit as floor(log base 1024 of size). For example, 1536 gives
     * log10(1536)/log10(1024) ≈ 1.06, so group 1, and 1536/1024 = 1.5 formats as "1.5KB". The
     * pattern keeps at most one decimal and adds thousands separators. Sizes of zero or less
     * return "0" before any log is taken.
     */
    fun formatSize(size: Long): String {
        if (size <= 0) return "0"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(size / Math.pow(1024.0, digitGroups.toDouble())) + units[digitGroups]
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface SubtitleChosenListener {
        fun onSubtitleChosen(path: String)
    }

    enum class SearchType {
        FILE, NAME,FILM,SERIES
    }

    /**
     * Holds the search results and a single selection that is shared with DownloadDialog, and
     * reports taps to at most one listener.
     */
    private inner class SubtitleAdapter : RecyclerView.Adapter<SubtitleAdapter.SubtitleViewHolder>() {

        private var subtitles: List<SubtitleInfo> = ArrayList()
        private var selectedItem: SubtitleInfo? = null
        private var subtitleListener: OnSubtitleSelectListener? = null

        /**
         * NO_POSITION means no row is checked until the first tap.
         */
        private var selectedPosition = RecyclerView.NO_POSITION

        override fun getItemCount(): Int {
            return subtitles.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubtitleViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.search_subtitle_row, parent, false)

            return SubtitleViewHolder(v)
        }

        override fun onBindViewHolder(holder: SubtitleViewHolder, position: Int) {
            holder.titleView.text = subtitles[position].subFileName
            holder.sizeView.text = formatSize(subtitles[position].subSize.toLong())
            // Only the row at selectedPosition is checked. Every other row is unchecked when it is
            // rebound.
            holder.checkBox.isChecked = position == selectedPosition

        }


        /**
         * Replaces the whole list and redraws every row.
         */
        fun setSubtitles(subtitleInfos: List<SubtitleInfo>) {
            this.subtitles = subtitleInfos
            notifyDataSetChanged()
        }

        fun getSelected(): SubtitleInfo? {
            return selectedItem
        }

        /**
         * Keeps only one listener, so each call replaces the one before. DownloadDialog sets it
         * when its view is created.
         */
        fun setOnSubtitleSelectListener(subtitleSelectListener: OnSubtitleSelectListener) {
            this.subtitleListener = subtitleSelectListener

        }


        inner class SubtitleViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(Res.Ids.title)
            val sizeView: TextView = itemView.findViewById(Res.Ids.tvSize)
            val checkBox: RadioButton = itemView.findViewById(Res.Ids.radioButton)


            init {
                itemView.setOnClickListener {
                    // layoutPosition, unlike adapterPosition, stays set while the rebind from
                    // the previous tap is pending; the list itself does not change.
                    selectedPosition = layoutPosition
                    selectedItem = subtitles[layoutPosition]
                    if (subtitleListener != null)
                        // The listener hears about the tap first. notifyDataSetChanged then
                        // rebinds every row, which moves the check mark from the old row to the
                        // new one.
                        subtitleListener!!.onSubtitleSelected(selectedItem!!)
                    notifyDataSetChanged()
                }
            }

        }


    }

    interface OnSubtitleSelectListener {
        fun onSubtitleSelected(subtitleInfo: SubtitleInfo)
    }

    /**
     * Second step: lists the search dialog's results and downloads the tapped one. It needs a
     * searchDialog reference, which only DownloadDialogFactory.newInstance supplies.
     */
    class DownloadDialog : DialogFragment() {
        private var searchDialog: SubtitleSearchDialog? = null
        private var subtitle: SubtitleInfo? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = super.onCreateDialog(savedInstanceState)
            dialog.window.setBackgroundDrawableResource(R.color.dark)
            dialog.setTitle("\u0626\u06d5\u0646\u062c\u0627\u0645\u06cc \u06af\u06d5\u0695\u0627\u0646")
            return dialog
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setStyle(STYLE_NORMAL, R.style.MyDialogFragmentStyle)
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fragment_subtitle_download, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val recyclerView = view.findViewById<RecyclerView>(Res.Ids.recyclerView)

            if (recyclerView != null) {
                recyclerView.setHasFixedSize(true)
                val layoutManager = LinearLayoutManager(view.context)
                recyclerView.layoutManager = layoutManager
                // Reuses the search dialog's adapter, so the rows appear already filled and keep
                // their selection state.
                recyclerView.adapter = searchDialog?.adapter

            }

            searchDialog?.adapter?.setOnSubtitleSelectListener(object : OnSubtitleSelectListener {
                override fun onSubtitleSelected(subtitleInfo: SubtitleInfo) {
                    android.util.Log.d("OpenSubtitle", subtitleInfo.downloadLink)
                    subtitle = subtitleInfo
                    // Keeps the tapped subtitle for DownloadTask and enables the download button
                    // only once a row has been chosen.
                    view.findViewById<Button>(Res.Ids.download).isEnabled = true
                }
            })
            view.findViewById<Button>(Res.Ids.download).setOnClickListener({
                // A fresh task is created on each click, because an AsyncTask instance can be
                // executed only once.
                DownloadTask().execute(view.context)
            })
        }


        override fun onDestroyView() {
            super.onDestroyView()
        }

        @SuppressLint("StaticFieldLeak")
        private inner class DownloadTask : AsyncTask<Context, Void, Boolean>() {
            private var downloadedPath = ""

            /**
             * Runs on the main thread. It hands the host downloadedPath on success and an empty
             * string on failure, then closes this dialog.
             */
            override fun onPostExecute(success: Boolean) {
                super.onPostExecute(success)
                android.util.Log.d("OpenSubtitle", downloadedPath)
                android.util.Log.d("OpenSubtitle", success.toString())
                if (searchDialog != null)
                    searchDialog!!.listener?.onSubtitleChosen(if (success) downloadedPath else "")
                this@DownloadDialog.dismiss()
            }

            override fun doInBackground(vararg params: Context): Boolean {
                // For YouTube the file goes into the app cache under the subtitle's own name. The
                // canonical-path check returns false without downloading when that name resolves
                // outside the cache, for example "../a.srt".
                if (searchDialog!!.isYouTube) {
                    val cacheDir = params[0].cacheDir
                    val target = File(cacheDir, subtitle?.subFileName)
                    if (!target.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                        return false
                    }
                    downloadedPath = target.absolutePath
                }
                else {
                    // Otherwise the file is written beside the video: the video's directory, its
                    // base name and the chosen subtitle's extension. For example,
                    // "/sdcard/Movies/film.mp4" with "x.srt" gives "/sdcard/Movies/film.srt".
                    // getSelected() and subtitle are both set by the same tap.
                    downloadedPath = StringBuilder().append(searchDialog?.filePath?.substring(0, FilenameUtils.indexOfLastSeparator(searchDialog?.filePath) + 1)).append(FilenameUtils.getBaseName(searchDialog?.filePath)).append(".").append(FilenameUtils.getExtension(searchDialog?.adapter?.getSelected()?.subFileName)).toString()
                }

                // The Boolean from SubtitleClient.download becomes the success value that
                // onPostExecute receives.
                return SubtitleClient.download(URL(subtitle?.downloadLink), downloadedPath)
            }
        }

        /**
         * Passes the search dialog by direct reference rather than through arguments, since a
         * fragment instance cannot go into a Bundle.
         */
        companion object DownloadDialogFactory{
            fun newInstance(searchDialog: SubtitleSearchDialog): DownloadDialog{
                val downloadDialog=DownloadDialog()
                downloadDialog.searchDialog=searchDialog
                return downloadDialog
            }
        }

    }

    companion object SubtitleSearchDialogFactory {
        /**
         * Argument keys that newInstance writes and onCreate reads back.
         */
        val FILE_PATH = "file_path"
        val MOVIE_NAME = "movie_name"
        val IS_YOUTUBE="isYouTube"

        /**
         * movieName prefills the search field and filePath is the video path that the non-YouTube
         * download writes next to.
         */
        fun newInstance(movieName: String, filePath: String, isYouTube: Boolean): SubtitleSearchDialog {
            // The values go into the arguments Bundle, which Android keeps with the fragment,
            // rather than into fields set directly.
            val searchDialog=SubtitleSearchDialog()
            val args = Bundle()
            args.putString(MOVIE_NAME, movieName)
            args.putString(FILE_PATH, filePath)
            args.putBoolean(IS_YOUTUBE, isYouTube)
            searchDialog.arguments = args
            return searchDialog
        }
    }
}
