/*
 * Lists the media files of one bucket, given by the bucket_id argument, in a RecyclerView. Each
 * row shows a thumbnail, a title, the bucket name with the file size, and the play time.
 * onViewCreated creates the MediaAdapter and starts LoadMediaTask, which queries BucketHelper off
 * the main thread through the ContentResolver saved there and then hands the list to the adapter.
 * Tapping a row opens UrlActivity with a file URI of that item's path. The thumbnail size is
 * worked out once, at the first bind, and kept on the fragment.
 */
package com.ixlavio.SubTrans.dialog;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ixlavio.SubTrans.R;
import com.ixlavio.SubTrans.UrlActivity;
import com.ixlavio.SubTrans.Res;
import com.ixlavio.SubTrans.dict.BucketHelper;
import com.ixlavio.SubTrans.dict.DimensionUtils;

import org.apache.commons.lang3.time.DurationFormatUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public final class MediaFilesFragment extends Fragment {
    /**
     * Instances should come from FACTORY.newInstance so that the bucket_id argument is present;
     * loadMedia unboxes bucketId.
     */
    public static final Factory FACTORY = new Factory();
    private Integer bucketId;
    private MediaAdapter mediaAdapter;
    /**
     * Zero until the first row is bound, when bindMediaViewHolder fills both from dp values.
     */
    private int thumbHeight;
    private int thumbWidth;
    private ContentResolver contentResolver;
    private HashMap cache;
    /**
     * One hour in milliseconds; durations below it are shown without an hour field.
     */
    private int hourMillis = 3600000;

    public final MediaAdapter getMediaAdapter() {
        return mediaAdapter;
    }

    public final int getHourMillis() {
        return hourMillis;
    }

    public final int getThumbWidth() {
        return thumbWidth;
    }

    public final void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    public final int getThumbHeight() {
        return thumbHeight;
    }

    public final void setThumbHeight(int thumbHeight) {
        this.thumbHeight = thumbHeight;
    }

    public final ContentResolver getContentResolver() {
        return contentResolver;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // getInt gives 0 when the key is absent from a non-null bundle.
            bucketId = args.getInt("bucket_id");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_file, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();
        // Kept for loadMedia, which runs on the task's worker thread.
        contentResolver = context.getContentResolver();
        ((RecyclerView) view.findViewById(Res.Ids.recyclerView)).setHasFixedSize(true);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(Res.Ids.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter must exist before the task starts, since showResult hands the loaded list to
        // it.
        mediaAdapter = new MediaAdapter();
        recyclerView.setAdapter(mediaAdapter);
        (new LoadMediaTask()).execute(new Integer[]{bucketId});
    }


    public final class MediaAdapter extends RecyclerView.Adapter {
        private ArrayList<BucketHelper.MediaItem> mediaList= new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMediaViewHolder(parent, viewType);
        }

        public MediaAdapter.MediaViewHolder createMediaViewHolder(ViewGroup parent, int viewType) {
             View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_file_row, parent, false);
            return new MediaViewHolder(view);
        }


        @Override
        public int getItemCount() {
            return this.mediaList.size();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMediaViewHolder((MediaViewHolder) holder,position);
        }

        public void bindMediaViewHolder( MediaViewHolder holder,int position) {
             TextView textView = holder.getTitleView();
             textView.setText(this.mediaList.get(position).title);

            try {
                // The sizes are converted once, to 90 by 70 dp in pixels, and reused for every
                // later row.
                if (MediaFilesFragment.this.getThumbWidth() == 0 || MediaFilesFragment.this.getThumbHeight() == 0) {
                    MediaFilesFragment.this.setThumbWidth(DimensionUtils.dpToPx(holder.getImageView().getContext(), 90.0F));
                    MediaFilesFragment.this.setThumbHeight(DimensionUtils.dpToPx(holder.getImageView().getContext(), 70.0F));
                }

                 Context itemContext = holder.itemView.getContext();
                // Picasso scales and center-crops the thumbnail to exactly that size; an
                // IllegalArgumentException from the request is swallowed so the row still gets its
                // text fields.
                Picasso.with(itemContext)
                        .load(MediaAdapter.this.mediaList.get(position).thumbPath)
                        .resize(MediaFilesFragment.this.getThumbWidth(), MediaFilesFragment.this.getThumbHeight())
                        .centerCrop()
                        .into(holder.getImageView());


            } catch (IllegalArgumentException ignored) {
            }
            textView = holder.getInfoView();
             // The bucket name, a space, then the formatted size; a size of 1536 ends the text
             // with "1.5KB".
             String info = String.format("%s %s", this.mediaList.get(position).bucketName, formatSize(this.mediaList.get(position).size));
            textView.setText(info);
            textView = holder.getTimeView();
            long duration = this.mediaList.get(position).duration;
            String timeFormat;
            // For example, 125000 ms is under an hour and shows as 02:05, while 3723000 ms uses
            // HH:mm:ss and shows as 01:02:03.
            if (this.mediaList.get(position).duration < MediaFilesFragment.this.getHourMillis()) {
                timeFormat = "mm:ss";
            } else {
                timeFormat = "HH:mm:ss";
            }

            String time = DurationFormatUtils.formatDuration(duration, timeFormat);
            textView.setText(time);
        }

        /**
         * Keeps the given list itself and redraws all rows.
         */
        public final void setMediaList(ArrayList<BucketHelper.MediaItem> mediaData) {
             this.mediaList = mediaData;
            notifyDataSetChanged();
        }

        public final ArrayList<BucketHelper.MediaItem> getMediaList() {
            return this.mediaList;
        }

        public final class MediaViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private TextView titleView;
            private TextView infoView;
            private TextView timeView;

            public final ImageView getImageView() {
                return this.imageView;
            }

            public final TextView getTitleView() {
                return this.titleView;
            }

            public final TextView getInfoView() {
                return this.infoView;
            }

            public final TextView getTimeView() {
                return this.timeView;
            }

            public MediaViewHolder( View itemView) {
                super(itemView);
                this.imageView = (ImageView) itemView.findViewById(Res.Ids.iv_media);
                this.titleView = (TextView) itemView.findViewById(Res.Ids.tv_title);
                this.infoView = (TextView) itemView.findViewById(Res.Ids.tv_info);
                this.timeView = (TextView) itemView.findViewById(Res.Ids.time);
                // The position is read at click time, so the opened file matches the row now in
                // that place.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {

                        Intent intent =
                                new Intent(MediaFilesFragment.this.getContext(), UrlActivity.class);

                        intent.setData(Uri.fromFile(new File(MediaAdapter.this.getMediaList().get(MediaAdapter.MediaViewHolder.this.getAdapterPosition()).path)));
                        Context context = MediaFilesFragment.this.getContext();
                        // getContext is null once the fragment is detached, and then the click
                        // does nothing.
                        if (context != null) {
                            context.startActivity(intent);

                        }
                    }
                });
            }
        }
    }

    public static final class Factory {
        /**
         * Puts bucketId into the arguments, where onCreate reads it back, so it is kept when the
         * framework recreates the fragment.
         */
        public final MediaFilesFragment newInstance(int bucketId) {
            MediaFilesFragment fragment = new MediaFilesFragment();
            Bundle args = new Bundle();
            args.putInt("bucket_id", bucketId);
            fragment.setArguments(args);
            return fragment;
        }

        private Factory() {
        }
    }

    /**
     * Picks the unit from the base-1024 logarithm. For 1536 the log ratio is about 1.06, giving
     * index 1, and 1536/1024 = 1.5, so the result is "1.5KB". A size of 500 gives "500B", and
     * sizes of zero or less give "0" with no unit.
     */
    public final String formatSize(long size) {
        if (size <= 0L)
            return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + units[digitGroups];
    }

    public void clearCache() {
        // Does nothing when the cache map was never created.
        if (this.cache != null) {
            this.cache.clear();
        }
    }

    // Clears the view cache together with the base class teardown.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }




    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so the adapter
     * is touched only on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private final class LoadMediaTask extends AsyncTask {


        @Override
        public void onPostExecute(Object result) {

            this.showResult((ArrayList) result);
        }

        protected ArrayList<BucketHelper.MediaItem> loadMedia(Integer... bucketIds) {
             return BucketHelper.getAllMedia(getContentResolver(), bucketIds[0].longValue());
        }


        protected void showResult( ArrayList<BucketHelper.MediaItem> result) {
             MediaAdapter adapter = getMediaAdapter();
            // Skips the update when no adapter has been made.
            if(adapter!=null){
                adapter.setMediaList(result);
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // params is the Integer array passed to execute, so the cast holds; only its first
            // element is used.
            return this.loadMedia((Integer[])params);
        }
    }
}
