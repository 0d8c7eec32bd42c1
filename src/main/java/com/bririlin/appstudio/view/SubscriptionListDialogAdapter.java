/*
 * Lists subscription options and, when the app is under subscription and the user is not logged
 * in, one extra login row after them. getCount adds that row, getItemViewType marks the position
 * just past the last subscription as type 1, and getView inflates and fills the layout for that
 * type. showLogin is evaluated on every call, so the count changes when login state changes.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.util.Constants;

import java.util.List;

/**
 * Custom adapter for list of subscription options
 * - has 2 viewtypes, 1 for subscription item, and 1 for the "already a subscriber" footer
 */
public class SubscriptionListDialogAdapter extends ArrayAdapter<Subscription> {
    
    private List<Subscription> mSubscriptions;
    
    public SubscriptionListDialogAdapter(Context context, int resource, List<Subscription> objects) {
        super(context, resource, objects);
        
        mSubscriptions = objects;
    }
    
    @Override
    public int getCount() {
        // Example: 3 subscriptions and no login gives 4 rows, with row 3 as the login row.
        return showLogin() ? mSubscriptions.size() + 1 : mSubscriptions.size();
    }
    
    public boolean showLogin() {
        // The login row appears only when both conditions hold.
        return Constants.underSubscription() && !AppStudioCore.getInstance().getAccountManager().isLogin();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        final int viewType = getItemViewType(position);
        
        // Because there are two view types, the ListView recycles only views of the same type, so
        // a type-0 convertView always carries a ViewHolder.
        if (viewType == 0) {
            ViewHolder holder = null;
            
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                convertView = layoutInflater.inflate(R.layout.subs_item, parent, false);
                
                holder.mAction = (TextView) convertView.findViewById(R.id.subscription_action);
                holder.mDescription = (TextView) convertView.findViewById(R.id.subscription_description);
                holder.mTitle = (TextView) convertView.findViewById(R.id.subscription_title);
                
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            Subscription sub = mSubscriptions.get(position);
            holder.mTitle.setText(sub.title);
            holder.mDescription.setText(sub.description);
            // An empty price falls back to the generic buy label.
            String price = TextUtils.isEmpty(sub.price) ? getContext().getString(R.string.issue_grid_buy) : sub.price;
            holder.mAction.setText(price);
            
        }
        else {
            // login view
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                convertView = layoutInflater.inflate(R.layout.third_party_subs_login_row, parent, false);
            }
            
            // The single login row keeps no holder and looks up its title on every bind.
            TextView login = ((TextView) convertView.findViewById(R.id.login_title));
            
            // A configured instructions label overrides the default subscriber text.
            if (!TextUtils.isEmpty(Constants.SUBSCRIPTION_INSTRUCTIONS_LABEL)) {
                login.setText(Constants.SUBSCRIPTION_INSTRUCTIONS_LABEL);
            }
            else {
                login.setText(R.string.already_a_print_subscriber);
            }
            
        }
        
        return convertView;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Recovers the subscription count: with 3 subscriptions and the login row shown, getCount
        // is 4, so only position 3 is type 1. Without the login row no position reaches getCount,
        // so every row is type 0.
        final int subscriptionsCount = showLogin() ? getCount() - 1 : getCount();
        return position == subscriptionsCount ? 1 : 0;
    }
    
    @Override
    public int getViewTypeCount() {
        // Two types keep subscription rows and the login row in separate recycling pools.
        return 2;
    }
    
    /**
     * Improve performance by caching views in a holder object
     */
    private class ViewHolder {
        TextView mAction;
        TextView mDescription;
        TextView mTitle;
    }
    
}
