/*
 * Shows the user's own profile header and a friend list from FameDataAccess.queryFriends, and
 * launches ProfileActivity or ChatActivity from them. refreshData fills the header from
 * AppPreferences, using the nickname plus either the avatar URI or a gender-based placeholder, and
 * reloads the adapter. It runs on view creation and whenever a request-999 activity returns; that
 * return also asks MainActivity to refresh its chat list. The row menu either inserts a chat-list
 * row for the friend and opens it, or opens the friend's profile. FriendDialogListener, attached
 * to an ActionDialog found in onSaveInstanceState, offers the same two actions for
 * selectedPosition but upserts instead of inserting.
 */
package com.fm.view;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fb.mes.android.R;
import com.fm.ChatActivity;
import com.fm.MainActivity;
import com.fm.ProfileActivity;
import com.fm.adapter.FriendListAdapter;
import com.fm.app.AppLog;
import com.fm.app.AppPreferences;
import com.fm.model.FriendItem;
import com.fm.dialog.ActionDialog;
import com.fm.util.ImageLoader;
import com.fm.db.FameDataAccess;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class FragmentFriend extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{
    private LinearLayout myProfileLayout;
    private TextView nameText;
    private TextView indexText;
    private CircleImageView avatarImage;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private DividerItemDecoration divider;
    private FriendListAdapter adapter;
    /**
     * Holds the listener given to an ActionDialog found by tag, so this fragment keeps a reference
     * to it.
     */
    private FriendDialogListener dialogListener;
    /**
     * Row index that FriendDialogListener acts on.
     */
    int selectedPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FriendListAdapter(getContext());
        adapter.setOnItemClickListener(this);
        adapter.setMenuListener(new FriendListAdapter.FriendListMenuListener() {
            @Override
            public boolean onMenuAction(MenuItem item, int position) {
                int id = item.getItemId();
                FriendItem listItem = adapter.getItem(position);
                switch (id) {
                    // Id 0 starts a chat and id 1 opens the profile; other ids are ignored.
                    case 0: // start chat
                        startChat(listItem);
                        break;
                    case 1: // open profile
                        openProfile(listItem);
                        break;
                }
                return false;
            }
        });
    }

    private void openProfile(FriendItem listItem) {
        Intent intent = new Intent(getContext(), ProfileActivity.class);
        if (listItem != null) {
            // Type 2 marks a friend's profile. Empty URI or name extras are left out, and a null
            // item still launches ProfileActivity with no extras.
            intent.putExtra("type", 2);
            intent.putExtra("id", listItem.id);
            if (!TextUtils.isEmpty(listItem.imageUri)) {
                intent.putExtra("uri", listItem.imageUri);
            }
            if (!TextUtils.isEmpty(listItem.name)) {
                intent.putExtra("name", listItem.name);
            }
        }
        startActivityForResult(intent, 999);
    }

    private void startChat(FriendItem listItem) {
        ContentValues values = new ContentValues();
        // The friend's id follows -1 in member_ids, e.g. friend 7 gives "-1,7". The same string is
        // passed to ChatActivity as memberIds. last_time is the current epoch time in
        // milliseconds.
        values.put("member_ids", "-1," + listItem.id);
        values.put("last_time", System.currentTimeMillis());
        int chatListId = FameDataAccess.insertChatList(getContext(), values);
        AppLog.debug("FragmentFriend", "chatListId:" + chatListId);
        // Only a positive id from insertChatList opens the chat; otherwise nothing is launched.
        if (chatListId > 0) {
            Intent intent = new Intent(getContext(), ChatActivity.class);
            intent.putExtra("id", chatListId);
            intent.putExtra("memberIds", "-1," + listItem.id);
            intent.putExtra("names", listItem.name);
            // Request 999 makes onActivityResult refresh this list and the chat list when the chat
            // closes.
            startActivityForResult(intent, 999);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View rootView = inflater.inflate(R.layout.fragment_friend, null);

        initViews(rootView);

        refreshData();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Looks the dialog up by tag; if it exists, a new FriendDialogListener is bound to this
        // fragment instance, giving it access to this adapter and selectedPosition.
        ActionDialog dialog = (ActionDialog) getFragmentManager().findFragmentByTag("TAG_ACTION_DIALOG");
        if (dialog != null) {
            dialogListener = new FriendDialogListener();
            dialog.setListener(dialogListener);
        }
    }

    private void initViews(View rootView) {
        myProfileLayout = (LinearLayout) rootView.findViewById(R.id.lin_my_profile);
        myProfileLayout.setOnClickListener(this);
        nameText = (TextView) rootView.findViewById(R.id.tv_my_name);
        indexText = (TextView) rootView.findViewById(R.id.textView_index_friend);
        avatarImage = (CircleImageView) rootView.findViewById(R.id.circle_image);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        divider = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.divider_vertical));
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
    }

    private void refreshData() {
        // An empty nickname leaves whatever text the view already has.
        if (!TextUtils.isEmpty(AppPreferences.getUserNickName(getContext()))) {
            nameText.setText(AppPreferences.getUserNickName(getContext()));
        }
        if (!TextUtils.isEmpty(AppPreferences.getUserUri(getContext()))) {
            // Both avatar paths load at 138 by 138 and tag the request with this fragment. The
            // placeholder drawable is chosen by isUserMale.
            ImageLoader.loadImage(getContext(), AppPreferences.getUserUri(getContext()), this, 138, 138, avatarImage);
        } else {
            Picasso.with(getContext())
                    .load(AppPreferences.isUserMale(getContext()) ? R.drawable.profile_empty_man: R.drawable.profile_empty)
                    .tag(this)
                    .resize(138, 138)
                    .into(avatarImage);
        }

        Cursor cur = FameDataAccess.queryFriends(getContext());
        ArrayList<FriendItem> list = new ArrayList<FriendItem>();
        if (cur != null) {
            // Same cursor walk as the chat list: exactly getCount rows, and a null cursor leaves
            // the adapter untouched.
            if (cur.getCount() > 0 && cur.moveToFirst()) {
                int count = cur.getCount();
                for (int i = 0; i < count; i++) {
                    int uid = cur.getInt(cur.getColumnIndexOrThrow("_id"));
                    String uri = cur.getString(cur.getColumnIndexOrThrow("uri"));
                    String name = cur.getString(cur.getColumnIndexOrThrow("name"));
                    list.add(new FriendItem(uid, uri, name));
                    AppLog.debug("FragmentFriend", "cursor id:" + uid + ", uri:" + uri + ", name:" + name);
                    cur.moveToNext();
                }
            }

            adapter.setItems(list);
            adapter.notifyDataSetChanged();
            cur.close();
        }

        // The friend-tab hint is shown while adapter.getItemCount() is 3 or less.
        if (adapter.getItemCount() <= 3) {
            indexText.setText(R.string.toast_friend_tab);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lin_my_profile:
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                // Type 1 is used for the user's own profile, and openAddFriend uses type 3.
                intent.putExtra("type", 1);
                startActivityForResult(intent, 999);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 999 is handled. The header is set again after refreshData, and the
        // chat-list refresh below runs last.
        switch (requestCode) {
            case 999:
                refreshData();

                if (!TextUtils.isEmpty(AppPreferences.getUserNickName(getContext()))) {
                    nameText.setText(AppPreferences.getUserNickName(getContext()));
                }
                if (!TextUtils.isEmpty(AppPreferences.getUserUri(getContext()))) {
                    ImageLoader.loadImage(getContext(), AppPreferences.getUserUri(getContext()), this, 138, 138, avatarImage);
                } else {
                    Picasso.with(getContext())
                            .load(AppPreferences.isUserMale(getContext()) ? R.drawable.profile_empty_man: R.drawable.profile_empty)
                            .tag(this)
                            .resize(138, 138)
                            .into(avatarImage);
                }
                break;
        }

        if (requestCode == 999) {
            // Requires the host activity to be MainActivity, since the cast is unchecked.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).refreshChatList();
            }
        }
    }

    public void openAddFriend() {
        Intent intent = new Intent(getContext(), ProfileActivity.class);
        // Type 3 opens ProfileActivity for adding a friend; the result comes back as 999 and
        // triggers a refresh.
        intent.putExtra("type", 3);
        startActivityForResult(intent, 999);
    }

    private class FriendDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Positive upserts a chat list for the friend at selectedPosition without opening it.
            // Negative opens that friend's profile the same way openProfile does. Any other button
            // only dismisses, and the dialog is dismissed in every case.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ContentValues values = new ContentValues();
                values.put("member_ids", "-1," + adapter.getItem(selectedPosition).id);
                values.put("last_time", System.currentTimeMillis());
                FameDataAccess.upsertChatList(getContext(), values);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                FriendItem listItem = adapter.getItem(selectedPosition);
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                if (listItem != null) {
                    intent.putExtra("type", 2);
                    intent.putExtra("id", listItem.id);
                    if (!TextUtils.isEmpty(listItem.imageUri)) {
                        intent.putExtra("uri", listItem.imageUri);
                    }
                    if (!TextUtils.isEmpty(listItem.name)) {
                        intent.putExtra("name", listItem.name);
                    }
                }
                startActivityForResult(intent, 999);
            }
            dialog.dismiss();
        }
    }
}
