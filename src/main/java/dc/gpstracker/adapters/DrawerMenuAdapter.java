/*
 * Supplies the rows of a RecyclerView drawer menu. onCreateViewHolder inflates the
 * drawer_menu_item layout and wraps it in a ViewHolder that keeps the name and icon views, and
 * onBindViewHolder fills them from the items array by position. Icons are picked by fixed
 * positions 0 to 5, so the array order must follow that icon order. A row click is passed to the
 * DrawerClickListener as the row's position.
 */
package dc.gpstracker.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dc.gpstracker.R;
import dc.gpstracker.interfaces.DrawerClickListener;

public class DrawerMenuAdapter extends RecyclerView.Adapter{

    /**
     * The constructor replaces this empty array; its length is the row count, and each entry's
     * index picks its icon.
     */
    String[] items = new String[]{};
    Context context;
    DrawerClickListener drawerClickListener;

    public DrawerMenuAdapter(Context context, String[] items, DrawerClickListener drawerClickListener){
        this.context = context;
        this.items = items;
        this.drawerClickListener = drawerClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself while the
        // parent's layout params still apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_menu_item,parent,false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((ViewHolder)holder).name.setText(items[position]);
        // Only positions 0 to 5 set an icon; for any other position the icon view keeps what the
        // layout or an earlier bind left in it.
        switch (position){
            case 0:
                ((ViewHolder)holder).icon.setImageResource(R.drawable.devices);
                break;
            case 1:
                ((ViewHolder)holder).icon.setImageResource(R.drawable.earth_icon);
                break;
            case 2:
                ((ViewHolder)holder).icon.setImageResource(R.drawable.feedback_icon);
                break;
            case 3:
                ((ViewHolder)holder).icon.setImageResource(R.drawable.users_icon);
                break;
            case 4:
                ((ViewHolder)holder).icon.setImageResource(R.drawable.settings_icon);
                break;
            case 5:
                ((ViewHolder)holder).icon.setImageResource(R.drawable.logout_icon);
                break;
        }
        // With a null listener no click handler is set; the position captured here is the one at
        // bind time.
        if (drawerClickListener != null) {
            ((ViewHolder) holder).parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerClickListener.onMenuItemClick(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    /**
     * Keeps the looked-up views so each bind does not repeat findViewById; parent is the whole row
     * and serves as the click target.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        TextView name;
        ImageView icon;
        View parent;

        public ViewHolder(View v) {
            super(v);
            name = (TextView)v.findViewById(R.id.drawer_menu_item_name);
            icon = (ImageView)v.findViewById(R.id.item_icon);
            parent = v;
        }
    }
}
