/*
 * Shows a growing list of apps as rows with an icon and a name, and reports the AppInfo of a
 * tapped row to the listener given at construction. addData appends items and refreshes the list.
 * onCreateViewHolder inflates one row binding per holder, and onBindViewHolder passes the item at
 * a position to ViewHolder.bind, which fills the row and sets its click handler.
 */
package com.sollazo.assistivetouch.taskcustompanel.choose_action_app.actions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.databinding.AppItemBinding;
import app.panel.AppInfo;

import java.util.ArrayList;
import java.util.List;

public final class AppActionAdapter extends RecyclerView.Adapter<AppActionAdapter.ViewHolder> {

    private final List<AppInfo> apps;
    private final OnAppClickListener listener;

    public AppActionAdapter(OnAppClickListener onClickListener) {
        this.listener = onClickListener;
        this.apps = new ArrayList<>();
    }

    /**
     * Appends without clearing, so calling twice with the same list shows each app twice.
     * notifyDataSetChanged redraws every row rather than only the new range.
     */
    public final void addData(List<AppInfo> data) {
        this.apps.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(this.apps.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AppItemBinding binding = AppItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new ViewHolder(binding);
    }

    @Override
    public int getItemCount() {
        return this.apps.size();
    }

    public interface OnAppClickListener {
        void onAppSelected(AppInfo appInfo);
    }

    public final class ViewHolder extends RecyclerView.ViewHolder {
        private final AppItemBinding binding;

        public ViewHolder(AppItemBinding itemBinding) {
            super(itemBinding.getRoot());
            this.binding = itemBinding;
        }

        /**
         * The click listener is set again on every bind, so a recycled row reports the app it now
         * shows rather than the one it first displayed.
         */
        public final void bind(final AppInfo appInfo) {
            this.binding.imgAppIcon.setImageResource(appInfo.getIconResId());
            this.binding.txtAppName.setText(appInfo.getAppName());
            this.itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppActionAdapter.this.listener.onAppSelected(appInfo);
                        }
                    }
            );
        }
    }
}
