/*
 * Fills record rows with an image, a value and an explanation taken from a list of RecordBean. It
 * reads the caller's list directly, with no copy. Row views are built from item_record once and
 * then recycled. A ViewHolder stored in the view's tag holds the four child views. Every bind sets
 * a background colour chosen by position, so a recycled row never keeps the colour of the row it
 * showed before.
 */
package lvbu.wang.francemobile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.bean.RecordBean;

public class RecordAdapter extends BaseAdapter {

    private Context mContext;
    private List<RecordBean> recordBeanList;

    public RecordAdapter(Context mContext, List<RecordBean> recordBeanList){
        this.mContext = mContext;
        this.recordBeanList =recordBeanList;
    }

    @Override
    public int getCount() {
        return recordBeanList.size();
    }

    @Override
    public Object getItem(int position) {
        return recordBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The index is the id, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null){
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_record,null);
            holder.ll_content = view.findViewById(R.id.ll_content);
            holder.img_picture = view.findViewById(R.id.img_picture);
            holder.tv_value = view.findViewById(R.id.tv_value);
            holder.tv_explain = view.findViewById(R.id.tv_explain);
            // The tag holds the holder so that the else branch can get the child views back
            // without looking them up again.
            view.setTag(holder);
        }else {
            holder = (ViewHolder)view.getTag();
        }
        // Positions 1, 2, 5 and 6 get #14191f and every other position gets #0d1014. For example,
        // position 3 is #0d1014 and position 5 is #14191f. Both branches set a colour because
        // recycled views keep their old background.
        if (position == 1||position == 2 || position == 5 || position ==6){
            holder.ll_content.setBackgroundColor(Color.parseColor("#14191f"));
        }else {
            holder.ll_content.setBackgroundColor(Color.parseColor("#0d1014"));
        }
        RecordBean bean = recordBeanList.get(position);
        // getImgSrc is passed straight to setImageResource, so it must hold a valid drawable
        // resource id.
        holder.img_picture.setImageResource(bean.getImgSrc());
        holder.tv_value.setText(bean.getValue());
        holder.tv_explain.setText(bean.getExplain());
        return view;
    }

    static class ViewHolder{
        private LinearLayout ll_content;
        private ImageView img_picture;
        private TextView tv_value;
        private TextView tv_explain;
    }
}
