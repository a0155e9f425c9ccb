/*
 * Binds a list of ChatMessage objects into RecyclerView rows that all come from one layout,
 * item_chat, and picks for each row what to show: a date line, a group header, a text bubble, a
 * thumb marker, an image thumbnail or a voice bar. bindMessage reads the row's sender and the
 * markers in its text, switches the holder's views on or off, places the bubble left or right, and
 * loads avatars through Picasso and ImageLoader. Its last step schedules a padding pass that runs
 * once the text has been laid out. Values set through the setters (chatId, memberIds, contactId,
 * groupMode, hasHeader and the listeners) are read at bind time or when a holder is created, so
 * they should be set before the list is shown. Holders are inner objects that write paddingStart
 * and bubbleMargin back into the adapter for later binds, and a tap or long press opens a context
 * menu whose choice is passed, with the row position, to MenuActionListener.
 */
package com.fm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fb.mes.android.R;
import com.fm.app.AppPreferences;
import com.fm.model.ChatMessage;
import com.fm.model.MediaInfo;
import com.fm.util.ImageLoader;
import com.fm.util.RoundedTransform;
import com.fm.db.FameDataAccess;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.stfalcon.multiimageview.MultiImageView;
import com.vanniktech.emoji.EmojiTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageViewHolder> {
    /**
     * Receives the chosen context-menu item and the adapter position of its row. Item ids are 0
     * for edit, 1 for delete, 2 for the read state and 3 for cancel, as added in
     * onCreateContextMenu. The holder does not read the returned boolean.
     */
    public interface MenuActionListener {
        boolean onMenuAction(MenuItem menuItem, int position);
    }

    /**
     * Backing list read by every bind and by the context menu. Adapter positions index straight
     * into it, so after any change the caller must make the matching notify call, because none of
     * the changers below makes one.
     */
    List<ChatMessage> items = new ArrayList<ChatMessage>();
    Context context;
    /**
     * Vertical bubble padding in dp. It is read once from AppPreferences in the constructor and
     * converted to pixels at each bind.
     */
    private int paddingDp;
    private boolean showOnlineDot;
    /**
     * Horizontal text padding in pixels, taken from the first holder's chatText and reused for
     * both sides of every bubble. A value of 0 means it has not been taken yet.
     */
    int paddingStart = 0;
    /**
     * Right margin of chatText as declared in the layout. Each new holder refreshes it, and each
     * bind copies it into the shared bubble and voice params.
     */
    int bubbleMargin = 0;
    private MenuActionListener menuListener;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Key for the per-chat header texts and the group image that are read from AppPreferences.
     */
    private int chatId;
    /**
     * Decides whether the group padding views can appear, and hides the read-state menu item when
     * true.
     */
    private boolean groupMode;
    /**
     * memberIds is a comma-separated list of ids in which "-1" is skipped. contactId is parsed
     * with Integer.valueOf, so when it is non-empty it must hold a decimal int.
     */
    private String memberIds, contactId;
    /**
     * When true, row 0 is taken by the header. The first-message spacer moves to row 1, and type
     * 1004 rows are drawn as the header.
     */
    private boolean hasHeader;
    public ChatAdapter(Context context) {
        this.context = context;
        // The bubble params below are field initializers, which have already run before this body,
        // so they exist when their rules are added.
        paddingDp = AppPreferences.getChatMarginTopBottom(context);
        leftBubbleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rightBubbleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The online dot needs both preferences to be set. Otherwise showOnlineDot keeps its
        // default of false.
        if(AppPreferences.isActiveOption(context) && AppPreferences.isGreenDotThumbnail(context))
            showOnlineDot = true;

        // The voice bar has a fixed size of 250 by 41 dp, converted to pixels. At density 2.0 that
        // is 500 by 82 px. Every voice row on the same side shares one params object.
        int voiceWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, context.getResources().getDisplayMetrics());
        int voiceHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, context.getResources().getDisplayMetrics());
        voiceLeftParams = new RelativeLayout.LayoutParams(voiceWidth, voiceHeight);
        voiceLeftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        voiceRightParams = new RelativeLayout.LayoutParams(voiceWidth, voiceHeight);
        voiceRightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    public void setChatId(int chatId){
        this.chatId = chatId;
    }

    public void setMemberIds(String memberIds){
        this.memberIds = memberIds;
    }

    public void setContactId(String id){
        this.contactId = id;
    }

    public void setGroupMode(boolean mode){
        this.groupMode = mode;
    }

    public void setHasHeader(boolean hasHeader){
        this.hasHeader = hasHeader;
    }

    public void setMenuListener(MenuActionListener listener) {
        this.menuListener = listener;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType does not choose between layouts.
        return createMessageHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        bindMessage(holder,position);
    }

    /**
     * The holder is an inner, non-static class. It can read its adapter's items, context,
     * groupMode and menuListener, and write paddingStart and bubbleMargin back to the adapter.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder implements MenuItem.OnMenuItemClickListener,
            View.OnClickListener, View.OnCreateContextMenuListener {

        FrameLayout circleFrame;
        CircleImageView circleImage, smallCircleImage;
        View paddingFirstView;
        EmojiTextView chatText;
        LinearLayout chatBubble;
        TextView dateText;
        ImageView thumb, thumbnail, shareIcon, editIcon;
        ImageView greenDot, playPauseIcon;
        FrameLayout voiceRoot;
        LinearLayout shareEditLayout, headerLayout;
        SeekBar voiceSeekBar;
        TextView voiceTimeText;
        TextView titleText,des1Text,des2Text,des3Text,buttonText;
        View voiceLine,paddingGroupTop,paddingGroupBottom;
        MultiImageView multiImage;
        AdapterView.OnItemClickListener clickListener;

        /**
         * The click listener is copied when the holder is created, so holders made before
         * setItemClickListener is called keep the earlier value.
         */
        MessageViewHolder(View itemView, AdapterView.OnItemClickListener clickListener) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.clickListener = clickListener;
            circleFrame = (FrameLayout) itemView.findViewById(R.id.frm_circle_image);
            circleImage = (CircleImageView) itemView.findViewById(R.id.circle_image);
            smallCircleImage = (CircleImageView) itemView.findViewById(R.id.circle_image_small);
            paddingFirstView = itemView.findViewById(R.id.padding_first_view);
            chatText = (EmojiTextView) itemView.findViewById(R.id.tv_chat);
            // Only chatText is checked for null here. The first holder fixes paddingStart, while
            // each new holder overwrites bubbleMargin with the layout's margin.
            if(chatText != null){
                if(paddingStart == 0)
                    paddingStart = chatText.getPaddingLeft();
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) chatText.getLayoutParams();
                bubbleMargin = relativeParams.rightMargin;
            }
            chatBubble = (LinearLayout) itemView.findViewById(R.id.lin_chat);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
            shareIcon = (ImageView) itemView.findViewById(R.id.iv_share);
            editIcon = (ImageView) itemView.findViewById(R.id.iv_edit);
            shareEditLayout = (LinearLayout) itemView.findViewById(R.id.lin_share_edit);
            greenDot = (ImageView) itemView.findViewById(R.id.iv_green_dot);
            voiceRoot = (FrameLayout) itemView.findViewById(R.id.rootView_voice);
            voiceSeekBar = (SeekBar) itemView.findViewById(R.id.sb_voice);
            // The seek bar only displays progress parsed from the message text, so dragging it is
            // turned off.
            voiceSeekBar.setEnabled(false);
            playPauseIcon = (ImageView)itemView.findViewById(R.id.iv_play_pause);
            voiceTimeText = (TextView)itemView.findViewById(R.id.tv_time);
            voiceLine = itemView.findViewById(R.id.voice_line);
            paddingGroupTop = itemView.findViewById(R.id.padding_group_chat_top);
            paddingGroupBottom = itemView.findViewById(R.id.padding_group_chat_bottom);
            headerLayout = (LinearLayout) itemView.findViewById(R.id.lin_header);
            multiImage = (MultiImageView) itemView.findViewById(R.id.multi_image);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            des1Text = (TextView) itemView.findViewById(R.id.tv_des1);
            des2Text = (TextView) itemView.findViewById(R.id.tv_des2);
            des3Text = (TextView) itemView.findViewById(R.id.tv_des3);
            buttonText = (TextView) itemView.findViewById(R.id.tv_button);
            // Registering this listener makes a long press build the context menu through
            // onCreateContextMenu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // A tap is turned into a long click, so a tap and a long press open the same context
            // menu.
            view.performLongClick();
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // menuListener is called only when the holder has a position and a listener is set.
            // Returning false leaves the click unconsumed here.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && menuListener != null) {
                menuListener.onMenuAction(item, position);
            }
            return false;
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            // Nothing is added when the holder has no position.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                ChatMessage message = items.get(position);
                if (message != null) {
                    contextMenu.setHeaderTitle(context.getString(R.string.option));
                    // Edit is offered when the text is empty, or when it is neither the
                    // thumb_blah_blah marker nor a fame_image_ entry. For example, "hello" gets
                    // Edit, but "fame_image_x" and the thumb marker do not.
                    if(TextUtils.isEmpty(message.text) || !TextUtils.equals(message.text,"thumb_blah_blah")
                            && (TextUtils.isEmpty(message.text) || !message.text.startsWith("fame_image_"))){
                        contextMenu.add(0, 0, 0, R.string.edit_short).setOnMenuItemClickListener(this);
                    }
                    // Delete, and Cancel below, are added for every non-null message. The second
                    // argument of add is the item id that MenuActionListener reads from the
                    // MenuItem.
                    contextMenu.add(0, 1, 0, R.string.delete_short).setOnMenuItemClickListener(this);
                    // The read-state item appears only outside group mode and never on a type 1004
                    // row.
                    if(!groupMode && message.type != 1004)
                        contextMenu.add(0, 2, 0, R.string.state_read).setOnMenuItemClickListener(this);
                    contextMenu.add(0, 3, 0, R.string.string_cancel).setOnMenuItemClickListener(this);
                }
            }
        }
    }

    /**
     * One layout serves every kind of row, and bindMessage hides the parts a row does not use.
     * Inflating with attachToRoot set to false leaves attaching the view to the RecyclerView.
     */
    public ChatAdapter.MessageViewHolder createMessageHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_chat, parent, false);
        return new MessageViewHolder(view, itemClickListener);
    }


    /**
     * Must be set before the RecyclerView creates holders, because each holder copies the listener
     * in its constructor.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * One instance is shared by every left-side bubble and thumb this adapter binds. Each bind
     * rewrites its rightMargin, and that value then holds for all of those views.
     */
    RelativeLayout.LayoutParams leftBubbleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    RelativeLayout.LayoutParams rightBubbleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Built in the constructor with the fixed voice bar size and a rule aligning it to the left or
     * right of the parent.
     */
    RelativeLayout.LayoutParams voiceLeftParams,voiceRightParams;
    /**
     * Html image getter that returns a drawable only for the exact source
     * "fame_emoji_R.drawable.emoji_1_small" and returns null for any other source.
     */
    Html.ImageGetter emojiGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String s) {
            Drawable d = null;
            if(s.equals("fame_emoji_R.drawable.emoji_1_small")) {
                d = ContextCompat.getDrawable(context, R.drawable.emoji_1_small);
                // A bitmap emoji gets 5 px of extra bound height and top gravity, so the image
                // sits at the top with space below it. Any other drawable keeps its intrinsic
                // bounds.
                if(d instanceof BitmapDrawable){
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.emoji_1_small);
                    d = bitmapDrawable;
                    d.setBounds(new Rect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight() + 5));
                    bitmapDrawable.setGravity(Gravity.TOP);
                }else
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            }

            return d;
        }
    };

    public void bindMessage(final ChatAdapter.MessageViewHolder holder, final int position) {
        final ChatMessage message = items.get(position);
        // The spacer goes above the first real message: row 1 when row 0 is the header, and row 0
        // otherwise.
        if(hasHeader){
            if(position == 1){
                holder.paddingFirstView.setVisibility(View.VISIBLE);
            }else
                holder.paddingFirstView.setVisibility(View.GONE);
        }else{
            if(position == 0){
                holder.paddingFirstView.setVisibility(View.VISIBLE);
            }else
                holder.paddingFirstView.setVisibility(View.GONE);
        }

        // The small avatar is made INVISIBLE rather than GONE, so it still takes up its space and
        // the rows stay aligned.
        if (message.circleImage) {
            holder.smallCircleImage.setVisibility(View.VISIBLE);
        } else {
            holder.smallCircleImage.setVisibility(View.INVISIBLE);
        }

        // sender -2 marks a date row, -1 a message sent by the user, type 1004 the group header
        if (message.sender == -2) {
            // A date row does not return here, so the steps below still run for it. A type 1004
            // row without hasHeader falls through to the plain bubble branch.
            holder.chatBubble.setVisibility(View.GONE);
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(message.text);
            holder.headerLayout.setVisibility(View.GONE);
        } else if(hasHeader && message.type == 1004){
            holder.chatBubble.setVisibility(View.GONE);
            holder.dateText.setVisibility(View.GONE);
            holder.headerLayout.setVisibility(View.VISIBLE);
            bindGroupImages(holder.multiImage);
            bindHeader(holder.titleText,holder.des1Text,holder.des2Text,holder.des3Text,holder.buttonText);
            return;
        } else {
            holder.chatBubble.setVisibility(View.VISIBLE);
            holder.dateText.setVisibility(View.GONE);
            holder.headerLayout.setVisibility(View.GONE);
        }

        // The text is set even for marker entries. The branches below hide chatText whenever the
        // marker is not plain text.
        holder.chatText.setText(message.text);
        if (message.sender == -1) {
            holder.chatText.setBackgroundResource(ImageLoader.getMeBubbleResource(context));
            holder.chatText.setTextColor(ContextCompat.getColor(context,R.color.white_100_ffffff));
            // These are shared params, so the margin written here applies to every view holding
            // rightBubbleParams. invalidate redraws the bubble with its new background and text
            // color.
            rightBubbleParams.rightMargin = bubbleMargin;
            holder.chatText.setLayoutParams(rightBubbleParams);
            holder.chatText.invalidate();
        } else {
            holder.chatText.setBackgroundResource(R.drawable.chat_background_not_me);
            holder.chatText.setTextColor(ContextCompat.getColor(context,R.color.black_100_000000));
            leftBubbleParams.rightMargin = bubbleMargin;
            holder.chatText.setLayoutParams(leftBubbleParams);
            holder.chatText.invalidate();
        }

        // The order of the checks matters: the exact thumb_blah_blah match is tested first, then
        // the fame_image_ and fame_voice_ prefixes, and any other text is treated as plain text.
        if (!TextUtils.isEmpty(message.text) && message.text.equals("thumb_blah_blah")) {
            if (message.sender == -1) {
                holder.thumb.setLayoutParams(rightBubbleParams);
            } else {
                holder.thumb.setLayoutParams(leftBubbleParams);
            }
            holder.chatText.setVisibility(View.GONE);
            setPairVisibility(holder.paddingGroupTop, holder.paddingGroupBottom, View.GONE);
            // The thumb is tinted with the theme color that ImageLoader supplies for this context.
            holder.thumb.setColorFilter(ContextCompat.getColor(context,ImageLoader.getThemeColor(context)));
            holder.thumb.setVisibility(View.VISIBLE);
            holder.thumbnail.setVisibility(View.GONE);
            holder.shareIcon.setVisibility(View.GONE);
            holder.editIcon.setVisibility(View.GONE);
            holder.voiceRoot.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(message.text) && message.text.startsWith("fame_image_")) {
            // Own images sit on the right with a 50 dp left margin and an 18 dp right margin, and
            // the share/edit icons move to the opposite side; incoming images mirror this. The
            // opposite rule is cleared each time because a recycled holder's params may still hold
            // the other side's rules.
            if (message.sender == -1) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                // START and END rules exist only from API 17, so older devices rely on the LEFT
                // and RIGHT rules alone.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
                }

                params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
                params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());
                holder.thumbnail.setLayoutParams(params);

                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) holder.shareEditLayout.getLayoutParams();
                params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params1.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                    params1.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                }
                holder.shareEditLayout.setLayoutParams(params1);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
                }
                params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());
                params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
                holder.thumbnail.setLayoutParams(params);

                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) holder.shareEditLayout.getLayoutParams();
                params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params1.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                    params1.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
                }
                holder.shareEditLayout.setLayoutParams(params1);
            }
            int width = 0;
            int height = 0;
            int size = 0;
            int ratio = 1;

            // Size and dimensions are looked up through the content resolver using the text after
            // the prefix. When no info is found they stay 0, which leads to the unsized load and
            // the default corner value of 80 below.
            MediaInfo info = ImageLoader.queryMediaInfo(context.getContentResolver(), message.text.replace("fame_image_", ""));
            if (info != null) {
                size = info.size;
                width = info.width;
                height = info.height;
            }

            // Halves both sides while each half is still at least 1024, doubling ratio each time.
            // For example, 4096x3072 becomes 2048x1536 with ratio 2, and the loop then stops
            // because 768 is below 1024. A zero side, or a side under 2048, leaves ratio at 1.
            do {
                if (width != 0 && height != 0 && width / 2 >= 1024 && height / 2 >= 1024) {
                    ratio = ratio * 2;
                    width = width / 2;
                    height = height / 2;
                } else
                    break;

            } while (true);

            // Divisor for the corner value, which grows with size: 22 for sizes over 2048, 18 for
            // sizes over 1024, and 10 otherwise. For example, size 1500 gives 1500 / 18 = 83,
            // while size 0 skips the division and uses 80.
            int onePercent = 10;
            if (size > 2048)
                onePercent = 22;
            else if (size > 1024)
                onePercent = 18;


            // With ratio 1 the image loads without a target size. A larger ratio requests the
            // reduced dimensions left by the loop.
            if (ratio == 1) {
                ImageLoader.loadImage(context, message.text.replace("fame_image_", ""), this, new RoundedTransform(size == 0 ? 80 : size / onePercent, 5), holder.thumbnail, false);
            } else {
                // Width and height were already halved in the loop, so they are requested as they
                // are. Continuing the example: the image is requested at 2048x1536.
                int finalWidth = width == 0 ? ratio : width;
                int finalHeight = height == 0 ? ratio : height;
                ImageLoader.loadImage(context, message.text.replace("fame_image_", ""), this, finalWidth, finalHeight, new RoundedTransform(size == 0 ? 80 : size / onePercent, 5), holder.thumbnail, false);
            }

            holder.chatText.setVisibility(View.GONE);
            setPairVisibility(holder.paddingGroupTop, holder.paddingGroupBottom, View.GONE);
            holder.thumb.setVisibility(View.GONE);
            holder.thumbnail.setVisibility(View.VISIBLE);
            holder.shareIcon.setVisibility(View.VISIBLE);
            // The share and edit icons are shown, and tinted with the theme color, only on image
            // rows.
            holder.shareIcon.setColorFilter(ContextCompat.getColor(context,ImageLoader.getThemeColor(context)));
            holder.editIcon.setVisibility(View.VISIBLE);
            holder.editIcon.setColorFilter(ContextCompat.getColor(context,ImageLoader.getThemeColor(context)));
            holder.voiceRoot.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(message.text) && message.text.startsWith("fame_voice_")) {
            // The voice payload is split on underscores into state, progress and time. For
            // example, "fame_voice_play_40_0:12" shows the play icon, progress 40 and "0:12".
            // Fewer than three parts throws ArrayIndexOutOfBoundsException, and a non-numeric
            // progress throws NumberFormatException; neither is caught here.
            String data = message.text.replace("fame_voice_", "");
            String[] dataArray = data.split("_");
            // Any state other than "play", compared without regard to case, shows the pause icon.
            boolean isPlay = dataArray[0].equalsIgnoreCase("play");
            int progress = Integer.valueOf(dataArray[1]);
            String time = dataArray[2];

            holder.playPauseIcon.setImageResource(isPlay ? R.drawable.ic_play : R.drawable.ic_pause);
            holder.voiceSeekBar.setProgress(progress);
            holder.voiceTimeText.setText(time);

            // Own voice rows get the theme progress drawable and a white icon, and sit on the
            // right. Incoming rows use fixed grey and white resources and sit on the left. Both
            // write bubbleMargin into a shared params object.
            if(message.sender == -1){
                Drawable progressDrawable = ContextCompat.getDrawable(context, ImageLoader.getProgressDrawableRes(context));
                holder.voiceSeekBar.setProgressDrawable(progressDrawable);
                holder.playPauseIcon.setColorFilter(ContextCompat.getColor(context,R.color.white_100_ffffff));
                holder.voiceTimeText.setBackgroundResource(R.drawable.drawable_background_voice_time_me);
                holder.voiceTimeText.setTextColor(ContextCompat.getColor(context,ImageLoader.getThemeColor(context)));
                holder.voiceLine.setBackgroundColor(ContextCompat.getColor(context,R.color.white_100_ffffff));
                voiceRightParams.rightMargin = bubbleMargin;
                holder.voiceRoot.setLayoutParams(voiceRightParams);
            }else{
                Drawable progressDrawable = ContextCompat.getDrawable(context, R.drawable.drawable_progress_not_me);
                holder.voiceSeekBar.setProgressDrawable(progressDrawable);
                holder.playPauseIcon.setColorFilter(ContextCompat.getColor(context,R.color.nobel_100_c1c1c1));
                holder.voiceTimeText.setBackgroundResource(R.drawable.drawable_background_voice_time_not_me);
                holder.voiceTimeText.setTextColor(ContextCompat.getColor(context,R.color.white_100_ffffff));
                holder.voiceLine.setBackgroundColor(ContextCompat.getColor(context,R.color.nobel_100_c1c1c1));
                voiceLeftParams.rightMargin = bubbleMargin;
                holder.voiceRoot.setLayoutParams(voiceLeftParams);
            }

            holder.chatText.setVisibility(View.GONE);
            setPairVisibility(holder.paddingGroupTop, holder.paddingGroupBottom, View.GONE);
            holder.thumb.setVisibility(View.GONE);
            holder.thumbnail.setVisibility(View.GONE);
            holder.shareIcon.setVisibility(View.GONE);
            holder.editIcon.setVisibility(View.GONE);
            holder.voiceRoot.setVisibility(View.VISIBLE);
        } else {
            // Plain text shows only chatText. The group padding views appear only in group mode,
            // through setPairVisibility.
            holder.chatText.setVisibility(View.VISIBLE);
            setPairVisibility(holder.paddingGroupTop, holder.paddingGroupBottom, View.VISIBLE);
            holder.thumb.setVisibility(View.GONE);
            holder.thumbnail.setVisibility(View.GONE);
            holder.shareIcon.setVisibility(View.GONE);
            holder.editIcon.setVisibility(View.GONE);
            holder.voiceRoot.setVisibility(View.GONE);
        }

        // the big avatar is shown only on the last message of a run from the same sender
        if (message.sender != -1 && (position < 0 || position + 1 == getItemCount() || message.sender != items.get(position + 1).sender)) {
            // Three exact resource-name strings are mapped to bundled drawables. Any other
            // non-empty value is loaded through ImageLoader as an image uri.
            String uri = FameDataAccess.getFriendUri(context, message.sender);
            if (!TextUtils.isEmpty(uri)) {
                if (uri.equals("R.drawable.help_default_image")) {
                    // Both avatars load the same picture, at 138 and 69 px. Tagging with the
                    // adapter puts all these Picasso requests under one tag.
                    Picasso.with(context).load(R.drawable.help_default_image).tag(this).resize(138, 138).into(holder.circleImage);
                    Picasso.with(context).load(R.drawable.help_default_image).tag(this).resize(69, 69).into(holder.smallCircleImage);
                } else if (uri.equals("R.drawable.friend_man")) {
                    Picasso.with(context).load(R.drawable.friend_man).tag(this).resize(138, 138).into(holder.circleImage);
                    Picasso.with(context).load(R.drawable.friend_man).tag(this).resize(69, 69).into(holder.smallCircleImage);
                } else if (uri.equals("R.drawable.friend_woman")) {
                    Picasso.with(context).load(R.drawable.friend_woman).tag(this).resize(138, 138).into(holder.circleImage);
                    Picasso.with(context).load(R.drawable.friend_woman).tag(this).resize(69, 69).into(holder.smallCircleImage);
                } else {
                    ImageLoader.loadImage(context, uri, this, 138, 138, holder.circleImage);
                    ImageLoader.loadImage(context, uri, this, 69, 69, holder.smallCircleImage);
                }
            } else {
                // An empty uri falls back to a placeholder chosen by AppPreferences.isFriendMale
                // for that sender.
                Picasso.with(context).load(AppPreferences.isFriendMale(context,message.sender) ? R.drawable.profile_empty_man : R.drawable.profile_empty).tag(this).resize(138, 138).into(holder.circleImage);
                Picasso.with(context).load(AppPreferences.isFriendMale(context,message.sender) ? R.drawable.profile_empty_man : R.drawable.profile_empty).tag(this).resize(69, 69).into(holder.smallCircleImage);

            }

            holder.circleImage.setVisibility(View.VISIBLE);
            if (showOnlineDot) {
                holder.greenDot.setVisibility(View.VISIBLE);
            } else {
                holder.greenDot.setVisibility(View.GONE);
            }
        } else {
            // Own messages, and messages followed by the same sender, hide the big avatar and the
            // dot. The small avatar is still loaded for contactId when it is set; with an empty
            // contactId, the small image keeps whatever it showed before.
            if(!TextUtils.isEmpty(contactId)){
                String uri = FameDataAccess.getFriendUri(context, Integer.valueOf(contactId));
                if (!TextUtils.isEmpty(uri)) {
                    if (uri.equals("R.drawable.help_default_image")) {
                        Picasso.with(context).load(R.drawable.help_default_image).tag(this).resize(69, 69).into(holder.smallCircleImage);
                    } else if (uri.equals("R.drawable.friend_man")) {
                        Picasso.with(context).load(R.drawable.friend_man).tag(this).resize(69, 69).into(holder.smallCircleImage);
                    } else if (uri.equals("R.drawable.friend_woman")) {
                        Picasso.with(context).load(R.drawable.friend_woman).tag(this).resize(69, 69).into(holder.smallCircleImage);
                    } else {
                        ImageLoader.loadImage(context, uri, this, 69, 69, holder.smallCircleImage);
                    }
                } else {
                    Picasso.with(context).load(AppPreferences.isFriendMale(context,Integer.valueOf(contactId)) ? R.drawable.profile_empty_man : R.drawable.profile_empty).tag(this).resize(69, 69).into(holder.smallCircleImage);
                }
            }
            holder.circleImage.setVisibility(View.INVISIBLE);
            holder.greenDot.setVisibility(View.GONE);
        }

        // Incoming image rows align the avatar frame to the bottom, and every other row aligns it
        // to the center. text must be non-null here, because it is dereferenced without the
        // isEmpty checks used above.
        if (!message.text.startsWith("fame_image_") || message.sender == -1) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.circleFrame.getLayoutParams();
            params.gravity = Gravity.CENTER;
            holder.circleFrame.setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.circleFrame.getLayoutParams();
            params.gravity = Gravity.BOTTOM;
            holder.circleFrame.setLayoutParams(params);
        }

        // Converts dp to px by density. For example, paddingDp 6 at density 2.0 gives 12 px at top
        // and bottom, while paddingStart is used for both sides.
        int paddingP = (int) (paddingDp * context.getResources().getDisplayMetrics().density);
        holder.chatText.setPadding(paddingStart, paddingP, paddingStart, paddingP);

        // line count is known only after layout, so the padding is adjusted a moment later
        holder.chatText.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Multi-line text gets 4 dp more at top and bottom; for example, (6 + 4) at
                    // density 2.0 is 20 px. One line, or a count of 0, keeps the base padding. If
                    // the holder is rebound within the 10 ms, the count is taken from the newer
                    // text.
                    int lines = holder.chatText.getLineCount();
                    if (lines == 1) {
                        int paddingP = (int) (paddingDp * context.getResources().getDisplayMetrics().density);
                        holder.chatText.setPadding(paddingStart, paddingP, paddingStart, paddingP);
                    } else if (lines > 1) {
                        int paddingP = (int) ((paddingDp + 4) * context.getResources().getDisplayMetrics().density);
                        holder.chatText.setPadding(paddingStart, paddingP, paddingStart, paddingP);
                    } else {
                        int paddingP = (int) (paddingDp * context.getResources().getDisplayMetrics().density);
                        holder.chatText.setPadding(paddingStart, paddingP, paddingStart, paddingP);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, 10);
    }

    /**
     * Outside group mode both views are always hidden. In group mode only VISIBLE and GONE are
     * applied, and any other value leaves the views unchanged.
     */
    private void setPairVisibility(View v1, View v2, int visible) {
        if (groupMode) {
            if (visible == View.VISIBLE) {
                v1.setVisibility(View.VISIBLE);
                v2.setVisibility(View.VISIBLE);
            } else if (visible == View.GONE) {
                v1.setVisibility(View.GONE);
                v2.setVisibility(View.GONE);
            }
        } else {
            v1.setVisibility(View.GONE);
            v2.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The count includes date and header rows, because they are entries of items too.
        return items.size();
    }

    public ChatMessage getItem(int position) {
        return items.get(position);
    }

    /**
     * Copies the given entries into the adapter's own list, so later changes to the argument list
     * are not seen. A null argument leaves the list as it was, and no notify call is made.
     */
    public void setItems(ArrayList<ChatMessage> items) {
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
        }
    }

    /**
     * Appends the item to the end of the list; null is ignored.
     */
    public void addItem(ChatMessage item) {
        if (item != null) {
            items.add(item);
        }
    }

    /**
     * position must be between 0 and the current size, or ArrayList throws
     * IndexOutOfBoundsException. Null items are ignored.
     */
    public void insertItem(ChatMessage item, int position) {
        if (item != null) {
            items.add(position, item);
        }
    }

    /**
     * An out-of-range position throws IndexOutOfBoundsException. Like the other changers, this
     * makes no notify call.
     */
    public void removeItem(int position) {
        if (items != null) {
            items.remove(position);
        }
    }

    /**
     * A stored chat image for chatId takes priority. Otherwise up to four member avatars from
     * memberIds are combined into the view.
     */
    private void bindGroupImages(final MultiImageView multiImageView){
        if(TextUtils.isEmpty(AppPreferences.getChatImagePrefix(context,chatId))){
            if(!TextUtils.isEmpty(memberIds)){
                // A memberIds value without a comma adds nothing and does not clear the view, so
                // only the shape is set below.
                if(memberIds.contains(",")){
                    String[] ids = memberIds.split(",");
                    int maxCount = 4;
                    multiImageView.clear();

                    for(String mId : ids){
                        // The "-1" entry is skipped and does not use up one of the four slots.
                        boolean isMe = mId.equals("-1");
                        try{
                            // maxCount drops when a request starts, not when it completes, so a
                            // remote load that later fails still uses a slot. Remote bitmaps are
                            // added in the Target callback, so they can arrive after the bundled
                            // ones and out of member order.
                            if(!isMe && maxCount > 0){
                                String uri = FameDataAccess.getFriendUri(context, Integer.valueOf(mId));
                                if (!TextUtils.isEmpty(uri) && uri.equals("R.drawable.help_default_image")) {
                                    multiImageView.addImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.help_default_image));
                                    maxCount--;
                                } else if (!TextUtils.isEmpty(uri) && uri.equals("R.drawable.friend_man")) {
                                    multiImageView.addImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.friend_man));
                                    maxCount--;
                                } else if (!TextUtils.isEmpty(uri) && uri.equals("R.drawable.friend_woman")) {
                                    multiImageView.addImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.friend_woman));
                                    maxCount--;
                                } else if(!TextUtils.isEmpty(uri)){
                                    ImageLoader.loadImage(context, FameDataAccess.getFriendUri(context, Integer.valueOf(mId)), ChatAdapter.this, 276, 276, new Target() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            multiImageView.addImage(bitmap);
                                        }

                                        @Override
                                        public void onBitmapFailed(Drawable drawable) {

                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable drawable) {
                                        }
                                    });
                                    maxCount--;
                                } else if (TextUtils.isEmpty(uri)) {
                                    multiImageView.addImage(BitmapFactory.decodeResource(context.getResources(),
                                            AppPreferences.isFriendMale(context,Integer.valueOf(mId)) ? R.drawable.profile_empty_man : R.drawable.profile_empty));
                                    maxCount--;
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }
                multiImageView.setShape(MultiImageView.Shape.CIRCLE);
            }
        }else{
            // The view is cleared first so that a recycled header does not keep member images
            // while the stored chat image loads.
            multiImageView.clear();
            ImageLoader.loadImage(context, AppPreferences.getChatImagePrefix(context,chatId), ChatAdapter.this, 276, 276, new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    multiImageView.addImage(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {

                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                }
            });
            multiImageView.setShape(MultiImageView.Shape.CIRCLE);
        }
    }

    /**
     * Reads each header field for chatId from AppPreferences. An empty title or first or second
     * description clears that text, while an empty third description hides its view instead.
     */
    private void bindHeader(TextView title,TextView des1,TextView des2,TextView des3,TextView button){
        if(!TextUtils.isEmpty(AppPreferences.getChatHeaderTitlePrefix(context,chatId))){
            title.setText(AppPreferences.getChatHeaderTitlePrefix(context,chatId));
        }else{
            title.setText("");
        }

        if(!TextUtils.isEmpty(AppPreferences.getChatHeaderDes1Prefix(context,chatId))){
            des1.setText(AppPreferences.getChatHeaderDes1Prefix(context,chatId));
        }else{
            des1.setText("");
        }

        if(!TextUtils.isEmpty(AppPreferences.getChatHeaderDes2Prefix(context,chatId))){
            des2.setText(AppPreferences.getChatHeaderDes2Prefix(context,chatId));
        }else{
            des2.setText("");
        }

        if(!TextUtils.isEmpty(AppPreferences.getChatHeaderDes3Prefix(context,chatId))){
            des3.setText(AppPreferences.getChatHeaderDes3Prefix(context,chatId));
            des3.setVisibility(View.VISIBLE);
        }else{
            des3.setVisibility(View.GONE);
        }

        // The button's visibility comes from a separate flag, so it can be shown even when no text
        // is stored for it.
        if(AppPreferences.isChatHeaderButtonPrefix(context,chatId)){
            button.setVisibility(View.VISIBLE);
        }else{
            button.setVisibility(View.GONE);
        }

        // Button text is set only when the stored value is non-empty, so otherwise a recycled
        // header keeps its previous button text.
        if(!TextUtils.isEmpty(AppPreferences.getChatHeaderButtonTextPrefix(context,chatId))){
            button.setText(AppPreferences.getChatHeaderButtonTextPrefix(context,chatId));
        }
    }
}
