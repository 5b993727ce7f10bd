/*
 * Shows a single-choice AlertDialog over a list of strings. The position field is both the row
 * checked at start and the row last tapped. Confirming passes data.get(position) and that index to
 * the listener, if one was set.
 */
package lvbu.wang.francemobile.widgets;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import lvbu.wang.francemobile.R;

/**
 * 单选对话框：列出 data，点确定时把选中的项和位置交给 DataListener
 */
public class CommonWheelDialog {

    private final Context context;
    private final List<String> data;
    private final String title;
    private DataListener dataListener;
    /**
     * Starts at 0 and is not reset by show(). Reopening the same instance therefore checks the row
     * last tapped, even if the earlier dialog was cancelled.
     */
    private int position;

    public CommonWheelDialog(Context context, List<String> data, String title) {
        this.context = context;
        this.data = data;
        this.title = title;
    }

    public CommonWheelDialog setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
        return this;
    }

    /**
     * 初始选中的位置
     */
    public CommonWheelDialog setInitData(int position) {
        this.position = position;
        return this;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(data.toArray(new String[0]), position, (dialog, which) -> position = which)
                .setPositiveButton(context.getString(R.string.xml_comm_confirm), (dialog, which) -> {
                    if (dataListener != null) {
                        // If no row was tapped, this uses the initial position, which must then be
                        // a valid index into data.
                        dataListener.onData(data.get(position), position);
                    }
                })
                .setNegativeButton(context.getString(R.string.xml_comm_cancel), null)
                .show();
    }

    public interface DataListener {
        void onData(String item, int pos);
    }
}
