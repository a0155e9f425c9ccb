/*
 * Lists stored chats, newest first, in a RecyclerView and opens ChatActivity for a tapped row,
 * with taps after the first gated on launch count and ad-free state. Rows come from
 * FameDataAccess.queryChatLists through loadChatList into ChatListAdapter. The list reloads on
 * view creation, after a menu delete, and when ChatActivity (request 999) or AddChatActivity
 * (requestCode) returns. Every tap records selectedPosition, including gated ones, so
 * openSelectedChat can open that row on request. After a successful add, the newest row is opened
 * automatically.
 */
package com.fm.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fb.mes.android.R;
import com.fm.AddChatActivity;
import com.fm.ChatActivity;
import com.fm.MainActivity;
import com.fm.adapter.ChatListAdapter;
import com.fm.app.AppLog;
import com.fm.app.AppPreferences;
import com.fm.app.GApplication;
import com.fm.model.ChatItem;
import com.fm.db.FameDataAccess;
import com.fm.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;

public class FragmentChatList extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private DividerItemDecoration divider;
    private ChatListAdapter adapter;
    /**
     * Counts chats opened by tapping in this fragment instance; reset in onCreate, so a recreated
     * fragment lets its first tap through again.
     */
    private int clickCount = 0;
    /**
     * Index of the last tapped row; read by openSelectedChat.
     */
    private int selectedPosition;
    /**
     * Request code for AddChatActivity; every ChatActivity launch uses 999 instead, which lets
     * onActivityResult tell them apart.
     */
    int requestCode = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clickCount = 0;
        // The adapter is built in onCreate, before any view exists, so it outlives view recreation
        // and initRecyclerView only reattaches it.
        adapter = new ChatListAdapter(getContext());
        adapter.setOnItemClickListener(this);
        adapter.setMenuListener(new ChatListAdapter.ChatListMenuListener() {
            @Override
            public boolean onMenuAction(MenuItem item, int position) {
                int id = item.getItemId();
                ChatItem listItem = adapter.getItem(position);
                switch (id) {
                    // Only menu id 1 (delete) is acted on; rows with a negative id are skipped. A
                    // failing delete or reload is printed and swallowed, leaving the list as it
                    // was.
                    case 1: // delete
                        if (listItem != null && listItem.id > -1) {
                            try {
                                FameDataAccess.deleteChatList(GApplication.getInstance(), listItem.id);
                                loadChatList();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_chat, null);

        initRecyclerView(rootView);

        loadChatList();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initRecyclerView(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        divider = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.divider_vertical));
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
    }

    public void loadChatList() {
        Cursor cur = FameDataAccess.queryChatLists(getContext());
        ArrayList<ChatItem> list = new ArrayList<ChatItem>();
        if (cur != null) {
            // The moveToFirst check means an empty cursor still yields an empty list, which is
            // pushed to the adapter so old rows disappear.
            if (cur.getCount() > 0 && cur.moveToFirst()) {
                int count = cur.getCount();
                // Reads exactly getCount rows, advancing with moveToNext after each.
                // getColumnIndexOrThrow throws if a named column is absent from the query.
                for (int i = 0; i < count; i++) {
                    int chatListId = cur.getInt(cur.getColumnIndexOrThrow("chatlist_id"));
                    String membersIds = cur.getString(cur.getColumnIndexOrThrow("member_ids"));
                    String lastmessage = cur.getString(cur.getColumnIndexOrThrow("last_message"));
                    int lastTime = cur.getInt(cur.getColumnIndexOrThrow("last_time"));
                    list.add(new ChatItem(chatListId, membersIds, lastmessage, lastTime));
                    AppLog.debug("FragmentChatList", "cursor chatListId:" + chatListId + ", membersIds:" + membersIds + ", lastmessage:" + lastmessage + ", lastTime:" + lastTime);
                    cur.moveToNext();
                }
            }

            // newest chats first
            if (list.size() > 0) {
                Collections.reverse(list);
            }
            // When the query returns a null cursor, the adapter is left as it was and not
            // refreshed.
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
            cur.close();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPosition = position;
        // After the first tap, a chat opens only when the launch count is 30 or less, or
        // ImageLoader reports ad-free. Otherwise the host MainActivity is asked to load a chat ad
        // instead.
        if (clickCount == 0 || AppPreferences.getLaunchCount(getContext()) <= 30 || ImageLoader.isAdFree()) {
            // clickCount only grows when a chat actually opens, so the first tap always opens one.
            // Example with launch count 31 and not ad-free: the first tap opens a chat (clickCount
            // 0 to 1), and the second calls loadChatAd instead. With launch count 30, every tap
            // opens.
            clickCount++;
            ChatItem item = adapter.getItem(position);
            Intent intent = new Intent(getContext(), ChatActivity.class);
            intent.putExtra("id", item.id);
            intent.putExtra("memberIds", item.memberIds);
            intent.putExtra("names", adapter.getMemberNames(position));
            startActivityForResult(intent, 999);
        } else {
            FragmentActivity activity = getActivity();
            // If the host is not MainActivity, a gated tap only records selectedPosition.
            if (activity != null && activity instanceof MainActivity) {
                ((MainActivity) activity).loadChatAd();
            }
        }
    }

    public void openAddChat() {
        Intent intent = new Intent(getContext(), AddChatActivity.class);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes reload the list, but only while isAdded() holds.
        if ((requestCode == this.requestCode || requestCode == 999) && isAdded()) {
            loadChatList();
            // After the reload, row 0 is the last row the query returned, because loadChatList
            // reverses the list; that is the chat opened here. Other result codes only reload.
            if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
                // An empty list after the reload opens nothing.
                if (adapter != null && adapter.getItemCount() > 0) {
                    ChatItem item = adapter.getItem(0);
                    Intent chatIntent = new Intent(getContext(), ChatActivity.class);
                    chatIntent.putExtra("id", item.id);
                    chatIntent.putExtra("memberIds", item.memberIds);
                    chatIntent.putExtra("names", adapter.getMemberNames(0));
                    startActivityForResult(chatIntent, 999);
                }
            }
        }
    }

    public void openSelectedChat() {
        // If the adapter returns null for the stored position, nothing is launched. The chat uses
        // request 999 so the list reloads when it returns.
        ChatItem item = adapter.getItem(selectedPosition);
        if (item != null) {
            Intent intent = new Intent(getContext(), ChatActivity.class);
            intent.putExtra("id", item.id);
            intent.putExtra("memberIds", item.memberIds);
            intent.putExtra("names", adapter.getMemberNames(selectedPosition));
            startActivityForResult(intent, 999);
        }
    }

}
