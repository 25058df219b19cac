/*
 * A footer entry for a material drawer list: it gives a fixed layout resource and a type id of
 * zero, and returns a holder that only wraps the inflated view without binding any data.
 */
package oblevan.greetingscards;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.model.AbstractDrawerItem;

public class DrawerFooterItem extends AbstractDrawerItem {
    private AppCompatActivity activity;
    private Context context;

    public DrawerFooterItem(Context context, AppCompatActivity app) {
        this.context = context;
        this.activity = app;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.drawer_footer;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    /**
     * The holder keeps no references to child views, so the footer layout is shown just as it was
     * inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ViewHolder(final View view) {
            super(view);
        }
    }
}
