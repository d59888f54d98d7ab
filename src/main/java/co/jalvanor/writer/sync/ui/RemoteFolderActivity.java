/*
 * Lets the user browse remote folders, starting at "/", and returns the chosen path. loadFolder
 * looks in folderCache and, on a miss, starts a LoadFoldersTask and shows the progress bar. The
 * listing later arrives as a NamedFileList on EventBus, is cached, and is shown by calling
 * loadFolder again. FolderNavigationListener changes currentPath and pathStack on row clicks. The
 * fab returns RESULT_OK with the path in the "remote_folder" extra, and Up returns
 * RESULT_CANCELED.
 */
package co.jalvanor.writer.sync.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.jalvanor.writer.sync.R;
import co.jalvanor.writer.sync.files.EmptyRecord;
import co.jalvanor.writer.sync.files.NamedFileList;
import co.jalvanor.writer.sync.task.LoadFoldersTask;
import co.jalvanor.writer.sync.ui.decoration.DividerItemDecoration;
import co.jalvanor.writer.sync.ui.fragment.CreateFolderDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RemoteFolderActivity extends FolderStackActivity {

    private static final String TAG = RemoteFolderActivity.class.getSimpleName();

    @Bind(R.id.list)
    RecyclerView mList;
    @Bind(R.id.text)
    TextView mFolderPathView;
    @Bind(android.R.id.empty)
    TextView mEmptyView;
    @Bind(R.id.progress)
    ProgressBar mProgress;


    String currentPath;
    private String rootPath;
    Stack<String> pathStack;
    FolderAdapter folderAdapter;

    /**
     * Keyed by folder path. An entry is removed only when a listing event arrives with null files.
     */
    private HashMap<String, ArrayList<String>> folderCache;

    public RemoteFolderActivity() {
        pathStack = new Stack<>();

        folderCache = new HashMap<>();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_folder);

        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        LinearLayoutManager listLayoutManager = new LinearLayoutManager(this);
        listLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mList.setLayoutManager(listLayoutManager);
        mList.setHasFixedSize(true);

        DividerItemDecoration divider = new DividerItemDecoration(this);
        mList.addItemDecoration(divider);

        folderAdapter = new FolderAdapter(this);
        // Gives the adapter an empty list before the first listing arrives.
        folderAdapter.updateItems(null);
        mList.setAdapter(folderAdapter);
        // The static listener is cleared in onDestroy, so it does not keep a destroyed activity
        // reachable.
        FolderAdapter.clickListener = new FolderNavigationListener(this);

        currentPath = "/";
        // Matching rootPath is what keeps the ".." placeholder off the top level.
        rootPath = currentPath;

        // Needed for the @Subscribe methods to receive events; it is paired with the unregister
        // call in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        FolderAdapter.clickListener = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume. Cached folders are shown without starting another task.
        loadFolder(currentPath);
    }

    protected final void loadFolder(String folderPath) {
        ArrayList<String> entries = folderCache.get(folderPath);
        if (entries == null) {
            new LoadFoldersTask(this, currentPath).execute();
        }

        // show the loading
        if (entries == null) {
            // For example, "/docs" with no cache entry gets a one-item list ".." while loading,
            // and "/" gets an empty list.
            if (!TextUtils.equals(folderPath, rootPath)) {
                entries = new ArrayList<>();
                entries.add("..");
            }

            showLoading(true);
        } else {
            showLoading(false);
        }

        mFolderPathView.setText(currentPath);

        folderAdapter.updateItems(entries);
    }

    private void showLoading(boolean show) {
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the list's layout space while the progress bar is shown.
        mList.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

    }

    @Subscribe
    public void onListFolder(NamedFileList event) {
        // A listing with null files drops any cached entry for that name and hides the progress
        // bar before the reload.
        if (event.files != null) {
            folderCache.put(event.name, event.files);
        } else {
            folderCache.remove(event.name);
            showLoading(false);
        }
        loadFolder(event.name);
    }

    @Subscribe
    public void onStartCreatingFolder(EmptyRecord event) {
        // Shows the progress bar when an EmptyRecord event is received.
        showLoading(true);
    }

    @Override
    public final boolean onSupportNavigateUp() {
        setResult(RESULT_CANCELED);
        finish();
        // The activity is already finishing with RESULT_CANCELED when this returns false.
        return false;
    }

    @OnClick(R.id.fab)
    public void onClick(View v) {

        // The caller reads the chosen path from the "remote_folder" extra.
        setResult(RESULT_OK, new Intent().putExtra("remote_folder", currentPath));

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.remote_folder_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int id = item.getItemId();

        if (id == R.id.menu_add) {
            // Opens the folder-creation dialog with the folder currently being shown.
            CreateFolderDialog.showDialog(getSupportFragmentManager(), currentPath);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


}
