/*
 * Shows the folders that hold videos. onViewCreated attaches an adapter that starts empty, then
 * runs a background task that reads the folders through the content resolver. The task's result
 * replaces the adapter's list on the main thread. A tap on a row casts the host activity to
 * OnBucketSelectedListener and passes it the folder's id and name.
 */
package com.ixlavio.SubTrans.dialog;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlavio.SubTrans.R;
import com.ixlavio.SubTrans.Res;
import com.ixlavio.SubTrans.dict.BucketHelper;

import java.util.ArrayList;

/**
 * The list of folders that hold videos, each with its name and number of videos. A tap tells the
 * host activity, which must implement OnBucketSelectedListener.
 */
public final class MediaBucketFragment extends Fragment {

    /**
     * Created with the fragment and empty until the load task finishes.
     */
    private final BucketAdapter adapter = new BucketAdapter();

    public interface OnBucketSelectedListener {
        void onBucketSelected(int bucketId, String bucketName);
    }

    /**
     * Only a factory: newInstance builds the fragment with no arguments.
     */
    public static final class HomeFragment {
        public static MediaBucketFragment newInstance() {
            return new MediaBucketFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_bucket, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(Res.Ids.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // The media store query runs off the main thread; the resolver is handed to the task as
        // its argument.
        new LoadBucketsTask().execute(view.getContext().getContentResolver());
    }

    private final class BucketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<BucketHelper.Bucket> buckets = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_bucket_row, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; row views
            // are looked up by id at bind time.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Final so that the click listener captures this row's folder; rebinding a recycled
            // row replaces the listener.
            final BucketHelper.Bucket bucket = buckets.get(position);
            ((TextView) holder.itemView.findViewById(Res.Ids.textView)).setText(bucket.name);
            ((TextView) holder.itemView.findViewById(Res.Ids.countTV)).setText(String.valueOf(bucket.count));
            // The host activity must implement OnBucketSelectedListener, or the cast fails on the
            // first tap.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((OnBucketSelectedListener) getActivity()).onBucketSelected(bucket.id, bucket.name);
                }
            });
        }

        @Override
        public int getItemCount() {
            // 0 until the load task delivers its list.
            return buckets.size();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private final class LoadBucketsTask extends AsyncTask<ContentResolver, Void, ArrayList<BucketHelper.Bucket>> {
        @Override
        protected ArrayList<BucketHelper.Bucket> doInBackground(ContentResolver... resolvers) {
            // Only the first resolver passed to execute is read.
            return BucketHelper.getBuckets(resolvers[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<BucketHelper.Bucket> result) {
            // Runs on the main thread and swaps in the whole list; notifyDataSetChanged then
            // redraws every row.
            adapter.buckets = result;
            adapter.notifyDataSetChanged();
        }
    }
}
