/*
 * Builds a dialog in the R.style.Dialog theme around either a caller-supplied view or the inflated
 * view_custom_dialog layout. The caller sets listeners on the Builder and then calls create().
 * create() wires the layout's btn_cancel to dismiss the dialog and btn_ok to the positive
 * listener, and returns the dialog without showing it. The layout must contain btn_cancel, and
 * also btn_ok when an OK listener is set, since create() looks them up by id.
 */
package lvbu.wang.francemobile.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lvbu.wang.francemobile.R;

public class CustDialog extends Dialog {

    public CustDialog(Context context) {
        super(context);
    }

    public CustDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public CustDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Holds settings until create(); each setter returns the same builder so calls can be chained.
     */
    public static class Builder {
        private Context context;
        private DialogInterface.OnClickListener cancelDialogButtonClickListener;
        private DialogInterface.OnClickListener okDialogButtonClickListener;
        private View view;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * A view given here replaces the default layout in create().
         */
        public Builder(Context context, View view) {
            this.context = context;
            this.view = view;
        }

        public Builder setCancelDialogButton(DialogInterface.OnClickListener listener) {
            this.cancelDialogButtonClickListener = listener;
            return this;
        }

        public Builder setOKDialogButton(DialogInterface.OnClickListener listener) {
            this.okDialogButtonClickListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog around the chosen layout; the caller still has to call
         * show().
         */
        public CustDialog create() {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final CustDialog dialog = new CustDialog(this.context, R.style.Dialog);
            View layout = null;
            if(view==null){
                layout = inflater.inflate(R.layout.view_custom_dialog, null);
            }else{
                layout = view;
            }
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setContentView(layout);
            // Only touches outside the window are ignored; the dialog stays cancelable in other
            // ways.
            dialog.setCanceledOnTouchOutside(false);
            ((TextView) layout.findViewById(R.id.btn_cancel))
                    .setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The cancel button always just dismisses, whatever listeners were set
                            // on the builder.
                            dialog.dismiss();
                        }
                    });
            // Without an OK listener btn_ok gets no click handler here, so tapping it does nothing
            // through this code.
            if (this.okDialogButtonClickListener != null) {
                ((TextView) layout.findViewById(R.id.btn_ok))
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The listener receives the dialog and BUTTON_POSITIVE; it must
                                // dismiss the dialog itself if the dialog should close.
                                Builder.this.okDialogButtonClickListener
                                        .onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                            }
                        });
            }
            return dialog;
        }
    }
}
