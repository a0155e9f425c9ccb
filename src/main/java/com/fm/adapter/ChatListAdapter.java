/*
 * Lists chats, each with a title built from member names, the last message and a composite avatar,
 * and offers a delete or cancel context menu on each row. bindItem fills each row from the
 * adapter's list. If AppPreferences holds a chat image for the chat id, that image is loaded as
 * the only avatar picture; otherwise up to four member pictures are combined in the
 * MultiImageView. Member names and picture uris are looked up through FameDataAccess from the
 * comma-separated memberIds. Row clicks go to the item click listener given to each holder when it
 * is created, and menu choices go to the ChatListMenuListener together with the row position.
 */
package com.fm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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
import com.fm.app.AppLog;
import com.fm.app.AppPreferences;
import com.fm.db.FameDataAccess;
import com.fm.util.ImageLoader;
import com.fm.model.ChatItem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.stfalcon.multiimageview.MultiImageView;

import java.util.ArrayList;
import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatListViewHolder> {

    /**
     * Receives the chosen context menu item with its adapter position. Item id 1 is delete and 3
     * is cancel, as built in onCreateContextMenu.
     */
    public interface ChatListMenuListener {
        boolean onMenuAction(final MenuItem item, final int position);
    }

	List<ChatItem> items = new ArrayList<ChatItem>();
	Context context;
	private AdapterView.OnItemClickListener itemClickListener;
    private ChatListMenuListener menuListener;
	
	public ChatListAdapter(Context context) {
		this.context = context;
	}

    @Override
    public ChatListViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ChatListViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void setMenuListener(final ChatListMenuListener menuListener) {
        this.menuListener = menuListener;
    }

	public ChatListViewHolder newViewHolder(ViewGroup parent, final int viewType) {

		final View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_chatlist, parent, false);

        return new ChatListViewHolder(view, itemClickListener);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.itemClickListener = onItemClickListener;
	}

	/**
	 * Builds the title from memberIds and skips "-1" entries: for "-1,12,7" it returns the names
	 * of friends 12 and 7 joined by ", ". A value without a comma, even a single id, gives an
	 * empty string. Each call queries FameDataAccess again for every listed member.
	 */
	public String getMemberNames(int position) {
        final ChatItem item = items.get(position);
        String nameString = "";

        if (!TextUtils.isEmpty(item.memberIds)) {
            if(item.memberIds.contains(",")) {
                String[] friendIds = item.memberIds.split(",");

                for (String s:friendIds) {
                    if (!s.equals("-1")) {
                        if (nameString.equals("")) {
                            nameString = nameString.concat(FameDataAccess.getFriendName(context, Integer.valueOf(s)));
                        } else {
                            nameString = nameString.concat(", ").concat(FameDataAccess.getFriendName(context, Integer.valueOf(s)));
                        }
                    }
                }
                return nameString;
            }
        }
        return "";
    }
	
	/**
	 * Holds the Target created by the latest bindItem call; each holder also keeps its own target
	 * in its avatar view tag.
	 */
	Target imageTarget;
	public void bindItem(final ChatListViewHolder holder, int position) {

		final ChatItem item = items.get(position);

		if (!TextUtils.isEmpty(getMemberNames(position))) {
			holder.nameView.setText(getMemberNames(position));
		} else {
			// A reused row must not keep the title of the chat it showed before.
			holder.nameView.setText("");
		}
		
		if (!TextUtils.isEmpty(item.lastMessage)) {
			holder.lastMessageView.setText(item.lastMessage);
		} else {
			holder.lastMessageView.setText(context.getString(R.string.dont_know));
		}
		
		// Loads still running for the chat this holder showed before it was reused are
		// cancelled, so their images don't reach this chat's avatar.
		if (holder.avatarView.getTag() instanceof Target) {
			Picasso.with(context).cancelRequest((Target) holder.avatarView.getTag());
		}

		// With no saved chat image the avatar is composed from the members; otherwise the saved
		// image is loaded on its own in the else branch.
		if (TextUtils.isEmpty(AppPreferences.getChatImagePrefix(context, item.id))) {
			// Clearing first drops the images of the chat this holder showed before it was
			// reused, also when this chat has no member ids to add.
			holder.avatarView.clear();
			if (!TextUtils.isEmpty(item.memberIds)) {
				AppLog.info("ChatListAdapter", getMemberNames(position) + ", memberIds:"
						+ item.memberIds);
	            if(item.memberIds.contains(",")) {
	            	String[] friendIds = item.memberIds.split(",");
	            	
					// A new Target is made on each bind, and it adds every bitmap it receives to
					// this holder's avatar. Failures and prepare calls are only logged.
					imageTarget = new Target() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap,
								Picasso.LoadedFrom from) {
							AppLog.debug("ChatListAdapter", "onBitmapLoaded");

							holder.avatarView.addImage(bitmap);
						}

						@Override
						public void onBitmapFailed(Drawable errorDrawable) {
							AppLog.debug("ChatListAdapter", "onBitmapFailed");
						}

						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable) {
							AppLog.debug("ChatListAdapter", "onPrepareLoad");
						}
					};

					holder.avatarView.setTag(imageTarget);
					
					// At most four member images are combined into the avatar
	            	int listCount = 4;
	            	
	                // "-1" entries are skipped, and each member handled by one of the branches
	                // below uses one of the four slots. A member whose lookup throws is logged and
	                // skipped without using a slot, so for "-1,3,4,5,6,8" only members 3 to 6 are
	                // used.
	                for (String s:friendIds) {
	                    if (!s.equals("-1")) {
	                    	if (listCount > 0) {
	                    		try {
		                            String imageUri = FameDataAccess.getFriendUri(context, Integer.valueOf(s));
		                            AppLog.debug("ChatListAdapter", "imageUri:"+imageUri);
		                            // The three drawable names select bundled pictures, which are
		                            // decoded here and added to the view directly. Any other
		                            // non-empty uri is loaded into imageTarget and reaches the
		                            // view only through onBitmapLoaded.
		                            if (!TextUtils.isEmpty(imageUri) && imageUri.equals("R.drawable.help_default_image")) {
		                            	holder.avatarView.addImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.help_default_image));
		                            	listCount--;
		                            } else if (!TextUtils.isEmpty(imageUri) && imageUri.equals("R.drawable.friend_man")) {
		                            	holder.avatarView.addImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.friend_man));
		                            	listCount--;
		                            } else if (!TextUtils.isEmpty(imageUri) && imageUri.equals("R.drawable.friend_woman")) {
		                            	holder.avatarView.addImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.friend_woman));
		                            	listCount--;
		                            } else if (!TextUtils.isEmpty(imageUri)) {
			                            ImageLoader.loadImage(context, FameDataAccess.getFriendUri(context, Integer.valueOf(s)),
				                            	this, 138, 138, imageTarget);
			                            listCount--;
		                            } else if (TextUtils.isEmpty(imageUri)) {
		                            	// isFriendMale returning true picks the man placeholder,
		                            	// otherwise the neutral one.
		                            	holder.avatarView.addImage(BitmapFactory.decodeResource(context.getResources(), AppPreferences.isFriendMale(context, Integer.valueOf(s))?R.drawable.profile_empty_man:R.drawable.profile_empty));
		                            	listCount--;
		                            }
	                    		} catch (Exception e) {
	                    			e.printStackTrace();
	                    		}
	                    	}
	                    }
	                }
	            }
	            // When memberIds has no comma nothing is added, so the cleared avatar stays empty
	            // but still gets the circle shape.
	            holder.avatarView.setShape(MultiImageView.Shape.CIRCLE);
			}
		} else {
			// Clearing drops the pictures left from the chat this holder showed before, so the
			// saved image becomes the only picture.
			holder.avatarView.clear();
			ImageLoader.loadImage(context,
					AppPreferences.getChatImagePrefix(context, item.id),
					this, 138, 138, imageTarget = new Target() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap,
								Picasso.LoadedFrom from) {
							holder.avatarView.addImage(bitmap);
						}

						@Override
						public void onBitmapFailed(Drawable errorDrawable) {

						}

						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable) {

						}
					});
			// Picasso holds the target only weakly; the tag keeps it reachable, as above.
			holder.avatarView.setTag(imageTarget);
			holder.avatarView.setShape(MultiImageView.Shape.CIRCLE);
		}
	}

    @Override
	public int getItemCount() {
		return items.size();
	}

	public ChatItem getItem(int position) {
		return items.get(position);
	}

	public void setItems(ArrayList<ChatItem> items) {
		if (items != null) {
			this.items.clear();
			this.items.addAll(items);
		}
	}

	public class ChatListViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener, MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener {

		final MultiImageView avatarView;

		TextView nameView;
		TextView lastMessageView;

        AdapterView.OnItemClickListener clickListener;
		
		ChatListViewHolder(View view, AdapterView.OnItemClickListener clickListener) {
			super(view);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
            this.clickListener = clickListener;
			avatarView = (MultiImageView) view
					.findViewById(R.id.multi_image);
			nameView = (TextView) view.findViewById(R.id.tv_names);
			lastMessageView = (TextView) view
					.findViewById(R.id.tv_last_message);
		}

        @Override
        public void onClick(View v) {
            // The AdapterView argument is null, and the position can be RecyclerView.NO_POSITION,
            // so the listener has to check it.
            if (clickListener != null)
                clickListener.onItemClick(null, v, getAdapterPosition(), v.getId());
        }

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            final int position = getAdapterPosition();
            // When the holder has no position, no menu action is forwarded.
            if (position != RecyclerView.NO_POSITION) {

                if (menuListener != null) {
                    menuListener.onMenuAction(item, position);
                }
            }

            // Returning false lets Android carry on with its normal menu handling after the
            // listener has run, whatever the listener returns.
            return false;
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, View view, final ContextMenu.ContextMenuInfo menuInfo) {
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {

                final ChatItem chatItem = items.get(position);
                if (chatItem != null) {

                    // Delete uses id 1 and cancel uses id 3. Both entries come back through
                    // onMenuItemClick, so the listener tells them apart by item id.
                    final int MENU_DELETE = 1;

                    menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete_short).setOnMenuItemClickListener(this);
                    menu.add(Menu.NONE, 3, Menu.NONE, R.string.string_cancel).setOnMenuItemClickListener(this);
                }
            }
        }
	}

}
