/*
 * ListDialogBuilder takes a list of strings and a listener. create turns each string into a
 * tappable, centred text row in CommonDialog's column. A tap passes the row's position and the
 * string at that position. Touching outside the dialog cancels it.
 */
package com.renvozo.library.openaccount.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/**
 * One row per item; a tap reports the item, and the listener dismisses the dialog when it wants.
 */
public class ListDialog extends CommonDialog {

    public interface OnItemClickListener {
        void onItemClick(int position, String item);
    }

    /**
     * The constructor is private, so instances are built only by ListDialogBuilder.create.
     */
    private ListDialog(Context context) {
        super(context, 0);
    }

    public static class ListDialogBuilder {
        private final Context context;
        private List<String> items;
        private OnItemClickListener listener;

        public ListDialogBuilder(Context context) {
            this.context = context;
        }

        public ListDialogBuilder setItems(List<String> items, OnItemClickListener listener) {
            this.items = items;
            this.listener = listener;
            return this;
        }

        public ListDialog create() {
            ListDialog dialog = new ListDialog(context);
            LinearLayout column = dialog.newColumn();
            // setItems must be called before create, because items is used here without a null
            // check.
            for (int i = 0; i < items.size(); i++) {
                // Copied into a final local so each row's click listener keeps its own index.
                final int position = i;
                View row = dialog.newText(items.get(i), 16);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The string is read from the list at tap time, not when the row was
                        // built.
                        listener.onItemClick(position, items.get(position));
                    }
                });
                column.addView(row);
            }
            dialog.setContentView(column);
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
    }
}
