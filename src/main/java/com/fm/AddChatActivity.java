/*
 * Lets the user pick friends and create a chat from them. onCreate builds the adapter, wires up
 * the list and the add button, then fills the list from the friends query. Row clicks toggle each
 * friend's checked flag in the adapter, and the add button reads the checked ids back from it. It
 * then writes a new chat row and finishes with RESULT_OK.
 */
package com.fm;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.fb.mes.android.R;
import com.fm.adapter.AddChatAdapter;
import com.fm.db.FameDataAccess;
import com.fm.model.FriendItem;

import java.util.ArrayList;

public class AddChatActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private AddChatAdapter adapter;
    private DividerItemDecoration itemDecoration;
    private Button addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created before initViews because initViews attaches it to the list and
        // the add button's listener reads selections from it.
        adapter = new AddChatAdapter(this);
        adapter.setOnItemClickListener(this);
        setContentView(R.layout.activity_addchat);
        initViews();
        loadFriends();
        setTitle(getString(R.string.add_chat));
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        itemDecoration = new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_vertical));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        addButton = (Button) findViewById(R.id.btn_add_chat);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selectedIds = adapter.getSelectedIds();
                // With nothing checked, only a toast is shown and the activity stays open.
                if (TextUtils.isEmpty(selectedIds)) {
                    Toast.makeText(AddChatActivity.this, getString(R.string.add_chat_title), Toast.LENGTH_SHORT).show();
                } else {
                    ContentValues values = new ContentValues();
                    // The "-1" entry stands for the user and always comes first. If the adapter
                    // returns 3,7, the stored value is "-1,3,7", so the list always holds a comma
                    // even for one friend; ChatHeaderActivity builds its avatar collage only when
                    // it finds one.
                    values.put("member_ids", "-1," + selectedIds);
                    values.put("last_time", System.currentTimeMillis());
                    FameDataAccess.upsertChatList(AddChatActivity.this, values);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });
    }

    /**
     * Copies every friend row (_id, uri, name) from the query cursor into FriendItem objects and
     * hands the whole list to the adapter. A null cursor leaves the adapter as it was, and an
     * empty cursor gives it an empty list. The cursor is closed after the rows are read.
     */
    private void loadFriends() {
        Cursor cursor = FameDataAccess.queryFriends(this);
        ArrayList<FriendItem> items = new ArrayList<FriendItem>();
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                int size = cursor.getCount();
                for (int i = 0; i < size; i++) {
                    int idIndex = cursor.getColumnIndexOrThrow("_id");
                    int uriIndex = cursor.getColumnIndexOrThrow("uri");
                    int nameIndex = cursor.getColumnIndexOrThrow("name");
                    FriendItem item = new FriendItem(
                            cursor.getInt(idIndex),
                            cursor.getString(uriIndex),
                            cursor.getString(nameIndex));
                    items.add(item);
                    cursor.moveToNext();
                }
            }
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            cursor.close();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A row without a position is not toggled.
        if (position != RecyclerView.NO_POSITION) {
            // Flipping the item's own flag is what getSelectedIds later reads, and the full
            // refresh redraws the row's checked state.
            adapter.getItem(position).checked = !adapter.getItem(position).checked;
            adapter.notifyDataSetChanged();
        }
    }
}
