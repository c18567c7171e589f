/*
 * Shows downloaded audio/video files as list rows and wires each row's actions. Tapping the
 * thumbnail or the info area plays the file, the share icon sends it through a chooser, and the
 * settings icon asks for confirmation before deleting it. The adapter keeps the caller's list
 * object itself, so a delete removes the entry from that same list and then asks the list view to
 * redraw. Playback goes either to the in-app player page or to an external chooser, chosen by a
 * preference that is read at tap time.
 */
package lanralix.mp3songdownload.mp3music;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

import lanralix.mp3songdownload.mp3music.view.PlayerPage;

public class DownloadAdapter extends BaseAdapter {

    /**
     * The hosting page is the Context for dialogs, toasts, preferences and every activity started
     * from a row.
     */
    private DownloadPage context;
    private LayoutInflater layoutInflater;

    /**
     * Assigned from the constructor argument without copying, so removals here also change the
     * list the page built.
     */
    private ArrayList<Mp3VideoFile> listItems;
    /**
     * Default shared preferences; play reads the internal-player flag from here on every tap.
     */
    private SharedPreferences preferences;

    public DownloadAdapter(DownloadPage downloadActivity, ArrayList<Mp3VideoFile> arrayList) {
        this.listItems = arrayList;
        this.context = downloadActivity;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A recycled row brings its child views back through the ViewHolder stored in its tag, so
     * lookups happen only when a row is first inflated. All four listeners are set again on every
     * bind, so a reused row acts on the item it now shows.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder downloadHolder;
        if (convertView == null) {
            view = this.layoutInflater.inflate(R.layout.listview_downloaded_layout, null);
            downloadHolder = new ViewHolder();
            downloadHolder.iv_studio_thumb = view.findViewById(R.id.iv_studio_thumb);
            downloadHolder.ll_studio_info = view.findViewById(R.id.ll_studio_info);
            downloadHolder.tv_studio_name = view.findViewById(R.id.tv_studio_name);
            downloadHolder.tv_studio_date = view.findViewById(R.id.tv_studio_date);
            downloadHolder.tv_studio_duration = view.findViewById(R.id.tv_studio_duration);
            downloadHolder.iv_studio_share = view.findViewById(R.id.iv_studio_share);
            downloadHolder.iv_studio_settings = view.findViewById(R.id.iv_studio_settings);
            view.setTag(downloadHolder);
        } else {
            view = convertView;
            downloadHolder = (ViewHolder) convertView.getTag();
        }
        final Mp3VideoFile videoFile = this.listItems.get(position);
        downloadHolder.tv_studio_name.setText(videoFile.getNameByLength(30));
        downloadHolder.tv_studio_date.setText(videoFile.getLastModifiedString());
        downloadHolder.tv_studio_duration.setText(Mp3VideoControl.getDurationInSecond(videoFile.getDuration()));
        downloadHolder.iv_studio_thumb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DownloadAdapter.this.play(videoFile);
            }
        });
        downloadHolder.ll_studio_info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DownloadAdapter.this.play(videoFile);
            }
        });
        downloadHolder.iv_studio_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DownloadAdapter.this.share(videoFile.getPath());
            }
        });
        // Only the positive button deletes; both buttons cancel the dialog after acting.
        downloadHolder.iv_studio_settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DownloadAdapter.this.context);
                builder.setTitle("Delete Music");
                builder.setMessage("Are you sure you want to delete?");
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        DownloadAdapter.this.delete(position);
                        dialogInterface.cancel();
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                    }
                });
                builder.show();

            }
        });
        return view;
    }

    /**
     * The file is removed from disk first, and the list entry is dropped only if that succeeds; on
     * failure the row stays and the cannot_delete message is shown. The name is read up front
     * because the entry is gone by the time the success toast is built.
     */
    private void delete(int position) {
        String name = this.listItems.get(position).getName();
        if (FileUtils.deleteFile(this.listItems.get(position).getPath())) {
            // Rescanning the deleted path lets the media store drop its record of the file.
            MediaScannerConnection.scanFile(this.context, new String[]{this.listItems.get(position).getPath()}, null, null);
            this.listItems.remove(position);
            // Makes the list view query getCount and getView again, so the removed row disappears.
            notifyDataSetChanged();
            Toast.makeText(this.context, context.getResources().getString(R.string.delete) + " " + name, Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only when deleteFile returns false.
        Toast.makeText(this.context, context.getResources().getString(R.string.cannot_delete) + name, Toast.LENGTH_SHORT).show();
    }

    public Object getItem(int position) {
        return this.listItems.get(position);
    }

    public int getCount() {
        return this.listItems.size();
    }

    /**
     * With the internal-player preference on (default false), PlayerPage is started with a VIEW
     * action and the file URI. Otherwise a VIEW intent, typed from the file's extension, goes
     * through a chooser so the user picks the app.
     */
    private void play(Mp3VideoFile video) {
        IntentUtil.disableDeathOnFileExposure();
        if (this.preferences.getBoolean(this.context.getString(R.string.pref_key_open_with_internal_player), false)) {
            Intent intent = new Intent(this.context, PlayerPage.class);
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.fromFile(new File(video.getPath())));
            this.context.startActivity(intent);
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        File file = new File(video.getPath());
        intent.setDataAndType(Uri.fromFile(file), FileUtil.getMimeTypeFromExtension(FileUtil.getFileExtension(file)));
        this.context.startActivity(Intent.createChooser(intent, this.context.getString(R.string.open_file)));

    }

    private void share(String path) {
        IntentUtil.disableDeathOnFileExposure();
        Uri uriForFile = Uri.fromFile(new File(path));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriForFile);
        context.startActivity(Intent.createChooser(shareIntent, "Share Sound File"));
    }

    /**
     * The position doubles as the id, so ids of later items shift down by one after a delete.
     */
    public long getItemId(int position) {
        return position;
    }


    /**
     * Holds a row's child views in the row's tag so getView can rebind them without searching the
     * layout again.
     */
    private static class ViewHolder {
        ImageView iv_studio_settings;
        ImageView iv_studio_share;
        ImageView iv_studio_thumb;
        LinearLayout ll_studio_info;
        TextView tv_studio_date;
        TextView tv_studio_duration;
        TextView tv_studio_name;

    }

}
