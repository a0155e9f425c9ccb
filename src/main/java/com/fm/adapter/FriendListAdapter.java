/*
 * Lists friends with a name and a round avatar, and turns a tap on a row into that row's context
 * menu. The menu's chat and edit-profile choices go to the FriendListMenuListener together with
 * the row position. setItems fills the adapter's own list, bindItem fills each row from it, and
 * the menu reads the same list for its header. The avatar is chosen as in AddChatAdapter: bundled
 * drawables named by imageUri, then ImageLoader for other uris, then localized names, then a
 * placeholder picked by AppPreferences.isFriendMale.
 */
package com.fm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fb.mes.android.R;
import com.fm.app.AppPreferences;
import com.fm.util.ImageLoader;
import com.fm.model.FriendItem;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends RecyclerView.Adapter<FriendListAdapter.FriendListViewHolder> {

    /**
     * Receives the chosen menu item and its adapter position. Item id 0 is the chat entry and 1 is
     * the edit-profile entry, as built in onCreateContextMenu.
     */
    public interface FriendListMenuListener {
        boolean onMenuAction(final MenuItem item, final int position);
    }

	List<FriendItem> items = new ArrayList<FriendItem>();
	Context context;
	private AdapterView.OnItemClickListener itemClickListener;
    private FriendListMenuListener menuListener;
	
	public FriendListAdapter(Context context) {
		this.context = context;
	}

    @Override
    public FriendListViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FriendListViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void setMenuListener(final FriendListMenuListener menuListener) {
        this.menuListener = menuListener;
    }

	public FriendListViewHolder newViewHolder(ViewGroup parent, final int viewType) {

		final View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_friendlist, parent, false);

        return new FriendListViewHolder(view, itemClickListener);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.itemClickListener = onItemClickListener;
	}
	
	public void bindItem(FriendListViewHolder holder, int position) {
		final FriendItem item = items.get(position);

		if (!TextUtils.isEmpty(item.name)) {
			holder.nameView.setText(item.name);
		} else {
			holder.nameView.setText("");
		}
		
		// For example, an imageUri of "R.drawable.friend_man" loads that bundled drawable without
		// ImageLoader. An empty imageUri with a name equal to the localized help string loads the
		// help picture. Each request is resized to 138 by 138 and tagged with this adapter, so
		// Picasso can pause or cancel the adapter's loads together.
		if (!TextUtils.isEmpty(item.imageUri)) {
			if (item.imageUri.equals("R.drawable.help_default_image")) {
				Picasso.with(context)
						.load(R.drawable.help_default_image)
						.tag(this)
						.resize(138, 138).into(holder.avatarView);
			} else if (item.imageUri.equals("R.drawable.friend_man")) {
				Picasso.with(context)
						.load(R.drawable.friend_man)
						.tag(this)
						.resize(138, 138).into(holder.avatarView);
			} else if (item.imageUri.equals("R.drawable.friend_woman")) {
				Picasso.with(context)
						.load(R.drawable.friend_woman)
						.tag(this)
						.resize(138, 138).into(holder.avatarView);
			} else {
				ImageLoader.loadImage(context, item.imageUri,
						this, 138, 138, holder.avatarView);
			}
		} else if(!TextUtils.isEmpty(item.name) && TextUtils.equals(item.name, context.getString(R.string.help))) {
			Picasso.with(context)
			.load(R.drawable.help_default_image)
			.tag(this)
			.resize(138, 138).into(holder.avatarView);
		} else if(!TextUtils.isEmpty(item.name) && TextUtils.equals(item.name, context.getString(R.string.friend_man))) {
			Picasso.with(context)
			.load(R.drawable.friend_man)
			.tag(this)
			.resize(138, 138).into(holder.avatarView);
		} else if(!TextUtils.isEmpty(item.name) && TextUtils.equals(item.name, context.getString(R.string.friend_woman))) {
			Picasso.with(context)
			.load(R.drawable.friend_woman)
			.tag(this)
			.resize(138, 138).into(holder.avatarView);
		} else {
			// isFriendMale returning true picks the man placeholder, otherwise the neutral one.
			Picasso.with(context)
			.load(AppPreferences.isFriendMale(context, item.id)?R.drawable.profile_empty_man:R.drawable.profile_empty)
			.tag(this)
			.resize(138, 138).into(holder.avatarView);
		}
	}

    @Override
	public int getItemCount() {
		return items.size();
	}
	public FriendItem getItem(int position) {
		return items.get(position);
	}
	/**
	 * A null list is ignored and the current items stay. The RecyclerView is not notified here, so
	 * the caller has to do it.
	 */
	public void setItems(ArrayList<FriendItem> items) {
		if (items != null) {
			this.items.clear();
			this.items.addAll(items);
		}
	}
	
	public class FriendListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, 
		MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener {

		CircleImageView avatarView;

		TextView nameView;

        AdapterView.OnItemClickListener clickListener;
		
		FriendListViewHolder(View view, AdapterView.OnItemClickListener clickListener) {
			super(view);
			// The context menu listener is registered on the whole row, so a long press and a tap
			// (through onClick) both reach onCreateContextMenu.
			view.setOnClickListener(this);
            this.clickListener = clickListener;
			avatarView = (CircleImageView) view.findViewById(R.id.circle_image);
			nameView = (TextView) view.findViewById(R.id.tv_name);
			view.setOnCreateContextMenuListener(this);
		}

        @Override
        public void onClick(View v) {
            // A tap triggers a long click, which shows the context menu registered in the
            // constructor, so a tap and a long press open the same menu.
            v.performLongClick();
        }

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {

                if (menuListener != null) {
                    menuListener.onMenuAction(item, position);
                }
            }

            // Returning false lets normal menu handling continue after the listener has run,
            // whatever the listener returns.
            return false;
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
            final int position = getAdapterPosition();
            // When the holder has no position, no menu is built.
            if (position != RecyclerView.NO_POSITION) {

                final FriendItem friendItem = items.get(position);
                if (friendItem != null) {

                    final int MENU_CHAT = 0;
                    final int MENU_EDIT = 1;

                    // The header shows the friend's name, and the two entries use ids 0 and 1,
                    // which the listener uses to tell them apart.
                    menu.setHeaderTitle(friendItem.name);
                    menu.add(Menu.NONE, MENU_CHAT, Menu.NONE, R.string.chatting).setOnMenuItemClickListener(this);
                    menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.edit_profile).setOnMenuItemClickListener(this);
                }
            }
        }
	}
}
