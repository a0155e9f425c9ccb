/*
 * Shows friends as selectable rows, each with a name, a checkbox and a round avatar, and reports
 * the ids of the checked friends as one comma-separated string. setItems copies a list into the
 * adapter's own list, RecyclerView then creates rows through newViewHolder and fills them through
 * bindItem, and getSelectedIds reads that same list. The click listener is handed to each holder
 * when the holder is created, so it has to be set before the first rows are built; holders made
 * earlier keep the listener they were given.
 */
package com.fm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fb.mes.android.R;
import com.fm.app.AppPreferences;
import com.fm.util.ImageLoader;
import com.fm.model.FriendItem;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AddChatAdapter extends RecyclerView.Adapter<AddChatAdapter.AddChatViewHolder> {

	List<FriendItem> items = new ArrayList<FriendItem>();
	Context context;
	private AdapterView.OnItemClickListener itemClickListener;
	
	public AddChatAdapter(Context context) {
		this.context = context;
	}

    @Override
    public AddChatViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(AddChatViewHolder holder, int position) {
        bindItem(holder, position);
    }

	public AddChatViewHolder newViewHolder(ViewGroup parent, final int viewType) {

		final View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_addchat, parent, false);

        return new AddChatViewHolder(view, itemClickListener);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.itemClickListener = onItemClickListener;
	}
	
	/**
	 * The avatar source is chosen in order: an imageUri equal to one of three drawable names loads
	 * that bundled drawable, any other non-empty imageUri goes through ImageLoader, an empty
	 * imageUri falls back to matching the name against three localized strings, and otherwise
	 * AppPreferences.isFriendMale for the item id picks the placeholder. Every image is resized to
	 * 138 by 138, and the Picasso requests are tagged with this adapter.
	 */
	public void bindItem(AddChatViewHolder holder, int position) {
		final FriendItem item = items.get(position);

		if (!TextUtils.isEmpty(item.name)) {
			holder.nameView.setText(item.name);
		} else {
			holder.nameView.setText("");
		}
		
		// The checkbox only mirrors item.checked, and nothing in this adapter writes that flag, so
		// whoever handles the row click must update the item for getSelectedIds to see the change.
		holder.checkBox.setChecked(item.checked);
			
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
	
	public class AddChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		CircleImageView avatarView;

		TextView nameView;
		
		CheckBox checkBox;

        AdapterView.OnItemClickListener clickListener;
		
		AddChatViewHolder(View view, AdapterView.OnItemClickListener clickListener) {
			super(view);
			view.setOnClickListener(this);
            this.clickListener = clickListener;
			avatarView = (CircleImageView) view.findViewById(R.id.circle_image);
			nameView = (TextView) view.findViewById(R.id.tv_name);
			checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		}

        @Override
        public void onClick(View v) {
            // The AdapterView argument is null, and the position can be RecyclerView.NO_POSITION
            // while the row is being removed, so the listener has to check it.
            if (clickListener != null)
                clickListener.onItemClick(null, v, getAdapterPosition(), v.getId());
        }
	}

	/**
	 * Joins the ids of checked items in list order. For example, checked ids 5 and 9 give "5,9",
	 * and no checked item gives an empty string.
	 */
	public String getSelectedIds() {
		final List<String> ids = new ArrayList<String>();
		for (final FriendItem item : items) {
			if (item.checked) {
				ids.add(String.valueOf(item.id));
			}
		}
		return TextUtils.join(",", ids);
	}
}
