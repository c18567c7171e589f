/*
 * Adapter over the caller's list of AudioItem. It inflates item_audio rows and looks up their
 * name, play and download views once per holder. The caller's listener fills those views for each
 * position; without a listener, rows keep the layout's defaults.
 */
package lanralix.mp3songdownload.mp3music.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lanralix.mp3songdownload.mp3music.R;
import lanralix.mp3songdownload.mp3music.connect.AudioItem;

/**
 * Rows of the search results. Filling a row is left to the OnBindViewHolderListener.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * The caller's own list, kept by reference: changes it makes show in getItemCount, but the
     * caller must still notify the adapter for the view to update.
     */
    private final ArrayList<AudioItem> items;
    private OnBindViewHolderListener onBindViewHolderListener;

    public ItemAdapter(Context context, ArrayList<AudioItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's layout params be applied.
        return new ViewHolder(inflater.inflate(R.layout.item_audio, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Holders are reused for other positions, so the listener must set every view each time,
        // or text and clicks from an earlier position remain.
        if (onBindViewHolderListener != null)
            onBindViewHolderListener.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnBindViewHolderListener(OnBindViewHolderListener listener) {
        onBindViewHolderListener = listener;
    }

    public interface OnBindViewHolderListener {
        void onBindViewHolder(ViewHolder holder, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView txtName;
        public final Button btnPlay;
        public final Button btnDownload;

        public ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtName);
            btnPlay = itemView.findViewById(R.id.btnPlay);
            btnDownload = itemView.findViewById(R.id.btnDownload);
        }
    }
}
