package lanralix.mp3songdownload.mp3music;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * A PopupMenu attached to its anchor: a click on the anchor opens it when the
 * OnShowPopupMenuListener (which may fill the menu first) returns true.
 */
public class ViewPopupMenu extends PopupMenu {

    private OnShowPopupMenuListener onShowPopupMenuListener;

    public ViewPopupMenu(Context context, View anchor) {
        super(context, anchor);
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onShowPopupMenuListener == null || onShowPopupMenuListener.onShowPopupMenu(ViewPopupMenu.this))
                    show();
            }
        });
    }

    public void setOnShowPopupMenuListener(OnShowPopupMenuListener listener) {
        onShowPopupMenuListener = listener;
    }

    public interface OnShowPopupMenuListener {
        boolean onShowPopupMenu(ViewPopupMenu popupMenu);
    }
}
